/*
 * Measures every item in a page list and turns the measurements into fitted page sizes for several
 * fit modes. postItems, postViewSize and postLoadItems only queue work on the main looper. From
 * there, applyItems, updateViewSize and startPendingTasks fill the sizes array: items already
 * ready get the view size directly, and the others get PageLoadTask jobs on the worker pool whose
 * results return through storeSize. When every slot is filled and the view has a nonzero size,
 * buildAllLayouts rebuilds the four lists and the layout listener is told. Until then ready stays
 * false and the query methods throw IllegalStateException.
 */
package jp.welvimex.android.chogazo.core;

import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;

import image.pipeline.AbstractRequest;
import image.pipeline.FloatSize;
import image.pipeline.Size;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 画像ファイルの読み込みとビューサイズに基づいたレイアウトを管理する。
 */
class ImageLayoutManager {

    private final ImageLoader dataSource;
    private final WorkerPool executor;
    private final Handler handler;
    /**
     * One fitted size per item for each mode. Only these three modes get lists, so any other mode
     * makes getLayoutList throw.
     */
    private final HashMap<PageView.FitMode, ArrayList<FloatSize>> fitSizesByMode = new HashMap<>();
    /**
     * Spread sizes, where two items on the same page share one entry, so an index here counts
     * spreads rather than items. Only FIT_HEIGHT has a list.
     */
    private final HashMap<PageView.FitMode, ArrayList<FloatSize>> layoutsByMode = new HashMap<>();
    /**
     * Pending loads keyed by item index, so a position's job can be cancelled before it is
     * resubmitted or when items change.
     */
    private final SparseArray<WorkerPool.HandlerTask> loadTasks = new SparseArray<>();

    private List<ItemInfo> items;
    /**
     * One slot per item, null until measured. The identity of the array also tags load results
     * with the item list they were started for.
     */
    private Size[] sizes;
    /**
     * True only after layouts are built for the current items and view size. The post methods
     * clear it at once, before their queued work runs.
     */
    private boolean ready;
    private boolean sizesReady;
    private int viewWidth;
    private int viewHeight;
    private LayoutListener layoutListener;
    private ProgressListener progressListener;

    ImageLayoutManager(ImageLoader dataSource, WorkerPool executor) {
        this.dataSource = dataSource;
        this.executor = executor;
        handler = new Handler(Looper.getMainLooper());

        fitSizesByMode.put(PageView.FitMode.FIT_CENTER, new ArrayList<FloatSize>());
        fitSizesByMode.put(PageView.FitMode.FIT_WIDTH, new ArrayList<FloatSize>());
        fitSizesByMode.put(PageView.FitMode.FIT_HEIGHT, new ArrayList<FloatSize>());
        layoutsByMode.put(PageView.FitMode.FIT_HEIGHT, new ArrayList<FloatSize>());
    }

    /**
     * Returns true only when at least one ready item was given the view size. In that case
     * checkAllSizesLoaded has already run, so callers must not build layouts again. Ready items
     * are overwritten on every call so that they follow view resizes.
     */
    private boolean prepareSizes() {
        // viewWidth, viewHeight, items, sizes がすべて利用可能になる前にサイズを準備しようとした場合は何もしない。
        if (items == null || sizes == null) {
            return false;
        }

        final int width = viewWidth;
        if (width == 0) {
            return false;
        }

        final int height = viewHeight;
        if (height == 0) {
            return false;
        }

        final Size viewSize = new Size(width, height);
        boolean sizeAdded = false;
        final int numItems = items.size();
        for (int i = 0; i < numItems; i++) {
            // 固定サイズのアイテムは読み込みを待たずにビューサイズを設定する。
            final ItemInfo item = items.get(i);
            if (item.isReady()) {
                sizes[i] = viewSize;
                sizeAdded = true;
            }
        }

        if (sizeAdded) {
            checkAllSizesLoaded();
        }

        return sizeAdded;
    }

    private void checkReady() {
        if (!ready) {
            throw new IllegalStateException();
        }
    }

