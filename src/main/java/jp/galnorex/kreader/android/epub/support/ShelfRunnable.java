/*
 * A Runnable holding one AnimatedProgressBar that passes it to
 * BookDownloadManager.ProgressTracker.hideBar when run, so hiding happens wherever the runnable is
 * executed.
 */
package jp.galnorex.kreader.android.epub.support;

public final class ShelfRunnable implements Runnable {
    public final AnimatedProgressBar progressBar;

    public ShelfRunnable(AnimatedProgressBar progressBar) {
        this.progressBar = progressBar;
    }

    @Override
    public final void run() {
        BookDownloadManager.ProgressTracker.hideBar(this.progressBar);
    }
}
