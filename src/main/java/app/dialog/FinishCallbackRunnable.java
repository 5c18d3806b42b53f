/*
 * Wraps an entry cache listener callback as a Runnable, so its onFinish runs whenever and wherever
 * the runnable is executed.
 */
package app.dialog;

public final class FinishCallbackRunnable implements Runnable {
    public final jp.galnorex.kreader.android.epub.widget.EntryCache.ListenerCallback callback;

    public FinishCallbackRunnable(jp.galnorex.kreader.android.epub.widget.EntryCache.ListenerCallback obj) {
        this.callback = obj;
    }

    @Override
    public final void run() {
        callback.onFinish();
    }
}
