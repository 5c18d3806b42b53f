package image.pipeline;

/**
 * A job for a {@link WorkerThread}: it can be cancelled while queued or running, and hears of a
 * failure through onError, which hands it on to onFailure.
 */
public abstract class AbstractRequest implements Cancellable {
    private volatile boolean cancelled = false;

    public void cancel() {
        cancelled = true;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    public void onError(Throwable t) {
        onFailure(t);
    }

    protected void onFailure(Throwable t) {
    }
}
