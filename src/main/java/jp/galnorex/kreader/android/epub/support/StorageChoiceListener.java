/*
 * Negative-button handler of the single-book storage dialog. It opens the book by the saved
 * storage type through openWithStorage, using the arguments held by the owning callback.
 */
package jp.galnorex.kreader.android.epub.support;

import android.content.DialogInterface;
import android.widget.CheckBox;

class StorageChoiceListener implements DialogInterface.OnClickListener {
	final StorageSelectionCallback owner;
	final CheckBox checkBox;

	StorageChoiceListener(StorageSelectionCallback owner, CheckBox willFlush) {
		this.owner = owner;
		this.checkBox = willFlush;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		owner.opener.openWithStorage(owner.store, owner.book,
				owner.openFlag, owner.retryFlag);
		// The checkbox is saved after opening. When ticked, choice 1 becomes the remembered
		// default, and the shared dialog is dismissed last.
		AppPreferences.setBookDownloadDialogVisible(owner.opener.activity, !checkBox.isChecked());
		if (checkBox.isChecked()) {
			AppPreferences.setBookDownloadStorage(owner.opener.activity, 1);
		}
		owner.opener.dismissDialog();
	}
}
