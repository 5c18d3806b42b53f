/*
 * Click handler for the download error dialog's button: hands its downloader to
 * CoverDownloadCallback.onCancelClick, which calls onReset on that downloader's listener.
 */
package jp.galnorex.kreader.android.epub.bookshelf;

import app.sync.BookDownloader;

import android.content.DialogInterface;

public final class CancelClickListener implements DialogInterface.OnClickListener {

	public final BookDownloader task;

	public CancelClickListener(BookDownloader task) {
		this.task = task;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		CoverDownloadCallback.onCancelClick(this.task, dialog, which);
	}
}
