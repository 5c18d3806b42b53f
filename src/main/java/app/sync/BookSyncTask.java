/*
 * Runs a send queue off the main thread and reports the outcome to a callback supplied by the
 * caller. The constructor wraps the pending list in an SnsDataSender. doInBackground forwards to
 * fetchInBackground, and its result code passes through onPostExecute to handleResult. Only
 * SUCCESS hands the sender's current record back; every other code hands back what is still
 * pending.
 */
package app.sync;

import android.content.Context;

import java.util.List;

import app.db.FailedSendStore;
import app.net.EpubException;
import jp.galnorex.kreader.android.epub.support.AsyncTaskWrapper;

public class BookSyncTask extends AsyncTaskWrapper {
    public interface SyncCallback {
        void onCurrent(Context context, FailedSendStore.SendRecord record);

        void onPending(List<?> pending);
    }

    private final Context appContext;
    private final SnsDataSender loader;
    private final SyncCallback callback;

    public BookSyncTask(Context appContext, List<?> pending, SyncCallback callback) {
        this.appContext = appContext;
        this.loader = new SnsDataSender(pending, appContext);
        this.callback = callback;
    }

    protected ApiResultCode fetchInBackground(Void... _unused) {
        try {
            // An EpubException raised while the queue is processed becomes NETWORK_ERROR, so the
            // caller gets onPending instead of the task failing.
            return loader.processQueue();
        } catch (EpubException ignored) {
            return ApiResultCode.NETWORK_ERROR;
        }
    }

    protected void handleResult(ApiResultCode result) {
        super.onPostExecute(result);
        switch (result) {
            case SUCCESS:
                callback.onCurrent(appContext, loader.getCurrent());
                break;
            default:
                callback.onPending(loader.getPending());
        }
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return fetchInBackground((Void[]) params);
    }

    @Override
    protected void onPostExecute(Object result) {
        handleResult((ApiResultCode) result);
    }
}
