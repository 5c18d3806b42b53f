/*
 * Relays each toast from the book-list version-up task to
 * MyBookListActivity.forwardShowUpdateToast, passing the held activity, the held book's version
 * and true.
 */
package jp.galnorex.kreader.android.epub.books.mybook;

import android.widget.Toast;

import jp.galnorex.kreader.android.epub.books.BookListVersionUpTask;
import app.bookshelf.ui.BookInfoSource;

/**
 * Carries the book with the activity so forwardShowUpdateToast opens it with each toast.
 */
public final class ActivityBookToastCallback implements BookListVersionUpTask.ToastListener {
    public final MyBookListActivity activity;
    public final BookInfoSource book;

    public ActivityBookToastCallback(MyBookListActivity activity, BookInfoSource book) {
        this.activity = activity;
        this.book = book;
    }

    @Override
    public final void onToast(Toast toast) {
        // The version is read from the book when the toast arrives, not at construction.
        MyBookListActivity.forwardShowUpdateToast(activity, book.getVersion(), true, toast);
    }
}
