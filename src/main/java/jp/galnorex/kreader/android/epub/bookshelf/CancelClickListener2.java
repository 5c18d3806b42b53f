/*
 * Handles the progress dialog's negative button by passing the held BookDownloader to
 * SkinApplyCallback.onNegative, which cancels all downloads.
 */
package jp.galnorex.kreader.android.epub.bookshelf;

import app.sync.BookDownloader;

import android.content.DialogInterface;

public final class CancelClickListener2 implements DialogInterface.OnClickListener {
	public final BookDownloader host;

	public CancelClickListener2(BookDownloader host) {
		this.host = host;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		SkinApplyCallback.onNegative(host, dialog, which);
	}
}
