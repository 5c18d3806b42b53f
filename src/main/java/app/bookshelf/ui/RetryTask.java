/*
 * Runs once the font download dialog completes. It starts a BookFileOpenTask for the same book on
 * the thread pool, and NestedResultCallback receives the file.
 */
package app.bookshelf.ui;

import app.sync.BookFileOpenTask;
import jp.galnorex.kreader.android.epub.support.FontDownloader;

class RetryTask extends FontDownloader.FontDownloadCallback {
	final DownloadDialogCallback outer;

	RetryTask(DownloadDialogCallback outer) {
		this.outer = outer;
	}

	@Override
	public void onComplete() {
		final ContentCheckCallback contentCheck = outer.outer;
		new BookFileOpenTask(contentCheck.book, contentCheck.activity, new NestedResultCallback(this)).executeOnThreadPool();
	}
}
