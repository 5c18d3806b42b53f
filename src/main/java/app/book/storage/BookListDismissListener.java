/*
 * Dialog dismiss listener that remembers a list fragment and an activity and, when the dialog
 * closes, forwards both with the dismissed dialog to NonDrmBookListFragment.onImportDismissedFor.
 */
package app.book.storage;

import android.app.Activity;
import android.content.DialogInterface;

import jp.galnorex.kreader.android.epub.books.NonDrmBookListFragment;

public final class BookListDismissListener implements DialogInterface.OnDismissListener {
    public final NonDrmBookListFragment fragment;
    public final Activity activity;

    public BookListDismissListener(NonDrmBookListFragment fragment, Activity activity) {
        this.fragment = fragment;
        this.activity = activity;
    }

    @Override
    public final void onDismiss(DialogInterface dialogInterface) {
        // Both references were captured at construction, so this call gets the fragment and
        // activity that existed when the listener was made.
        NonDrmBookListFragment.onImportDismissedFor(this.fragment, this.activity, dialogInterface);
    }
}
