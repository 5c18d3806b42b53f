/*
 * Queues one tile-drawing pass for a layer: the border size, position, scale and clear flag are
 * stored with it, and run hands them unchanged to the static TiledLayer.runDrawTiles on whichever
 * thread executes the runnable.
 */
package image.pipeline;

/**
 * Captures the draw arguments at construction. Changes made afterwards do not reach the queued
 * call.
 */
public final class ApplyFilterRunnable implements Runnable {
    public final TiledLayer layer;
    public final int borderSize;
    public final float positionX;
    public final float positionY;
    public final float scale;
    public final boolean clear;

    public ApplyFilterRunnable(TiledLayer layer, int borderSize, float positionX, float positionY, float scale, boolean clear) {
        this.layer = layer;
        this.borderSize = borderSize;
        this.positionX = positionX;
        this.positionY = positionY;
        this.scale = scale;
        this.clear = clear;
    }

    @Override
    public final void run() {
        TiledLayer.runDrawTiles(this.layer, this.borderSize, this.positionX, this.positionY, this.scale,this.clear);
    }
}
