/*
 * Decides how to continue opening one book once BookListVersionUpTask reports through onToast. A
 * missing record shows the radio choice dialog. A supported book in safe-search mode shows the
 * activity's confirm dialog. Any other book goes through NetworkUtils' confirm dialog, and
 * ConfirmCallback handles the user's acceptance.
 */
package jp.galnorex.kreader.android.epub.books.mybook;

import app.bookshelf.ui.BookInfoSource;

import android.widget.Toast;

import jp.galnorex.kreader.android.epub.books.BookListVersionUpTask;
import jp.galnorex.kreader.android.epub.support.AppPreferences;
import jp.galnorex.kreader.android.epub.support.StatusCodes;
import jp.galnorex.kreader.android.epub.support.NetworkUtils;

class LoadBookCallback implements BookListVersionUpTask.ToastListener {
    /**
     * These fields are package-private so that ConfirmCallback can read them through this owner.
     */
    final MyBookListActivity activity;
    final String bookId;
    final boolean forceReload;

    LoadBookCallback(MyBookListActivity activity, String bookId, boolean forceReload) {
        this.activity = activity;
        this.bookId = bookId;
        this.forceReload = forceReload;
    }

    @Override
    public void onToast(Toast toast) {
        // The toast argument is ignored. Only the lookup by bookId drives which dialog is shown.
        BookInfoSource book = activity.itemDao.findBook(bookId);

        if (book == null) {
            activity.showRadioChoiceDialog(true);
            return;
        }

        boolean online = AppPreferences.isSafeSearchModeState(activity.hostActivity);

        if (online) {
            boolean supported = StatusCodes.isValidCode(book.getDescription());

            if (supported) {
                activity.showConfirmDialog();
                return;
            }
        }

        // forceReload reaches both the dialog itself and, via this owner, ConfirmCallback's choice
        // between adding the uuid and showing a reservation.
        NetworkUtils.showConfirmDialog(activity, forceReload, new ConfirmCallback(this, book));
    }
}
