package image.pipeline;

import android.graphics.Bitmap;

/**
 * Captures a decoded tile's pixels, width, bitmap and options for TileFetcher.callOnDecoded.
 * pixels is the caller's own array, so writes to it before run are what the callback sees.
 */
public final class TileBitmapNotifier implements Runnable {
    public final TileFetcher owner;
    public final RenderTask.Callback key;
    public final int[] pixels;
    public final int width;
    public final Bitmap bitmap;
    public final RequestOptions tile;

    public TileBitmapNotifier(final TileFetcher owner,
                              final RenderTask.Callback key,
                              final int[] pixels,
                              final int width,
                              final Bitmap bitmap,
                              final RequestOptions tile) {
        this.owner = owner;
        this.key = key;
        this.pixels = pixels;
        this.width = width;
        this.bitmap = bitmap;
        this.tile = tile;
    }

    @Override
    public final void run() {
        TileFetcher.callOnDecoded(owner, key, pixels, width, bitmap, tile);
    }
}
