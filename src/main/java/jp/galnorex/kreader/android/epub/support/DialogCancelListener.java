/*
 * Cancel listener for the single-book storage dialog; it hides and clears the shared dialog
 * through the owning callback's opener.
 */
package jp.galnorex.kreader.android.epub.support;

import android.content.DialogInterface;

class DialogCancelListener implements DialogInterface.OnCancelListener {
	final StorageSelectionCallback owner;

	DialogCancelListener(StorageSelectionCallback owner) {
		this.owner = owner;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		owner.opener.dismissDialog();
	}
}
