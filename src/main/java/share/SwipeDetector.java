/*
 * Detects single-finger swipes from a stream of touch events. onTouchEvent keeps a copy of the
 * last down event and, once a move or the up event lies at least touchSlop from it, hands the
 * start and current events to the listener, at most once per gesture. SwipeListenerAdapter maps
 * that pair to one of four directions by the larger axis of movement. A second pointer, a cancel
 * or any other action stops tracking until the next down.
 */
package share;

import android.view.MotionEvent;

public class SwipeDetector {
    /**
     * True from a down event until a swipe is reported or the gesture ends, which keeps one
     * gesture from firing twice.
     */
    private boolean isTracking = false;
    private final SwipeListener listener;
    /**
     * Owned pooled copy, recycled when the next down event replaces it.
     */
    private MotionEvent lastDownEvent = null;
    private final float touchSlop;

    public interface SwipeListener {
        boolean onSwipe(MotionEvent start, MotionEvent end);
    }

    public static abstract class SwipeListenerAdapter implements SwipeListener {
        protected boolean onSwipeDown() {
            return false;
        }

        protected boolean onSwipeLeft() {
            return false;
        }

        protected boolean onSwipeRight() {
            return false;
        }

        protected boolean onSwipeUp() {
            return false;
        }

        @Override // share.SwipeDetector.SwipeListener
        public final boolean onSwipe(MotionEvent start, MotionEvent end) {
            // Android y grows downward, so positive y is down; ties go vertical, so equal |x| and
            // |y|, including no movement at all, count as down or up. Start (0,0) to end (30,-10)
            // gives absX 30 > absY 10 and x > 0, so right.
            float x = end.getX() - start.getX();
            float y = end.getY() - start.getY();
            float absX = Math.abs(x);
            float absY = Math.abs(y);
            if (absX > absY) {
                if (x > 0.0f) {
                    return onSwipeRight();
                }
                return onSwipeLeft();
            } else if (y > 0.0f) {
                return onSwipeDown();
            } else {
                return onSwipeUp();
            }
        }
    }

    public SwipeDetector(SwipeListener swipeListener, float touchSlop) {
        this.listener = swipeListener;
        this.touchSlop = touchSlop;
    }

    private float distance(MotionEvent start, MotionEvent end) {
        float dx = Math.abs(end.getX() - start.getX());
        float dy = Math.abs(end.getY() - start.getY());
        // Straight-line distance: offsets of 3 and 4 give 5.
        return (float) Math.sqrt((dx * dx) + (dy * dy));
    }

    public boolean onTouchEvent(MotionEvent motionEvent) {
        // A second pointer cancels the current gesture; it does not resume until a new down
        // arrives.
        if (motionEvent.getPointerCount() > 1) {
            this.isTracking = false;
            return false;
        }
        // The mask strips the pointer-index bits so only the action kind is compared.
        int action = motionEvent.getAction() & MotionEvent.ACTION_MASK;
        boolean handled = false;
        if (action == MotionEvent.ACTION_DOWN) {
            this.isTracking = true;
            MotionEvent downEvent = this.lastDownEvent;
            if (downEvent != null) {
                downEvent.recycle();
            }
            // obtain copies the event because the system may reuse the original after dispatch.
            this.lastDownEvent = MotionEvent.obtain(motionEvent);
        } else if (action != MotionEvent.ACTION_UP) {
            if (action == MotionEvent.ACTION_MOVE) {
                // Keeps tracking until the finger has moved far enough
                MotionEvent downEvent = this.lastDownEvent;
                if (downEvent == null) {
                    return false;
                }
                // With touchSlop 10, a move 6 right and 8 down is distance 10 and fires onSwipe;
                // clearing isTracking stops later moves and the up event from firing again.
                if (this.isTracking && distance(downEvent, motionEvent) >= this.touchSlop) {
                    handled = this.listener.onSwipe(this.lastDownEvent, motionEvent);
                    this.isTracking = false;
                }
            } else {
                // Any other action, such as cancel, ends tracking without a swipe.
                this.isTracking = false;
            }
        } else {
            MotionEvent downEvent = this.lastDownEvent;
            if (downEvent == null) {
                return false;
            }
            // An up event fires only if no earlier move already did; the down copy is kept until
            // the next down replaces it.
            if (this.isTracking && distance(downEvent, motionEvent) >= this.touchSlop) {
                handled = this.listener.onSwipe(this.lastDownEvent, motionEvent);
            }
            this.isTracking = false;
        }
        // Returns the listener's result, or false when no swipe fired.
        return handled;
    }
}
