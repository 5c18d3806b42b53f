package image.pipeline;

import android.graphics.Rect;

/**
 * Sample-size and fitting helpers for tile decoding
 */
public abstract class SampleMath {

    /**
     * @param sourceWidth  width of source image
     * @param sourceHeight height of source image
     * @param fitWidth     width to fit source into
     * @param fitHeight    height to fit source into
     * @return the source size if it already fits, else the source scaled down to fit
     */
    public static Rect sampledRect(final int sourceWidth, final int sourceHeight, final int fitWidth, final int fitHeight) {

        // Returns the source unchanged only when it fits on both axes. It is never scaled up.
        if (sourceWidth <= fitWidth && sourceHeight <= fitHeight)
            return new Rect(0, 0, sourceWidth, sourceHeight);
        else
            return fitWithin(sourceWidth, sourceHeight, fitWidth, fitHeight);

    }
    /**
     * Divides by the larger axis ratio so both sides fit and the aspect ratio is kept. Example:
     * 4000x3000 into 1000x1000 gives ratio 4, so 1000x750. Truncation can give 0, which is raised
     * to 1.
     */
    public static Rect fitWithin(final int sourceWidth, final int sourceHeight, final int fitWidth, final int fitHeight) {
        /*
         * scale factor that makes the source fit within the fit size
         */
        double maxInSampleSize = Math.max(sourceWidth / (double) fitWidth, sourceHeight / (double) fitHeight);

        int tryHalfWidth = (int) (sourceWidth / maxInSampleSize),
                tryHalfHeight = (int) (sourceHeight / maxInSampleSize);

        return new Rect(0, 0,

                tryHalfWidth == 0 ? tryHalfWidth + 1 : tryHalfWidth,
                tryHalfHeight == 0 ? tryHalfHeight + 1 : tryHalfHeight);

    }

    /**
     * @param src source image size
     * @param dst destination image size
     * @return the largest power-of-two sample size at which src still covers dst
     */
    public static int inSampleSizeOf(Rect src, final Rect dst) {
        return maxSampleSize(src.width(), src.height(), dst.width(), dst.height());
    }
    /**
     * Uses the smaller axis ratio so the sampled source still covers the fit size on both axes.
     * Example: 1000x800 into 300x300 gives ratios 3.33 and 2.67, so 2. Returns 1 when the source
     * is smaller than the fit.
     */
    public static int maxSampleSize(final int sourceWidth, final int sourceHeight, final int fitWidth, final int fitHeight) {
        /*
         * largest power of two not exceeding the smaller source-to-fit ratio
         */
        float maxInSampleSize = Math.min((float) sourceWidth / fitWidth, (float) sourceHeight / fitHeight);
        float n = 1.0f;
        while (2 * n <= maxInSampleSize) {
            n *= 2;
        }
        return (int) (n);
    }
    /**
     * Whether sample starts at the origin and divides source evenly
     * by the same power-of-two factor on both axes.
     */
    public static boolean isEvenlyDivisible(final Rect source, final Rect sample) {
        // sample needs nonzero width and height, or the % below throws ArithmeticException.
        // Example: a 1024x768 source with a 256x192 sample divides 4 by 4, so the result is true.
        if (sample.left == 0) {
            if (sample.top == 0) {
                int remainderWidth = source.width() % sample.width();
                int remainderHeight = source.height() % sample.height();

                int columns = source.width() / sample.width();
                int rows = source.height() / sample.height();

                return 0 == remainderWidth &&
                        0 == remainderHeight &&
                        columns == rows &&
                        isPowerOfTwo(columns);
            }
        }

        return false;
    }

    public static boolean isPowerOfTwo(final int n) {

        // n & (n - 1) clears the lowest set bit, which leaves 0 only when a single bit is set. The
        // n < 1 test also rejects Integer.MIN_VALUE.
        return n < 1 ? false : 0 == (n & (n - 1));

    }
}
