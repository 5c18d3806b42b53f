/*
 * Runnable that holds one load request and passes it to ContentLoader.LoadRequest.finishFrom when
 * run.
 */
package com.talbeza.bookreader;

public final class SingleArgRunnable implements Runnable {
	public SingleArgRunnable(ContentLoader.LoadRequest request) {
		callback = request;
	}

	public final void run() {
		ContentLoader.LoadRequest.finishFrom(callback);
	}

	public final ContentLoader.LoadRequest callback;
}
