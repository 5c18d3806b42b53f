/*
 * On both a result and a retry it does three things in order. It reruns the owner's loadTask
 * task when one is set, then clears the BaseActivity.syncing flag, then starts a new sync.
 */
package jp.galnorex.kreader.android.epub.books.mybook;

import jp.galnorex.kreader.android.epub.widget.BaseActivity;
import jp.galnorex.kreader.android.epub.support.AsyncTaskWrapper;
import app.sync.ApiResultCode;
import app.sync.BookshelfUpdateTask;

class ListRefreshResetCallback implements BookshelfUpdateTask.UpdateListener {
    final MyBookListActivity owner;

    ListRefreshResetCallback(MyBookListActivity activity) {
        this.owner = activity;
    }

    @Override // BookshelfUpdateTask.UpdateListener
    public void onResult(ApiResultCode state) {
        AsyncTaskWrapper task = this.owner.loadTask;
        if (task != null) {
            this.owner.loadTask.execute(new Void[0]);
        }
        // syncing is static, so this clears it for every BaseActivity and not only the owner.
        BaseActivity.syncing = false;
        this.owner.startSync();
    }

    @Override // BookshelfUpdateTask.UpdateListener
    public void onComplete() {
        AsyncTaskWrapper task = this.owner.loadTask;
        if (task != null) {
            this.owner.loadTask.execute(new Void[0]);
        }
        BaseActivity.syncing = false;
        this.owner.startSync();
    }
}
