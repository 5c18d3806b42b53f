/*
 * Ends the rating update started from ShelfRefreshCallback.onError, reaching the activity and
 * action through that callback. Success and failure alike run executeShelfAction(item, false), so
 * the result code is ignored.
 */
package jp.galnorex.kreader.android.epub.bookshelf;

import app.sync.ApiResultCode;
import app.sync.RatingUpdateTask;

class ShelfRefreshDialogCallback implements RatingUpdateTask.RatingUpdateCallback {

    final ShelfRefreshCallback callback;

    ShelfRefreshDialogCallback(ShelfRefreshCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onSuccess() {
        this.callback.activity.executeShelfAction(this.callback.item, false);
    }

    @Override
    public void onFailure(ApiResultCode result) {
        this.callback.activity.executeShelfAction(this.callback.item, false);
    }
}
