/*
 * Keeps overlay views placed over the link areas of the pages currently shown in a FrameLayout.
 * Each link gets a holder in a concurrent map keyed "page:link". layoutPages drops holders whose
 * page left the layout and moves the views that remain. It then asks the view callback for views
 * for newly visible links and adds them to the container. Work is posted to a Handler: touch-down
 * and hiding post a task through scheduleRecycle, while showing posts a layout batch only when no
 * touch is in progress.
 */
package com.talbeza.bookreader;

import android.graphics.RectF;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import app.reader.view.CacheClearTask;
import app.reader.view.ViewHolderFactory;
import jp.welvimex.android.chogazo.core.PageView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

class PageOverlayManager {
    private final FrameLayout container;
    private final ViewHolderFactory defaultCallback; // viewCallback が null のときの処理を1か所に集約するための delegator
    private ViewHolderFactory viewCallback;
    /**
     * Keys are makeKey strings such as "3:1". ConcurrentHashMap lets layoutPages remove entries
     * while iterating values() without a ConcurrentModificationException.
     */
    private final ConcurrentHashMap<String, ItemViewHolder> entries;
    /**
     * The no-argument Handler constructor binds to the Looper of the thread that builds the
     * manager, so that thread must have a Looper.
     */
    private final Handler handler;
    /**
     * Set from ACTION_DOWN until ACTION_UP or ACTION_CANCEL; while it is set, updateVisibility
     * posts no layout batch.
     */
    private final AtomicBoolean pressed;
    /**
     * Holds the last visibility passed to updateVisibility and is used only to detect a change of
     * that value.
     */
    private final AtomicBoolean layoutEnabled;

    PageOverlayManager(FrameLayout container) {
        this.container = container;
        this.defaultCallback = new DelegatingViewCallback();
        this.entries = new ConcurrentHashMap<String, ItemViewHolder>();
        this.handler = new Handler();
        this.pressed = new AtomicBoolean();
        this.layoutEnabled = new AtomicBoolean();
    }

    /**
     * Static entry points that run the private relayout and unused-view collection for a given
     * manager.
     */
    public static void runRelayout(PageOverlayManager manager, List<PageView.PageStatus> layout) {
        manager.relayoutPages(layout);
    }

    public static void runCollectUnused(PageOverlayManager manager) {
        manager.collectUnused();
    }

    /**
     * For example, page 3 and link 1 give "3:1", which parsePageNumber and parseIndex split back
     * at the colon.
     */
    private static String makeKey(int pageIndex, int linkIndex) {
        return pageIndex + ":" + linkIndex;
    }

    /**
     * Returns the first layout entry whose getPageIndex() equals the page part of the holder's title. Returns
     * null when that page is no longer in the layout.
     */
    private static PageView.PageStatus findPageInfo(ItemViewHolder holder,
            List<PageView.PageStatus> layout) {
        final int pageNumber = parsePageNumber(holder.getTitle());
        for (PageView.PageStatus pageInfo : layout) {
            boolean equals = pageNumber == pageInfo.getPageIndex();
            if (equals) {
                return pageInfo;
            }
        }
        return null;
    }

    /**
     * Callers pass only non-empty arrays, because an empty one throws. The callback is told before
     * the views leave the container.
     */
    private void removeViews(View[] unused) {
        if (unused.length == 0) {
            throw new RuntimeException();
        }
        defaultCallback.removeViews(unused);
        for (View v : unused) {
            container.removeView(v);
        }
    }

    private void scheduleRecycle() {
        handler.post(new ActionRunnable(this));

    }

    /**
     * Detaches the view of every holder and removes them all in one batch. Holders stay in the map
     * with their expanded flag unchanged.
     */
    private void collectUnused() {
        List<View> unused = null;
        for (ItemViewHolder vh : entries.values()) {
            View view = vh.getView();
            if (view != null) {
                if (unused == null) {
                	unused = new ArrayList<View>();
                }
                unused.add(view);
                vh.setView(null);
            }
        }
        if (unused != null) {
            if (unused.isEmpty()) {
                return;
            }
            removeViews(unused.toArray(new View[0]));
        }
    }

    private void relayoutPages(final List<PageView.PageStatus> layout) {
        layoutPages(layout);
    }

    /**
     * Parses the text after the first colon, so "3:1" gives 1. With no colon, indexOf returns -1
     * and the whole key is parsed.
     */
    private static int parseIndex(String key) {
        return Integer.parseInt(key.substring(key.indexOf(":") + 1));
    }

