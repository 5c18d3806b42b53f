/*
 * Dialog key listener that keeps an activity and passes it, with the dialog, key code and event,
 * to NonDrmBookListActivity.handleDialogKeyStatic.
 */
package app.book.storage;

import android.content.DialogInterface;
import android.view.KeyEvent;

import jp.galnorex.kreader.android.epub.books.NonDrmBookListActivity;

public final class NonDrmBookListKeyListener implements DialogInterface.OnKeyListener {
    public final NonDrmBookListActivity activity;

    public NonDrmBookListKeyListener(NonDrmBookListActivity activity) {
        this.activity = activity;
    }

    @Override
    public final boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
        // Under DialogInterface.OnKeyListener, a true result from the helper marks the key as
        // consumed by the dialog.
        return NonDrmBookListActivity.handleDialogKeyStatic(this.activity, dialogInterface, keyCode, event);
    }
}
