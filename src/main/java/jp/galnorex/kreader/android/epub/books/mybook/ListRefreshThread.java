/*
 * A thread whose run only posts applyUpdate to the given handler, so the update runs on the
 * handler's thread. applyUpdate sets the update state from the static needsReload flag or from
 * force. It then syncs using the static active flag and clears that flag.
 */
package jp.galnorex.kreader.android.epub.books.mybook;

import android.os.Handler;

import jp.galnorex.kreader.android.epub.support.SyncHelper;

class ListRefreshThread extends Thread {
    
    final MyBookListActivity activity;
    
    final Handler handler;
    
    final boolean force;
    
    ListRefreshThread(MyBookListActivity activity, Handler handler, boolean force) {
        
        this.activity = activity;
        this.handler = handler;
        this.force = force;
    }
    
    @Override
    public void run() {
        
        handler.post(() -> applyUpdate(force));
    }
    
    private void applyUpdate(boolean isMyBookUpdated) {
        
        // Either flag gives 1; for example, needsReload false and force true gives 1, and both
        // false gives 0.
        int param = MyBookListActivity.needsReload || isMyBookUpdated ? 1 : 0;
        
        MyBookListActivity.setUpdateState(param);
        
        SyncHelper.sync(activity.hostActivity, MyBookListActivity.active);
        
        // sync reads active before it is cleared, so a later update passes false unless something
        // sets active again.
        MyBookListActivity.active = false;
    }
}
