package com.talbeza.bookreader;

/**
 * Defers dispatch of one callback to whichever thread runs this runnable.
 */
public final class SingleArgRunnable implements Runnable {
	public SingleArgRunnable(ContentLoader.LoadRequest c) {
		callback = c;
	}

	public final void run() {
		ContentLoader.LoadRequest.finishFrom(callback);
	}

	public final ContentLoader.LoadRequest callback;
}
