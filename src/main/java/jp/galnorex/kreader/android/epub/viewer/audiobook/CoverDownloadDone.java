/*
 * Runs on the UI thread after a cover download and records the outcome in the page's
 * download_list. Success stamps coverDownloaded with the current time; failure blanks it.
 */
package jp.galnorex.kreader.android.epub.viewer.audiobook;

import jp.galnorex.kreader.android.epub.support.KReaderLog;

class CoverDownloadDone implements Runnable {
	final boolean downloaded;
	final CoverDownloadTask task;

	CoverDownloadDone(CoverDownloadTask task, boolean downloaded) {
		this.task = task;
		this.downloaded = downloaded;
	}

	public void run() {
		KReaderLog.warn("download image(" + this.task.uuid + ") : " + this.downloaded);
		if (!this.downloaded) {
			this.task.client.activity.clearDownloadFlag(this.task.uuid, "coverDownloaded");
			return;
		}

		this.task.client.activity.setDownloadFlag(this.task.uuid, "coverDownloaded");
	}
}
