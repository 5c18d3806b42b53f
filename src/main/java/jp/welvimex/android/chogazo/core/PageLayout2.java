package jp.welvimex.android.chogazo.core;
import android.graphics.Rect;
import errors.MessageException;
import image.pipeline.ImageSize;
import image.pipeline.RequestDispatcher;
import image.pipeline.Size;
import image.pipeline.TaskExecutor;
import image.pipeline.TiledLayer;
import image.pipeline.WorkerConfig;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import render.Painter;
import tiles.TileKeys;

/**
 * Holds nine SpreadLayout columns that share one dispatcher, one tile listener and the same tile
 * sizes. Zoom, scale type and positioning are done under the static lock.
 */
class PageLayout2 {

    /**
     * Static, so the lock is shared by every instance, not just this one.
     */
    static final Object lock = new Object();

    private final PageView view;
    private final PageLayout options;

    private final ImageLayoutManager bitmapLoader;

    private final RequestDispatcher loader;

    private final SpreadLayout[] columns;

    private final List pages;

    private final BasePage[] blankPageData;

    private List entries;

    private float offsetX;
    private float offsetY;

    private boolean dirty;

    private PageView.ViewState state;

    private boolean reversed;

    private int spreadIndex;

    private int anchorX;

    private int anchorY;

    private Size pageSize;
    private int pageCount;
    private int pageIndex;

    private int cachedIndex = -1;

    PageLayout2(
            PageView view,
            PageLayout options,
            TaskExecutor executor
    ) {
        this.view = view;
        this.options = options;
        bitmapLoader = new ImageLayoutManager(options.getCache(),
                view.getLoadExecutor());
        bitmapLoader.setLayoutListener(new FinishCallback(this));
        bitmapLoader.setProgressListener(new ProgressCallback());
        pages = new CopyOnWriteArrayList();
        setState(PageView.ViewState.LAYOUT);
        final BasePage[] pageData = view.getBlankPageData();
        if (pageData != null && pageData.length != 0) {
            blankPageData = Arrays.copyOf(pageData, pageData.length);
            // any blank page entry is rejected
            if (blankPageData.length > 0) {
                throw new IllegalArgumentException();
            }
        } else {
            blankPageData = null;
        }
        initialize();
        pageIndex = 0;
        // One listener serves all nine spreads. The page index and label are read back out of the
        // tile key through TileKeys.
        TiledLayer.TileListener listener = new TiledLayer.TileListener() {

            @Override
            public void onTileLoaded(String key, Size v) {
                final int index = TileKeys.getIndex(key);
                final boolean visible = isDisplayed() || view.areLinksVisible();
                refreshRegion(index, visible);
                view.refresh();
            }

            @Override
            public void onTileError(String key, Throwable error) {
                // Unsupported-operation and class-loading failures are rethrown unchecked out of
                // the callback. Any other error is wrapped with the tile label and reported to the
                // draw listeners with its index.
                if (error instanceof UnsupportedOperationException) {
                    throw new RuntimeException(error);
                }
                if (error instanceof ClassNotFoundException) {
                    throw new RuntimeException(error);
                }
                if (error instanceof NoClassDefFoundError) {
                    throw new RuntimeException(error);
                }
                final String name = TileKeys.getLabel(key);
                final int index = TileKeys.getIndex(key);
                Exception cause = MessageException.wrap(name, error);
                view.notifyDrawListeners(cause, index);
                view.refresh();
            }

            @Override
            public void onTileUpdated(String key, Rect regionRect, boolean onlyLoXY) {
                view.refresh();
            }
        };
        // The dispatcher runs 2 high-priority, 2 fetch and 3 low-priority threads on the cache's
        // executor.
        loader = new RequestDispatcher(
                options.getCache().getExecutor(),
                new WorkerConfig.Builder()
                        .setHighPriorityThreadCount(2)
                        .setFetchThreadCount(2)
                        .setLowPriorityThreadCount(3)
                        .build()
        );
        final ImageSize maxTileSize = options.getCache().getMaxTileSize();
        final ImageSize baseTileSize = options.getCache().getBaseTileSize();
        // The base tile size must be present before any spread is built. The max tile size is not
        // checked and is passed on as it is.
        if (baseTileSize == null) {
            throw new IllegalArgumentException(
                    "BaseTileSize of this BitmapLoader is null"
            );
        }
        columns = new SpreadLayout[9];
        for (int i = 0, l = columns.length; i < l; i++) {
            columns[i] = new SpreadLayout(
                    executor, loader, listener, maxTileSize, baseTileSize
            );
        }
    }

