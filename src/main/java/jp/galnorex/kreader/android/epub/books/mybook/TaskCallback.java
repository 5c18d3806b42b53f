/*
 * After a last-reading-point update, starts the activity's pending download task on both success
 * and error, without reading the result code. When no task is set, nothing happens.
 */
package jp.galnorex.kreader.android.epub.books.mybook;

import app.sync.ApiResultCode;
import app.sync.LastReadingPointUpdateTask;

class TaskCallback implements LastReadingPointUpdateTask.Callback {
    final MyBookListActivity activity;

    TaskCallback(MyBookListActivity activity) {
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
