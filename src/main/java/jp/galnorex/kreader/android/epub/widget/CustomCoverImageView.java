/*
 * Shows a cover bitmap scaled to fit the screen less a margin on each side, centred on the screen,
 * with a frame bitmap drawn over its top-right corner. An ACTION_UP inside that frame calls the
 * registered CoverClickListener. setImageView must supply the bitmap before the first size change,
 * because onSizeChanged passes it straight to fitCover, which reads its width and height. fitCover
 * computes the scaled copy, the draw positions and the hit rectangle, and onDraw and onTouchEvent
 * then use these.
 */
package jp.galnorex.kreader.android.epub.widget;

import jp.galnorex.kreader.android.epub.R;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.math.BigDecimal;

import jp.galnorex.kreader.android.epub.support.LayoutUtils;

public class CustomCoverImageView extends View {

    private Bitmap coverBitmap;
    private CoverClickListener clickListener;
    private Rect bounds;
    private Bitmap frameBitmap;
    private Paint paint;
    
    private int scaledLeft;
    private int scaledTop;
    private int frameLeft;
    private int frameTop;
    
    private RectF frameRect;
    private PointF touchPoint;
    
    /**
     * These two fields are static, so every instance shares them, and each initialize call
     * overwrites them with the same resource sizes.
     */
    private static float edgeMargin;
    private static float frameOffset;
    private Bitmap scaledBitmap;
    
    public CustomCoverImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }
    
    public CustomCoverImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize();
    }
    
    private void initialize() {
        touchPoint = new PointF();
        paint = new Paint();
        frameBitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.bg_cover_photo_pickup_frame);
        bounds = new Rect();
        edgeMargin = getResources().getDimensionPixelSize(R.dimen.coverphotopickup_cover_margin);
        frameOffset = getResources().getDimensionPixelSize(R.dimen.coverphotopickup_frame_offset);
        frameRect = new RectF();
    }
    
    public void fitCover(Bitmap src, Rect bounds) {
        int width = src.getWidth();
        int height = src.getHeight();
        int srcResizeWidth;
        int srcResizeHeight;
        // Each axis ratio is rounded half-up to three decimals before comparison, and the smaller
        // one wins so the whole image fits. For example, bounds of 1000x1600 and a 500x1000 source
        // give 2.0 and 1.6, so the height fills 1600 and the width becomes 800.
        double scaleX = new BigDecimal(((float) bounds.width() / width)).setScale(3, BigDecimal.ROUND_HALF_UP).doubleValue();
        double scaleY = new BigDecimal(((float) bounds.height() / height)).setScale(3, BigDecimal.ROUND_HALF_UP).doubleValue();
        double scale = Math.min(scaleX, scaleY);
        // On a tie both ratios are equal and this branch runs, so the width fills the bounds.
        if (scaleX == scale) {
            srcResizeWidth = bounds.width();
            srcResizeHeight = (int) (height * scale);
        } else if (scaleY == scale) {
            srcResizeWidth = (int) (width * scale);
            srcResizeHeight = bounds.height();
        } else {
            srcResizeWidth = 0;
            srcResizeHeight = 0;
        }
        this.scaledBitmap = Bitmap.createScaledBitmap(src, srcResizeWidth, srcResizeHeight, true);
        // Positions come from the screen size, not the view size. A 1080-wide screen and an
        // 800-wide image give a left of 540 - 400 = 140, and the top also subtracts
        // LayoutUtils.getStatusBarHeight.
        scaledLeft = (LayoutUtils.getScreenWidth(getContext()) / 2 - srcResizeWidth / 2);
        scaledTop = (LayoutUtils.getScreenHeight(getContext()) / 2 - srcResizeHeight / 2 - LayoutUtils.getStatusBarHeight(getContext()));

        // The frame's right and top edges sit frameOffset inside the scaled cover's top-right
        // corner. frameRect repeats the same box, so touches are tested against exactly what
        // onDraw paints.
        frameLeft = (int)(scaledLeft + srcResizeWidth - frameOffset - frameBitmap.getWidth());
        frameTop = (int)(scaledTop + frameOffset);
        frameRect.left = frameLeft;
        frameRect.top = frameTop;
        frameRect.right = frameRect.left + frameBitmap.getWidth();
        frameRect.bottom = frameRect.top + frameBitmap.getHeight();
    }
    
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        
        canvas.save();
        
        // The check is on coverBitmap, but the scaled copy from fitCover is what gets drawn.
        if (coverBitmap != null) {
            canvas.drawBitmap(scaledBitmap, scaledLeft, scaledTop, paint);
            canvas.drawBitmap(frameBitmap, frameLeft, frameTop, paint);
        }
        
        canvas.restore();
    }
    
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        
        bounds.left = 0;
        bounds.top = 0;
        // Bounds are the screen size minus edgeMargin on both sides, and the w and h arguments are
        // not used.
        bounds.right = (int) (LayoutUtils.getScreenWidth(getContext()) - edgeMargin * 2);
        bounds.bottom = (int) (LayoutUtils.getScreenHeight(getContext()) - edgeMargin * 2);
                
        fitCover(coverBitmap, bounds);
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
        case MotionEvent.ACTION_UP:
            touchPoint.x = event.getX();
            touchPoint.y = event.getY();
            boolean bFrameContains = frameRect.contains(touchPoint.x, touchPoint.y);
            if (!bFrameContains) {
                break;
            }
            if (clickListener == null) {
                break;
            }
            clickListener.onCoverClick();
            break;
        }
        // Every event is consumed, including ACTION_DOWN, which is what lets this view receive the
        // later ACTION_UP.
        return true;
    }
    
    public void setImageView(final Bitmap bitmap) {
        coverBitmap = bitmap;
    }
    
    public void setOnClickListener(final CoverClickListener listener) {
        clickListener = listener;
    }
    
    public interface CoverClickListener {
        void onCoverClick();
    }

}
