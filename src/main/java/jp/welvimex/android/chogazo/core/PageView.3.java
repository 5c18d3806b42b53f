package jp.welvimex.android.chogazo.core;

import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.OverScroller;
import errors.MessageException;
import java.util.List;
import logging.Logger2;
import render.RenderView;

public class PageView extends RenderView {
    public static final int BACKGROUND_COLOR = Color.rgb(235, 235, 245);

    public enum FitMode {
        FIT_CENTER, FIT_WIDTH, FIT_HEIGHT
    }

    public enum ProgressionDirection {
        LEFT_TO_RIGHT, RIGHT_TO_LEFT, TOP_TO_BOTTOM
    }

    public enum ViewState {
        LAYOUT, ARRANGING, READY
    }

    public interface DrawingAreaListener {
        void onPagesLoaded(List<?> pageRecords);
    }

    /**
     * Loads one page bitmap on loadExecutor and posts the result through the given handler. Aspect
     * is kept only for full-size loads.
     */
    private static class PageLoadTask extends WorkerPool.HandlerTask {
        private final ImageLoader dataSource;
        private final String pageKey;
        private final int pageWidth;
        private final int heightPx;
        private final boolean fullSize;

        PageLoadTask(Handler handler, WorkerPool.TaskCallback listener, ImageLoader dataSource,
                     String pageKey, int pageWidth, int heightPx, boolean fullSize) {
            super(handler, listener);
            this.dataSource = dataSource;
            this.pageKey = pageKey;
            this.pageWidth = pageWidth;
            this.heightPx = heightPx;
            this.fullSize = fullSize;
        }

        @Override
        protected void execute() throws MessageException {
            final ImageLoader.RequestOptions ro = new ImageLoader.RequestOptions();
            ro.width = pageWidth;
            ro.height = heightPx;
            ro.keepAspect = fullSize;
            ro.directDecode = true;
            postResult(dataSource.getBitmap(pageKey, ro, null));
        }
    }

    private final PageScroller pageAnimator = new PageScroller();
    private final ScrollStateTracker manipulationNotifier = new ScrollStateTracker();
    private final WorkerPool loadExecutor = new WorkerPool();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final OverScroller scroller;
    private final GestureDetector gestureDetector;
    private final ScaleGestureDetector scaleDetector;
    private final HighlightHandler fitDispatcher;
    private final ScrollAnimator animator;
    private PageLayout2 currentPage;
    private int backgroundColor = BACKGROUND_COLOR;
    private boolean flinging;
    private boolean isReleased;
    private Runnable pendingAction;
    private boolean isLoading = false;
    private FitMode scaleType = FitMode.FIT_CENTER;
    private boolean isLongPressEnabled = false;
    private int animationDuration = 250;
    private int continuousScrollCacheExtent = 5000;
    private BasePage[] blankPageData;
    private BitmapTexture[] errorImages;

    /**
     * A changeable-page layout always runs top to bottom. Only a spread document runs right to
     * left.
     */
    public ProgressionDirection getProgressionDirection() {
        if (isPageChangeable()) {
            return ProgressionDirection.TOP_TO_BOTTOM;
        }
        PageLayout2 _layout = this.currentPage;
        if (_layout == null) {
            return ProgressionDirection.LEFT_TO_RIGHT;
        }
        if (!_layout.getPageLayouts().isSpread()) {
            return ProgressionDirection.LEFT_TO_RIGHT;
        }
        return ProgressionDirection.RIGHT_TO_LEFT;
    }

    /**
     * In scroll mode the fit is fixed by orientation and page mode, and the stored scaleType is
     * only used outside scroll mode.
     */
    public FitMode getScaleType() {
        if (isScrollMode()) {
            if (isPageChangeable()) {
                return FitMode.FIT_WIDTH;
            }
            if (isLandscape()) {
                return FitMode.FIT_HEIGHT;
            }
            return FitMode.FIT_CENTER;
        }
        return scaleType;
    }

    public int getSlideAnimationDuration() {
        return animationDuration;
    }

    /**
     * 1.0 means no zoom while no document is ready.
     */
    public float getZoomScale() {
        PageLayout2 _layout = this.currentPage;
        if (!isDocumentReady(_layout)) {
            return 1.0F;
        }
        return _layout.getCurrentSheetSize();
    }

