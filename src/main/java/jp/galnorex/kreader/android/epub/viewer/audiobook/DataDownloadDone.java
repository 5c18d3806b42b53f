/*
 * Handles the audio download result on the UI thread. A non-empty result string is treated as an
 * error code; a null or empty result marks the data as downloaded and goes straight to playback
 * with the saved key.
 */
package jp.galnorex.kreader.android.epub.viewer.audiobook;

import jp.galnorex.kreader.android.epub.support.EpubTextUtils;
import jp.galnorex.kreader.android.epub.support.KReaderLog;

class DataDownloadDone implements Runnable {
	final DataDownloadTask task;
	final String result;

	DataDownloadDone(DataDownloadTask task, String result) {
		this.task = task;
		this.result = result;
	}

	public void run() {
		KReaderLog.warn("download contents(" + this.task.uuid + ") : " + this.result);
		if (this.task.client.activity.isFinishing()) {
			return;
		}

		if (!EpubTextUtils.isNullOrEmpty(this.result)) {
			// The result is appended unchanged, so a result of abc loads listUri?error=abc. The
			// dialog is dismissed here only on this path, because playContents dismisses it on the
			// other.
			this.task.client.activity.webView.loadUrl(this.task.client.activity.listUri.toString() + "?error=" + this.result, this.task.client.activity.buildRequestHeaders());
			this.task.client.activity.loadingDialog.dismiss();
		} else {
			this.task.client.activity.setDownloadFlag(this.task.uuid, "dataDownloaded");
			this.task.client.activity.playContents(this.task.uuid, this.task.key);
		}

	}
}
