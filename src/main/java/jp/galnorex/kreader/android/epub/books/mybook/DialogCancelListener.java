package jp.galnorex.kreader.android.epub.books.mybook;

import android.content.DialogInterface;

/**
 * Stateless; each cancel goes straight to MyBookListDialog.onDialogCancel.
 */
public final class DialogCancelListener implements DialogInterface.OnCancelListener {
   @Override
   public final void onCancel(DialogInterface p_dialog) {
      MyBookListDialog.onDialogCancel(p_dialog);
   }
}
