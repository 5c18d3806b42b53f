/*
 * Takes the result of the ShelfLoadTask started by AccountCheckCallback and reads the activity and
 * action through that callback. Only a success carrying ERROR_APP_VERSION shows the update dialog
 * instead of running the action. Every other success code and every failure runs
 * executeShelfAction(action, true).
 */
package jp.galnorex.kreader.android.epub.bookshelf;

import app.sync.ApiResultCode;
import app.sync.ShelfLoadTask;

import jp.galnorex.kreader.android.epub.support.MinimumVersionCheckTask;

class AccountCheckResultCallback implements ShelfLoadTask.ResultListener {

    final AccountCheckCallback callback;

    AccountCheckResultCallback(AccountCheckCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onSuccess(ApiResultCode result) {
        // A null result fails this identity check and takes the else branch, so the action still
        // runs.
        if (ApiResultCode.ERROR_APP_VERSION == result) {
            MinimumVersionCheckTask.showUpdateDialog(this.callback.activity);
        } else {
            this.callback.activity.executeShelfAction(this.callback.action, true);
        }
    }

    @Override
    public void onFailure(ApiResultCode result) {
        this.callback.activity.executeShelfAction(this.callback.action, true);
    }
}
