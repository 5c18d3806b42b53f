/*
 * Runs when a BookListVersionUpTask reports back; the toast argument is ignored. It looks the book
 * up again in the activity's itemDao and picks the next dialog: the radio-choice dialog when the
 * book is missing, otherwise the network confirm dialog wired to a DownloadCallback or the
 * activity's own confirm dialog.
 */
package jp.galnorex.kreader.android.epub.books.mybook;

import android.widget.Toast;

import app.bookshelf.ui.BookInfoSource;
import jp.galnorex.kreader.android.epub.books.BookListVersionUpTask;
import jp.galnorex.kreader.android.epub.support.AppPreferences;
import jp.galnorex.kreader.android.epub.support.NetworkUtils;
import jp.galnorex.kreader.android.epub.support.StatusCodes;

class DownloadStarter implements BookListVersionUpTask.ToastListener {
    final MyBookListActivity listActivity;
    final String bookId;
    final boolean startReading;

    DownloadStarter(MyBookListActivity activity, String bookId, boolean startReading) {
        this.listActivity = activity;
        this.bookId = bookId;
        this.startReading = startReading;
    }

    @Override
    public void onToast(Toast toast) {
        MyBookListActivity activity = listActivity;
        BookInfoSource entry = activity.itemDao.findBook(bookId);
        // Single-pass loop: the first matching branch breaks out.
        do {
            if (entry == null) {
                listActivity.showRadioChoiceDialog(true);
                break;
            } else if (!AppPreferences.isSafeSearchModeState(listActivity.hostActivity)) {
                NetworkUtils.showConfirmDialog(listActivity, startReading, new DownloadCallback(this, entry));
                break;
            }

            // With safe search on, only a description that StatusCodes accepts as valid leads to
            // the activity's own confirm dialog.
            if (!StatusCodes.isValidCode(entry.getDescription())) {
                NetworkUtils.showConfirmDialog(listActivity, startReading, new DownloadCallback(this, entry));
            } else {
                listActivity.showConfirmDialog();
            }
            break;
        } while (true);
    }
}
