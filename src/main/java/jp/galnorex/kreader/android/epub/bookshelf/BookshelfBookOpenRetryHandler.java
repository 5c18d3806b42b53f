/*
 * Handles taps on bookshelf items with the same ordered checks as the plain open handler. When
 * entry confirmation is needed, it supplies its own listener. That listener either sends the user
 * to log in, or redraws the tapped book's row and opens the refreshed copy. The adapter and the
 * books list are kept so that this row can be found and redrawn.
 */
package jp.galnorex.kreader.android.epub.bookshelf;

import android.app.AlertDialog;
import android.os.Handler;

import java.util.HashMap;
import java.util.List;

import app.bookshelf.ui.BookInfoSource;
import app.subscription.CourseStatusManager;
import app.subscription.SubscriptionUtil;
import app.sync.ProductInfo;
import jp.galnorex.kreader.android.epub.auth.AppInitializer;
import jp.galnorex.kreader.android.epub.support.BookDownloadManager;
import jp.galnorex.kreader.android.epub.support.LoginPrompts;
import jp.galnorex.kreader.android.epub.support.NetworkUtils;
import jp.galnorex.kreader.android.epub.widget.KreaderBaseActivity;

class BookshelfBookOpenRetryHandler implements BookshelfItemView.BookClickListener {

    final BookshelfAdapter4 adapter;
    final List books;
    final BookshelfViewPagerActivity activity;

    BookshelfBookOpenRetryHandler(BookshelfViewPagerActivity activity, BookshelfAdapter4 adapter, List books) {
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
        // Locked books count as sample products for the active and queued download checks.
        ProductInfo.ProductType pt = book.isLocked()
                ? ProductInfo.ProductType.PRODUCT_SAMPLE_BOOK
                : ProductInfo.ProductType.PRODUCT_NORMAL_BOOK;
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
        if (loginDialog != null && !book.isNew()) {
            KreaderBaseActivity.showDialog(loginDialog);
            return;
        }

        if (!book.isCompleted()) {
            activity.openBook(book);
            return;
        }

        Handler h = new Handler();
        SubscriptionUtil.confirmEntry(activity, book.getVersion(), h, new CourseStatusManager.StatusListener() {
            @Override
            public void onResultsUpdated(HashMap results) {
                CourseStatusManager checker = new CourseStatusManager();
                // A single LOGIN_FAILED anywhere in the results is enough to start the login
                // activity, and no refresh happens then.
                boolean hasFailure = checker.anyResultIs(results, CourseStatusManager.EntryResult.LOGIN_FAILED);
                if (hasFailure) {
                    AppInitializer.startLoginActivity(activity);
                } else {
                    boolean networkAvailable = NetworkUtils.isNetworkAvailable(activity);
                    // Without a network the view is left as it is.
                    if (!networkAvailable) {
                        return;
                    }
                    activity.refreshView();
                }
            }

            @Override
            public void onStatesUpdated(HashMap states) {
                // The repository copy, found by version, is taken as the current state. Its title
                // and thumbnail URL are copied onto the tapped item so the row shows fresh data.
                BookInfoSource latest = activity.bookRepository.findBook(book.getVersion());
                book.setTitle2(latest.getTitle());
                book.setStoreId(latest.getThumbnailUrl());
                // The row is found with indexOf, which compares by equals against the list the
                // handler was built with.
                int index = books.indexOf(book);
                adapter.notifyItemChanged(index);
                // The repository copy is opened, not the tapped item.
                activity.openBook(latest);
            }
        });
    }
}
