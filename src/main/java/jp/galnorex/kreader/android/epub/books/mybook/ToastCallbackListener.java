/*
 * Receives Toast objects from BookListVersionUpTask and passes each, together with the activity
 * captured at construction, to MyBookListActivity.showToast.
 */
package jp.galnorex.kreader.android.epub.books.mybook;

import android.widget.Toast;
import jp.galnorex.kreader.android.epub.books.BookListVersionUpTask;

public final class ToastCallbackListener implements BookListVersionUpTask.ToastListener {
    public final MyBookListActivity activity;

    public ToastCallbackListener(MyBookListActivity myBookListActivity) {
        this.activity = myBookListActivity;
    }

    @Override // jp.galnorex.kreader.android.epub.books.BookListVersionUpTask.ToastListener
    public final void onToast(Toast toast) {
        // Unlike ToastDisplayListener, this call passes the bound activity along with the toast.
        MyBookListActivity.showToast(this.activity, toast);
    }
}