    /**
     * The layout is read now, so the runnable carries the document current at post time, even if
     * another is set before it runs.
     */
    void postState(ViewState state) {
        PageLayout2 _layout = this.currentPage;
        mainHandler.post(new StateRunnable(this, _layout, state));
    }

    /**
     * Stops the worker pool before the document is released.
     */
    public void reset() {
        loadExecutor.shutdown();
        releaseDocument();
    }

    public void relayout() {
        PageLayout2 _layout = currentPage;
        if (_layout == null) {
            return;
        }
        // initialize runs before relayout.
        _layout.initialize();
        _layout.relayout(true);
    }

    public void setCurrentPage(String title) {
        PageLayout2 _layout = currentPage;
        if (_layout == null) {
            return;
        }
        _layout.setTitle(title);
        refresh();
    }

    /**
     * The listener is called with null when there is no document, the page is already visible, or
     * it has no key. Otherwise the bitmap comes back later through mainHandler.
     */
    public void loadPageAsync(int pageIndex, int pageWidth, int heightPx, boolean fullSize, WorkerPool.TaskCallback listener) {
        PageLayout2 _layout = currentPage;
        if (_layout == null) {
            listener.accept(null);
            return;
        }
        if (_layout.isVisibleAt(pageIndex)) {
            listener.accept(null);
            return;
        }
        String key = _layout.getItemKey(pageIndex);
        if (key == null) {
            listener.accept(null);
            return;
        }
        PageLoadTask task = new PageLoadTask(mainHandler, listener, _layout.getPageLayouts().getCache(),
                key, pageWidth, heightPx, fullSize);
        this.loadExecutor.submit(task);
    }

    /**
     * Matches by identity, not equals. Returns -1 for a null image, no error images, or no match.
     */
    int indexOfDirection(BitmapTexture errorImage) {
        BitmapTexture[] texArray = this.errorImages;
        if (errorImage == null) {
            return -1;
        }
        if (texArray == null) {
            return -1;
        }
        for (int i = 0; i < texArray.length; i++) {
            if (errorImage == texArray[i]) {
                return i;
            }
        }
        return -1;
    }

    void refresh() {
        if (isScrollFinished()) {
            return;
        }
        redraw();
    }

    /**
     * Scroll mode flings the layout's scroll position and clears flinging. Page mode sets flinging
     * and uses the padding values as start. Bounds go to OverScroller.fling as minX, maxX, minY,
     * maxY, truncated to int.
     */
    void fling(float velocityX, float velocityY) {
        PageLayout2 _layout = currentPage;
        if (!isDocumentReady(_layout)) {
            return;
        }
        if (isScrollMode()) {
            this.flinging = false;
            scroller.fling(
                    (int) _layout.getScrollX(), (int) _layout.getScrollY()
                    , (int) velocityX, (int) velocityY
                    , (int) _layout.computeLowerBound(), (int) _layout.getRemainingSpace()
                    , (int) _layout.computeUpperBound(), (int) _layout.getNoOffset());
            // Schedules the next animation frame so the fling can be stepped.
            postInvalidateOnAnimation();
            return;
        }
        this.flinging = true;
        scroller.fling(
                (int) _layout.getStartPadding(), (int) _layout.getEndPadding()
                , (int) velocityX, (int) velocityY
                , (int) _layout.getFreeWidth(), 0
                , (int) _layout.getMinOffset(), 0);
        postInvalidateOnAnimation();
    }

    void stopFling() {
        if (scroller.isFinished()) {
            return;
        }
        this.scroller.abortAnimation();
    }

    public String getPageTitle(int pageIndex) {
        PageLayout2 _layout = currentPage;
        String title = null;
        if (_layout == null) {
            return null;
        }
        TextSource textSource = _layout.findView(pageIndex);
        if (textSource != null) {
            return textSource.get();
        }
        return title;
    }

