/*
 * Shows the pages of a PageLayout2 on a GL-backed RenderView and turns touch input into scrolling,
 * flinging, pinch zoom, taps and page turns. Touch events reach onTouchEvent, which feeds the link
 * highlight, the scale detector, the gesture detector and a tracker that reports when a
 * manipulation ends. Moves become calls on the layout, either directly or through an OverScroller
 * that computeScroll steps each frame. The nested Renderer draws the current layout on every frame
 * and drains actions queued before the GL programs existed. Listener callbacks are posted to the
 * main looper, and most of them first check that the layout they captured is still currentPage, so
 * a content switch drops stale reports.
 */
package jp.welvimex.android.chogazo.core;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.ViewConfiguration;
import android.view.animation.DecelerateInterpolator;
import android.widget.OverScroller;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

import errors.MessageException;
import image.pipeline.Size;
import render.RenderView;
import errors.ErrorCodeException;
import android.graphics.Bitmap;
import android.graphics.RectF;
import render.Painter;
import util001.framework.init.AppStrings;
import render.GlRenderer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import javax.microedition.khronos.egl.EGLConfig;
import android.graphics.PointF;
import app.util3.AppLogger;

/**
 * A scrolling and zooming surface that displays the pages of a {@link PageLayout2}.
 */
public class PageView extends RenderView {

    /**
     * Called by PendingFits with a page name and two flags: whether the requested fit was
     * FIT_WIDTH and whether it was FIT_HEIGHT. FIT_CENTER gives false for both.
     */
    public interface AccessScrollListener {

        void onAccessScroll(String accessIndex, boolean a11yEnabled, boolean a11yFocusable);

    }

    /**
     * Called through VisibilityNotifier on the main looper. onStart fires when the current layout
     * becomes ready to draw, and onDrawEnd fires when it stops being ready. The same state is
     * never reported twice in a row.
     */
    public interface DrawListener {

        void onStart();

        void onDrawEnd();
    }

    /**
     * Called by ScrollStateTracker when a gesture, zoom or listener registration settles, and both
     * methods get the layout's current PageStatus list. onLinksUpdated is used when the scale
     * differs from the last report. onDeselected is used when only the displayed pages differ.
     */
    public interface ManipulationListener {

        void onLinksUpdated(List links);

        void onDeselected(List links);

    }

    public interface DrawingAreaListener {

        /**
         * @param areas the collection of pages visible in the current frame
         */
        void onPagesLoaded(List areas);

    }

    /**
     * Each callback receives getZoomScale at that moment. onPinchStart comes from onScaleBegin,
     * onPinchScale comes after each applied scale step, and onZoomEnd comes from onScaleEnd.
     */
    public interface ZoomListener {

        void onPinchStart(float factor);

        void onPinchScale(float factor);

        void onZoomEnd(float factor);

    }

    /**
     * An interface for receiving callbacks when the user taps in a given way on a view.
     */
    public interface TapListener {

        void onDoubleTap(MotionEvent e);

        void onLongPress(MotionEvent e);

        void onSingleTapConfirmed(MotionEvent e);

    }

    /**
     * Only read in onDrawFrame. With ALL_AT_ONCE the clear colour is always backgroundColor. With
     * the other two modes, loadingBackgroundColor is used while no valid layout is shown, if it is
     * non-zero.
     */
    public enum LoadMode {

        PER_PART,
        PER_LAYER,
        ALL_AT_ONCE

    }

    /**
     * An enumeration containing possible modes for mapping pages to the view.
     */
    public enum FitMode {

        FIT_CENTER,
        FIT_WIDTH,
        FIT_HEIGHT

    }

    /**
     * An enumeration containing possible page transition animations.
     */
    public enum TransitionAnimation {

        SLIDE,
        SCROLL,
        NONE

    }

    /**
     * FLICK_AND_SWIPE and FLICK let onFling turn pages in paged mode, as tested by isFlickEnabled.
     * With SWIPE or DISABLE, onFling still performs flings inside the page but stops before any
     * page turn.
     */
    public enum PageChangingGesture {

        FLICK_AND_SWIPE,
        FLICK,
        SWIPE,
        DISABLE

    }

    /**
     * Job for loadPageAsync: asks the book's ImageLoader for one page bitmap at a requested size.
     * It runs on loadExecutor and reports through the handler and callback given at construction.
     */
    private static class PageLoadTask extends WorkerPool.HandlerTask {

        private final ImageLoader dataSource;

        private final String pageKey;

        private final int pageWidth;

        private final int heightPx;

        private final boolean fullSize;

        PageLoadTask(Handler handler, WorkerPool.TaskCallback callback, ImageLoader dataSource,
                     String key, int width, int heightPx, boolean fullSize) {
            super(handler, callback);
            this.dataSource = dataSource;
            pageKey = key;
            pageWidth = width;
            this.heightPx = heightPx;
            this.fullSize = fullSize;
        }

        /**
         * keepAspect mirrors fullSize, and directDecode is always on. Whatever getBitmap returns
         * goes to postResult. A MessageException from getBitmap leaves execute and is left to the
         * pool.
         */
        @Override
        protected void execute() throws MessageException {
            ImageLoader.RequestOptions options = new ImageLoader.RequestOptions();
            options.width = pageWidth;
            options.height = heightPx;
            options.keepAspect = fullSize;
            options.directDecode = true;
            postResult(dataSource.getBitmap(pageKey, options, null));
        }

    }

    /**
     * onPagesLoaded comes from notifyPageState with the visible indices. onPageAdded and
     * onPageRemoved come from notifyProgressStarted and notifyProgressEnded, passing the current
     * ProgressionDirection and whether the move came from a fling.
     */
    public interface LayoutListener {

        void onPagesLoaded(int currentPage, List pages, boolean stopLoading, boolean deferLoading);

        void onPageAdded(ProgressionDirection starts, boolean deferLoading);

        void onPageRemoved(ProgressionDirection transitions, boolean deferLoading);

    }

    public interface OnStatusListener {

        void onStageChanged(ViewState status);

    }

    /**
     * Values are posted by postState and delivered by notifyStatus only while the layout they were
     * posted for is still currentPage.
     */
    public enum ViewState {

        LAYOUT,
        ARRANGING,
        READY

    }

    /**
     * Default clear colour used for backgroundColor until setBackgroundColor replaces it.
     */
    public static final int BACKGROUND_COLOR = Color.rgb(235, 235, 245);
    /**
     * Surface size in pixels, set in onSurfaceChanged. It stays null until the first surface
     * change, so configureDocument defers sizing the layout until then. The highlight drawing
     * skips its work while it is null.
     */
    private Size pageSize;
    /**
     * The layout being shown. createDocument replaces it and releaseDocument nulls it. Callbacks
     * that capture it compare by identity to ignore a layout that has since been swapped out.
     */
    private PageLayout2 currentPage;
    private SpriteAnimation loadIndicator;
    /**
     * Error textures built by setErrorImages. setErrorImage2 picks one by index, and
     * indexOfDirection finds one by identity.
     */
    private BitmapTexture[] errorImages;
    private BasePage[] blankPageData;
    private TapListener tapListener;
    private DrawListener drawListener;
    private DrawingAreaListener drawingAreaListener;
    private ManipulationListener manipulationListener;
    private LayoutListener pageChangeListener;
    private ZoomListener zoomListener;
    private AccessScrollListener accessScrollListener;
    private OnStatusListener stageListener;
    /**
     * True while the scroller has produced at least one step since its last finish. It lets
     * computeScroll run the end-of-scroll work once.
     */
    private boolean isReleased;
    /**
     * Chooses how computeScroll applies scroller positions. When true, it sets an absolute
     * position for a paged fling; when false, it moves by the difference.
     */
    private boolean flinging;
    /**
     * Runnable stored by runOrDefer when a page move started an animated scroll. runPendingAction
     * runs and clears it when the scroller finishes.
     */
    private Runnable pendingAction;
    private final PageScroller pageAnimator = new PageScroller();
    private final LinkNotifier areaChangeNotifier = new LinkNotifier();
    private final ScrollStateTracker manipulationNotifier = new ScrollStateTracker();
    private final VisibilityNotifier animationHandler = new VisibilityNotifier();
    private final PendingFits layoutState = new PendingFits();
    /**
     * Listeners from addDrawListener. The concurrent set lets notifyDrawListeners iterate while
     * listeners are added, without a ConcurrentModificationException.
     */
    private final Set<PageDrawListener> activeTasks = Collections.newSetFromMap(new ConcurrentHashMap<>());
    private final WorkerPool loadExecutor = new WorkerPool();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Actions offered by runWhenReady before the renderer has GL programs. onSurfaceCreated drains
     * and runs them, and createDocument discards them.
     */
    private final BlockingQueue pendingActions = new LinkedBlockingQueue<>();
    private int backgroundColor = PageView.BACKGROUND_COLOR;
    private int lastPage = 0;
    /**
     * Spread flag: isSpreadMode returns it, setSpreadMode and applyScaleType set it, and
     * isPageFitted requires it.
     */
    private boolean isLoading = false;
    private boolean isFlicking = false;
    private boolean doubleTapZoomable = false;
    private FitMode scaleType = FitMode.FIT_CENTER;
    private LoadMode loadMode = LoadMode.ALL_AT_ONCE;
    private TransitionAnimation pageTransitionAnimation = TransitionAnimation.SLIDE;
    private PageChangingGesture pageChangingGesture = PageChangingGesture.FLICK_AND_SWIPE;
    private boolean lockScrollDirection = false;
    /**
     * Gap between pages in pixels, at least 0. settleOnPage subtracts half of it from the drag
     * distance before comparing it with the threshold.
     */
    private int pageGap = 50;
    private float maxScale = 5.0F;
    private boolean isLongPressEnabled = false;
    private int animationDuration = 250;
    /**
     * Passed to the layout as its lower bound in configureDocument. The value is only read when a
     * document is configured.
     */
    private int continuousScrollPrevSheetCacheExtent = 1000;
    /**
     * Passed to the layout as its upper bound in configureDocument. Changing it later does not
     * touch an existing layout.
     */
    private int continuousScrollCacheExtent = 5000;
    private final Renderer renderer;
    private final OverScroller scroller;
    private final ScrollAnimator animator;
    private final GestureDetector gestureDetector;
    private final ScaleGestureDetector scaleDetector;
    /**
     * Platform maximum fling speed for this display. onFling ignores cross-axis flicks slower than
     * a tenth of it.
     */
    private final int maxFlingVelocity;
    private final HighlightHandler fitDispatcher;

