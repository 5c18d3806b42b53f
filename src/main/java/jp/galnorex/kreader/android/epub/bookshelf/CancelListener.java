/*
 * Sends a dialog's cancel event to SyncCallback.DownloadSyncCallback.handleDialogDismiss, passing
 * the cancelled dialog as is.
 */
package jp.galnorex.kreader.android.epub.bookshelf;

import android.content.DialogInterface;

public final class CancelListener
    implements DialogInterface.OnCancelListener
{
    @Override
    public final void onCancel(DialogInterface dialog) {
        SyncCallback.DownloadSyncCallback.handleDialogDismiss(dialog);
    }
}
