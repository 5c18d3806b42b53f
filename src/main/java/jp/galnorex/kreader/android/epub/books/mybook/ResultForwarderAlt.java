/*
 * Runs a stored BackgroundTask once a load finishes, ignoring the LoadState it is given.
 */
package jp.galnorex.kreader.android.epub.books.mybook;

import tasks.BackgroundTask;
import tasks.LoadState;
import tasks.LoadTask.ResultListener;

class ResultForwarderAlt implements ResultListener {
    
    final MyBookListActivity activity;
    
    final BackgroundTask task;
    
    ResultForwarderAlt(MyBookListActivity activity, BackgroundTask task) {
        this.activity = activity;
        this.task = task;
    }
    
    @Override
    public void onResult(LoadState state) {
        task.execute(new Void[0]);
    }
    
    @Override
    public void onError() {
        // An error executes the task with no arguments, exactly as a result does.
        task.execute(new Void[0]);
    }
}
