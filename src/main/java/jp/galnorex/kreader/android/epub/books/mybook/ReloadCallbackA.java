/*
 * Listens to a reload job for TaskResultCallback. Success and failure are handled alike: the
 * result code is ignored, and shelf state is reset before views are refreshed.
 */
package jp.galnorex.kreader.android.epub.books.mybook;

import app.sync.ApiResultCode;
import app.sync.BookshelfUpdateTask;

class ReloadCallbackA implements BookshelfUpdateTask.UpdateListener {
    
    final TaskResultCallback resultCallback;
    
    ReloadCallbackA(TaskResultCallback resultCallback) {
        this.resultCallback = resultCallback;
    }
    
    @Override
    public void onResult(ApiResultCode state) {
        resultCallback.menuListener.activity.resetShelfState();
        resultCallback.menuListener.activity.refreshViews();
    }
    
    @Override
    public void onComplete() {
        // A failure does the same reset and refresh as a success, so the views are redrawn
        // whatever the job's outcome.
        resultCallback.menuListener.activity.resetShelfState();
        resultCallback.menuListener.activity.refreshViews();
    }
}
