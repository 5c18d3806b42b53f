package jp.galnorex.kreader.android.epub.books.mybook;

import android.content.DialogInterface;

/**
 * Holds no state. Every button press goes to invokeDismissDialog, whichever button was hit.
 */
public final class DialogClickForwarder implements DialogInterface.OnClickListener {
    public DialogClickForwarder() {
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int i) {
        MyBookListActivity.invokeDismissDialog(dialogInterface, i);
    }
}
