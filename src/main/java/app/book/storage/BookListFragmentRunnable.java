/*
 * Runnable that captures a fragment, a book, an activity, a book DAO and a wait dialog at
 * construction, and on run passes all five unchanged to NonDrmBookListFragment.importBookFor.
 */
package app.book.storage;

import app.db.NonDrmBookDao;

import android.app.Activity;

import jp.galnorex.kreader.android.epub.books.NonDrmBookListFragment;

import app.dialog.WaitDialog;

public final class BookListFragmentRunnable implements Runnable {
    public final NonDrmBookListFragment fragment;
    public final BookItem book;
    public final Activity activity;
    public final NonDrmBookDao bookDao;
    public final WaitDialog waitDialog;

    public BookListFragmentRunnable(final NonDrmBookListFragment fragment, final BookItem book, final Activity activity,
        final NonDrmBookDao bookDao, final WaitDialog waitDialog) {
        this.fragment = fragment;
        this.book = book;
        this.activity = activity;
        this.bookDao = bookDao;
        this.waitDialog = waitDialog;
    }

    @Override
    public final void run() {
        // The thread this runs on is decided by whoever posts or executes the runnable; this class
        // adds no threading of its own.
        NonDrmBookListFragment.importBookFor(this.fragment, this.book, this.activity, this.bookDao, this.waitDialog);
    }
}
