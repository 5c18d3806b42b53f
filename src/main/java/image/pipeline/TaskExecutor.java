/*
 * Runs Runnables such as the notifiers; the thread is implementation-defined.
 */
package image.pipeline;

public interface TaskExecutor {
    void execute(Runnable r);
}
