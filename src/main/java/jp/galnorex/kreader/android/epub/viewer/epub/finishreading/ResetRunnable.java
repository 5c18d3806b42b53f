/*
 * A Runnable that ExportCallback posts to the main looper; running it returns the view model's UI
 * state to idle.
 */
package jp.galnorex.kreader.android.epub.viewer.epub.finishreading;

public final class ResetRunnable implements Runnable {
    public final ExportCallback listener;

    public ResetRunnable(ExportCallback listener) {
        super();
        this.listener = listener;
    }

    @Override
    public final void run() {
        ExportCallback.runResetState(this.listener);
    }

}
