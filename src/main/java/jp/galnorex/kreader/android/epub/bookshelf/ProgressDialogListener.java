/*
 * Feeds a download's progress and maximum into the CoverDownloadCallback's dialog, doing nothing
 * once that dialog is dismissed and its field null; a non-positive maximum is ignored, keeping the
 * earlier one, and onReset does nothing.
 */
package jp.galnorex.kreader.android.epub.bookshelf;

import jp.galnorex.kreader.android.epub.support.BookDownloadManager;

class ProgressDialogListener implements BookDownloadManager.ProgressListener {

	final CoverDownloadCallback callback;

	ProgressDialogListener(CoverDownloadCallback callback) {
		this.callback = callback;
	}

	@Override
	public void onProgressChanged(int progress) {
		if (this.callback.progressDialog == null) {
			return;
		}
		this.callback.progressDialog.setProgress(progress);
	}

	@Override
	public void onMaxChanged(int max) {
		if (this.callback.progressDialog == null) {
			return;
		}
		if (max > 0) {
			this.callback.progressDialog.setMax(max);
		}
	}

	@Override
	public void onReset() {
	}
}
