/*
 * Draws an image view's content inside a rectangle whose four corners each have their own radius;
 * the radii are given as start and end values and mapped to left and right by layout direction.
 * Colour drawables fill the rounded shape directly. Bitmap drawables are painted through a clamped
 * BitmapShader that follows the view's image matrix. The shader is rebuilt when the drawable or
 * radii change, and a readiness flag is rechecked on frame, drawable, scale-type and radius
 * changes. When the flag is false, the shape is drawn without the bitmap, and other drawables, or
 * a view with no radii set, use the stock ImageView drawing.
 */
package jp.galnorex.kreader.android.epub.widget;

import jp.galnorex.kreader.android.epub.R;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.graphics.drawable.shapes.Shape;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.view.ViewCompat;

public class RoundedCornerImageView extends AppCompatImageView {

    /**
     * The rounded outline and its anti-aliased paint both stay null until radii are set, and while
     * they are null onDraw uses the default drawing.
     */
    private Shape shape;
    private Paint paint;
    private BitmapShader shader;
    /**
     * True only when a bitmap shader exists and the drawn bitmap covers the whole padded content
     * area; see updateShaderState.
     */
    private boolean shaderReady;

    public RoundedCornerImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RoundedCornerImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Without attributes the radii are left unset, so shape and paint stay null until
        // setCornerRadii is called.
        if (attrs != null) {
            TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.RoundedCornerImageView, 0, 0);
            int cornerRadiusTopStart = a.getDimensionPixelSize(3, 0);
            int cornerRadiusTopEnd = a.getDimensionPixelSize(2, 0);
            int cornerRadiusBottomStart = a.getDimensionPixelSize(1, 0);
            int cornerRadiusBottomEnd = a.getDimensionPixelSize(0, 0);
            a.recycle();

