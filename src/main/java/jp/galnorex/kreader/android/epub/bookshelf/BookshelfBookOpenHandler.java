/*
 * Decides what a tap on a bookshelf item does. It checks download state, the need for login and
 * the book's own completion flag in a fixed order, and stops at the first case that applies.
 * Toggling a book only refreshes the activity header.
 */
package jp.galnorex.kreader.android.epub.bookshelf;

import android.app.AlertDialog;
import android.os.Handler;

import java.util.List;

import app.bookshelf.ui.BookInfoSource;
import app.subscription.SubscriptionUtil;
import app.sync.ProductInfo;
import jp.galnorex.kreader.android.epub.support.BookDownloadManager;
import jp.galnorex.kreader.android.epub.support.LoginPrompts;
import jp.galnorex.kreader.android.epub.widget.KreaderBaseActivity;

class BookshelfBookOpenHandler implements BookshelfItemView.BookClickListener {

    final BookshelfAdapter4 adapter;
    final List books;
    final BookshelfViewPagerActivity activity;

    BookshelfBookOpenHandler(BookshelfViewPagerActivity activity, BookshelfAdapter4 adapter, List books) {
        this.activity = activity;
        this.adapter = adapter;
        this.books = books;
    }

    @Override
    public void onBookToggled() {
        activity.refreshHeader();
    }

    @Override
    public void onBookOpened(BookInfoSource book) {
        // Locked books are looked up as sample products and others as normal ones; only the active
        // and queued checks use this type.
        ProductInfo.ProductType pt = book.isLocked()
                ? ProductInfo.ProductType.PRODUCT_SAMPLE_BOOK
                : ProductInfo.ProductType.PRODUCT_NORMAL_BOOK;
        // A finished download ends the tap with no dialog and no open.
        if (BookDownloadManager.isCompleted(book.getVersion())) return;

        if (BookDownloadManager.isDownloadActive(book.getVersion(), pt)) {
            activity.showBookInfoDialog(book);
            return;
        }

        if (BookDownloadManager.isQueued(book.getVersion(), pt)) {
            activity.showBookInfoDialog(book);
            return;
        }

        AlertDialog.Builder loginDialog = LoginPrompts.buildLoginDialog(activity, book);
        // A login dialog is shown only for books that are not new, so a new book falls through
        // even when a dialog was built.
        if (loginDialog != null && !book.isNew()) {
            KreaderBaseActivity.showDialog(loginDialog);
            return;
        }

        if (!book.isCompleted()) {
            activity.openBook(book);
            return;
        }

        // The no-argument Handler binds to the calling thread's Looper, so this path has to run on
        // a thread that has one, such as the UI thread.
        Handler h = new Handler();
        SubscriptionUtil.confirmEntry(activity, book.getVersion(), h, new LoginCallback(this, book, book));
    }
}
