/*
 * Positive-button handler of the single-book storage dialog. It starts reading from system storage
 * with the owning callback's book and openFlag.
 */
package jp.galnorex.kreader.android.epub.support;

import android.content.DialogInterface;
import android.widget.CheckBox;

class SystemStorageListener implements DialogInterface.OnClickListener {
	final StorageSelectionCallback owner;
	final CheckBox checkBox;

	SystemStorageListener(StorageSelectionCallback owner, CheckBox willFlush) {
		this.owner = owner;
		this.checkBox = willFlush;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		owner.opener.startReading(owner.opener.activity, owner.store, owner.book,
				FontStorageType.SYSTEM_STORAGE, this.owner.openFlag);
		// The checkbox is saved after reading starts. When ticked, choice 0 becomes the remembered
		// default, and the shared dialog is dismissed last.
		AppPreferences.setBookDownloadDialogVisible(owner.opener.activity, !checkBox.isChecked());
		if (checkBox.isChecked()) {
			AppPreferences.setBookDownloadStorage(owner.opener.activity, 0);
		}
		owner.opener.dismissDialog();
	}
}
