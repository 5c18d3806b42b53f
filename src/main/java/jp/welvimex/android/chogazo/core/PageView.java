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

/**
 * A scrolling and zooming surface that displays the pages of a {@link PageLayout}.
 */
public class PageView extends RenderView {

    public interface AccessScrollListener {

        void onAccessScroll(String accessIndex, boolean a11yEnabled, boolean a11yFocusable);

    }

    public interface DrawListener {

        void onStart();

        void onDrawEnd();
    }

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

    public enum PageChangingGesture {

        FLICK_AND_SWIPE,
        FLICK,
        SWIPE,
        DISABLE

    }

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

        @Override
        protected void execute() throws MessageException {
            ImageLoader.RequestOptions options = new ImageLoader.RequestOptions();
            // Width and height are the requested size. fullSize decides whether the aspect ratio
            // is kept within that size.
            options.width = pageWidth;
            options.height = heightPx;
            options.keepAspect = fullSize;
            options.directDecode = true;
            postResult(dataSource.getBitmap(pageKey, options, null));
        }

    }

    public interface LayoutListener {

        void onPagesLoaded(int currentPage, List pages, boolean stopLoading, boolean deferLoading);

        void onPageAdded(ProgressionDirection starts, boolean deferLoading);

        void onPageRemoved(ProgressionDirection transitions, boolean deferLoading);

    }

    public interface OnStatusListener {

        void onStageChanged(ViewState status);

    }

    public enum ViewState {

        LAYOUT,
        ARRANGING,
        READY

    }

    public static final int BACKGROUND_COLOR = Color.rgb(235, 235, 245);
    private Size pageSize;
    private PageLayout currentPage;
    private SpriteAnimation loadIndicator;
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
    private boolean isReleased;
    private boolean flinging;
    private Runnable pendingAction;
    private final PageScroller pageAnimator = new PageScroller();
    private final LinkNotifier areaChangeNotifier = new LinkNotifier();
    private final ChangeNotifier manipulationNotifier = new ChangeNotifier();
    private final VisibilityNotifier animationHandler = new VisibilityNotifier();
    private final PendingFits layoutState = new PendingFits();
    /**
     * Backed by ConcurrentHashMap, so entries can be added and removed from several threads
     * without outside locking.
     */
    private final Set activeTasks = Collections.newSetFromMap(new ConcurrentHashMap<>());
    private final WorkerPool loadExecutor = new WorkerPool();
    /**
     * Bound to the main looper, so anything posted through it runs on the UI thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * The queue is unbounded, so offer never rejects an action.
     */
    private final BlockingQueue pendingActions = new LinkedBlockingQueue<>();
    private int backgroundColor = PageView.BACKGROUND_COLOR;
    private int lastPage = 0;
    private boolean isLoading = false;
    private boolean isFlicking = false;
    private boolean doubleTapZoomable = false;
    private FitMode scaleType = FitMode.FIT_CENTER;
    private LoadMode loadMode = LoadMode.ALL_AT_ONCE;
    private TransitionAnimation pageTransitionAnimation = TransitionAnimation.SLIDE;
    private PageChangingGesture pageChangingGesture = PageChangingGesture.FLICK_AND_SWIPE;
    private boolean lockScrollDirection = false;
    private int pageGap = 50;
    private float maxScale = 5.0F;
    private boolean isLongPressEnabled = false;
    private int animationDuration = 250;
    /**
     * The cache reaches less far behind the current position than ahead of it (1000 versus 5000).
     */
    private int continuousScrollPrevSheetCacheExtent = 1000;
    private int continuousScrollCacheExtent = 5000;
    private final Renderer renderer;
    private final OverScroller scroller;
    private final ScrollAnimator animator;
    private final GestureDetector gestureDetector;
    private final ScaleGestureDetector scaleDetector;
    private final int maxFlingVelocity;
    private final HighlightHandler fitDispatcher;

    public PageView(Context context) {
        this(context, null);
    }

    public PageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        renderer = new Renderer(context);
        // With a factor of 2.0, flings slow down more sharply than with the default easing.
        scroller = new OverScroller(context, new DecelerateInterpolator(2.0F));
        animator = new ScrollAnimator(this);
        gestureDetector = new GestureDetector(context, new GestureHandler());
        scaleDetector = new ScaleGestureDetector(context, new ScaleHandler());
        // Scaled for screen density, in pixels per second.
        maxFlingVelocity = ViewConfiguration.get(context).getScaledMaximumFlingVelocity();
        fitDispatcher = new HighlightHandler(context);
        setRenderer(renderer);
    }

    /**
     * Applies the view's settings to the layout and starts it; the view size
     * is passed on once it is known.
     */
    private void configureDocument(PageLayout layout, int initialPage) {
        layout.setInitialPage(initialPage);
        layout.setPrevSheetCacheExtent(continuousScrollPrevSheetCacheExtent);
        layout.setCacheExtent(continuousScrollCacheExtent);
        layout.start();
        // The view size is unknown until the view is measured. In that case the layout is started
        // without a size and gets one later. When the size is known, it is applied right after
        // start and a layout pass is flagged.
        Size size = pageSize;
        if (size == null) {
            return;
        }
        layout.setViewSize(size.width, size.height);
        layout.setLayoutPending(true);
    }

    /**
     * Returns whether the view requires a page change to scroll further
     * backward.
     */
    private boolean canScrollBackward() {
        PageLayout layout = currentPage;
        if (!isDocumentValid(layout)) {
            return false;
        }
        if (isVerticalScroll()) {
            // Offsets grow toward the start of the content, so the view is at the backward edge
            // when the offset has reached its maximum.
            return layout.getOffsetY() >= layout.getMaxOffsetY();
        }
        // In right-to-left layouts the horizontal edges swap: backward is reached at the minimum X
        // offset.
        if (layout.isRightToLeft()) {
            return layout.getOffsetX() <= layout.getMinOffsetX();
        }
        return layout.getOffsetX() >= layout.getMaxOffsetX();
    }

    /**
     * Returns whether the view requires a page change to scroll further
     * forward.
     */
    private boolean canScrollForward() {
        PageLayout layout = currentPage;
        if (!isDocumentValid(layout)) {
            return false;
        }
        if (isVerticalScroll()) {
            return layout.getOffsetY() <= layout.getMinOffsetY();
        }
        if (layout.isRightToLeft()) {
            // This mirrors canScrollBackward: right-to-left reaches its forward edge at the
            // maximum X offset, left-to-right at the minimum.
            return layout.getOffsetX() >= layout.getMaxOffsetX();
        }
        return layout.getOffsetX() <= layout.getMinOffsetX();
    }

    private boolean isFlickEnabled() {
        PageChangingGesture gesture = pageChangingGesture;
        // Only FLICK_AND_SWIPE and FLICK allow flicks, and DISABLE allows neither flicks nor
        // swipes.
        return gesture == PageChangingGesture.FLICK_AND_SWIPE || gesture == PageChangingGesture.FLICK;
    }

    /**
     * @return true if no page transition animation is set
     */
    private boolean isTransitionDisabled() {
        return pageTransitionAnimation == TransitionAnimation.NONE;
    }

    private static boolean isDocumentValid(PageLayout layout) {
        // A layout that exists but is not yet prepared counts as invalid, so scroll-edge checks
        // return false.
        return layout != null && layout.isPrepared();
    }

    private boolean isSwipeEnabled() {
        PageChangingGesture gesture = pageChangingGesture;
        // Only FLICK_AND_SWIPE and SWIPE allow swipes.
        return gesture == PageChangingGesture.FLICK_AND_SWIPE || gesture == PageChangingGesture.SWIPE;
    }

    private static void releaseTextures(Texture[] textures) {
        Texture.releaseAll(textures);
    }

    /**
     * Prepares the given textures and triggers a repaint of the view.
     *
     * @param textures the textures to prepare
     */
    private void loadTexturesAndRefresh(Texture[] textures) {
        Texture.prepareAll(textures);
        refresh();
    }

    private void notifyStatus(PageLayout layout, ViewState status) {
        OnStatusListener listener = stageListener;
        if (listener == null) {
            return;
        }
        // Drops status changes from a layout that has since been replaced, so listeners only hear
        // about the current document.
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
    private void runWhenReady(Runnable action) {
        // Actions queued here are dropped by createDocument, so work queued for a replaced
        // document never runs.
        if (!renderer.isReady()) {
            pendingActions.offer(action);
            return;
        }
        action.run();
    }

    private void scheduleTextureLoad(Texture... textures) {
        // A null array is ignored, so nothing is queued on the renderer.
        if (textures == null) {
            return;
        }
        queueOnRenderer(new TextureLoadRunnable(this, textures));
    }

    private void notifyProgressStarted(boolean deferred) {
        LayoutListener listener = pageChangeListener;
        if (listener != null) {
            listener.onPageAdded(getProgressionDirection(), deferred);
        }
    }

    private void notifyProgressEnded(boolean deferred) {
        LayoutListener listener = pageChangeListener;
        if (listener != null) {
            listener.onPageRemoved(getProgressionDirection(), deferred);
        }
    }

    private void runPendingAction() {
        // The field is cleared before the action runs, so an action that defers a new one keeps
        // that one instead of having it wiped. The notifier is flushed even when nothing was
        // pending.
        Runnable action = pendingAction;
        pendingAction = null;
        if (action != null) {
            action.run();
        }
        manipulationNotifier.flush();
    }

    /**
     * Runs the action now, or keeps it as the pending action when deferred.
     */
    private void runOrDefer(boolean deferLoading, Runnable action) {
        if (action == null) {
            return;
        }
        // Only one deferred action is kept, and a later deferral replaces an earlier one that has
        // not run yet.
        if (deferLoading) {
            pendingAction = action;
            return;
        }
        action.run();
    }

    private static boolean containsPage(List pages, PageStatus target) {
        for (Object item : pages) {
            PageStatus page = (PageStatus) item;
            // A page only matches if both its index and its drawing area are equal. The same page
            // placed in a different area counts as a different entry. Items must be PageStatus, or
            // the cast throws.
            if (page.getPageIndex() == target.getPageIndex()
                    && page.getDrawingArea().equals(target.getDrawingArea())) {
                return true;
            }
        }
        return false;
    }

    private void scheduleTextureRelease(Texture... textures) {
        // A null array is ignored, as in scheduleTextureLoad.
        if (textures == null) {
            return;
        }
        queueOnRenderer(new TextureReleaseRunnable(textures));
    }

    /**
     * Resets the view's state and creates a new layout for the given model.
     *
     * @return the new layout, or null if no model is given
     */
    private PageLayout createDocument(PageDataModel model) {
        // Motion is stopped and the old layout is released before the queues, dispatcher and
        // notifiers are reset. The new layout then starts with no leftover actions or
        // notifications.
        stopFling();
        stopAnimation();
        releaseDocument();
        pendingActions.clear();
        fitDispatcher.clear();
        areaChangeNotifier.reset();
        manipulationNotifier.reset();
        layoutState.reset();
        // releaseDocument has already set currentPage to null, so a null model leaves the view
        // with no document and returns null.
        if (model == null) {
            return currentPage;
        }
        currentPage = new PageLayout(this, model, new PageLayoutCallback(this));
        return currentPage;
    }

    public static void dispatchReleaseTextures(Texture[] textures) {
        releaseTextures(textures);
    }

    public static void dispatchStatus(PageView view, PageLayout layout, ViewState status) {
        view.notifyStatus(layout, status);
    }

    private void releaseDocument() {
        PageLayout document = currentPage;
        if (document != null) {
            document.stop();
            document.release();
        }
        currentPage = null;
    }

    public static void dispatchLoadTextures(PageView view, Texture[] textures) {
        view.loadTexturesAndRefresh(textures);
    }

    /**
     * @return true if both lists hold the same pages in the same order
     */
    private static boolean pagesEqual(List pages, List others) {
        // Lists of different length are unequal without looking at items. After that, entries are
        // compared pairwise, so the same pages in another order are unequal.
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

}
