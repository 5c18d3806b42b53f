package booklist;

import android.app.Activity;

import jp.galnorex.kreader.android.epub.books.NonDrmBookListFragment;

import app.dialog.WaitDialog;

/**
 * Carries what showErrorDialogFor needs once an import has run, so it can be posted to the UI thread.
 */
public final class ErrorDialogRunnable implements Runnable {
    public final NonDrmBookListFragment fragment;
    public final WaitDialog waitDialog;
    public final Activity activity;

    public ErrorDialogRunnable(final NonDrmBookListFragment fragment, final WaitDialog waitDialog, final Activity activity) {
        this.fragment = fragment;
        this.waitDialog = waitDialog;
        this.activity = activity;
    }

    @Override
    public final void run() {
        NonDrmBookListFragment.showErrorDialogFor(this.fragment, this.waitDialog, this.activity);
    }
}
