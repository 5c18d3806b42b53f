/*
 * Extends the image region inside a larger bitmap by one pixel, copying its right column into the
 * column just past it, its bottom row into the row just below it, and its corner pixel diagonally.
 * The bitmap is drawn onto itself, and each source and destination are disjoint one-pixel strips.
 * The bitmap must be mutable, or the Canvas constructor throws.
 */
package image.pipeline;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

public abstract class BitmapPadder {

    public static void padBitmap(Bitmap bitmap, Rect imageRect) {

        final boolean xScaled = imageRect.width() < bitmap.getWidth();
        final boolean yScaled = imageRect.height() < bitmap.getHeight();

        // When the image fills the bitmap on both axes there is no room to pad, so nothing is
        // drawn.
        if (!xScaled && !yScaled) return;

        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();

        // For example, a 256x256 bitmap with imageRect (0,0,200,256) copies column 199 into column
        // 200 and skips the row and corner copies.
        if (xScaled) canvas.drawBitmap(bitmap,

                new Rect(imageRect.right - 1, imageRect.top, imageRect.right, imageRect.bottom),
                new Rect(imageRect.right, imageRect.top, imageRect.right + 1, imageRect.bottom),
                paint);

        if (yScaled) canvas.drawBitmap(bitmap,

                new Rect(imageRect.left, imageRect.bottom - 1, imageRect.right, imageRect.bottom),
                new Rect(imageRect.left, imageRect.bottom, imageRect.right, imageRect.bottom + 1),
                paint);

        if (xScaled && yScaled) canvas.drawBitmap(bitmap,

                new Rect(imageRect.right - 1, imageRect.bottom - 1, imageRect.right, imageRect.bottom),
                new Rect(imageRect.right, imageRect.bottom, imageRect.right + 1, imageRect.bottom + 1),
                paint);

    }
}
