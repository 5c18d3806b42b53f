/*
 * Runnable posted to a Handler by HandlerTask.postResult; when run it passes the result to the
 * task's dispatch, which checks for cancellation.
 */
package jp.welvimex.android.chogazo.core;

public final class TaskResultPost implements Runnable {

    public final WorkerPool.HandlerTask task;
    public final Object result;

    public TaskResultPost(WorkerPool.HandlerTask task, Object result) {
        this.task = task;
        this.result = result;
    }

    @Override
    public final void run() {
        WorkerPool.HandlerTask.deliver(task, result);
    }
}
