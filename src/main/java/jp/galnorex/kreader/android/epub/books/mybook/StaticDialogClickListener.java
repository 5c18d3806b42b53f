package jp.galnorex.kreader.android.epub.books.mybook;

import android.content.DialogInterface;

/**
 * Stateless dialog button listener that forwards the dialog and button index to the activity's no-op click handler.
 */
public final class StaticDialogClickListener implements DialogInterface.OnClickListener {
    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        MyBookListActivity.accessIgnoreDialogClick(dialogInterface, which);
    }
}
