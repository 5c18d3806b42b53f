package app.parcel;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadFactory;

/**
 * Interface for creating a new executor service.
 */
public interface ExecutorFactory {

    /**
     * Creates a new executor.
     *
     * @param corePoolSize thread pool size.
     * @param threadFactory thread factory.
     * @return the executor object.
     */
    ExecutorService newExecutor(int corePoolSize, ThreadFactory threadFactory, int threadPriority);
}
