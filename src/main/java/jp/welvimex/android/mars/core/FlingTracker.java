/*
 * Tracks one selection session and its page-move geometry, and routes touch events to a hit
 * tester. start stores the text and move info, clears the selection once when a session begins and
 * sends onPageMove. finish ends the session by sending onSearch with the stored text. onTouchEvent
 * runs a small per-gesture state machine: the first ACTION_DOWN is hit-tested, and the outcome
 * decides which events of that gesture are consumed. When the view rectangle changes,
 * updateViewport rescales the stored rectangles and highlight quads and restarts the session.
 * Every listener and hit-test call must run on the main thread, otherwise IllegalStateException is
 * thrown.
 */
package jp.welvimex.android.mars.core;

import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Looper;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.List;

import geometry.QuadShape;

class FlingTracker {
    /**
     * Hit-test outcome for the gesture in progress. It returns to UNDECIDED on ACTION_UP or
     * ACTION_CANCEL, or when reset is called.
     */
    enum SkinRequest {
        UNDECIDED,  // 未判定
        HIT,        // ヒットテストに当たった
        NOT_HIT,    // ヒットテストに当たらなかった
    }

    private String text;
    private PageSurfaceView.PageMoveInfo moveInfo;
    private PageSurfaceView.SelectionEventListener selectionListener;
    private Rect viewRect;
    private PageSurfaceView.HitTester hitTester;
    /**
     * True from the first start until notifySearch runs; onTouchEvent ignores all events while it
     * is false.
     */
    private boolean active = false;
    private SkinRequest state = SkinRequest.UNDECIDED;

    String getText() {
        return text;
    }

    PageSurfaceView.PageMoveInfo getMoveInfo() {
        return moveInfo;
    }

    PageSurfaceView.SelectionEventListener getListener() {
        return selectionListener;
    }
    
    PageSurfaceView.HitTester getHitTester() {
        return hitTester;
    }

    boolean isActive() {
        return active;
    }

