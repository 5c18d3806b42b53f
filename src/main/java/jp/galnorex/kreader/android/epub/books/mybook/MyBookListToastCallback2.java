/*
 * ToastListener for BookListVersionUpTask that hands each toast, together with the activity
 * captured at construction, to the static MyBookListActivity.showToast.
 */
package jp.galnorex.kreader.android.epub.books.mybook;

import android.widget.Toast;

import jp.galnorex.kreader.android.epub.books.BookListVersionUpTask;

public final class MyBookListToastCallback2 implements BookListVersionUpTask.ToastListener {

    public final MyBookListActivity activity;

    public MyBookListToastCallback2(MyBookListActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onToast(final Toast toast) {
        jp.galnorex.kreader.android.epub.books.mybook.MyBookListActivity.showToast(activity, toast);
    }
}
