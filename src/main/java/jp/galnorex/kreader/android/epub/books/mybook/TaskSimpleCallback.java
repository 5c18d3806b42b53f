/*
 * Starts the activity's download task when a last-reading-point update finishes, on success or
 * error. Neither method checks for null, so bookDownloadTask must be set before this callback
 * fires.
 */
package jp.galnorex.kreader.android.epub.books.mybook;

import app.sync.ApiResultCode;
import app.sync.LastReadingPointUpdateTask;

class TaskSimpleCallback implements LastReadingPointUpdateTask.Callback {
    final MyBookListActivity activity;

    TaskSimpleCallback(MyBookListActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onSuccess(ApiResultCode code) {
        activity.bookDownloadTask.executeSerially(new Void[0]);
    }

    @Override
    public void onError() {
        activity.bookDownloadTask.executeSerially(new Void[0]);
    }
}
