package image.pipeline;

/**
 * Holds the layer so that resetFor runs on whichever thread executes this.
 */
public final class FlushRunnable implements Runnable {
    public final TiledLayer cache;

    public FlushRunnable(TiledLayer cache) {
        this.cache = cache;
    }

    @Override
    public final void run() {
        TiledLayer.runReset(this.cache);
    }
}
