package jp.galnorex.kreader.android.epub.viewer.epub.finishreading;

/**
 * Runnable wrapper that runs runSecondary on the task given at construction.
 */
public final class SecondaryRunnable implements Runnable {
    public final FinishReadingActivity.Worker.Task task;

    public SecondaryRunnable(FinishReadingActivity.Worker.Task task) {
        this.task = task;
    }

    @Override
    public final void run() {
        FinishReadingActivity.Worker.Task.runSecondary(this.task);
    }
}
