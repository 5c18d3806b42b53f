package jp.welvimex.android.chogazo.core;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import java.util.List;

import errors.ErrorCodeException;
import errors.MessageException;
import image.pipeline.Size;
import render.RenderView;

public class PageView extends RenderView {

    private final GestureDetector gestureDetector;
    private final ScaleGestureDetector scaleDetector;

    private enum ScrollDirection {
        FREE,
        HORIZONTAL,
        VERTICAL,
    }

    public enum ViewState {
        LAYOUT,
        ARRANGING,
        READY
    }

    private static class HighlightArea {
        private final PageView.PageStatus page;
        private final RectF bounds;

        HighlightArea(PageView.PageStatus page, RectF bounds) {
            this.page = page;
            this.bounds = bounds;
        }
    }

    private static class FitRequest {
        private final String name;
        private final FitMode fitMode;

        FitRequest(String name, FitMode fitMode) {
            this.name = name;
            this.fitMode = fitMode;
        }
    }

    public enum FitMode {
        FIT_CENTER,
        FIT_WIDTH,
        FIT_HEIGHT
    }

    private class GestureHandler extends GestureDetector.SimpleOnGestureListener {

        private ScrollDirection direction;

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // The direction is decided by the first scroll event that finds it unset, and later
            // events in the gesture keep it.
            if (direction == null) {
                direction = detectDirection(distanceX, distanceY);
            }
            // With the lock on, movement across the detected axis is dropped, while FREE keeps
            // both axes.
            if (lockScrollDirection) {
                if (direction == ScrollDirection.HORIZONTAL) {
                    distanceY = 0f;
                } else if (direction == ScrollDirection.VERTICAL) {
                    distanceX = 0f;
                }
            }

            PageLayout2 layout = currentPage;
            // The event is still consumed while the document is invalid or an animation runs, so
            // the detector does not treat it as unhandled.
            if (!isDocumentValid(layout) || animator.isAnimating()) {
                return true;
            }

