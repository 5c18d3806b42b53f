/*
 * Routes work to three worker groups: load requests go to an unordered FIFO input queue served by
 * fetch workers, and render tasks go to a fast or a slow priority queue, each served by its own
 * process-worker group. Both process groups share one map of active keys, which stopWorkers
 * empties. The worker array is sized once from the config's total, and startWorkers fills it group
 * by group.
 */
package image.pipeline;

import android.graphics.Bitmap;
import android.graphics.Rect;

import java.util.Comparator;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.PriorityBlockingQueue;

public class RequestDispatcher {
    private final ImageSource source;
    private final WorkerConfig config;
    private final BlockingQueue inputQueue;
    private final BlockingQueue fastQueue;
    private final BlockingQueue slowQueue;
    private final WorkerThread[] workers;
    private final ConcurrentHashMap activeKeys;

    public RequestDispatcher(ImageSource source, WorkerConfig config) {
        // A null config fails here too, since its total thread count sizes the worker array.
        if (source == null) throw new IllegalArgumentException();
        this.source = source;
        this.config = config;
        this.inputQueue = new LinkedBlockingQueue();
        // Initial capacities only; a PriorityBlockingQueue grows as needed, and both queues use
        // the same priority-then-sequence order.
        this.fastQueue = new PriorityBlockingQueue(32, new TaskComparator());
        this.slowQueue = new PriorityBlockingQueue(512, new TaskComparator());
        this.workers = new WorkerThread[config.getTotalThreadCount()];
        this.activeKeys = new ConcurrentHashMap();
    }

    void enqueueLoad(LoadRequest request) {
        this.inputQueue.add(request);
    }

    void dispatch(RenderTask request) {
        // Tasks flagged high priority are taken only by the workers of the fast group.
        if (request.getOptions().highPriority) {
            this.fastQueue.add(request);
        } else {
            this.slowQueue.add(request);
        }
    }

    public void startWorkers() {
        // Cancels any earlier workers first, so a restart does not leave old threads running on
        // the same queues.
        this.stopWorkers();
        int fetchCount = this.config.getFetchThreadCount();

        int i;
        for(i = 0; i < fetchCount; ++i) {
            this.workers[i] = new FetchWorker(this.source, this.inputQueue);
            this.workers[i].start();
        }

        // With the default counts of 2, 2 and 2, slots 0 and 1 hold fetch workers, 2 and 3
        // fast-queue workers, and 4 and 5 slow-queue workers.
        fetchCount += this.config.getHighPriorityThreadCount();

        for(i = i; i < fetchCount; ++i) {
            this.workers[i] = new ProcessWorker(this.source, this.fastQueue, this.activeKeys, 8);
            this.workers[i].start();
        }

        fetchCount += this.config.getLowPriorityThreadCount();

        for(i = i; i < fetchCount; ++i) {
            this.workers[i] = new ProcessWorker(this.source, this.slowQueue, this.activeKeys);
            this.workers[i].start();
        }

    }

    public void stopWorkers() {
        for (WorkerThread worker : this.workers) {
            if (worker != null) {
                worker.cancel();
            }
        }

        // Cleared after cancelling so the next set of process workers starts with an empty shared
        // map.
        this.activeKeys.clear();
    }

    private static class TaskComparator implements Comparator {
        private TaskComparator() {
        }

        /**
         * Lower priority values come first, because a priority queue hands out its least element;
         * for example, priority 1 against 3 gives -2. Equal priorities fall back to sequence, so
         * the earlier-numbered task goes first.
         */
        public int compareTasks(RenderTask o1, RenderTask o2) {
            int diff = o1.getPriority() - o2.getPriority();
            if (diff == 0) {
                diff = (int)(o1.getSequence() - o2.getSequence());
            }

            return diff;
        }

        @Override
        public int compare(Object lhs, Object rhs) {
            return this.compareTasks((RenderTask)lhs, (RenderTask)rhs);
        }

    }

    public interface ImageSource {
        Size fetchResult(String url, Cancellable canceller);

        void decodeAsync(String url, Rect sourceRect, Rect destRect, Bitmap target, boolean replace, Cancellable canceller);
    }
}
