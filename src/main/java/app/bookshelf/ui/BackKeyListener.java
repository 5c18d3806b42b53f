/*
 * Dialog key listener that consumes every key except back, leaving back to the dialog's normal
 * handling. Each constructor stores one owner, a DownloadCallback or a DownloadDialogCallback, and
 * sets the other to null; onKey reads neither.
 */
package app.bookshelf.ui;

import android.content.DialogInterface;
import android.view.KeyEvent;

class BackKeyListener implements DialogInterface.OnKeyListener {

    final DownloadCallback downloadCallback;

    BackKeyListener(final DownloadCallback downloadCallback) {
        this.downloadCallback = downloadCallback;
        this.outer = null;
    }

    // consumes every key except back
    @Override
    public boolean onKey(final DialogInterface dialog, final int keyCode, final KeyEvent event) {
        return keyCode != KeyEvent.KEYCODE_BACK;
    }
	final DownloadDialogCallback outer;

	BackKeyListener(DownloadDialogCallback outer) {
		this.outer = outer;
		this.downloadCallback = null;
	}

}
