/*
 * Key listener for the single-book storage dialog. A back key press hides and clears the shared
 * dialog through the owning callback's opener. Returning false leaves the key to the dialog's
 * default handling.
 */
package jp.galnorex.kreader.android.epub.support;

import android.content.DialogInterface;
import android.view.KeyEvent;

class BackKeyDismissListener implements DialogInterface.OnKeyListener {
	final StorageSelectionCallback owner;

	BackKeyDismissListener(StorageSelectionCallback owner) {
		this.owner = owner;
	}

	@Override
	public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			owner.opener.dismissDialog();
		}
		return false;
	}
}
