/*
 * Keeps one process-wide thread pool behind a lazily created singleton and lets callers queue
 * Runnables on it or tear it down. execute uses the static executor that getInstance creates, so
 * getInstance must run first. After shutdown both statics are null, so the next getInstance builds
 * a fresh pool.
 */
package jp.galnorex.kreader.android.epub.support;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import okhttp3.internal.Util;

public class DispatcherPool {
    private static ExecutorService executor;
    private static volatile DispatcherPool instance;

    private DispatcherPool() {
    }

    public static DispatcherPool getInstance() {
        if (instance == null) {
            // The second null check inside the lock stops two racing threads from each building a
            // pool. The executor is assigned before the volatile instance write, so a thread that
            // sees a non-null instance also sees the executor.
            synchronized (DispatcherPool.class) {
                if (instance == null) {
                    // With an unbounded LinkedBlockingQueue, extra tasks wait in the queue instead
                    // of starting threads beyond the 20 core ones.
                    executor = new ThreadPoolExecutor(20, Integer.MAX_VALUE, 10L, TimeUnit.SECONDS, new LinkedBlockingQueue(), Util.threadFactory("Reader Dispatcher", false), new ThreadPoolExecutor.DiscardOldestPolicy());
                    instance = new DispatcherPool();
                }
            }
        }
        return instance;
    }

    public void execute(Runnable runnable) {
        executor.execute(runnable);
    }

    public void shutdown() {
        if (executor != null) {
            if (!executor.isShutdown()) {
                try {
                    executor.shutdown();
                    // Queued and running tasks get up to 500 ms to finish. After that, shutdownNow
                    // interrupts running tasks and drops queued ones.
                    if (executor.awaitTermination(500, TimeUnit.MILLISECONDS)) {
                        executor = null;
                        instance = null;
                    } else {
                        executor.shutdownNow();
                        executor = null;
                        instance = null;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    executor.shutdownNow();
                    executor = null;
                    instance = null;
                }
            }
        }
    }
}
