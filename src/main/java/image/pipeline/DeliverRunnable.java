package image.pipeline;

/**
 * Binds one layer and one load request for a later runRequestSize call.
 */
public final class DeliverRunnable implements Runnable {
    public final TiledLayer cache;
    public final LoadRequest request;

    public DeliverRunnable(TiledLayer cache, LoadRequest request) {
        this.cache = cache;
        this.request = request;
    }

    @Override
    public final void run() {
        TiledLayer.runRequestSize(this.cache, this.request);
    }
}
