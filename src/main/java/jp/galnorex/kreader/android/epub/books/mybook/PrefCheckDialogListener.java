/*
 * Dialog button listener holding a StorageDialogHandler, a SharedPreferences instance and a
 * CheckBox, all fixed at construction. Each press forwards them, with the dialog and button index,
 * to StorageDialogHandler.onSkipMigrationClick. It differs from CheckDialogListener by also
 * carrying the preferences.
 */
package jp.galnorex.kreader.android.epub.books.mybook;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.widget.CheckBox;

public final class PrefCheckDialogListener implements DialogInterface.OnClickListener {
    public final StorageDialogHandler owner;
    public final SharedPreferences prefs;
    public final CheckBox checkBox;

    public PrefCheckDialogListener(StorageDialogHandler storageDialogHandler, SharedPreferences sharedPreferences, CheckBox checkBox) {
        this.owner = storageDialogHandler;
        this.prefs = sharedPreferences;
        this.checkBox = checkBox;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        StorageDialogHandler.onSkipMigrationClick(this.owner, this.prefs, this.checkBox, dialogInterface, which);
    }
}
