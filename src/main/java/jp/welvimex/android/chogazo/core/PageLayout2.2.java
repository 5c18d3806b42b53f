package jp.welvimex.android.chogazo.core;

import image.pipeline.Size;
import java.util.List;
import logging.Logger2;

class PageLayout2 {
    private final ImageLayoutManager bitmapLoader;
    private final BasePage[] blankPageData;
    private final SpreadLayout[] columns;
    private int count;
    private float offsetX;
    private float offsetY;
    private Size pageSize;
    private int pageIndex;
    private PageView.ViewState state;
    private boolean reversed;
    private final PageLayout options;
    private final PageView view;

    /**
     * An empty layout gives -1 here for any page of 0 or more, while negative pages always give 0.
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

    private int getTotalGap() {
        // One gap between each pair of neighbouring sheets, e.g. a gap of 8 over 3 sheets gives
        // 16. A single sheet gives 0.
        return this.view.getPageGap() * (getSheetCount() - 1);
    }

    // True when layout is disabled or the given sheet sits at another position than the current page.
    private boolean isSameSheet(int sheetIndex) {
        boolean isSameSheet = false;
        if (isLayoutEnabled()) {
            int sourcePosition = getSheetPosition(this.pageIndex);
            int destPosition = getSheetPosition(sheetIndex);
            if (sourcePosition != destPosition) {
                isSameSheet = true;
            }
        } else {
            isSameSheet = true;
        }
        return isSameSheet;
    }

    private boolean isCurrentPageScrolled() {
        return scrollToPage(this.pageIndex);
    }

    private boolean isScrollMode() {
        return this.view.isScrollMode();
    }

    private boolean containsInRange(SpreadLayout column, int range) {
        // Columns 0..8 are centered on index 4, so range 2 checks columns 2..6, and range 4 or
        // more checks all nine. A negative range leaves start above limit, which gives false.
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

    private boolean isOffsetChanged(float offsetX, float offsetY) {
        if ((this.offsetX == offsetX) && (this.offsetY == offsetY)) {
            // Equal offsets still count as changed when layout is disabled, so callers do not skip
            // that path.
            return !isLayoutEnabled();
        }
        return true;
    }

    private boolean canMoveForward(boolean isAlternative) {
        ItemInfo item = getItem(getOffset());
        if (item != null) {
            boolean isChangeable = this.view.isPageChangeable();
            int index = getSheetIndex();
            boolean isLast = index == this.count - 1;
            // Whenever an item is found, an alternative move gives false.
            if (isAlternative) {
                return false;
            }
            if (isChangeable && isLast) {
                return true;
            }
            return false;
        }
        // The offset must always map to an item, and a missing one is a hard error.
        throw new IllegalStateException("SheetItem not found, pageIndex=" + getOffset());
    }

    private int collectPages(List<KeyedPage> result, int requestId, int baseVirtualPage) {
        int count = 0;
        BasePage[] array = this.blankPageData;
        for (BasePage data : array) {
            if (requestId == data.requestId) {
                count++;
                // Keys are numbered from baseVirtualPage + 1 in array order. For example, base 10
                // with two matches gives 11 and 12.
                KeyedPage keyed = new KeyedPage(data.key, baseVirtualPage + count);
                result.add(keyed);
            }
        }
        return count;
    }

    private void applyTiles(boolean clear) {
        // Scroll mode places no tiles here.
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

    private void logAndRelayout() {
        Logger2.trace();
        relayout(true);
    }

    private static void logProgress(int progress, int max) {
        Logger2.debug("progress=%d, max=%d", progress, max);
    }

    private boolean canShowSheets() {
        // Sheets can only be shown in scroll mode while the loader is not ready.
        if (isScrollMode()) {
            boolean isImageSheetMode = this.bitmapLoader.isReady();
            return !isImageSheetMode;
        }
        return false;
    }

    private int resolveIndexAt(float x2, float y2) {
        int pageIndex = normalizeIndex(pageIndexAt(x2, y2));
        if (!this.view.isPageFitted()) {
            return pageIndex;
        }
        if (isSameSheet(pageIndex)) {
            float diffX = this.offsetX - x2;
            float diffY = this.offsetY - y2;
            // Movement toward the reading direction keeps the index, and the check flips with
            // isReversed().
            if ((isReversed() && diffX < 0.0f) || (!isReversed() && diffX > 0.0f)) {
                return pageIndex;
            }
            if (!(diffY > 0.0f)) {
                // Step to the next page when both pages belong to the same spread.
                ItemInfo item1 = getItem(pageIndex);
                ItemInfo item2 = getItem(pageIndex + 1);
                if (item1 != null && item2 != null && item1.spreadIndex == item2.spreadIndex) {
                    pageIndex++;
                }
                return pageIndex;
            }
            return pageIndex;
        }
        return pageIndex;
    }

    private int normalizeIndex(int sheetIndex) {
        if (this.view.isPageFitted()) {
            int count = getPageCount();
            int curSheetIndex = sheetIndex;
            // Each step jumps ahead by the distance between the wanted index and the item's
            // offset. The loop ends on an exact match or throws once it passes the page count.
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

    private boolean canNavigate(boolean changeable) {
        ItemInfo item = getItem(getOffset());
        if (item != null) {
            if (!changeable) {
                int index = getSheetIndex();
                boolean isLast = index == this.count - 1;
                // When pages cannot change, the last sheet ends navigation, and reversed reading
                // inverts this.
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
        // Columns 5..8 are right of the center and 0..3 are left of it, so the center column 4 is
        // in neither.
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
}
