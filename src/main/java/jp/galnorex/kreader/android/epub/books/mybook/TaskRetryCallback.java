/*
 * Runs the activity's pending download task once a last-reading-point update finishes, whether it
 * succeeded or failed. The result code is not read, and a null task makes both methods return
 * without action.
 */
package jp.galnorex.kreader.android.epub.books.mybook;

import app.sync.ApiResultCode;
import app.sync.LastReadingPointUpdateTask;

class TaskRetryCallback implements LastReadingPointUpdateTask.Callback {
    final MyBookListActivity activity;

    TaskRetryCallback(MyBookListActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onSuccess(ApiResultCode code) {
        if (activity.bookDownloadTask == null) {
            return;
        }
        activity.bookDownloadTask.executeSerially(new Void[0]);
    }

    @Override
    public void onError() {
        if (activity.bookDownloadTask == null) {
            return;
        }
        activity.bookDownloadTask.executeSerially(new Void[0]);
    }
}
