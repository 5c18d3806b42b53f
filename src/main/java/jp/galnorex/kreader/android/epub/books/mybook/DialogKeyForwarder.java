/*
 * Stateless dialog key listener that passes the dialog, key code and event to
 * MyBookListActivity.onDialogKeyEvent.
 */
package jp.galnorex.kreader.android.epub.books.mybook;

import android.content.DialogInterface;
import android.view.KeyEvent;

public final class DialogKeyForwarder implements DialogInterface.OnKeyListener {
    public DialogKeyForwarder() {
    }

    @Override // android.content.DialogInterface.OnKeyListener
    public final boolean onKey(DialogInterface dialogInterface, int i, KeyEvent keyEvent) {
        // The boolean is returned unchanged, so it decides whether the dialog treats the key as
        // consumed.
        return MyBookListActivity.onDialogKeyEvent(dialogInterface, i, keyEvent);
    }
}
