/*
 * Reruns the owner's dialogHelper task on a result or a retry without a null check. dialogHelper
 * must therefore be set before either call, or a NullPointerException is thrown.
 */
package jp.galnorex.kreader.android.epub.books.mybook;

import worker.LoadState;
import worker.ResultHandlers;

class ListReloadDirectCallback implements ResultHandlers.ResultListener {
    final MyBookListActivity owner;

    ListReloadDirectCallback(MyBookListActivity activity) {
        this.owner = activity;
    }

    @Override // worker.ResultHandlers.ResultListener
    public void onResult(LoadState state) {
        this.owner.dialogHelper.execute(new Void[0]);
    }

    @Override // worker.ResultHandlers.ResultListener
    public void onRetry() {
        this.owner.dialogHelper.execute(new Void[0]);
    }
}
