/*
 * Tracks one font's download and folds it into the totals held by a DownloadDialogCallback, so the
 * single progress dialog shows the sum over all fonts.
 */
package jp.galnorex.kreader.android.epub.support;

class DownloadProgressListener implements BookDownloadManager.ProgressListener {
	final DownloadDialogCallback callback;
	boolean finished;

	private int downloaded;

	DownloadProgressListener(DownloadDialogCallback callback) {
		this.callback = callback;
		this.finished = false;
		this.downloaded = 0;
	}

	@Override
	public void onReset() {
	}

	@Override
	public void onProgressChanged(int value) {
		if (callback.progressDialog != null) {
			// value is this font's running total, so only the change is added. For example,
			// reports of 30 then 70 add 30 then 40.
			callback.progress += (value - downloaded);
			callback.progressDialog.setProgress(callback.progress);
			downloaded = value;
		}
	}

	@Override
	public void onMaxChanged(int max) {
		// Only the first positive maximum per font counts. Two fonts reporting 100 and 250 give a
		// maximum of 350.
		if (max <= 0) {
			return;
		}
		if (finished) {
			return;
		}
		if (callback.progressDialog == null) {
			return;
		}
		synchronized (callback.bookDownloader) {
			callback.maxProgress += max;
		}
		callback.progressDialog.setMax(callback.maxProgress);
		finished = true;
	}
}
