/*
 * Implements BookListVersionUpTask.ToastListener by passing each toast, with the activity given to
 * the constructor, to the static MyBookListActivity.showToast; the activity reference is final and
 * cannot be replaced afterwards.
 */
package jp.galnorex.kreader.android.epub.books.mybook;

import android.widget.Toast;

import jp.galnorex.kreader.android.epub.books.BookListVersionUpTask;

/**
 * Sends toasts to MyBookListActivity.showToast, not to showToast as
 * MyBookListToastCallback2 does.
 */
public final class MyBookListToastNotifier implements BookListVersionUpTask.ToastListener {

    public final MyBookListActivity activity;

    public MyBookListToastNotifier(MyBookListActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onToast(Toast toast) {
        MyBookListActivity.showToast(activity, toast);
    }
}
