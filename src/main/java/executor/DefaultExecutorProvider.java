/*
 * Supplies two ways to run work. A main executor posts each command to a Handler on the main
 * looper. A SerialExecutor wraps the executor passed in and runs submitted commands one at a time
 * on it; executeSerially and getSerialExecutor share that one instance.
 */
package executor;

import androidx.work.impl.utils.SerialExecutor;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

public class DefaultExecutorProvider implements ExecutorProvider {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Each command goes through postToMainThread, so it is queued on the main looper rather than
     * run inline.
     */
    private final Executor mainExecutor = new Executor() {
        @Override // java.util.concurrent.Executor
        public void execute(Runnable command) {
            DefaultExecutorProvider.this.postToMainThread(command);
        }
    };
    private final SerialExecutor serialExecutor;

    public DefaultExecutorProvider(Executor executor) {
        this.serialExecutor = new SerialExecutor(executor);
    }

    @Override // executor.ExecutorProvider
    public Executor getMainExecutor() {
        return this.mainExecutor;
    }

    @Override // executor.ExecutorProvider
    public void executeSerially(Runnable command) {
        this.serialExecutor.execute(command);
    }

    @Override // executor.ExecutorProvider
    public SerialExecutor getSerialExecutor() {
        return this.serialExecutor;
    }

    public void postToMainThread(Runnable command) {
        this.mainHandler.post(command);
    }
}
