package image.pipeline;

import android.graphics.Rect;

/**
 * One tile of an image: the region of the source it shows (bounds), its size once sampled
 * (sampledRect), and the inner regions that are drawn so that neighbours meet exactly. The base
 * tile shows the whole image and goes to the fast queue.
 */
class RequestOptions {
    final String name;
    final int sampleSize;
    final Rect bounds;
    final Rect sampledRect;
    final Rect sourceRegion;
    final Rect targetRegion;
    final boolean isBase;
    final boolean highPriority;

    RequestOptions(String name, int sampleSize, Rect bounds, Rect sampledRect) {
        this(name, sampleSize, bounds, sampledRect, bounds, sampledRect, true);
    }

    RequestOptions(String name, int sampleSize, Rect bounds, Rect sampledRect,
                   Rect sourceRegion, Rect targetRegion, boolean isBase) {
        this.name = name;
        this.sampleSize = sampleSize;
        this.bounds = bounds;
        this.sampledRect = sampledRect;
        this.sourceRegion = sourceRegion;
        this.targetRegion = targetRegion;
        this.isBase = isBase;
        this.highPriority = isBase;
    }
}
