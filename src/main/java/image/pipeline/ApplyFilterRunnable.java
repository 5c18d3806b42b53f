package image.pipeline;

/**
 * Captures the filter settings at construction. Changes made afterwards do not reach the queued
 * call.
 */
public final class ApplyFilterRunnable implements Runnable {
    public final TiledLayer cache;
    public final int quality;
    public final float sharpness;
    public final float contrast;
    public final float saturation;
    public final boolean grayscale;

    public ApplyFilterRunnable(TiledLayer cache, int quality, float sharpness, float contrast, float saturation, boolean grayscale) {
        this.cache = cache;
        this.quality = quality;
        this.sharpness = sharpness;
        this.contrast = contrast;
        this.saturation = saturation;
        this.grayscale = grayscale;
    }

    @Override
    public final void run() {
        TiledLayer.runDrawTiles(this.cache, this.quality, this.sharpness, this.contrast, this.saturation,this.grayscale);
    }
}
