/*
 * Stateless click listener; the dialog and button index of each click go unchanged to
 * BookDownloadCallback.onDialogClick.
 */
package jp.galnorex.kreader.android.epub.books.mybook;

import android.content.DialogInterface;

public final class DialogClickForwarder2 implements DialogInterface.OnClickListener {
    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        BookDownloadCallback.onDialogClick(dialogInterface, i);
    }
}
