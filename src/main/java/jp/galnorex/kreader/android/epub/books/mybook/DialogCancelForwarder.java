/*
 * Stateless cancel listener; each dialog cancel is handed unchanged to the static
 * BookDownloadCallback.onDialogCancel.
 */
package jp.galnorex.kreader.android.epub.books.mybook;

import android.content.DialogInterface;

public final class DialogCancelForwarder implements DialogInterface.OnCancelListener {
    @Override
    public final void onCancel(DialogInterface dialogInterface) {
        BookDownloadCallback.onDialogCancel(dialogInterface);
    }
}
