package jp.welvimex.android.chogazo.core;

import android.graphics.Bitmap;
import android.view.MotionEvent;
import android.widget.OverScroller;
import java.util.List;
import render.RenderView;

public class PageView extends RenderView {

    private PageLayout pageLayout;
    private SpriteSource loadIndicator;
    private BitmapTexture[] errorImages;

    private TapEventListener tapListener;
    private DrawListener drawListener;
    private DrawingAreaChangedListener areaChangeNotifier;
    private PageManipulationCompleteListener manipulationListener;
    private LayoutChangedListener pageChangeListener;
    private PinchGestureListener zoomListener;
    private AccessScrollListener accessScrollListener;
    private OnStageChangedListener stageListener;

    private boolean notifyScrollFinished;

    private final PageScroller pageAnimator = new PageScroller();
    private final LinkNotifier drawingAreaNotifier = new LinkNotifier();
    private final ManipulationCompleteTracker manipulationNotifier = new ManipulationCompleteTracker();

    private int pageLayoutAreaBackgroundColor = 0;
    private boolean spreadMode = false;
    private boolean verticalScroll = false;
    private boolean gutterEnabled = false;

    private FitMode scaleType = FitMode.FIT_CENTER;
    private LoadMode loadMode = LoadMode.ALL_AT_ONCE;
    private TransitionAnimation pageTransitionAnimation = TransitionAnimation.SLIDE;
    private PageChangingGesture _pageChangingGesture = PageChangingGesture.FLICK_AND_SWIPE;

    private boolean lockScrollDirection = false;
    private int pageGap = 50;
    private float maxScale = 5.0f;
    private boolean isLongPressEnabled = false;
    /**
     * Given in milliseconds, since it is passed straight to OverScroller.startScroll.
     */
    private int animationDuration = 250;
    private int continuousScrollPrevSheetCacheExtent = 1000;
    private int continuousScrollCacheExtent = 5000;

    private final OverScroller scroller;
    private final HighlightHandler linkHighlighter;

    public interface PinchGestureListener {
        void onPinchStart(float scale);

        void onPinchScale(float scale);

        void onZoomEnd(float scale);
    }

    public interface TapEventListener {
        void onDoubleTap(MotionEvent event);

        void onLongPress(MotionEvent event);

        void onSingleTapConfirmed(MotionEvent event);
    }

    public enum LoadMode {
        PER_PART,
        PER_LAYER,
        ALL_AT_ONCE
    }

    public enum FitMode {
        FIT_CENTER,
        FIT_WIDTH,
        FIT_HEIGHT
    }

    public enum TransitionAnimation {
        SLIDE,
        SCROLL,
        NONE
    }

    public enum PageChangingGesture {
        FLICK_AND_SWIPE,
        FLICK,
        SWIPE,
        DISABLE
    }

    public interface LayoutChangedListener {
        void onPagesLoaded(int page, List pages, boolean first, boolean last);

        void onPageAdded(PagePosition position, boolean flag);

        void onPageRemoved(PagePosition position, boolean flag);
    }

    public interface OnStageChangedListener {
        void onStageChanged(ViewerStage stage);
    }

    /**
     * Zero is allowed and negative values throw.
     */
    public void setContinuousScrollPrevSheetCacheExtent(int extent) {
        if (extent < 0) {
            throw new IllegalArgumentException("extent=" + extent);
        }
        this.continuousScrollPrevSheetCacheExtent = extent;
    }

    public void setErrorImage(int resId) {
        setErrorImage(resId, 0);
    }

    /**
     * Passing null clears the error images. An empty array is rejected with an exception.
     */
    public void setErrorImages(Bitmap[] bitmaps) {
        releaseTextures(errorImages);
        if (bitmaps != null) {
            if (bitmaps.length == 0) {
                throw new IllegalArgumentException("length of bitmaps is 0");
            }
            BitmapTexture[] textures = new BitmapTexture[bitmaps.length];
            for (int i = 0; i < bitmaps.length; i++) {
                textures[i] = new BitmapTexture(bitmaps[i]);
            }
            errorImages = textures;
            loadTextures(textures);
            // The error images are reloaded after the new textures are loaded.
            reload();
            return;
        }
        errorImages = null;
        requestRender();
        reload();
    }

