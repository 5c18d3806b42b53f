/*
 * Counts how far a nested scroll pulls past the top of its scrolling child and, when the gesture
 * ends beyond the spinner's end offset, calls a pre-refresh listener. onNestedScrollAccepted
 * resets the count at gesture start, onNestedScroll adds pull the child could not absorb at its
 * top, onNestedPreScroll takes it back as the user pushes up, and onStopNestedScroll compares it
 * and clears it. Every path still calls super, so the normal swipe-to-refresh behaviour runs as
 * well.
 */
package jp.galnorex.kreader.android.epub.bookshelf;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

public class BookshelfSwipeRefreshLayout extends SwipeRefreshLayout {

    /**
     * 上端を越えて引っ張った量の累積
     */
    private float pendingOverscroll;
    /**
     * Set through setOnStartPreRefreshListener and called from onStopNestedScroll when the
     * accumulated pull exceeds the end offset.
     */
    private OnStartPreRefreshListener startPreRefreshListener;

    public BookshelfSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onNestedPreScroll(View target, int dx, int dy, int[] consumed) {
        // A positive dy moves back away from the top, so it pays down the pending pull: with 30
        // pending, dy 10 leaves 20, dy 30 leaves 0, and dy 40 clears it to 0.
        if(dy > 0){
            if(pendingOverscroll > 0){
                if(dy > pendingOverscroll){
                    pendingOverscroll = 0;
                } else {
                    pendingOverscroll -= dy;
                    super.onNestedPreScroll(target, dx, dy, consumed);
                    return;
                }
            }
        }
        super.onNestedPreScroll(target, dx, dy, consumed);
    }

    @Override
    public void onNestedScroll(View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed) {
        if(target != null){
            // A negative unconsumed dy is pull toward the top that the child could not take, and
            // it only counts once canScrollVertically(-1) is false, meaning the child is already
            // at its top.
            if (dyUnconsumed < 0) {
                boolean canScroll = target.canScrollVertically(-1);
                if(canScroll){
                    super.onNestedScroll(target, dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed);
                    return;
                }
                // Stored as a positive amount, so a dyUnconsumed of -25 adds 25.
                pendingOverscroll += Math.abs(dyUnconsumed);
            }
        }
        super.onNestedScroll(target, dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed);
    }

    @Override
    public void onNestedScrollAccepted(View child, View target, int axes) {
        // Each new gesture starts from zero, so pull left over from an earlier gesture cannot
        // trigger the listener.
        pendingOverscroll = 0;
        super.onNestedScrollAccepted(child, target, axes);
    }

    @Override
    public void onStopNestedScroll(View target) {
        if(pendingOverscroll > 0){
            final int overscrollEnd = getProgressViewEndOffset();
            // The comparison is strict: with an end offset of 64, a pull of 80 fires the listener
            // while 64 or 50 do not, and the count is cleared in every case before super ends the
            // gesture.
            if(pendingOverscroll > overscrollEnd){
                startPreRefreshListener.onStartPreRefresh();
            }
            pendingOverscroll = 0;
        }
        super.onStopNestedScroll(target);
    }

    public void setOnStartPreRefreshListener(OnStartPreRefreshListener listener){
        startPreRefreshListener = listener;
    }

    interface OnStartPreRefreshListener{
        void onStartPreRefresh();
    }
}
