/*
 * Draws a rating bar whose star image repeats horizontally. The constructor runs the inherited
 * progress drawable through tileDrawable. That method recurses through wrapper and layer drawables
 * and rasterizes vector drawables into bitmaps. It then replaces each bitmap with a rounded shape
 * painted by a repeating bitmap shader. Layers tagged progress or secondaryProgress are also
 * wrapped in a horizontal ClipDrawable, so the bar's level reveals stars from the start edge. The
 * first bitmap met during tiling is cached, and onMeasure uses it to size the width as one star
 * image per star.
 */
package jp.galnorex.kreader.android.epub.viewer.epub.finishreading.widget;

import jp.galnorex.kreader.android.epub.R;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.DrawableWrapper;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.VectorDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.graphics.drawable.shapes.Shape;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;

import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import androidx.core.graphics.drawable.WrappedDrawable;

import jp.galnorex.kreader.android.epub.widget.CustomRatingBar;

public class VectorRatingBar extends CustomRatingBar {

    /**
     * Width source for onMeasure; while it stays null, the measured width is left as the
     * superclass computed it.
     */
    private Bitmap cachedBitmap;

    public VectorRatingBar(Context context, AttributeSet attrs) {
        this(context, attrs, 2130969242);
    }

    public VectorRatingBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Runs after super construction so getProgressDrawable returns the drawable built from the
        // attributes; the top-level call passes clip=false, so whether a layer gets clipped is
        // decided only inside the LayerDrawable branch.
        initProgressDrawable();
    }

    /**
     * Wrapper types are changed in place and returned as-is, a LayerDrawable is rebuilt as a new
     * one, and a drawable matching no branch comes back untouched.
     */
    private Drawable tileDrawable(Drawable drawable, boolean clip) {
        Drawable result = drawable;

        if (drawable instanceof WrappedDrawable) {
            WrappedDrawable holder = (WrappedDrawable) drawable;
            Drawable inner = holder.getWrappedDrawable();
            if (inner != null) {
                holder.setWrappedDrawable(tileDrawable(inner, clip));
            }
            result = drawable;
        } else if (drawable instanceof DrawableWrapper) {
            DrawableWrapper wrapper = (DrawableWrapper) drawable;
            Drawable inner = wrapper.getDrawable();
            if (inner != null) {
                wrapper.setDrawable(tileDrawable(inner, clip));
            }
            result = drawable;
        } else if (drawable instanceof LayerDrawable) {
            LayerDrawable background = (LayerDrawable) drawable;
            // Clip is chosen per layer from its id and the incoming clip argument is not used
            // here, so a background layer stays whole while progress layers get clipped.
            final int N = background.getNumberOfLayers();
            Drawable[] outDrawables = new Drawable[N];
            for (int i = 0; i < N; i++) {
                int id = background.getId(i);
                outDrawables[i] = tileDrawable(background.getDrawable(i),
                        (id == android.R.id.progress || id == android.R.id.secondaryProgress));
            }
            LayerDrawable newBg = new LayerDrawable(outDrawables);
            // Ids are copied so the progress bar can still locate its progress and
            // secondaryProgress layers by id in the rebuilt drawable.
            for (int i = 0; i < N; i++) {
                newBg.setId(i, background.getId(i));
            }
            result = newBg;

        } else if (drawable instanceof BitmapDrawable) {
            final BitmapDrawable original = (BitmapDrawable) drawable;
            final Bitmap bitmap = original.getBitmap();

            // Only the first bitmap is kept; with several bitmap layers, measuring uses whichever
            // was tiled first.
            if (this.cachedBitmap == null) {
                cachedBitmap = bitmap;
            }

            ShapeDrawable bitmapShapeDrawable = new ShapeDrawable(getDrawableShape());
            // REPEAT along x copies the star across the whole width, while CLAMP along y extends
            // edge pixels instead of stacking stars vertically.
            BitmapShader shader = new BitmapShader(bitmap,
                    Shader.TileMode.REPEAT, Shader.TileMode.CLAMP);
            bitmapShapeDrawable.getPaint().setShader(shader);
            // Carries the original color filter over so any tint on the bitmap survives the
            // conversion.
            bitmapShapeDrawable.getPaint().setColorFilter(original.getPaint().getColorFilter());
            // START gravity with HORIZONTAL orientation grows the visible part from the start
            // edge; at level 5000 of 10000 the first half of the strip shows.
            result = (clip) ? new ClipDrawable(bitmapShapeDrawable, Gravity.START,
                    ClipDrawable.HORIZONTAL) : bitmapShapeDrawable;
        }
        else if (drawable instanceof VectorDrawableCompat || drawable instanceof VectorDrawable) {
            // A shader needs a bitmap, so vectors are rasterized first and the result is handled
            // by the bitmap branch.
            result = tileDrawable(toBitmapDrawable(drawable), clip);
        }

        return result;
    }

    private BitmapDrawable toBitmapDrawable(Drawable drawable) {
        // Size comes from the intrinsic dimensions; Bitmap.createBitmap throws if either is zero
        // or negative.
        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return new BitmapDrawable(getResources(), bitmap);
    }

    private void initProgressDrawable() {
        setProgressDrawable(tileDrawable(getProgressDrawable(), false));
    }

    private Shape getDrawableShape() {
        // Eight values give x and y radii for the four corners, all 5 px; the null arguments leave
        // no inner cut-out.
        float r = 5;
        float[] radii = {r, r, r, r, r, r, r, r};
        return new RoundRectShape(radii, null, null);
    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec,
            int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // For example, a 40 px star with 5 stars requests 200 px, resolved against the parent's
        // width spec; the height stays as the superclass measured it.
        Bitmap b = this.cachedBitmap;
        if (b != null) {
            int width = b.getWidth() * getNumStars();
            setMeasuredDimension(View.resolveSizeAndState(width,
                    widthMeasureSpec, 0), getMeasuredHeight());
        }
    }

}
