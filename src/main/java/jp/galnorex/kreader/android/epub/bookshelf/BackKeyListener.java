/*
 * Forwards key events from the cover download progress dialog, with its stored downloader, to
 * CoverDownloadCallback.onBackKey, whose result decides whether the dialog consumes the event.
 */
package jp.galnorex.kreader.android.epub.bookshelf;

import app.sync.BookDownloader;

import android.content.DialogInterface;
import android.view.KeyEvent;

public final class BackKeyListener implements DialogInterface.OnKeyListener {

	public final BookDownloader task;

	public BackKeyListener(BookDownloader task) {
		this.task = task;
	}

	@Override
	public final boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
		return CoverDownloadCallback.onBackKey(this.task, dialog, keyCode, event);
	}
}
