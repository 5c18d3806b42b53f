/*
 * Runs a webtoon list refresh on the thread pool, allowing only one run at a time through a static
 * flag. start wraps the caller's listener so that, once the result is delivered, the static
 * instance and flag are cleared. A start call made while a run is in progress is dropped and its
 * listener is never called. The refresh flag is passed straight to WebtoonListRefresher.
 */
package app.sync;

import android.content.Context;

import jp.galnorex.kreader.android.epub.support.AsyncTaskWrapper;

public class ExclusiveTask extends AsyncTaskWrapper<Void, Void, ApiResultCode> {

    private static ExclusiveTask Instance;
    /**
     * Set in start and cleared only by the wrapping listener.
     */
    private static boolean isTaskExecuting;

    private ResultListener listener;
    private Context context;
    private boolean refresh;

    public ExclusiveTask(Context context, boolean refresh, ResultListener listener) {
        this.context = context;
        this.refresh = refresh;
        this.listener = listener;
    }

    public static void start(Context context, boolean refresh, final ResultListener listener) {

        // Only one task may run at a time.
        if (isTaskExecuting) {
            // The caller gets no callback when its request is dropped.
            return;
        }

        isTaskExecuting = true;

        // Clearing happens after the caller's listener returns, so a start issued from inside that
        // listener is still seen as running and is ignored.
        Instance = new ExclusiveTask(context, refresh, new ResultListener() {
            @Override
            public void onResult(ApiResultCode resultCode) {
                listener.onResult(resultCode);

                Instance = null;
                isTaskExecuting = false;
            }
        });
        Instance.executeOnThreadPool(new Void[0]);
    }

    @Override
    protected ApiResultCode doInBackground(Void... params) {
        return new WebtoonListRefresher(context, refresh).refresh();
    }

    @Override
    protected void onPostExecute(ApiResultCode resultCode) {
        super.onPostExecute(resultCode);

        listener.onResult(resultCode);
    }

    public interface ResultListener {
        void onResult(ApiResultCode resultCode);
    }
}
