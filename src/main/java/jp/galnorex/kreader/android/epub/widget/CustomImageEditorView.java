package jp.galnorex.kreader.android.epub.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import androidx.appcompat.widget.AppCompatImageView;

import app.book.storage.BookInfo;
import jp.galnorex.kreader.android.epub.support.CoverImageUtils;

/**
 * The cover position editor of CoverAdjustPositionActivity: the picked image is dragged and pinched
 * behind the view, and the part that the view shows is saved as the bookshelf's cover.
 */
public class CustomImageEditorView extends AppCompatImageView {

    private final Matrix imageMatrix = new Matrix();
    private final ScaleGestureDetector scaleDetector;
    private Bitmap bitmap;
    private float lastX;
    private float lastY;

    public CustomImageEditorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                imageMatrix.postScale(detector.getScaleFactor(), detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                setImageMatrix(imageMatrix);
                return true;
            }
        });
    }

    /**
     * Shows the image fitted into the view, centred.
     */
    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        setImageBitmap(bitmap);
        imageMatrix.setRectToRect(new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()),
                new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
        setImageMatrix(imageMatrix);
    }

    /**
     * True once an image is shown, so that there is something to cut.
     */
    public boolean getCutFlg() {
        return bitmap != null;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        if (event.getActionMasked() == MotionEvent.ACTION_MOVE && event.getPointerCount() == 1 && !scaleDetector.isInProgress()) {
            imageMatrix.postTranslate(event.getX() - lastX, event.getY() - lastY);
            setImageMatrix(imageMatrix);
        }
        if (event.getActionMasked() == MotionEvent.ACTION_POINTER_UP) {
            int keep = event.getActionIndex() == 0 ? 1 : 0;
            lastX = event.getX(keep);
            lastY = event.getY(keep);
        } else {
            lastX = event.getX();
            lastY = event.getY();
        }
        return true;
    }

    /**
     * Cuts the part of the image that the view shows and saves it, with a copy at the view's size,
     * as the cover of the bookshelf.
     */
    public void saveCroppedCover(Context context, long bookshelfId, int coverType, BookInfo coverInfo) {
        Matrix inverse = new Matrix();
        imageMatrix.invert(inverse);
        RectF shown = new RectF(0, 0, getWidth(), getHeight());
        inverse.mapRect(shown);
        RectF edge = CoverImageUtils.clipRectToBitmap(shown, bitmap);
        edge.intersect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        Bitmap trimmed = Bitmap.createBitmap(bitmap, (int) edge.left, (int) edge.top,
                Math.max(1, (int) edge.width()), Math.max(1, (int) edge.height()));
        Bitmap resized = Bitmap.createScaledBitmap(trimmed, Math.max(1, getWidth()), Math.max(1, getHeight()), true);
        CoverImageUtils.saveCoverImages(context, bookshelfId, coverType, trimmed, resized, edge, coverInfo);
    }
}