    public void setGutterEnabled(boolean gutterEnabled) {
        this.gutterEnabled = gutterEnabled;
        requestRender();
    }

    /**
     * This stores into isLongPressEnabled. Only an actual change invalidates the layout, and with
     * no layout the value is just stored.
     */
    public void setKeepScale(boolean keepScale) {
        if (keepScale == this.isLongPressEnabled) {
            return;
        }
        this.isLongPressEnabled = keepScale;
        PageLayout layout = pageLayout;
        if (layout == null) {
            return;
        }
        layout.invalidateLayout(true);
    }

    public void setLinkRectColor(int color) {
        linkHighlighter.setColor(color);
    }

    public void setLoadIndicator(Bitmap[] bitmaps) {
        setLoadIndicator(bitmaps, 3);
    }

    public void setLockScrollDirection(boolean lockScrollDirection) {
        this.lockScrollDirection = lockScrollDirection;
    }

    /**
     * Values below 1.0 are rejected, and 1.0 itself is accepted.
     */
    public void setMaxScale(float maxScale) {
        if (maxScale < 1.0f) {
            throw new IllegalArgumentException("scale=" + maxScale);
        }
        this.maxScale = maxScale;
    }

    public void setOnAccessScrollListener(AccessScrollListener listener) {
        accessScrollListener = listener;
    }

    public void setOnDrawListener(DrawListener listener) {
        drawListener = listener;
    }

    public void setOnDrawingAreaChangedListener(DrawingAreaChangedListener listener) {
        areaChangeNotifier = listener;
        // Flushed only after the new listener is assigned, so anything delivered goes to it.
        drawingAreaNotifier.flush();
    }

    public void setOnPageChangedListener(LayoutChangedListener listener) {
        pageChangeListener = listener;
    }

    public void setPageChangingGesture(PageChangingGesture gesture) {
        this._pageChangingGesture = gesture;
    }

    public void setPageDrawingStyle(LoadMode loadMode) {
        this.loadMode = loadMode;
        requestRender();
    }

    /**
     * Zero is allowed and negative values throw. An unchanged value returns early, which avoids a
     * layout invalidation.
     */
    public void setPageGap(int pageGap) {
        if (pageGap < 0) {
            throw new IllegalArgumentException("page gap = " + pageGap);
        }
        if (pageGap == this.pageGap) {
            return;
        }
        this.pageGap = pageGap;
        PageLayout layout = pageLayout;
        if (layout == null) {
            return;
        }
        layout.invalidateLayout(true);
    }

    public void setPageLayoutAreaBackgroundColor(int color) {
        pageLayoutAreaBackgroundColor = color;
        requestRender();
    }

    public void setPageManipulationCompleteListener(PageManipulationCompleteListener listener) {
        manipulationListener = listener;
        // Flushed only after the new listener is assigned, so anything delivered goes to it.
        manipulationNotifier.flush();
    }

    /**
     * Null is rejected. An unchanged value skips the layout invalidation.
     */
    public void setPageTransitionAnimation(TransitionAnimation animation) {
        if (animation == null) {
            throw new IllegalArgumentException("animation is null");
        }
        if (animation == this.pageTransitionAnimation) {
            return;
        }
        this.pageTransitionAnimation = animation;
        PageLayout layout = pageLayout;
        if (layout == null) {
            return;
        }
        layout.invalidateLayout(true);
    }

    public void setPageTransitionThreshold(float threshold) {
        pageAnimator.setThreshold(threshold);
    }

    public void setPinchGestureListener(PinchGestureListener listener) {
        zoomListener = listener;
    }

    /**
     * This passes the current spread mode, so only the fit mode changes.
     */
    public void setScaleType(FitMode scaleType) {
        setDisplayMode(spreadMode, scaleType);
    }

