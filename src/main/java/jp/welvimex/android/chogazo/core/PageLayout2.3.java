package jp.welvimex.android.chogazo.core;
import android.graphics.RectF;

import image.pipeline.FloatSize;
import image.pipeline.Size;

import java.util.ArrayList;
import java.util.List;

/**
 * Page layout for {@link PageView}.
 */
class PageLayout2 {
    private final SpreadLayout[] columns;

    private boolean dirty;

    private boolean reversed;

    private int count;

    private float offsetY;

    private int position;

    private int cachedIndex = -1;

    private int pageCount;

    private Size pageSize;

    private final PageView view;

    private final BitmapLoader bitmapLoader;

    private final List items;

    private PageView.ViewState state;

    static final Object lock = new Object();

    private void layoutPages(boolean enabled) {
        // With layout disabled every spread is cleared and nothing is drawn.
        if (!isLayoutEnabled()) {
            for (SpreadLayout spread : columns) {
                spread.clear();
            }
            return;
        }

        if (!isAnimating()) {
            for (SpreadLayout spread : columns) {
                boolean visible = isSpreadVisible(spread);
                spread.enableClick(visible && isClickable(enabled));
                spread.enableFlip(visible && isFlipped(enabled));
            }
        }

        int centerIndex = getCenterIndex();

        // Draw current(center) page for detecting size of spreads.
        drawPage(columns[4], centerIndex, 0.0f, 0.0f, 0.0f, 0.0f);

        boolean isVertical = view.isVertical();
        boolean isAnimating = isAnimating();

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
            // Runs i = 1..4, filling columns 5..8 and 3..0 around the center spread in column 4,
            // so columns must hold at least 9 entries.
            for (int i = 1; i + 4 < 9; i++) {
                // Indexes go backward on the upper side only for left-to-right horizontal layout;
                // reversed or vertical layouts swap the two directions.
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
        for (int i = 1; i + 4 < 9; i++) {
            int nextIdx = centerIndex + i;
            FloatSize nextSize;
            // Past the last sheet the size is null and adds nothing to the running offsets.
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
                // The gap grows by one page gap per step, so the spreads at step i sit i gaps from
                // the center.
                gapY += (float) view.getPageGap();
            } else {
                if (!reversed) {
                    backwardX -= (previousSize != null) ? previousSize.width : 0.0f;
                } else {
                    // In reversed horizontal layout the backward side accumulates the next sheets'
                    // widths, mirroring forwardX below.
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

            // Forward offsets are updated after drawing, so step i uses the sizes of steps 1..i-1
            // plus the center size.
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

        // Any missing size means no status is built for this page.
        if (imageSize == null || bitmapSize == null || expandSize == null) {
            return null;
        }

        pageType = view.resolvePageType(columns.getPageType(index));

        imageMap = item.source.getImageMap();
        // An empty list stands in for a missing image map, so the status never carries a null
        // list.
        strings = (imageMap != null) ? imageMap.getEntries() : new ArrayList<>();

        return new PageView.PageStatus(item.source.getKey(), index, pageType, imageSize, bitmapSize,
            expandSize, strings, item.getData());
    }

    /**
     * Move to page at the <b>index</b>.
     *
     * @param index page index
     * @return <code>true</code> if moved, <code>false</code> if already at the <b>index</b> page
     */
    private boolean moveToPage(int index) {
        // position is stored even when the method returns false below.
        position = index;

        if (!isLayoutEnabled()) {
            return false;
        }

        if (cachedIndex == index) {
            return false;
        }

        // On the first move cachedIndex is still -1, so count comes from the new index; afterwards
        // count comes from the index held before this call.
        cachedIndex = (cachedIndex == -1) ? index : cachedIndex;
        count = getSheetPosition(cachedIndex);

        cachedIndex = index;

        return true;
    }

    /**
     * Get last sheet (vertical) offset from first sheet.
     */
    private float getLastOffset() {
        int count = getSheetCount();
        // With no sheets this asks for index -1.
        return getOffset(count - 1, false);
    }

    /**
     * Get vertical offset of the sheet at <b>index</b>.
     *
     * @param index sheet index
     * @param disableInferred passed through to the bitmap loader
     */
    private float getOffset(int index, boolean disableInferred) {
        boolean caching = view.isCaching();
        int scaleType = view.getScaleType();

        float offset = bitmapLoader.sumHeightRange(index, caching, scaleType, disableInferred);
        float height = getCurrentSheetSize();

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
        boolean caching = view.isCaching();
        int scaleType = view.getScaleType();

        float edge = bitmapLoader.sumWidthRange(index, caching, scaleType, disableInferred);
        float width = getCurrentSheetSize();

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

        // Normalizes shift into 0..length-1 so that negative shifts rotate the other way; for
        // length 5 and shift -7, -7 % 5 is -2, plus 5 gives 3.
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

        // Cycle-following rotation: each element moves to index + shift, and j counts the moved
        // elements so the loop stops after exactly length moves. For length 6 and shift 2 this
        // takes two cycles, 0→2→4→0 and 1→3→5→1.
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

    private boolean scrollToPage(int pageIndex) {
        if (pageSize == null) {
            return false;
        }

        // While a sheet is pending, loading is posted and no scroll happens.
        if (hasPendingSheet()) {
            setState(PageView.ViewState.LAYOUT);
            bitmapLoader.postLoadItems();
            return false;
        }

        // The scale reset and the fit run under the shared lock as one step.
        synchronized (lock) {
            if (isAnimating()) {
                setSheetScale(1.0f);
            }
            fitPage(toSheetIndex(pageIndex));
        }
        return true;
    }
}
