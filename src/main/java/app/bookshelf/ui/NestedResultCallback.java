/*
 * Receives the book file opened after the font download and passes it to BookRecord.openBook. It
 * reaches the activity and flag through RetryTask, DownloadDialogCallback and
 * ContentCheckCallback.
 */
package app.bookshelf.ui;

import app.valvizo.ReflectFile;
import app.sync.BookFileOpenTask;

class NestedResultCallback implements BookFileOpenTask.FileCallback {
	final RetryTask outer;

	NestedResultCallback(RetryTask outer) {
		this.outer = outer;
	}

	@Override
	public void onFileReady(ReflectFile file) {
		final ContentCheckCallback contentCheck = outer.outer.outer;
		contentCheck.outer.openBook(contentCheck.activity, contentCheck.flag, file);
	}
}
