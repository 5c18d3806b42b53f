package jp.galnorex.kreader.android.epub.books.mybook;

import android.content.DialogInterface;

/**
 * Holds no state. It passes the dialog and button index to accessConfirmAction.
 */
public final class DialogClickDelegate implements DialogInterface.OnClickListener {
    public DialogClickDelegate() {
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int i) {
        MyBookListActivity.accessConfirmAction(dialogInterface, i);
    }
}
