package jp.welvimex.android.chogazo.core;

import image.pipeline.FloatSize;
import image.pipeline.Size;
import java.util.List;

class PageLayout2 {
    static final Object LOCK = new Object();
    private List items;
    private Size sheetSize;
    private PageView.ViewState viewState;
    private int targetSheetIndex;
    private float scrollX;
    private float scrollY;
    private boolean pageTurning;
    private boolean reversed;
    private int scrollDirection;
    private int lowerBound;
    private int upperBound;
    private final PageView view;
    private final PageRenderer renderer;
    private final List sheets;
    private final SpreadLayout[] spreadLayouts;

    // Total page gap lying before the given position, including a partly covered gap.
    float computeScrollToRange(float range, float maxRange) {
        // Gap offsets are only meaningful when sheets are laid out one after another, so paged
        // mode is rejected.
        if (!isScrollMode()) {
            throw new UnsupportedOperationException();
        }
        int pageGap = view.getPageGap();
        int index = 0;
        if (!view.isVertical()) {
            float end = -this.sheetSize.width;
            int sheetCount = getSheetCount();
            while (index < sheetCount) {
                // Walks sheets in reading order: the last index comes first unless reversed.
                int sheetIndex = reversed ? index : sheetCount - index - 1;
                float pageEnd = end + getSheetSize(sheetIndex).width * getScale();
                if (pageEnd >= range) {
                    return pageGap * index;
                }
                float gap = pageGap;
                end = pageEnd + gap;
                if (end >= range) {
                    // The position lies inside the gap after this sheet, so only the covered part
                    // counts. With gap 10, pageEnd 100 and range 104, it adds 4 to index * 10.
                    return pageGap * index + range - end + gap;
                }
                index++;
            }
        } else {
            int sheetCount = getSheetCount();
            float end = 0.0F;
            while (index < sheetCount) {
                // Vertical positions grow negative downward, so edges are compared with maxRange
                // using <= instead.
                float pageEnd = end - getSheetSize(index).height * getScale();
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
        // The position lies beyond every sheet.
        return getDefaultGapOffset();
    }

    float getScale() {
        return getCurrentSpread().getScale();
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

    void scrollTo(float x, float y, boolean clamp) {
        if (clamp) {
            x = clampX(x);
            y = clampY(y);
        }
        SpreadLayout spread = getCurrentSpread();
        int pageIndex;
        // The scroll and the page-index read happen under one lock, so the index matches that
        // scroll.
        synchronized (LOCK) {
            spread.scrollTo(x, y);
            pageIndex = spread.getPageIndex();
        }
        // -1 means the spread reports no page, so the current page is kept.
        if (pageIndex == -1) {
            return;
        }
        // Listeners are notified only when moveToPage reports a change.
        if (!moveToPage(pageIndex)) {
            return;
        }
        view.notifyPageIndexChanged();
    }

    float getCurrentOffsetX() {
        return scrollX - getSheetOffsetX(getCurrentSheetIndex());
    }

    void setUpperBound(int upperBound) {
        this.upperBound = upperBound;
    }

    float getCurrentOffsetY() {
        return scrollY - getSheetOffsetY(getCurrentSheetIndex());
    }

    void setLowerBound(int lowerBound) {
        this.lowerBound = lowerBound;
    }

    int getSheetCount() {
        if (!view.isSpreadMode()) {
            return items.size();
        }
        List list = items;
        // Spread-mode sheet count is the last item's offset plus one. An empty item list throws
        // here.
        return offsetOf((ItemInfo) list.get(list.size() - 1)) + 1;
    }

    void setPageContent(int pageIndex, PageContent content) {
        SpreadLayout[] spreads = this.spreadLayouts;
        for (int index = 0; index < spreads.length; index++) {
            SpreadLayout spread = spreads[index];
            // A page is given to the first spread that contains it, and to no other.
            if (spread.containsPage(pageIndex)) {
                spread.setPageContent(pageIndex, content);
                break;
            }
        }
    }

    void resetAllZoomWithoutAnimation() {
        resetAllZoom(false);
    }

    void resetAllZoom(boolean animate) {
        SpreadLayout[] spreads = this.spreadLayouts;
        for (int index = 0; index < spreads.length; index++) {
            spreads[index].resetZoom(animate);
        }
    }

    int toSheetIndex(int pageIndex) {
        if (!view.isSpreadMode()) {
            return pageIndex;
        }
        ItemInfo item = getItem(pageIndex);
        if (item == null) {
            // In spread mode every page must map to an item. A missing item is treated as a broken
            // state, not as a bad argument.
            throw new IllegalStateException("SheetItem not found, pageIndex=" + pageIndex);
        }
        return offsetOf(item);
    }

    void zoom(float scale, float focusX, float focusY, boolean animate) {
        getCurrentSpread().zoom(scale, focusX, focusY, animate);
    }

    void resetZoom(boolean animate) {
        getCurrentSpread().resetZoom(animate);
    }

    boolean canScroll(float dx, float dy) {
        if (isScrollMode()) {
            return false;
        }
        if (!isLayoutEnabled()) {
            return false;
        }
        // A swipe that starts partway between pages is never handled as a scroll.
        if (getCurrentOffset() != 0.0F) {
            return false;
        }
        if (!view.isPagingGesture(dx, dy)) {
            return true;
        }
        SpreadLayout spread = getCurrentSpread();
        if (!view.isVertical()) {
            // A paging gesture pans only while the spread still has room in that direction.
            // Otherwise it turns the page.
            if (!(dx > 0.0F)) {
                float translateX = spread.getTranslateX();
                float maxTranslateX = getMaxTranslateX();
                return translateX > maxTranslateX;
            }
            float translateX = spread.getTranslateX();
            return translateX < 0.0F;
        }
        if (!(dy > 0.0F)) {
            float translateY = spread.getTranslateY();
            float maxTranslateY = getMaxTranslateY();
            return translateY > maxTranslateY;
        }
        float translateY = spread.getTranslateY();
        return translateY < 0.0F;
    }

    float getSheetOffsetX(int sheetIndex) {
        if (view.isVertical()) {
            return 0.0F;
        }
        int sheetCount = getSheetCount();
        if (sheetIndex < 0 || sheetIndex >= sheetCount) {
            throw new IllegalArgumentException("sheetIndex=" + sheetIndex + ", sheetCount=" + sheetCount);
        }
        float offset;
        if (!isScrollMode()) {
            int sheetWidth = this.sheetSize.width;
            int position = reversed ? sheetIndex : sheetCount - sheetIndex - 1;
            // With 3 sheets of width 1000 and not reversed, sheet 0 has position 2 and starts at
            // 2000.
            offset = sheetWidth * position;
        } else {
            offset = getLastEdge() - this.sheetSize.width;
            // Step back by the neighbouring sheet that precedes this one in reading order.
            boolean hasNeighbour = reversed ? sheetIndex + 1 < sheetCount : sheetIndex > 0;
            if (hasNeighbour) {
                int neighbour = reversed ? sheetIndex + 1 : sheetIndex - 1;
                offset -= getEdge(neighbour, reversed);
            }
        }
        int pageGap = view.getPageGap();
        if (!reversed) {
            // The gap count uses the same reading-order position as the offset, so sheet 0 above
            // adds 2 * pageGap.
            sheetIndex = sheetCount - sheetIndex - 1;
        }
        return offset + pageGap * sheetIndex;
    }

    boolean isSettled() {
        if (!isLayoutEnabled()) {
            return false;
        }
        if (!isLoaded()) {
            return false;
        }
        // In scroll mode there is no page boundary to settle on, so being loaded is enough.
        if (isScrollMode()) {
            return true;
        }
        return getCurrentOffset() == 0.0F;
    }

    float getSheetOffsetY(int sheetIndex) {
        float offset = 0.0F;
        if (!view.isVertical()) {
            return 0.0F;
        }
        if (!isScrollMode()) {
            offset = this.sheetSize.height * sheetIndex;
            // With height 800 and gap 20, sheet 2 sits at -1640.
            return -(offset + view.getPageGap() * sheetIndex);
        }
        if (sheetIndex > 0) {
            // Scroll mode sizes sheets individually, so the offset is the accumulated extent up to
            // the previous sheet.
            offset = getOffset(sheetIndex - 1, false);
        }
        return -(offset + view.getPageGap() * sheetIndex);
    }

    void setBaseScale(float scale) {
        synchronized (LOCK) {
            // Only paged mode without synced scale lets spreads keep separate base scales.
            if (!isScrollMode() && !view.isSyncScale()) {
                getCurrentSpread().setBaseScale(scale);
            } else {
                SpreadLayout[] spreads = this.spreadLayouts;
                for (int index = 0; index < spreads.length; index++) {
                    spreads[index].setBaseScale(scale);
                }
            }
        }
    }

    void setTargetSheet(int sheetIndex) {
        targetSheetIndex = normalizeSheetIndex(sheetIndex);
    }

    void release() {
        resetItems();
        renderer.release();
    }
}