    /**
     * Zero is allowed. This duration is shared by paged moves and continuous-scroll moves.
     */
    public void setSlideAnimationDuration(int duration) {
        if (duration < 0) {
            throw new IllegalArgumentException("duration=" + duration);
        }
        this.animationDuration = duration;
    }

    /**
     * This passes the current fit mode, so only the spread mode changes.
     */
    public void setSpreadMode(boolean spreadMode) {
        setDisplayMode(spreadMode, scaleType);
    }

    public void setTapEventListener(TapEventListener listener) {
        tapListener = listener;
    }

    public void setVerticalScroll(boolean verticalScroll) {
        if (this.verticalScroll == verticalScroll) {
            return;
        }
        this.verticalScroll = verticalScroll;
        PageLayout layout = pageLayout;
        if (layout == null) {
            return;
        }
        layout.invalidateLayout(true);
    }

    public void setViewerStageChangeListener(OnStageChangedListener listener) {
        stageListener = listener;
    }

    /**
     * Returns null when there is no layout yet.
     */
    public PageHit getPageAt(float x, float y) {
        PageLayout layout = pageLayout;
        if (layout == null) {
            return null;
        }
        return layout.findPageAt(x, y);
    }

    /**
     * Passing null clears the indicator and requests a redraw. The default interval used by the
     * one-argument overload is 3.
     */
    public void setLoadIndicator(Bitmap[] bitmaps, int interval) {
        releaseTextures(loadIndicator);
        if (bitmaps != null) {
            loadTextures(loadIndicator = new SpriteSource(bitmaps, interval));
            return;
        }
        loadIndicator = null;
        requestRender();
    }

    /**
     * In right-to-left layouts, moving left means going forward. With no layout, the runnable
     * still runs and false is returned.
     */
    public boolean moveLeft(Runnable runnable) {
        PageLayout layout = pageLayout;
        if (layout != null) {
            return movePage(layout.isRightToLeft(), runnable);
        }
        if (runnable != null) {
            runnable.run();
        }
        return false;
    }

    void startScroll(int startX, int startY, int endX, int endY, int duration, boolean notifyScrollFinished) {
        this.notifyScrollFinished = notifyScrollFinished;
        // OverScroller takes a distance, not an end point: scrolling from (100, 0) to (400, 0)
        // passes dx = 300, dy = 0.
        scroller.startScroll(startX, startY, endX - startX, endY - startY, duration);
        // This schedules the next animation frame, which is where the scroller's position gets
        // applied.
        postInvalidateOnAnimation();
    }