    /**
     * Rescales the session geometry from the old view rectangle to the new one. The factor is the
     * new width divided by the old width, and it is applied to both x and y, relative to each
     * rectangle's left and top. Example: old left 0 and width 100, new left 10 and width 200, so a
     * point at x = 30 moves to 10 + 30 × 2 = 70.
     */
    void updateViewport(Rect newRect) {
        Rect oldRect = viewRect;
        viewRect = newRect;

        // The first rectangle only gets recorded, because there is no earlier one to map from.
        if (oldRect == null) {
            return;
        }

        PageSurfaceView.PageMoveInfo moveInfo = this.moveInfo;

        // With no session geometry stored there is nothing to rescale; the new rectangle is still
        // kept for the next call.
        if (moveInfo == null)
            return;

        RectF firstRect = moveInfo.firstRect;
        RectF secondRect = moveInfo.rightRect;
        final float c_WidthBeforeResize = oldRect.width();
        final float c_WidthAfterResize = newRect.width();
        final float c_ResizedZoomValue = c_WidthAfterResize / c_WidthBeforeResize;
        final float c_XPositionFromLeftAfterResizeFirst =
                newRect.left + ((firstRect.left - oldRect.left) * c_ResizedZoomValue);
        final float c_YPositionFromLeftAfterResizeFirst =
                newRect.top + ((firstRect.top - oldRect.top) * c_ResizedZoomValue);
        final float c_XPositionFromRightAfterResizeFirst =
                c_XPositionFromLeftAfterResizeFirst + (firstRect.width() * c_ResizedZoomValue);
        final float c_YPositionFromRightAfterResizeFirst =
                c_YPositionFromLeftAfterResizeFirst + (firstRect.height() * c_ResizedZoomValue);
        final float c_XPositionFromLeftAfterResizeSecond =
                newRect.left + (secondRect.left - oldRect.left) * c_ResizedZoomValue;
        final float c_YPositionFromLeftAfterResizeSecond =
                newRect.top + (secondRect.top - oldRect.top) * c_ResizedZoomValue;
        final float c_XPositionFromRightAfterResizeSecond =
                c_XPositionFromLeftAfterResizeSecond + (secondRect.width() * c_ResizedZoomValue);
        final float c_YPositionFromRightAfterResizeSecond =
                c_YPositionFromLeftAfterResizeSecond + (secondRect.height() * c_ResizedZoomValue);
        List<QuadShape> listAfterResizing =
                new ArrayList<QuadShape>(moveInfo.highlights.size());

        // Each highlight quad gets all four corners remapped with the same factor, and its data
        // object is carried over unchanged.
        for (QuadShape shape : moveInfo.highlights) {
            final float c_XPositionFromLeftResize =
                    newRect.left + ((shape.getFirstPoint().x - oldRect.left) * c_ResizedZoomValue);
            final float c_YPositionFromLeftResize =
                    newRect.top + ((shape.getFirstPoint().y - oldRect.top) * c_ResizedZoomValue);
            final float c_XPositionFromRightResize =
                    newRect.left + (shape.getSecondPoint().x - oldRect.left) * c_ResizedZoomValue;
            final float c_YPositionFromRightResize =
                    newRect.top + (shape.getSecondPoint().y - oldRect.top) * c_ResizedZoomValue;
            final float c_XPositionTopResize =
                    newRect.left + (shape.getThirdPoint().x - oldRect.left) * c_ResizedZoomValue;
            final float c_YPositionTopResize =
                    newRect.top + (shape.getThirdPoint().y - oldRect.top) * c_ResizedZoomValue;
            final float c_XPositionBottomResize =
                    newRect.left + (shape.getFourthPoint().x - oldRect.left) * c_ResizedZoomValue;
            final float c_YPositionBottomResize =
                    newRect.top + (shape.getFourthPoint().y - oldRect.top) * c_ResizedZoomValue;

            listAfterResizing.add(
                    // 選択領域の位置を計算し直して再設定する
                    new QuadShape(
                            new PointF(c_XPositionFromLeftResize, c_YPositionFromLeftResize),
                            new PointF(c_XPositionFromRightResize, c_YPositionFromRightResize),
                            new PointF(c_XPositionTopResize, c_YPositionTopResize),
                            new PointF(c_XPositionBottomResize, c_YPositionBottomResize),
                            shape.getData()
                    )
            );
        }

        // moveInfo is non-null only while active is true, so this start call only re-sends
        // onPageMove with the rescaled geometry. It does not clear the selection again.
        start(text, new PageSurfaceView.PageMoveInfo(
                new RectF(
                        c_XPositionFromLeftAfterResizeFirst,
                        c_YPositionFromLeftAfterResizeFirst,
                        c_XPositionFromRightAfterResizeFirst,
                        c_YPositionFromRightAfterResizeFirst),
                new RectF(
                        c_XPositionFromLeftAfterResizeSecond,
                        c_YPositionFromLeftAfterResizeSecond,
                        c_XPositionFromRightAfterResizeSecond,
                        c_YPositionFromRightAfterResizeSecond),
                moveInfo.firstRegion,
                moveInfo.secondRegion,
                moveInfo.forward,
                listAfterResizing
        ));
    }

    void finish() {
        // While a gesture that hit the hit tester is still in progress, the session is not ended.
        if (state == SkinRequest.HIT) {
            return;
        }

        if (!active) {
            return;
        }

        String text = this.text;

        if (text == null) {
            return;
        }

        // Clearing moveInfo first means a later viewport change cannot restart the finished
        // session.
        moveInfo = null;
        notifySearch(text);
    }

    void start(String text, PageSurfaceView.PageMoveInfo moveInfo) {
        this.text = text;
        this.moveInfo = moveInfo;

        // beginTracking runs only on the move from inactive to active, so onSelectionCleared fires
        // once per session. onPageMove fires on every call.
        if (active) {
            notifyPageMove(moveInfo);
        } else {
            beginTracking();
            notifyPageMove(moveInfo);
        }
    }

