package jp.galnorex.kreader.android.epub.viewer.epub.finishreading;

/**
 * Runnable wrapper that runs the resolved swipe action (performAction) on the UI thread.
 */
public final class SecondaryRunnable implements Runnable {
    public final FinishReadingActivity.SwipeNavigator.ActionResolver task;

    public SecondaryRunnable(FinishReadingActivity.SwipeNavigator.ActionResolver task) {
        this.task = task;
    }

    @Override
    public final void run() {
        this.task.performAction();
    }
}