    /**
     * Divides by the larger scale for FIT_CENTER so the whole image fits. For example, a 2000x1000
     * image in a 1000x1000 view has widthScale 2 and heightScale 1. FIT_CENTER and FIT_WIDTH give
     * 1000x500, and FIT_HEIGHT keeps 2000x1000.
     */
    private static FloatSize scaleToFit(Size imageSize, FloatSize viewSize, PageView.FitMode fitMode) {
        final float viewWidth = viewSize.width;
        final float viewHeight = viewSize.height;
        final float pageWidth = imageSize.width;
        final float pageHeight = imageSize.height;

        final float widthScale = pageWidth / viewWidth;
        final float heightScale = pageHeight / viewHeight;
        float scale;
        switch (fitMode) {
            case FIT_CENTER:
                scale = Math.max(widthScale, heightScale);
                break;
            case FIT_WIDTH:
                scale = widthScale;
                break;
            case FIT_HEIGHT:
                scale = heightScale;
                break;
            default:
                throw new IllegalArgumentException();
        }

        return new FloatSize(imageSize.width / scale, imageSize.height / scale);
    }

    private ArrayList<FloatSize> getLayoutList(boolean useLayout, PageView.FitMode fitMode) {
        ArrayList<FloatSize> result = (useLayout ? layoutsByMode.get(fitMode) : fitSizesByMode.get(fitMode));
        if (result == null) {
            throw new IllegalStateException();
        }

        return result;
    }

    // 次のアイテムが同じページに属するかどうか
    private boolean isHighlighted(int position) {
        if (position + 1 >= items.size()) {
            return false;
        }

        final int curPage = items.get(position).position;
        final int nextPage = items.get(position + 1).position;
        return curPage == nextPage;
    }

    /**
     * Clears and refills one list. With useLayout, an item that shares a page with the next one is
     * merged into a single entry: its width is the sum of both fitted widths and its height is the
     * first item's height.
     */
    private void buildLayout(boolean useLayout, PageView.FitMode fitMode) {
        if (useLayout && fitMode == PageView.FitMode.FIT_WIDTH) {
            throw new IllegalArgumentException();
        }

        final ArrayList<FloatSize> result = getLayoutList(useLayout, fitMode);
        result.clear();

        final FloatSize viewSizeMod;
        if (!useLayout || fitMode != PageView.FitMode.FIT_CENTER) {
            viewSizeMod = new FloatSize((float) viewWidth, (float) viewHeight);
        } else {
            // When a FIT_CENTER spread is built with useLayout, each side gets half the view
            // width.
            viewSizeMod = new FloatSize((float) viewWidth / 2, (float) viewHeight);
        }

        final int numItems = sizes.length;
        for (int i = 0; i < numItems; i++) {
            final ItemInfo item = items.get(i);
            final Size curSize = sizes[i];
            // The i + 1 index stays in range because isHighlighted returns false for the last
            // item.
            final Size nextSize = (!useLayout || !isHighlighted(i) ? null : sizes[i + 1]);

            final FloatSize curSizeToFit = scaleToFit(curSize, viewSizeMod, fitMode);
            final FloatSize nextSizeToFit = (nextSize == null ? null : scaleToFit(nextSize, viewSizeMod, fitMode));

            float pageWidth;
            float pageHeight;
            if (nextSizeToFit == null) {
                pageWidth = curSizeToFit.width;
            } else {
                pageWidth = nextSizeToFit.width + curSizeToFit.width;
            }
            pageHeight = curSizeToFit.height;

            // For example, with a 1000x800 view, a lone 600x800 page becomes 1000x800 when centred
            // and 1200x800 otherwise, so it takes up a full spread.
            if (useLayout && nextSizeToFit == null && fitMode == PageView.FitMode.FIT_HEIGHT) {
                // 単独ページは中央寄せならビュー幅まで広げ、それ以外は2ページ分の幅にする
                if (item.alignment == Alignment.CENTER) {
                    if (pageWidth < viewSizeMod.width) {
                        pageWidth = viewSizeMod.width;
                    }
                } else {
                    pageWidth *= 2;
                }
            }

            result.add(new FloatSize(pageWidth, pageHeight));
            if (nextSizeToFit != null) {
                // 次のアイテムと対になっているので次のアイテムを飛ばす
                i++;
            }
        }
    }

