package image.pipeline;

/**
 * Captures a tile and its error so TileFetcher.callOnTileFailed can run later on whichever thread
 * executes this.
 */
public final class TileErrorNotifier implements Runnable {
    public final TileFetcher owner;
    public final RequestOptions tile;
    public final Throwable error;

    public TileErrorNotifier(final TileFetcher owner,
                             final RequestOptions tile,
                             final Throwable error) {
        this.owner = owner;
        this.tile = tile;
        this.error = error;
    }

    @Override
    public final void run() {
        TileFetcher.callOnTileFailed(owner, tile, error);
    }
}
