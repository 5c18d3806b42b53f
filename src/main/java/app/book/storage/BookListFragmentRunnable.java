package app.book.storage;

import app.db.NonDrmBookDao;

import android.app.Activity;

import jp.galnorex.kreader.android.epub.books.NonDrmBookListFragment;

import app.dialog.WaitDialog;

/**
 * Carries everything importBookFor needs so the import can be posted and run later. All fields are
 * fixed at construction and passed through unchanged.
 */
public final class BookListFragmentRunnable implements Runnable {
    public final NonDrmBookListFragment fragment;
    public final BookItem loader;
    public final Activity activity;
    public final NonDrmBookDao session;
    public final WaitDialog request;

    public BookListFragmentRunnable(final NonDrmBookListFragment fragment, final BookItem loader, final Activity activity,
        final NonDrmBookDao session, final WaitDialog request) {
        this.fragment = fragment;
        this.loader = loader;
        this.activity = activity;
        this.session = session;
        this.request = request;
    }

    @Override
    public final void run() {
        NonDrmBookListFragment.importBookFor(this.fragment, this.loader, this.activity, this.session, this.request);
    }
}