    /**
     * Builds every list that getLayoutList can return. Callers guarantee that all sizes are filled
     * and that the view size is nonzero.
     */
    private void buildAllLayouts() {
        buildLayout(false, PageView.FitMode.FIT_CENTER);
        buildLayout(false, PageView.FitMode.FIT_WIDTH);
        buildLayout(false, PageView.FitMode.FIT_HEIGHT);
        buildLayout(true, PageView.FitMode.FIT_HEIGHT);
    }

    private void cancelTaskAt(int position) {
        AbstractRequest task = loadTasks.get(position);
        if (task == null) {
            return;
        }

        task.cancel();
        loadTasks.delete(position);
    }

    /**
     * Cancels every queued or running load and forgets them. Results that already arrived are
     * unaffected.
     */
    private void cancelAllTasks() {
        final int numTasks = loadTasks.size();
        for (int i = 0; i < numTasks; i++) {
            loadTasks.valueAt(i).cancel();
        }

        loadTasks.clear();
    }

    /**
     * Runs on the main looper. The new array makes storeSize ignore results from jobs started for
     * the previous list. Ready items are filled first, so a list made only of ready items can
     * finish without any load.
     */
    private void applyItems(List<ItemInfo> items, boolean needsUpdateImmediately) {
        sizesReady = false;
        ready = false;
        this.items = items;
        sizes = new Size[items.size()];
        cancelAllTasks();
        prepareSizes();

        if (needsUpdateImmediately) {
            postLoadItems();
        }
    }

    /**
     * If prepareSizes added sizes, it has already built the layouts when possible. Otherwise the
     * layouts are rebuilt only when every size is known, so the listener fires once for each
     * resize.
     */
    private void updateViewSize(int width, int height) {
        viewWidth = width;
        viewHeight = height;

        final boolean sizeAdded = prepareSizes();
        if (sizeAdded) {
            return;
        }

        if (!sizesReady) {
            return;
        }

        buildAllLayouts();
        notifyLayoutReady();
    }

    private void storeSize(Size[] target, int position, Size size) {
        // Drops results that are null or that belong to an older sizes array, for example after
        // postItems or reset.
        if (size == null || target != sizes) {
            return;
        }

        target[position] = size;
        loadTasks.delete(position);
        checkAllSizesLoaded();
    }

    /**
     * Skips any slot that is already filled or that will be filled by prepareSizes. Calling it
     * again cancels and replaces the jobs still pending for the same positions.
     */
    private void startPendingTasks() {
        if (items == null || ready) {
            return;
        }

        int numItems = sizes.length;
        for (int i = 0; i < numItems; i++) {
            if (sizes[i] != null) {
                continue;
            }

            ItemInfo item = items.get(i);
            if (item.isReady()) {
                continue;
            }

            cancelTaskAt(i);

            // Captures the current array and index so that a late result cannot land in a newer
            // item list.
            final Size[] destination = sizes;
            final int position = i;
            final PageLoadTask task = new PageLoadTask(
                    result -> storeSize(destination, position, (Size) result), item.content);
            loadTasks.put(i, task);
            executor.submit(task);
        }
    }

    /**
     * ready is set before the listener runs so that it can query sizes and layouts at once.
     */
    private void notifyLayoutReady() {
        ready = true;
        if (layoutListener == null) {
            return;
        }

        layoutListener.onLayoutReady();
    }

