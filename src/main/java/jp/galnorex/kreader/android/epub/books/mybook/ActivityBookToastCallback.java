package jp.galnorex.kreader.android.epub.books.mybook;

import android.widget.Toast;

import jp.galnorex.kreader.android.epub.books.BookListVersionUpTask;
import model.BookEntry2;

/**
 * Carries the book with the activity so handleBookToast receives it with each toast.
 */
public final class ActivityBookToastCallback implements BookListVersionUpTask.ToastListener {
    public final MyBookListActivity activity;
    public final BookEntry2 book;

    public ActivityBookToastCallback(MyBookListActivity activity, BookEntry2 book) {
        this.activity = activity;
        this.book = book;
    }

    @Override
    public final void onToast(Toast toast) {
        MyBookListActivity.handleBookToast(activity, book, toast);
    }
}
