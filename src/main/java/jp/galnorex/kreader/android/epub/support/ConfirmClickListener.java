package jp.galnorex.kreader.android.epub.support;

import android.content.DialogInterface;

import app.sync.BookDownloader;

/**
 * Click listener for confirm action.
 */

class ConfirmClickListener implements DialogInterface.OnClickListener {
	final FontDownloader downloader;
	final FontDownloader.FontDownloadCallback callback;
	/**
	 * Set only by the second constructor: the click then goes, with the held host, to the download
	 * dialog's cancel handler.
	 */
	public final BookDownloader host;

	ConfirmClickListener(FontDownloader downloader, FontDownloader.FontDownloadCallback callback) {
		this.downloader = downloader;
		this.callback = callback;
		this.host = null;
	}

	public ConfirmClickListener(BookDownloader host) {
		this.downloader = null;
		this.callback = null;
		this.host = host;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (this.host != null) {
			DownloadDialogCallback.onCancelClick(this.host, dialog, which);
			return;
		}
		// A decline is reported through onConfirm first, then the blank screen on the downloader's
		// activity is cleared.
		callback.onConfirm();
		BlankScreenHelper.setBlankScreen(this.downloader.activity, false);
	}
}