    private void dispatchTile(Painter v, SpreadLayout p, int index) {
        final int n = p.getPageNumber(index);
        // A page number of -1 means the index has no page, so nothing is dispatched.
        if (n != -1) {
            for (Iterator i = pages.iterator();
                 i.hasNext();
                ) {
                android.support.v4.media.session.c_2.a(i.next());
                throw null;
            }
        }
    }

    /**
     * Checks visibility only along the scroll axis: horizontal when pages can't change, vertical
     * otherwise. Example: posX 0, scrollX 100, scale 2, offsetX -50 gives left 150; with viewWidth
     * 300, right is 750. That is in view for a page width of 1000 with zero anchors.
     */
    private boolean isTileInView(
            SpreadLayout p,
            float posX,
            float posY,
            float scrollX,
            float scrollY,
            float viewWidth,
            float viewHeight
    ) {
        if (isPageReady(p, 1)) {
            return true;
        }
        if (!isDisplayed()) {
            return false;
        }
        int w = anchorX;
        int h = anchorY;
        final float pageScale = getCurrentSheetSize();
        if (!view.isPageChangeable()) {
            // When reversed, the anchors swap roles on the horizontal edges.
            if (reversed) {
                final int tmp = h;
                h = w;
                w = tmp;
            }
            final float left = posX + scrollX * pageScale + getOffsetX();
            final float right = viewWidth * pageScale + left;
            return right >= -w && left <= pageSize.width + h;
        }
        final float top = posY + scrollY * pageScale + getOffsetY();
        final float bottom = viewHeight * pageScale + top;
        return bottom >= -w && top <= pageSize.height + h;
    }

    /**
     * Zoom is reset to 1 unless it is being recalculated. A spread without its own fit mode takes
     * the view's scale type. A spread that isn't laid out yet is neither positioned nor prepared.
     */
    private void applyTileImage(SpreadLayout p, boolean shouldRecalculateZoom) {
        if (!isLayoutEnabled()) {
            return;
        }
        final PageView.FitMode fitMode;
        synchronized (lock) {
            if (!shouldRecalculateZoom) {
                p.setZoom(1.0f);
            }
            fitMode = getFitMode(p);
            PageView.FitMode scaleType = fitMode;
            if (scaleType == null) {
                scaleType = view.getScaleType();
            }
            p.setScaleType(scaleType);
            if (p.isLaidOut()) {
                positionTile(p, shouldRecalculateZoom);
            } else {
                return;
            }
        }
        prepareSpread(p);
        // Page status is shown only when the spread has its own fit mode and a first page entry.
        if (fitMode == null) {
            return;
        }
        final PageEntry entry = p.getPageInfo(0);
        if (entry == null) {
            return;
        }
        view.showPageStatus(entry.getName(), fitMode);
    }

    /**
     * The offset is always applied; a gap is computed only when not displayed. When animating, the
     * current spread's gap overrides the computed one so the new spread lines up with it.
     */
    private void positionTile(SpreadLayout p, boolean animate) {
        float gapX = 0;
        float gapY;
        final float offsetX = getOffsetX();
        final float offsetY = getOffsetY();
        p.setOffset(offsetX, offsetY);
        if (isDisplayed()) {
            return;
        }
        final boolean pageable = view.isPageChangeable();
        if (!isSpreadFitted(p)) {
            if (!isWide(p)) {
                // A vertical gap is used when scrolled below zero, or at exactly zero on a
                // reversed spread.
                if (offsetY < 0 || (offsetY == 0 && p.isReversed())) {
                    gapY = computeOffsetFor(p);
                } else {
                    gapY = 0;
                }
                if (offsetX < 0 || (offsetX == 0 && p.isClickable())) {
                    gapX = measureFreeWidth(p);
                }
            } else {
                if (pageable) {
                    if (reversed) {
                        gapX = measureFreeWidth(p);
                    }
                    if (animate) {
                        gapX = getCurrentSpread().getGapX();
                    }
                    gapY = 0;
                } else {
                    gapX = measureFreeWidth(p);
                    gapY = 0;
                    if (animate) {
                        gapY = getCurrentSpread().getGapY();
                    }
                }
            }
        } else {
            if (pageable) {
                gapY = computeOffsetFor(p);
                if (!reversed) {
                    gapX = measureFreeWidth(p);
                }
                if (animate) {
                    gapX = getCurrentSpread().getGapX();
                }
            } else {
                gapY = 0;
                if (animate) {
                    gapY = getCurrentSpread().getGapY();
                }
            }
        }
        p.setGap(
                computeX(p, gapX),
                computeY(p, gapY)
        );
    }

}
