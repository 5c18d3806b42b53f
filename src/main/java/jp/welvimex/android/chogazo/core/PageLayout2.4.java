package jp.welvimex.android.chogazo.core;

import image.pipeline.FloatSize;
import image.pipeline.Size;
import java.util.List;
import logging.Logger2;

class PageLayout2 {
    private final PageView view;
    private final ImageLayoutManager bitmapLoader;

    static final Object lock = new Object();

    private int pageIndex;
    private int pageCount;
    private float offsetX;
    private float offsetY;
    private Size pageSize;
    private boolean reversed;

    private int cachedIndex = -1;
    private int count;
    private final SpreadLayout[] columns;

    private List pages;

    // Finds the index of the page under the given point.
    private int pageIndexAt(float x, float y) {
        // Scaled pages can differ in size here, so hit-testing walks each page's extent instead of
        // dividing by a fixed pitch.
        if (isHorizontal()) {
            int visibleCount = getVisibleCount();
            int pageGap = view.getPageGap();
            float gap = pageGap;
            float halfGap = gap / 2.0F;
            float edge = 0.0F;
            int index;
            if (!view.isVertical()) {
                int last = visibleCount - 1;
                float totalWidth = contentLength(last, false) + last * pageGap;
                int viewWidth = pageSize.width;
                // Shifts the point by half the view width so it is measured from the content's
                // start edge rather than from the view centre.
                float pointX = x + viewWidth / 2.0F;
                float viewWidthF = viewWidth;
                if (!(viewWidthF <= totalWidth)) {
                    // content narrower than the view is centered
                    edge = (viewWidth - totalWidth) / 2.0F;
                }
                for (index = 0; index < visibleCount; index++) {
                    // When not reversed the walk starts at the last page, so the hit index is
                    // mapped back to a page index below.
                    int page = reversed ? index : visibleCount - index - 1;
                    float width = computeTransform(page).width * getScale();
                    // Each page's hit zone reaches half a gap on both sides, so a point in a gap
                    // goes to the nearer page.
                    if (pointX >= edge - halfGap && pointX < edge + width + halfGap) {
                        break;
                    }
                    edge += width + gap;
                }
                if (!reversed) {
                    index = visibleCount - index - 1;
                    // No hit leaves index at visibleCount, which maps to -1 here and falls back to
                    // page 0.
                    if (index < 0) {
                        return 0;
                    }
                }
            } else {
                float pointY = y - pageSize.height / 2.0F;
                for (index = 0; index < visibleCount; index++) {
                    float height = computeTransform(index).height * getScale();
                    // Pages run toward negative y, so each page spans from edge down to edge minus
                    // its height.
                    if (pointY <= edge + halfGap && pointY > edge - height - halfGap) {
                        break;
                    }
                    edge -= height + gap;
                }
            }
            if (index < 0) {
                return 0;
            }
            // A point past every page clamps to the last visible page.
            if (index >= visibleCount) {
                return visibleCount - 1;
            }
            return index;
        }

        if (!view.isVertical()) {
            float pitch = pageSize.width + view.getPageGap();
            float start = getPagePositionX(0);
            if (reversed) {
                x = -x;
            }
            // Fixed pitch: with width 980 and gap 20 the pitch is 1000; start 0 and x -1400 give
            // (0 + 1900) / 1000 = 1.9, truncated to page 1. The result is not clamped to the page
            // range.
            return (int) ((start - (x - pitch / 2.0F)) / pitch);
        }
        float pitch = pageSize.height + view.getPageGap();
        float start = getPagePositionY(0);
        return (int) ((start - (y - pitch / 2.0F)) / pitch);
    }

