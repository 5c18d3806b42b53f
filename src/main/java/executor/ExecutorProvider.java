package executor;

import I0.j_2;

import java.util.concurrent.Executor;

/**
 * Hands out executors, so callers never have to build their own.
 */
public interface ExecutorProvider {
    Executor getMainExecutor();

    void executeSerially(Runnable runnable);

    j_2 getSerialExecutor();
}
