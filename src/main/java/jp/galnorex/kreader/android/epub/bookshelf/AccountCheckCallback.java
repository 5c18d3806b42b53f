/*
 * Reacts to the end of a BookshelfSyncTask4 sync run for one pending ShelfAction. On success it
 * sets the AutoSyncUuidCreated preference to false and starts a ShelfLoadTask. That task's result
 * goes to AccountCheckResultCallback, which reads this object's activity and action. On cancel or
 * failure the action runs at once through executeShelfAction(action, true).
 */
package jp.galnorex.kreader.android.epub.bookshelf;

import app.sync.ApiResultCode;
import app.sync.ShelfLoadTask;
import app.sync.BookshelfSyncTask4;

import jp.galnorex.kreader.android.epub.support.AppPreferences;

class AccountCheckCallback implements BookshelfSyncTask4.SyncListener {

    final BookshelfViewPagerActivity activity;
    final ShelfLoadTask.ShelfAction action;

    AccountCheckCallback(BookshelfViewPagerActivity activity, ShelfLoadTask.ShelfAction action) {
        this.activity = activity;
        this.action = action;
    }

    @Override
    public void onSuccess(ApiResultCode result) {
        // Set before the load task starts, so the preference is already false when
        // AccountCheckResultCallback runs.
        AppPreferences.setAutoSyncUuidCreated(this.activity, false);
        new ShelfLoadTask(this.activity, this.action,
                this.activity.database,
                new AccountCheckResultCallback(this)).executeOnThreadPool(new Void[0]);
    }

    @Override
    public void onCancelled() {
        this.activity.executeShelfAction(this.action, true);
    }

    @Override
    public void onFailure(ApiResultCode result) {
        // Failure is handled the same as cancellation, and the result code is not inspected.
        this.activity.executeShelfAction(this.action, true);
    }
}