    /**
     * Returns true when the event is consumed. While inactive it always returns false, and the
     * state is left untouched.
     */
    boolean onTouchEvent(MotionEvent event) {
        if (!active) {
            return false;
        }
        final int action = event.getAction();
        switch (state) {
            case UNDECIDED://未判定、つまりまだ最初のイベント
                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        // Only the first ACTION_DOWN of a gesture is hit-tested to choose the
                        // state. Other actions seen in UNDECIDED leave the state as it is.
                        boolean isHit = hitTest(event);//ヒットテスト実行
                        // A miss on ACTION_DOWN falls through to the final return, so the down
                        // event itself is not consumed.
                        if (!isHit) {
                            state = SkinRequest.NOT_HIT;
                        } else {
                            state = SkinRequest.HIT;
                            return true;
                        }
                }
                break;
            // After a hit, every event of the gesture is forwarded to the hit tester and consumed.
            // On UP or CANCEL the state is reset before forwarding, so the next gesture is tested
            // again. Every branch returns, so nothing falls through into NOT_HIT.
            case HIT:
                switch (action) {
                    default:
                        hitTest(event);
                        return true;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        state = SkinRequest.UNDECIDED;
                        hitTest(event);
                        return true;
                }
            // After a miss, events only reach the final return, which consumes ACTION_MOVE alone;
            // UP and CANCEL also reset the state for the next gesture.
            case NOT_HIT:
                switch (action) {
                    case MotionEvent.ACTION_UP://最後のイベント
                    case MotionEvent.ACTION_CANCEL:
                        state = SkinRequest.UNDECIDED;//この後にまた新たなイベントが始まる
                }
                break;
        }
        // ここまで来た場合は MOVE のときだけイベントを消費する
        return action == MotionEvent.ACTION_MOVE;
    }

    /**
     * Makes the next event be treated as the start of a new gesture, dropping any HIT or NOT_HIT
     * decision.
     */
    void reset() {
        state = SkinRequest.UNDECIDED;
    }

    /**
     * active is set before the listener is called, so the listener already sees the tracker as
     * active.
     */
    private void beginTracking() {
        checkUiThread();
        PageSurfaceView.SelectionEventListener l = selectionListener;
        active = true;
        if (l != null) {
            l.onSelectionCleared();
        }
    }

    private void notifyPageMove(PageSurfaceView.PageMoveInfo info) {
        checkUiThread();
        PageSurfaceView.SelectionEventListener l = selectionListener;
        if (l != null) {
            l.onPageMove(info);
        }
    }

    /**
     * Without a hit tester every test misses, so gestures always go to NOT_HIT and only MOVE
     * events are consumed.
     */
    private boolean hitTest(MotionEvent event) {
        checkUiThread();
        PageSurfaceView.HitTester t = hitTester;
        if (t == null) {
            return false;
        } else {
            return t.handleTouch(new PointF(event.getX(), event.getY()), event.getAction());
        }
    }

    /**
     * active is cleared before onSearch is sent, and the stored text is cleared after it.
     */
    private void notifySearch(String text) {
        checkUiThread();
        PageSurfaceView.SelectionEventListener l = selectionListener;
        active = false;
        if (l != null) {
            l.onSearch(text);
        }
        this.text = null;
    }

    void setSelectionListener(PageSurfaceView.SelectionEventListener selectionListener) {
        this.selectionListener = selectionListener;
    }

    void setHitTester(PageSurfaceView.HitTester hitTester) {
        this.hitTester = hitTester;
    }

    /**
     * Compares the calling thread's Looper with the main Looper; a thread without a Looper also
     * fails this check.
     */
    private static void checkUiThread() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("Must be invoked from the ui thread.");
        }
    }
}
