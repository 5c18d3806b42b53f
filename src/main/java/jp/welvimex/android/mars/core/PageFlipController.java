/*
 * Runs timed page-flip animations between a current and a next page, started by callers through
 * flip or by fling gestures passed in through handleTouch. Both paths go through startFlip, which
 * asks the FlipListener for permission and then stores the direction, start time and duration that
 * isAnimating and updateProgress compare against the wall clock. The owner calls updateProgress
 * each frame and then drawFrame, which cross-fades the two pages by the stored progress through a
 * PageBlender and adds shadows through a PageShadowRenderer. setRenderer must come before overlays
 * are drawn, and setSize must come before touches are accepted.
 */
package jp.welvimex.android.mars.core;

import android.content.Context;
import android.graphics.Rect;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import java.util.Iterator;

class PageFlipController {

    /**
     * Wall-clock milliseconds at which the current flip began; 0 while idle.
     */
    private long startTime;

    /**
     * Null while idle; stays set after the time runs out until updateProgress or finishFlip clears
     * it.
     */
    private Direction flipDirection;

    private int duration;

    /**
     * Fraction of the duration elapsed, from 0 to 1, used as the cross-fade weight.
     */
    private float progress;

    private final FlipListener listener;

    private final PageFlipController.FlingGestureListener gestureListener;

    private final ViewerCore viewer;

    /**
     * Null until setRenderer and again after reset; drawOverlays does nothing while it is null.
     */
    private ViewerRenderer renderer;

    /**
     * Stays 0 until setSize, and handleTouch ignores touches while either size is below 1.
     */
    private int viewWidth;

    private int viewHeight;

    private final PageBlender pageBlender = new PageBlender();
    private final PageShadowRenderer pageOverlay;


    PageFlipController(Context context, ViewerCore viewer, FlipListener listener) {
        this.pageOverlay = new PageShadowRenderer();
        this.viewer = viewer;
        this.listener = listener;
        this.gestureListener = new PageFlipController.FlingGestureListener(context.getApplicationContext());
    }

    /**
     * Draws a shadow on both sides of each spread rectangle of the page, scaled by the page's
     * scale and density.
     */
    private void drawOverlays(PageContent page) {
        if(this.renderer != null) {
            Iterator iterator = page.getSpreads().iterator();

            while(iterator.hasNext()) {
                Rect rect = (Rect)iterator.next();
                this.pageOverlay.drawBothSides(rect, page.getScale(), page.getDensity());
            }

        }
    }

    /**
     * Rejects durations below 1 ms with an exception, and returns false if a flip is already
     * running or the listener refuses. The first progress update runs before onFlipStart, so the
     * listener hears onFlipProgress first.
     */
    private boolean startFlip(Direction direction, int flipDuration, PageFlipController.FlipTrigger trigger) {
        if(flipDuration < 1) {
            throw new IllegalArgumentException("duration=" + flipDuration);
        } else if(this.isAnimating()) {
            return false;
        } else if(!this.listener.canFlip(direction, trigger)) {
            return false;
        } else {
            this.flipDirection = direction;
            this.startTime = System.currentTimeMillis();
            this.duration = flipDuration;
            this.updateProgress();
            this.listener.onFlipStart(direction);
            return true;
        }
    }

    boolean updateProgress() {
        if(this.isAnimating()) {
            // Example: duration 250 and 100 ms elapsed give 0.4; the clamp covers the clock
            // passing the end between this read and the one in isAnimating.
            float elapsed = (float)(System.currentTimeMillis() - this.startTime) / (float)this.duration;
            this.progress = elapsed > 1.0F?1.0F:elapsed;
            this.listener.onFlipProgress();
            return true;
        } else if(this.flipDirection == null) {
            return false;
        } else {
            this.finishFlip();
            return false;
        }
    }

    void drawFrame(PageContent current, PageContent next, SpreadController.SpreadMode mode) {
        switch(mode) {
            case SINGLE_ALL:
            case SINGLE_CENTER_ONLY: {
                // Single modes draw one page at full alpha and with no fade: current when
                // right-to-left, otherwise next.
                PageContent page = this.viewer.isRightToLeft()?current:next;
                this.pageBlender.setAlpha(255).draw(page);
                this.drawOverlays(page);
                return;
            }
            case DUAL_LEFT: {
                // Cross-fade driven by the flip progress.
                int alpha = (int)((1.0F - this.progress) * 255.0F);
                this.pageBlender.setAlpha(alpha).draw(current);
                this.pageBlender.setAlpha(255 - alpha).draw(next);
                this.drawOverlays(next);
                return;
            }
            case DUAL_RIGHT: {
                // Same fade with the draw order reversed: next fades out and current fades in and
                // receives the shadows.
                int alpha = (int)((1.0F - this.progress) * 255.0F);
                this.pageBlender.setAlpha(alpha).draw(next);
                this.pageBlender.setAlpha(255 - alpha).draw(current);
                this.drawOverlays(current);
                return;
            }
            default:
                throw new IllegalArgumentException();
        }
    }

