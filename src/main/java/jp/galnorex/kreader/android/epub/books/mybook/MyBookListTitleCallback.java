/*
 * Toast listener for BookListVersionUpTask tied to one activity and one book. Each toast it
 * receives is passed with that same book to MyBookListActivity.showBookOpenToast, so the handler
 * gets the book alongside the toast.
 */
package jp.galnorex.kreader.android.epub.books.mybook;

import android.widget.Toast;

import jp.galnorex.kreader.android.epub.books.BookListVersionUpTask;
import app.bookshelf.ui.BookInfoSource;

public final class MyBookListTitleCallback implements BookListVersionUpTask.ToastListener {
    public final MyBookListActivity activity;
    public final BookInfoSource book;

    @Override
    public final void onToast(Toast toast) {
        MyBookListActivity.showBookOpenToast(this.activity, this.book, toast);
    }

    public MyBookListTitleCallback(MyBookListActivity myBookListActivity, BookInfoSource book) {
        this.activity = myBookListActivity;
        this.book = book;
    }
}
