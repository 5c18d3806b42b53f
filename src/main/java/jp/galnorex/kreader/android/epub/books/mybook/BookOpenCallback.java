/*
 * Reacts to the result of an expiry check for one book. A success shows a not-found message with
 * an OK button. A failure first checks whether the book is still downloading. If it is not, the
 * callback stores a new ReservationInfo on the activity and asks NetworkUtils to show a confirm
 * dialog, which continues in an OpenBookCallback that is given this object.
 */
package jp.galnorex.kreader.android.epub.books.mybook;

import android.app.AlertDialog;
import android.view.KeyEvent;

import app.sync.CheckExpiryTask;
import app.sync.ProductInfo;
import app.bookshelf.ui.BookInfoSource;
import app.bookshelf.ui.BookRecord;
import jp.galnorex.kreader.android.epub.R;
import jp.galnorex.kreader.android.epub.support.AppPreferences;
import jp.galnorex.kreader.android.epub.support.BookDownloadManager;
import jp.galnorex.kreader.android.epub.support.NetworkUtils;

class BookOpenCallback implements CheckExpiryTask.Callback {
    final MyBookListActivity activity;
    final BookInfoSource book;
    final String bookId;
    /**
     * openAfter is copied into the ReservationInfo. confirmSkip is OR-ed with canHandleAction to
     * form the flag passed to showConfirmDialog.
     */
    final boolean openAfter;
    final boolean confirmSkip;

    BookOpenCallback(MyBookListActivity activity, BookInfoSource book, String bookId, boolean openAfter, boolean confirmSkip) {
        this.activity = activity;
        this.book = book;
        this.bookId = bookId;
        this.openAfter = openAfter;
        this.confirmSkip = confirmSkip;
    }

    @Override
    public void onSuccess() {
        new AlertDialog.Builder(activity.hostActivity)
                .setMessage(R.string.ErrorMessage_BookNotFound)
                .setPositiveButton(R.string.Ok, (dialogInterface, which) -> {
                })
                // Consume every key except Back, which still dismisses the dialog
                .setOnKeyListener((dialogInterface, keyCode, event) -> keyCode != KeyEvent.KEYCODE_BACK)
                .show();
    }

    @Override
    public void onFailure() {
        // Locked books count as sample products and all others as normal products. The same type
        // feeds both the active-download check and ensureBookAvailable.
        ProductInfo.ProductType productType = book.isLocked()
                ? ProductInfo.ProductType.PRODUCT_SAMPLE_BOOK
                : ProductInfo.ProductType.PRODUCT_NORMAL_BOOK;

        // While a download is active, every path returns here without touching reservationInfo.
        // Only an unfinished, unlocked, hidden book in progressive start state gets further work.
        if (BookDownloadManager.isDownloadActive(bookId, productType)) {
            if (!BookDownloadManager.isCompleted(bookId) && !book.isLocked() && book.isHidden()) {
                if (AppPreferences.isProgressiveStartState(activity.getApplicationContext())) {
                    // The cast requires any book reaching this branch to be a BookRecord. A book
                    // that is not ready is fetched by its version; otherwise ensureBookAvailable
                    // runs with the same product type.
                    boolean ready = ((BookRecord) book).isReadyToOpen(activity.hostActivity);
                    if (!ready) {
                        activity.fetchBookIfAllowed(book.getVersion(), activity.hostActivity, book);
                        return;
                    }
                    activity.ensureBookAvailable(book, productType);
                    return;
                }
                return;
            }
            return;
        }
        
        // Every book that gets this far replaces reservationInfo.
        activity.reservationInfo = activity.new ReservationInfo(book, openAfter);

        boolean canHandle = activity.canHandleAction(book);
        // Example: canHandle false and confirmSkip true still passes true.
        boolean showConfirm = canHandle || confirmSkip;
        NetworkUtils.showConfirmDialog(activity, showConfirm, new OpenBookCallback(this));
    }
}
