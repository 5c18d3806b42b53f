package image.pipeline;

/**
 * Captures the key and result so TileLoader.callOnTileLoaded can run later on whichever thread
 * executes this.
 */
public final class ResultNotifier implements Runnable {
    public final TileLoader owner;
    public final String key;
    public final Size result;

    public ResultNotifier(final TileLoader owner,
                          final String key,
                          final Size result) {
        this.owner = owner;
        this.key = key;
        this.result = result;
    }

    @Override
    public final void run() {
        TileLoader.callOnTileLoaded(owner, key, result);
    }
}
