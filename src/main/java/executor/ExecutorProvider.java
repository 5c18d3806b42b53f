/*
 * Declares access to a main executor, a serial executor, and direct serial submission.
 */
package executor;

import androidx.work.impl.utils.SerialExecutor;

import java.util.concurrent.Executor;

public interface ExecutorProvider {
    Executor getMainExecutor();

    void executeSerially(Runnable runnable);

    SerialExecutor getSerialExecutor();
}
