/*
 * Receives toasts through BookListVersionUpTask's ToastListener interface and hands each one to
 * MyBookListActivity.showToast, together with the activity captured at construction.
 */
package jp.galnorex.kreader.android.epub.books.mybook;

import android.widget.Toast;

import jp.galnorex.kreader.android.epub.books.BookListVersionUpTask;

public final class BookListToastListener implements BookListVersionUpTask.ToastListener {
    public final MyBookListActivity activity;

    public BookListToastListener(MyBookListActivity myBookListActivity) {
        this.activity = myBookListActivity;
    }

    @Override
    public final void onToast(Toast toast) {
        MyBookListActivity.showToast(this.activity, toast);
    }
}
