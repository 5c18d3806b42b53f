/*
 * Dialog cancel callback that holds no state and hands each cancelled dialog to
 * BookListBase.dismissDialog.
 */
package jp.galnorex.kreader.android.epub.books.mybook;

import android.content.DialogInterface;

public final class MyBookDialogCancelListener implements android.content.DialogInterface.OnCancelListener {

    public MyBookDialogCancelListener() {
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        BookListBase.dismissDialog(dialog);
    }
}
