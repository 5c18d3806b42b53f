/*
 * Rating update listener that holds its own activity and action instead of reaching them through
 * ShelfRefreshCallback. Both outcomes run executeShelfAction(item, false), so the shelf action
 * runs whatever the update result.
 */
package jp.galnorex.kreader.android.epub.bookshelf;

import app.sync.ApiResultCode;
import app.sync.RatingUpdateTask;
import app.sync.ShelfLoadTask;

class ShelfRefreshListener implements RatingUpdateTask.RatingUpdateCallback {

    final BookshelfViewPagerActivity activity;
    final ShelfLoadTask.ShelfAction item;

    ShelfRefreshListener(BookshelfViewPagerActivity activity, ShelfLoadTask.ShelfAction item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public void onSuccess() {
        this.activity.executeShelfAction(this.item, false);
    }

    @Override
    public void onFailure(ApiResultCode result) {
        // The failure code is not inspected.
        this.activity.executeShelfAction(this.item, false);
    }
}
