/*
 * Reacts to the outcome of CheckExpiryTask. onSuccess shows a message dialog with a back-key
 * listener, and onFailure continues to open the book file.
 */
package app.bookshelf.ui;

import jp.galnorex.kreader.android.epub.R;

import android.app.AlertDialog;

import app.sync.BookFileOpenTask;
import app.sync.CheckExpiryTask;
import jp.galnorex.kreader.android.epub.support.FontDownloader;
import jp.galnorex.kreader.android.epub.support.FontInstaller;

class DownloadDialogCallback implements CheckExpiryTask.Callback {
	final ContentCheckCallback outer;

	DownloadDialogCallback(ContentCheckCallback outer) {
		this.outer = outer;
	}

	@Override
	public void onFailure() {
		final boolean hidden = outer.outer.isHidden();

		// Fonts are checked only when the record is not hidden. When they are missing, the font
		// download dialog comes first and RetryTask opens the file afterwards. Otherwise
		// ResultCallback receives the opened file directly.
		if (!hidden && !FontInstaller.areFontsInstalled(outer.activity)) {
			new FontDownloader(outer.activity).showFontDownloadDialog(outer.activity.getString(R.string.download_font), new RetryTask(this));
		} else {
			new BookFileOpenTask(outer.book, outer.activity, new ResultCallback(this)).executeOnThreadPool();
		}
	}

	@Override
	public void onSuccess() {
		new AlertDialog.Builder(outer.activity).setMessage(R.string.ebooklistviewpageradapter_message_1).setPositiveButton(R.string.common_close, null)
		.setOnKeyListener(new BackKeyListener(this)).show();
	}
}
