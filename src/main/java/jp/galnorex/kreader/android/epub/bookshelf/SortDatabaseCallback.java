/*
 * Receives the result of the sync started by the sort action and decides whether the sort dialog
 * still opens.
 */
package jp.galnorex.kreader.android.epub.bookshelf;

import app.sync.ApiResultCode;
import app.sync.ShelfLoadTask;

import jp.galnorex.kreader.android.epub.support.MinimumVersionCheckTask;

class SortDatabaseCallback implements ShelfLoadTask.ResultListener {

    final BookshelfMenuListener menu;

    SortDatabaseCallback(BookshelfMenuListener menu) {
        this.menu = menu;
    }

    @Override
    public void onSuccess(ApiResultCode code) {
        // Only an app-version error replaces the dialog with an update prompt; any other success
        // code, and every failure, still shows the sort dialog.
        if (code == ApiResultCode.ERROR_APP_VERSION) {
            // 最小サポートバージョンエラー
            MinimumVersionCheckTask.showUpdateDialog(this.menu.activity);
        } else {
            this.menu.refreshOnUiThread();
        }
    }

    @Override
    public void onFailure(ApiResultCode code) {
        this.menu.refreshOnUiThread();
    }

}
