/*
 * Stateless dialog click listener that passes each click's dialog and button index straight to
 * MyBookListActivity.dispatchDialogClick.
 */
package jp.galnorex.kreader.android.epub.books.mybook;

import android.content.DialogInterface;

public final class CancelDialogClickListener implements DialogInterface.OnClickListener {
    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        MyBookListActivity.dispatchDialogClick(dialogInterface, i);
    }
}
