/*
 * When the version-up task reports back, this retries the book open with the flag chosen earlier.
 * If the retry fails too, it shows the radio choice dialog with false and passes any toast the
 * task supplied to the activity.
 */
package jp.galnorex.kreader.android.epub.books;

import android.widget.Toast;

class BookOpenResultCallback implements BookListVersionUpTask.ToastListener {
    final BookOpenCallback bookOpenCallback;
    final boolean subscriptionRead;

    BookOpenResultCallback(BookOpenCallback bookOpenCallback, boolean subscriptionRead) {
        this.bookOpenCallback = bookOpenCallback;
        this.subscriptionRead = subscriptionRead;
    }

    @Override
    public void onToast(Toast toast) {
        boolean ok = bookOpenCallback.activity.openBookById(bookOpenCallback.bookId, subscriptionRead);
        if (ok) {
            return;
        }
        bookOpenCallback.activity.showRadioChoiceDialog(false);
        if (toast == null) {
            return;
        }
        bookOpenCallback.activity.setToast(toast);
    }
}