    /**
     * Reports progress on every call, even before the list is complete. Layouts are built only
     * when every slot is filled and the view is nonzero. Otherwise sizesReady alone is kept for
     * updateViewSize to act on later.
     */
    private void checkAllSizesLoaded() {
        int numLoadedSizes = 0;
        for (Size s : sizes) {
            if (s != null) {
                numLoadedSizes++;
            }
        }

        if (progressListener != null) {
            progressListener.onProgress(numLoadedSizes, sizes.length);
        }

        if (numLoadedSizes != sizes.length) {
            return;
        }

        sizesReady = true;

        final int width = viewWidth;
        if (width == 0) {
            return;
        }

        final int height = viewHeight;
        if (height == 0) {
            return;
        }

        buildAllLayouts();
        notifyLayoutReady();
    }

    /**
     * ready drops immediately, so queries throw until the new layout is built on the main looper.
     */
    void postViewSize(final int width, final int height) {
        ready = false;
        handler.post(() -> updateViewSize(width, height));
    }

    void postLoadItems() {
        handler.post(() -> startPendingTasks());
    }

    interface ProgressListener {
        void onProgress(int current, int total);
    }

    interface LayoutListener {
        void onLayoutReady();
    }


    void setLayoutListener(LayoutListener listener) { layoutListener = listener; }

    void setProgressListener(ProgressListener listener) {
        progressListener = listener;
    }

    /**
     * Sums entries from index 0 through position, or from position through the last entry, with
     * both ends included. For heights 100, 200 and 300 at position 1, this gives 300 going forward
     * and 500 from the end.
     */
    float sumHeightRange(int position, boolean useLayout, PageView.FitMode fitMode, boolean fromEnd) {
        checkReady();

        final ArrayList<FloatSize> layoutList = getLayoutList(useLayout, fitMode);

        float result = 0.0f;
        if (!fromEnd) {
            for (int i = 0; i <= position; i++) {
                result += layoutList.get(i).height;
            }
        } else {
            for (int i = layoutList.size() - 1; i >= position; i--) {
                result += layoutList.get(i).height;
            }
        }

        return result;
    }

    float sumWidthRange(int position, boolean useLayout, PageView.FitMode fitMode, boolean fromEnd) {
        checkReady();

        final ArrayList<FloatSize> layoutList = getLayoutList(useLayout, fitMode);

        float result = 0.0f;
        if (!fromEnd) {
            for (int i = 0; i <= position; i++) {
                result += layoutList.get(i).width;
            }
        } else {
            for (int i = layoutList.size() - 1; i >= position; i--) {
                result += layoutList.get(i).width;
            }
        }

        return result;
    }

    /**
     * State is cleared at once, but cancellation is queued to the main looper. Results that arrive
     * in between are dropped by storeSize because sizes is null.
     */
    void reset() {
        handler.post(() -> cancelAllTasks());

        items = null;
        sizes = null;
        ready = false;
        sizesReady = false;
        for (ArrayList<FloatSize> list : fitSizesByMode.values()) list.clear();
        for (ArrayList<FloatSize> list : layoutsByMode.values()) list.clear();
        layoutListener = null;
        progressListener = null;
    }

    Size getSize(int position) {
        checkReady();
        return sizes[position];
    }

    /**
     * position indexes spreads when useLayout is true and items otherwise.
     */
    FloatSize getLayout(int position, boolean useLayout, PageView.FitMode fitMode) {
        checkReady();
        return getLayoutList(useLayout, fitMode).get(position);
    }

    boolean isReady() {
        return ready;
    }

    void postItems(List<ItemInfo> items, boolean needsUpdateImmediately) {
        ready = false;
        handler.post(() -> applyItems(items, needsUpdateImmediately));
    }

    /**
     * Measures one page off the main thread. The task is built with the main-looper handler, and
     * its result goes to storeSize through the callback.
     */
    private class PageLoadTask extends WorkerPool.HandlerTask {

        private final PageEntry key;

        PageLoadTask(WorkerPool.TaskCallback callback, PageEntry key) {
            super(handler, callback);
            this.key = key;
        }

        @Override
        protected void execute() {
            postResult(dataSource.getInfo(key.getKey()));
        }
    }

}
