/*
 * Wraps a download listener so that its onStart can be triggered later through the Runnable
 * interface.
 */
package app.bookshelf.ui;

import app.sync.BookDownloader;

public final class RunnableTask implements Runnable {

	public final BookDownloader.DownloadListener task;

	public RunnableTask(BookDownloader.DownloadListener task) {
		this.task = task;
	}

	@Override
	public final void run() {
		task.onStart();
	}
}
