/*
 * Reruns the owner's dialogHelper task after a load result or a retry. The LoadState is ignored,
 * and a null dialogHelper makes both calls do nothing.
 */
package jp.galnorex.kreader.android.epub.books.mybook;

import worker.BackgroundTask;
import worker.LoadState;
import worker.ResultHandlers;

class ListReloadCallback implements ResultHandlers.ResultListener {
    final MyBookListActivity owner;

    ListReloadCallback(MyBookListActivity activity) {
        this.owner = activity;
    }

    @Override // worker.ResultHandlers.ResultListener
    public void onResult(LoadState state) {
        BackgroundTask task = this.owner.dialogHelper;
        if (task != null) {
            this.owner.dialogHelper.execute(new Void[0]);
        }
    }

    @Override // worker.ResultHandlers.ResultListener
    public void onRetry() {
        BackgroundTask task = this.owner.dialogHelper;
        if (task != null) {
            this.owner.dialogHelper.execute(new Void[0]);
        }
    }
}
