/*
 * Handles the course status results for one book id. When every course has no entry a toast is
 * shown and the owner's list refreshed; a LOGIN_FAILED result starts login, and anything else
 * reloads the data. A states update downloads the book to be read.
 */
package jp.galnorex.kreader.android.epub.books.mybook;

import java.util.HashMap;

import jp.galnorex.kreader.android.epub.auth.AuthHelper;
import app.subscription.CourseStatusManager;

class LoadResultCallback implements CourseStatusManager.StatusListener {
    final String bookId;
    final MyBookListActivity owner;

    LoadResultCallback(MyBookListActivity activity, String bookId) {
        this.owner = activity;
        this.bookId = bookId;
    }

    @Override // CourseStatusManager.StatusListener
    public void onResultsUpdated(HashMap map) {
        CourseStatusManager checker = new CourseStatusManager();
        boolean granted = checker.allResultsAre(map, CourseStatusManager.EntryResult.NO_ENTRY);
        if (granted) {
            // Posted with runOnUiThread so the toast is built on the UI thread, whichever thread
            // delivers this result.
            this.owner.hostActivity.runOnUiThread(new ShowToastRunnable(this));
            this.owner.onRefreshRequested(false);
        } else {
            boolean secondaryGranted = checker.anyResultIs(map, CourseStatusManager.EntryResult.LOGIN_FAILED);
            if (secondaryGranted) {
                AuthHelper.startLogin(this.owner.hostActivity);
            } else {
                this.owner.refreshData();
            }
        }
    }

    @Override // CourseStatusManager.StatusListener
    public void onStatesUpdated(HashMap param) {
        this.owner.startBookDownload(this.bookId, true);
    }
}
