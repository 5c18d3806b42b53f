/*
 * Continues opening a book after a progress task reports whether its content file is present. If
 * the file is absent, it shows a close-only alert and throws EpubException. If it is present, it
 * starts CheckExpiryTask on the thread pool with a DownloadDialogCallback.
 */
package app.bookshelf.ui;

import jp.galnorex.kreader.android.epub.R;

import android.app.Activity;
import android.app.AlertDialog;

import app.db.BookshelfStore2;
import app.net.EpubException;
import app.sync.CheckExpiryTask;
import app.sync.ProgressTask;

class ContentCheckCallback implements ProgressTask.ResultCallback {
	final BookRecord outer;
	final Activity activity;
	final BookRecord book;
	final BookshelfStore2 database;
	/**
	 * Not used here; the file callbacks further down the chain pass it unchanged to openBook.
	 */
	final boolean flag;

	ContentCheckCallback(BookRecord outer, Activity activity, BookRecord book, BookshelfStore2 database, boolean flag) {
		this.outer = outer;
		this.activity = activity;
		this.book = book;
		this.database = database;
		this.flag = flag;
	}

	@Override
	public void onComplete(Boolean flag2) throws EpubException {
		if (!flag2) {
			new AlertDialog.Builder(this.activity).setMessage(this.activity.getString(R.string.bookinfo_serverlist_not_download_content, "")).setPositiveButton(R.string.common_close, null).show();
			// The alert is shown before the throw, so the message appears even though the
			// exception ends this chain.
			throw new EpubException("content file is not downloaded");
		}

		new CheckExpiryTask(this.book, this.database, this.activity, new DownloadDialogCallback(this)).executeOnThreadPool();
	}
}