            initRadii(cornerRadiusTopStart, cornerRadiusTopEnd, cornerRadiusBottomStart, cornerRadiusBottomEnd);
        }
    }

    private void initRadii(int cornerRadiusTopStart, int cornerRadiusTopEnd, int cornerRadiusBottomStart, int cornerRadiusBottomEnd) {
        float[] outerRadius;
        // RoundRectShape takes eight values, an x/y pair per corner in the order top-left,
        // top-right, bottom-right, bottom-left. In left-to-right layout start means left;
        // otherwise the pairs are mirrored so that start means right.
        boolean isLtr = ViewCompat.getLayoutDirection(this) == ViewCompat.LAYOUT_DIRECTION_LTR;
        if (isLtr) {
            outerRadius = new float[] {
                    cornerRadiusTopStart, cornerRadiusTopStart,
                    cornerRadiusTopEnd, cornerRadiusTopEnd,
                    cornerRadiusBottomEnd, cornerRadiusBottomEnd,
                    cornerRadiusBottomStart, cornerRadiusBottomStart
            };
        } else {
            outerRadius = new float[] {
                    cornerRadiusTopEnd, cornerRadiusTopEnd,
                    cornerRadiusTopStart, cornerRadiusTopStart,
                    cornerRadiusBottomStart, cornerRadiusBottomStart,
                    cornerRadiusBottomEnd, cornerRadiusBottomEnd
            };
        }

        // No inner rectangle is given, so the shape is a solid filled rounded rectangle.
        shape = new RoundRectShape(outerRadius, null, null);
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    }

    private boolean isDrawableSupported(Drawable drawable) {
        return drawable instanceof ColorDrawable || drawable instanceof BitmapDrawable;
    }

    /**
     * call to set shaderReady value, must call after shader updated
     */
    private void updateShaderState() {
        Drawable drawable = getDrawable();
        if (drawable == null) {
            shaderReady = false;
            return;
        }

        if (!(drawable instanceof BitmapDrawable)) {
            shaderReady = false;
            return;
        }

        if (shader == null) {
            shaderReady = false;
            return;
        }

        if (paint == null) {
            shaderReady = false;
            return;
        }

        shaderReady = true;

        // check if shader need scale working
        ScaleType scaleType = getScaleType();

        // Under CENTER or CENTER_INSIDE the bitmap may be smaller than the content area, and a
        // CLAMP shader would stretch its edge pixels across the gap, so the flag is cleared unless
        // the drawn size fills both dimensions. Example: available 200x100 and bitmap 100x100
        // under CENTER_INSIDE give s = min(1, min(2.0, 1.0)) = 1, a drawn size of 100x100, and 100
        // < 200 clears the flag.
        if (scaleType == ScaleType.CENTER || scaleType == AppCompatImageView.ScaleType.CENTER_INSIDE) {
            // the bitmap may not fill the view in center or center_inside case
            int availableWidth = getWidth() - getPaddingRight() - getPaddingLeft();
            int availableHeight = getHeight() - getPaddingTop() - getPaddingBottom();
            int drawableWidth = drawable.getIntrinsicWidth();
            int drawableHeight = drawable.getIntrinsicHeight();

            if (scaleType == ScaleType.CENTER_INSIDE) {
                float s = Math.min(1.0f, Math.min(((float) availableWidth / (float)drawableWidth),
                        ((float) availableHeight / (float) drawableHeight)));
                // Adding 0.5 before the int cast rounds the scaled size to the nearest pixel
                // instead of truncating it.
                drawableWidth = (int) (s * drawableWidth + 0.5f);
                drawableHeight = (int) (s * drawableHeight + 0.5f);
            }

            if (drawableWidth < availableWidth) {
                shaderReady = false;
                return;
            }

            if (drawableHeight < availableHeight) {
                shaderReady = false;
                return;
            }
        }
    }

    protected void updateBitmapShader() {
        Drawable drawable = getDrawable();
        Bitmap bitmap = drawable instanceof BitmapDrawable ? ((BitmapDrawable) drawable).getBitmap() :
                null;

        // A shader is only built once radii exist. A non-bitmap drawable leaves any earlier shader
        // in place, which is why setImageDrawable clears it first.
        if (shape == null) {
            return;
        }

        if (bitmap != null) {
            shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        }
    }

    public void setCornerRadii(int cornerRadiusTopStart, int cornerRadiusTopEnd, int cornerRadiusBottomStart, int cornerRadiusBottomEnd) {
        // Order matters: the shape is rebuilt first, the shader can only be created once a shape
        // exists, and the readiness check needs the shader.
        initRadii(cornerRadiusTopStart, cornerRadiusTopEnd, cornerRadiusBottomStart, cornerRadiusBottomEnd);
        updateBitmapShader();
        updateShaderState();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Drawable drawable = getDrawable();
        Shape shape = this.shape;
        Paint paint = this.paint;
        if (drawable != null && paint != null && shape != null && isDrawableSupported(drawable)) {
            // Colour drawables remove any bitmap shader and set the paint to the solid colour, so
            // the shape is filled with that colour.
            if (drawable instanceof ColorDrawable) {
                paint.setShader(null);
                paint.setColor(((ColorDrawable) drawable).getColor());
            }

            if (shader == null) {
                shape.resize(getWidth(), getHeight());
                shape.draw(canvas, paint);
                return;
            }

            if (!shaderReady) {
                // shader not ready, just draw default rounded corner imageView
                shape.resize(getWidth(), getHeight());
                shape.draw(canvas, paint);
                return;
            }

            // The image matrix places the shader's bitmap where ImageView would draw it for the
            // current scale type, while the shape itself spans the full view, padding included.
            shader.setLocalMatrix(getImageMatrix());
            paint.setShader(shader);

            shape.resize(getWidth(), getHeight());
            shape.draw(canvas, paint);
        } else {
            super.onDraw(canvas);
        }
    }

    @Override
    protected boolean setFrame(int l, int t, int r, int b) {
        // A new frame changes the content area that the CENTER checks compare against, so
        // readiness is rechecked after the new size is applied.
        boolean ret = super.setFrame(l, t, r, b);
        updateShaderState();
        return ret;
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // Drop the previous bitmap's shader before rebuilding, since updateBitmapShader only
        // replaces it when the new drawable is a bitmap.
        shader = null;
        shaderReady = false;
        updateBitmapShader();
        updateShaderState();
    }

    @Override
    public void setScaleType(ScaleType scaleType) {
        // Readiness depends on the scale type, so it is rechecked after the change.
        super.setScaleType(scaleType);
        updateShaderState();
    }
}
