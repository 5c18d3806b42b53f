package jp.welvimex.android.chogazo.core;

import android.graphics.PointF;
import android.graphics.RectF;
import jp.welvimex.android.chogazo.core.PageView.FitMode;
import image.pipeline.ImageSize;
import image.pipeline.RequestDispatcher;
import image.pipeline.Size;
import image.pipeline.TaskExecutor;
import image.pipeline.TiledLayer;
import render.Painter;
import render.QuadClipper;

/**
 * Lays out and draws the two pages of a spread.
 *
 * <p>Owns {@code offsetX/Y} and {@code gapX/Y}, set via {@link #setOffset} and
 * {@link #setGap}. Per-page state is kept by the child {@link TileController}s.
 */
class SpreadLayout {

    /**
     * Sizes the page array, and every loop here covers both entries.
     */
    private static final int PAGE_COUNT = 2;

    private boolean fitted;
    private boolean previouslyFitted;
    private boolean laidOut;

    private boolean reversed;
    private boolean clickable;

    private float cachedGapX;
    private float cachedGapY;

    /** View dimensions */
    private float viewWidth;
    private float viewHeight;

    /** Origin of the base matrix */
    private float baseX;
    private float baseY;

    /** The pages of the spread */
    private final TileController[] pages = new TileController[PAGE_COUNT];

    private FitMode scaleType = FitMode.FIT_CENTER;
    private float offsetX;
    private float offsetY;
    /**
     * Left edge captured by the last {@link #snapshotState} call.
     */
    private float left;

    /**
     * Top edge captured by the last {@link #snapshotState} call.
     */
    private float top;
    private float scaleX;
    private float scaleY;
    private float gapX;
    private float gapY;

    SpreadLayout(TaskExecutor executor, RequestDispatcher dispatcher, TiledLayer.TileListener listener,
                  ImageSize maxTextureSize, ImageSize skipResampleSize) {
        int pageCount = getPageCount();
        for (int i = 0; i < pageCount; i++) {
            pages[i] = new TileController(
                    new TiledLayer(executor, dispatcher, listener, 8),
                    maxTextureSize, skipResampleSize);
        }
    }

    /** Returns the source size of the first page, or null if not yet available. */
    private Size getFirstPageSize() {
        return pages[0].getSourceSize();
    }

    /**
     * Tests whether the rectangle (x, y)-(right, bottom) intersects the first page.
     */
    private boolean intersectsPage(float x, float y, float right, float bottom) {
        Size size = getFirstPageSize();
        if (size == null) return false;
        // Strict comparisons, so a rectangle that only touches an edge of the first page does not
        // count. The result is always false while the first page has no source size.
        return x < size.width && right > 0 && y < size.height && bottom > 0;
    }

