package jp.galnorex.kreader.android.epub.books.mybook;

import android.content.DialogInterface;

/**
 * Stateless; every button click goes to BookDownloadCallback.onDialogClick unchanged.
 */
public final class DialogPositiveListener implements DialogInterface.OnClickListener {
   @Override
   public final void onClick(DialogInterface p_dialog, int p_which) {
      BookDownloadCallback.onDialogClick(p_dialog, p_which);
   }
}