    /**
     * Parses the text before the first colon, so "3:1" gives 3. With no colon, substring(0, -1)
     * throws.
     */
    private static int parsePageNumber(String key) {
        return Integer.parseInt(key.substring(0, key.indexOf(":")));
    }

    /**
     * Expanded holders are skipped, so a link is given a view only once. The getDisplayedArea() edges are divided
     * by 100, e.g. 1000 * 25 / 100 = 250.
     */
    private static boolean isPageInView(PageView.PageStatus currentPage,
            ItemViewHolder vh, RectF linkBoundingBox) {
        if (vh != null) {
            if (vh.isExpanded()) {
                // 表示済みのものは対象外
                return false;
            }
        }
        // Turns the displayed area from percent of page size into page units, so it can be
        // compared with linkBoundingBox.
        RectF displayedArea = new RectF(currentPage.getSize().width
                * currentPage.getDisplayedArea().left / 100,
                currentPage.getSize().height * currentPage.getDisplayedArea().top
                        / 100,
                currentPage.getSize().width * currentPage.getDisplayedArea().right
                        / 100,
                currentPage.getSize().height
                        * currentPage.getDisplayedArea().bottom / 100);
        if (displayedArea.contains(linkBoundingBox)) {
            return true;
        }
        // RectF.intersect replaces displayedArea with the overlap when they meet, so pageArea
        // below is the overlap area. For example, a 100x50 link gives a threshold of 500, and a
        // 20x30 overlap of 600 passes.
        if (displayedArea.intersect(linkBoundingBox)) {
            // 交差部分の面積がリンク領域の1割以上あれば表示対象とする
            float intersectArea = linkBoundingBox.width()
                    * linkBoundingBox.height() * 0.1f;
            float pageArea = displayedArea.width() * displayedArea.height();
            if (intersectArea <= pageArea) {
                return true;
            }
        }
        return false;
    }

