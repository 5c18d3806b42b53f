/*
 * Ends the config repair chain when the storage export started by TmpFileCallback.onSuccess
 * reports back. Success launches the reader, and failure shows an error message and logs it; both
 * paths dismiss the wait dialog.
 */
package app.bookshelf.ui;

import jp.galnorex.kreader.android.epub.R;

import app.dialog.DialogUtils;
import app.dialog.WaitDialog;
import app.sync.BookStorageTask;
import jp.galnorex.kreader.android.epub.support.KReaderLog;

class ConfigCopyCallback implements BookStorageTask.ExportCallback {
	final TmpFileCallback outer;
	final WaitDialog waitDialog;

	ConfigCopyCallback(TmpFileCallback outer, WaitDialog waitDialog) {
		this.outer = outer;
		this.waitDialog = waitDialog;
	}

	@Override
	public void onComplete() {
		// TmpFileCallback.outer is the ConfigValidateCallback that holds the book record, activity
		// and intent needed to launch the reader.
		final ConfigValidateCallback validate = outer.outer;
		validate.outer.launchReader(validate.activity, validate.intent);
		waitDialog.dismiss();
	}

	@Override
	public void onFailure() {
		DialogUtils.showMessageRes(outer.outer.activity, R.string.reader_content_message_3, null);
		KReaderLog.error("AsyncConfigurationPackDownloadService onfailed");
		waitDialog.dismiss();
	}
}
