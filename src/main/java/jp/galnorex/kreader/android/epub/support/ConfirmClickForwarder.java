/*
 * Turns a dialog button click into a call to DownloadDialogCallbackB.onDismissClick. The call
 * passes the BookDownloader given at construction, the dialog and the clicked button.
 */
package jp.galnorex.kreader.android.epub.support;

import android.content.DialogInterface;

import app.sync.BookDownloader;

/**
 * {@link DialogInterface.OnClickListener} forwarding onto
 * {@link DownloadDialogCallbackB#onDismissClick(BookDownloader, android.content.DialogInterface, int)}.
 */
public final class ConfirmClickForwarder implements DialogInterface.OnClickListener {
    /**
     * Fixed at construction and passed on with every click.
     */
    public final BookDownloader target;

    public ConfirmClickForwarder(BookDownloader target) {
        this.target = target;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        DownloadDialogCallbackB.onDismissClick(target, dialog, which);
    }
}
