/*
 * Holds an index and a books callback so that RefreshListener.runWithIndex can be called with them
 * later through the Runnable interface.
 */
package app.epub.nav;

public final class IndexRunnable implements Runnable {

    public final int index;
    public final RefreshListener.books callback;

    public IndexRunnable(int index, RefreshListener.books callback) {
        this.index = index;
        this.callback = callback;
    }

    @Override
    public final void run() {
        RefreshListener.runWithIndex(this.index, this.callback);
    }
}
