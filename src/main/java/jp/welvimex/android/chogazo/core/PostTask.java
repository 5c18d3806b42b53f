/*
 * Runnable that, when run, hands the stored task to the manager's runWhenReady instead of running
 * it itself.
 */
package jp.welvimex.android.chogazo.core;

public final class PostTask implements Runnable {

    public final PageView manager;
    public final Runnable task;

    public PostTask(PageView manager, Runnable task) {
        this.manager = manager;
        this.task = task;
    }

    @Override
    public final void run() {
        manager.runWhenReady(task);
    }
}
