package jp.welvimex.android.chogazo.core;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.GestureDetector;

import errors.MessageException;
import image.pipeline.Size;
import log.Logger2;
import render.GlRenderer;
import render.GlView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import javax.microedition.khronos.egl.EGLConfig;

public class PageView extends GlView {
    private Size pageSize;
    private PageLayout2 currentPage;
    private LoadingIndicator loadIndicator;
    private ErrorImage[] errorImages;
    private ZoomListener zoomListener;
    private AccessScrollListener accessScrollListener;
    private boolean isReleased;
    private final VisibilityNotifier animationHandler = new VisibilityNotifier();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private final BlockingQueue pendingActions = new LinkedBlockingQueue<>();

    private int backgroundColor = BACKGROUND_COLOR;
    /** Clear colour while the document is not ready yet; 0 means {@link #backgroundColor}. */
    private int loadingBackgroundColor = 0;
    private LoadMode loadMode = LoadMode.ALL_AT_ONCE;
    private int pageGap = 50;
    private float maxScale = 5.0f;
    private int animationDuration = 250;
    private final Renderer renderer;
    private final HighlightHandler fitDispatcher;

    public interface AccessScrollListener {
        void onAccessScroll(final String linkId, final boolean scrollX, final boolean scrollY);
    }

    public interface DrawingAreaListener {
        void onPagesLoaded(List links);
    }

    public interface ManipulationListener {
        void onLinksUpdated(List result);

        void onDeselected(List editing);
    }

    public interface DrawListener {
        void onStart();

        void onDrawEnd();
    }

    public enum LoadMode {
        PER_PART,

        PER_LAYER,

        ALL_AT_ONCE
    }

    private static class ImageLoadTask extends TaskRunner.Task {
        private final ImageSource decoder;
        private final String path;
        private final int width;
        private final int height;
        private final boolean exactSize;

        ImageLoadTask(final Handler handler, final TaskRunner.Callback callback, final ImageSource decoder,
                final String path, final int width, final int height, final boolean exactSize) {
            super(handler, callback);
            this.decoder = decoder;
            this.path = path;
            this.width = width;
            this.height = height;
            this.exactSize = exactSize;
        }

        @Override
        protected void execute() throws MessageException {
            final ImageSource.Options options = new ImageSource.Options();
            options.width = width;
            options.height = height;
            options.exactSize = exactSize;
            // Decoded images go through the decoder's cache.
            options.useCache = true;
            setResult(decoder.load(path, options, null));
        }
    }

    public enum FitMode {
        FIT_CENTER,

        FIT_WIDTH,

        FIT_HEIGHT
    }

    public enum PageChangingGesture {
        FLICK_AND_SWIPE,

        FLICK,

        SWIPE,

        DISABLE
    }

    public enum TransitionAnimation {
        SLIDE,

        SCROLL,

        NONE
    }

    private enum ScrollDirection {
        FREE,

        HORIZONTAL,

        VERTICAL
    }

    private static class FitRequest {
        private final String name;
        private final FitMode fitMode;

        FitRequest(final String name, final FitMode fitMode) {
            this.name = name;
            this.fitMode = fitMode;
        }
    }

    private class GestureHandler extends GestureDetector.SimpleOnGestureListener {
        private ScrollDirection direction;

        private GestureHandler() {
        }

        /**
         * One axis must be more than twice the other to lock direction. For example, (30, 10) is
         * HORIZONTAL, (15, 10) is FREE and (0, 0) is FREE.
         */
        private ScrollDirection detectDirection(final float dx, final float dy) {
            final float x = Math.abs(dx);
            final float y = Math.abs(dy);
            if (x > y * 2) {
                return ScrollDirection.HORIZONTAL;
            }
            if (y > x * 2) {
                return ScrollDirection.VERTICAL;
            }
            return ScrollDirection.FREE;
        }
    }

    /**
     * Holds fit requests until the page they name becomes the current page.
     */
    private class PendingFits {
        private final HashMap pendingFits = new HashMap();

        private PendingFits() {
        }

        void clearPending() {
            pendingFits.clear();
        }

        void dispatchFit(final FitRequest fit) {
            final AccessScrollListener listener = accessScrollListener;
            if (listener != null) {
                // FIT_CENTER reports false for both axes.
                listener.onAccessScroll(fit.name,
                        fit.fitMode == FitMode.FIT_WIDTH,
                        fit.fitMode == FitMode.FIT_HEIGHT);
            }
        }

        /**
         * Removing before dispatch makes each pending fit fire at most once.
         */
        void dispatchPendingFit(final String name) {
            final FitRequest fit = (FitRequest) pendingFits.remove(name);
            if (fit != null) {
                dispatchFit(fit);
            }
        }

        /**
         * With no current page the request is dropped, not held. Only one request is kept per
         * name, so a later one replaces an earlier one.
         */
        void queueFit(final String name, final FitMode fit) {
            final PageLayout2 page = currentPage;
            if (page == null) {
                return;
            }
            final FitRequest request = new FitRequest(name, fit);
            final String tag = page.getItemTag(getCurrentPageIndex());
            if (name.equals(tag)) {
                dispatchFit(request);
            } else {
                pendingFits.put(name, request);
            }
        }
    }

    class Renderer implements GlView.RenderCallback {
        private final GlRenderer graphics;
        private final DrawRequest textureLoader;

        Renderer(final Context context) {
            graphics = new GlRenderer();
            textureLoader = new DrawRequest(context);
        }

        private void deactivatePage(final PageLayout2 page) {
            final PageLayout2 current = currentPage;
            if (current == page) {
                current.relayout(false);
            }
        }

