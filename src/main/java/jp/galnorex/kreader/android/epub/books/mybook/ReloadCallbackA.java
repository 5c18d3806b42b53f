/*
 * Listens to a reload job for TaskResultCallback. Success and failure are handled alike: the
 * LoadState is ignored, and shelf state is reset before views are refreshed.
 */
package jp.galnorex.kreader.android.epub.books.mybook;

import tasks.LoadState;
import tasks.ReloadJob.JobListener;

class ReloadCallbackA implements JobListener {
    
    final TaskResultCallback resultCallback;
    
    ReloadCallbackA(TaskResultCallback resultCallback) {
        this.resultCallback = resultCallback;
    }
    
    @Override
    public void onSuccess(LoadState state) {
        resultCallback.menuListener.activity.resetShelfState();
        resultCallback.menuListener.activity.refreshViews();
    }
    
    @Override
    public void onFailure() {
        // A failure does the same reset and refresh as a success, so the views are redrawn
        // whatever the job's outcome.
        resultCallback.menuListener.activity.resetShelfState();
        resultCallback.menuListener.activity.refreshViews();
    }
}
