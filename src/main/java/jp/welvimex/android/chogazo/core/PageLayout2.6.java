package jp.welvimex.android.chogazo.core;

import java.util.List;
import image.pipeline.Size;
import render.Painter;
import render.QuadClipper;

// This file holds one section of the PageLayout2 class: drawing the spreads, working out the
// scroll bounds, and arranging and relaying out the pages. The other sections are in other files.
// Members used here that are declared in other files:
//   private void dispatchTile(Painter painter, SpreadLayout spread, int index)
//   private void applyTileImage(SpreadLayout spread, boolean flag)
//   private boolean isVertical()
//   private boolean isPageDrawn(SpreadLayout spread)
//   private SpreadLayout getCurrentSpread()
//   private boolean isBusy()
//   private int getTotalGap()
//   private boolean tryArrange()
//   private PageView.PageStatus buildItem(SpreadLayout spread, int index)
//   private void layoutPages(boolean force)
//   private boolean moveToPage(int index)
//   private float getLastOffset()
//   private float getLastEdge()
//   private void moveTo(float x, float y)
//   private List collectItems()
//   private void setState(PageView.ViewState state)
//   float measureMinHeight(SpreadLayout spread)
//   boolean isLayoutEnabled()
//   float getRemainingSpace()
//   float getNoOffset()
//   float measureFreeWidth(SpreadLayout spread)
//   float getCurrentSheetSize()
//   int getSheetCount()
//   float getSheetOffsetY(int index)
class PageLayout2 {

    private final ImageLayoutManager bitmapLoader;
    private final PageView view;
    private final PageLayout options;
    private List pages;
    private final SpreadLayout[] columns;
    private PageView.ViewState state;
    private Size pageSize;
    private final BasePage[] blankPageData;
    private boolean reversed;
    private int pageIndex;
    private int pageCount;
    private final List items;
    private float offsetX, offsetY;
    private int count;
    static final Object lock = new Object();

