/*
 * Takes requests from a shared blocking queue on a thread at the given Android priority. Each
 * request not yet cancelled goes to the subclass's process, and any throwable goes back to that
 * request's onError. cancel ends the loop.
 */
package image.pipeline;

import android.os.Process;
import java.util.concurrent.BlockingQueue;
import errors.MessageException;

public abstract class WorkerThread extends Thread {

    private final BlockingQueue queue;
    private final int priority;
    private volatile boolean cancelled = false;

    public WorkerThread(BlockingQueue queue, int priority) {
        super();
        setName("ramen");
        this.queue = queue;
        this.priority = priority;
    }
    public abstract void process(final AbstractRequest request) throws MessageException;

    public void cancel() {
        // The flag is set before interrupting, so the woken loop sees it and exits.
        this.cancelled = true;
        interrupt();
    }

    @Override
    public void run() {
        Process.setThreadPriority(this.priority);

        while (!this.cancelled) {
            AbstractRequest request;
            try {
                request = (AbstractRequest) this.queue.take();
            } catch (InterruptedException e) {
                // After a cancel interrupt, continue rechecks the flag; any other interrupt
                // resumes waiting.
                continue;
            }

            try {
                if (!request.isCancelled()) {
                    process(request);
                }
            } catch (Throwable t) {
                // Catching Throwable keeps the thread running after a failed request.
                request.onError(t);
            }
        }
    }
}
