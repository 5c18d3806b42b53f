/*
 * Fetches UpdateNoticeChecker's notice string in the background and reports it to a LoadCallback.
 * doInBackground stores the string in path, and onPostExecute then calls onPathFound or
 * onPathMissing.
 */
package jp.galnorex.kreader.android.epub.support;

import android.content.Context;

public class PathLoadTask extends AsyncTaskWrapper {
    private Context context;

    private PathLoadTask.LoadCallback callback;
    private String path;

    public PathLoadTask(Context context, PathLoadTask.LoadCallback callback) {
        this.context = context;
        this.callback = callback;
    }

    /**
     * Only stores the field; deliverResult reads it after this returns, through onPostExecute.
     */
    protected Void loadPath(Void... arg0) {
        this.path = UpdateNoticeChecker.fetchUpdateNotice(context);
        return null;
    }

    protected void deliverResult(Void result) {
        super.onPostExecute(result);

        // A null result and an empty string both lead to onPathMissing.
        if (!EpubTextUtils.isNullOrEmpty(path)) {
            callback.onPathFound(path);
        } else {
            callback.onPathMissing();
        }
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return loadPath((Void[]) params);
    }

    @Override
    protected void onPostExecute(Object result) {
        deliverResult((Void) result);
    }

    public static interface LoadCallback {
        void onPathFound(String path);

        void onPathMissing();
    }
}
