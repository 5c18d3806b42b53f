package jp.galnorex.kreader.android.epub.viewer.epub.finishreading;

/**
 * Runnable wrapper that runs the swipe action resolver's store lookup (resolveAction) off the UI thread.
 */
public final class PrimaryRunnable implements Runnable {
    public final FinishReadingActivity.SwipeNavigator.ActionResolver task;

    public PrimaryRunnable(FinishReadingActivity.SwipeNavigator.ActionResolver task) {
        this.task = task;
    }

    @Override
    public final void run() {
        this.task.resolveAction();
    }
}
