/*
 * Handles the outcome of copying a file to its .tmp sibling. On failure it shows an error message,
 * logs the temp path, deletes the temp file and dismisses the wait dialog. On success it starts a
 * BookStorageTask for the book's version and EPUB source and then deletes the temp file.
 * ConfigCopyCallback later dismisses the wait dialog.
 */
package app.bookshelf.ui;

import jp.galnorex.kreader.android.epub.R;

import app.dialog.DialogUtils;
import app.dialog.WaitDialog;
import app.valvizo.ReflectFile;
import app.sync.BookStorageTask;
import jp.galnorex.kreader.android.epub.support.KReaderLog;

class TmpFileCallback implements BookRecord.CopyTask.CopyCallback {
	final ConfigValidateCallback outer;
	final ReflectFile tmpFile;

	TmpFileCallback(ConfigValidateCallback outer, ReflectFile tmpFile) {
		this.outer = outer;
		this.tmpFile = tmpFile;
	}

	@Override
	public void onFailure(WaitDialog waitDialog) {
		DialogUtils.showMessageRes(outer.activity, R.string.reader_content_message_3, null);
		KReaderLog.error("failed to tmpfile operation : " + tmpFile.getAbsolutePath());
		tmpFile.delete();
		waitDialog.dismiss();
	}

	@Override
	public void onSuccess(WaitDialog waitDialog) {
		new BookStorageTask(outer.activity, outer.outer.getVersion(), outer.outer.getEpubSource(outer.activity), new ConfigCopyCallback(this, waitDialog))
		.executeOnThreadPool();
		tmpFile.delete();
	}
}
