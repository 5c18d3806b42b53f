/*
 * On both a result and a retry it does three things in order. It reruns the owner's dialogHelper
 * task when one is set, then clears the BaseActivity.syncing flag, then starts a new sync.
 */
package jp.galnorex.kreader.android.epub.books.mybook;

import jp.galnorex.kreader.android.epub.widget.BaseActivity;
import worker.BackgroundTask;
import worker.LoadState;
import worker.ResultHandlers;

class ListRefreshResetCallback implements ResultHandlers.ResultListener {
    final MyBookListActivity owner;

    ListRefreshResetCallback(MyBookListActivity activity) {
        this.owner = activity;
    }

    @Override // worker.ResultHandlers.ResultListener
    public void onResult(LoadState state) {
        BackgroundTask task = this.owner.dialogHelper;
        if (task != null) {
            this.owner.dialogHelper.execute(new Void[0]);
        }
        // syncing is static, so this clears it for every BaseActivity and not only the owner.
        BaseActivity.syncing = false;
        this.owner.startSync();
    }

    @Override // worker.ResultHandlers.ResultListener
    public void onRetry() {
        BackgroundTask task = this.owner.dialogHelper;
        if (task != null) {
            this.owner.dialogHelper.execute(new Void[0]);
        }
        BaseActivity.syncing = false;
        this.owner.startSync();
    }
}
