/*
 * Forwards key events from a dialog to SkinApplyCallback.onKey with the held BookDownloader; that
 * handler always consumes the event.
 */
package jp.galnorex.kreader.android.epub.bookshelf;

import app.sync.BookDownloader;

import android.content.DialogInterface;
import android.view.KeyEvent;

public final class BackKeyListener2 implements DialogInterface.OnKeyListener {
	public final BookDownloader host;

	public BackKeyListener2(BookDownloader host) {
		this.host = host;
	}

	@Override
	public final boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
		return SkinApplyCallback.onKey(host, dialog, keyCode, event);
	}
}