    boolean isAnimating() {
        if(this.flipDirection == null) {
            return false;
        } else if(this.startTime == 0L) {
            return false;
        } else if(this.duration == 0) {
            return false;
        } else {
            long elapsed = System.currentTimeMillis() - this.startTime;
            long limit = (long)this.duration;
            // True only while fewer than duration milliseconds have passed since startTime.
            return elapsed >= limit?false:true;
        }
    }

    void setRenderer(ViewerRenderer renderer) {
        this.renderer = renderer;
        this.pageBlender.init(renderer);
        this.pageOverlay.attach(renderer);
    }

    /**
     * Releases the blender and overlay; setRenderer must be called again before overlays draw.
     */
    void reset() {
        this.renderer = null;
        this.pageBlender.destroy();
        this.pageOverlay.detach();
    }

    void setSize(int width, int height) {
        this.viewWidth = width;
        this.viewHeight = height;
        this.pageBlender.setSize(width, height);
        this.pageOverlay.setSize(width, height);
    }

    boolean handleTouch(MotionEvent event) {
        if(this.viewWidth < 1) {
            return false;
        } else if(this.viewHeight < 1) {
            return false;
        } else if(this.isAnimating()) {
            return false;
        } else {
            // Returns true once the event is forwarded, whether or not it ends in a fling.
            this.gestureListener.forwardTouchEvent(event);
            return true;
        }
    }

    void finishFlip() {
        if(this.flipDirection != null) {
            // Any flip still set is reported through onFlipCancel, including one that ran to its
            // full duration.
            this.listener.onFlipCancel();
        }

        this.flipDirection = null;
        this.startTime = 0L;
        this.duration = 0;
        this.progress = 0.0F;
        // Restores the blender's alpha so later frames do not keep a partial fade.
        this.pageBlender.resetAlpha();
    }

    boolean flip(Direction direction) {
        // Default flip length is 250 ms, marked as an API trigger.
        return this.flipWithDuration(direction, 250);
    }

    boolean flipWithDuration(Direction direction, int flipDuration) {
        return this.startFlip(direction, flipDuration, PageFlipController.FlipTrigger.API);
    }

    interface FlipListener {
        void onFlipStart(Direction direction);

        boolean canFlip(Direction direction, PageFlipController.FlipTrigger trigger);

        void onFlipProgress();

        void onFlipCancel();
    }

    /**
     * Feeds touch events to a GestureDetector and turns fast enough flings into 250 ms flips.
     */
    private class FlingGestureListener extends GestureDetector.SimpleOnGestureListener {

        private final GestureDetector detector;
        private final int maxFlingVelocity;


        FlingGestureListener(Context context) {
            this.detector = new GestureDetector(context, this);
            // Scaled maximum fling speed for this display, used to normalise fling velocities.
            this.maxFlingVelocity = ViewConfiguration.get(context).getScaledMaximumFlingVelocity();
        }

        boolean forwardTouchEvent(MotionEvent event) {
            return this.detector.onTouchEvent(event);
        }

        @Override
        public boolean onFling(MotionEvent down, MotionEvent up, float velocityX, float velocityY) {
            double velocityRatio = Math.max(Math.abs(velocityX), Math.abs(velocityY)) / this.maxFlingVelocity;
            // Flings below a tenth of the maximum are consumed without flipping; for example 600
            // against a maximum of 8000 gives 0.075.
            if(velocityRatio < 0.1D) {
                return true;
            } else {
                Direction direction;
                // The faster axis wins and ties go vertical: positive X (finger moving right)
                // flips LEFT, positive Y flips UP.
                if(Math.abs(velocityX) > Math.abs(velocityY)) {
                    if(velocityX > 0.0F) {
                        direction = Direction.LEFT;
                    } else {
                        direction = Direction.RIGHT;
                    }
                } else if(velocityY > 0.0F) {
                    direction = Direction.UP;
                } else {
                    direction = Direction.DOWN;
                }

                // The result of startFlip is not checked, so the fling counts as handled even when
                // the flip is refused.
                PageFlipController.this.startFlip(direction, 250, PageFlipController.FlipTrigger.FLING);
                return true;
            }
        }
    }

    /**
     * Tells canFlip whether a flip was requested by code or by a fling.
     */
    static enum FlipTrigger {
        API,
        FLING;

    }
}
