package jp.welvimex.android.chogazo.core;

import image.pipeline.FloatSize;
import image.pipeline.Size;
import java.util.ArrayList;
import java.util.List;

class PageLayout {
	void layoutLines(boolean zDisplayEntire) {
        int n = columns.length;
        for (int i = 0; i < n; i++) {
            SpreadLayout spread = columns[i];
            if (shouldSkip(spread)) {
                continue;
            }
            applyTileImage(spread, zDisplayEntire);
            spread.refresh();
        }
        // The last-edge spread is always laid out and refreshed, whether or not shouldSkip would
        // have excluded it.
        SpreadLayout spread = getLastEdgeSpread();
        applyTileImage(spread, zDisplayEntire);
        spread.refresh();
    }
	
	ItemView findView(int key) {
        // An unknown key yields null rather than a view.
        ItemInfo ii = getItem(key);
        if (ii == null) {
            return null;
        }
        return ii.content.getView();
    }
	
	List getSpanIndices() {
        List retval = new ArrayList(3);
        SpreadLayout[] spreads = columns;
        int n = spreads.length;
        for (int i = 0; i < n; i++) {
            SpreadLayout spread = spreads[i];
            // Each spread has two slots, 0 and 1; a negative page number marks an empty slot and
            // is skipped.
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
	
	boolean isVisibleAt(int key) {
        ItemInfo ii = getItem(key);
        if (ii == null) {
            return false;
        }
        boolean retval = ii.isVisible();
        if (retval == true) {
            return true;
        }
        return false;
    }
	
	float getMinHeight() {
        SpreadLayout spread = getLastEdgeSpread();
        return measureMinHeight(spread);
    }
	
	float measureMinHeight(SpreadLayout spread) {
        float retval1 = spread.getScale();
        // Takes the larger of the scaled page height and the spread's max width: scale 0.5 and
        // height 1200 give 600, and a max width of 800 raises it to 800.
        float retval2 = Math.max(retval1 * pageSize.height, spread.getMaxWidth());
        return retval2;
    }
	
	float getStartPadding() {
        SpreadLayout spread = getLastEdgeSpread();
        return spread.getStartPadding();
    }
	
	float getEndPadding() {
        SpreadLayout spread = getLastEdgeSpread();
        return spread.getEndPadding();
    }
	
	/**
	 * Ready only when layout is enabled, the last-edge spread is fitted, and all its pages are
	 * scaled.
	 */
	boolean isLineReady() {
        SpreadLayout spread = getLastEdgeSpread();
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
        SpreadLayout spread = getLastEdgeSpread();
        return measureMinWidth(spread);
    }
	
	float measureMinWidth(SpreadLayout spread) {
        float retval1 = spread.getScale();
        float retval2 = Math.max(retval1 * pageSize.width, spread.getMaxHeight());
        return retval2;
    }
	
	int getOffset() {
        return pageIndex;
    }
	
	List getVisibleIndices() {
        List retval = new ArrayList(2);
        // Non-continuous mode reports only the last-edge spread's pages; continuous mode hit-tests
        // both slots of every column.
        boolean next = isContinuous();
        if (next == false) {
            SpreadLayout spread = getLastEdgeSpread();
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
        // The result is never empty: when no slot yields a page, the current page index is
        // returned alone.
        boolean retval2 = retval.isEmpty();
        if (retval2 == false) {
            return retval;
        }
        int offset = getOffset();
        retval.add(offset);
        return retval;
    }
	
	List getItemViews() {
        List retval = new ArrayList();
        SpreadLayout[] spreads = columns;
        int n = spreads.length;
        for (int i = 0; i < n; i++) {
            SpreadLayout spread = spreads[i];
            int index = spread.getPageNumber(0);
            // Slots without a page status are left out, so the list may be shorter than twice the
            // column count.
            PageView.PageStatus ps1 = getPageStatus(spread, index);
            if (ps1 != null) {
                retval.add(ps1);
            }
            index = spread.getPageNumber(1);
            PageView.PageStatus ps2 = getPageStatus(spread, index);
            if (ps2 != null) {
                retval.add(ps2);
            }
        }
        return retval;
    }
	
	/**
	 * Layout needs a page size and a state, must not be in the LAYOUT state, and must not be busy.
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
        SpreadLayout spread = getLastEdgeSpread();
        boolean retval = spread.hasContent();
        return retval;
    }
	
	int getCurrentPosition() {
        // In sheet mode the page index is mapped to a sheet position.
        boolean zNoPanOnParallel = this.view.isSheetMode();
        if (zNoPanOnParallel == false) {
            return pageIndex;
        } else {
            return getSheetPosition(pageIndex);
        }
    }
	
	float computeStartOffset(int key, boolean vertical) {
        float retval = getSheetOffsetX(key);
        boolean horizontal = isContinuous();
        if (!horizontal)
            return retval;
        boolean fitToWidth = this.view.isFitToScreen();
        if (fitToWidth)
            return retval;
        FloatSize xform = computeTransform(key);
        float maxSheetWidth = xform.width * getCurrentSheetSize();
        float width;
        width = pageSize.width;
        // The page is wider than the scaled sheet, so the sheet is centred: width 1000 and sheet
        // 600 add a pad of 200.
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
        // The page is narrower than the sheet: width 600 and sheet 1000 shift the offset by -400.
        // Equal widths leave it unchanged.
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
	
	float computeEndOffset(int key, boolean horizontal) {
        float retval = getSheetOffsetY(key);
        boolean vertical = isContinuous();
        // Only continuous, fit-to-screen layouts adjust the Y offset; otherwise the raw sheet
        // offset is returned.
        if (!vertical)
            return retval;
        boolean fitToHeight = this.view.isFitToScreen();
        if (!fitToHeight)
            return retval;
        FloatSize xform = computeTransform(key);
        float maxSheetHeight = xform.height * getCurrentSheetSize();
        float height;
        height = pageSize.height;
        // Centring pad for a sheet shorter than the page: height 1200 and sheet 800 add 200.
        if (height > maxSheetHeight) {
            float pad;
            pad = (height - maxSheetHeight) / 2f;
            retval += pad;
            return retval;
        }
        float contentHeight;
        // The overflow shift is applied only when horizontal is false.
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
    		return ii.content.getTag();
    	}
    }
	
	/**
	 * Valid offsets are 0 through getSheetCount() - 1; every offset outside that range is
	 * rejected.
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

	float getRemainingSpace() {
        boolean horizontal = isContinuous();
        boolean fitToHeight = this.view.isFitToScreen();
        // Fit-to-screen leaves no remaining space.
        if (fitToHeight) {
            return 0f;
        }
        // In continuous mode, content shorter than the page returns the negative shortfall, or 0
        // when reversed.
        if (horizontal) {
            float lastEdge = getLastEdge();
            float padding = getPadding();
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
        // Otherwise the offset of the first sheet is used, or of the last sheet when reversed.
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
	
	float getNoOffset() {
        return 0f;
    }
	
	float getFreeWidth() {
        SpreadLayout spread = getLastEdgeSpread();
        float retval = measureFreeWidth(spread);
        return retval;
    }
	
	float measureFreeWidth(SpreadLayout spread) {
        int width = pageSize.width;
        float minWidth = measureMinWidth(spread);
        // This can be negative when the minimum width exceeds the page: 1080 - 1200 gives -120.
        float retval = width - minWidth;
        return retval;
    }
	
	private final SpreadLayout[] columns;	
	private final PageView view;

	private Size pageSize;
    private PageView.ViewState state;
    private int pageIndex;
    private boolean reversed;
}
