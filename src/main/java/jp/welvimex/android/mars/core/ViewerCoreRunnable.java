/*
 * Wraps a task so that running it hands the task and the stored core to ViewerCore.postRunnable
 * instead of running it directly.
 */
package jp.welvimex.android.mars.core;

public final class ViewerCoreRunnable implements Runnable {

    public final ViewerCore viewerCore;

    public final Runnable runnable;


    public ViewerCoreRunnable(ViewerCore viewerCore, Runnable runnable) {
        this.viewerCore = viewerCore;
        this.runnable = runnable;
    }

    @Override
    public final void run() {
        ViewerCore.postRunnable(this.viewerCore, this.runnable);
    }
}
