/*
 * Decides what happens once BookVersionLoader has loaded a book. An available book opens at once.
 * An unavailable one is fetched only while the network is up and after the confirm dialog, whose
 * handler BookOpenPermissionCallback reads this object's activity and book. The uncaught-exception
 * storage preference is cleared on the open path and after the dialog is requested, but not on the
 * offline path.
 */
package jp.galnorex.kreader.android.epub.bookshelf;

import app.bookshelf.ui.BookInfoSource;

import android.widget.Toast;

import jp.galnorex.kreader.android.epub.books.BookVersionLoader;
import jp.galnorex.kreader.android.epub.support.AppPreferences;
import jp.galnorex.kreader.android.epub.support.NetworkUtils;

class BookOpenCallback implements BookVersionLoader.Listener {

    final BookshelfViewPagerActivity activity;
    final BookInfoSource book;

    BookOpenCallback(BookshelfViewPagerActivity activity, BookInfoSource book) {
        this.activity = activity;
        this.book = book;
    }

    @Override
    public void onLoaded() {
        boolean isAvailable = this.book.isAvailable(this.activity);
        if (isAvailable) {
            this.activity.openBook(this.book);
            // Cleared only after openBook returns, so an exception from openBook leaves the stored
            // value in place.
            AppPreferences.clearUncaughtExceptionStorage(this.activity);
            return;
        }
        boolean isNetworkAvailable = NetworkUtils.isNetworkAvailable(this.activity);
        if (!isNetworkAvailable) {
            // Offline, the book is neither opened nor fetched. Only a short toast is shown.
            Toast.makeText(this.activity, 2131755648, Toast.LENGTH_SHORT).show();
            return;
        }
        BookOpenPermissionCallback permissionCallback = new BookOpenPermissionCallback(this);
        // The activity's canHandleAction result for this book is passed to the dialog along with
        // the handler for the confirm action.
        NetworkUtils.showConfirmDialog(this.activity, this.activity.canHandleAction(this.book), permissionCallback);
        AppPreferences.clearUncaughtExceptionStorage(this.activity);
    }
}
