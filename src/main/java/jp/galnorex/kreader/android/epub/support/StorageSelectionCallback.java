/*
 * Handles the minimum-version result for one book. Failure shows the update dialog. Success either
 * shows the storage dialog or applies the remembered storage choice. It keeps openBookAsync's
 * arguments for the dialog's listeners, and stores the dialog in BookOpener's static field so
 * those listeners can dismiss it.
 */
package jp.galnorex.kreader.android.epub.support;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import app.bookshelf.ui.BookInfoSource;
import app.db.BookshelfStore2;
import jp.galnorex.kreader.android.epub.R;

/**
 * Each field is final and set once, and the listener classes read them directly through their
 * owner reference.
 */
class StorageSelectionCallback implements MinimumVersionCheckTask.ResultCallback {
	final BookOpener opener;
	final BookshelfStore2 store;
	final BookInfoSource book;
	final boolean openFlag;
	final boolean retryFlag;

	StorageSelectionCallback(BookOpener opener, BookshelfStore2 store, BookInfoSource book, boolean openFlag, boolean retryFlag) {
		this.opener = opener;
		this.store = store;
		this.book = book;
		this.openFlag = openFlag;
		this.retryFlag = retryFlag;
	}

	@Override
	public void onFailure() {
		MinimumVersionCheckTask.showUpdateDialog(opener.activity);
	}

	@Override
	public void onSuccess() {
		// 外部ストレージがマウントされていない場合はシステムストレージに保存する
		String state = Environment.getExternalStorageState();
		// Unmounted external storage skips the dialog. The book is read from system storage with
		// the caller's openFlag and passed as given, without being read back from the store.
		if(! state.equals(Environment.MEDIA_MOUNTED)) {
			opener.startReading(opener.activity, this.store, this.book,
					FontStorageType.SYSTEM_STORAGE, this.openFlag);
			return;
		}

		final View layout = ((LayoutInflater)opener.activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
				.inflate(R.layout.open_reader_dialog, null);
		final CheckBox box = (CheckBox)layout.findViewById(R.id.alertMessageCheckbox);
		TextView message = (TextView)layout.findViewById(R.id.alertMessageCheckboxMessage);
		message.setText(R.string.alert_check_message);
		// Ticked when the dialog was earlier set to stay hidden.
		box.setChecked(!AppPreferences.isBookDownloadDialogVisible(opener.activity));

		AlertDialog.Builder builder = new AlertDialog.Builder(opener.activity)
				.setTitle(R.string.book_download_storage_select_dialog_title)
				.setMessage(R.string.book_download_storage_select_confirm)
				.setView(layout);

		final SharedPreferences preferences = opener.activity
				.getApplicationContext()
				.getSharedPreferences(opener.activity.getPackageName(), Context.MODE_PRIVATE);
		final String path = preferences.getString("filePath", "");

		int value;
		// Only the negative button's label depends on the custom path; its listener is the same
		// either way.
		if(SdCardUtil.isCustomStorageUsable(path, opener.activity))
			value = R.string.book_download_custom_storage;
		else
			value = R.string.error_no_available_storage;

		builder.setNegativeButton(value, new StorageChoiceListener(this, box));
		builder.setPositiveButton(R.string.book_download_system_storage,
				new SystemStorageListener(this, box));
		builder.setOnCancelListener(new DialogCancelListener(this));
		builder.setOnKeyListener(new BackKeyDismissListener(this));

		boolean dialogCheck = AppPreferences.isBookDownloadDialogVisible(opener.activity);
		if (dialogCheck) {
			// An earlier dialog that is still showing is dismissed before the field is
			// overwritten, so the field refers only to the newest dialog.
			if(BookOpener.dialog != null && BookOpener.dialog.isShowing()) {
				opener.dismissDialog();
			}
			BookOpener.dialog = builder.create();
			BookOpener.dialog.show();

			// With no SD card path the negative button is disabled, which leaves system storage as
			// the only choice.
			if( EpubTextUtils.isNullOrEmpty(FileUtil.getSdCardPath(opener.activity)) )
				BookOpener.dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setEnabled(false);
		} else {
			// Remembered 0 reads from system storage; 1 goes through openWithStorage with
			// retryFlag; other values do nothing.
			switch (AppPreferences.getBookDownloadStorage(opener.activity)) {
			case 0:
				opener.startReading(opener.activity, this.store, this.book,
						FontStorageType.SYSTEM_STORAGE, this.openFlag);
				break;
			case 1:
				opener.openWithStorage(this.store, this.book,
						this.openFlag, this.retryFlag);
				break;
			default:
				break;
			}
		}
	}
}
