package image.pipeline;

/**
 * Holds the layer so that runStartBaseTile runs on whichever thread executes this.
 */
public final class ReleaseRunnable implements Runnable {
    public final TiledLayer cache;

    public ReleaseRunnable(TiledLayer cache) {
        this.cache = cache;
    }

    @Override
    public final void run() {
        TiledLayer.runStartBaseTile(this.cache);
    }
}
