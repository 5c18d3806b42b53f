/*
 * Downloads the audiobook for a uuid off the UI thread and posts the result string to
 * DataDownloadDone. The key plays no part in the download; it is only carried along for
 * playContents.
 */
package jp.galnorex.kreader.android.epub.viewer.audiobook;

import android.os.Handler;

import app.audiobook.AudiobookDownloader;

class DataDownloadTask implements Runnable {
	final Handler handler;
	final String key;
	final AudioBookListViewActivity.AudioBookWebClient client;
	final String uuid;

	DataDownloadTask(AudioBookListViewActivity.AudioBookWebClient client, String uuid, Handler handler, String key) {
		this.client = client;
		this.uuid = uuid;
		this.handler = handler;
		this.key = key;
	}

	public void run() {
		final String result = AudiobookDownloader.downloadAudiobook(this.client.activity, this.uuid);
		this.handler.post(new DataDownloadDone(this, result));
	}
}
