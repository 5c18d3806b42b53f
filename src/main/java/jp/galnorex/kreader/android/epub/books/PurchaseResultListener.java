/*
 * Continues a book action from the detail screen once the minimum version check ends. Failure
 * shows the update dialog. Success either offers purchase options, with a ReopenCallback that
 * reopens the book afterward, or goes straight to reading. Every path clears the activity's
 * clickLocked flag.
 */
package jp.galnorex.kreader.android.epub.books;

import app.bookshelf.ui.BookInfoSource;

import app.db.BookshelfStore2;

import jp.galnorex.kreader.android.epub.books.mybook.MyBookListActivity;
import jp.galnorex.kreader.android.epub.support.EpubDownloadHelper;
import jp.galnorex.kreader.android.epub.support.MinimumVersionCheckTask;

class PurchaseResultListener implements MinimumVersionCheckTask.ResultCallback {
    /**
     * Package-private because ReopenCallback reads activity and book through this listener.
     */
    final BookDetailViewActivity activity;
    final boolean skipPurchaseOptions;
    final BookInfoSource book;
    final BookshelfStore2 database;

    PurchaseResultListener(BookDetailViewActivity activity, boolean skipPurchaseOptions, BookInfoSource book, BookshelfStore2 database) {
        this.activity = activity;
        this.skipPurchaseOptions = skipPurchaseOptions;
        this.book = book;
        this.database = database;
    }

    @Override
    public void onFailure() {
        MinimumVersionCheckTask.showUpdateDialog(activity);
        activity.clickLocked = false;
    }

    @Override
    public void onSuccess() {
        if (!skipPurchaseOptions) {
            MyBookListActivity.queueBookUuid(book.getVersion());
            activity.showPurchaseOptions(activity, book, new ReopenCallback(this));
            activity.clickLocked = false;
        } else {
            // If a download dialog is due, handleReadStart takes over and the viewer is not opened
            // here; otherwise the book list for this version opens before the viewer.
            if (EpubDownloadHelper.shouldShowDownloadDialog(activity, book)) {
                activity.handleReadStart(book, database);
                activity.clickLocked = false;
                return;
            }

            activity.openMyBookList(book.getVersion());
            activity.openBookViewer(book, database);
            activity.clickLocked = false;
        }
    }
}
