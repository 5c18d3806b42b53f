package jp.welvimex.android.chogazo.core;

import android.graphics.Color;
import android.view.GestureDetector;
import android.view.MotionEvent;
import java.util.List;
import render.BaseView;

public class PageView extends BaseView {

    public static final int BACKGROUND_COLOR = Color.rgb(235, 235, 245);

    private enum ScrollDirection { FREE, HORIZONTAL, VERTICAL }


    private class GestureHandler extends GestureDetector.SimpleOnGestureListener {

        private ScrollDirection direction;

        @Override
        public boolean onDoubleTap(final MotionEvent e) {
            // Reading the field once means the null check and the call see the same listener even
            // if it is replaced in between.
            TapListener listener = tapListener;
            if (listener == null) {
                return true;
            }
            listener.onDoubleTap(e);
            return true;
        }

        @Override
        public void onLongPress(final MotionEvent e) {
            TapListener listener = tapListener;
            if (listener == null) {
                return;
            }
            listener.onLongPress(e);
        }

        @Override
        public boolean onDown(final MotionEvent e) {
            // Each gesture starts with a new axis. When zoomed it is left null so that onFling
            // picks it from the velocity; otherwise FREE leaves both velocity components alone.
            final boolean zoomed = isZoomed();
            if (zoomed) {
                direction = null;
            } else {
                direction = ScrollDirection.FREE;
            }
            return super.onDown(e);
        }

        @Override
        public boolean onFling(final MotionEvent e1, final MotionEvent e2, float velocityX, float velocityY) {
            // 軸が定まっていなければ速度から判定する。
            if (direction == null) {
                direction = detectDirection(velocityX, velocityY);
            }

            // 検出した軸に固定する。
            if (lockScrollDirection) {
                if (direction == ScrollDirection.HORIZONTAL) {
                    velocityY = 0;
                } else if (direction == ScrollDirection.VERTICAL) {
                    velocityX = 0;
                }
            }

            final PageLayout2 document = currentPage;
            if (!isDocumentValid(document)) {
                return true;
            }

            // ページ遷移中でないか。
            if (animator.isAnimating()) {
                return true;
            }

            // Scrollモード以外
            if (!isScrollMode()) {
                if (document.hitTest2(velocityX, velocityY)) {
                    fling(velocityX, velocityY);
                    return true;
                }
                if (!isFlickEnabled()) {
                    return true;
                }
                if (!isVerticalSwipe(velocityX, velocityY)) {
                    return true;
                }
                // A swipe with a cross-axis speed under a tenth of maxFlingVelocity is swallowed.
                // For example, with maxFlingVelocity 8000, anything under 800 is ignored.
                if (!isPageChangeable()) {
                    //  横スクロールできるページに対して垂直スワイプはスクロールしない。
                    if (Math.abs(velocityX) / maxFlingVelocity < 0.1) {
                        return true;
                    }
                }
                if (isPageChangeable()) {
                    //  縦スクロールできるページに対して水平スワイプはスクロールしない。
                    if (Math.abs(velocityY) / maxFlingVelocity < 0.1) {
                        return true;
                    }
                }
                //  オフセットと速度の向きから移動先のページを決める。
                final float ox = document.getOffsetX();
                final float oy = document.getOffsetY();
                int currentPage = document.getCurrentSheetIndex();
                // With no offset, the velocity sign alone picks the page. For example, on a
                // horizontal, non-reversed layout, velocityX -1200 moves to the next sheet.
                if (ox == 0 && oy == 0) {
                    // オフセットが無ければ速度の向きで以前/以後方向を決める
                    if (isPageChangeable() ? !(velocityY > 0)
                            : document.isReversed() ? velocityX > 0
                            : !(velocityX > 0)) {
                        currentPage++;
                    } else {
                        currentPage--;
                    }
                } else if ((ox > 0 && velocityX > 0) || (oy > 0 && velocityY > 0)) {
                    // An offset and a velocity in the same positive direction mean going back. A
                    // reversed horizontal layout swaps back and forward.
                    if (isPageChangeable() || !document.isReversed()) {
                        currentPage--;
                    } else {
                        currentPage++;
                    }
                } else if ((ox < 0 && velocityX < 0) || (oy < 0 && velocityY < 0)) {
                    if (!isPageChangeable() && document.isReversed()) {
                        currentPage--;
                    } else {
                        currentPage++;
                    }
                }
                // The index is not clamped. Stepping past either end reports progress instead of
                // scrolling.
                if (currentPage >= document.getSheetCount()) {
                    notifyProgressStarted(true);
                    return true;
                }
                if (currentPage < 0) {
                    notifyProgressEnded(true);
                    return true;
                }

                // Zero is used whenever isTransitionEnabled() returns true.
                final int duration = !isTransitionEnabled() ? animationDuration : 0;
                scrollToPage(currentPage, duration);
                return true;
            }

            if (!isVerticalSwipe(velocityX, velocityY)) {
                fling(velocityX, velocityY);
                return true;
            }

            final boolean backward;
            final boolean forward;
            // Paging by page uses the Y axis. A reversed layout flips the sign of X.
            if (isPageChangeable()) {
                backward = velocityY > 0 && canScrollBackward();
                forward = velocityY < 0 && canScrollForward();
            } else if (document.isReversed()) {
                backward = velocityX < 0 && canScrollBackward();
                forward = velocityX > 0 && canScrollForward();
            } else {
                backward = velocityX > 0 && canScrollBackward();
                forward = velocityX < 0 && canScrollForward();
            }

            // Only at a scroll limit is the fling turned into a progress notification. Otherwise
            // it scrolls the content.
            if (backward) {
                notifyProgressEnded(true);
                return true;
            }
            if (forward) {
                notifyProgressStarted(true);
                return true;
            }
            fling(velocityX, velocityY);
            return true;
        }
    }


    public interface DrawingAreaListener {
        void onPagesLoaded(List list);
    }

    public interface TapListener {
        void onSingleTapConfirmed(final MotionEvent event);
        void onDoubleTap(final MotionEvent event);
        void onLongPress(final MotionEvent event);
    }

    private PageLayout2 currentPage;
    private TapListener tapListener;
    private final ScrollAnimator animator;
    private final PageScroller pageAnimator = new PageScroller();
    private int animationDuration = 250;
    private final int maxFlingVelocity;
    private boolean flinging;
    private Runnable pendingAction;
    private ZoomListener zoomListener;

    /** フリング時に検出した軸へ進行方向を固定する。 */
    private boolean lockScrollDirection = false;


}
