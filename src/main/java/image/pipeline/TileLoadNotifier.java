package image.pipeline;

/**
 * Captures a finished tile so TileFetcher.callNotifyDone can run later when executed.
 */
public final class TileLoadNotifier implements Runnable {
    public final TileFetcher owner;
    public final RequestOptions tile;

    public TileLoadNotifier(final TileFetcher owner,
                            final RequestOptions tile) {
        this.owner = owner;
        this.tile = tile;
    }

    @Override
    public final void run() {
        TileFetcher.callNotifyDone(owner, tile);
    }
}
