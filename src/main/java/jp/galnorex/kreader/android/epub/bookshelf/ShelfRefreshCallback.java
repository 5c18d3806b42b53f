/*
 * Follows a LastReadingPointUpdateTask for one ShelfAction. On success the action runs at once
 * through executeShelfAction(item, false). On error it first starts a RatingUpdateTask and lets
 * ShelfRefreshDialogCallback run the same action when that update ends, whether it succeeds or
 * fails.
 */
package jp.galnorex.kreader.android.epub.bookshelf;

import app.sync.ApiResultCode;
import app.sync.LastReadingPointUpdateTask;
import app.sync.RatingUpdateTask;
import app.sync.ShelfLoadTask;

class ShelfRefreshCallback implements LastReadingPointUpdateTask.Callback {

    final BookshelfViewPagerActivity activity;
    final ShelfLoadTask.ShelfAction item;

    ShelfRefreshCallback(BookshelfViewPagerActivity activity, ShelfLoadTask.ShelfAction item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public void onSuccess(ApiResultCode result) {
        this.activity.executeShelfAction(this.item, false);
    }

    @Override
    public void onError() {
        // true is passed to startUpdate, and the outcome of that update does not change whether
        // the action runs.
        RatingUpdateTask.startUpdate(this.activity, true, new ShelfRefreshDialogCallback(this));
    }
}
