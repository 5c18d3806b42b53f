/*
 * On both a result and a retry it does three things in order. It reruns the owner's loadTask
 * task when one is set, then clears the pending subscription check, then reloads the list as TaskResetCallback does.
 */
package jp.galnorex.kreader.android.epub.books.mybook;

import jp.galnorex.kreader.android.epub.widget.KreaderBaseActivity;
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
        // The flag is static, so this clears it for every screen and not only the owner.
        KreaderBaseActivity.sPendingSubscriptionCheck = false;
        this.owner.loadBookList();
    }

    @Override // BookshelfUpdateTask.UpdateListener
    public void onComplete() {
        AsyncTaskWrapper task = this.owner.loadTask;
        if (task != null) {
            this.owner.loadTask.execute(new Void[0]);
        }
        KreaderBaseActivity.sPendingSubscriptionCheck = false;
        this.owner.loadBookList();
    }
}
