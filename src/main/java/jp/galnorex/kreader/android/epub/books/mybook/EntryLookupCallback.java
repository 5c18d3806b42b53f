/*
 * Handles course status results for one book. When at least one entry result differs from
 * NO_ENTRY, the list is refreshed and the blank screen is cleared. When all are NO_ENTRY, the
 * activity's dialog is dismissed. A state update restarts the download for the book's version.
 */
package jp.galnorex.kreader.android.epub.books.mybook;

import java.util.HashMap;

import app.bookshelf.ui.BookInfoSource;
import jp.galnorex.kreader.android.epub.support.BlankScreenHelper;
import app.subscription.CourseStatusManager;

class EntryLookupCallback implements CourseStatusManager.StatusListener {
    final MyBookListActivity activity;
    final BookInfoSource book;

    EntryLookupCallback(MyBookListActivity activity, BookInfoSource book) {
        this.activity = activity;
        this.book = book;
    }

    @Override
    public void onResultsUpdated(HashMap results) {
        CourseStatusManager statusManager = new CourseStatusManager();
        boolean allNoEntry = statusManager.allResultsAre(results, CourseStatusManager.EntryResult.NO_ENTRY);
        if (!allNoEntry) {
            activity.refreshData();
            BlankScreenHelper.setBlankScreen(activity.hostActivity, false);
        } else {
            activity.dismissDialog();
        }
    }

    @Override
    public void onStatesUpdated(HashMap states) {
        activity.startBookDownload(book.getVersion(), true);
    }
}
