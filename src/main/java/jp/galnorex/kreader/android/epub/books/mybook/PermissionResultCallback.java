/*
 * Handles the course status results for one book. When every course has no entry the owner's list
 * is refreshed; otherwise the data is reloaded and sync is also disabled. A states update downloads
 * the book.
 */
package jp.galnorex.kreader.android.epub.books.mybook;

import app.bookshelf.ui.BookInfoSource;

import java.util.HashMap;

import jp.galnorex.kreader.android.epub.support.SyncHelper;
import app.subscription.CourseStatusManager;

class PermissionResultCallback implements CourseStatusManager.StatusListener {
    final BookInfoSource book;
    final MyBookListActivity owner;

    PermissionResultCallback(MyBookListActivity activity, BookInfoSource book) {
        this.owner = activity;
        this.book = book;
    }

    @Override // CourseStatusManager.StatusListener
    public void onResultsUpdated(HashMap map) {
        CourseStatusManager checker = new CourseStatusManager();
        boolean granted = checker.allResultsAre(map, CourseStatusManager.EntryResult.NO_ENTRY);
        if (granted) {
            this.owner.onRefreshRequested(false);
        } else {
            this.owner.refreshData();
            // Unlike LoadResultCallback's denial branch, this one also turns sync off for the host
            // activity.
            SyncHelper.setSyncEnabled(this.owner.hostActivity, false);
        }
    }

    @Override // CourseStatusManager.StatusListener
    public void onStatesUpdated(HashMap param) {
        this.owner.startBookDownload(this.book.getVersion(), true);
    }
}