            if (isScrollMode()) {
                scrollPages(distanceX, distanceY);
            } else {

                // Scroll an enlarged page, otherwise paginate if possible.
                if (layout.hitTest2(-distanceX, -distanceY)) {
                    layout.scrollTo(layout.getStartPadding() - distanceX, layout.getEndPadding() - distanceY);
                    layout.setSheetActive(false);
                    requestRedraw();
                } else if (isSwipeEnabled() && !isTransitionEnabled()) {
                    // A single step must not carry the page offset across its resting position.
                    final float offset = layout.getScrollOffset();
                    // Vertical distance drives paging when pages change vertically; horizontal
                    // distance drives it otherwise.
                    final float delta = isPageChangeable() ? distanceY : distanceX;
                    final float dist = offset - delta;
                    // A sign flip means this step would pass the resting point, so the step is cut
                    // to the remaining offset. With offset 20 and delta 50, dist is -30, so the
                    // step becomes 20 and the page ends at offset 0.
                    if ((offset > 0 && dist < 0) || (offset < 0 && dist > 0)) {
                        if (isPageChangeable()) {
                            distanceY = offset;
                        } else {
                            distanceX = offset;
                        }
                    }
                    scrollPages(distanceX, distanceY);
                }
            }
            areaChangeNotifier.notifyListChanged();

            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            // The listener is read into a local once, so the check and the call use the same
            // reference even if the field changes in between.
            TapListener l = tapListener;
            if (l == null) {
                return true;
            }
            l.onSingleTapConfirmed(e);
            return true;
        }
    }

    private class ScaleHandler implements ScaleGestureDetector.OnScaleGestureListener {

        private final PointF startFocus;
        private float startZoom;

        private ScaleHandler() {
            startFocus = new PointF();
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            PageLayout2 layout = currentPage;
            if (!isDocumentValid(layout) || !layout.isZoomable() || animator.isAnimating()) {
                return true;
            }

            final float targetScale = layout.getCurrentSheetSize() * detector.getScaleFactor();
            // Pinching further out at the maximum, or further in at 1, is swallowed without
            // touching the layout.
            if (targetScale > maxScale && layout.getCurrentSheetSize() == maxScale) {
                return true;
            }
            if (targetScale < 1 && layout.getCurrentSheetSize() == 1) {
                return true;
            }

            // Keep the scale between 1 and the maximum scale.
            final float scale = clampZoom(targetScale);

            // Scale, scroll and arrangement are updated under the shared layout lock, so other
            // holders of the lock see them change together.
            synchronized (PageLayout2.lock) {

                if (!isScrollMode()) {

                    // The ratio is against the zoom at gesture start, not the previous event. With
                    // startZoom 2 and scale 3, startFocus.x of -100 becomes -150 from the current
                    // focus, so the point under the fingers stays put.
                    final float scaleRatio = scale / startZoom;
                    final float offsetX = startFocus.x * scaleRatio + detector.getFocusX();
                    final float offsetY = startFocus.y * scaleRatio + detector.getFocusY();
                    layout.setSheetScale(scale);
                    layout.scrollTo(offsetX, offsetY);
                    layout.setSheetActive(true);

                } else {

                    float offsetX = layout.getScrollX() - detector.getFocusX();
                    float offsetY = layout.getScrollY() - detector.getFocusY();
                    final float range = layout.computeScrollToRange(offsetX, offsetY);
                    if (isPageChangeable()) {
                        offsetY += range;
                    } else {
                        offsetX = offsetX - range + pageSize.width;
                    }

                    // In scroll mode the ratio is against the current size, so each event applies
                    // only the increment. With offsetX -200 and ratio 1.1, the layout scrolls by
                    // 20.
                    final float scaleRatio = scale / layout.getCurrentSheetSize();
                    layout.setSheetScale(scale);
                    layout.scrollBy(offsetX - offsetX * scaleRatio, offsetY - offsetY * scaleRatio);
                    layout.setSheetsFlag(true);
                }

                layout.arrangeParts();
            }
            requestRedraw();

            areaChangeNotifier.notifyListChanged();
            ZoomListener listener = zoomListener;
            if (listener != null) {
                listener.onPinchScale(getZoomScale());
            }
            return true;
        }

        /**
         * The maximum is applied before the lower bound, so the result is at least 1 even if
         * maxScale is below 1.
         */
        private float clampZoom(float scale) {
            if (scale > maxScale) {
                scale = maxScale;
            }
            if (scale < 1.0f) {
                scale = 1.0f;
            }
            return scale;
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            PageLayout2 layout = currentPage;
            // Returning false keeps the detector from starting a scale, and it may ask again on
            // later events.
            if (!isDocumentValid(layout) || !layout.isZoomable() || layout.isVisibleAt(getCurrentPageIndex()) || animator.isAnimating()) {
                return false;
            }
            if (!isScrollMode()) {
                final float scrollOffset = layout.getScrollOffset();
                // A pinch starts only when the page is within 30 of its resting offset. The
                // leftover offset is then passed as the scroll distance to settle the page before
                // zooming.
                if (scrollOffset > 30 || scrollOffset < -30) {
                    return false;
                }
                scrollPages(scrollOffset, scrollOffset);

                // Only page mode needs the start zoom and focus; scroll mode works from the
                // current values on each event.
                startZoom = layout.getCurrentSheetSize();
                startFocus.set(layout.getStartPadding() - detector.getFocusX(), layout.getEndPadding() - detector.getFocusY());
            }
            ZoomListener listener = zoomListener;
            if (listener != null) {
                listener.onPinchStart(getZoomScale());
            }
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            manipulationNotifier.refresh();
            ZoomListener listener = zoomListener;
            if (listener != null) {
                listener.onZoomEnd(getZoomScale());
            }
        }
    }

    private Size pageSize;
    private PageLayout2 currentPage;
    private SpriteAnimation loadIndicator;
    private BitmapTexture[] errorImages;

    private TapListener tapListener;
    private ZoomListener zoomListener;

    private boolean isReleased;
    private boolean flinging;

    private final PageScroller pageAnimator = new PageScroller();
    private final LinkNotifier areaChangeNotifier = new LinkNotifier();
    private final ScrollStateTracker manipulationNotifier = new ScrollStateTracker();

    private boolean lockScrollDirection = false;
    private float maxScale = 5.0F;
    private int shortInterval = 1000;
    private int longInterval = 5000;
    private final AnimationController animator;
    private final HighlightHandler highlightHandler;

    public enum ProgressionDirection {
        LEFT_TO_RIGHT,      // 左綴じ
        RIGHT_TO_LEFT,      // 右
        TOP_TO_BOTTOM       // 縦読み方式
    }

    public interface TapListener {

        /**
         * Invoked when the single tap is detected.
         */
        void onSingleTapConfirmed(MotionEvent e);

        /**
         * Invoked when the long tap is detected.
         */
        void onLongPress(MotionEvent e);

        /**
         * Invoked when the double tap is detected.
         */
        void onDoubleTap(MotionEvent e);
    }

    public interface ZoomListener {

        void onPinchScale(float scale);

        void onPinchStart(float scale);

        void onZoomEnd(float scale);
    }

    public interface LayoutListener {

        void onPagesLoaded(int pageCount, List pageLabels, boolean showPointer, boolean spreadView);

        void onPageAdded(ProgressionDirection direction, boolean toHead);

        void onPageRemoved(ProgressionDirection direction, boolean fromHead);
    }

    public interface PageDrawListener {

        void onPageRendered(ErrorCodeException error, int finePageIndex);
    }

    public interface DrawingAreaListener {

        void onDrawingAreaChanged(List pages);
    }

    public interface OnStatusListener {

        void onStageChanged(ViewState state);
    }

    /**
     * Decodes one page bitmap at the requested size on a worker and posts it back through the
     * handler.
     */
    private static class PageLoadTask extends WorkerPool.HandlerTask {

        private final ImageLoader dataSource;
        private final String pageKey;
        private final int pageWidth;
        private final int heightPx;
        private final boolean fullSize;

        PageLoadTask(Handler handler, WorkerPool.TaskCallback callback, ImageLoader source, String pageKey, int width, int height, boolean fullSize) {
            super(handler, callback);
            this.dataSource = source;
            this.pageKey = pageKey;
            this.pageWidth = width;
            this.heightPx = height;
            this.fullSize = fullSize;
        }

        @Override
        protected void execute() throws MessageException {
            final ImageLoader.RequestOptions options = new ImageLoader.RequestOptions();
            options.width = pageWidth;
            options.height = heightPx;
            // The aspect ratio is kept only for full-size loads.
            options.keepAspect = fullSize;
            options.directDecode = true;
            postResult(dataSource.getBitmap(pageKey, options, null));
        }
    }
}
