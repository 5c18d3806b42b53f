/*
 * Lays out a document's pages in nine reusable SpreadLayout slots around a center slot, tracks the
 * scroll position and the current page, and draws the slots. Construction builds the page list
 * with extra blank pages inserted, hands it to an ImageLayoutManager that measures page sizes, and
 * starts a RequestDispatcher whose tile callbacks refresh the slot holding a page. Layout stays
 * disabled until setSize supplies a view size and the measurer reports ready. After that,
 * relayout, selectPage and the scroll methods go through fitPage or moveTo into applyPosition,
 * which rotates the slot array, updates the current page and reruns layoutPages, drawPage and
 * applyTileImage. The static lock serializes slot changes against the snapshot that draw takes
 * before rendering.
 */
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
import image.pipeline.FloatSize;
import java.util.ArrayList;
import android.graphics.RectF;
import android.graphics.PointF;
import render.QuadClipper;
import app.util3.AppLogger;
import text.LabelUtils;

/**
 * Slot 4 of the columns array is the current spread. Slots 0 to 3 lie on one side of it and slots
 * 5 to 8 on the other, and the array is rotated when the page changes so that laid-out slots
 * travel with their pages.
 */
class PageLayout2 {

    /**
     * Static, so every instance shares one monitor. It guards offsets, zoom, slot rotation and the
     * per-slot snapshot taken in draw.
     */
    static final Object lock = new Object();

    private final PageView view;
    private final PageLayout options;

    /**
     * Measures page sizes and sums sheet extents. Its isReady result drives isBusy, and isBusy
     * gates layout.
     */
    private final ImageLayoutManager bitmapLoader;

    /**
     * Tile loader shared by all nine slots. suspend and resume stop and restart its workers.
     */
    private final RequestDispatcher loader;

    /**
     * Nine slots with index 4 as the center; containsLeftColumn covers 0 to 3, containsRightColumn
     * covers 5 to 8, and containsInRange(…, 1) covers 3 to 5.
     */
    private final SpreadLayout[] columns;

    private final List pages;

    /**
     * Copy of the view's extra blank pages, or null when the view supplies none. collectItems and
     * getUnloadedCount check for null before using it.
     */
    private final BasePage[] blankPageData;

    private List entries;

    /**
     * Absolute scroll position in layout coordinates. getCurrentOffsetX and getCurrentOffsetY
     * subtract the current sheet's own offset from it.
     */
    private float offsetX;
    private float offsetY;

    /**
     * True while the loader workers are stopped by suspend, which makes repeated suspend or resume
     * calls no-ops.
     */
    private boolean dirty;

    /**
     * Starts as null, so the first setState in the constructor posts LAYOUT to the view. Layout
     * stays disabled while the state is LAYOUT.
     */
    private PageView.ViewState state;

    /**
     * Set from options.isSpread() in initialize. It flips the horizontal order of sheets in
     * offset, hit-test and slot-placement math.
     */
    private boolean reversed;

    private int spreadIndex;

    private int anchorX;

    private int anchorY;

    /**
     * View size from setSize. It is null until then, which keeps isLayoutEnabled false and
     * scrollToPage a no-op.
     */
    private Size pageSize;
    /**
     * Position of the first item. offsetOf subtracts it so that the first item maps to sheet 0.
     */
    private int pageCount;
    /**
     * Index into items of the current page. moveToPage stores it, and setTargetSheet stores a
     * clamped value.
     */
    private int pageIndex;

    /**
     * Last index for which moveToPage returned true. The -1 start marks that no move has happened
     * yet.
     */
    private int cachedIndex = -1;

    PageLayout2(
            PageView view,
            PageLayout options,
            TaskExecutor executor
    ) {
        this.view = view;
        this.options = options;
        // Created before initialize runs, because initialize posts the item list to it.
        bitmapLoader = new ImageLayoutManager(options.getCache(),
                view.getLoadExecutor());
        bitmapLoader.setLayoutListener(new FinishCallback(this));
        bitmapLoader.setProgressListener(new ProgressCallback());
        pages = new CopyOnWriteArrayList();
        setState(PageView.ViewState.LAYOUT);
        final BasePage[] pageData = view.getBlankPageData();
        // An empty array is treated like null, so the later blank-page loops run only when the
        // view supplies at least one entry.
        if (pageData != null && pageData.length != 0) {
            blankPageData = Arrays.copyOf(pageData, pageData.length);
        } else {
            blankPageData = null;
        }
        // Must run after blankPageData is set, because collectItems inserts those pages.
        initialize();
        pageIndex = 0;
        // A single listener serves all nine slots. Callbacks find their page through the index
        // encoded in the tile key.
        TiledLayer.TileListener listener = new TiledLayer.TileListener() {

            @Override
            public void onLoaded(String key, Size v) {
                // Only the first slot holding this page is re-laid out, with zoom recalculated
                // when scrolling or when links are shown.
                final int index = TileKeys.getIndex(key);
                final boolean visible = isScrollMode() || view.areLinksVisible();
                refreshRegion(index, visible);
                view.refresh();
            }

            @Override
            public void onError(String key, Throwable error) {
                // These three error types escape as unchecked exceptions instead of being
                // reported. Every other error is wrapped with the page label and sent to the
                // view's draw listeners.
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
                MessageException cause = MessageException.wrap(name, error);
                view.notifyDrawListeners(cause, index);
                view.refresh();
            }

            @Override
            public void onTileDone(String key, Rect regionRect, boolean onlyLoXY) {
                view.refresh();
            }
        };
        // Two high-priority, two fetch and three low-priority worker threads.
        loader = new RequestDispatcher(
                options.getCache().getLoader(),
                new WorkerConfig.Builder()
                        .setHighPriorityThreadCount(2)
                        .setFetchThreadCount(2)
                        .setLowPriorityThreadCount(3)
                        .build()
        );
        // The workers run from the start; suspend and resume stop and restart them.
        loader.startWorkers();
        // Only the fallback size is checked for null. The default size is passed on to every slot
        // as is.
        final ImageSize maxTileSize = options.getCache().getDefaultSize();
        final ImageSize baseTileSize = options.getCache().getFallbackSize();
        if (baseTileSize == null) {
            throw new IllegalArgumentException(
                    "BaseTileSize of this BitmapLoader is null"
            );
        }
        // All slots share the executor, loader and listener, so a tile callback cannot tell the
        // slots apart except by page index.
        columns = new SpreadLayout[9];
        for (int i = 0, l = columns.length; i < l; i++) {
            columns[i] = new SpreadLayout(
                    executor, loader, listener, maxTileSize, baseTileSize
            );
        }
    }

    private void dispatchTile(Painter v, SpreadLayout p, int index) {
        final int n = p.getPageNumber(index);
        if (n != -1) {
            for (Iterator i = pages.iterator();
                 i.hasNext();
                ) {
                c_2.a(i.next());
                throw null;
            }
        }
    }

