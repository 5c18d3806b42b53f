/*
 * Turns a dialog button click into DownloadDialogCallbackB.onCancelClick, passing the
 * BookDownloader given at construction along with the dialog and button index.
 */
package jp.galnorex.kreader.android.epub.support;

import android.content.DialogInterface;

import app.sync.BookDownloader;

public final class ConfirmClickListener2 implements DialogInterface.OnClickListener {
    public final BookDownloader owner;

    public ConfirmClickListener2(BookDownloader owner) {
        this.owner = owner;
    }

    @Override
    public final void onClick(DialogInterface arg0, int arg1) {
        DownloadDialogCallbackB.onCancelClick(this.owner, arg0, arg1);
    }
}
