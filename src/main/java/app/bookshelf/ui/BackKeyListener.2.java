package app.bookshelf.ui;

import android.content.DialogInterface;
import android.view.KeyEvent;

class BackKeyListener implements DialogInterface.OnKeyListener {
	final DownloadDialogCallback outer;

	BackKeyListener(DownloadDialogCallback outer) {
		this.outer = outer;
	}

	/**
	 * Consumes every key except Back, so only Back reaches the dialog's default handling.
	 */
	@Override
	public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
		return keyCode != KeyEvent.KEYCODE_BACK;
	}
}