    public PageView(Context context) {
        this(context, null);
    }

    /**
     * Builds the input pipeline and the renderer. The OverScroller uses a decelerating
     * interpolator for animated page moves. The gesture and scale detectors route into the inner
     * handler classes, and the Renderer is registered with the base RenderView.
     */
    public PageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        renderer = new Renderer(context);
        scroller = new OverScroller(context, new DecelerateInterpolator(2.0F));
        animator = new ScrollAnimator(this);
        gestureDetector = new GestureDetector(context, new GestureHandler());
        scaleDetector = new ScaleGestureDetector(context, new ScaleHandler());
        maxFlingVelocity = ViewConfiguration.get(context).getScaledMaximumFlingVelocity();
        fitDispatcher = new HighlightHandler(context);
        setRenderer(renderer);
    }

    /**
     * Applies the view's settings to the layout and starts it; the view size
     * is passed on once it is known.
     */
    private void configureDocument(PageLayout2 layout, int initialPage) {
        // The initial sheet and both cache extents are applied before initialize, so the layout
        // starts with them. The size is set only when a surface already exists. Otherwise
        // onSurfaceChanged supplies it later.
        layout.setTargetSheet(initialPage);
        layout.setLowerBound(continuousScrollPrevSheetCacheExtent);
        layout.setUpperBound(continuousScrollCacheExtent);
        layout.initialize();
        Size size = pageSize;
        if (size == null) {
            return;
        }
        layout.setSize(size.width, size.height);
        layout.relayout(true);
    }

    /**
     * Returns whether the view requires a page change to scroll further
     * backward.
     */
    private boolean canScrollBackward() {
        // The vertical layout compares scrollY with getNoOffset. The horizontal layout compares
        // scrollX with the lower bound when reversed, and with the remaining space otherwise.
        // canScrollForward uses the opposite pairings. Both return false when no enabled layout is
        // set.
        PageLayout2 layout = currentPage;
        if (!isDocumentValid(layout)) {
            return false;
        }
        if (isVertical()) {
            return layout.getScrollY() >= layout.getNoOffset();
        }
        if (layout.isReversed()) {
            return layout.getScrollX() <= layout.computeLowerBound();
        }
        return layout.getScrollX() >= layout.getRemainingSpace();
    }

    /**
     * Returns whether the view requires a page change to scroll further
     * forward.
     */
    private boolean canScrollForward() {
        PageLayout2 layout = currentPage;
        if (!isDocumentValid(layout)) {
            return false;
        }
        if (isVertical()) {
            return layout.getScrollY() <= layout.computeUpperBound();
        }
        if (layout.isReversed()) {
            return layout.getScrollX() >= layout.getRemainingSpace();
        }
        return layout.getScrollX() <= layout.computeLowerBound();
    }

    /**
     * True for FLICK_AND_SWIPE and FLICK. onFling uses it to decide whether a fling that cannot
     * scroll inside the page may turn it.
     */
    private boolean isFlickEnabled() {
        PageChangingGesture gesture = pageChangingGesture;
        return gesture == PageChangingGesture.FLICK_AND_SWIPE || gesture == PageChangingGesture.FLICK;
    }

    /**
     * @return true if no page transition animation is set
     */
    private boolean isTransitionDisabled() {
        return pageTransitionAnimation == TransitionAnimation.NONE;
    }

    /**
     * A layout counts only when it exists and reports layout as enabled. Scroll, fling, zoom and
     * draw paths all bail out otherwise.
     */
    private static boolean isDocumentValid(PageLayout2 layout) {
        return layout != null && layout.isLayoutEnabled();
    }

    private boolean isSwipeEnabled() {
        PageChangingGesture gesture = pageChangingGesture;
        return gesture == PageChangingGesture.FLICK_AND_SWIPE || gesture == PageChangingGesture.SWIPE;
    }

    private static void releaseTextures(CountedBitmap[] textures) {
        CountedBitmap.releaseAll(textures);
    }

    /**
     * Prepares the given textures and triggers a repaint of the view.
     *
     * @param textures the textures to prepare
     */
    private void loadTexturesAndRefresh(CountedBitmap[] textures) {
        // Retains the textures, then asks for a frame. The calling path runs it from the renderer
        // queue through ReleaseTask.
        CountedBitmap.retainAll(textures);
        refresh();
    }

    private void notifyStatus(PageLayout2 layout, ViewState status) {
        OnStatusListener listener = stageListener;
        if (listener == null) {
            return;
        }
        // Reports that were posted for a replaced layout are dropped here.
        if (layout != currentPage) {
            return;
        }
        listener.onStageChanged(status);
    }

    /**
     * Runs the action at once if the renderer is ready, otherwise queues it.
     *
     * @param action the action to run
     */
    public void runWhenReady(Runnable action) {
        // Before the GL programs exist, the action is queued and later run inside
        // onSurfaceCreated. Afterwards it runs synchronously on the caller's thread, so the thread
        // it runs on depends on readiness.
        if (!renderer.isInitialized()) {
            pendingActions.offer(action);
            return;
        }
        action.run();
    }

    /**
     * Null is ignored. Otherwise a ReleaseTask is queued on the renderer, and through
     * dispatchLoadTextures it retains the textures and refreshes.
     */
    private void scheduleTextureLoad(CountedBitmap... textures) {
        if (textures == null) {
            return;
        }
        queueOnRenderer(new ReleaseTask(this, textures));
    }

    /**
     * Forwards to onPageAdded with the current progression direction. movePage calls it when
     * moving before the first sheet. onFling calls it past the last sheet in paged mode and at the
     * forward edge in scroll mode.
     */
    private void notifyProgressStarted(boolean deferred) {
        LayoutListener listener = pageChangeListener;
        if (listener != null) {
            listener.onPageAdded(getProgressionDirection(), deferred);
        }
    }

    /**
     * Forwards to onPageRemoved. movePage calls it past the last sheet. onFling calls it before
     * the first sheet in paged mode and at the backward edge in scroll mode.
     */
    private void notifyProgressEnded(boolean deferred) {
        LayoutListener listener = pageChangeListener;
        if (listener != null) {
            listener.onPageRemoved(getProgressionDirection(), deferred);
        }
    }

    private void runPendingAction() {
        // The field is cleared before the runnable runs, so a runnable that starts another move
        // can store a new pending action without it being wiped. The tracker is then told that the
        // scroll ended.
        Runnable action = pendingAction;
        pendingAction = null;
        if (action != null) {
            action.run();
        }
        manipulationNotifier.onScrollEnd();
    }

    /**
     * Runs the action now, or keeps it as the pending action when deferred.
     */
    private void runOrDefer(boolean deferLoading, Runnable action) {
        // computeScroll runs a deferred action, and passing false runs it at once. Only one action
        // is kept, so a second deferral replaces the first.
        if (action == null) {
            return;
        }
        if (deferLoading) {
            pendingAction = action;
            return;
        }
        action.run();
    }

    /**
     * Pages match when both the page index and the drawing rectangle are equal; RectF.equals
     * compares all four coordinates.
     */
    private static boolean containsPage(List pages, PageStatus target) {
        for (Object item : pages) {
            PageStatus page = (PageStatus) item;
            if (page.getPageIndex() == target.getPageIndex()
                    && page.getDrawingArea().equals(target.getDrawingArea())) {
                return true;
            }
        }
        return false;
    }

    private void scheduleTextureRelease(CountedBitmap... textures) {
        if (textures == null) {
            return;
        }
        // Same null rule as scheduleTextureLoad. A RecycleTask is queued on the renderer to
        // release the textures there.
        queueOnRenderer(new RecycleTask(textures));
    }

    /**
     * Resets the view's state and creates a new layout for the given model.
     *
     * @return the new layout, or null if no model is given
     */
    private PageLayout2 createDocument(PageLayout model) {
        // Stops all motion and clears every cached state tied to the old layout before building a
        // new one. This way queued actions, highlights and last-reported page lists cannot leak
        // into it. A null model leaves currentPage null after releaseDocument, so null is
        // returned.
        stopFling();
        animator.cancel();
        releaseDocument();
        pendingActions.clear();
        fitDispatcher.clearHighlight();
        areaChangeNotifier.reset();
        manipulationNotifier.reset();
        layoutState.clearPending();
        if (model == null) {
            return currentPage;
        }
        // The new layout gets this view and an ExecutorAdapter around it. It is not yet
        // initialized or sized; configureDocument does that.
        currentPage = new PageLayout2(this, model, new ExecutorAdapter(this));
        return currentPage;
    }

    /**
     * Static forwarder to the private releaseTextures.
     */
    public static void dispatchReleaseTextures(CountedBitmap[] textures) {
        releaseTextures(textures);
    }

    /**
     * Static forwarder that keeps the layout-identity check in notifyStatus.
     */
    public static void dispatchStatus(PageView view, PageLayout2 layout, ViewState status) {
        view.notifyStatus(layout, status);
    }

    private void releaseDocument() {
        PageLayout2 document = currentPage;
        if (document != null) {
            // Suspended before release, then the field is cleared so later callbacks see no
            // layout.
            document.suspend();
            document.release();
        }
        currentPage = null;
    }

    /**
     * Static forwarder to loadTexturesAndRefresh.
     */
    public static void dispatchLoadTextures(PageView view, CountedBitmap[] textures) {
        view.loadTexturesAndRefresh(textures);
    }

    /**
     * @return true if both lists hold the same pages in the same order
     */
    private static boolean pagesEqual(List pages, List others) {
        // Both lists must be non-null. Example: two lists of one page with index 4 and equal
        // rectangles compare equal, and a differing rectangle on either makes them differ.
        if (pages.size() != others.size()) {
            return false;
        }
        int size = pages.size();
        for (int i = 0; i < size; i++) {
            PageStatus page = (PageStatus) pages.get(i);
            PageStatus other = (PageStatus) others.get(i);
            if (page.getPageIndex() != other.getPageIndex()) {
                return false;
            }
            if (!page.getDrawingArea().equals(other.getDrawingArea())) {
                return false;
            }
        }
        return true;
    }

    /** Listener notified by {@link PageView#notifyDrawListeners(ErrorCodeException, int)}. */
    public static interface PageDrawListener
    {
        /**
         * Called with the error, possibly null, and the page index for each registered listener.
         */
        public void onPageRendered(final ErrorCodeException e, final int page);
    }
    /**
     * Runs the given action once the view is ready, posting it again until then.
     * @param r - The action
     */
    private void runWhenReady2(final Runnable r)
    {
        // Re-posts itself until the renderer is initialized, so the action runs exactly once, on the first
        // check that finds the view ready. If the view is already ready, it runs synchronously on
        // the caller's thread.
        if (!renderer.isInitialized())
        {
            mainHandler.post(() -> runWhenReady2(r));
            return;
        }
        r.run();
    }
    /**
     * Clamps the target scale to the range from 1 to maxScale before animating. For example, 7
     * with the default maximum of 5 becomes 5, and 0.5 becomes 1. Unless removeMapping is set,
     * nothing happens while the layout reports the current index as visible. recenterIfNeeded
     * passes true to get past this check.
     */
    private void animateScale(final float focusX, final float focusY, final float scale, final boolean animate,
                              final boolean removeMapping)
    {
        final PageLayout2 pager = currentPage;

        if (!removeMapping && pager != null && pager.isVisibleAt(getCurrentPageIndex()))
        {
            return;
        }

        float temp_scale = scale;

        if (scale < 1.0f)
        {
            temp_scale = 1.0f;
        }
        else if (scale > maxScale)
        {
            temp_scale = maxScale;
        }
        animator.startAnimation(
                focusX,
                focusY,
                temp_scale, animate);
    }
    /**
     * Returns null when no layout is set. Otherwise the layout's hit test at the view coordinates
     * decides.
     */
    public ImageMap.MapHit findAreaAt(final float x, final float y)
    {
        return currentPage != null ? currentPage.hitTest(x, y) : null;
    }
    /**
     * @return {@code True} when a pager exists and it is not busy, {@code false} otherwise.
     */
    public boolean isAtEdge()
    {
        return currentPage != null && !currentPage.isBusy();
    }
    /**
     * Checks whether a scroll or a scale animation is still running.
     */
    public boolean isScrollFinished()
    {
        // True while the scroller is still moving or the scale animator is running. movePage and
        // refresh rely on this meaning.
        return !scroller.isFinished() ||
            animator.isAnimating();
    }
    /**
     * Checks whether page is in scrolling mode or not.
     * @return {@code True} if scrolling mode, {@code false} otherwise.
     */
    boolean isScrollMode()
    {
        // SCROLL is continuous scrolling. SLIDE and NONE are the paged modes, and they differ only
        // in the animation duration.
        return pageTransitionAnimation.equals(TransitionAnimation.SCROLL);
    }
    public boolean isDoubleTapZoomable()
    {
        return gutterEnabled;
    }
    public boolean areLinksVisible()
    {
        return isLongPressEnabled;
    }
    /**
     * Returns whether width is greater than height, i.e. landscape.
     * @return {@code True} if landscape, {@code false} otherwise.
     */
    boolean isLandscape()
    {
        // A square view counts as portrait.
        final int width = getWidth();
        final int height = getHeight();
        return width > height;
    }
    /**
     * Is the scaling pending
     * @return If true the page is currently being scaled
     */
    public boolean isScaling()
    {
        return scaleDetector.isInProgress();
    }
    /**
     * Checks whether page is fitted to the view according to its current status.
     * @return {@code True} if fitted, {@code false} otherwise.
     */
    public boolean isPageFitted()
    {
        // Requires the spread flag and a fit mode other than FIT_WIDTH. In scroll mode it also
        // requires a horizontal, landscape view.
        return isLoading && scaleType != FitMode.FIT_WIDTH
                && (!isScrollMode() || (!isPageChangeable() && isLandscape()));
    }
    public boolean isPageChangeable()
    {
        return verticalScroll;
    }
    /**
     * Compares the covered distances along both axes.
     * @param diffX - finger distance covered on x
     * @param diffY - finger distance covered on y
     * @return {@code x > y}, or {@code x < y} when pages are changeable
     */
    boolean isVerticalSwipe(final float diffX, final float diffY)
    {
        // Example with pages not changeable vertically: diffX 30 and diffY 10 give true; with
        // vertical changing the same values give false.
        final float x = Math.abs(diffX);
        final float y = Math.abs(diffY);
        return !isPageChangeable() ?
                x > y : x < y;
    }
    /**
     * Gets whether page is zoomed or not.
     * @return {@code True} if page is zoomed, {@code false} otherwise.
     */
    public boolean isZoomed()
    {
        final PageLayout2 page = currentPage;
        if (!isDocumentValid(page))
        {
            return false;
        }

        // Exact comparison with 1. onScale clamps to exactly 1.0 at the lower limit, so a pinch
        // back to the minimum counts as not zoomed.
        final float s = page.getScale();
        return s != 1.0f;
    }
    void showPageStatus(final String pageId, final FitMode item)
    {
        // The fit is dispatched at once if the page is current, or kept until notifyPageState
        // finds it current.
        layoutState.queueFit(pageId, item);
    }
    /** Sends the event to all listeners. */
    void notifyDrawListeners(final ErrorCodeException e, final int page)
    {
        for (final PageDrawListener listener : activeTasks)
        {
            listener.onPageRendered(e, page);
        }
    }
    void notifyPageState()
    {
        // The listener gets the current index, the visible indices, and two flags: whether index 0
        // is visible and whether the last index is visible. A fit waiting for the current page's
        // tag is dispatched afterwards.
        final PageLayout2 page = currentPage;
        final LayoutListener listener = pageChangeListener;
        if (page != null && listener != null)
        {
            final List<Integer> pageNumbers = page.getVisibleIndices();
            listener.onPagesLoaded(getCurrentPageIndex(), pageNumbers, pageNumbers.contains(0), pageNumbers.contains(page.getPageCount() - 1));
            final String pageId = page.getItemTag(getCurrentPageIndex());
            if (pageId != null)
            {
                layoutState.dispatchPendingFit(pageId);
            }
        }
    }
    /**
     * Called by the view system during animation. Each call moves the layout to the scroller's
     * next position, lays out, asks for a frame and another animation callback, and reports a
     * change of displayed pages.
     */
    @Override
    public final void computeScroll()
    {
        final PageLayout2 page = currentPage;
        if (!isDocumentValid(page))
        {
            return;
        }

        // OverScroller.computeScrollOffset returns false once the motion is done. isReleased makes
        // runPendingAction, which runs the deferred runnable and notifies the end of the scroll,
        // fire only on the first call after a scroll, not on every later call.
        if (!scroller.computeScrollOffset())
        {
            if (!isReleased)
            {
                return;
            }

            isReleased = false;

            runPendingAction();
            return;
        }

        isReleased = true;
        // Paged flings from fling() run the scroller in the layout's padding coordinates, so the
        // position is applied absolutely.
        if (flinging)
        {
            page.scrollTo(scroller.getCurrX(), scroller.getCurrY(), true);
            page.layoutLines(false);
            requestRender();
            postInvalidateOnAnimation();
            areaChangeNotifier.notifyListChanged();
            return;
        }

        // Other scrolls apply the difference between the layout's and the scroller's positions.
        // For example, a layout at x 100 and a scroller at x 80 pass 20 to scrollBy.
        page.scrollBy(page.getScrollX() - scroller.getCurrX(),
                page.getScrollY() - scroller.getCurrY());

        page.layoutLines(false);
        requestRender();
        postInvalidateOnAnimation();
        areaChangeNotifier.notifyListChanged();
    }
    /**
     * Registers a listener notified by {@link #notifyDrawListeners(ErrorCodeException, int)}.
     * @param listener The listener
     */
    public void addDrawListener(final PageDrawListener listener)
    {
        // Set semantics: adding the same listener twice keeps one entry.
        activeTasks.add(listener);
    }
    /**
     * Updates the page index of the transition animation.
     * @param x - The x speed
     * @param y - The y speed
     */
    void cancelTransition(final float x, final float y)
    {
        // Both arguments are ignored. In paged mode, with no offset, the current page index is
        // recorded as the start page used by settleOnPage.
        pageAnimator.updatePageIndex();
    }
    /**
     * Updates the fling index of the transition animation.
     */
    void startTransition()
    {
        // Records the layout's current index as the start page regardless of mode or offset.
        pageAnimator.updateFlingIndex();
    }
    /**
     * Notifies the drawing area change, and the manipulation end when {@code stopped} is set.
     */
    void finishManipulation(final boolean stopped)
    {
        // The drawing-area report always happens. When stopped is true, the tracker is also asked
        // to report, which it skips while a finger is down or the zoom animator runs.
        areaChangeNotifier.notifyListChanged();
        if (stopped)
        {
            manipulationNotifier.onScrollStart();
        }
    }
    /**
     * Starts the page load for the current pages.
     */
    public void loadCurrentPages()
    {
        // Returns silently without a layout. Each visible index goes through loadPage.
        final List<Integer> indexes = getCurrentPageIndexes();
        if (indexes == null)
        {
            return;
        }
        for (final int index : indexes)
        {
            loadPage(index);
        }
    }
    /**
     * Loads again the shown page that has the name; all shown pages when the name is null.
     */
    public void reloadPage(final String name)
    {
        if (name == null)
        {
            loadCurrentPages();
            return;
        }
        // Pages are matched by their item key as returned by getPageName.
        final List<Integer> indexes = getCurrentPageIndexes();
        if (indexes == null)
        {
            return;
        }
        for (final int index : indexes)
        {
            if (name.equals(getPageName(index)))
            {
                loadPage(index);
            }
        }
    }

    /**
     * Whether a book is set and the renderer is ready to show it.
     */
    public boolean isContentReady()
    {
        // Both a layout and GL programs must exist.
        return currentPage != null && renderer.isInitialized();
    }

    public void loadPage(final int index)
    {
        final PageLayout2 page = currentPage;
           if (page == null)
           {
               return;
           }

        // Negative indices are ignored. Otherwise the page's content slot is set to null and a
        // frame is requested through refresh.
        if (index >= 0)
        {
            page.setPageContent(index, null);
            refresh();
        }
    }
    public BasePage[] getBlankPageData()
    {
        return blankPageData;
    }
    public PageLayout getBook()
    {
        // Returns the model the layout was built from, or null without a layout.
        return currentPage != null ? currentPage.getPageLayouts() : null;

    }
    /**
     * Returns the list of indexes of the pages connected to this page.
     * @return The list of indexes.
     */
    public List<Integer> getConnectedPageIndexes()
    {
        return currentPage != null ? currentPage.getSpanIndices() : null;
    }
    public int getContinuousScrollNextSheetCacheExtent()
    {
        return continuousScrollCacheExtent;
    }
    public int getContinuousScrollPrevSheetCacheExtent()
    {
        return continuousScrollPrevSheetCacheExtent;
    }
    /**
     * Returns the index of the page currently displayed.
     * @return The page index, or 0 without pager.
     */
    public int getCurrentPageIndex()
    {
        // Falls back to 0 without a layout, which cannot be told apart from the first page.
        return currentPage != null ? currentPage.getOffset() : 0;
    }
    
    /**
     * Returns the indexes of the pages currently displayed.
     * @return The list of indexes.
     */
    public List<Integer> getCurrentPageIndexes()
    {
        return currentPage != null ? currentPage.getVisibleIndices() : null;
    }
    
    public List<PageStatus> getCurrentPageStatuses()
    {
        return currentPage != null ? currentPage.getItemViews() : null;
    }
    public int getLinkRectColor()
    {
        return fitDispatcher.getColor();
    }
    WorkerPool getLoadExecutor()
    {
        return loadExecutor;
    }
    SpriteAnimation getLoadIndicator()
    {
        return loadIndicator;
    }
    public boolean getLockScrollDirection()
    {
        return lockScrollDirection;
    }
    public float getMaxScale()
    {
        return maxScale;
    }
    LinkNotifier getOnDrawingAreaChangedNotifier()
    {
        return areaChangeNotifier;
    }
    public PageChangingGesture getPageChangingGesture()
    {
        return pageChangingGesture;
    }
    /**
     * Returns the number of page in the book.
     * @return The number of pages.
     */
    public int getPageCount()
    {
        return currentPage != null ? currentPage.getPageCount() : 0;
    }
    
    /**
     * Returns the number of non-blank pages of the book.
     */
    public int getPageCountWithoutBlankPage()
    {
        // The count comes from the layout's getUnloadedCount.
        return currentPage != null ? currentPage.getUnloadedCount() : 0;
    }
    public LoadMode getPageDrawingStyle()
    {
        return loadMode;
    }
    public int getPageGap()
    {
        return pageGap;
    }
    public int getPageLayoutAreaBackgroundColor()
    {
        return pageLayoutAreaBackgroundColor;
    }
    
    ScrollStateTracker getPageManipulationCompleteNotifier()
    {
        return manipulationNotifier;
    }
    /**
     * Gets the pages transition animation.
     * @return Transition animation.
     */
    public TransitionAnimation getPageTransitionAnimation()
    {
        return pageTransitionAnimation;
    }
    
    public float getPageTransitionThreshold()
    {
        // The threshold is stored in PageScroller, 0.5 by default.
        return pageAnimator.getScale();
    }
    
    PageLayout2 getPager()
    {
        return currentPage;
    }
    public enum ProgressionDirection {
        LEFT_TO_RIGHT,      // 左綴じ
        RIGHT_TO_LEFT,      // 右
        TOP_TO_BOTTOM       // 縦読み方式
    }
    /**
     * The vertical mode is checked first and wins. Horizontal layouts read right to left only when
     * the model reports a spread. A missing layout defaults to left to right.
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
    public FitMode getScaleType() {
        // Scroll mode ignores scaleType: vertical gives FIT_WIDTH, horizontal landscape gives
        // FIT_HEIGHT, and horizontal portrait gives FIT_CENTER. Paged modes return the stored
        // scaleType.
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
    public float getZoomScale() {
        // 1 is returned when no enabled layout exists, matching the unzoomed scale.
        PageLayout2 _layout = this.currentPage;
        if (!isDocumentValid(_layout)) {
            return 1.0F;
        }
        return _layout.getScale();
    }
    void postState(ViewState state) {
        // The layout is captured now, so notifyStatus can drop the report if the content changed
        // before it runs on the main looper.
        PageLayout2 _layout = this.currentPage;
        mainHandler.post(new StateRunnable(this, _layout, state));
    }
    public void reset() {
        // The loader pool is shut down before the layout is released.
        loadExecutor.shutdown();
        releaseDocument();
    }
    public void relayout() {
        PageLayout2 _layout = currentPage;
        if (_layout == null) {
            return;
        }
        // Re-runs the layout's initialization and a full relayout, for example after settings it
        // depends on have changed.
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
     * The listener always gets an answer. Null comes synchronously when no layout is set, the
     * layout reports the page as visible, or the page has no key. Otherwise the bitmap comes from
     * a PageLoadTask on loadExecutor, reported through the main-thread handler.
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
    int indexOfDirection(BitmapTexture errorImage) {
        // The search is by reference, not by bitmap content. -1 covers a null argument, an unset
        // array and a texture that is not in it.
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
        // Skips the frame request while a scroll or scale animation is running; those paths
        // request frames themselves.
        if (isScrollFinished()) {
            return;
        }
        requestRender();
    }
    void fling(float velocityX, float velocityY) {
        PageLayout2 _layout = currentPage;
        if (!isDocumentValid(_layout)) {
            return;
        }
        // Argument order for OverScroller.fling is start x and y, velocity x and y, then min x,
        // max x, min y, max y. In scroll mode the bounds are the layout's lower bound and
        // remaining space horizontally, and its upper bound and no-offset value vertically.
        if (isScrollMode()) {
            this.flinging = false;
            scroller.fling(
                    (int) _layout.getScrollX(), (int) _layout.getScrollY()
                    , (int) velocityX, (int) velocityY
                    , (int) _layout.computeLowerBound(), (int) _layout.getRemainingSpace()
                    , (int) _layout.computeUpperBound(), (int) _layout.getNoOffset());
            postInvalidateOnAnimation();
            return;
        }
        // Paged mode flings over the layout's padding values, from getFreeWidth to 0 horizontally
        // and from getMinOffset to 0 vertically. computeScroll then applies them absolutely.
        this.flinging = true;
        scroller.fling(
                (int) _layout.getStartPadding(), (int) _layout.getEndPadding()
                , (int) velocityX, (int) velocityY
                , (int) _layout.getFreeWidth(), 0
                , (int) _layout.getMinOffset(), 0);
        postInvalidateOnAnimation();
    }
    void stopFling() {
        // Only a running scroller is aborted. Aborting jumps it to its final position, and the
        // next computeScroll then sees it finished.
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
        // A page without a text source yields null.
        TextSource textSource = _layout.findView(pageIndex);
        if (textSource != null) {
            return textSource.get();
        }
        return title;
    }
    /**
     * Moves the layout by the given amounts with scrollBy rather than to a position. onScroll
     * passes the finger's distance since the last event.
     */
    void scrollTo(float x, float y) {
        PageLayout2 _layout = currentPage;
        if (!isDocumentValid(_layout)) {
            return;
        }
        _layout.scrollBy(x, y);
        _layout.layoutLines(false);
        requestRender();
    }
    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        AppLogger.logInfo("%s", event);
        // A new touch stops any fling at once. Lifting or cancelling snaps a paged layout to the
        // nearest page through settleOnPage.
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
        // The highlight sees every event so a pressed link can be outlined and cleared.
        this.fitDispatcher.onTouch(event);
        scaleDetector.onTouchEvent(event);
        // In scroll mode gestures are handled even while scaling
        if (isScrollMode()) {
            this.gestureDetector.onTouchEvent(event);
            this.manipulationNotifier.onTouchEvent(event);
            return true;
        }
        // In paged modes the gesture detector is skipped while a pinch runs, so drags and flings
        // do not fight the zoom. The tracker still sees the events so its pressed state stays
        // correct.
        if (scaleDetector.isInProgress()) {
            this.manipulationNotifier.onTouchEvent(event);
            return true;
        }
        this.gestureDetector.onTouchEvent(event);
        this.manipulationNotifier.onTouchEvent(event);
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
    public void setContentAt(PageLayout pageLayouts, int recordIndex) {
        // A null model leaves the view empty; a frame is still requested so the cleared state is
        // drawn.
        PageLayout2 newDocument = this.createDocument(pageLayouts);
        if (newDocument == null) {
            requestRender();
            return;
        }
        configureDocument(newDocument, recordIndex);
        requestRender();
    }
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
            requestRender();
            return;
        }
        // The lookup tries the name as a tag first, then as a label, and falls back to the first
        // sheet when neither matches.
        int recordIndex = created.indexOfTag(tagOrName);
        if (recordIndex == -1) {
            recordIndex = created.indexOfLabel(tagOrName);
            if (recordIndex == -1) {
                recordIndex = 0;
            }
        }
        configureDocument(created, recordIndex);
        requestRender();
    }
    public int indexOfCfi(String cfi) {
        if (cfi == null) {
            // A null argument throws, while a missing layout gives -1.
            throw new IllegalArgumentException("cfi is null");
        }
        PageLayout2 _layout = this.currentPage;
        if (_layout == null) {
            return -1;
        }
        return _layout.indexOfTag(cfi);
    }
    public void setErrorImage2(int index, int idx) {
        PageLayout2 _layoutt = currentPage;
        if (_layoutt == null) {
            return;
        }
        // Without a layout or with a negative page index, nothing happens. An unset array or an
        // index past its end throws.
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
        // The chosen texture becomes the page's content, and a frame is requested.
        _layoutt.setPageContent(index, images[idx]);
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
     * Nothing changes, and no relayout happens, when both values match the current ones. A null
     * type throws before any state is touched.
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
        // Same as setContentAt with sheet 0.
        setContentAt(pageLayouts, 0);
    }
    public void setContinuousScrollNextSheetCacheExtent(int adjacentSheetCacheExtent) {
        // Negative extents throw, and zero is accepted.
        if (adjacentSheetCacheExtent < 0) {
            throw new IllegalArgumentException("extent=" + adjacentSheetCacheExtent);
        }
        continuousScrollCacheExtent = adjacentSheetCacheExtent;
    }
    private boolean notifyScrollFinished;
    private int pageLayoutAreaBackgroundColor = 0;
    private boolean spreadMode = false;
    private boolean verticalScroll = false;
    private boolean gutterEnabled = false;
    public void setContinuousScrollPrevSheetCacheExtent(int extent) {
        if (extent < 0) {
            throw new IllegalArgumentException("extent=" + extent);
        }
        this.continuousScrollPrevSheetCacheExtent = extent;
    }
    public void setErrorImage(int resId) {
        // Passes the argument as a page index together with error image 0 to setErrorImage2.
        setErrorImage2(resId, 0);
    }
    public void setErrorImages(Bitmap[] bitmaps) {
        // Release of the old textures is queued first, so replacing or clearing the images never
        // keeps the previous set alive on the renderer.
        scheduleTextureRelease(errorImages);
        if (bitmaps != null) {
            // An empty array throws, while null clears the images. Each bitmap is wrapped in its
            // own BitmapTexture and queued for loading.
            if (bitmaps.length == 0) {
                throw new IllegalArgumentException("length of bitmaps is 0");
            }
            BitmapTexture[] textures = new BitmapTexture[bitmaps.length];
            for (int i = 0; i < bitmaps.length; i++) {
                textures[i] = new BitmapTexture(bitmaps[i]);
            }
            errorImages = textures;
            scheduleTextureLoad(textures);
            requestRender();
            return;
        }
        errorImages = null;
        requestRender();
        requestRender();
    }
    public void setGutterEnabled(boolean gutterEnabled) {
        this.gutterEnabled = gutterEnabled;
        requestRender();
    }
    public void setKeepScale(boolean keepScale) {
        // An unchanged value returns early, so no relayout happens. A change relayouts the layout
        // if one exists.
        if (keepScale == this.isLongPressEnabled) {
            return;
        }
        this.isLongPressEnabled = keepScale;
        PageLayout2 layout = currentPage;
        if (layout == null) {
            return;
        }
        layout.relayout(true);
    }
    public void setLinkRectColor(int color) {
        // A colour of 0 makes HighlightHandler.draw skip the outline.
        fitDispatcher.setColor(color);
    }
    public void setLoadIndicator(Bitmap[] bitmaps) {
        // Uses 3 as the animation interval.
        setLoadIndicator(bitmaps, 3);
    }
    public void setLockScrollDirection(boolean lockScrollDirection) {
        this.lockScrollDirection = lockScrollDirection;
    }
    public void setMaxScale(float maxScale) {
        // Values below 1 throw; 1 disables zooming in.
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
    public void setOnDrawingAreaChangedListener(DrawingAreaListener listener) {
        drawingAreaListener = listener;
        // Reports the current pages right away if they differ from the last report. After an
        // unchanged report the new listener hears nothing until the pages change.
        areaChangeNotifier.notifyListChanged();
    }
    public void setOnPageChangedListener(LayoutListener listener) {
        pageChangeListener = listener;
    }
    public void setPageChangingGesture(PageChangingGesture gesture) {
        this.pageChangingGesture = gesture;
    }
    public void setPageDrawingStyle(LoadMode loadMode) {
        this.loadMode = loadMode;
        requestRender();
    }
    public void setPageGap(int pageGap) {
        if (pageGap < 0) {
            throw new IllegalArgumentException("page gap = " + pageGap);
        }
        if (pageGap == this.pageGap) {
            return;
        }
        this.pageGap = pageGap;
        PageLayout2 layout = currentPage;
        if (layout == null) {
            return;
        }
        layout.relayout(true);
    }
    public void setPageLayoutAreaBackgroundColor(int color) {
        pageLayoutAreaBackgroundColor = color;
        requestRender();
    }
    public void setPageManipulationCompleteListener(ManipulationListener listener) {
        manipulationListener = listener;
        // Runs the end-of-scroll path, which may recenter a zoomed current page and reports to the
        // new listener. It does nothing while a finger is down or the zoom animator runs.
        manipulationNotifier.onScrollEnd();
    }
    public void setPageTransitionAnimation(TransitionAnimation animation) {
        // Null throws. The same value returns early, and a change relayouts the existing layout.
        if (animation == null) {
            throw new IllegalArgumentException("animation is null");
        }
        if (animation == this.pageTransitionAnimation) {
            return;
        }
        this.pageTransitionAnimation = animation;
        PageLayout2 layout = currentPage;
        if (layout == null) {
            return;
        }
        layout.relayout(true);
    }
    public void setPageTransitionThreshold(float threshold) {
        pageAnimator.setScale(threshold);
    }
    public void setPinchGestureListener(ZoomListener listener) {
        zoomListener = listener;
    }
    public void setScaleType(FitMode scaleType) {
        applyScaleType(isLoading, scaleType);
    }
    public void setSlideAnimationDuration(int duration) {
        // Negative durations throw. Zero makes page moves jump without animation.
        if (duration < 0) {
            throw new IllegalArgumentException("duration=" + duration);
        }
        this.animationDuration = duration;
    }
    public boolean isVertical() {
        return verticalScroll;
    }

    public boolean isSpreadMode() {
        // Returns the spread flag set through setSpreadMode and applyScaleType.
        return isLoading;
    }

    /**
     * Runs the command on the render thread, where the tiles' textures are uploaded.
     */
    static void runAfterLayout(PageView view, Runnable command) {
        view.queueOnRenderer(command);
    }

    public void setSpreadMode(boolean spreadMode) {
        // Keeps the current scale type and only changes the spread flag.
        applyScaleType(spreadMode, scaleType);
    }
    public void setTapEventListener(TapListener listener) {
        tapListener = listener;
    }
    public void setVerticalScroll(boolean verticalScroll) {
        // Unchanged values skip the relayout.
        if (this.verticalScroll == verticalScroll) {
            return;
        }
        this.verticalScroll = verticalScroll;
        PageLayout2 layout = currentPage;
        if (layout == null) {
            return;
        }
        layout.relayout(true);
    }
    public void setViewerStageChangeListener(OnStatusListener listener) {
        stageListener = listener;
    }
    public PageStatus getPageAt(float x, float y) {
        PageLayout2 layout = currentPage;
        if (layout == null) {
            return null;
        }
        // Returns null without a layout or when no page is at that point.
        return layout.findPartAt(x, y);
    }
    public void setLoadIndicator(Bitmap[] bitmaps, int interval) {
        // Release of the old indicator is queued first. A new one is queued for loading, which
        // refreshes once it is loaded. Null clears it and asks for a frame.
        scheduleTextureRelease(loadIndicator);
        if (bitmaps != null) {
            scheduleTextureLoad(loadIndicator = new SpriteAnimation(bitmaps, interval));
            return;
        }
        loadIndicator = null;
        requestRender();
    }
    public boolean moveLeft(Runnable runnable) {
        PageLayout2 layout = currentPage;
        if (layout != null) {
            // Left is backward for a normal layout and forward for a reversed one. Without a
            // layout the runnable runs at once and false is returned.
            return movePage(layout.isReversed(), runnable);
        }
        if (runnable != null) {
            runnable.run();
        }
        return false;
    }
    void startScroll(int startX, int startY, int endX, int endY, int duration, boolean notifyScrollFinished) {
        // OverScroller.startScroll takes deltas, so the end point is turned into a distance. For
        // example, a start of 0 and an end of 1080 give a dx of 1080.
        this.notifyScrollFinished = notifyScrollFinished;
        this.flinging = false;
        scroller.startScroll(startX, startY, endX - startX, endY - startY, duration);
        postInvalidateOnAnimation();
    }
    boolean movePage(boolean forward, Runnable runnable) {
        PageLayout2 layout = currentPage;
        boolean moved = false;
        if (!isDocumentValid(layout)) {
            // Every refusal runs the runnable at once, and only a started move defers it.
            runOrDefer(false, runnable);
            return false;
        }
        // isScrollFinished is true while a scroll or scale animation is running, so a second move
        // is refused until the first has ended.
        if (isScrollFinished()) {
            runOrDefer(false, runnable);
            return false;
        }
        // The target is one sheet away. For example, position 3 moving forward gives 4, which with
        // 4 sheets is past the end and reports onPageRemoved.
        int target = layout.getCurrentPosition() + (forward ? 1 : -1);

        if (!isScrollMode()) {
            if (target >= layout.getSheetCount()) {
                runOrDefer(false, runnable);
                notifyProgressEnded(false);
                return false;
            }
            if (target < 0) {
                runOrDefer(false, runnable);
                notifyProgressStarted(false);
                return false;
            }
            // NONE turns pages with a zero-length scroll, and SLIDE uses the configured duration.
            int duration = isTransitionDisabled() ? 0 : this.animationDuration;
            moved = scrollToPage(target, duration);
            if (!moved) {
                runOrDefer(moved, runnable);
                return moved;
            }
            // After the scroll to the sheet is started, the layout's scroll is reset within the
            // new sheet. Horizontally it starts at the remaining space when moving along the
            // reading direction and at 0 otherwise. Vertically, a forward move starts at the
            // no-offset value and a backward move at 0.
            float offset = 0.0f;
            if (!isVertical()) {
                // The new page starts at the far side when moving along the reading direction.
                if (forward != layout.isReversed()) {
                    offset = layout.getRemainingSpace();
                }
                layout.scrollTo(offset, layout.getScrollY(), true);
            } else {
                float offsetX = layout.getScrollX();
                if (forward) {
                    offset = layout.getNoOffset();
                }
                layout.scrollTo(offsetX, offset, true);
            }
            layout.layoutLines(false);
            requestRender();
            // moved is true here, so the runnable becomes pendingAction and runs when
            // computeScroll sees the scroller finish.
            runOrDefer(moved, runnable);
            return moved;
        }

        // Continuous scroll: scroll to the edge of the neighbouring page.
        if (target >= layout.getSheetCount()) {
            runOrDefer(false, runnable);
            notifyProgressEnded(false);
            return false;
        }
        if (forward && canScrollForward()) {
            runOrDefer(false, runnable);
            notifyProgressEnded(false);
            return false;
        }
        if (target < 0) {
            runOrDefer(false, runnable);
            notifyProgressStarted(false);
            return false;
        }
        if (!forward && canScrollBackward()) {
            runOrDefer(false, runnable);
            notifyProgressStarted(false);
            return false;
        }
        // An index the layout rejects returns false and runs the runnable at once.
        if (!layout.isValidIndex(target)) {
            runOrDefer(moved, runnable);
            return moved;
        }
        // Only the axis of travel changes. The layout computes the edge offset of the target sheet
        // for the direction, and the scroll uses the configured duration even when transitions are
        // disabled.
        int startX = (int) layout.getScrollX();
        int startY = (int) layout.getScrollY();
        int endX = (int) (isVertical() ? layout.getScrollX() : layout.computeStartOffset(target, forward));
        int endY = (int) (isVertical() ? layout.computeEndOffset(target, forward) : layout.getScrollY());
        startScroll(startX, startY, endX, endY, this.animationDuration, false);
        moved = true;
        runOrDefer(moved, runnable);
        return moved;
    }
    boolean scrollToPage(int page, int duration) {
        PageLayout2 layout = currentPage;
        if (!isDocumentValid(layout)) {
            return false;
        }
        // Animates from the current scroll position to the sheet's offset. It returns true
        // whenever an enabled layout exists, without checking the page index.
        startScroll((int) layout.getScrollX(), (int) layout.getScrollY(),
                (int) layout.getSheetOffsetX(page), (int) layout.getSheetOffsetY(page), duration, false);
        return true;
    }
    public boolean moveNext(Runnable runnable) {
        return movePage(true, runnable);
    }
    public void zoomTo(float scale, float x, float y, boolean animated) {
        // Goes through the clamp and visibility check in animateScale.
        animateScale(x, y, scale, animated, false);
    }
    public boolean movePrevious(Runnable runnable) {
        return movePage(false, runnable);
    }
    public boolean moveRight(Runnable runnable) {
        PageLayout2 layout = currentPage;
        if (layout != null) {
            return movePage(!layout.isReversed(), runnable);
        }
        if (runnable != null) {
            runnable.run();
        }
        return false;
    }
    public void jumpToPage(int page) {
        PageLayout2 layout = currentPage;
        if (layout == null) {
            return;
        }
        // Motion is stopped before the jump so a running fling or zoom cannot move the layout
        // afterwards. Resetting the area notifier makes the next notifyListChanged report the new
        // pages even if they compare equal.
        stopFling();
        animator.cancel();
        layout.selectPage(page);
        areaChangeNotifier.reset();
    }
    /**
     * Page and outline rectangle, in view coordinates, of the link under the finger.
     */
    private static class HighlightArea {
    private final PageStatus page;
    private final RectF bounds;

    HighlightArea(PageStatus page, RectF bounds) {
      this.page = page;
      this.bounds = bounds;
    }
  }
    /** Tracks touches and reports zoom and scroll changes of the displayed pages. */
  class ScrollStateTracker {
    /**
     * Last reported page list and scale. reset sets the scale to 0, so the first report after a
     * reset goes through the scale branch for any non-zero scale.
     */
    private List<PageStatus> lastLinks;
    private float lastScale;
    /**
     * True between ACTION_DOWN and ACTION_UP or ACTION_CANCEL. While true, onScrollStart and
     * onScrollEnd do nothing, so reports wait for the finger to lift.
     */
    private boolean scrolling;

    private ScrollStateTracker() {
      reset();
    }

    private void reset() {
      lastLinks = null;
      lastScale = 0.0f;
    }

    /** Notifies the listener when the scale or the displayed pages have changed. */
    private void notifyLinksChanged() {
      PageLayout2 page = currentPage;
      // Without a layout or a listener nothing is reported, and the stored state is left as is.
      ManipulationListener l = manipulationListener;
      if (page == null) {
        return;
      }
      if (l == null) {
        return;
      }

      List<PageStatus> links = page.getItemViews();
      float scale = page.getScale();

      // A scale change wins over a page change. When both change in one call, only onLinksUpdated
      // is sent.
      if (scale != lastScale) {
        l.onLinksUpdated(links);
      } else if (!pagesEqual(links, lastLinks)) {
        l.onDeselected(links);
      }

      lastLinks = links;
      lastScale = scale;
    }

    /** Resets the zoom when the current page is shown zoomed in. */
    private void recenterIfNeeded() {
      // Only a zoomed page that the layout reports as visible at the current index is reset. The
      // zoom goes back to 1 around the surface centre, without animation, and removeMapping set so
      // animateScale does not skip it.
      PageLayout2 pg = currentPage;
      if (pg == null) {
        return;
      }

      if (!pg.isVisibleAt(PageView.this.getCurrentPageIndex())) {
        return;
      }

      if (PageView.this.isZoomed()) {
        PageView.this.animateScale(
            pageSize.width / 2f,
            pageSize.height / 2f,
            1f,
            false,
            true
        );
      }
    }

    void onScrollStart() {
      if (scrolling) {
        return;
      }
      // Nothing is reported while the zoom animator runs, which keeps intermediate scales from
      // being reported.
      if (animator.isAnimating()) {
        return;
      }
      notifyLinksChanged();
    }

    void onScrollEnd() {
      if (scrolling) {
        return;
      }
      if (animator.isAnimating()) {
        return;
      }
      // Recentering comes before notifying, so that a zoom reset has a chance to show up as
      // onLinksUpdated.
      recenterIfNeeded();
      notifyLinksChanged();
    }

    void onTouchEvent(MotionEvent event) {
      int action = event.getAction();
      // ACTION_DOWN only marks the finger as down. Lifting or cancelling clears the mark and runs
      // the end-of-scroll path.
      if (action == MotionEvent.ACTION_DOWN) {
        scrolling = true;
        return;
      }

      if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
        scrolling = false;
        onScrollEnd();
      }
    }

    /**
     * Runs after a pinch ends, without the pressed and animation checks of onScrollEnd.
     */
    void refreshState() {
      recenterIfNeeded();
      notifyLinksChanged();
    }
  }
    /** Reports on the main thread when the current page becomes ready or stops being ready. */
  class VisibilityNotifier {
    /**
     * Null before the first update, so the first call always posts a report. After that only
     * changes of readiness are posted.
     */
    private Boolean lastVisible;

    private VisibilityNotifier() {}

    private void notifyVisibility(PageLayout2 page, boolean visible) {
      final DrawListener listener = drawListener;
      if (listener == null) {
        return;
      }

      // Reports for a layout that was replaced after the post are dropped.
      if (page != currentPage) {
        return;
      }

      if (visible) {
        listener.onStart();
      } else {
        listener.onDrawEnd();
      }
    }

    void update() {
      final PageLayout2 page = currentPage;
      // Ready means a layout exists and reports its lines ready. onDrawFrame calls this every
      // frame, so the identity and last-state checks keep the post rate to actual changes.
      final boolean visible = page != null && page.isLineReady();

      if (visible && lastVisible == Boolean.TRUE) {
        return;
      }
      if (!visible && lastVisible == Boolean.FALSE) {
        return;
      }

      lastVisible = visible;
      mainHandler.post(new Runnable() {
        @Override
        public void run() {
          notifyVisibility(page, visible);
        }
      });
    }
  }
    /** Outlines the link area under the finger while it is pressed. */
  private class HighlightHandler {
    private HighlightArea highlight;
    /**
     * Half-transparent orange by default. A value of 0 turns the outline off.
     */
    private int color = Color.argb(128, 0xff, 0x99, 0);
    private final float density;

    HighlightHandler(Context context) {
      density = context.getResources().getDisplayMetrics().density;
    }

    void clearHighlight() {
      highlight = null;
      refresh();
    }

    void draw(Painter painter) {
      final HighlightArea area = highlight;
      if (area == null) {
        return;
      }

      if (pageSize == null) {
        return;
      }

      if (color == 0) {
        return;
      }
      painter.setColor(color);
      // The stroke grows with density and zoom. For example, density 3 at zoom 2 gives 3 * 2 * 2 =
      // 12 pixels.
      painter.setStrokeWidth(density * 2f * getZoomScale());
      painter.drawRect(area.bounds, Painter.PaintStyle.STROKE);
    }

    int getColor() {
      return this.color;
    }

    /**
     * Keeps the highlight only while its page, matched by index and drawing rectangle, is still
     * among the displayed pages.
     */
    void updateHighlight(List<PageStatus> pages) {
      final HighlightArea area = highlight;
      if (area == null) {
        return;
      }
      if (containsPage(pages, area.page)) {
        return;
      }
      clearHighlight();
    }

    void onTouch(MotionEvent event) {
      final float x = event.getX();
      final float y = event.getY();

      final int action = event.getAction();
      if (action == MotionEvent.ACTION_DOWN) {
        final PageLayout2 page = currentPage;
        if (page == null) {
          return;
        }

        // A press that misses every link, or hits no page, leaves the existing highlight in place.
        final ImageMap.MapHit mapHit = page.hitTest(x, y);
        if (mapHit == null) {
          return;
        }

        final PageStatus area = page.findPartAt(x, y);
        if (area == null) {
          return;
        }

        // Link bounds are in page coordinates and are mapped into the page's drawing rectangle.
        // Example: dst.left 100, link left 20 and width 40 at scale 0.5 give left 110 and right
        // 130.
        final float scale = area.getScale();
        final RectF dst = area.getDrawingArea();
        final RectF rect = mapHit.getBounds();
        final float left   = dst.left + rect.left * scale;
        final float top    = dst.top + rect.top * scale;
        final float right  = rect.width() * scale + left;
        final float bottom = rect.height() * scale + top;
        highlight = new HighlightArea(area, new RectF(left, top, right, bottom));
        refresh();
      } else if (action == MotionEvent.ACTION_UP) {
        clearHighlight();
      } else if (action == MotionEvent.ACTION_MOVE) {
        final HighlightArea area = highlight;
        // Moving out of the outlined rectangle drops the highlight, and moving inside it keeps it.
        if (area != null && !area.bounds.contains(x, y)) {
          clearHighlight();
        }
      } else if (action == MotionEvent.ACTION_CANCEL) {
        clearHighlight();
      }
    }

    void setColor(int c) {
      this.color = c;
    }
  }
    /** Snapshot of where a page is laid out on the surface. */
  public static class PageStatus {
    /**
     * Immutable record built for a page on the surface. displayedArea is derived once, at
     * construction, from the surface size and drawing rectangle.
     */
    private final String key;
    private final int    pageIndex;
    private final int    errorImageIndex;
    private final Size   surfaceSize;
    private final Size   size;
    private final RectF  drawingArea;
    private final RectF  displayedArea;
    private final List   linkBoundingBoxes;
    private final boolean isBlankPage;

    PageStatus(
        String key,
        int pageIndex,
        int errorImageIndex,
        Size surfaceSize,
        Size size,
        RectF drawingArea,
        List boundingBoxes,
        boolean isBlankPage
    ) {
      this.key = key;
      this.pageIndex = pageIndex;
      this.errorImageIndex = errorImageIndex;
      this.surfaceSize = surfaceSize;
      this.size = size;
      this.drawingArea = drawingArea;
      this.displayedArea = clampArea(surfaceSize, drawingArea);
      this.linkBoundingBoxes = boundingBoxes;
      this.isBlankPage = isBlankPage;
    }

    /** Returns the part of the drawing area inside the surface, in percent of the drawing area. */
    private static RectF clampArea(Size surfaceSize, RectF drawingArea) {
      // Edges are measured in pixels, then divided by the drawing size and expressed as percent. A
      // zero-width or zero-height rectangle produces a float division by zero.
      float w0 = drawingArea.width();
      float h0 = drawingArea.height();

      // left bound
      final float x0 = drawingArea.left;
      final float dl = x0 < 0.0f ? -x0 : 0.0f;

      // top bound
      final float y0 = drawingArea.top;
      final float dt = y0 < 0.0f ? -y0 : 0.0f;

      // right bound
      final float x1 = drawingArea.right;
      final int surfaceWidth = surfaceSize.width;
      // Example: width 200, left -50, right 150 on a 100-wide surface give left 50 / 200 = 25
      // percent and right (200 - 50) / 200 = 75 percent. Both edges are measured from the
      // rectangle's left side.
      final float dr = x1 > surfaceWidth ? w0 - (x1 - surfaceWidth) : w0;

      // bottom bound
      final float y1 = drawingArea.bottom;
      final int surfaceHeight = surfaceSize.height;
      final float db = y1 > surfaceHeight ? h0 - (y1 - surfaceHeight) : h0;

      return new RectF(
          dl / w0 * 100.0f,
          dt / h0 * 100.0f,
          dr / w0 * 100.0f,
          db / h0 * 100.0f
      );
    }

    public RectF getDisplayedArea() {
      return displayedArea;
    }

    public RectF getDrawingArea() {
      return drawingArea;
    }

    public String getKey() {
      return key;
    }

    public List getLinkBoundingBoxes() {
      return linkBoundingBoxes;
    }

    public int getPageIndex() {
      return pageIndex;
    }

    public float getScale() {
      // Drawn width over the page's own width. For example, a 600-pixel-wide drawing of a
      // 1200-pixel page gives 0.5.
      return drawingArea.width() / size.width;
    }

    public Size getSize() {
      return size;
    }

    @Override
    public String toString() {
      return new StringBuilder()
          .append("PageStatus(")
          .append("key=").append(key).append(", ")
          .append("pageIndex=").append(pageIndex).append(", ")
          .append("errorImageIndex=").append(errorImageIndex).append(", ")
          .append("surfaceSize=").append(surfaceSize).append(", ")
          .append("size=").append(size).append(", ")
          .append("drawingArea=").append(drawingArea).append(", ")
          .append("displayedArea=").append(displayedArea).append(", ")
          .append("linkBoundingBoxes=").append(linkBoundingBoxes).append(", ")
          .append("isBlankPage=").append(isBlankPage)
          .append(AppStrings.TO_STRING_END)
          .toString();
    }
  }
    /** Reports changes of the displayed pages to the highlight and the drawing area listener. */
  class LinkNotifier {
    /**
     * Null after reset, so the first notifyListChanged after a reset always reports.
     */
    private List<PageStatus> lastLinks;

    private LinkNotifier() {
      reset();
    }

    private void reset() {
      lastLinks = null;
    }

    void notifyListChanged() {
      PageLayout2 page = currentPage;
      if (page == null) {
        return;
      }

      List<PageStatus> links = page.getItemViews();
      List<PageStatus> previous = lastLinks;
      // An unchanged page list ends the call before the highlight or the listener is touched.
      if (previous != null && pagesEqual(links, previous)) {
        return;
      }

      // The highlight is checked before the listener hears of the new pages, so a highlight on a
      // page that left the screen is already cleared.
      fitDispatcher.updateHighlight(links);
      final DrawingAreaListener listener = drawingAreaListener;
      if (listener != null) {
        listener.onPagesLoaded(links);
      }
      lastLinks = links;
    }
  }
    /** Clear colour while the document is not ready yet; 0 means {@link #backgroundColor}. */
    private int loadingBackgroundColor = 0;
    /**
     * Axis chosen for a fling. FREE applies no lock, and null means the axis is still to be
     * detected.
     */
    private enum ScrollDirection {
        FREE,

        HORIZONTAL,

        VERTICAL
    }
    /**
     * A fit request held by PendingFits until the named page becomes current.
     */
    private static class FitRequest {
        private final String name;
        private final FitMode fitMode;

        FitRequest(final String name, final FitMode fitMode) {
            this.name = name;
            this.fitMode = fitMode;
        }
    }
    /**
     * Maps detector callbacks to TapListener, layout drags and flings. Every tap and fling
     * callback consumes the event even without a listener.
     */
    private class GestureHandler extends GestureDetector.SimpleOnGestureListener {

        private ScrollDirection direction;

        @Override
        public boolean onDoubleTap(final MotionEvent e) {
            TapListener listener = tapListener;
            if (listener == null) {
                return true;
            }
            listener.onDoubleTap(e);
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(final MotionEvent e) {
            TapListener listener = tapListener;
            if (listener == null) {
                return true;
            }
            listener.onSingleTapConfirmed(e);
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
            // Only a zoomed layout gets a detected axis. Unzoomed flings keep FREE, so
            // lockScrollDirection has no effect on them.
            final boolean zoomed = isZoomed();
            if (zoomed) {
                direction = null;
            } else {
                direction = ScrollDirection.FREE;
            }
            return super.onDown(e);
        }

        /**
         * The axis the faster component of the velocity runs along.
         */
        private ScrollDirection detectDirection(float velocityX, float velocityY) {
            // Ties count as horizontal. For example, velocities 500 and 500 give HORIZONTAL.
            return Math.abs(velocityX) >= Math.abs(velocityY) ? ScrollDirection.HORIZONTAL : ScrollDirection.VERTICAL;
        }

        @Override
        public boolean onScroll(final MotionEvent e1, final MotionEvent e2, float distanceX, float distanceY) {
            // A drag moves the layout by the finger's distance; settleOnPage snaps it on release.
            scrollTo(distanceX, distanceY);
            return true;
        }

        @Override
        public boolean onFling(final MotionEvent e1, final MotionEvent e2, float velocityX, float velocityY) {
            // 軸が定まっていなければ速度から判定する。
            if (direction == null) {
                // The velocity of the first fling after a press chooses the axis.
                direction = detectDirection(velocityX, velocityY);
            }

            // 検出した軸に固定する。
            if (lockScrollDirection) {
                // Zeroing one component keeps a zoomed fling on the detected axis.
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
                // A page that can still scroll in the fling direction takes the fling itself, and
                // page turns are only considered at its edge.
                if (document.canScroll(velocityX, velocityY)) {
                    fling(velocityX, velocityY);
                    return true;
                }
                if (!isFlickEnabled()) {
                    return true;
                }
                if (!isVerticalSwipe(velocityX, velocityY)) {
                    return true;
                }
                // Cross-axis flicks slower than a tenth of the maximum fling speed are ignored.
                // For example, a maximum of 8000 and a velocity of 600 give 0.075, so nothing
                // happens.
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
                final float ox = document.getCurrentOffsetX();
                final float oy = document.getCurrentOffsetY();
                int currentPage = document.getCurrentPosition();
                // With no offset, the velocity sign alone decides. With an offset, the page is
                // turned only when the fling continues the drag, for example ox > 0 with velocityX
                // > 0 in a normal horizontal layout steps back one page. A fling against the drag
                // keeps the current page and scrolls back to it.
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
                // Running past the last sheet reports onPageAdded, and before the first reports
                // onPageRemoved. Both pass true as the deferred flag.
                if (currentPage >= document.getSheetCount()) {
                    notifyProgressStarted(true);
                    return true;
                }
                if (currentPage < 0) {
                    notifyProgressEnded(true);
                    return true;
                }

                // Zero is used whenever isTransitionDisabled() returns true.
                final int duration = !isTransitionDisabled() ? animationDuration : 0;
                scrollToPage(currentPage, duration);
                return true;
            }

            // In scroll mode a fling along the page axis simply scrolls. Only the cross check
            // below can turn it into an edge report.
            if (!isVerticalSwipe(velocityX, velocityY)) {
                fling(velocityX, velocityY);
                return true;
            }

            final boolean backward;
            final boolean forward;
            // The signs decide the direction. Vertically, a downward fling is backward.
            // Horizontally, a rightward fling is backward unless the layout is reversed. The
            // direction only counts when the layout is already at that edge.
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

            // Backward edge flings report onPageRemoved and forward ones onPageAdded, the reverse
            // of the pairing in paged mode.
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
    /**
     * Holds fit requests until the page they name becomes the current page.
     */
    private class PendingFits {
        /**
         * Keyed by page name. A second request for the same name replaces the first, and
         * dispatchPendingFit removes the entry as it dispatches it.
         */
        private final HashMap pendingFits = new HashMap();

        private PendingFits() {
        }

        void clearPending() {
            pendingFits.clear();
        }

        void dispatchFit(final FitRequest fit) {
            final AccessScrollListener listener = accessScrollListener;
            // Without a listener the request is dropped.
            if (listener != null) {
                listener.onAccessScroll(fit.name,
                        fit.fitMode == FitMode.FIT_WIDTH,
                        fit.fitMode == FitMode.FIT_HEIGHT);
            }
        }

        void dispatchPendingFit(final String name) {
            final FitRequest fit = (FitRequest) pendingFits.remove(name);
            if (fit != null) {
                dispatchFit(fit);
            }
        }

        void queueFit(final String name, final FitMode fit) {
            final PageLayout2 page = currentPage;
            if (page == null) {
                return;
            }
            final FitRequest request = new FitRequest(name, fit);
            final String tag = page.getItemTag(getCurrentPageIndex());
            // A name that matches the tag of the current page is dispatched at once. Any other
            // name waits for notifyPageState. Without a layout the request is lost.
            if (name.equals(tag)) {
                dispatchFit(request);
            } else {
                pendingFits.put(name, request);
            }
        }
    }
    /**
     * GL callbacks of the view: sets up and tears down programs and shared textures, and draws the
     * current layout or the load indicator each frame.
     */
    class Renderer implements RenderView.RenderCallback {
        private final GlRenderer graphics;
        private final DrawRequest textureLoader;

        Renderer(final Context context) {
            graphics = new GlRenderer();
            textureLoader = new DrawRequest(context);
        }

        /**
         * Only a layout that is still current is relaid out, with false as the argument.
         */
        void deactivatePage(final PageLayout2 page) {
            final PageLayout2 current = currentPage;
            if (current == page) {
                current.relayout(false);
            }
        }

        @Override
        public void onSurfaceCreated(final EGLConfig config) {
            AppLogger.logTrace(null, "");
            // Programs are created before the pending actions run, so isInitialized is already
            // true while they execute. Indicator and error textures are queued for loading again
            // because the new surface starts without them.
            graphics.init();
            textureLoader.attach(graphics);
            final List actions = new ArrayList();
            pendingActions.drainTo(actions);
            for (Iterator i = actions.iterator(); i.hasNext(); ) {
                final Runnable action = (Runnable) i.next();
                action.run();
            }
            scheduleTextureLoad(loadIndicator);
            scheduleTextureLoad(errorImages);
        }

        @Override
        public void onSurfaceDestroyed(final boolean contextLost) {
            AppLogger.logDebug("contextLost=%b", contextLost);
            // The layout is reset, and the shared textures are queued for release before the
            // loader and programs go. A later onSurfaceCreated loads them again.
            final PageLayout2 page = currentPage;
            if (page != null) {
                page.reset();
            }
            scheduleTextureRelease(loadIndicator);
            scheduleTextureRelease(errorImages);
            textureLoader.release();
            graphics.releasePrograms();
        }

        @Override
        public void onDrawFrame() {
            graphics.onCreate();

            // currentPage is read once into a local, so a content switch during the frame cannot
            // mix two layouts.
            final PageLayout2 localDocument = currentPage;
            final boolean isValid = isDocumentValid(localDocument);
            if (isValid) {
                graphics.setClearColor(backgroundColor);
            } else {
                if (loadMode == LoadMode.ALL_AT_ONCE) {
                    graphics.setClearColor(backgroundColor);
                } else {
                    if (loadingBackgroundColor != 0) {
                        graphics.setClearColor(loadingBackgroundColor);
                    } else {
                        graphics.setClearColor(backgroundColor);
                    }
                }
            }

            graphics.clear();
            // Without a valid layout the indicator, if set, is drawn over the whole surface and
            // advanced one step. A further frame is requested so it keeps animating.
            if (!isValid) {
                final SpriteAnimation indicator = loadIndicator;
                if (indicator != null) {
                    indicator.draw(textureLoader.getClipper(), 0.0f, 0.0f, pageSize.width, pageSize.height);
                    indicator.advance();
                    refresh();
                }
                graphics.onDestroy();
                animationHandler.update();
                return;
            }
            // A false result means the page is not fully drawn yet, so another frame is requested.
            if (!localDocument.draw(textureLoader)) {
                refresh();
            }
            // The link outline is drawn over the pages.
            fitDispatcher.draw(textureLoader.getPainter());
            graphics.onDestroy();
            animationHandler.update();
        }

        @Override
        public void onSurfaceChanged(final int width, final int height) {
            AppLogger.logDebug("width=%d, height=%d", width, height);
            // pageSize is recorded before anything else, because configureDocument, recentering
            // and settleOnPage read it.
            pageSize = new Size(width, height);
            graphics.setViewport(width, height);

            final PageLayout2 localDocument = currentPage;
            if (localDocument != null) {
                localDocument.setSize(width, height);
                // An existing layout gets the new size here, and its follow-up runs as an
                // EntryLoadTask posted to the main looper.
                mainHandler.post(new EntryLoadTask(this, localDocument));
                return;
            }
            // With no document yet only a frame is asked for. An existing page is resized instead.
            requestRender();
        }

        boolean isInitialized() {
            // Readiness is the presence of GL programs, which are created in onSurfaceCreated and
            // released in onSurfaceDestroyed.
            return graphics.hasPrograms();
        }
    }
    /**
     * Snaps a paged layout to a page after a drag. pageIndex is the page the drag started on, and
     * scale is the fraction of the view a drag must cover to turn the page.
     */
    private class PageScroller {
        private int pageIndex;
        private float scale = 0.5f;

        private PageScroller() {
        }

        public float getScale() {
            return scale;
        }

        void updatePageIndex() {
            final PageLayout2 page = currentPage;
            if (!isDocumentValid(page)) {
                return;
            }
            if (isScrollMode()) {
                return;
            }
            // The start page is only recorded while the layout rests exactly on a page.
            if (page.getCurrentOffset() != 0f) {
                return;
            }
            pageIndex = page.getOffset();
        }

        void updateFlingIndex() {
            final PageLayout2 page = currentPage;
            if (!isDocumentValid(page)) {
                return;
            }
            pageIndex = page.getOffset();
        }

        public void setScale(float scale) {
            this.scale = scale;
        }

        void settleOnPage() {
            final PageLayout2 page = currentPage;
            if (!isDocumentValid(page)) {
                return;
            }
            if (isScrollMode()) {
                return;
            }
            final float offset = page.getCurrentOffset();
            if (offset == 0f) {
                return;
            }
            final boolean isReversed = page.isReversed();
            final boolean isPageChangeable = isPageChangeable();
            // The drag is measured along the paging axis: height for vertical layouts, width
            // otherwise.
            final int dimension = isPageChangeable ? pageSize.height : pageSize.width;

            int index = page.getOffset();
            float pageGapRatio = pageGap / 2f;
            // Half the gap is removed before dividing. For example, an offset of -300 with a gap
            // of 50 on a 1000-wide view gives (300 - 25) / 1000 = 0.275.
            float currentRate = (Math.abs(offset) - pageGapRatio) / dimension;
            final int startIndex = pageIndex;

            // When the layout already treats a neighbour as current, the rate is flipped to
            // measure progress from the start page. For example, 0.275 becomes 0.725.
            if (index != startIndex) {
                currentRate = 1 - currentRate;
            }
            if (index == startIndex) {
                // Moved past the threshold: turn to the neighbouring page in the drag direction.
                if (currentRate > scale) {
                    if (isPageChangeable) {
                        if (offset < 0) {
                            ++index;
                        } else {
                            --index;
                        }
                    } else if (offset > 0) {
                        if (isReversed) {
                            ++index;
                        } else {
                            --index;
                        }
                    } else {
                        if (isReversed) {
                            --index;
                        } else {
                            ++index;
                        }
                    }
                }
            } else if (currentRate <= scale) {
                // Not moved far enough: go back to the page the scroll started on.
                index = startIndex;
            }
            // Always ends with an animated scroll, also when the index is unchanged, so a partial
            // drag springs back. The index is not checked against the sheet count here.
            scrollToPage(index, animationDuration);
        }
    }
    private class ScaleHandler implements ScaleGestureDetector.OnScaleGestureListener {

        /**
         * Focus offset and zoom recorded in onScaleBegin. Paged pinches position the layout
         * relative to them.
         */
        private final PointF startFocus;
        private float startZoom;

        private ScaleHandler() {
            startFocus = new PointF();
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            PageLayout2 layout = currentPage;
            // Scale steps are ignored while the layout is unsettled or the zoom animator runs.
            if (!isDocumentValid(layout) || !layout.isSettled() || animator.isAnimating()) {
                return true;
            }

            final float targetScale = layout.getScale() * detector.getScaleFactor();
            // At either limit, a step that pushes further returns early, so no scroll or listener
            // call happens.
            if (targetScale > maxScale && layout.getScale() == maxScale) {
                return true;
            }
            if (targetScale < 1 && layout.getScale() == 1) {
                return true;
            }

            // Keep the scale between 1 and the maximum scale.
            final float scale = clampZoom(targetScale);

            // Scale, scroll and part arrangement change together under the layout's shared lock,
            // so they are never seen half-applied.
            synchronized (PageLayout2.lock) {

                if (!isScrollMode()) {

                    // Paged mode scales the start offset by the zoom ratio. For example, a start
                    // offset of -100 at zoom 1, now zoom 2 with focus 200, gives -100 * 2 + 200 =
                    // 0.
                    final float scaleRatio = scale / startZoom;
                    final float offsetX = startFocus.x * scaleRatio + detector.getFocusX();
                    final float offsetY = startFocus.y * scaleRatio + detector.getFocusY();
                    layout.setBaseScale(scale);
                    layout.scrollTo(offsetX, offsetY, true);
                    layout.layoutLines(true);

                } else {

                    // Scroll mode zooms around the current focus instead. The offset is first
                    // shifted by the layout's scroll range on the paging axis, then scrollBy moves
                    // by offset times (1 - ratio). For example, an offset of 100 with ratio 1.5
                    // moves by -50.
                    float offsetX = layout.getScrollX() - detector.getFocusX();
                    float offsetY = layout.getScrollY() - detector.getFocusY();
                    final float range = layout.computeScrollToRange(offsetX, offsetY);
                    if (isPageChangeable()) {
                        offsetY += range;
                    } else {
                        offsetX = offsetX - range + pageSize.width;
                    }

                    final float scaleRatio = scale / layout.getScale();
                    layout.setBaseScale(scale);
                    layout.scrollBy(offsetX - offsetX * scaleRatio, offsetY - offsetY * scaleRatio);
                    layout.layoutLines(true);
                }

                layout.arrangeParts();
            }
            requestRender();

            // Page areas changed with the zoom, so the highlight and area listener are updated
            // each step.
            areaChangeNotifier.notifyListChanged();
            ZoomListener listener = zoomListener;
            if (listener != null) {
                listener.onPinchScale(getZoomScale());
            }
            return true;
        }

        /**
         * Limits the scale to the range from 1 to maxScale. For example, with the default maximum
         * of 5, a value of 6 becomes 5 and 0.8 becomes 1.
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
            // Returning false makes the ScaleGestureDetector skip the gesture, so neither onScale
            // nor onPinchStart happens. The same applies when the layout reports the current index
            // as visible.
            if (!isDocumentValid(layout) || !layout.isSettled() || layout.isVisibleAt(getCurrentPageIndex()) || animator.isAnimating()) {
                return false;
            }
            if (!isScrollMode()) {
                final float scrollOffset = layout.getCurrentOffset();
                // Paged layouts only start a pinch when within 30 pixels of resting on a page. The
                // remaining offset is applied before the start values are taken.
                if (scrollOffset > 30 || scrollOffset < -30) {
                    return false;
                }
                layout.scrollBy(scrollOffset, scrollOffset);

                startZoom = layout.getScale();
                // The start focus is stored as the layout's padding minus the finger focus, and
                // onScale scales it.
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
            // After a pinch the tracker may reset a zoomed visible page and reports the new scale
            // or pages.
            manipulationNotifier.refreshState();
            ZoomListener listener = zoomListener;
            if (listener != null) {
                listener.onZoomEnd(getZoomScale());
            }
        }
    }
}
