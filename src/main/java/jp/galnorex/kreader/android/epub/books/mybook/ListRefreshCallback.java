/*
 * Callback for a LastReadingPointUpdateTask. Success does nothing, while an error reloads the
 * activity's book list through refreshBooks.
 */
package jp.galnorex.kreader.android.epub.books.mybook;

import app.sync.ApiResultCode;
import app.sync.LastReadingPointUpdateTask;

class ListRefreshCallback implements LastReadingPointUpdateTask.Callback {
    final MyBookListActivity listActivity;

    ListRefreshCallback(MyBookListActivity activity) {
        this.listActivity = activity;
    }

    @Override
    public void onSuccess(ApiResultCode result) {
    }

    @Override
    public void onError() {
        this.listActivity.refreshBooks();
    }
}
