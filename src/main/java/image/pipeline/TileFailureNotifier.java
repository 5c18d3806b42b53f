/*
 * Holds a tile and its error so that TileFetcher.callNotifyLoadError runs with them later, on
 * whichever thread executes this Runnable, such as a TaskExecutor.
 */
package image.pipeline;

/**
 * Unlike TileErrorNotifier, this one routes the tile's error to TileFetcher.callNotifyLoadError, not
 * invokeOnTileError.
 */
public final class TileFailureNotifier implements Runnable {
    public final TileFetcher owner;
    public final RequestOptions tile;
    public final Throwable error;

    public TileFailureNotifier(final TileFetcher owner,
                               final RequestOptions tile,
                               final Throwable error) {
        this.owner = owner;
        this.tile = tile;
        this.error = error;
    }

    /**
     * run only forwards the captured fields.
     */
    @Override
    public final void run() {
        TileFetcher.callNotifyLoadError(owner, tile, error);
    }
}
