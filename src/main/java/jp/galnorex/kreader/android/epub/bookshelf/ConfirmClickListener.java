/*
 * Handles the error alert's positive button by passing the held BookDownloader to
 * SkinApplyCallback.onPositive, which calls the downloader listener's onError.
 */
package jp.galnorex.kreader.android.epub.bookshelf;

import app.sync.BookDownloader;

import android.content.DialogInterface;

public final class ConfirmClickListener implements DialogInterface.OnClickListener {
	public final BookDownloader host;

	public ConfirmClickListener(BookDownloader host) {
		this.host = host;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		SkinApplyCallback.onPositive(host, dialog, which);
	}
}
