/*
 * Stateless BookListVersionUpTask toast listener; each Toast it receives goes to the static
 * MyBookListActivity.dispatchToast, with no activity instance involved.
 */
package jp.galnorex.kreader.android.epub.books.mybook;

import android.widget.Toast;
import jp.galnorex.kreader.android.epub.books.BookListVersionUpTask;

public final class ToastDisplayListener implements BookListVersionUpTask.ToastListener {
    public ToastDisplayListener() {
    }

    @Override // jp.galnorex.kreader.android.epub.books.BookListVersionUpTask.ToastListener
    public final void onToast(Toast toast) {
        MyBookListActivity.dispatchToast(toast);
    }
}
