package com.talbeza.bookreader;

/**
 * Defers dispatch of one callback to whichever thread runs this runnable.
 */
public final class SingleArgRunnable implements Runnable {
	public SingleArgRunnable(ContentLoader.Callback c) {
		callback = c;
	}

	public final void run() {
		ContentLoader.Callback.dispatch(callback);
	}

	public final ContentLoader.Callback callback;
}
