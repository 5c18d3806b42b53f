/*
 * Runs a stored AsyncTaskWrapper once a load finishes, ignoring the result code it receives.
 */
package jp.galnorex.kreader.android.epub.books.mybook;

import jp.galnorex.kreader.android.epub.support.AsyncTaskWrapper;
import app.sync.ApiResultCode;
import app.sync.BookshelfUpdateTask;

class ResultForwarder implements BookshelfUpdateTask.UpdateListener {
    
    final MyBookListActivity activity;
    
    final AsyncTaskWrapper task;
    
    ResultForwarder(MyBookListActivity activity, AsyncTaskWrapper task) {
        this.activity = activity;
        this.task = task;
    }
    
    @Override
    public void onResult(ApiResultCode state) {
        task.execute(new Void[0]);
    }
    
    @Override
    public void onComplete() {
        // An error starts the same task with no arguments, just as a result does, so the follow-up
        // always runs.
        task.execute(new Void[0]);
    }
}
