package image.pipeline;

/**
 * Carries the url and the error to the listener's failure callback on the executing thread.
 */
public final class ReportErrorRunnable implements Runnable {
    public final TiledLayer.TileLoader listener;
    public final String url;
    public final Throwable error;

    public ReportErrorRunnable(TiledLayer.TileLoader listener, String url, Throwable error) {
        this.listener = listener;
        this.url = url;
        this.error = error;
    }

    @Override
    public final void run() {
        TiledLayer.TileLoader.invokeOnFailed(this.listener, this.url, this.error);
    }
}
