/*
 * Overlay that draws on a canvas for a page frame and reports whether it handled a touch at a
 * point.
 */
package app.reader.view;

import android.graphics.Canvas;
import android.graphics.PointF;

import com.talbeza.bookreader.PageFrame;

public interface PageOverlay {
    void draw(Canvas canvas, PageFrame frame);
    boolean onTouch(PointF point, PageFrame frame);
}