    private static void placeView(final View view,
            final RectF linkBoundingBox, final PageView.PageStatus currentPage) {
        int actualWidth = view.getWidth();
        int actualHeight = view.getHeight();
        // getWidth is 0 until the view has been laid out. The view is hidden and placed again on
        // the first global layout, so it never shows at its unscaled size.
        if (actualWidth == 0) {
            view.setVisibility(View.INVISIBLE);
            view.getViewTreeObserver().addOnGlobalLayoutListener(
                    new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            // 一度だけ呼ぶ
                            view.getViewTreeObserver()
                                    .removeOnGlobalLayoutListener(this);
                            placeView(view, linkBoundingBox, currentPage);
                            view.setVisibility(View.VISIBLE);
                        }
                    });
            return;
        }
        // A top-left pivot keeps scaling from moving the view off its translated position.
        // Example: a 50-wide box, getScale() of 2 and a 200-wide view give scale 0.5.
        view.setPivotX(0);
        view.setPivotY(0);
        view.setScaleX(linkBoundingBox.width() * currentPage.getScale()
                / actualWidth);
        view.setScaleY(linkBoundingBox.height() * currentPage.getScale()
                / actualHeight);
        // Example: drawing area left 10, box left 20 and scale 2 give posX 50. The cast truncates
        // toward zero.
        int posX = (int)(currentPage.getDrawingArea().left + linkBoundingBox.left * currentPage.getScale());
        int posY = (int)(currentPage.getDrawingArea().top + linkBoundingBox.top * currentPage.getScale());
        view.setTranslationX(posX);
        view.setTranslationY(posY);
    }

    private void layoutPages(final List<PageView.PageStatus> layout) {
        List<View> added = null;
        List<View> removed = null;
        // First pass over existing holders: drop those whose page left the layout, and move the
        // views of the rest.
        for (ItemViewHolder vh : entries.values()) {
            final PageView.PageStatus currentPage = findPageInfo(vh, layout);
            final View view = vh.getView();
            if (currentPage == null) {
                if (view != null) {
                    if (removed == null) {
                        removed = new ArrayList<View>();
                    }
                    removed.add(view);
                }
                // The holder is dropped even when it has no view. Collected views go to a single
                // removeViews call after the loop.
                entries.remove(vh.getTitle());
                continue;
            }
            // オブジェクトのpivot他を反映させるためkickする
            if (view == null) {
                // A holder without a view has nothing to move.
                continue;
            }
            int index = parseIndex(vh.getTitle());
            RectF linkBoundingBox = (RectF) currentPage.getLinkBoundingBoxes().get(
                    index);

            // A box whose width and height equal the owner's recorded size is left where it is.
            if (linkBoundingBox.width() == vh.getOwner().getWidth()
                    && linkBoundingBox.height() == vh.getOwner().getHeight()) {
                continue;
            }
            placeView(view, linkBoundingBox, currentPage);
        }
        // Removals finish before any view is added, so the callback sees removeViews before
        // addViews.
        if (removed != null) {
            if (!removed.isEmpty()) {
                removeViews(removed.toArray(new View[0]));
            }
        }
        // Second pass: each link box of each page in the layout is checked, and any link that
        // passes isPageInView is offered a view.
        for (PageView.PageStatus currentPage : layout) {
            final List<RectF> linkBoundingBoxes = currentPage.getLinkBoundingBoxes();
            for (int index = 0; index < linkBoundingBoxes.size(); ++index) {
                String key = makeKey(currentPage.getPageIndex(), index);
                ItemViewHolder vh = entries.get(key);
                RectF linkBoundingBox = linkBoundingBoxes.get(index);
                if (!isPageInView(currentPage, vh, linkBoundingBox)) {
                    continue;
                }
                if (vh == null) {
                    // A new holder is sized to the box times the page scale, so a 50x20 box at
                    // scale 2 gives 100x40. The holder enters the map only if a view is created.
                    vh = new ItemViewHolder(
                            new DialogBuilders(
                                    key,
                                    (int)(linkBoundingBox.width() * currentPage.getScale()),
                                    (int)(linkBoundingBox.height() * currentPage.getScale())));
                }

                // Goes through the delegator, so with no callback set this returns null and the
                // link is skipped.
                View view = defaultCallback.createView(vh.getOwner());
                if (view == null) {
                    continue;
                }
                if (added == null) {
                    added = new ArrayList<View>();
                }
                vh.setView(view);
                // Once expanded, the holder is skipped by isPageInView, so it gets no further view
                // while it stays in the map.
                vh.setExpanded(true);
                added.add(view);
                container.addView(view);
                entries.put(vh.getTitle(), vh);
                placeView(view, linkBoundingBox, currentPage);
            }
        }
        if (added != null) {
            if (added.isEmpty()) {
                return;
            }
            // Listeners hear about all new views in one call, after the views are in the container
            // and placed.
            defaultCallback.addViews(added.toArray(new View[0]));
        }
    }

    ViewHolderFactory getViewCallback() {
        return viewCallback;
    }

    void handleTouch(MotionEvent ev) {
        // Only the pressed flag and the queued task change here; ACTION_MOVE and other actions do
        // nothing.
        switch (ev.getAction()) {
        case MotionEvent.ACTION_DOWN:
            pressed.set(true);
            scheduleRecycle();
            break;
        case MotionEvent.ACTION_MOVE:
            break;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            pressed.set(false);
            break;
        }
    }

    void flushEntries() {
        scheduleRecycle();
        // Posted after the scheduleRecycle task on the same Handler, so it runs after that task.
        handler.post(new CacheClearTask(entries));
    }

    void setViewCallback(ViewHolderFactory viewCallback) {
        this.viewCallback = viewCallback;
    }

    void updateVisibility(final List<PageView.PageStatus> layout,
            final boolean visible) {
        // getAndSet stores the new state and returns the old one; for example, old true and
        // visible false give changed true.
        final boolean changed = (visible != layoutEnabled.getAndSet(visible));
        // During a touch a show request posts nothing; only the flag set above records it.
        if (!pressed.get()) {
            if (visible == true) {
                handler.post(new BatchRunnable(this, layout));
                return;
            }
        }
        // Hiding posts a task only on a real change, so repeated hide calls queue one pass.
        if (!visible && changed) {
            scheduleRecycle();
        }
    }

    /**
     * Reads viewCallback on every call, so setViewCallback affects later calls. When it is null,
     * createView yields null and the notifications are dropped.
     */
    private class DelegatingViewCallback implements ViewHolderFactory {
        @Override
        public View createView(DialogBuilders factory) {
            if (viewCallback == null) {
                return null;
            }
            return viewCallback.createView(factory);
        }

        @Override
        public void removeViews(View[] views) {
            if (viewCallback == null) {
                return;
            }
            viewCallback.removeViews(views);
        }

        @Override
        public void addViews(View[] views) {
            if (viewCallback == null) {
                return;
            }
            viewCallback.addViews(views);
        }
    }

}
