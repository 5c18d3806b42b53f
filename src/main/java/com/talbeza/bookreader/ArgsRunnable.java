package com.talbeza.bookreader;

/**
 * Holds worker, callback and args so the thread running it can deliver the result. run passes them
 * unchanged to deliverResult.
 */
public final class ArgsRunnable implements Runnable {

	public ArgsRunnable(ContentLoader.Worker worker, ContentLoader.Callback callback, String[] args) {
		owner = worker;
		this.callback = callback;
		this.args = args;
	}

	public final void run() {
		ContentLoader.Worker.deliverResult(owner, callback, args);
	}

	public final String[]                    args;
	public final ContentLoader.Worker owner;
	public final ContentLoader.Callback callback;
}
