package image.pipeline;

/**
 * Binds one layer and one load request for a later runRequestSize call.
 */
public final class DeliverRunnable implements Runnable {
    public final TiledLayer layer;
    public final LoadRequest request;

    public DeliverRunnable(TiledLayer layer, LoadRequest request) {
        this.layer = layer;
        this.request = request;
    }

    @Override
    public final void run() {
        TiledLayer.runRequestSize(this.layer, this.request);
    }
}
