/*
 * Runnable that, when run, passes its captured DelayedResetTask to the static invokeReset.
 */
package jp.welvimex.android.mars.core;

public final class WorkerTask implements Runnable {

    public final PageSurfaceView.DelayedResetTask owner;

    public WorkerTask(PageSurfaceView.DelayedResetTask owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        PageSurfaceView.DelayedResetTask.invokeReset(owner);
    }
}
