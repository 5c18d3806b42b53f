/*
 * Stateless adapter from a dialog button callback to a static MyBookListActivity method; since it
 * holds no fields, one instance can serve any number of dialogs.
 */
package jp.galnorex.kreader.android.epub.books.mybook;

import android.content.DialogInterface;

/**
 * Forwards dialog button clicks unchanged to MyBookListActivity.invokeDismissDialog.
 */
public final class MyBookDialogClickListener implements DialogInterface.OnClickListener {
    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int i) {
        MyBookListActivity.invokeDismissDialog(dialogInterface, i);
    }
}
