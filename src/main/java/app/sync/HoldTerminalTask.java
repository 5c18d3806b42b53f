/*
 * Runs MessageCountRequest.requestStoreCount on a thread pool and notifies a CompletionListener
 * when it finishes. start builds the task, records it in the static runningTask and executes it.
 * doInBackground and onPostExecute adapt the untyped wrapper callbacks to the typed runRequest and
 * onRequestFinished.
 */
package app.sync;

import android.content.Context;

import jp.galnorex.kreader.android.epub.support.AsyncTaskWrapper;
import app.net.EpubException;

public class HoldTerminalTask extends AsyncTaskWrapper {

    private static HoldTerminalTask runningTask;

    private Context context;
    private CompletionListener callback;

    private HoldTerminalTask(Context context, CompletionListener callback) {
        this.context = context;
        this.callback = callback;
    }

    public static void start(final Context context, final CompletionListener listener) {
        // The caller's listener is wrapped in a forwarding listener and is called at completion,
        // so it must be non-null by then.
        HoldTerminalTask task = new HoldTerminalTask(context, new CompletionListener() {

            @Override
            public void onComplete() {
                listener.onComplete();
            }
        });
        runningTask = task;
        task.executeOnThreadPool(new Void[0]);
    }

    protected ApiResultCode runRequest(Void... params) {
        try {
            return new MessageCountRequest(this.context).requestStoreCount();
        } catch (EpubException e) {
            return ApiResultCode.NETWORK_ERROR;
        }
    }

    protected void onRequestFinished(ApiResultCode code) {
        super.onPostExecute(code);
        // The listener fires for every result code, including NETWORK_ERROR, and receives none of
        // them.
        this.callback.onComplete();
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return runRequest((Void[]) params);
    }

    @Override
    protected void onPostExecute(Object result) {
        onRequestFinished((ApiResultCode) result);
    }

    public interface CompletionListener {
        public void onComplete();
    }

}
