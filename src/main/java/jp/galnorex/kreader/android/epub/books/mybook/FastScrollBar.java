/*
 * Draws a draggable thumb at the right edge of a RecyclerView and keeps it in step with the list
 * both ways. onRecyclerScrolled moves the thumb to match the list and keeps it shown while
 * scrolling is active. A drag that starts inside the thumb moves it and scrolls the list to the
 * matching item. The thumb's vertical place is held in this view's own scroll offset, where a
 * negative scrollY puts it lower. One ValueAnimator fades the thumb's alpha, tracked by
 * animationState, while state tracks hidden, visible and dragging, and scheduleHide posts
 * hideRunnable after a delay.
 */
package jp.galnorex.kreader.android.epub.books.mybook;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class FastScrollBar extends View {
    /**
     * Values of animationState; FadeListener writes the raw numbers 0 and 2, which match OUT and
     * IN.
     */
    private static final int ANIMATION_STATE_FADING_IN = 1;
    private static final int ANIMATION_STATE_FADING_OUT = 3;
    private static final int ANIMATION_STATE_IN = 2;
    private static final int ANIMATION_STATE_OUT = 0;
    private static final int DEFAULT_HIDE_DURATION_MS = 1500;
    private static final int HIDE_DELAY_AFTER_DRAG_MS = 1200;
    /**
     * Values of state: OUT lets touches pass through, VISIBLE accepts a down on the thumb,
     * DRAGGING scrolls the list.
     */
    private static final int DRAG_STATE_OUT = 0;
    private static final int DRAG_STATE_DRAGGING = 2;
    private static final int DRAG_STATE_VISIBLE = 1;

    /**
     * RecyclerView size as last seen in onDraw; the thumb's right edge and its vertical range come
     * from it, so both are zero until the first draw.
     */
    private int lastWidth = 0;
    private int lastHeight = 0;
    private final int thumbWidth;
    private final int thumbHeight;
    final StateListDrawable thumbDrawable;
    int animationState;
    private boolean scrollActive;
    private RecyclerView recyclerView;
    /**
     * Reused on every getVerticalRange call rather than allocated per drag event.
     */
    private final int[] verticalRange;
    /**
     * Adapter position last scrolled to or first visible; dragTo compares against it so the list
     * never moves against the drag direction.
     */
    private int scrollPosition;
    private int state;
    final ValueAnimator animator;
    float lastTouchY;

    private final Runnable hideRunnable;

    private class AlphaUpdateListener implements ValueAnimator.AnimatorUpdateListener {
        AlphaUpdateListener() {
        }

        @Override
        public void onAnimationUpdate(ValueAnimator a) {
            // The animator runs over 0..1; a value of 0.5 becomes 127 once the cast truncates.
            Float alpha = (Float)a.getAnimatedValue();
            int alphaInt = (int)(alpha * 255.0f);
            FastScrollBar.this.thumbDrawable.setAlpha(alphaInt);

            FastScrollBar.this.invalidate();
        }
    }

    private class FadeListener extends AnimatorListenerAdapter {
        /**
         * A cancelled ValueAnimator also calls onAnimationEnd, so this flag makes that end be
         * ignored instead of settling a fade that was cut short.
         */
        private boolean cancelled = false;

        FadeListener() {
        }

        @Override
        public void onAnimationCancel(Animator anim) {
            cancelled = true;
        }

        @Override
        public void onAnimationEnd(Animator anim) {
            if (cancelled) {
                cancelled = false;
                return;
            }

            // A finished fade-out ends at 0 and drops the drag state to OUT; a finished fade-in
            // ends at 1 and leaves the thumb shown.
            float alpha = (Float)FastScrollBar.this.animator.getAnimatedValue();
            if (alpha == 0.0f) {
                FastScrollBar.this.animationState = 0;
                FastScrollBar.this.setState(DRAG_STATE_OUT);
            } else {
                FastScrollBar.this.animationState = 2;
                FastScrollBar.this.invalidate();
            }
        }
    }

    public FastScrollBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        hideRunnable = new FastScrollBarRunnable(this);
        verticalRange = new int[2];
        animator = ValueAnimator.ofFloat(new float[] { 0.0f, 1.0f });
        state = DRAG_STATE_OUT;
        animationState = ANIMATION_STATE_OUT;
        scrollActive = false;
        // thumb drawable resource
        thumbDrawable = (StateListDrawable)getResources().getDrawable(2131231401, context.getTheme());
        thumbWidth = thumbDrawable.getIntrinsicWidth();
        thumbHeight = thumbDrawable.getIntrinsicHeight();

        animator.addListener(new FadeListener());
        animator.addUpdateListener(new AlphaUpdateListener());
    }

    public static void startFadeOut(FastScrollBar bar) {
        bar.fadeOut();
    }

    private void cancelHide() {
        removeCallbacks(hideRunnable);
    }

    private void drawThumb(Canvas canvas) {
        // The thumb is drawn at the origin, then shifted to the right edge; its vertical place
        // comes from the scroll offset the canvas already applies.
        thumbDrawable.setBounds(0, 0, thumbWidth, thumbHeight);
        int left = lastWidth - thumbWidth;
        canvas.translate(left, 0.0f);
        thumbDrawable.draw(canvas);
        canvas.translate(-left, 0.0f);
    }

    /**
     * Returns the spec size for AT_MOST and EXACTLY and defaultSize otherwise; onMeasure passes
     * the spec size as default, so every mode yields the spec size.
     */
    private int measureAxis(int defaultSize, int measureSpec) {
        int mode = View.MeasureSpec.getMode(measureSpec);
        int size = View.MeasureSpec.getSize(measureSpec);
        int result = defaultSize;

        if (mode != MeasureSpec.AT_MOST) {
            if (mode == MeasureSpec.EXACTLY) {
                result = size;
            } else {
                result = defaultSize;
            }
        } else {
            result = size;
        }

        return result;
    }

    private void fadeOut() {
        // A fade-in in progress is cancelled so the fade-out starts from its current alpha, for
        // example 0.6 down to 0.
        if (animationState == ANIMATION_STATE_FADING_IN) {
            animator.cancel();
        } else if (animationState != ANIMATION_STATE_IN) {
            return;
        }

        animationState = ANIMATION_STATE_FADING_OUT;

        animator.setFloatValues(new float[]{(Float)animator.getAnimatedValue(), 0.0f});
        animator.setDuration(500L);
        animator.start();
    }

    private void scheduleHide(int delayMillis) {
        // Removing first keeps at most one hide pending and restarts the delay on each call.
        cancelHide();
        postDelayed(hideRunnable, (long)delayMillis);
    }

    private int[] getVerticalRange() {
        verticalRange[0] = 0;
        // Largest distance for the thumb top: a height of 1000 with a 48 px thumb and no
        // translation gives 952.
        verticalRange[1] = Math.round(lastHeight - thumbHeight - getTranslationY());
        return verticalRange;
    }

    private void dragTo(float touchY) {
        float ytmp = touchY - lastTouchY;
        float abs = Math.abs(ytmp);
        if (abs <= 0.0f) {
            return;
        }
        lastTouchY = touchY;
        int max = getVerticalRange()[1];
        // Clamped so the thumb stays inside the list; scrollTo takes the negative because a
        // negative scrollY draws content lower.
        if (touchY < 0.0f) {
            touchY = 0.0f;
        }
        if (touchY > max) {
            touchY = max;
        }
        scrollTo(0, -(int) touchY);
        // With a range of 0 this is 0/0, which is NaN, fails both checks and leaves the list
        // unscrolled.
        float verypos = touchY / max;
        if (!(verypos >= 0.0f)) {
            return;
        }
        if (!(verypos <= 1.0f)) {
            return;
        }
        BookListAdapter adapter = (BookListAdapter) recyclerView.getAdapter();
        if (adapter == null) {
            return;
        }
        // A fraction of 0.5 and an item count of 40 give 20, stepped back to 19, so a full drag
        // stays below the item count.
        int viewPosition = Math.round(verypos * adapter.getItemCount());
        if (viewPosition > 0) {
            viewPosition -= 1;
        }

        // dragging down
        if (ytmp > 0.0f) {
            // never jump back above the current position
            if (viewPosition < scrollPosition) {
                return;
            }
        }

        // dragging up
        if (ytmp < 0.0f) {
            // never jump back below the current position
            if (viewPosition > scrollPosition) {
                return;
            }
        }

        // The thumb has already moved even when a check above returns early; only the list scroll
        // is skipped.
        StickyLayoutManager layoutManager = (StickyLayoutManager) recyclerView.getLayoutManager();
        if (layoutManager == null) {
            return;
        }

        layoutManager.scrollToPosition(viewPosition);
        scrollPosition = viewPosition;
    }

    private void syncScroll(int total, int visible, int offset) {
        // Offset 500 with total 3000 and visible 1000 gives 500/2000 of 952, moving the thumb 238
        // px down.
        scrollTo(0, -Math.abs(Math.round(offset * 1.0f / (total - visible) * getVerticalRange()[1])));
        LinearLayoutManager layoutManager = (StickyLayoutManager)recyclerView.getLayoutManager();
        if(layoutManager == null) {
            return;
        } else {
            // The first visible item becomes the reference for drag direction, so a drag after a
            // scroll continues from the list's real place.
            scrollPosition = layoutManager.findFirstVisibleItemPosition();
        }
    }

    private void fadeIn() {
        // Only a hidden or fading-out thumb fades in; a running fade-out is cancelled so alpha
        // rises from its current value.
        int animState = animationState;
        if (animState == ANIMATION_STATE_OUT) {
            // nop
        } else if (animState != ANIMATION_STATE_FADING_OUT) {
            return;
        } else {
            animator.cancel();
        }

        animationState = ANIMATION_STATE_FADING_IN;

        animator.setFloatValues(new float[]{(Float)animator.getAnimatedValue(), 1.0f});
        animator.setDuration(500L);
        animator.setStartDelay(0L);
        animator.start();
    }

    /**
     * onDraw, dragTo and syncScroll read this without a null check, so it must be set before the
     * view draws.
     */
    public void setRecyclerView(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
    }

    /**
     * While active and not dragging, the thumb follows the list; OUT or VISIBLE becomes VISIBLE,
     * restarting the hide delay. An inactive report sets OUT.
     */
    public void onRecyclerScrolled(int value, int total, int visible, boolean active) {
        scrollActive = active;
        if (active) {
            if (state != DRAG_STATE_DRAGGING) {
                syncScroll(total, visible, value);
            }
        }

        if (scrollActive) {
            int state = this.state;
            if (state == DRAG_STATE_OUT || state == DRAG_STATE_VISIBLE) {
                setState(DRAG_STATE_VISIBLE);
            }
        } else {
            int state = this.state;
            if (state != DRAG_STATE_OUT) {
                setState(DRAG_STATE_OUT);
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // A size change resets to OUT and skips this frame, because the thumb's range depends on
        // that size.
        if (lastWidth != recyclerView.getWidth() || lastHeight != recyclerView.getHeight()) {
            lastWidth = recyclerView.getWidth();
            lastHeight = recyclerView.getHeight();
            this.setState(DRAG_STATE_OUT);
            return;
        }

        lastWidth = recyclerView.getWidth();
        lastHeight = recyclerView.getHeight();

        if (animationState == ANIMATION_STATE_OUT) {
            return;
        }

        if (!scrollActive) {
            return;
        }

        drawThumb(canvas);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = measureAxis(View.MeasureSpec.getSize(widthMeasureSpec), widthMeasureSpec);
        int height = measureAxis(View.MeasureSpec.getSize(heightMeasureSpec), heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A hidden bar returns false so touches reach the views below.
        if(state == DRAG_STATE_OUT) {
            return false;
        } else {
            int action = event.getAction();
            switch(action) {
                // A down starts a drag only inside the thumb's rectangle.
                case MotionEvent.ACTION_DOWN:
                    float xpos = event.getX();
                    float ypos = event.getY();
                    if(xpos > getMeasuredWidth()) {
                        return false;
                    }
                    if(xpos < (getMeasuredWidth() - thumbWidth)) {
                        return false;
                    }
                    // With scrollY -200 and a 48 px thumb, a down is accepted for Y from 200 to
                    // 248.
                    float currentPos = thumbHeight + Math.abs(getScrollY());
                    if(ypos > currentPos) {
                        return false;
                    }
                    if(ypos < Math.abs(getScrollY())) {
                        return false;
                    }
                    lastTouchY = ypos;
                    setState(DRAG_STATE_DRAGGING);
                    return true;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_OUTSIDE:
                    if(state == DRAG_STATE_DRAGGING) {
                        lastTouchY = 0.0f;
                        setState(DRAG_STATE_VISIBLE);
                        return true;
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (state == DRAG_STATE_DRAGGING) {
                        // fadeIn restores the thumb if its fade-out began during the drag and does
                        // nothing when already shown.
                        fadeIn();
                        dragTo(event.getY());
                        return true;
                    }
                    break;
                default:
                    break;
            }
            return true;
        }
    }

    void setState(int newState) {
        // Entering DRAGGING shows the pressed drawable and cancels any pending hide for the length
        // of the drag.
        if (newState == DRAG_STATE_DRAGGING && state != DRAG_STATE_DRAGGING) {
            thumbDrawable.setState(PRESSED_STATE_SET);
            this.cancelHide();
        }

        if (newState == DRAG_STATE_OUT) {
            invalidate();
        } else {
            this.fadeIn();
        }

        // Leaving DRAGGING uses the shorter after-drag delay, while a plain VISIBLE uses the
        // default; both checks read the old state, so the field is written last.
        if (state == DRAG_STATE_DRAGGING && newState != DRAG_STATE_DRAGGING) {
            thumbDrawable.setState(EMPTY_STATE_SET);
            this.scheduleHide(HIDE_DELAY_AFTER_DRAG_MS);
        } else if (newState == DRAG_STATE_VISIBLE) {
            this.scheduleHide(DEFAULT_HIDE_DURATION_MS);
        }

        this.state = newState;
    }
}
