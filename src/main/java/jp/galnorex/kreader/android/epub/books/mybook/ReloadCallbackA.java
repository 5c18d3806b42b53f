/*
 * Listens to a reload job for TaskResultCallback. Success and failure are handled alike: the
 * result code is ignored, and the list returns to normal mode before the books are refreshed.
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
        resultCallback.menuListener.activity.resetToNormalMode();
        resultCallback.menuListener.activity.refreshBooks();
    }
    
    @Override
    public void onComplete() {
        // A failure does the same reset and refresh as a success, so the views are redrawn
        // whatever the job's outcome.
        resultCallback.menuListener.activity.resetToNormalMode();
        resultCallback.menuListener.activity.refreshBooks();
    }
}
