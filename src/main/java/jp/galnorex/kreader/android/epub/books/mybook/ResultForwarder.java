/*
 * Runs a stored BackgroundTask once a load finishes, ignoring the LoadState it receives.
 */
package jp.galnorex.kreader.android.epub.books.mybook;

import tasks.BackgroundTask;
import tasks.LoadState;
import tasks.LoadTask.ResultListener;

class ResultForwarder implements ResultListener {
    
    final MyBookListActivity activity;
    
    final BackgroundTask task;
    
    ResultForwarder(MyBookListActivity activity, BackgroundTask task) {
        this.activity = activity;
        this.task = task;
    }
    
    @Override
    public void onResult(LoadState state) {
        task.execute(new Void[0]);
    }
    
    @Override
    public void onError() {
        // An error starts the same task with no arguments, just as a result does, so the follow-up
        // always runs.
        task.execute(new Void[0]);
    }
}