        @Override
        public void onSurfaceCreated(final EGLConfig config) {
            Logger2.trace();
            graphics.init();
            textureLoader.attach(graphics);
            final List actions = new ArrayList();
            // drainTo moves only the actions present now. Any action queued while these run waits
            // for the next surface creation. They run after init and attach so they have a live
            // renderer.
            pendingActions.drainTo(actions);
            for (Iterator i = actions.iterator(); i.hasNext(); ) {
                final Runnable action = (Runnable) i.next();
                action.run();
            }
            queueTasks(loadIndicator);
            queueTasks(errorImages);
        }

        @Override
        public void onSurfaceDestroyed(final boolean contextLost) {
            Logger2.debug("contextLost=%b", contextLost);
            final PageLayout2 page = currentPage;
            // The page is reset before the texture loader and programs are released.
            if (page != null) {
                page.reset();
            }
            queueBackgroundTasks(loadIndicator);
            queueBackgroundTasks(errorImages);
            textureLoader.release();
            graphics.releasePrograms();
        }

        @Override
        public void onDrawFrame() {
            graphics.onCreate();

            final PageLayout2 localDocument = currentPage;
            final boolean isValid = isDocumentValid(localDocument);
            if (isValid) {
                graphics.setClearColor(backgroundColor);
            } else {
                // The loading colour applies only while the page is not valid, outside
                // ALL_AT_ONCE, and when it is non-zero. A colour value of 0 can therefore never be
                // used as a loading colour.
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
            if (!isValid) {
                final LoadingIndicator indicator = loadIndicator;
                if (indicator != null) {
                    indicator.draw(textureLoader.getPage(), 0.0f, 0.0f, pageSize.width, pageSize.height);
                    indicator.advance();
                    // Asks for another frame so the indicator keeps animating until the page
                    // becomes valid.
                    refresh();
                }
                // The early return still closes the frame and updates visibility, just like the
                // normal path.
                graphics.onDestroy();
                animationHandler.update();
                return;
            }
            // A false result means the page is not fully drawn yet, so another frame is requested.
            if (!localDocument.draw(textureLoader)) {
                refresh();
            }
            fitDispatcher.draw(textureLoader.getLayout());
            graphics.onDestroy();
            animationHandler.update();
        }

        @Override
        public void onSurfaceChanged(final int width, final int height) {
            Logger2.debug("width=%d, height=%d", width, height);
            pageSize = new Size(width, height);
            graphics.setViewport(width, height);

            final PageLayout2 localDocument = currentPage;
            if (localDocument != null) {
                localDocument.setSize(width, height);
                // Runs later on the main thread. deactivatePage relayouts only if this page is
                // still the current one by then.
                mainHandler.post(() -> deactivatePage(localDocument));
                return;
            }
            // A document is only ensured when none exists yet. An existing page is resized
            // instead.
            ensureDocument();
        }

        boolean isInitialized() {
            return graphics.hasPrograms();
        }
    }

    private class PageScroller {
        private int pageIndex;
        /**
         * The fraction of the page dimension a drag must pass to turn the page; it is compared
         * against the rate in settleOnPage.
         */
        private float scale = 0.5f;

        private PageScroller() {
        }

        public float getScale() {
            return scale;
        }

        /**
         * Records the start page only while the page rests exactly on a boundary, so a scroll that
         * is in progress keeps its original start index for settleOnPage.
         */
        void updatePageIndex() {
            final PageLayout2 page = currentPage;
            if (!isDocumentValid(page)) {
                return;
            }
            if (isScrollMode()) {
                return;
            }
            if (page.getScrollOffset() != 0f) {
                return;
            }
            pageIndex = page.getCurrentIndex();
        }

        /**
         * Unlike updatePageIndex, this records the index even mid-scroll and in scroll mode.
         */
        void updateFlingIndex() {
            final PageLayout2 page = currentPage;
            if (!isDocumentValid(page)) {
                return;
            }
            pageIndex = page.getCurrentIndex();
        }

        public void setScale(float scale) {
            this.scale = scale;
        }

        /**
         * Works out where a drag that ended off a page boundary should land. Nothing happens when
         * there is no valid page, in scroll mode, or when the offset is already zero.
         */
        void settleOnPage() {
            final PageLayout2 page = currentPage;
            if (!isDocumentValid(page)) {
                return;
            }
            if (isScrollMode()) {
                return;
            }
            final float offset = page.getScrollOffset();
            if (offset == 0f) {
                return;
            }
            final boolean isReversed = page.isReversed();
            final boolean isPageChangeable = isPageChangeable();
            // pageSize is set in onSurfaceChanged, so this needs a surface size before it runs.
            final int dimension = isPageChangeable ? pageSize.height : pageSize.width;

            int index = page.getCurrentIndex();
            float pageGapRatio = pageGap / 2f;
            // This is the share of the page dimension the drag has covered, not counting half the
            // gap between pages. For example, gap 50, dimension 1000 and offset -400 give (400 -
            // 25) / 1000 = 0.375.
            float currentRate = (Math.abs(offset) - pageGapRatio) / dimension;
            final int startIndex = pageIndex;

            // If the current index has already moved off the start page, the offset is measured
            // from the new page, so the rate is flipped to stay relative to the start page. For
            // example, 0.375 becomes 0.625.
            if (index != startIndex) {
                currentRate = 1 - currentRate;
            }
            if (index == startIndex) {
                // Moved past the threshold: turn to the neighbouring page in the drag direction.
                if (currentRate > scale) {
                    // In page-changeable mode a negative offset always means the next page.
                    // Otherwise the horizontal direction is swapped when the layout is reversed.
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
            scrollToPage(index, animationDuration);
        }
    }
}
