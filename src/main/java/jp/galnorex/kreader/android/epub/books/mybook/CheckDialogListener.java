/*
 * Dialog button listener that forwards the dialog, the pressed button index and the CheckBox
 * captured at construction to StorageDialogHandler.onSkipMigrationConfirmed, so the handler gets
 * the same box on every press.
 */
package jp.galnorex.kreader.android.epub.books.mybook;

import android.content.DialogInterface;
import android.widget.CheckBox;

public final class CheckDialogListener implements DialogInterface.OnClickListener {
    public final StorageDialogHandler owner;
    public final CheckBox checkBox;

    public CheckDialogListener(StorageDialogHandler storageDialogHandler, CheckBox checkBox) {
        this.owner = storageDialogHandler;
        this.checkBox = checkBox;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        StorageDialogHandler.onSkipMigrationConfirmed(this.owner, this.checkBox, dialogInterface, which);
    }
}
