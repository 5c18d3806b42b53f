/*
 * Downloads the named cover file for a uuid off the UI thread, then posts CoverDownloadDone with
 * the boolean result through the handler that was created on the UI thread.
 */
package jp.galnorex.kreader.android.epub.viewer.audiobook;

import android.os.Handler;

import app.audiobook.AudiobookDownloader;

class CoverDownloadTask implements Runnable {
	final Handler handler;
	final AudioBookListViewActivity.AudioBookWebClient client;
	final String file;
	final String uuid;

	CoverDownloadTask(AudioBookListViewActivity.AudioBookWebClient client, String file, String uuid, Handler handler) {
		this.client = client;
		this.file = file;
		this.uuid = uuid;
		this.handler = handler;
	}

	public void run() {
		final boolean result = AudiobookDownloader.downloadCover(this.client.activity, this.file, this.uuid);
		this.handler.post(new CoverDownloadDone(this, result));
	}
}
