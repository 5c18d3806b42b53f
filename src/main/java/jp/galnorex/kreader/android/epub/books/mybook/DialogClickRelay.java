/*
 * Stateless dialog button listener; every press, whatever button index arrives, goes with its
 * dialog to the static MyBookListActivity.onDialogClick.
 */
package jp.galnorex.kreader.android.epub.books.mybook;

import android.content.DialogInterface;

public final class DialogClickRelay implements DialogInterface.OnClickListener {
    public DialogClickRelay() {
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int i) {
        MyBookListActivity.onDialogClick(dialogInterface, i);
    }
}
