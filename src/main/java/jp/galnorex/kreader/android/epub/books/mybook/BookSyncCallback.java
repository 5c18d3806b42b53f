/*
 * Handles course status updates for one book on behalf of MyBookListActivity. A results update
 * either refreshes the list data or requests a refresh, and a states update starts the book's
 * download.
 */
package jp.galnorex.kreader.android.epub.books.mybook;

import app.bookshelf.ui.BookInfoSource;

import app.subscription.CourseStatusManager;

import java.util.HashMap;

class BookSyncCallback implements CourseStatusManager.StatusListener {
    private final MyBookListActivity activity;
    private final BookInfoSource book;

    BookSyncCallback(MyBookListActivity activity, BookInfoSource book) {
        this.activity = activity;
        this.book = book;
    }

    @Override
    public void onResultsUpdated(HashMap results) {
        // The branch depends on whether CourseStatusManager.allResultsAre reports every entry in
        // the map as NO_ENTRY. If it does not, refreshData runs and the method returns early. If
        // it does, onRefreshRequested(false) runs instead.
        boolean granted = new CourseStatusManager().allResultsAre(results, CourseStatusManager.EntryResult.NO_ENTRY);
        if (!granted) {
            activity.refreshData();
            return;
        }

        activity.onRefreshRequested(false);
    }

    @Override
    public void onStatesUpdated(HashMap results) {
        // The results map is not read here. Only the book's version is used, with true as the
        // second argument.
        activity.startBookDownload(book.getVersion(), true);
    }
}
