/*
 * After a last-reading-point update, on success or error alike, runs any pending download task. It
 * then clears the shared sPendingSubscriptionCheck flag on KreaderBaseActivity and reloads the
 * book list. The flag reset and the reload happen even when no download task is set.
 */
package jp.galnorex.kreader.android.epub.books.mybook;

import app.sync.ApiResultCode;
import app.sync.LastReadingPointUpdateTask;
import jp.galnorex.kreader.android.epub.widget.KreaderBaseActivity;

class TaskResetCallback implements LastReadingPointUpdateTask.Callback {
    final MyBookListActivity activity;

    TaskResetCallback(MyBookListActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onSuccess(ApiResultCode code) {
        if (activity.bookDownloadTask != null) {
            activity.bookDownloadTask.executeSerially(new Void[0]);
        }
        KreaderBaseActivity.sPendingSubscriptionCheck = false;
        activity.loadBookList();
    }

    @Override
    public void onError() {
        if (activity.bookDownloadTask != null) {
            activity.bookDownloadTask.executeSerially(new Void[0]);
        }
        KreaderBaseActivity.sPendingSubscriptionCheck = false;
        activity.loadBookList();
    }
}
