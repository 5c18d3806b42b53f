/*
 * Resolves an image's size for a TiledLayer and, on success, sets up its base tile and its
 * per-level tile grids. Success and failure from the LoadRequest base are re-dispatched through
 * the owner's executor. The handlers reached through the static call* methods update the owner's
 * fields before posting notifiers to its main-thread handler. Once the loader is cancelled, its
 * handlers leave the owner's state and fields untouched.
 */
package image.pipeline;

class TileLoader extends LoadRequest {
    final String name;
    /**
     * firstSize drives the base tile key and secondSize the tile grids; either may be null, but
     * TiledLayer.load rejects both being null.
     */
    final ImageSize firstSize, secondSize;
    final TiledLayer owner;

    TileLoader(TiledLayer owner, String url,
               ImageSize imageSize, String name, ImageSize tileSize) {
        super(url);
        this.owner = owner;
        this.firstSize = imageSize;
        this.name = name;
        this.secondSize = tileSize;
    }

    public static void callOnTileLoaded(TileLoader loader, String name, Size size) {
        loader.onTileLoaded(name, size);
    }

    public static void callOnLoadFailed(TileLoader loader, String name, Throwable e) {
        loader.onLoadFailed(name, e);
    }

    public static void callNotifyError(TileLoader loader, String name, Throwable e) {
        loader.notifyError(name, e);
    }

    public static void callOnLoadSucceeded(TileLoader loader, ImageSize imageSize,
                                           String name, Size size, ImageSize tileSize) {
        loader.onLoadSucceeded(imageSize, name, size, tileSize);
    }

    private void notifyError(final String name, final Throwable e) {
        owner.listener.onError(name, e);
    }

    @Override
    public void onFailure(final Throwable e) {
        TaskExecutor exec = owner.executor;
        final String name = this.name;
        exec.execute(new ReportErrorRunnable(this, name, e));
    }

    private void onLoadFailed(String name, Throwable e) {
        if (!isCancelled()) {
            owner.state = TiledLayer.TileState.PREPARING_SIZE_FAILED;
        }
        owner.mainHandler.post(new ErrorNotifier(this, name, e));
    }

    @Override
    protected void onSuccess(final Size size) {
        TaskExecutor exec = owner.executor;
        final ImageSize imageSize = this.firstSize;
        final String name = this.name;
        final ImageSize tileSize = this.secondSize;
        exec.execute(new ReportSuccessRunnable(this,
                imageSize, name, size, tileSize));
    }

    private void onLoadSucceeded(ImageSize imageSize,
                                 String name, Size size, ImageSize tileSize) {
        if (isCancelled()) return;
        // With a base size the layer goes on to fetch the base tile, and requestBaseTile sets
        // PREPARING_BASE_TILE; without one there is nothing to wait for, so the layer runs at
        // once.
        if (imageSize != null) {
            owner.baseKey = TiledLayer.createTileKey(name, size, imageSize.pixelSize);  // Key for the base tile
            owner.requestBaseTile();  // Request the base tile now
        }
        else {
            owner.state = TiledLayer.TileState.RUNNING;
        }
        if (tileSize != null) {
            // One grid per level, with level i built using factor 2 to the power i; with three
            // levels the grids get 1, 2 and 4.
            for (int i = 0, n = owner.tileBlocks.length; i < n; i++) {
                owner.tileBlocks[i] = new TileGrid(name, size, tileSize.pixelSize,
                        (int) Math.pow(2d, i));
            }
        }
        owner.mainHandler.post(new ResultNotifier(this, name, size));
    }

    private void onTileLoaded(String name, Size size) {
        if (isCancelled()) return;
        // scheduleDraw checks loadedName and loadedSize, and paintTiles checks ready, so drawing
        // starts only once this runs for an uncancelled load.
        owner.loadedName = name;
        owner.loadedSize = size;
        owner.listener.onLoaded(name, size);
        owner.ready = true;
    }

}