    /**
     * Returns whether the first page is aligned left or right and the second page
     * reports {@code hasItem()}. Only valid in FIT_HEIGHT mode.
     */
    private boolean isSpreadVisible() {
        // Callers only reach this in FIT_HEIGHT mode. Any other mode throws.
        if (scaleType != FitMode.FIT_HEIGHT) {
            throw new IllegalStateException();
        }
        Size size = pages[0].getSize();
        Alignment alignment = pages[0].getAlignment();
        if (size == null) return false;

        if (alignment == Alignment.LEFT || alignment == Alignment.RIGHT) {
            if (pages[1].hasItem()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Positions each page within the spread according to the fit mode and alignment.
     */
    private void layoutPages() {
        if (viewWidth <= 0 || viewHeight <= 0) {
            return;
        }

        float leftPaneWidth = 0;
        float rightPaneWidth = 0;
        float maxHeight = 0;
        // Collect the widths of the left and right aligned pages and the tallest page height.
        for (TileController page : pages) {
            float width = page.getDisplayWidth();
            float height = page.getDisplayHeight();
            // A zero-sized page aborts the whole layout while it is pending and is skipped
            // otherwise. When two pages share an alignment, the later one sets that pane width.
            if (width == 0 || height == 0) {
                if (!page.isLoaded()) {
                    return;
                }
                continue;
            }
            if (page.getAlignment() == Alignment.LEFT) {
                leftPaneWidth = width;
            } else if (page.getAlignment() == Alignment.RIGHT) {
                rightPaneWidth = width;
            }
            if (maxHeight < height) {
                maxHeight = height;
            }
        }

        for (TileController page : pages) {
            float imageWidth = page.getDisplayWidth();
            float imageHeight = page.getDisplayHeight();
            if (imageWidth == 0 || imageHeight == 0) {
                continue;
            }

            float targetWidth = viewWidth * page.getBaseScale();

            // Center vertically within the taller of the view and the tallest page.
            float offsetY = (Math.max(viewHeight * page.getBaseScale(), maxHeight) - imageHeight) / 2;

            float offsetX;
            if (scaleType == FitMode.FIT_HEIGHT) {
                boolean spreadVisible = isSpreadVisible();
                if (page.getAlignment() == Alignment.RIGHT) {
                    // With a visible spread, the right page is shifted by its own width. Otherwise
                    // it is shifted past the left pane.
                    offsetX = spreadVisible ? imageWidth : leftPaneWidth;
                } else {
                    offsetX = 0;
                }
                if (page.getAlignment() == Alignment.CENTER) {
                    offsetX = (targetWidth - imageWidth) / 2;
                } else if (!spreadVisible && targetWidth > leftPaneWidth + rightPaneWidth) {
                    // Center the pair when it is narrower than the view.
                    offsetX += (targetWidth - (leftPaneWidth + rightPaneWidth)) / 2;
                }
            } else if (scaleType == FitMode.FIT_CENTER) {
                // Left page ends at the middle, right page starts at the middle.
                if (page.getAlignment() == Alignment.LEFT) {
                    // The left page ends at half the target width, or at the wider of itself and
                    // the right pane. Example: target 1000, image 400, right pane 300 gives
                    // max(500, 400) - 400 = 100, so the page spans 100 to 500.
                    offsetX = Math.max(targetWidth / 2, Math.max(imageWidth, rightPaneWidth)) - imageWidth;
                } else if (page.getAlignment() == Alignment.RIGHT) {
                    // The right page starts at half the target width, or after the wider of itself
                    // and the left pane. Example: target 1000, left pane 300, image 400 gives 500.
                    offsetX = Math.max(Math.max(leftPaneWidth, imageWidth), targetWidth / 2);
                } else {
                    offsetX = (targetWidth - imageWidth) / 2;
                }
            } else {
                offsetX = 0;
            }

            // Negative offsets are clamped, so a page wider or taller than the target starts at 0
            // instead of left of the origin.
            page.setOffset(Math.max(offsetX, 0), Math.max(offsetY, 0));
        }
    }

    /**
     * Restores the fitting process to the initial state.
     */
    private void resetLayout() {
        // Gap, laidOut and fitted are cleared. previouslyFitted keeps its last snapshot.
        gapX = 0;
        gapY = 0;

        laidOut = false;
        fitted = false;
    }

    /**
     * Sets the position of each page based on current offset, gap, and base scale values.
     */
    private void applyPagePositions() {
        for (TileController page : pages) {
            // Position is the base-matrix term plus the spread offset plus the gap. Each page
            // receives the same translation.
            page.translate(computeOffsetX() + offsetX + gapX, computeOffsetY() + offsetY + gapY);
        }
    }

    private float computeOffsetX() {
        // getScale() is 1 until laid out, so this term is scaleX + baseX before the first layout.
        return scaleX * getScale() + baseX;
    }

    private float computeOffsetY() {
        return scaleY * getScale() + baseY;
    }

    int getPageNumber(int index) {
        return pages[index].getRequestId();
    }

    /**
     * Returns the request id of the page at the given index if it has a size and
     * intersects the first page's bounds, or -1 otherwise.
     */
    int hitTestPageIndex(int index) {
        TileController page = pages[index];
        float imageWidth = page.getDisplayWidth();
        float imageHeight = page.getDisplayHeight();
        if (imageWidth == 0 || imageHeight == 0) {
            return -1;
        }

        float x = page.getEngineWidth();
        float y = page.getEngineHeight();
        // The page is reported only if its rectangle overlaps the first page's source bounds.
        if (!intersectsPage(x, y, x + imageWidth, y + imageHeight)) {
            return -1;
        }

        return getPageNumber(index);
    }

    PageEntry getPageInfo(int index) {
        return pages[index].getTile();
    }

    float getScale() {
        return computeScale(false);
    }

    float computeScale(boolean display) {
        // The display scale needs a previous fit; otherwise the first page's zoom is used once laid out.
        if (display && !isPreviouslyFitted()) {
            return 1;
        }

        if (display || isLaidOut()) {
            return pages[0].computeZoom(display);
        }

        return 1;
    }

    float sumPageHeights(boolean display) {
        if (!isLaidOut()) {
            return 0;
        }

        float total = 0;
        for (TileController page : pages) {
            total += page.computeWidth(display);
        }
        return total;
    }

    float getMaxWidth() {
        return computeMaxWidth(false);
    }

    float computeMaxWidth(boolean display) {
        if (!isLaidOut()) {
            return 0;
        }

        float maxValue = 0;
        for (TileController page : pages) {
            float pageHeight = page.computeHeight(display);
            // Zero heights are skipped, and the result is 0 until laid out.
            if (pageHeight != 0 && maxValue < pageHeight) {
                maxValue = pageHeight;
            }
        }
        return maxValue;
    }

    float getMaxHeight() {
        return computeMaxHeight(false);
    }

    float computeMaxHeight(boolean display) {
        if (!isLaidOut()) {
            return 0;
        }

        if (scaleType == FitMode.FIT_WIDTH) {
            return pages[0].computeWidth(display);
        } else if (scaleType == FitMode.FIT_HEIGHT) {
            if (!isSpreadVisible()) {
                return sumPageHeights(display);
            }
            // With a visible spread, the extent is the first page's display width doubled.
            return pages[0].getDisplayWidth() * 2;
        }

        // A centered page fills the spread alone; otherwise the widest side is doubled.
        float widestWidth = 0;
        for (TileController page : pages) {
            float pageWidth = page.computeWidth(display);
            if (pageWidth == 0) {
                continue;
            }
            if (page.getAlignment() == Alignment.CENTER) {
                // A centered page returns its own width at once. Otherwise the widest side
                // doubles, for example widths 300 and 400 give 800.
                return pageWidth;
            }
            if (widestWidth < pageWidth) {
                widestWidth = pageWidth;
            }
        }
        return widestWidth * 2;
    }

    /**
     * Returns the resolved size of the page with the given request id, or null.
     */
    Size getPageBounds(int index) {
        for (TileController page : pages) {
            if (page.isRequest(index)) {
                return page.resolveSize();
            }
        }
        return null;
    }

    /**
     * Returns the request id of the first page whose horizontal extent contains
     * half of its source width, or -1 if there is none.
     */
    int getCenterPageIndex() {
        if (!isLaidOut()) {
            return -1;
        }
        for (TileController page : pages) {
            Size size = page.getSourceSize();
            float width = page.getDisplayWidth();
            if (size == null || width == 0) {
                continue;
            }
            float halfW = size.width / 2.0F;
            float x = page.getEngineWidth();
            // Both bounds are inclusive, and the first page in array order wins.
            if (x <= halfW && x + width >= halfW) {
                return page.getRequestId();
            }
        }
        return -1;
    }

    /**
     * Returns the request id of the page whose rect contains the given coordinates,
     * or -1 if no page matches.
     */
    int getPageIndexAt(float engineX, float engineY) {
        if (!isLaidOut()) {
            return -1;
        }
        for (TileController page : pages) {
            float width = page.getDisplayWidth();
            float height = page.getDisplayHeight();
            if (width == 0 || height == 0) {
                continue;
            }
            float x = page.getEngineWidth();
            float y = page.getEngineHeight();
            // Half-open ranges, so a point on the edge shared by two pages maps to only one of
            // them.
            if (engineX >= x && engineX < x + width && engineY >= y && engineY < y + height) {
                return page.getRequestId();
            }
        }
        return -1;
    }

    boolean isPageLoading() {
        for (TileController page : pages) {
            if (!page.hasItem()) {
                return true;
            }
        }
        return false;
    }

    boolean isReversed() {
        return reversed;
    }

    boolean isAllPagesLoaded() {
        for (TileController page : pages) {
            if (!page.isLoaded()) {
                return false;
            }
        }
        return true;
    }

    boolean isFitted() {
        return fitted;
    }

    boolean isAllPagesScaled() {
        for (TileController page : pages) {
            if (!page.isUsable()) {
                return false;
            }
        }
        return true;
    }

    boolean isPreviouslyFitted() {
        return previouslyFitted;
    }

    boolean isLaidOut() {
        return laidOut;
    }

    boolean isClickable() {
        return clickable;
    }

    void setScaleType(FitMode scaleType) {
        this.scaleType = scaleType;
        // The mode is stored even when the view has no size yet, so a later call can lay out with
        // it.
        if (viewWidth <= 0 || viewHeight <= 0) {
            return;
        }

        boolean layoutCompleted = false;
        boolean slidingEnabled = true;
        for (TileController page : pages) {
            Size size = page.resolveSize();
            if (size == null) {
                // A page still pending aborts the whole pass, leaving laidOut and fitted
                // unchanged. A page earlier in the array may already have had setScale applied.
                if (!page.isLoaded()) {
                    return;
                }
                continue;
            }

            Size before = page.getDisplayedSize();
            boolean beforeSized = before != null;

            float scale;
            switch (scaleType) {
                case FIT_WIDTH:
                    // Example: view width 1080, source width 540 gives scale 2.
                    scale = viewWidth / size.width;
                    break;
                case FIT_HEIGHT:
                    scale = viewHeight / size.height;
                    break;
                default:
                    float maxWidth;
                    if (page.getAlignment() == Alignment.LEFT || page.getAlignment() == Alignment.RIGHT) {
                        // Left or right aligned pages each get half the view width.
                        maxWidth = viewWidth / 2;
                    } else {
                        maxWidth = viewWidth;
                    }
                    // Use the smaller of width- or height-fit.
                    scale = Math.min(maxWidth / size.width, viewHeight / size.height);
                    break;
            }

            page.setScale(scale);

            layoutCompleted = true;
            // A page that had no displayed size before this pass clears the flag. Such a pass
            // still sets laidOut, but fitted stays false until a later pass finds every scaled
            // page already sized.
            if (!beforeSized) {
                // Fitted only when every page already had a displayed size
                slidingEnabled = false;
            }
        }
        if (!layoutCompleted) {
            return;
        }

        // Both calls run only when at least one page received a scale in this pass.
        applyPagePositions();
        layoutPages();

        laidOut = true;

        if (slidingEnabled) {
            fitted = true;
        }
    }

    /**
     * Pauses all pages and snapshots the current position, gap and fitted state.
     */
    void snapshotState() {
        for (TileController page : pages) {
            page.pause();
        }

        // The snapshot leaves the gap out and stores it separately. getLayoutRect adds
        // cachedGapX/Y back, so the rect follows the gap that was current at snapshot time.
        left = computeOffsetX() + offsetX;
        top = computeOffsetY() + offsetY;
        cachedGapX = gapX;
        cachedGapY = gapY;

        // computeScale(true) and getLayoutRect read this snapshot, not the live fitted flag, so
        // they only change after the next snapshotState call.
        previouslyFitted = fitted;
    }

    void setPageOffset(int left, int top) {
        for (TileController page : pages) {
            page.setEngineSize(left, top);
        }
    }

    void setPageUri(String uri) {
        for (TileController page : pages) {
            page.load(uri);
        }
    }

    void setPageLayout(int requestId, int w, Size bounds, Alignment alignment) {
        // Invalidate the layout before preparing the page
        resetLayout();

        // requestId is used directly as an array index and must be 0 or 1.
        pages[requestId].prepare(w, bounds, alignment);
    }

    void resetPages() {
        resetLayout();

        for (TileController page : pages) {
            page.clear();
        }
    }

    void setReversed(boolean reversed) {
        this.reversed = reversed;
    }

    /**
     * Clears a single page.
     */
    void recyclePage(int pageNumber) {
        pages[pageNumber].clear();
    }

    /**
     * Sets the gap offset applied to both pages and re-applies their positions.
     */
    void setGap(float x, float y) {
        this.gapX = x;
        this.gapY = y;
        applyPagePositions();
    }

    /**
     * Releases all pages.
     */
    void releasePages() {
        for (TileController page : pages) {
            page.release();
        }
    }

    void setPageListener(int pageNumber, BitmapTexture listener) {
        for (TileController page : pages) {
            if (page.isRequest(pageNumber)) {
                page.setView(listener);
            }
        }
    }

    void cancelPages() {
        for (TileController page : pages) {
            page.display();
        }
    }

    /**
     * Forwards the tile to the page at the given index and resets the layout if it was accepted.
     */
    void setPageState(int pageNumber, int w, PageEntry tile, Size size, Alignment alignment) {
        boolean handled = pages[pageNumber].requestItem(w, tile, size, alignment);
        // The layout is invalidated only when the page accepted the tile.
        if (!handled) {
            return;
        }
        resetLayout();
    }

    /**
     * Draws each page at its current offset and scale.
     */
    void drawPages(float originX, float originY, float scale, boolean blendCrossfade) {
        for (TileController page : pages) {
            // Unlike applyPagePositions, the gap is not added here.
            page.drawItem(computeOffsetX() + offsetX + originX, computeOffsetY() + offsetY + originY,
                    scale, blendCrossfade);
        }
    }

    /**
     * Updates the stored view dimensions.
     */
    void setViewSize(float width, float height) {
        this.viewWidth = width;
        this.viewHeight = height;
    }

    void setPagesVisible(boolean visible) {
        for (TileController page : pages) {
            page.setEnabled(visible);
        }
    }

    /**
     * Stores the base matrix origin (baseX, baseY) and scale (scaleX, scaleY)
     * so that page positions can be computed from offsets.
     */
    void setBaseMatrix(float x, float y, float scaleX, float scaleY) {
        this.baseX = x;
        this.baseY = y;
        this.scaleX = scaleX;
        this.scaleY = scaleY;
    }

    boolean containsPage(int index) {
        for (TileController page : pages) {
            if (page.isRequest(index)) {
                return true;
            }
        }
        return false;
    }

    void setClickableFlag(boolean clickable) {
        this.clickable = clickable;
    }

    /**
     * Converts the given coordinates to coordinates local to the page with the given
     * request id, or returns null if not fitted or no page matches.
     */
    PointF toPageCoordinates(int index, float localX, float localY) {
        if (!isFitted()) {
            return null;
        }
        for (TileController page : pages) {
            if (page.isRequest(index)) {
                // Example: localX 300, page x 100, base scale 1 and zoom 2 give 100. The result is
                // null until fitted.
                float zoom = page.getBaseScale() * page.getZoom();
                return new PointF(
                        (localX - page.getEngineWidth()) / zoom,
                        (localY - page.getEngineHeight()) / zoom);
            }
        }
        return null;
    }

    void setBaseScale(float scale) {
        for (TileController page : pages) {
            page.setBaseScale(scale);
        }
        applyPagePositions();
        layoutPages();
    }

    void setZoom(float zoom) {
        for (TileController page : pages) {
            page.setScale(zoom);
        }
        applyPagePositions();
        layoutPages();
    }

    /**
     * Draws a shadow beside the first left or right aligned page that is
     * narrower than the spread.
     */
    void drawPageBackgrounds(OverlayRenderer drawer) {
        RectF rect = getLayoutRect();
        if (rect == null) {
            return;
        }

        float maxHeight = computeMaxHeight(true);
        for (TileController page : pages) {
            float pageHeight = page.computeWidth(true);
            // Only a page narrower than the spread extent gets a shadow. The loop stops after the
            // first left or right aligned one.
            if (pageHeight == 0 || pageHeight >= maxHeight) {
                continue;
            }

            if (page.getAlignment() == Alignment.LEFT) {
                // Place the shadow on the right side of the page
                drawer.drawShadow(page.getEngineWidth() + pageHeight, rect.top, getScale(), maxHeight);
                break;
            } else if (page.getAlignment() == Alignment.RIGHT) {
                drawer.drawShadow(page.getEngineWidth(), rect.top, getScale(), maxHeight);
                break;
            }
        }
    }

    /**
     * Sets the spread offset and refreshes each page's position.
     */
    void setOffset(float offsetX, float offsetY) {
        this.offsetX = offsetX;
        this.offsetY = offsetY;

        applyPagePositions();
    }

    /**
     * Draws the page at the given index.
     * @return true if drawn.
     */
    boolean renderPage(QuadClipper clip, int pageNumber) {
        return pages[pageNumber].drawTo(clip);
    }

    /**
     * Draws the animation over the layout rect.
     * @return true if drawn.
     */
    boolean renderPages(QuadClipper clip, SpriteAnimation animation) {
        RectF rect = getLayoutRect();
        if (rect == null) {
            return false;
        }
        return animation.draw(clip, getLeft(), getTop(), rect.width(), rect.height());
    }

    /**
     * Draws {@code backgroundColor} on the spread.
     */
    void fillPageRect(Painter painter, int backgroundColor) {
        // A color value of 0 draws nothing. The fill also requires the first page's source size.
        if (backgroundColor == 0) {
            return;
        }
        Size size = getFirstPageSize();
        if (size == null) {
            return;
        }

        RectF rect = getLayoutRect();
        if (rect == null) {
            return;
        }
        painter.setColor(backgroundColor);
        painter.drawRect(rect, Painter.PaintStyle.FILL);
    }

    /**
     * Draws each page within the layout rect.
     */
    void drawPagesContent(QuadClipper clip) {
        RectF rect = getLayoutRect();
        if (rect == null) {
            return;
        }

        for (TileController page : pages) {
            page.drawAligned(clip, rect);
        }
    }

    /**
     * Returns the listener of the page with the matching number, or null.
     */
    BitmapTexture getPageListener(int pageNumber) {
        for (TileController page : pages) {
            if (page.isRequest(pageNumber)) {
                return page.getView();
            }
        }
        return null;
    }

    float getGapX() {
        return gapX;
    }

    float getGapY() {
        return gapY;
    }

    Size getPageSize(int pageNumber) {
        for (TileController page : pages) {
            if (page.isRequest(pageNumber)) {
                return page.getDisplayedSize();
            }
        }
        return null;
    }

    /**
     * Returns the rect of the page with the given request id, or null if it has no size
     * or does not intersect the first page's bounds.
     */
    RectF getPageRect(int pageNumber) {
        if (!isLaidOut()) {
            return null;
        }

        for (TileController page : pages) {
            if (page.isRequest(pageNumber)) {
                float width = page.getDisplayWidth();
                float height = page.getDisplayHeight();
                if (width == 0 || height == 0) {
                    // A zero-sized match ends the search with null. A match that misses the first
                    // page's bounds lets a later page with the same id still match.
                    break;
                }
                float x = page.getEngineWidth();
                float y = page.getEngineHeight();
                if (!intersectsPage(x, y, x + width, y + height)) {
                    // Layout protrusion beyond the image: ignore
                    continue;
                }
                return new RectF(x, y, x + width, y + height);
            }
        }
        return null;
    }

    /**
     * Computes the spread bounds from the snapshotted position and gap,
     * or returns null if it does not intersect the first page's bounds.
     */
    RectF getLayoutRect() {
        if (!isPageLoading()) {
            return null;
        }

        if (viewWidth <= 0 || viewHeight <= 0) {
            // Return if the view size is not valid
            return null;
        }

        float scale = computeScale(true);
        float x = left + cachedGapX;
        float y = top + cachedGapY;
        // Each dimension is the larger of the view scaled by the display scale and the pages'
        // combined display extent.
        float right = x + Math.max(viewWidth * scale, computeMaxHeight(true));
        float bottom = y + Math.max(viewHeight * scale, computeMaxWidth(true));
        if (!intersectsPage(x, y, right, bottom)) {
            return null;
        }

        return new RectF(x, y, right, bottom);
    }

    /**
     * Returns the left edge captured by the last {@link #snapshotState} call.
     */
    float getLeft() {
        return left;
    }

    float getTop() {
        return top;
    }

    /**
     * Returns the number of pages managed by this spread.
     */
    int getPageCount() {
        return PAGE_COUNT;
    }
}
