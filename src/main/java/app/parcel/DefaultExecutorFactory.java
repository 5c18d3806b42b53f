/*
 * Makes fixed-size pools whose idle threads end after 60 seconds, wrapped so callers cannot change
 * the pool settings.
 */
package app.parcel;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

final class DefaultExecutorFactory implements ExecutorFactory {
    @Override
    public final ExecutorService newExecutor(int corePoolSize, ThreadFactory threadFactory, int threadPriority) {
        // Core and maximum size are equal and the queue is unbounded, so the pool never grows past
        // corePoolSize and extra tasks wait; a corePoolSize of 0 makes the maximum 0, and the
        // constructor throws IllegalArgumentException.
        ThreadPoolExecutor executor = new ThreadPoolExecutor(corePoolSize,corePoolSize,60L, TimeUnit.SECONDS,new LinkedBlockingQueue<>(),threadFactory);
        // With the 60-second keep-alive, even core threads end when idle, so an unused pool can
        // shrink to zero threads.
        executor.allowCoreThreadTimeOut(true);
        return Executors.unconfigurableExecutorService(executor);
    }
}
