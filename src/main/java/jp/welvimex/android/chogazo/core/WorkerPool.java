/*
 * Runs HandlerTask requests on four worker threads that share one unbounded blocking queue. submit
 * enqueues a task, and a Worker takes it and calls execute. The task reports through postResult.
 * Without a Handler the callback runs on the worker thread; otherwise a TaskResultPost runs it on
 * the Handler's thread. Either way, a cancelled task's result is dropped.
 */
package jp.welvimex.android.chogazo.core;

import android.os.Handler;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import errors.MessageException;
import image.pipeline.AbstractRequest;
import image.pipeline.WorkerThread;

public class WorkerPool {

    private static final int WORKER_COUNT = 4;

    private final BlockingQueue queue = new LinkedBlockingQueue();
    private final WorkerThread[] workers = new WorkerThread[WORKER_COUNT];

    public WorkerPool() {
        for (int i = 0; i < WORKER_COUNT; i++) {
            workers[i] = new Worker(queue);
            workers[i].start();
        }
    }

    /**
     * Cancels every worker, then clears the queue so pending tasks are dropped.
     */
    public void shutdown() {
        WorkerThread[] threads = this.workers;
        for (int i = 0, n = threads.length; i < n; i++) {
            WorkerThread thread = threads[i];
            if (thread != null) {
                thread.cancel();
            }
        }
        queue.clear();
    }

    public void submit(HandlerTask task) {
        queue.add(task);
    }

    public interface TaskCallback {

        void accept(Object result);
    }

    private static class Worker extends WorkerThread {

        Worker(BlockingQueue blockingQueue) {
            super(blockingQueue, 11);
        }

        public void runTask(HandlerTask task) throws MessageException {
            task.execute();
        }

        @Override
        public void process(AbstractRequest request) throws MessageException {
            // The cast holds because submit only accepts HandlerTask and the queue is private.
            runTask((HandlerTask) request);
        }
    }

    public abstract static class HandlerTask extends AbstractRequest {

        private final Handler handler;

        private final TaskCallback callback;

        public HandlerTask(Handler handler, TaskCallback callback) {
            this.handler = handler;
            this.callback = callback;
        }

        public static void deliver(HandlerTask task, Object result) {
            task.dispatch(result);
        }

        /**
         * Cancellation is checked again at delivery, so a task cancelled after its result was
         * posted still drops that result.
         */
        private void dispatch(Object result) {
            if (!isCancelled()) {
                callback.accept(result);
            }
        }

        protected void postResult(Object result) {
            if (handler == null) {
                if (!isCancelled()) {
                    callback.accept(result);
                }
            } else {
                handler.post(new TaskResultPost(this, result));
            }
        }

        protected abstract void execute() throws MessageException;

        @Override
        public void onError(Throwable throwable) {
            // A failure arrives as a null result through the normal path, so callbacks must accept
            // null.
            postResult(null);
        }
    }
}
