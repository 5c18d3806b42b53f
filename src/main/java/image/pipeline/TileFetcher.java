/*
 * Loads one tile's bitmap into a GL texture slot and reports the outcome to its TiledLayer. Each
 * RenderTask callback (process, onFailure) is handed to the owner's executor wrapped in a notifier
 * object. The private handlers, reached through the static call* methods, update the owner's
 * pendingTiles and state, then post a notifier to the owner's main-thread handler. textureIds and
 * index name the slot that receives the upload, which is either the owner's base texture or a
 * TileGrid entry.
 */
package image.pipeline;

import android.graphics.Bitmap;
import render.GlUtil;

class TileFetcher extends RenderTask {
    final TiledLayer owner;
    final int index;
    final int[] textureIds;
    final RequestOptions key;

    TileFetcher(TiledLayer owner, int priority, long seq,
                RequestOptions request, int[] textureIds, int index, RequestOptions key) {
        super(priority, seq, request);
        this.owner = owner;
        this.textureIds = textureIds;
        this.index = index;
        this.key = key;
    }

    /**
     * The static call* methods let other classes reach the private handlers below, passing their
     * arguments straight through.
     */
    public static void callOnTileFailed(TileFetcher fetcher, RequestOptions request, Throwable e) {
        fetcher.onTileFailed(request, e);
    }

    public static void callNotifyLoadError(TileFetcher fetcher, RequestOptions request, Throwable e) {
        fetcher.notifyLoadError(request, e);
    }

    public static void callNotifyDone(TileFetcher fetcher, RequestOptions request) {
        fetcher.notifyDone(request);
    }

    public static void callOnDecoded(TileFetcher fetcher, Callback callback, int[] textureIds, int index,
                                     Bitmap bitmap, RequestOptions request) {
        fetcher.onDecoded(callback, textureIds, index, bitmap, request);
    }

    private void notifyLoadError(final RequestOptions request, final Throwable e) {
        owner.listener.onError(request.name, e);
    }

    @Override
    public void onFailure(final Throwable e) {
        TaskExecutor exec = owner.executor;
        final RequestOptions request = key;
        exec.execute(new TileErrorNotifier(this, request, e));
    }

    @Override
    protected void process(final Bitmap bitmap, final Callback callback) {
        TaskExecutor exec = owner.executor;
        int[] textureIds = this.textureIds;
        int index = this.index;
        RequestOptions request = key;
        exec.execute(new TileBitmapNotifier(this,
                callback, textureIds, index, bitmap, request));
    }

    private void onDecoded(Callback callback, int[] textureIds, int index,
            Bitmap bitmap, RequestOptions request) {
        // A cancelled tile gets no upload and leaves pendingTiles and state alone, since
        // TiledLayer.releaseTile removes the entry when it cancels a task; the callback is still
        // completed.
        if (isCancelled()) {
            callback.onComplete();
            return;
        }
        GlUtil.loadTexture(textureIds, index, bitmap);
        callback.onComplete();

        // Notify that the tile is loaded.
        owner.pendingTiles.remove(request);
        // Only the base tile changes the layer's state here, moving it from PREPARING_BASE_TILE to
        // RUNNING.
        if (request.isBase) {
            owner.state = TiledLayer.TileState.RUNNING;
        }
        owner.mainHandler.post(new TileLoadNotifier(this, request));
    }

    private void notifyDone(RequestOptions req) {
        owner.listener.onTileDone(req.name, req.bounds, req.isBase);
    }

    private void onTileFailed(RequestOptions req, Throwable t) {
        // The failure notifier is posted even when cancelled; only the bookkeeping is skipped, and
        // a failed base tile marks the whole layer PREPARING_BASE_TILE_FAILED.
        if (!isCancelled()) {
            owner.pendingTiles.remove(req);
            if (req.isBase) {
                owner.state = TiledLayer.TileState.PREPARING_BASE_TILE_FAILED;
            }
        }
        owner.mainHandler.post(new TileFailureNotifier(this, req, t));

    }
}
