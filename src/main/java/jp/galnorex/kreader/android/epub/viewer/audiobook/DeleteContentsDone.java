/*
 * Runs on the UI thread after DeleteContentsTask checks the uuid's zip. If the zip is not
 * available, the list is loaded with ?error=dldelerror; otherwise the entry's dataDownloaded flag
 * is blanked.
 */
package jp.galnorex.kreader.android.epub.viewer.audiobook;

import jp.galnorex.kreader.android.epub.support.KReaderLog;

class DeleteContentsDone implements Runnable {
	final boolean available;
	final DeleteContentsTask task;

	DeleteContentsDone(DeleteContentsTask task, boolean available) {
		this.task = task;
		this.available = available;
	}

	public void run() {
		if (this.task.client.activity.isFinishing()) {
			return;
		}

		KReaderLog.warn("delete contents(" + this.task.uuid + ") : " + this.available);
		if (!this.available) {
			this.task.client.activity.webView.loadUrl(this.task.client.activity.listUri.toString() + "?error=dldelerror",
				this.task.client.activity.buildRequestHeaders());
		} else {
			this.task.client.activity.clearDownloadFlag(this.task.uuid, "dataDownloaded");
		}

		// The dialog is dismissed and the plain list reloaded on both paths, so on the error path
		// this load follows the error load at once.
		this.task.client.activity.loadingDialog.dismiss();
		this.task.client.activity.webView.loadUrl(this.task.client.activity.listUri.toString(),
			this.task.client.activity.buildRequestHeaders());
	}
}
