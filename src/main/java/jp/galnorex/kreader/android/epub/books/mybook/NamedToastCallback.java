package jp.galnorex.kreader.android.epub.books.mybook;

import android.widget.Toast;

import jp.galnorex.kreader.android.epub.books.BookListVersionUpTask;

/**
 * Carries a book id with the activity so forwardShowUpdateToast opens that book with each toast.
 */
public final class NamedToastCallback implements BookListVersionUpTask.ToastListener {
    public final MyBookListActivity activity;
    public final String title;

    public NamedToastCallback(MyBookListActivity activity, String title) {
        this.activity = activity;
        this.title = title;
    }

    @Override
    public final void onToast(Toast toast) {
        MyBookListActivity.forwardShowUpdateToast(activity, title, true, toast);
    }
}
