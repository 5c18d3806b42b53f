/*
 * Adapts DialogInterface.OnCancelListener to a static handler, so any dialog can share it and have
 * its cancel reported along with the dialog.
 */
package jp.galnorex.kreader.android.epub.books.mybook;

import android.content.DialogInterface;

/**
 * Stateless; each cancel goes straight to BookDownloadCallback.onDialogCancel.
 */
public final class DialogCancelListener implements DialogInterface.OnCancelListener {
   @Override
   public final void onCancel(DialogInterface p_dialog) {
      BookDownloadCallback.onDialogCancel(p_dialog);
   }
}
