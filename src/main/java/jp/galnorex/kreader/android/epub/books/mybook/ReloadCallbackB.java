/*
 * Second reload listener for TaskResultCallback. Whether the job succeeds or fails, it resets the
 * activity's shelf state and then refreshes its views, and it never reads the LoadState.
 */
package jp.galnorex.kreader.android.epub.books.mybook;

import tasks.LoadState;
import tasks.ReloadJob.JobListener;

class ReloadCallbackB implements JobListener {
    
    final TaskResultCallback resultCallback;
    
    ReloadCallbackB(TaskResultCallback resultCallback) {
        this.resultCallback = resultCallback;
    }
    
    @Override
    public void onSuccess(LoadState state) {
        
        resultCallback.menuListener.activity.resetShelfState();
        resultCallback.menuListener.activity.refreshViews();
    }
    
    @Override
    public void onFailure() {
        // The failure path repeats the success path, always resetting first and then refreshing.
        resultCallback.menuListener.activity.resetShelfState();
        resultCallback.menuListener.activity.refreshViews();
    }
}
