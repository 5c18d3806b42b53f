/*
 * Second reload listener for TaskResultCallback. Whether the job succeeds or fails, it resets the
 * list to normal mode and then refreshes its books, and it never reads the result code.
 */
package jp.galnorex.kreader.android.epub.books.mybook;

import app.sync.ApiResultCode;
import app.sync.BookshelfUpdateTask;

class ReloadCallbackB implements BookshelfUpdateTask.UpdateListener {
    
    final TaskResultCallback resultCallback;
    
    ReloadCallbackB(TaskResultCallback resultCallback) {
        this.resultCallback = resultCallback;
    }
    
    @Override
    public void onResult(ApiResultCode state) {
        
        resultCallback.menuListener.activity.resetToNormalMode();
        resultCallback.menuListener.activity.refreshBooks();
    }
    
    @Override
    public void onComplete() {
        // The failure path repeats the success path, always returning to normal mode first and then refreshing the books.
        resultCallback.menuListener.activity.resetToNormalMode();
        resultCallback.menuListener.activity.refreshBooks();
    }
}
