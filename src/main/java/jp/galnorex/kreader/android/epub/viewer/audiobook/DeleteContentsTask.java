/*
 * Checks off the UI thread whether the uuid's zip is available, then posts that boolean to
 * DeleteContentsDone through the handler created on the UI thread.
 */
package jp.galnorex.kreader.android.epub.viewer.audiobook;

import android.os.Handler;

import app.audiobook.AudiobookDownloader;

class DeleteContentsTask implements Runnable {
	final Handler handler;
	final AudioBookListViewActivity.AudioBookWebClient client;
	final String uuid;

	DeleteContentsTask(AudioBookListViewActivity.AudioBookWebClient client, String uuid, Handler handler) {
		this.client = client;
		this.uuid = uuid;
		this.handler = handler;
	}

	public void run() {
		final boolean available = AudiobookDownloader.isZipAvailable(this.client.activity, this.uuid);
		this.handler.post(new DeleteContentsDone(this, available));
	}
}
