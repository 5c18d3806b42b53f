package image.pipeline;

import android.graphics.Bitmap;

/**
 * Captures a decoded tile's texture slot (textureIds and index), bitmap and options for
 * TileFetcher.callOnDecoded. textureIds is the caller's own array, so the texture is written there.
 */
public final class TileBitmapNotifier implements Runnable {
    public final TileFetcher owner;
    public final RenderTask.Callback callback;
    public final int[] textureIds;
    public final int index;
    public final Bitmap bitmap;
    public final RequestOptions tile;

    public TileBitmapNotifier(final TileFetcher owner,
                              final RenderTask.Callback callback,
                              final int[] textureIds,
                              final int index,
                              final Bitmap bitmap,
                              final RequestOptions tile) {
        this.owner = owner;
        this.callback = callback;
        this.textureIds = textureIds;
        this.index = index;
        this.bitmap = bitmap;
        this.tile = tile;
    }

    @Override
    public final void run() {
        TileFetcher.callOnDecoded(owner, callback, textureIds, index, bitmap, tile);
    }
}
