/*
 * Tracks one font's download and folds it into the totals of a DownloadDialogCallbackB, so one
 * progress dialog shows the sum for every font.
 */
package jp.galnorex.kreader.android.epub.support;

class DownloadProgressListenerB implements BookDownloadManager.ProgressListener {
	final DownloadDialogCallbackB parent;
	boolean finished;

	private int downloaded;

	DownloadProgressListenerB(DownloadDialogCallbackB downloadDialogCallbackB) {
		parent = downloadDialogCallbackB;
		this.finished = false;
		this.downloaded = 0;
	}

	@Override
	public void onReset() {
	}

	@Override
	public void onProgressChanged(int value) {
		if (parent.progressDialog != null) {
			// Adds only the change since this font's last report. For example, 30 then 70 adds 30
			// then 40.
			parent.progress += (value - downloaded);
			parent.progressDialog.setProgress(parent.progress);
			downloaded = value;
		}
	}

	@Override
	public void onMaxChanged(int max) {
		if (max <= 0) {
			return;
		}
		if (finished) {
			return;
		}
		if (parent.progressDialog == null) {
			return;
		}
		// The lock guards the shared sum across listeners. For example, maxima of 100 and 250 give
		// 350.
		synchronized (parent.bookDownloader) {
			parent.maxProgress += max;
		}
		parent.progressDialog.setMax(parent.maxProgress);
		finished = true;
	}
}
