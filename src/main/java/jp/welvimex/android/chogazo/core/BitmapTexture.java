package jp.welvimex.android.chogazo.core;

import android.graphics.Bitmap;
import android.graphics.Rect;

import util001.framework.init.AppStrings;

/**
 * Texture backed by a bitmap no larger than 2048 pixels on either side. Its bounds cover the whole
 * bitmap.
 */
class BitmapTexture extends CountedBitmap {

    private final Rect bounds;
    private final image.pipeline.Size size;

    /**
     * Construct a texture from bitmap.
     *
     * @param source Source bitmap that will be used as texture image.
     */
    BitmapTexture(Bitmap source) {
        // Validation runs inside the super call because no statement can precede it, so a null
        // bitmap fails with a clear message.
        super(requireValidBitmap(source));
        this.bounds = new Rect(0, 0, source.getWidth(), source.getHeight());
        this.size = new image.pipeline.Size(source.getWidth(), source.getHeight());
    }

    private static Bitmap requireValidBitmap(Bitmap bitmap) {
        if (bitmap == null) {
            throw new IllegalArgumentException("bitmap=null");
        }
        int maxLength = Math.max(bitmap.getWidth(), bitmap.getHeight());
        // E.g. a 2049x10 bitmap throws, while 2048x2048 is accepted.
        if (maxLength > 2048) {
            throw new IllegalArgumentException("bitmap(width=" + bitmap.getWidth() + ", height=" + bitmap.getHeight() + AppStrings.BITMAP_SIZE_SUFFIX);
        }
        return bitmap;
    }

    /**
     * Draws the texture on the canvas.
     *
     * @param canvas     Canvas where to draw the texture on.
     * @param x          X offset of canvas.
     * @param y          Y offset of canvas.
     * @param zoom       Zoom of canvas.
     * @return the result of the canvas draw call.
     */
    boolean draw(render.QuadClipper canvas, float x, float y, float zoom) {
        return drawRegion(canvas, bounds, x, y, zoom);
    }

    /**
     * Draw a part of the texture on the canvas.
     *
     * @param canvas     Canvas where to draw the texture on.
     * @param bounds     Rectangle to define the part of the texture to be drawn (texture pixels).
     * @param x          X offset of canvas.
     * @param y          Y offset of canvas.
     * @param zoom       Zoom of canvas.
     * @return the result of the canvas draw call.
     */
    boolean drawRegion(render.QuadClipper canvas, Rect bounds, float x, float y, float zoom) {
        canvas.setFillColor(0);
        int refCount = getRefCount();
        // The requested region is in texture pixels and is passed together with the full-bitmap
        // bounds.
        return canvas.drawSubRect(refCount, size.width, size.height, this.bounds, bounds, x, y, zoom);
    }

    image.pipeline.Size getSize() {
        return size;
    }
}
