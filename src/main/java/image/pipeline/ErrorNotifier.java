package image.pipeline;

/**
 * Captures an owner, message and error so TileLoader.callNotifyError can run later on whichever
 * thread executes this.
 */
public final class ErrorNotifier implements Runnable {
    public final TileLoader owner;
    public final String message;
    public final Throwable error;

    public ErrorNotifier(final TileLoader owner,
                         final String message,
                         final Throwable error) {
        this.owner = owner;
        this.message = message;
        this.error = error;
    }

    @Override
    public final void run() {
        TileLoader.callNotifyError(owner, message, error);
    }
}