    /**
     * Every exit calls finishPageMove, so the runnable runs whether or not the page moves. A move
     * is refused while a scroll is still running, so moves never stack.
     */
    boolean movePage(boolean forward, Runnable runnable) {
        PageLayout layout = pageLayout;
        boolean moved = false;
        if (!isLayoutReady(layout)) {
            finishPageMove(false, runnable);
            return false;
        }
        if (isScrolling()) {
            finishPageMove(false, runnable);
            return false;
        }
        int target = layout.getCurrentPage() + (forward ? 1 : -1);

        if (!isContinuousScroll()) {
            if (target >= layout.getPageCount()) {
                finishPageMove(false, runnable);
                notifyLastPageReached(false);
                return false;
            }
            if (target < 0) {
                finishPageMove(false, runnable);
                notifyFirstPageReached(false);
                return false;
            }
            // A duration of 0 still goes through startScroll, so the page change follows the same
            // path as an animated one.
            int duration = isTransitionAnimationDisabled() ? 0 : this.animationDuration;
            moved = scrollToPage(target, duration);
            if (!moved) {
                finishPageMove(moved, runnable);
                return moved;
            }
            float offset = 0.0f;
            if (!isVerticalMode()) {
                // The new page starts at the far side when moving along the reading direction.
                if (forward != layout.isRightToLeft()) {
                    offset = layout.getMaxOffsetX();
                }
                layout.setOffset(offset, layout.getOffsetY(), true);
            } else {
                float offsetX = layout.getOffsetX();
                if (forward) {
                    offset = layout.getMaxOffsetY();
                }
                layout.setOffset(offsetX, offset, true);
            }
            // The offset is set to an edge first and then clamped, so it ends inside the range
            // allowed for the new page.
            layout.clampOffset(false);
            updateFrame();
            finishPageMove(moved, runnable);
            return moved;
        }

        // Continuous scroll: scroll to the edge of the neighbouring page.
        if (target >= layout.getPageCount()) {
            finishPageMove(false, runnable);
            notifyLastPageReached(false);
            return false;
        }
        // Even when the target index exists, an already reached end of content counts as reaching
        // the last page.
        if (forward && isAtEnd()) {
            finishPageMove(false, runnable);
            notifyLastPageReached(false);
            return false;
        }
        if (target < 0) {
            finishPageMove(false, runnable);
            notifyFirstPageReached(false);
            return false;
        }
        if (!forward && isAtStart()) {
            finishPageMove(false, runnable);
            notifyFirstPageReached(false);
            return false;
        }
        if (!layout.canScrollToPage(target)) {
            finishPageMove(moved, runnable);
            return moved;
        }
        // Only the scrolling axis changes. Vertical mode keeps the current X, and horizontal mode
        // keeps the current Y.
        int startX = (int) layout.getScrollX();
        int startY = (int) layout.getScrollY();
        int endX = (int) (isVerticalMode() ? layout.getScrollX() : layout.getPageEdgeScrollX(target, forward));
        int endY = (int) (isVerticalMode() ? layout.getPageEdgeScrollY(target, forward) : layout.getScrollY());
        // This always uses animationDuration, even when transition animation is disabled. The
        // paged branch is the one that drops the duration to 0.
        startScroll(startX, startY, endX, endY, this.animationDuration, false);
        moved = true;
        finishPageMove(moved, runnable);
        return moved;
    }

    /**
     * This returns true as soon as the scroll starts. It does not wait for the scroll to finish.
     */
    boolean scrollToPage(int page, int duration) {
        PageLayout layout = pageLayout;
        if (!isLayoutReady(layout)) {
            return false;
        }
        startScroll((int) layout.getScrollX(), (int) layout.getScrollY(),
                (int) layout.getPageScrollX(page), (int) layout.getPageScrollY(page), duration, false);
        return true;
    }

    public boolean moveNext(Runnable runnable) {
        return movePage(true, runnable);
    }

    public void zoomTo(float scale, float x, float y, boolean animated) {
        zoomToInternal(scale, x, y, animated, false);
    }

    public boolean movePrevious(Runnable runnable) {
        return movePage(false, runnable);
    }

    /**
     * This mirrors moveLeft: right means forward only when the layout is not right-to-left.
     */
    public boolean moveRight(Runnable runnable) {
        PageLayout layout = pageLayout;
        if (layout != null) {
            return movePage(!layout.isRightToLeft(), runnable);
        }
        if (runnable != null) {
            runnable.run();
        }
        return false;
    }

    public void jumpToPage(int page) {
        PageLayout layout = pageLayout;
        if (layout == null) {
            return;
        }
        // Scrolling and animations are stopped before the page is set, so a running scroll cannot
        // move the view away from the new page.
        abortScroll();
        cancelAnimations();
        layout.setCurrentPage(page);
        // Pending drawing-area notifications from the old position are discarded.
        drawingAreaNotifier.clear();
    }

    public interface AccessScrollListener {
        void onAccessScroll(String destination, boolean x, boolean y);
    }

    public interface DrawListener {
        void onStart();

        void onDrawEnd();
    }

    public interface PageManipulationCompleteListener {
        void onSelected(List pages);

        void onDeselected(List pages);
    }

    public interface DrawingAreaChangedListener {
        void onDrawingAreaChanged(List areas);
    }
}
