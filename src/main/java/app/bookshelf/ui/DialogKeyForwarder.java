/*
 * Passes every key event a dialog gets to the server management activity's static handler and
 * returns its result as the consumed flag.
 */
package app.bookshelf.ui;

import android.content.DialogInterface;
import android.view.KeyEvent;

import jp.galnorex.kreader.android.epub.bookshelf.BookInfoServerManagementActivity;

public final class DialogKeyForwarder implements DialogInterface.OnKeyListener {
    @Override
    public final boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        return BookInfoServerManagementActivity.onBackKeyDialog(dialog, keyCode, event);
    }
}
