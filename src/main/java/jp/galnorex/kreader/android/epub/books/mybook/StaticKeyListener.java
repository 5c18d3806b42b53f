package jp.galnorex.kreader.android.epub.books.mybook;

import android.content.DialogInterface;
import android.view.KeyEvent;

/**
 * Returns MyBookListActivity.onDialogKeyEvent's result directly. True tells the dialog that the key event was consumed.
 */
public final class StaticKeyListener implements DialogInterface.OnKeyListener {
    @Override
    public final boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent keyEvent) {
        return MyBookListActivity.onDialogKeyEvent(dialogInterface, keyCode, keyEvent);
    }
}
