/*
 * Holds a loader thread, a load request and string arguments so that run() hands all three to
 * ContentLoader.LoaderThread.deliver, letting the call be posted as a Runnable.
 */
package com.talbeza.bookreader;

public final class ArgsRunnable implements Runnable {

	public ArgsRunnable(ContentLoader.LoaderThread worker, ContentLoader.LoadRequest callback, String[] args) {
		owner = worker;
		this.callback = callback;
		this.args = args;
	}

	public final void run() {
		ContentLoader.LoaderThread.deliver(owner, callback, args);
	}

	public final String[]                    args;
	public final ContentLoader.LoaderThread owner;
	public final ContentLoader.LoadRequest callback;
}
