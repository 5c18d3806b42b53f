package jp.welvimex.android.chogazo.core;

import android.graphics.PointF;

import java.util.ArrayList;
import java.util.List;

import image.pipeline.FloatSize;
import image.pipeline.RequestDispatcher;
import image.pipeline.Size;
import text.LabelUtils;

class PageLayout2 {

    static final Object lock = new Object();

    /**
     * 現在のビューポートサイズ。
     */
    private Size pageSize;

    private int count;

    private boolean dirty;

    private final BasePage[] blankPageData;

    private int pageCount;

    /**
     * ビューの状態。
     */
    private PageView.ViewState state;

    private final PageView view;
    private final RequestDispatcher loader;
    private final ImageLayoutManager bitmapLoader;
    private final PageLayout options;
    private final List items;
    private final SpreadLayout[] columns;

    /**
     * The position is applied only when the view is busy, the target point is inside, or the page
     * is visible at the index. Otherwise nothing moves.
     */
    private void fitPage(int index) {
        int i = getSheetPosition(index);// position to sheet index.
        float minX = clampMax(computeStartOffset(i, true));
        float minY = clampMin(computeEndOffset(i, true));
        if (isBusy()) {
            applyPosition(minX, minY, index, true);
            return;
        }
        if (isPointInside(minX, minY)) {
            applyPosition(minX, minY, index, true);
            return;
        }
        if (isPageVisibleAt(index)) {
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
        List itemInfos = options.getPages();
        // Without blank pages, the list from options is returned as it is.
        if (blankPageData != null) {
            List filtered = new ArrayList(
                    itemInfos.size() + blankPageData.length);

            // Start blanks take indices from 0, so with two of them the first real item gets index
            // 2. End blanks continue after the last item.
            int index = 0;
            for (BasePage page : blankPageData) {
                if (page.atStart()) {
                    BlankPage blankInfo = new BlankPage(
                            page.content, index);
                    filtered.add(blankInfo);
                    ++index;
                }
            }

            for (int i = 0, size = itemInfos.size(); i < size; i++) {
                ItemInfo next;
                ItemInfo itemInfo = (ItemInfo) itemInfos.get(i);
                next = itemInfo.withIndex(index);
                filtered.add(next);
                // A nonzero span means the item covers more than one slot, so the index jumps past
                // all of them. With span 1 at index 3, the next item gets index 5.
                int span = computeSpan(filtered, i, index);
                if (span != 0) {
                    ++index;
                    index += span;
                } else {
                    int nextIndex = i + 1;
                    if (nextIndex < size) {
                        ItemInfo pair = (ItemInfo) itemInfos.get(nextIndex);
                        // Two consecutive items with the same position share one index, as the two
                        // halves of one sheet. The loop then skips the partner.
                        if (itemInfo.position == pair.position) {
                            next = pair.withIndex(index);
                            filtered.add(next);
                            i = nextIndex;
                            int renderSpan = computeSpan(filtered, i, index);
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
                if (page.atEnd()) {
                    BlankPage blankInfo = new BlankPage(
                            page.content, index);
                    filtered.add(blankInfo);
                    ++index;
                }
            }
            itemInfos = filtered;
        }
        return itemInfos;
    }

    private FloatSize computeTransform(int sheetIndex) {
        return bitmapLoader.computeTransform(
                sheetIndex, view.getLayoutMode(), view.getScaleType());
    }

    private int offsetOf(ItemInfo it) {
        return it.position - count;
    }

    /**
     * The new state is stored even when unchanged. The view is only notified on an actual change.
     */
    private void setState(PageView.ViewState t) {
        PageView.ViewState old = state;
        state = t;
        if (old == t) {
            return;
        }
        view.onViewStateChanged(t);
    }

    /**
     * 位置指定によるページ移動。
     * @param position ページ位置。
     */
    void selectPage(int position) {
        // Layout runs under the lock only when not busy. A render is requested in every case,
        // after the lock is released.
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
            // The tag is treated as a regular expression and must match the whole tag string.
            if (itemInfo != null && itemInfo.content.getTag().matches(tag)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The first column with a page under the point decides the result. Null means no area was
     * found.
     */
    ImageMap.Area hitTest(float x, float y) {
        for (SpreadLayout column : columns) {
            int index = column.positionAt(x, y);
            if (index != -1) {
                BitmapTexture dst = column.getTexture(index);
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
                PointF p = column.toPagePoint(index, x, y);
                if (p == null) {
                    continue;
                }
                return map.findArea(p);
            }
        }
        return null;
    }

    /**
     * The dirty flag keeps suspend and resume paired, so repeated calls reach the loader only
     * once.
     */
    void suspend() {
        if (dirty) {
            return;
        }
        loader.suspend();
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
        int count = getPageCount();
        for (int i = 0; i < count; i++) {
            ItemInfo itemInfo = getItem(i);
            if (itemInfo != null && name.equals(itemInfo.content.getLabel())) {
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
                            LabelUtils.toMatchKey(itemInfo.content.getLabel()))) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Only the first column holding the position is refreshed. The tile image is applied before
     * the column is reset.
     */
    void refreshRegion(int position, boolean syncDisplay) {
        for (SpreadLayout column : columns) {
            if (column.contains(position) == false) {
                continue;
            }
            applyTileImage(column, syncDisplay);
            column.reset();
            break;
        }
    }

    void resume() {
        if (!dirty) {
            return;
        }
        loader.resume();
        dirty = false;
    }

    /**
     * Null means no fit applies: the view is busy, size data is missing, orientation does not
     * match, or the ratios leave nothing to fit.
     */
    PageView.FitMode getFitMode(SpreadLayout column) {
        if (isBusy()) {
            return null;
        }
        int position = column.getPosition(0);
        Size sheetSize = column.getSheetSize(position);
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
        // For example, a 1000x1500 sheet (0.667) in a 1080x1920 view (0.5625) is wider than the
        // view. With BOTH this gives FIT_HEIGHT.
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
        // Vertical scrolling only fits width, and only when the sheet is narrower than the view.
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

}
