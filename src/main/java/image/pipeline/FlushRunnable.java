/*
 * Wraps one layer so the executing thread calls TiledLayer.runReset on it.
 */
package image.pipeline;

public final class FlushRunnable implements Runnable {
    public final TiledLayer layer;

    public FlushRunnable(TiledLayer layer) {
        this.layer = layer;
    }

    @Override
    public final void run() {
        TiledLayer.runReset(this.layer);
    }
}
