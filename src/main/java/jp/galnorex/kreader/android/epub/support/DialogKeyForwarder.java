/*
 * Sends dialog key events to DownloadDialogCallbackB.onKeyCancel along with the BookDownloader
 * given at construction. The callback's answer becomes the listener's answer.
 */
package jp.galnorex.kreader.android.epub.support;

import android.content.DialogInterface;
import android.view.KeyEvent;

import app.sync.BookDownloader;

/**
 * {@link DialogInterface.OnKeyListener} forwarding onto
 * {@link DownloadDialogCallbackB#onKeyCancel(BookDownloader, android.content.DialogInterface, int, android.view.KeyEvent)}.
 */
public final class DialogKeyForwarder implements DialogInterface.OnKeyListener {
    public final BookDownloader target;

    public DialogKeyForwarder(BookDownloader target) {
        this.target = target;
    }

    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        // Returning true marks the key as consumed, so the dialog skips its own handling of that
        // key.
        return DownloadDialogCallbackB.onKeyCancel(target, dialog, keyCode, event);
    }
}