    /**
     * Render all SpreadLayout.
     *
     * @param request DrawRequest that includes rendering conditions.
     * @return true unless a loading page reported that it still needs to be drawn.
     */
    boolean draw(DrawRequest request) {
        // The shared static lock is held only while every column takes its snapshot, so the
        // drawing below runs without it.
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
        for (SpreadLayout column : this.columns) {
            if (!column.isPageLoading()) {
                continue;
            }
            // Outside ALL_AT_ONCE, the background and content are drawn before the readiness
            // check, so a column still loading shows them too.
            if (mode != PageView.LoadMode.ALL_AT_ONCE) {
                column.fillPageRect(painter, defaultColor);
                column.drawPagesContent(clipper);
            }
            // PER_PART draws a column's pages as soon as it was previously fitted; the other modes
            // also need isPerPartReady().
            if (column.isPreviouslyFitted() && (mode == PageView.LoadMode.PER_PART || column.isPerPartReady())) {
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
            // A loading column in ALL_AT_ONCE gets its content but no background fill.
            if (mode == PageView.LoadMode.ALL_AT_ONCE) {
                column.drawPagesContent(clipper);
            }
            // This can only become true when an indicator exists, and |= keeps an earlier true
            // from being cleared by a later column.
            wait |= anim != null && column.renderPages(clipper, anim);
        }
        // The indicator advances once per draw call, however many columns are loading.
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
        return computeOffsetFor(this.getCurrentSpread());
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
        // Worked number: page height 1000 and minimum height 1200 give -200.
        return this.pageSize.height - this.measureMinHeight(spread);
    }

    // Calculate the lower limit of Page.
    float computeLowerBound() {
        if (!this.isVertical()) {
            return 0.0f;
        }
        if (this.view.isPageChangeable()) {
            // Worked number: width 800 and sheet size 3 give 800 - 2400 = -1600.
            return (float)this.pageSize.width - this.pageSize.width * this.getCurrentSheetSize();
        }
        final float edge = this.getLastEdge() + this.getTotalGap();
        // The negated test also returns 0 when edge is NaN.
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
        if (!this.isVertical()) {
            if (this.view.isPageChangeable()) {
                return this.getSheetOffsetY(this.getSheetCount() - 1);
            }
            return 0.0f;
        }
        if (!this.view.isPageChangeable()) {
            return (float)this.pageSize.height - this.pageSize.height * this.getCurrentSheetSize();
        }
        final float edge = this.getLastOffset() + this.getTotalGap();
        // Content shorter than the page cannot scroll; otherwise the bound is negative, e.g. 1000
        // - 1500 = -500.
        if (edge < this.pageSize.height) {
            return 0.0f;
        }
        return this.pageSize.height - edge;
    }

    // Set the size of this layout.
    void setSize(int w, int h) {
        // An unchanged size returns early, so no LAYOUT state is set and the size is not posted
        // again.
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

    int getPageCount() {
        return this.pages.size();
    }

    void arrangeParts() {
        final SpreadLayout[] columns = this.columns;
        for (int i = 0, size = columns.length; i < size; i++) {
            final SpreadLayout column = columns[i];
            if (this.isVertical()) {
                continue;
            }
            if (!this.view.areLinksVisible()) {
                continue;
            }
            if (this.isPageDrawn(column)) {
                continue;
            }
            this.applyTileImage(column, true);
        }
    }

    float clampStart(float f) {
        return clampStartFor(this.getCurrentSpread(), f);
    }

    int getUnloadedCount() {
        // A null blankPageData counts as zero blank pages.
        return this.getPageCount() - ((this.blankPageData == null) ? 0 : this.blankPageData.length);
    }

    void initialize() {
        this.pages = collectItems();
        this.reversed = this.options.isSpread();
        // The list must not be empty; the page count is taken from the first item only.
        this.pageCount = (((ItemInfo)this.pages.get(0)).pageCount);
        this.bitmapLoader.postItems(this.pages, this.isVertical());
    }

    float clampStartFor(SpreadLayout spread, float f) {
        // Positive offsets snap to 0; otherwise the result is never below
        // measureFreeWidth(spread).
        if (f > 0.0f) {
            return 0.0f;
        }
        return Math.max(f, this.measureFreeWidth(spread));
    }

    // Set title to all SpreadLayout.
    void setTitle(String title) {
        // While busy, the title is not applied to any column.
        if (this.isBusy()) {
            this.tryArrange();
            return;
        }
        for (SpreadLayout column : this.columns) {
            column.setPageUri(title);
        }
    }

    float clampRight(float f) {
        return clampEndFor(this.getCurrentSpread(), f);
    }

    // Rearranges the Page arrangement.
    void relayout(boolean force) {
        this.view.stopFling();
        this.view.cancelLoading();
        // When layout is disabled or forced, ARRANGING is set only if tryArrange() succeeds.
        if (!this.isLayoutEnabled() || force) {
            if (this.tryArrange()) {
                this.setState(PageView.ViewState.ARRANGING);
            }
        } else {
            this.setState(PageView.ViewState.ARRANGING);
        }
        this.layoutPages(true);
        final SpreadLayout[] columns = this.columns;
        for (int i = 0, size = columns.length; i < size; i++) {
            final SpreadLayout column = columns[i];
            if (!this.isVertical()) {
                this.applyTileImage(column, false);
            }
            column.cancelPages();
        }
        this.view.notifyLayoutChanged();
        // Scroll to the specified page
        if (this.moveToPage(this.pageIndex)) {
            this.view.notifyPageState();
        }
        final PageView.ViewState original = this.state;
        // READY is set only when this pass reached ARRANGING; a transition starts either way.
        if (original != PageView.ViewState.ARRANGING) {
            this.view.startTransition();
            return;
        }
        this.setState(PageView.ViewState.READY);
        this.view.startTransition();
    }

    float clampEndFor(SpreadLayout spread, float f) {
        // Positive offsets snap to 0; when the bound is 0 or less, results stay within [bound, 0],
        // e.g. -300 with bound -200 gives -200.
        if (f > 0.0f) {
            return 0.0f;
        }
        return Math.max(f, this.computeOffsetFor(spread));
    }

    float clampMax(float amount) {
        final float lower = this.computeLowerBound();
        // The lower bound is checked first, so it wins over getRemainingSpace() if the two cross.
        if (amount < lower) {
            return lower;
        }
        return Math.min(amount, this.getRemainingSpace());
    }

    PageView.PageStatus findPartAt(float x, float y) {
        final SpreadLayout[] columns = this.columns;
        for (int i = 0, size = columns.length; i < size; i++) {
            final SpreadLayout column = columns[i];
            // The first column that yields a status wins; null when none does.
            final PageView.PageStatus page = buildItem(column, column.getPageIndexAt(x, y));
            if (page != null) {
                return page;
            }
        }
        return null;
    }

    float clampMin(float amount) {
        final float upper = this.computeUpperBound();
        // The upper bound is checked first, so it wins over getNoOffset() if the two cross.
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
        // The scroll amount is subtracted, so a positive scroll lowers the offsets.
        this.moveTo(this.getScrollX() - scrollX, this.getScrollY() - scrollY);
    }
}
