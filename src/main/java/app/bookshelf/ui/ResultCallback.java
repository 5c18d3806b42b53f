/*
 * Receives the opened book file when no font download preceded it and passes it to
 * BookRecord.openBook, using the ContentCheckCallback's activity and flag.
 */
package app.bookshelf.ui;

import app.valvizo.ReflectFile;
import app.sync.BookFileOpenTask;

class ResultCallback implements BookFileOpenTask.FileCallback {
	final DownloadDialogCallback outer;

	ResultCallback(DownloadDialogCallback outer) {
		this.outer = outer;
	}

	@Override
	public void onFileReady(ReflectFile file) {
		final ContentCheckCallback contentCheck = outer.outer;
		contentCheck.outer.openBook(contentCheck.activity, contentCheck.flag, file);
	}
}
