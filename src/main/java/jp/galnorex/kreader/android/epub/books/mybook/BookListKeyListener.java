package jp.galnorex.kreader.android.epub.books.mybook;

import android.content.DialogInterface;
import android.view.KeyEvent;

/**
 * The value returned by onDialogKey tells the dialog whether the key event was consumed.
 */
public final class BookListKeyListener implements DialogInterface.OnKeyListener {
    @Override
    public final boolean onKey(DialogInterface dialogInterface, int i, KeyEvent keyEvent) {
        return MyBookListActivity.onDialogKey(dialogInterface, i, keyEvent);
    }
}
