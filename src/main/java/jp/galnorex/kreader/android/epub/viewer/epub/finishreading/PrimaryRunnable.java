package jp.galnorex.kreader.android.epub.viewer.epub.finishreading;

/**
 * Runnable wrapper that runs runPrimary on the task given at construction.
 */
public final class PrimaryRunnable implements Runnable {
    public final FinishReadingActivity.Worker.Task task;

    public PrimaryRunnable(FinishReadingActivity.Worker.Task task) {
        this.task = task;
    }

    @Override
    public final void run() {
        FinishReadingActivity.Worker.Task.runPrimary(this.task);
    }
}