    private void drawPage(SpreadLayout column, int relativePos, float invScale, float pivotX, float pivotY, float shift) {
        float width;
        float height;
        if (isHorizontal() && isValidIndex(relativePos)) {
            FloatSize transform = computeTransform(relativePos);
            width = transform.width;
            // In FIT_CENTER every page takes the full view height, whatever its own scaled height.
            if (view.getScaleType() != PageView.ScaleType.FIT_CENTER) {
                height = transform.height;
            } else {
                height = pageSize.height;
            }
        } else {
            width = pageSize.width;
            height = pageSize.height;
        }

        column.setPageSize(width, height);
        column.setBounds(invScale, pivotX, pivotY, shift);
        // Columns outside the visible area are cleared so they hold no image.
        if (!isVisible(column, invScale, pivotX, pivotY, shift, width, height)) {
            column.clear();
            return;
        }

        if (view.isPageFitted()) {
            int pageCount = getPageCount();
            int absPos = relativePos;
            if (relativePos >= pageCount) {
                column.clear();
                return;
            }
            while (true) {
                ItemInfo info = getItem(absPos);
                if (info == null) {
                    column.clear();
                    return;
                }
                int offset = offsetOf(info);
                // The item's offset is past the requested page, so nothing starts here and the
                // column is cleared.
                if (relativePos < offset) {
                    break;
                }
                if (relativePos != offsetOf(info)) {
                    // skip ahead to the item that holds this page
                    absPos += relativePos - offsetOf(info);
                    if (absPos >= pageCount) {
                        column.clear();
                        return;
                    }
                    continue;
                }

                drawItem(column, info, 0, absPos);
                // A following item with the same offset is drawn into the same spread as slot 1.
                if (!info.isPlaceholder()) {
                    // the following item may share this spread
                    int absPosPlusOne = absPos + 1;
                    ItemInfo info_ = getItem(absPosPlusOne);
                    if (info_ == null) {
                        column.setDrawnCount(1);
                        return;
                    }
                    if (relativePos == offsetOf(info_)) {
                        drawItem(column, info_, 1, absPosPlusOne);
                        return;
                    }
                    column.setDrawnCount(1);
                    return;
                }

                column.setDrawnCount(1);
                applyTileImage(column, isHorizontal() || view.areLinksVisible());
                return;
            }
            column.clear();
            return;
        }

        ItemInfo info = getItem(relativePos);
        if (info != null) {
            drawItem(column, info, 0, relativePos);
            column.setDrawnCount(1);
            if (!info.isPlaceholder()) {
                return;
            }
            applyTileImage(column, isHorizontal() || view.areLinksVisible());
            return;
        }
        column.clear();
    }

    private void drawItem(SpreadLayout column, ItemInfo item, int relativePos, int absPos) {
        if (!item.isPlaceholder()) {
            Size size;
            if (!isHorizontal()) {
                size = null;
            } else {
                size = bitmapLoader.getSize(absPos);
            }
            column.setImage(relativePos, absPos, item.source, size, getItemAlignment(item));
            return;
        }
        column.setPlaceholder(relativePos, absPos, pageSize, Alignment.CENTER);
    }

    private ItemInfo getItem(int index) {
        // Out-of-range indexes, including negative ones, yield null rather than throwing.
        if (index >= 0 && index < pages.size()) {
            return (ItemInfo) pages.get(index);
        }
        return null;
    }

    private void moveTo(float x, float y) {
        x = clampMax(x);
        y = clampMin(y);
        if (isHorizontal()) {
            applyPosition(x, y, nearestPage(x, y), false);
            return;
        }
        // Outside horizontal mode, a position is applied only while it stays on the same page.
        if (isSamePage(x, y)) {
            applyPosition(x, y, nearestPage(x, y), false);
        }
    }

    private Alignment getItemAlignment(ItemInfo item) {
        if (!view.isPageFitted()) {
            return Alignment.CENTER;
        }
        return item.alignment;
    }

    private void applyPosition(float x, float y, int page, boolean animate) {
        // Read before taking the lock; refreshLayout runs only when the zoom delta is exactly
        // zero.
        float zoomDelta = getZoomDelta();
        boolean pageChanged;
        synchronized (lock) {
            this.offsetX = x;
            this.offsetY = y;
            if (isPageChanged(page) || (animate && needsPageChange(page))) {
                // Computed before moveToPage, while pageIndex still holds the old page. Columns
                // are shifted first so they keep matching the page they already hold.
                int shift = getSheetPosition(page) - getSheetPosition(pageIndex);
                if (view.isVertical() || reversed) {
                    shift = -shift;
                }
                shiftColumns(this.columns, shift);
                pageChanged = moveToPage(page);
                updateColumns(animate);
            } else {
                if (isHorizontal()) {
                    updateColumns(animate);
                }
                pageChanged = false;
            }

            if (zoomDelta == 0.0F) {
                refreshLayout(animate);
            }

            float positionX = getOffsetX();
            float positionY = getOffsetY();
            for (SpreadLayout column : columns) {
                column.setPosition(positionX, positionY);
            }
            Logger2.debug("currentPageIndex=%d, positionX=%.2f, positionY=%.2f", pageIndex, this.offsetX, this.offsetY);
        }

        // View callbacks run after the lock is released.
        view.cancelTransition(this.offsetX, this.offsetY);
        if (pageChanged) {
            view.notifyPageState();
        }
    }
}
