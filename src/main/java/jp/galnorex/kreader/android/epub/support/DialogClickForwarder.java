/*
 * Turns a dialog button click into a call to DownloadDialogCallback.onDismissClick. The call
 * passes the BookDownloader given at construction, the dialog and the clicked button.
 */
package jp.galnorex.kreader.android.epub.support;

import android.content.DialogInterface;

import app.sync.BookDownloader;

/**
 * {@link DialogInterface.OnClickListener} forwarding onto
 * {@link DownloadDialogCallback#onDismissClick(BookDownloader, android.content.DialogInterface, int)}.
 */
public final class DialogClickForwarder implements DialogInterface.OnClickListener {
    /**
     * Fixed at construction and passed on with every click.
     */
    public final BookDownloader target;

    public DialogClickForwarder(BookDownloader target) {
        this.target = target;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        DownloadDialogCallback.onDismissClick(target, dialog, which);
    }
}
