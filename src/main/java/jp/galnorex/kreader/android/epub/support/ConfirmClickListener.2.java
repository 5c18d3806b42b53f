package jp.galnorex.kreader.android.epub.support;

import android.content.DialogInterface;
import ui.DialogHost;

/**
 * Routes a dialog button click, together with the held host, to the download dialog's cancel
 * handler.
 */
public final class ConfirmClickListener implements DialogInterface.OnClickListener {
    public final DialogHost host;

    public ConfirmClickListener(DialogHost host) {
        this.host = host;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        DialogActions.DownloadDialogCallback.onCancelClick(this.host, dialogInterface, i);
    }
}