    void scrollTo(float x, float y) {
        PageLayout2 _layout = currentPage;
        if (!isDocumentReady(_layout)) {
            return;
        }
        // x and y are passed to scrollBy, so they move the layout by that amount. Sheets are reset
        // afterwards for the new position.
        _layout.scrollBy(x, y);
        _layout.resetSheets();
        redraw();
    }

    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        Logger2.log("%s", event);
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                stopFling();
                break;
            }
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP: {
                pageAnimator.settleOnPage();
                break;
            }
        }
        this.fitDispatcher.onTouchEvent(event);
        scaleDetector.onTouchEvent(event);
        // In scroll mode gestures are handled even while scaling
        if (isScrollMode()) {
            this.gestureDetector.onTouchEvent(event);
            this.manipulationNotifier.onTouchEvent2(event);
            return true;
        }
        if (scaleDetector.isInProgress()) {
            this.manipulationNotifier.onTouchEvent2(event);
            return true;
        }
        this.gestureDetector.onTouchEvent(event);
        this.manipulationNotifier.onTouchEvent2(event);
        return true;
    }

    void cancelLoading() {
        this.animator.cancel();
    }

    public String getPageName(int pageIndex) {
        PageLayout2 _layout = currentPage;
        if (_layout == null) {
            return null;
        }
        return _layout.getItemKey(pageIndex);
    }

    /**
     * If no document is created, the view is still redrawn.
     */
    public void setContentAt(PageLayout pageLayouts, int recordIndex) {
        PageLayout2 newDocument = this.createDocument(pageLayouts);
        if (newDocument == null) {
            redraw();
            return;
        }
        configureDocument(newDocument, recordIndex);
        redraw();
    }

    /**
     * Does not call super, so no OnClickListener is invoked from here.
     */
    @Override
    public boolean performClick() {
        return true;
    }

    public String getPagePath(int pageIndex) {
        PageLayout2 _layouts = this.currentPage;
        if (_layouts == null) {
            return null;
        }
        return _layouts.getItemTag(pageIndex);
    }

    public void setContentByName(PageLayout pageLayouts, String tagOrName) {
        PageLayout2 created = this.createDocument(pageLayouts);
        if (created == null) {
            redraw();
            return;
        }
        // Looks up the name as a tag, then as a label, and falls back to the first record.
        int recordIndex = created.indexOfTag(tagOrName);
        if (recordIndex == -1) {
            recordIndex = created.indexOfLabel(tagOrName);
            if (recordIndex == -1) {
                recordIndex = 0;
            }
        }
        configureDocument(created, recordIndex);
        redraw();
    }

    public int indexOfCfi(String cfi) {
        if (cfi == null) {
            throw new IllegalArgumentException("cfi is null");
        }
        PageLayout2 _layout = this.currentPage;
        if (_layout == null) {
            return -1;
        }
        return _layout.indexOfTag(cfi);
    }

    /**
     * A missing document or a negative page index is ignored silently. With a document, a missing
     * array or an idx past its end throws.
     */
    public void setErrorImage2(int index, int idx) {
        PageLayout2 _layoutt = currentPage;
        if (_layoutt == null) {
            return;
        }
        if (index < 0) {
            return;
        }
        BitmapTexture[] images = errorImages;
        if (images == null) {
            throw new IllegalArgumentException("ErrorImages=null");
        }
        if (idx >= images.length) {
            throw new IllegalArgumentException("ErrorImages.length=" + images.length + ", imageIndex=" + idx);
        }
        _layoutt.dispatchToSheet(index, images[idx]);
        refresh();
    }

    public int indexOfLocation(String location) {
        if (location == null) {
            throw new IllegalArgumentException("location is null");
        }
        PageLayout2 _layout = this.currentPage;
        if (_layout == null) {
            return -1;
        }
        return _layout.indexOfLabel(location);
    }

    /**
     * No-op when both values are unchanged. Values are stored even without a document, and a
     * relayout happens only if one exists.
     */
    public void applyScaleType(boolean isLoading, FitMode type) {
        if (type == null) {
            throw new IllegalArgumentException("scaleType is null");
        }
        if (isLoading == this.isLoading && this.scaleType == type) {
            return;
        }
        this.isLoading = isLoading;
        this.scaleType = type;
        PageLayout2 _layout = this.currentPage;
        if (_layout == null) {
            return;
        }
        _layout.relayout(true);
    }

    @Override
    public void setBackgroundColor(int color) {
        this.backgroundColor = color;
        refresh();
    }

    public void setBlankPageData(BasePage[] blankPageList) {
        this.blankPageData = blankPageList;
    }

    public void setContent(PageLayout pageLayouts) {
        setContentAt(pageLayouts, 0);
    }

    /**
     * Zero is accepted and negative extents throw.
     */
    public void setContinuousScrollNextSheetCacheExtent(int adjacentSheetCacheExtent) {
        if (adjacentSheetCacheExtent < 0) {
            throw new IllegalArgumentException("extent=" + adjacentSheetCacheExtent);
        }
        continuousScrollCacheExtent = adjacentSheetCacheExtent;
    }
}
