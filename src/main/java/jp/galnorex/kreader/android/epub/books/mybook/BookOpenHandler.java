/*
 * Decides what happens when OpenBookCommand asks for a book to be opened. The result of
 * Analytics.logOpen picks the branch: a direct open or auth flow, or a connection check that
 * continues to login through AfterLoginCallback. The mode is ALTERNATE for special-open books and
 * NORMAL for all others.
 */
package jp.galnorex.kreader.android.epub.books.mybook;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.KeyEvent;

import jp.galnorex.kreader.android.epub.support.Analytics;
import jp.galnorex.kreader.android.epub.support.AppPreferences;
import jp.galnorex.kreader.android.epub.support.NetworkUtils;
import jp.galnorex.kreader.android.epub.widget.BaseActivity;
import worker.OpenBookCommand;
import worker.OpenModes;

class BookOpenHandler implements OpenBookCommand.BookActionHandler {
    final String bookId;
    final MyBookListActivity owner;
    final model.Book book;
    final boolean fromShelf;
    /**
     * When true, openBook forces the connection check even if the book is not syncing.
     */
    final boolean forceOpen;

    BookOpenHandler(MyBookListActivity owner, model.Book book, String bookId, boolean fromShelf, boolean forceOpen) {
        this.owner = owner;
        this.book = book;
        this.bookId = bookId;
        this.fromShelf = fromShelf;
        this.forceOpen = forceOpen;
    }

    public static boolean handleBackKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        return consumeBackKey(dialog, keyCode, event);
    }

    public static void onDismissClick(DialogInterface dialog, int which) {
        ignoreClick(dialog, which);
    }

    private static void ignoreClick(DialogInterface dialog, int which) {
    }

    /**
     * Returns false for key code 4 and true for every other key, so only that key reaches the
     * dialog's own key handling.
     */
    private static boolean consumeBackKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        if (keyCode == 4) {
            return false;
        }
        return true;
    }

    @Override // worker.OpenBookCommand.BookActionHandler
    public void showLoginRequired() {
        new AlertDialog.Builder(this.owner.hostActivity).setMessage(2131755281).setPositiveButton(2131756185, new PositiveClickListener()).setOnKeyListener(new BackKeyListener()).show();
    }

    @Override // worker.OpenBookCommand.BookActionHandler
    public void openBook() {
        // The same mode value is logged and, on the direct path, used to open the book.
        OpenModes.BookOpenMode mode = this.book.isSpecialOpen() ? OpenModes.BookOpenMode.ALTERNATE : OpenModes.BookOpenMode.NORMAL;
        boolean logOpenResult = Analytics.logOpen(this.bookId, mode);
        // On this branch the book opens only if it is untracked, not special-open, legacy and
        // online. Any failed check returns without opening or prompting.
        if (logOpenResult) {
            boolean isTrackable = Analytics.isTrackable(this.bookId);
            if (isTrackable) {
                return;
            }
            boolean isSpecialOpenBook = this.book.isSpecialOpen();
            if (isSpecialOpenBook) {
                return;
            }
            boolean isLegacy = this.book.isLegacy();
            if (!isLegacy) {
                return;
            }
            boolean isOnline = AppPreferences.isOnline(this.owner.getApplicationContext());
            if (!isOnline) {
                return;
            }
            // The book must be a BookPurchaseChecker here, or the cast throws ClassCastException.
            // Without a current session, the owner's auth flow runs instead.
            boolean isAvailable = ((model.BookPurchaseChecker) this.book).currentSession(this.owner.hostActivity);
            if (!isAvailable) {
                this.owner.startAuthFlow(this.book.getBookId(), this.owner.hostActivity, this.book);
                return;
            }
            // Special-open books returned earlier, so mode is always NORMAL here.
            this.owner.openBookWithMode(this.book, mode);
            return;
        }
        // Set before the check because AfterLoginCallback resets this adapter once access is
        // granted.
        this.owner.adapter = this.owner.new BookListAdapter(this.book, this.fromShelf);
        BaseActivity mActivity = this.owner;
        boolean isSyncing = mActivity.isSyncing(this.book);
        // Works out to isSyncing || forceOpen. For example, a book that is not syncing with
        // forceOpen false gives false, and a syncing book always gives true.
        boolean isForceOpen = true;
        if (isSyncing) {
            isForceOpen = true;
        } else if (!this.forceOpen) {
            isForceOpen = false;
        }
        NetworkUtils.checkConnection(mActivity, isForceOpen, new AfterLoginCallback(this));
    }
}
