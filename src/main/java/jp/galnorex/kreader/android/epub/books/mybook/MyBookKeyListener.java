/*
 * Routes dialog key events to MyBookListActivity.onDialogKey and returns its result unchanged, so
 * that method decides whether the key counts as consumed.
 */
package jp.galnorex.kreader.android.epub.books.mybook;

import android.content.DialogInterface;
import android.view.KeyEvent;

public final class MyBookKeyListener implements DialogInterface.OnKeyListener {
    @Override // android.content.DialogInterface.OnKeyListener
    public final boolean onKey(DialogInterface dialogInterface, int i, KeyEvent keyEvent) {
        return MyBookListActivity.onDialogKey(dialogInterface, i, keyEvent);
    }
}
