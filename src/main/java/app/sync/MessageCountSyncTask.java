package app.sync;

import android.content.Context;

import jp.galnorex.kreader.android.epub.support.AsyncTaskWrapper;
import jp.galnorex.kreader.android.epub.support.BuildVariant;
import jp.galnorex.kreader.android.epub.support.KReaderLog;
import app.net.EpubException;

public class MessageCountSyncTask extends AsyncTaskWrapper<String, Void, Integer> {

	/**
	 * These statics let only one count fetch run at a time across the process. reset clears them
	 * once a count has been delivered or the request has failed.
	 */
	private static MessageCountSyncTask instance;

    private static boolean running;

    private Context context;
    private CountCallback callback;

    public interface CountCallback {
        public void onCount(int count);
    }

    private MessageCountSyncTask(Context context, CountCallback callback) {
        this.context = context;
        this.callback = callback;
    }

    private static void reset() {
        instance = null;
        running = false;
    }

    public static void start(Context context, String uuid, final CountCallback callback) {

        // TW builds never fetch, and the callback is not called.
        if (BuildVariant.isTwBuild() == true) {
            if (KReaderLog.enabled) {
                KReaderLog.debug("syncStoreMessageCount : isTwBiold");
            }
            return;
        }

        // A start while another fetch is running is dropped, and its callback is never called.
        if (running == true) {
            if (KReaderLog.enabled) {
                KReaderLog.debug("syncStoreMessageCount : already running");
            }
            return;
        }
        if (KReaderLog.enabled) {
            KReaderLog.debug("syncStoreMessageCount : new task");
        }

        running = true;

        // The wrapper calls reset after the caller's callback. A new fetch can therefore start
        // only after a count has been delivered or the request has failed.
        instance = new MessageCountSyncTask(context, new CountCallback() {
            @Override
            public void onCount(int count) {
                callback.onCount(count);
                reset();
            }
        });

        instance.executeOnThreadPool(new String[]{uuid});
    }

    /**
     * uuid[0] is the single uuid passed to executeOnThreadPool in start.
     */
    protected Integer runInBackground(final String... uuid) {
        try {
            return StoreMessageRequest.fetchStoreMessageCount(context, uuid[0]);
        } catch (EpubException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    protected Integer doInBackground(String[] params) {
        return runInBackground(params);
    }

    protected void deliverResult(final Integer count) {
        super.onPostExecute(count);

        // A null count means the request threw, so no callback is made; the statics are cleared.
        if (count == null) {
            reset();
            return;
        }

        callback.onCount(count);
    }

    @Override
    protected void onPostExecute(Integer count) {
        deliverResult(count);
    }
}