    /**
     * Center-side slots 3 to 5 count as visible in every mode. Other slots count as visible only
     * in scroll mode, when their extent overlaps the view widened by the lowerBound and upperBound
     * margins.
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
        if (containsInRange(p, 1)) {
            return true;
        }
        if (!isScrollMode()) {
            return false;
        }
        // The margins are swapped when the order is reversed so that each margin stays on the same
        // reading side.
        int w = lowerBound;
        int h = upperBound;
        final float pageScale = getScale();
        if (!view.isPageChangeable()) {
            if (reversed) {
                final int tmp = h;
                h = w;
                w = tmp;
            }
            // Scaled horizontal extent of the slot. For example, with view width 1000, both
            // margins 200, left 1100 and right 2100, the test passes because 1100 <= 1200.
            final float left = posX + scrollX * pageScale + getScrollX();
            final float right = viewWidth * pageScale + left;
            return right >= -w && left <= pageSize.width + h;
        }
        // With page changing on, the same overlap test runs on the vertical axis against the view
        // height.
        final float top = posY + scrollY * pageScale + getScrollY();
        final float bottom = viewHeight * pageScale + top;
        return bottom >= -w && top <= pageSize.height + h;
    }

    /**
     * Applies a fit mode and gap to one slot. Without recalculation the slot's zoom is first reset
     * to 1. The fit mode comes from getFitMode, or from the view's scale type when that returns
     * null. The slot is positioned only once it is laid out. The page status is shown only when
     * getFitMode chose a mode and slot page 0 has an entry.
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
        // Runs outside the lock. It tells the view whether the slot just adjusted is the center
        // slot.
        updateManipulation(p);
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
     * Places a slot in paged mode. The center slot aligns to its far edge when scrolled negative,
     * and otherwise to 0. Side slots align by side, reading direction and pageability, and with
     * animate they copy the center slot's gaps so neighbours line up. Scroll mode keeps only the
     * offset.
     */
    private void positionTile(SpreadLayout p, boolean animate) {
        float gapX = 0;
        float gapY;
        final float offsetX = getCurrentOffsetX();
        final float offsetY = getCurrentOffsetY();
        p.setOffset(offsetX, offsetY);
        if (isScrollMode()) {
            return;
        }
        final boolean pageable = view.isPageChangeable();
        if (!containsLeftColumn(p)) {
            if (!containsRightColumn(p)) {
                // A negative offset, or exactly 0 with the slot's reversed flag set, pins the slot
                // to its bottom limit, which is view height minus content height.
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
                        gapX = getCenterColumn().getGapX();
                    }
                    gapY = 0;
                } else {
                    gapX = measureFreeWidth(p);
                    gapY = 0;
                    if (animate) {
                        gapY = getCenterColumn().getGapY();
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
                    gapX = getCenterColumn().getGapX();
                }
            } else {
                gapY = 0;
                if (animate) {
                    gapY = getCenterColumn().getGapY();
                }
            }
        }
        // Both gaps are clamped to at most 0 and to no less than the slot's free width or height.
        p.setGap(
                clampStartFor(p, gapX),
                clampEndFor(p, gapY)
        );
    }

    /**
     * Side slots are processed before the center slot. With zDisplayEntire set, they therefore
     * read the center gap as it stood before this pass.
     */
    void layoutLines(boolean zDisplayEntire) {
        int n = columns.length;
        for (int i = 0; i < n; i++) {
            SpreadLayout spread = columns[i];
            if (isCenterColumn(spread)) {
                continue;
            }
            applyTileImage(spread, zDisplayEntire);
            spread.cancelPages();
        }
        SpreadLayout spread = getCenterColumn();
        applyTileImage(spread, zDisplayEntire);
        spread.cancelPages();
    }
    
    TextSource findView(int key) {
        ItemInfo ii = getItem(key);
        if (ii == null) {
            return null;
        }
        return ii.content.getLabel();
    }
    
    /**
     * Page numbers from both positions of all nine slots, skipping the negative ones that mark an
     * empty position.
     */
    List getSpanIndices() {
        List retval = new ArrayList(3);
        SpreadLayout[] spreads = columns;
        int n = spreads.length;
        for (int i = 0; i < n; i++) {
            SpreadLayout spread = spreads[i];
            int index = spread.getPageNumber(0);
            if (index >= 0) {
                retval.add(index);
            }
            index = spread.getPageNumber(1);
            if (index >= 0) {
                retval.add(index);
            }
        }
        return retval;
    }
    
    /**
     * False for an index outside the item list. Otherwise it returns the item's isReady flag.
     */
    boolean isVisibleAt(int key) {
        ItemInfo ii = getItem(key);
        if (ii == null) {
            return false;
        }
        boolean retval = ii.isReady();
        if (retval == true) {
            return true;
        }
        return false;
    }
    
    float getMinHeight() {
        SpreadLayout spread = getCenterColumn();
        return measureMinHeight(spread);
    }
    
    /**
     * The scaled view height, or the slot's getMaxWidth value if that is larger. Example: scale 2
     * and height 800 give 1600, unless getMaxWidth exceeds that.
     */
    float measureMinHeight(SpreadLayout spread) {
        float retval1 = spread.getScale();
        float retval2 = Math.max(retval1 * pageSize.height, spread.getMaxWidth());
        return retval2;
    }
    
    float getStartPadding() {
        SpreadLayout spread = getCenterColumn();
        return spread.getLeft();
    }
    
    float getEndPadding() {
        SpreadLayout spread = getCenterColumn();
        return spread.getTop();
    }
    
    /**
     * True only when layout is enabled and the center slot reports both fitted and all pages
     * scaled.
     */
    boolean isLineReady() {
        SpreadLayout spread = getCenterColumn();
        boolean reversed = isLayoutEnabled();
        if (reversed == false) {
            return false;
        }
        boolean fitted = spread.isFitted();
        if (fitted == false) {
            return false;
        }
        boolean retval = spread.isAllPagesScaled();
        if (retval == true) {
            return true;
        }
        return false;
    }
    
    float getMinWidth() {
        SpreadLayout spread = getCenterColumn();
        return measureMinWidth(spread);
    }
    
    /**
     * The scaled view width, or the slot's getMaxHeight value if that is larger. measureFreeWidth
     * subtracts this from the view width.
     */
    float measureMinWidth(SpreadLayout spread) {
        float retval1 = spread.getScale();
        float retval2 = Math.max(retval1 * pageSize.width, spread.getMaxHeight());
        return retval2;
    }
    
    int getOffset() {
        return pageIndex;
    }
    
    /**
     * Paged mode reads the center slot's two positions, and scroll mode hit-tests both positions
     * of every slot. If nothing is found, the current page index is returned, so the list is never
     * empty.
     */
    List getVisibleIndices() {
        List retval = new ArrayList(2);
        boolean next = isScrollMode();
        if (next == false) {
            SpreadLayout spread = getCenterColumn();
            int index = spread.getPageNumber(0);
            if (index >= 0) {
                retval.add(index);
            }
            index = spread.getPageNumber(1);
            if (index >= 0) {
                retval.add(index);
            }
        } else {
            SpreadLayout[] spreads = columns;
            int n = spreads.length;
            for (int i = 0; i < n; i++) {
                SpreadLayout spread = spreads[i];
                int index = spread.hitTestPageIndex(0);
                if (index >= 0) {
                    retval.add(index);
                }
                index = spread.hitTestPageIndex(1);
                if (index >= 0) {
                    retval.add(index);
                }
            }
        }
        boolean retval2 = retval.isEmpty();
        if (retval2 == false) {
            return retval;
        }
        int offset = getOffset();
        retval.add(offset);
        return retval;
    }
    
    /**
     * One status per filled position in slot order. Positions whose item or sizes are missing are
     * dropped by buildItem.
     */
    List getItemViews() {
        List retval = new ArrayList();
        SpreadLayout[] spreads = columns;
        int n = spreads.length;
        for (int i = 0; i < n; i++) {
            SpreadLayout spread = spreads[i];
            int index = spread.getPageNumber(0);
            PageView.PageStatus ps1 = buildItem(spread, index);
            if (ps1 != null) {
                retval.add(ps1);
            }
            index = spread.getPageNumber(1);
            PageView.PageStatus ps2 = buildItem(spread, index);
            if (ps2 != null) {
                retval.add(ps2);
            }
        }
        return retval;
    }
    
    /**
     * Layout needs a view size, a non-null state other than LAYOUT, and a ready measurer. relayout
     * is what moves the state to ARRANGING or READY.
     */
    boolean isLayoutEnabled() {
        if (pageSize == null) {
            return false;
        }
        if (state == null) {
            return false;
        }
        if (state == PageView.ViewState.LAYOUT) {
            return false;
        }
        boolean retval = isBusy();
        if (retval == true) {
            return false;
        } else {
            return true;
        }
    }
    boolean hasContent() {
        boolean reversed = isLayoutEnabled();
        if (reversed == false) {
            return false;
        }
        SpreadLayout spread = getCenterColumn();
        boolean retval = spread.isLaidOut();
        return retval;
    }
    
    /**
     * In spread mode the page index is turned into a sheet index, so two pages sharing a sheet
     * report the same position.
     */
    int getCurrentPosition() {
        boolean zNoPanOnParallel = this.view.isSpreadMode();
        if (zNoPanOnParallel == false) {
            return pageIndex;
        } else {
            return toSheetIndex(pageIndex);
        }
    }
    
    /**
     * Changes the sheet's x offset only in scroll mode with page changing off. A sheet narrower
     * than the view is centered: view 1000 and sheet 600 add 200. A wider sheet is shifted by the
     * overflow, so view 1000 and sheet 1400 add -400.
     */
    float computeStartOffset(int key, boolean vertical) {
        float retval = getSheetOffsetX(key);
        boolean horizontal = isScrollMode();
        if (!horizontal)
            return retval;
        boolean fitToWidth = this.view.isPageChangeable();
        if (fitToWidth)
            return retval;
        FloatSize xform = computeTransform(key);
        float maxSheetWidth = xform.width * getScale();
        float width;
        width = pageSize.width;
        if (width > maxSheetWidth) {
            float pad;
            pad = (width - maxSheetWidth) / 2f;
            retval += pad;
            return retval;
        }
        boolean reversed = this.reversed;
        // The overflow is only shifted when the reading direction matches the requested side
        boolean mismatched = reversed != vertical;
        if (mismatched) {
            return retval;
        }
        if (width < maxSheetWidth) {
            {                                          
                float contentWidth;
                {
                    contentWidth = (width - maxSheetWidth);
                    retval += contentWidth;
                    return retval;
                } 
            }
        }
        return retval;
    }
    
    boolean isReversed() {
        boolean retval = reversed;
        return retval;
    }
    
    /**
     * Changes the sheet's y offset only in scroll mode with page changing on. A shorter sheet is
     * centered; a taller sheet is moved by the negative overflow unless the horizontal flag is
     * set.
     */
    float computeEndOffset(int key, boolean horizontal) {
        float retval = getSheetOffsetY(key);
        boolean vertical = isScrollMode();
        if (!vertical)
            return retval;
        boolean fitToHeight = this.view.isPageChangeable();
        if (!fitToHeight)
            return retval;
        FloatSize xform = computeTransform(key);
        float maxSheetHeight = xform.height * getScale();
        float height;
        height = pageSize.height;
        if (height > maxSheetHeight) {
            float pad;
            pad = (height - maxSheetHeight) / 2f;
            retval += pad;
            return retval;
        }
        float contentHeight;
        if (horizontal)
            return retval;
        contentHeight = (height - maxSheetHeight);
        retval += contentHeight;
        return retval;
    }
    
    String getItemKey(int offset) {
        ItemInfo ii = getItem(offset);
        if (ii == null) {
            return null;
        } else {
            return ii.content.getKey();
        }
    }
    
    String getItemTag(int offset) {
        ItemInfo ii = getItem(offset);
        if (ii == null) {
            return null;
        } else {
            return ii.content.getName();
        }
    }
    
    /**
     * Checks against the sheet count rather than the page count, so in spread mode valid values
     * are sheet indices.
     */
    boolean isValidIndex(int offset) {
        if (offset < 0) {
            return false;
        }
        int total = getSheetCount();
        if (offset >= total) {
            return false;
        }
        if (offset < total) {
            return true;
        }
        return false;
    }
    /**
     * Upper bound for x used by clampMax. It is 0 with page changing on. In scroll mode, when all
     * sheets plus gaps are narrower than the view, it is the negative shortfall, or 0 when
     * reversed. Otherwise it is the x offset of the last sheet when reversed, or of the first
     * sheet when not.
     */
    float getRemainingSpace() {
        boolean horizontal = isScrollMode();
        boolean fitToHeight = this.view.isPageChangeable();
        if (fitToHeight) {
            return 0f;
        }
        if (horizontal) {
            float lastEdge = getLastEdge();
            float padding = getTotalGap();
            lastEdge += padding;
            float pageWidth = pageSize.width;
            if (lastEdge < pageWidth) {
                boolean reversed = this.reversed;
                if (!reversed) {
                    return (lastEdge - pageWidth);
                }
                return 0f;
            }
        }
        boolean reversed = this.reversed;
        if (reversed) {
            float offset;
            int count = getSheetCount();
            int last = count - 1;
            offset = getSheetOffsetX(last);
            return offset;
        }
        float offset2;
        offset2 = getSheetOffsetX(0);
        return offset2;
    }
    
    /**
     * Upper bound for y used by clampMin.
     */
    float getNoOffset() {
        return 0f;
    }
    
    float getFreeWidth() {
        SpreadLayout spread = getCenterColumn();
        float retval = measureFreeWidth(spread);
        return retval;
    }
    
    /**
     * Negative when the content is wider than the view. Example: view 1000 and minimum width 1600
     * give -600.
     */
    float measureFreeWidth(SpreadLayout spread) {
        int width = pageSize.width;
        float minWidth = measureMinWidth(spread);
        float retval = width - minWidth;
        return retval;
    }
    /**
     * Sheet index of the page shown before the latest successful moveToPage, or of the new page on
     * the first move. canMoveForward and canNavigate compare it with the last sheet.
     */
    private int count;
    /**
     * With an empty item list the result is -1.
     */
    private int clampPage(int page) {
        if (page < 0) {
            return 0;
        }
        if (page < getPageCount()) {
            return page;
        }
        page = getPageCount() - 1;
        return page;
    }
    /**
     * One gap between each pair of neighbouring sheets. Three sheets with gap 20 give 40.
     */
    private int getTotalGap() {
        return this.view.getPageGap() * (getSheetCount() - 1);
    }
    // True when layout is disabled or the given sheet sits at another position than the current page.
    private boolean isSameSheet(int sheetIndex) {
        boolean isSameSheet = false;
        if (isLayoutEnabled()) {
            int sourcePosition = toSheetIndex(this.pageIndex);
            int destPosition = toSheetIndex(sheetIndex);
            if (sourcePosition != destPosition) {
                isSameSheet = true;
            }
        } else {
            isSameSheet = true;
        }
        return isSameSheet;
    }
    /**
     * Re-runs scrollToPage for the current page. It returns false when there is no view size yet
     * or the measurer is still busy.
     */
    private boolean isCurrentPageScrolled() {
        return scrollToPage(this.pageIndex);
    }
    private boolean isScrollMode() {
        return this.view.isScrollMode();
    }
    /**
     * Covers slots from 4-range to 4+range, clipped to 0..8. Range 1 gives slots 3, 4 and 5.
     */
    private boolean containsInRange(SpreadLayout column, int range) {
        int start = Math.max(4 - range, 0);
        int limit = Math.min(range + 4, 8);
        if (start <= limit) {
            for (int i = start; i <= limit; i++) {
                if (column == this.columns[i]) {
                    return true;
                }
            }
        }
        return false;
    }
    // True when the given index differs from the current page.
    private boolean isPageIndex(int pageIndex) {
        return this.pageIndex != pageIndex;
    }
    /**
     * Equal offsets still count as changed while layout is disabled, so callers re-apply the
     * position once layout becomes possible.
     */
    private boolean isOffsetChanged(float offsetX, float offsetY) {
        if ((this.offsetX == offsetX) && (this.offsetY == offsetY)) {
            return !isLayoutEnabled();
        }
        return true;
    }
    /**
     * Throws when the current page has no item. With the flag unset, it is true only when page
     * changing is on and the current sheet equals the remembered count - 1.
     */
    private boolean canMoveForward(boolean isAlternative) {
        ItemInfo item = getItem(getOffset());
        if (item != null) {
            boolean isChangeable = this.view.isPageChangeable();
            int index = getCurrentPosition();
            boolean isLast = index == this.count - 1;
            if (isAlternative) {
                return false;
            }
            if (isChangeable && isLast) {
                return true;
            }
            return false;
        }
        throw new IllegalStateException("SheetItem not found, pageIndex=" + getOffset());
    }
    /**
     * Adds one blank page for each entry whose index equals requestId, numbered after
     * baseVirtualPage. Example: two such entries and base 5 give pages 6 and 7 and a return value
     * of 2.
     */
    private int collectPages(List<KeyedPage> result, int requestId, int baseVirtualPage) {
        int count = 0;
        BasePage[] array = this.blankPageData;
        for (BasePage data : array) {
            if (requestId == data.index) {
                count++;
                KeyedPage keyed = new KeyedPage(data.title, baseVirtualPage + count);
                result.add(keyed);
            }
        }
        return count;
    }
    /**
     * Runs only in paged mode. It recalculates zoom when links are visible.
     */
    private void applyTiles(boolean clear) {
        if (!isScrollMode()) {
            SpreadLayout[] columns = this.columns;
            int length = columns.length;
            for (int i = 0; i < length; i++) {
                SpreadLayout column = columns[i];
                // The center column is only refreshed when a full clear is requested.
                if (clear || !isCenterColumn(column)) {
                    applyTileImage(column, this.view.areLinksVisible());
                }
            }
        }
    }
    private boolean isCenterColumn(SpreadLayout layout) {
        return layout == this.columns[4];
    }
    private void updateManipulation(SpreadLayout adjusted) {
        this.view.finishManipulation(isCenterColumn(adjusted));
    }
    /**
     * Forces relayout even when layout is already enabled.
     */
    void logAndRelayout() {
        AppLogger.logTrace(null, "");
        relayout(true);
    }
    static void logProgress(int progress, int max) {
        AppLogger.logDebug("progress=%d, max=%d", progress, max);
    }
    // Busy while the page sizes that the layout is computed from are still loading.
    boolean isBusy() {
        return !this.bitmapLoader.isReady();
    }
    /**
     * In scroll mode, true while the measurer is not ready. In paged mode, false.
     */
    private boolean canShowSheets() {
        if (isScrollMode()) {
            boolean isImageSheetMode = this.bitmapLoader.isReady();
            return !isImageSheetMode;
        }
        return false;
    }
    /**
     * Maps a point to a page index. In fitted mode, when the sheet differs from the current one, a
     * positive x difference keeps the index (a negative one when reversed). If neither that nor a
     * decrease in y applies, the index steps to the second page of a two-page sheet.
     */
    private int resolveIndexAt(float x2, float y2) {
        int pageIndex = normalizeIndex(pageIndexAt(x2, y2));
        if (!this.view.isPageFitted()) {
            return pageIndex;
        }
        if (isSameSheet(pageIndex)) {
            float diffX = this.offsetX - x2;
            float diffY = this.offsetY - y2;
            if ((isReversed() && diffX < 0.0f) || (!isReversed() && diffX > 0.0f)) {
                return pageIndex;
            }
            if (!(diffY > 0.0f)) {
                // Step to the next page when both pages belong to the same spread.
                ItemInfo item1 = getItem(pageIndex);
                ItemInfo item2 = getItem(pageIndex + 1);
                if (item1 != null && item2 != null && item1.position == item2.position) {
                    pageIndex++;
                }
                return pageIndex;
            }
            return pageIndex;
        }
        return pageIndex;
    }
    /**
     * In fitted mode, returns the first item whose sheet offset equals sheetIndex. An item's index
     * is at least its offset, so the search jumps ahead by the difference. Example: sheetIndex 3
     * with item 3 at offset 2 jumps to item 4, which is returned if its offset is 3.
     */
    private int normalizeIndex(int sheetIndex) {
        if (this.view.isPageFitted()) {
            int count = getPageCount();
            int curSheetIndex = sheetIndex;
            while (curSheetIndex < count) {
                ItemInfo item = getItem(curSheetIndex);
                if (item == null || sheetIndex < offsetOf(item)) {
                    throw new IllegalStateException("Incorrect order of SheetItems");
                }
                if (sheetIndex == offsetOf(item)) {
                    return curSheetIndex;
                }
                curSheetIndex = (sheetIndex - offsetOf(item)) + curSheetIndex;
            }
            throw new IllegalArgumentException("sheetIndex=" + sheetIndex);
        }
        return sheetIndex;
    }
    /**
     * Throws when the current page has no item. With page changing off, it tests whether the
     * remembered sheet is the last one, inverted when reversed. With it on, the current item's
     * alignment decides: RIGHT, or CENTER in reversed order.
     */
    private boolean canNavigate(boolean changeable) {
        ItemInfo item = getItem(getOffset());
        if (item != null) {
            if (!changeable) {
                int index = getCurrentPosition();
                boolean isLast = index == this.count - 1;
                if (this.reversed) {
                    return !isLast;
                }
                return isLast;
            }
            Alignment alignment = getItemAlignment(item);
            if (alignment == Alignment.RIGHT) {
                return true;
            }
            return alignment == Alignment.CENTER && this.reversed;
        }
        throw new IllegalStateException("SheetItem not found, pageIndex=" + getOffset());
    }
    private boolean containsRightColumn(SpreadLayout page) {
        for (int i = 5; i < 9; i++) {
            if (page == this.columns[i]) {
                return true;
            }
        }
        return false;
    }
    private boolean containsLeftColumn(SpreadLayout page) {
        for (int i = 3; i >= 0; i--) {
            if (page == this.columns[i]) {
                return true;
            }
        }
        return false;
    }
    private SpreadLayout getCenterColumn() {
        return this.columns[4];
    }
    private int position;
    /**
     * Page list built by collectItems, with blank pages inserted. getItem returns null outside its
     * range, and getSheetCount reads its last element.
     */
    private List items;
    /**
     * Fills every slot with pages. When layout is disabled, all slots are emptied. Otherwise the
     * center slot is drawn at the origin first, then pairs of neighbours at distance 1 to 4. Paged
     * mode uses fixed steps of view size plus gap. Scroll mode adds up the measured sheet sizes
     * and then runs layoutLines(true).
     */
    private void layoutPages(boolean enabled) {
        if (!isLayoutEnabled()) {
            for (SpreadLayout spread : columns) {
                spread.resetPages();
            }
            return;
        }

        if (!isScrollMode()) {
            for (SpreadLayout spread : columns) {
                // Only slots 3 to 5 can get the clickable and reversed flags; the outer slots are
                // cleared.
                boolean visible = containsInRange(spread, 1);
                spread.setClickableFlag(visible && canMoveForward(enabled));
                spread.setReversed(visible && canNavigate(enabled));
            }
        }

        int centerIndex = getCurrentPosition();

        // Draw current(center) page for detecting size of spreads.
        drawPage(columns[4], centerIndex, 0.0f, 0.0f, 0.0f, 0.0f);

        boolean isVertical = view.isVertical();
        boolean isAnimating = isScrollMode();

        // Not animating: place the side spreads at fixed steps of the default page size.
        if (!isAnimating) {
            float dx;
            float dy;
            if (isVertical) {
                dx = 0.0f;
                dy = pageSize.height + view.getPageGap();
            } else {
                dx = pageSize.width + view.getPageGap();
                dy = 0.0f;
            }
            // Example: width 1000, gap 20, horizontal and not reversed. Slot 5 gets page center-1
            // at x -1020 and slot 3 gets page center+1 at x +1020, and so on up to slots 8 and 0
            // at distance 4.
            for (int i = 1; i + 4 < 9; i++) {
                int previousIndex = (!reversed && !isVertical) ? centerIndex - i : centerIndex + i;
                drawPage(columns[i + 4], previousIndex, -dx * i, dy * i, 0.0f, 0.0f);

                int nextIndex = (!reversed && !isVertical) ? centerIndex + i : centerIndex - i;
                drawPage(columns[4 - i], nextIndex, dx * i, -dy * i, 0.0f, 0.0f);
            }
            return;
        }

        // Apply offsets.
        FloatSize size = computeTransform(centerIndex);
        int sheetCount = getSheetCount();
        float forwardX;
        float forwardY;
        if (isVertical) {
            forwardY = size.height;
            forwardX = 0.0f;
        } else {
            forwardX = size.width;
            forwardY = 0.0f;
        }
        float backwardY = 0.0f;
        float backwardX = 0.0f;
        float gapY = 0.0f;
        float gapX = 0.0f;
        // The four running values grow by one sheet per step. The gaps grow by the page gap, the
        // backward extent by the size of the sheet behind, and the forward extent, after both
        // draws, by the size of the sheet ahead. Missing sheets at either end add 0.
        for (int i = 1; i + 4 < 9; i++) {
            int nextIdx = centerIndex + i;
            FloatSize nextSize;
            if (nextIdx >= sheetCount) {
                nextSize = null;
            } else {
                nextSize = computeTransform(nextIdx);
            }

            int previousIdx = centerIndex - i;
            FloatSize previousSize = null;
            if (previousIdx >= 0) {
                previousSize = computeTransform(previousIdx);
            }

            // Add gap size.
            if (isVertical) {
                backwardY -= (previousSize != null) ? previousSize.height : 0.0f;
                gapY += (float) view.getPageGap();
            } else {
                if (!reversed) {
                    backwardX -= (previousSize != null) ? previousSize.width : 0.0f;
                } else {
                    backwardX -= (nextSize != null) ? nextSize.width : 0.0f;
                }
                gapX += (float) view.getPageGap();
            }

            // Left-to-right horizontal layout puts previous pages on the upper side.
            boolean previousFirst = !reversed && !isVertical;
            drawPage(columns[i + 4], previousFirst ? previousIdx : nextIdx, -gapX, gapY, backwardX,
                forwardY);
            drawPage(columns[4 - i], previousFirst ? nextIdx : previousIdx, gapX, -gapY, forwardX,
                backwardY);

            if (isVertical) {
                forwardY += (nextSize != null) ? nextSize.height : 0.0f;
            } else if (!reversed) {
                forwardX += (nextSize != null) ? nextSize.width : 0.0f;
            } else {
                forwardX += (previousSize != null) ? previousSize.width : 0.0f;
            }
        }
        layoutLines(true);
    }
    /**
     * Returns null when the index has no item or when the view size, the slot's page size or the
     * page rect is missing. The page type is the view's index for the texture attached to that
     * page.
     */
    private PageView.PageStatus buildItem(SpreadLayout columns, int index) {
        ItemInfo item = getItem(index);
        Size imageSize;
        Size bitmapSize;
        RectF expandSize;
        int pageType;
        ImageMap imageMap;
        List strings;

        if (item == null) {
            return null;
        }

        imageSize = pageSize;
        bitmapSize = columns.getPageSize(index);
        expandSize = columns.getPageRect(index);

        if (imageSize == null || bitmapSize == null || expandSize == null) {
            return null;
        }

        pageType = view.indexOfDirection(columns.getPageListener(index));

        imageMap = item.content.getImageMap();
        strings = (imageMap != null) ? imageMap.getRects() : new ArrayList<>();

        return new PageView.PageStatus(item.content.getKey(), index, pageType, imageSize, bitmapSize,
            expandSize, strings, item.isReady());
    }
    /**
     * Move to page at the <b>index</b>.
     *
     * @param index page index
     * @return <code>true</code> if moved, <code>false</code> if already at the <b>index</b> page
     */
    private boolean moveToPage(int index) {
        // pageIndex is stored even when the method returns false below.
        pageIndex = index;

        if (!isLayoutEnabled()) {
            return false;
        }

        if (cachedIndex == index) {
            return false;
        }

        // On the first move count becomes the new page's sheet; later it becomes the sheet of the
        // previously cached page.
        cachedIndex = (cachedIndex == -1) ? index : cachedIndex;
        count = toSheetIndex(cachedIndex);

        cachedIndex = index;

        return true;
    }
    /**
     * Get last sheet (vertical) offset from first sheet.
     */
    private float getLastOffset() {
        int count = getSheetCount();
        return getOffset(count - 1, false);
    }
    /**
     * Get vertical offset of the sheet at <b>index</b>.
     *
     * @param index sheet index
     * @param disableInferred passed through to the bitmap loader
     */
    private float getOffset(int index, boolean disableInferred) {
        // The scroll-and-fitted flag must match the one computeTransform passes, so that summed
        // offsets agree with individual sheet sizes.
        boolean caching = isScrollMode() && view.isPageFitted();
        PageView.FitMode scaleType = view.getScaleType();

        float offset = bitmapLoader.sumHeightRange(index, caching, scaleType, disableInferred);
        float height = getScale();

        // The loader sums in unscaled units, and the result is scaled by the center slot's scale.
        return offset * height;
    }
    /**
     * Get last sheet (horizontal) offset from first sheet.
     */
    private float getLastEdge() {
        int count = getSheetCount();
        return getEdge(count - 1, false);
    }
    /**
     * Get horizontal offset of the sheet at <b>index</b>.
     *
     * @param index sheet index
     * @param disableInferred passed through to the bitmap loader
     */
    private float getEdge(int index, boolean disableInferred) {
        boolean caching = isScrollMode() && view.isPageFitted();
        PageView.FitMode scaleType = view.getScaleType();

        float edge = bitmapLoader.sumWidthRange(index, caching, scaleType, disableInferred);
        float width = getScale();

        return edge * width;
    }
    /**
     * @param shift Number of element to shift.
     */
    private static void rotateArray(Object[] array, int shift) {
        int length = array.length;

        if (length == 0) {
            return;
        }

        shift %= length;
        shift += (shift < 0) ? length : 0;

        if (shift == 0) {
            return;
        }

        Object value;
        Object tmp;
        int index;
        int i;
        int j = i = 0;

        while (j < length) {
            index = i;
            value = array[i];

            do {
                index += shift;
                index -= (index >= length) ? length : 0;
                tmp = array[index];
                array[index] = value;
                ++j;
                value = tmp;
            } while (index != i);

            ++i;
        }
    }
    /**
     * While the measurer is busy, the state drops back to LAYOUT, a new item load is posted and
     * false is returned. Otherwise scroll mode resets the base scale to 1, and fitPage receives
     * the value returned by toSheetIndex.
     */
    private boolean scrollToPage(int pageIndex) {
        if (pageSize == null) {
            return false;
        }

        if (isBusy()) {
            setState(PageView.ViewState.LAYOUT);
            bitmapLoader.postLoadItems();
            return false;
        }

        synchronized (lock) {
            if (isScrollMode()) {
                setBaseScale(1.0f);
            }
            fitPage(toSheetIndex(pageIndex));
        }
        return true;
    }
    // Finds the index of the page under the given point.
    private int pageIndexAt(float x, float y) {
        if (!view.isVertical()) {
            int visibleCount = getSheetCount();
            int pageGap = view.getPageGap();
            float gap = pageGap;
            float halfGap = gap / 2.0F;
            float edge = 0.0F;
            int index;
            if (!view.isVertical()) {
                int last = visibleCount - 1;
                float totalWidth = getEdge(last, false) + last * pageGap;
                int viewWidth = pageSize.width;
                float pointX = x + viewWidth / 2.0F;
                float viewWidthF = viewWidth;
                // Content narrower than the view starts at half the leftover width.
                if (!(viewWidthF <= totalWidth)) {
                    // content narrower than the view is centered
                    edge = (viewWidth - totalWidth) / 2.0F;
                }
                for (index = 0; index < visibleCount; index++) {
                    int page = reversed ? index : visibleCount - index - 1;
                    float width = computeTransform(page).width * getScale();
                    if (pointX >= edge - halfGap && pointX < edge + width + halfGap) {
                        break;
                    }
                    edge += width + gap;
                }
                if (!reversed) {
                    index = visibleCount - index - 1;
                    if (index < 0) {
                        return 0;
                    }
                }
            } else {
                float pointY = y - pageSize.height / 2.0F;
                for (index = 0; index < visibleCount; index++) {
                    float height = computeTransform(index).height * getScale();
                    if (pointY <= edge + halfGap && pointY > edge - height - halfGap) {
                        break;
                    }
                    edge -= height + gap;
                }
            }
            if (index < 0) {
                return 0;
            }
            if (index >= visibleCount) {
                return visibleCount - 1;
            }
            return index;
        }

        if (!view.isVertical()) {
            float pitch = pageSize.width + view.getPageGap();
            float start = getSheetOffsetX(0);
            if (reversed) {
                x = -x;
            }
            return (int) ((start - (x - pitch / 2.0F)) / pitch);
        }
        // Vertical mode divides by a fixed pitch. Example: height 1000, gap 20, start 0 and y
        // -1530 give (0 + 2040) / 1020 = sheet 2.
        float pitch = pageSize.height + view.getPageGap();
        float start = getSheetOffsetY(0);
        return (int) ((start - (y - pitch / 2.0F)) / pitch);
    }
    /**
     * Sizes a slot from the sheet's measured transform in horizontal mode, and from the view
     * otherwise. It sets the base matrix and empties slots that are out of view. In fitted mode it
     * searches the items for the one on sheet relativePos and may also place the next item in
     * position 1. Without fitting, one item fills position 0.
     */
    private void drawPage(SpreadLayout column, int relativePos, float invScale, float pivotX, float pivotY, float shift) {
        float width;
        float height;
        if (!view.isVertical() && isValidIndex(relativePos)) {
            FloatSize transform = computeTransform(relativePos);
            width = transform.width;
            // FIT_CENTER keeps the view height; other fit modes use the sheet's measured height.
            if (view.getScaleType() != PageView.FitMode.FIT_CENTER) {
                height = transform.height;
            } else {
                height = pageSize.height;
            }
        } else {
            width = pageSize.width;
            height = pageSize.height;
        }

        column.setViewSize(width, height);
        column.setBaseMatrix(invScale, pivotX, pivotY, shift);
        if (!isTileInView(column, invScale, pivotX, pivotY, shift, width, height)) {
            column.resetPages();
            return;
        }

        // relativePos is a sheet index here. The loop jumps forward by the difference between it
        // and the candidate item's sheet, and stops with an empty slot if it overshoots or runs
        // out of items.
        if (view.isPageFitted()) {
            int pageCount = getPageCount();
            int absPos = relativePos;
            if (relativePos >= pageCount) {
                column.resetPages();
                return;
            }
            while (true) {
                ItemInfo info = getItem(absPos);
                if (info == null) {
                    column.resetPages();
                    return;
                }
                int offset = offsetOf(info);
                if (relativePos < offset) {
                    break;
                }
                if (relativePos != offsetOf(info)) {
                    // skip ahead to the item that holds this page
                    absPos += relativePos - offsetOf(info);
                    if (absPos >= pageCount) {
                        column.resetPages();
                        return;
                    }
                    continue;
                }

                drawItem(column, info, 0, absPos);
                // A page that is not ready may share the sheet with the following item, which then
                // goes into position 1. A ready page releases position 1 and is tiled at once.
                if (!info.isReady()) {
                    // the following item may share this spread
                    int absPosPlusOne = absPos + 1;
                    ItemInfo info_ = getItem(absPosPlusOne);
                    if (info_ == null) {
                        column.recyclePage(1);
                        return;
                    }
                    if (relativePos == offsetOf(info_)) {
                        drawItem(column, info_, 1, absPosPlusOne);
                        return;
                    }
                    column.recyclePage(1);
                    return;
                }

                column.recyclePage(1);
                applyTileImage(column, !view.isVertical() || view.areLinksVisible());
                return;
            }
            column.resetPages();
            return;
        }

        // Without fitting, sheet and page indices coincide, so the item is looked up directly.
        ItemInfo info = getItem(relativePos);
        if (info != null) {
            drawItem(column, info, 0, relativePos);
            column.recyclePage(1);
            if (!info.isReady()) {
                return;
            }
            applyTileImage(column, !view.isVertical() || view.areLinksVisible());
            return;
        }
        column.resetPages();
    }
    /**
     * A page that is not ready gets its measured size in horizontal mode, or null in vertical
     * mode, plus its alignment. A ready page is laid out at view size and centered.
     */
    private void drawItem(SpreadLayout column, ItemInfo item, int relativePos, int absPos) {
        if (!item.isReady()) {
            Size size;
            if (!!view.isVertical()) {
                size = null;
            } else {
                size = bitmapLoader.getSize(absPos);
            }
            column.setPageState(relativePos, absPos, item.content, size, getItemAlignment(item));
            return;
        }
        column.setPageLayout(relativePos, absPos, pageSize, Alignment.CENTER);
    }
    private ItemInfo getItem(int index) {
        if (index >= 0 && index < items.size()) {
            return (ItemInfo) items.get(index);
        }
        return null;
    }
    /**
     * Both coordinates are clamped first. Horizontal moves always re-apply the position; vertical
     * moves do so only when the offset changed or layout is disabled.
     */
    private void moveTo(float x, float y) {
        x = clampMax(x);
        y = clampMin(y);
        if (!view.isVertical()) {
            applyPosition(x, y, resolveIndexAt(x, y), false);
            return;
        }
        if (isOffsetChanged(x, y)) {
            applyPosition(x, y, resolveIndexAt(x, y), false);
        }
    }
    /**
     * Without fitting, every item is centered regardless of its own alignment.
     */
    private Alignment getItemAlignment(ItemInfo item) {
        if (!view.isPageFitted()) {
            return Alignment.CENTER;
        }
        return item.alignment;
    }
    /**
     * Stores the new offsets. On a page change, or an animated move to another sheet, the slots
     * rotate by the sheet difference (negated for vertical or reversed), the page is updated and
     * the slots are laid out again. Tiles are re-applied only when the old position sat exactly on
     * a sheet. The view is notified outside the lock.
     */
    private void applyPosition(float x, float y, int page, boolean animate) {
        // Read before the lock, so it reflects the position before this move.
        float zoomDelta = getCurrentOffset();
        boolean pageChanged;
        synchronized (lock) {
            this.offsetX = x;
            this.offsetY = y;
            if (isPageIndex(page) || (animate && isSameSheet(page))) {
                // Example: horizontal, not reversed, moving from sheet 2 to sheet 3 gives shift 1,
                // so each slot moves up one index and the old slot 5 becomes the new center.
                int shift = toSheetIndex(page) - toSheetIndex(pageIndex);
                if (view.isVertical() || reversed) {
                    shift = -shift;
                }
                rotateArray(this.columns, shift);
                pageChanged = moveToPage(page);
                layoutPages(animate);
            } else {
                if (!view.isVertical()) {
                    layoutPages(animate);
                }
                pageChanged = false;
            }

            if (zoomDelta == 0.0F) {
                applyTiles(animate);
            }

            float positionX = getCurrentOffsetX();
            float positionY = getCurrentOffsetY();
            for (SpreadLayout column : columns) {
                column.setOffset(positionX, positionY);
            }
            AppLogger.logDebug("currentPageIndex=%d, positionX=%.2f, positionY=%.2f", pageIndex, this.offsetX, this.offsetY);
        }

        view.cancelTransition(this.offsetX, this.offsetY);
        if (pageChanged) {
            view.notifyPageState();
        }
    }
    /**
     * The index is turned into a sheet index before computing the clamped start. The position is
     * re-applied while busy, when the offset differs, or when the page differs, and in no other
     * case.
     */
    private void fitPage(int index) {
        int i = toSheetIndex(index);// position to sheet index.
        float minX = clampMax(computeStartOffset(i, true));
        float minY = clampMin(computeEndOffset(i, true));
        if (isBusy()) {
            applyPosition(minX, minY, index, true);
            return;
        }
        if (isOffsetChanged(minX, minY)) {
            applyPosition(minX, minY, index, true);
            return;
        }
        if (isPageIndex(index)) {
            applyPosition(minX, minY, index, true);
            return;
        }
    }
    /**
     * 追加ページを前後に挿入したページ一覧を得ます。
     *
     * @return ページ。
     */
    private List collectItems() {
        // Leading blanks that are enabled get indices from 0. Each item then gets the running
        // index, followed by any blanks keyed to it. Two neighbouring items with equal position
        // share one index as a spread. Trailing blanks that are ready come last. Example: with no
        // blanks, items A and B at the same position both get 0 and the next item gets 1.
        List itemInfos = options.getPages();
        if (blankPageData != null) {
            List filtered = new ArrayList(
                    itemInfos.size() + blankPageData.length);

            int index = 0;
            for (BasePage page : blankPageData) {
                if (page.isEnabled()) {
                    KeyedPage blankInfo = new KeyedPage(page.title, index);
                    filtered.add(blankInfo);
                    ++index;
                }
            }

            for (int i = 0, size = itemInfos.size(); i < size; i++) {
                ItemInfo next;
                ItemInfo itemInfo = (ItemInfo) itemInfos.get(i);
                next = itemInfo.withIndex(index);
                filtered.add(next);
                // Blanks keyed to item i are numbered after its index, and the index then advances
                // past them. If any exist, the item's neighbour is not paired with it.
                int span = collectPages(filtered, i, index);
                if (span != 0) {
                    ++index;
                    index += span;
                } else {
                    int nextIndex = i + 1;
                    if (nextIndex < size) {
                        ItemInfo pair = (ItemInfo) itemInfos.get(nextIndex);
                        if (itemInfo.position == pair.position) {
                            next = pair.withIndex(index);
                            filtered.add(next);
                            i = nextIndex;
                            int renderSpan = collectPages(filtered, i, index);
                            ++index;
                            index += renderSpan;
                        } else {
                            ++index;
                        }
                    } else {
                        ++index;
                    }
                }
            }

            for (BasePage page : blankPageData) {
                if (page.isReady()) {
                    KeyedPage blankInfo = new KeyedPage(page.title, index);
                    filtered.add(blankInfo);
                    ++index;
                }
            }
            itemInfos = filtered;
        }
        return itemInfos;
    }
    private FloatSize computeTransform(int sheetIndex) {
        return bitmapLoader.getLayout(
                sheetIndex, isScrollMode() && view.isPageFitted(), view.getScaleType());
    }
    /**
     * The first item maps to sheet 0, and items that share a position share a sheet.
     */
    private int offsetOf(ItemInfo it) {
        return it.position - pageCount;
    }
    /**
     * The view is told only when the state actually changes.
     */
    private void setState(PageView.ViewState t) {
        PageView.ViewState old = state;
        state = t;
        if (old == t) {
            return;
        }
        view.postState(t);
    }
    /**
     * 位置指定によるページ移動。
     * @param position ページ位置。
     */
    void selectPage(int position) {
        // When busy, the method returns inside the lock and skips both layoutLines and the render
        // request.
        synchronized (lock) {
            scrollToPage(position);
            if (isBusy()) {
                return;
            }
            layoutLines(false);
        }
        view.requestRender();
    }
    /**
     * タグが一致するページを得ます。
     * @param tag  タグ。
     * @return ページ位置。
     */
    int indexOfTag(String tag) {
        int count = getPageCount();
        for (int i = 0; i < count; i++) {
            ItemInfo itemInfo = getItem(i);
            // String.matches treats the tag as a regular expression that has to match the whole
            // name. The first matching index wins, and -1 means no match.
            if (itemInfo != null && itemInfo.content.getName().matches(tag)) {
                return i;
            }
        }
        return -1;
    }
    /**
     * Returns the image-map hit for the first page under the point that has no attached texture
     * and has an image map. Slot order decides among overlapping slots.
     */
    ImageMap.MapHit hitTest(float x, float y) {
        for (SpreadLayout column : columns) {
            int index = column.getPageIndexAt(x, y);
            if (index != -1) {
                BitmapTexture dst = column.getPageListener(index);
                if (dst != null) {
                    continue;
                }
                ItemInfo it = getItem(index);
                if (it == null) {
                    continue;
                }
                ImageMap map = it.content.getImageMap();
                if (map == null) {
                    continue;
                }
                PointF p = column.toPageCoordinates(index, x, y);
                if (p == null) {
                    continue;
                }
                return map.hitTest(p);
            }
        }
        return null;
    }
    void suspend() {
        if (dirty) {
            return;
        }
        loader.stopWorkers();
        dirty = true;
    }
    /**
     * ページ名（ラベル）が一致するページを得ます。
     * @param label  ページ名（ラベル）。
     * @return ページ位置。
     */
    int indexOfLabel(String label) {
        // まず正規化した名前で一致を探す。
        String name = LabelUtils.normalize(label);
        // The normalized label is also used as a whole-string regular expression in this first
        // pass.
        int count = getPageCount();
        for (int i = 0; i < count; i++) {
            ItemInfo itemInfo = getItem(i);
            if (itemInfo != null && itemInfo.content.getLabel().matches(name)) {
                return i;
            }
        }
        // 一致するものがなければ、比較用の形に変換して一致を探す。
        String key = LabelUtils.toMatchKey(name);
        count = getPageCount();
        for (int i = 0; i < count; i++) {
            ItemInfo itemInfo = getItem(i);
            if (itemInfo != null
                    && key.equals(
                            LabelUtils.toMatchKey(itemInfo.content.getLabel().get()))) {
                return i;
            }
        }
        return -1;
    }
    /**
     * Stops at the first slot that holds the page.
     */
    void refreshRegion(int position, boolean syncDisplay) {
        for (SpreadLayout column : columns) {
            if (column.containsPage(position) == false) {
                continue;
            }
            applyTileImage(column, syncDisplay);
            column.cancelPages();
            break;
        }
    }
    void resume() {
        if (!dirty) {
            return;
        }
        loader.startWorkers();
        dirty = false;
    }
    /**
     * Returns null while busy, when slot page 0 has no item or bounds, or when the item's
     * orientation does not match the view. Otherwise it compares aspect ratios against the scroll
     * direction. Example: sheet 2000x1000 (ratio 2) in a 1000x1600 view (ratio 0.625) with BOTH
     * gives FIT_HEIGHT.
     */
    PageView.FitMode getFitMode(SpreadLayout column) {
        if (isBusy()) {
            return null;
        }
        int position = column.getPageNumber(0);
        Size sheetSize = column.getPageBounds(position);
        ItemInfo itemInfo = getItem(position);
        if (itemInfo == null) {
            return null;
        }
        if (sheetSize == null) {
            return null;
        }
        if (itemInfo.orientation == Orientation.LANDSCAPE) {
            boolean b = view.isLandscape();
            if (!b) {
                return null;
            }
        }
        if (itemInfo.orientation == Orientation.PORTRAIT) {
            boolean b = view.isLandscape();
            if (b) {
                return null;
            }
        }
        float sheetRatio = sheetSize.width / (float) sheetSize.height;
        float viewRatio = pageSize.width / (float) pageSize.height;
        if (itemInfo.scrollDirection == ScrollDirection.BOTH) {
            if (sheetRatio > viewRatio) {
                return PageView.FitMode.FIT_HEIGHT;
            } else {
                if (sheetRatio < viewRatio) {
                    return PageView.FitMode.FIT_WIDTH;
                }
            }
            return null;
        }
        if (itemInfo.scrollDirection == ScrollDirection.VERTICAL) {
            if (sheetRatio < viewRatio) {
                return PageView.FitMode.FIT_WIDTH;
            } else {
                return null;
            }
        }
        if (itemInfo.scrollDirection == ScrollDirection.HORIZONTAL
                && sheetRatio > viewRatio) {
            return PageView.FitMode.FIT_HEIGHT;
        }
        return null;
    }
    PageLayout getPageLayouts() {
        return options;
    }
    /**
     * Render all SpreadLayout.
     *
     * @param request DrawRequest that includes rendering conditions.
     * @return true unless a loading page reported that it still needs to be drawn.
     */
    boolean draw(DrawRequest request) {
        // Only the snapshot runs under the lock, so layout changes made during rendering affect
        // the next frame, not this one.
        synchronized (lock) {
            final SpreadLayout[] columns = this.columns;
            for (int i = 0, size = columns.length; i < size; i++) {
                columns[i].snapshotState();
            }
        }
        final SpriteAnimation anim = view.getLoadIndicator();
        final boolean fitting = view.isDoubleTapZoomable();
        final PageView.LoadMode mode = view.getPageDrawingStyle();
        final int defaultColor = view.getPageLayoutAreaBackgroundColor();
        final QuadClipper clipper = request.getClipper();
        final Painter painter = request.getPainter();
        final OverlayRenderer overlay = request.getOverlay();
        boolean wait = false;
        // Slots not reporting isPageLoading are skipped. For the rest, every mode except
        // ALL_AT_ONCE fills the background and draws content first. A previously fitted slot then
        // renders its pages if the mode is PER_PART or all pages are loaded; otherwise the load
        // indicator is drawn and may request waiting.
        for (SpreadLayout column : this.columns) {
            if (!column.isPageLoading()) {
                continue;
            }
            if (mode != PageView.LoadMode.ALL_AT_ONCE) {
                column.fillPageRect(painter, defaultColor);
                column.drawPagesContent(clipper);
            }
            if (column.isPreviouslyFitted() && (mode == PageView.LoadMode.PER_PART || column.isAllPagesLoaded())) {
                if (mode == PageView.LoadMode.ALL_AT_ONCE) {
                    column.fillPageRect(painter, defaultColor);
                    column.drawPagesContent(clipper);
                }
                for (int i = 0; i < column.getPageCount(); i++) {
                    clipper.setFillColor(defaultColor);
                    if (column.renderPage(clipper, i)) {
                        dispatchTile(painter, column, i);
                    }
                }
                if (fitting) {
                    column.drawPageBackgrounds(overlay);
                }
                continue;
            }
            if (mode == PageView.LoadMode.ALL_AT_ONCE) {
                column.drawPagesContent(clipper);
            }
            // Any slot whose indicator rendering returns true makes draw return false.
            wait |= anim != null && column.renderPages(clipper, anim);
        }
        if (anim != null) {
            anim.advance();
        }
        return !wait;
    }
    /**
     * Calculates the minimum offset for rendering the current Page.
     *
     * @return Offset for drawing the current page.
     */
    float getMinOffset() {
        return computeOffsetFor(this.getCenterColumn());
    }
    /**
     * Releases the pages held by every SpreadLayout.
     */
    void reset() {
        final SpreadLayout[] columns = this.columns;
        for (int i = 0, size = columns.length; i < size; i++) {
            columns[i].releasePages();
        }
    }
    // Calculates the minimum offset for rendering the specified Page.
    float computeOffsetFor(SpreadLayout spread) {
        // Zero or negative when the content fills the height. Example: view 1000 and minimum
        // height 1600 give -600.
        return this.pageSize.height - this.measureMinHeight(spread);
    }
    // Calculate the lower limit of Page.
    float computeLowerBound() {
        // Lower bound for x used by clampMax. It is 0 in horizontal mode. Vertical mode with page
        // changing gives the scaled overflow: width 1000 at scale 1.5 gives -500. Otherwise it is
        // the shortfall of all sheets plus gaps against the view width, or 0 when that is not
        // short or when reversed.
        if (!view.isVertical()) {
            return 0.0f;
        }
        if (this.view.isPageChangeable()) {
            return (float)this.pageSize.width - this.pageSize.width * this.getScale();
        }
        final float edge = this.getLastEdge() + this.getTotalGap();
        if (!(edge < this.pageSize.width)) {
            return 0.0f;
        }
        if (this.reversed) {
            return 0.0f;
        }
        return edge - this.pageSize.width;
    }
    // Calculate the upper limit of Page.
    float computeUpperBound() {
        if (!view.isVertical()) {
            if (this.view.isPageChangeable()) {
                return this.getSheetOffsetY(this.getSheetCount() - 1);
            }
            return 0.0f;
        }
        if (!this.view.isPageChangeable()) {
            return (float)this.pageSize.height - this.pageSize.height * this.getScale();
        }
        final float edge = this.getLastOffset() + this.getTotalGap();
        if (edge < this.pageSize.height) {
            return 0.0f;
        }
        return this.pageSize.height - edge;
    }
    // Set the size of this layout.
    void setSize(int w, int h) {
        // Repeating the same size does nothing. A new size drops the state to LAYOUT, so layout
        // stays off until the next relayout.
        if (this.pageSize != null && this.pageSize.width == w && this.pageSize.height == h) {
            return;
        }
        this.pageSize = new Size(w, h);
        this.setState(PageView.ViewState.LAYOUT);
        final SpreadLayout[] columns = this.columns;
        for (int i = 0, size = columns.length; i < size; i++) {
            columns[i].setPageOffset(w, h);
        }
        this.bitmapLoader.postViewSize(w, h);
    }
    /**
     * Counts inserted blank pages too.
     */
    int getPageCount() {
        return this.items.size();
    }
    void arrangeParts() {
        final SpreadLayout[] columns = this.columns;
        for (int i = 0, size = columns.length; i < size; i++) {
            final SpreadLayout column = columns[i];
            // Runs only for side slots in horizontal mode with links visible.
            if (view.isVertical()) {
                continue;
            }
            if (!this.view.areLinksVisible()) {
                continue;
            }
            if (this.isCenterColumn(column)) {
                continue;
            }
            this.applyTileImage(column, true);
        }
    }
    float clampStart(float f) {
        return clampStartFor(this.getCenterColumn(), f);
    }
    int getUnloadedCount() {
        // Subtracts the length of the whole blank array, including entries that collectItems did
        // not insert.
        return this.getPageCount() - ((this.blankPageData == null) ? 0 : this.blankPageData.length);
    }
    void initialize() {
        this.items = collectItems();
        this.reversed = this.options.isSpread();
        // Reads the first element, so the page list must not be empty.
        this.pageCount = (((ItemInfo)this.items.get(0)).position);
        this.bitmapLoader.postItems(this.items, view.isVertical());
    }
    /**
     * Positive values become 0; others are raised to at least the free width. Example: free width
     * -600 turns -800 into -600, while 30 becomes 0.
     */
    float clampStartFor(SpreadLayout spread, float f) {
        if (f > 0.0f) {
            return 0.0f;
        }
        return Math.max(f, this.measureFreeWidth(spread));
    }
    // Set title to all SpreadLayout.
    void setTitle(String title) {
        // While busy, it retries the scroll to the current page, which posts a new load, and the
        // title is not set.
        if (this.isBusy()) {
            this.isCurrentPageScrolled();
            return;
        }
        for (SpreadLayout column : this.columns) {
            column.setPageUri(title);
        }
    }
    float clampRight(float f) {
        return clampEndFor(this.getCenterColumn(), f);
    }
    // Rearranges the Page arrangement.
    void relayout(boolean force) {
        this.view.stopFling();
        this.view.cancelLoading();
        // Without layout, or when forced, the state moves to ARRANGING only if the scroll to the
        // current page succeeds. An enabled, unforced layout moves to ARRANGING directly.
        if (!this.isLayoutEnabled() || force) {
            if (this.isCurrentPageScrolled()) {
                this.setState(PageView.ViewState.ARRANGING);
            }
        } else {
            this.setState(PageView.ViewState.ARRANGING);
        }
        this.layoutPages(true);
        final SpreadLayout[] columns = this.columns;
        for (int i = 0, size = columns.length; i < size; i++) {
            final SpreadLayout column = columns[i];
            if (!view.isVertical()) {
                this.applyTileImage(column, false);
            }
            column.cancelPages();
        }
        this.view.refresh();
        // Scroll to the specified page
        if (this.moveToPage(this.pageIndex)) {
            this.view.notifyPageState();
        }
        final PageView.ViewState original = this.state;
        if (original != PageView.ViewState.ARRANGING) {
            this.view.startTransition();
            return;
        }
        // READY is set only after an ARRANGING pass, and the transition starts in both cases.
        this.setState(PageView.ViewState.READY);
        this.view.startTransition();
    }
    float clampEndFor(SpreadLayout spread, float f) {
        if (f > 0.0f) {
            return 0.0f;
        }
        return Math.max(f, this.computeOffsetFor(spread));
    }
    /**
     * Below the lower bound, the lower bound wins; otherwise the value is capped by
     * getRemainingSpace.
     */
    float clampMax(float amount) {
        final float lower = this.computeLowerBound();
        if (amount < lower) {
            return lower;
        }
        return Math.min(amount, this.getRemainingSpace());
    }
    PageView.PageStatus findPartAt(float x, float y) {
        final SpreadLayout[] columns = this.columns;
        for (int i = 0, size = columns.length; i < size; i++) {
            final SpreadLayout column = columns[i];
            final PageView.PageStatus page = buildItem(column, column.getPageIndexAt(x, y));
            if (page != null) {
                return page;
            }
        }
        return null;
    }
    /**
     * Below the upper bound, the bound wins; otherwise the value is capped at 0.
     */
    float clampMin(float amount) {
        final float upper = this.computeUpperBound();
        if (amount < upper) {
            return upper;
        }
        return Math.min(amount, this.getNoOffset());
    }
    float getScrollX() {
        return offsetX;
    }
    float getScrollY() {
        return offsetY;
    }
    void scrollBy(float scrollX, float scrollY) {
        // Subtracts the deltas, so a positive scroll amount moves the position negative.
        this.moveTo(this.getScrollX() - scrollX, this.getScrollY() - scrollY);
    }
    private boolean pageTurning;
    private int scrollDirection;
    /**
     * Margins set through setLowerBound and setUpperBound. isTileInView uses them to widen the
     * visible range for side slots.
     */
    private int lowerBound;
    private int upperBound;
    // Total page gap lying before the given position, including a partly covered gap.
    float computeScrollToRange(float range, float maxRange) {
        // Gap offsets are only meaningful when pages are laid out one after another, so paged
        // mode is rejected.
        if (!isScrollMode()) {
            throw new UnsupportedOperationException();
        }
        // Example, horizontal: view 1000, sheets 600 wide at scale 1, gap 20. Range 50 ends inside
        // sheet 1 and returns 20. Range -390 falls in the first gap and returns 0 + (-390) -
        // (-380) + 20 = 10.
        int pageGap = view.getPageGap();
        int index = 0;
        if (!view.isVertical()) {
            float end = -this.pageSize.width;
            int sheetCount = getSheetCount();
            while (index < sheetCount) {
                // Walks pages in reading order: the last index comes first unless reversed.
                int sheetIndex = reversed ? index : sheetCount - index - 1;
                float pageEnd = end + computeTransform(sheetIndex).width * getScale();
                if (pageEnd >= range) {
                    return pageGap * index;
                }
                float gap = pageGap;
                end = pageEnd + gap;
                if (end >= range) {
                    return pageGap * index + range - end + gap;
                }
                index++;
            }
        } else {
            int sheetCount = getSheetCount();
            float end = 0.0F;
            while (index < sheetCount) {
                float pageEnd = end - computeTransform(index).height * getScale();
                if (pageEnd <= maxRange) {
                    return pageGap * index;
                }
                float gap = pageGap;
                end = pageEnd - gap;
                if (end <= maxRange) {
                    return pageGap * index + end - maxRange + gap;
                }
                index++;
            }
        }
        // A range past the last sheet yields every gap.
        return getTotalGap();
    }
    /**
     * The center slot's scale stands for the whole layout in offset and size math.
     */
    float getScale() {
        return getCenterColumn().getScale();
    }
    void scrollToClamped(float x, float y) {
        scrollTo(x, y, true);
    }
    float getCurrentOffset() {
        if (!view.isVertical()) {
            return getCurrentOffsetX();
        }
        return getCurrentOffsetY();
    }
    /**
     * Moves only the center slot. The page index it reports at the new offset becomes current, and
     * -1 means no page was found.
     */
    void scrollTo(float x, float y, boolean clamp) {
        if (clamp) {
            x = clampMax(x);
            y = clampMin(y);
        }
        SpreadLayout spread = getCenterColumn();
        int pageIndex;
        synchronized (lock) {
            spread.setOffset(x, y);
            pageIndex = spread.getCenterPageIndex();
        }
        if (pageIndex == -1) {
            return;
        }
        if (!moveToPage(pageIndex)) {
            return;
        }
        view.notifyPageState();
    }
    /**
     * Offset relative to the current sheet's start. Zero means the view sits exactly on the sheet.
     */
    float getCurrentOffsetX() {
        return offsetX - getSheetOffsetX(getCurrentPosition());
    }
    void setUpperBound(int upperBound) {
        this.upperBound = upperBound;
    }
    float getCurrentOffsetY() {
        return offsetY - getSheetOffsetY(getCurrentPosition());
    }
    void setLowerBound(int lowerBound) {
        this.lowerBound = lowerBound;
    }
    /**
     * In spread mode this is the last item's sheet plus 1, so the item list must not be empty.
     */
    int getSheetCount() {
        if (!view.isSpreadMode()) {
            return items.size();
        }
        List list = items;
        return offsetOf((ItemInfo) list.get(list.size() - 1)) + 1;
    }
    /**
     * Attaches the texture to the first slot holding the page. buildItem and hitTest read it back.
     */
    void setPageContent(int pageIndex, BitmapTexture content) {
        SpreadLayout[] spreads = this.columns;
        for (int index = 0; index < spreads.length; index++) {
            SpreadLayout spread = spreads[index];
            if (spread.containsPage(pageIndex)) {
                spread.setPageListener(pageIndex, content);
                break;
            }
        }
    }
    void resetAllZoomWithoutAnimation() {
        resetAllZoom(false);
    }
    /**
     * Resets the base scale of all nine slots to 1.
     */
    void resetAllZoom(boolean animate) {
        SpreadLayout[] spreads = this.columns;
        for (int index = 0; index < spreads.length; index++) {
            spreads[index].setBaseScale(1.0f);
        }
    }
    /**
     * In spread mode this throws for an index outside the item list. Without spread mode it
     * returns the index unchanged.
     */
    int toSheetIndex(int pageIndex) {
        if (!view.isSpreadMode()) {
            return pageIndex;
        }
        ItemInfo item = getItem(pageIndex);
        if (item == null) {
            throw new IllegalStateException("SheetItem not found, pageIndex=" + pageIndex);
        }
        return offsetOf(item);
    }
    /**
     * Scales only the center slot. Focus and animate are not read.
     */
    void zoom(float scale, float focusX, float focusY, boolean animate) {
        getCenterColumn().setBaseScale(scale);
    }
    void resetZoom(boolean animate) {
        getCenterColumn().setBaseScale(1.0f);
    }
    /**
     * Only paged mode, with layout enabled and the view resting exactly on the sheet, qualifies. A
     * non-vertical swipe is accepted at once. For a vertical swipe, the center slot must still
     * have room in the swipe direction. Example: left -100 with free width -600 and dx below 0
     * gives true, because -100 > -600.
     */
    boolean canScroll(float dx, float dy) {
        if (isScrollMode()) {
            return false;
        }
        if (!isLayoutEnabled()) {
            return false;
        }
        if (getCurrentOffset() != 0.0F) {
            return false;
        }
        if (!view.isVerticalSwipe(dx, dy)) {
            return true;
        }
        SpreadLayout spread = getCenterColumn();
        if (!view.isVertical()) {
            if (!(dx > 0.0F)) {
                float translateX = spread.getLeft();
                float maxTranslateX = getFreeWidth();
                return translateX > maxTranslateX;
            }
            float translateX = spread.getLeft();
            return translateX < 0.0F;
        }
        if (!(dy > 0.0F)) {
            float translateY = spread.getTop();
            float maxTranslateY = getMinOffset();
            return translateY > maxTranslateY;
        }
        float translateY = spread.getTop();
        return translateY < 0.0F;
    }
    float getSheetOffsetX(int sheetIndex) {
        if (view.isVertical()) {
            return 0.0F;
        }
        int sheetCount = getSheetCount();
        // Throws for an index outside the sheets, so callers must stay below getSheetCount.
        if (sheetIndex < 0 || sheetIndex >= sheetCount) {
            throw new IllegalArgumentException("sheetIndex=" + sheetIndex + ", sheetCount=" + sheetCount);
        }
        float offset;
        if (!isScrollMode()) {
            int sheetWidth = this.pageSize.width;
            int position = reversed ? sheetIndex : sheetCount - sheetIndex - 1;
            // With 3 pages of width 1000 and not reversed, sheet 0 has position 2 and starts at
            // 2000.
            offset = sheetWidth * position;
        } else {
            // Scroll mode starts from the last edge minus the view width. It then subtracts the
            // summed extent of the neighbouring sheet that comes before this one in reading order.
            offset = getLastEdge() - this.pageSize.width;
            // Step back by the neighbouring sheet that precedes this one in reading order.
            boolean hasNeighbour = reversed ? sheetIndex + 1 < sheetCount : sheetIndex > 0;
            if (hasNeighbour) {
                int neighbour = reversed ? sheetIndex + 1 : sheetIndex - 1;
                offset -= getEdge(neighbour, reversed);
            }
        }
        int pageGap = view.getPageGap();
        if (!reversed) {
            sheetIndex = sheetCount - sheetIndex - 1;
        }
        // The gap count follows the same mirroring. With 3 pages of width 1000 and gap 20, not
        // reversed, sheet 0 ends at 2000 + 20 * 2 = 2040.
        return offset + pageGap * sheetIndex;
    }
    boolean isSettled() {
        if (!isLayoutEnabled()) {
            return false;
        }
        if (!isLineReady()) {
            return false;
        }
        if (isScrollMode()) {
            return true;
        }
        // In paged mode the layout counts as settled only when the view is exactly on the current
        // sheet.
        return getCurrentOffset() == 0.0F;
    }
    float getSheetOffsetY(int sheetIndex) {
        float offset = 0.0F;
        if (!view.isVertical()) {
            return 0.0F;
        }
        if (!isScrollMode()) {
            // Paged mode uses fixed steps. Height 1000 and gap 20 put sheet 2 at -2040.
            offset = this.pageSize.height * sheetIndex;
            return -(offset + view.getPageGap() * sheetIndex);
        }
        if (sheetIndex > 0) {
            // Scroll mode sizes pages individually, so the offset is the accumulated extent up to
            // the previous sheet.
            offset = getOffset(sheetIndex - 1, false);
        }
        return -(offset + view.getPageGap() * sheetIndex);
    }
    void setBaseScale(float scale) {
        synchronized (lock) {
            // Paged mode without links scales only the center slot. Otherwise all nine slots are
            // scaled together.
            if (!isScrollMode() && !view.areLinksVisible()) {
                getCenterColumn().setBaseScale(scale);
            } else {
                SpreadLayout[] spreads = this.columns;
                for (int index = 0; index < spreads.length; index++) {
                    spreads[index].setBaseScale(scale);
                }
            }
        }
    }
    void setTargetSheet(int sheetIndex) {
        // Stores a clamped index without laying anything out. The next relayout or moveToPage uses
        // it.
        pageIndex = clampPage(sheetIndex);
    }
    void release() {
        // Releases slot pages before resetting the measurer.
        reset();
        bitmapLoader.reset();
    }
}
