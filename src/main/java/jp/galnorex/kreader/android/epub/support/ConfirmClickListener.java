package jp.galnorex.kreader.android.epub.support;

import android.content.DialogInterface;

/**
 * Click listener for confirm action.
 */

class ConfirmClickListener implements DialogInterface.OnClickListener {
	final FontDownloader downloader;
	final FontDownloader.FontDownloadCallback callback;

	ConfirmClickListener(FontDownloader downloader, FontDownloader.FontDownloadCallback callback) {
		this.downloader = downloader;
		this.callback = callback;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// A decline is reported through onConfirm first, then the blank screen on the downloader's
		// activity is cleared.
		callback.onConfirm();
		ReaderLauncher.setBlankScreen(this.downloader.activity, false);
	}
}
