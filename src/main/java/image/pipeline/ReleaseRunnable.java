package image.pipeline;

/**
 * Holds the layer so that runStartBaseTile runs on whichever thread executes this.
 */
public final class ReleaseRunnable implements Runnable {
    public final TiledLayer layer;

    public ReleaseRunnable(TiledLayer layer) {
        this.layer = layer;
    }

    @Override
    public final void run() {
        TiledLayer.runStartBaseTile(this.layer);
    }
}
