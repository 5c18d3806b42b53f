/*
 * Click handler for the progress dialog's cancel button: hands its downloader to
 * CoverDownloadCallback.onCloseClick, which cancels every download for the downloader's activity.
 */
package jp.galnorex.kreader.android.epub.bookshelf;

import app.sync.BookDownloader;

import android.content.DialogInterface;

public final class CloseClickListener implements DialogInterface.OnClickListener {

	public final BookDownloader task;

	public CloseClickListener(BookDownloader task) {
		this.task = task;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		CoverDownloadCallback.onCloseClick(this.task, dialog, which);
	}
}
