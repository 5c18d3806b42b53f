/*
 * Runs a stored AsyncTaskWrapper once a load finishes, ignoring the result code it is given.
 */
package jp.galnorex.kreader.android.epub.books.mybook;

import jp.galnorex.kreader.android.epub.support.AsyncTaskWrapper;
import app.sync.ApiResultCode;
import app.sync.BookshelfUpdateTask;

class ResultForwarderAlt implements BookshelfUpdateTask.UpdateListener {
    
    final MyBookListActivity activity;
    
    final AsyncTaskWrapper task;
    
    ResultForwarderAlt(MyBookListActivity activity, AsyncTaskWrapper task) {
        this.activity = activity;
        this.task = task;
    }
    
    @Override
    public void onResult(ApiResultCode state) {
        task.execute(new Void[0]);
    }
    
    @Override
    public void onComplete() {
        // An error executes the task with no arguments, exactly as a result does.
        task.execute(new Void[0]);
    }
}
