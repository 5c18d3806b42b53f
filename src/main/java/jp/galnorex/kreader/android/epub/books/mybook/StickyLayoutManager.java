/*
 * A grid layout manager that records which adapter positions hold book items and passes the
 * laid-out ones to a StickyHeaderController after every layout pass and every scroll that actually
 * moves. The item list is held by reference, not copied, and each adapter change callback rescans
 * it to rebuild the two position lists. setStickyContainer must be called before the RecyclerView
 * attaches, because the container is handed to the controller only in onAttachedToWindow. Until
 * attach there is no controller, so header updates are skipped.
 */
package jp.galnorex.kreader.android.epub.books.mybook;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.bookshelf.ui.BookInfo;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import jp.galnorex.kreader.android.epub.support.KReaderLog;

public class StickyLayoutManager extends GridLayoutManager {
    /**
     * Adapter positions of depth-0 book nodes, filled by rebuildStickyIndices and handed to the
     * controller on attach.
     */
    private final List pinnedPositions = new ArrayList<>();
    /**
     * Adapter positions of book nodes at any other depth.
     */
    private final List unpinnedPositions = new ArrayList<>();
    private StickyHeaderController headerController;
    private ViewGroup stickyContainer;
    private final List items;

    public StickyLayoutManager(Context context, int spanCount, List list) {
        super(context, spanCount);
        items = list;
    }

    // 書籍項目の位置を深さ0とそれ以外に分けて記録する
    private void rebuildStickyIndices() {
        pinnedPositions.clear();
        unpinnedPositions.clear();
        int count = items.size();
        if (count == 0) {
            return;
        }
        // Every element must be a BookTreeNode or the cast throws. Example: items [group, book
        // depth 0, book depth 1, book depth 0] give pinned [1, 3] and unpinned [2]; non-book nodes
        // go in neither list.
        for (int i = 0; i < count; i++) {
            BookTreeNode node = (BookTreeNode) items.get(i);
            if (node.getData() instanceof BookInfo) {
                if (node.getDepth() == 0) {
                    pinnedPositions.add(i);
                } else {
                    unpinnedPositions.add(i);
                }
            }
        }
    }

    /**
     * Returns a two-element list. Element 0 maps adapter position to child view for pinned items,
     * and element 1 does the same for unpinned ones, both in child order through LinkedHashMap.
     * Only currently attached children are scanned, so off-screen items never appear.
     */
    private List collectStickyViews() {
        List result = new ArrayList();
        Map top = new LinkedHashMap();
        Map bottom = new LinkedHashMap();
        int childCount = getChildCount();
        for (int i = 0; i < childCount; i++) {
            View childView = getChildAt(i);
            if (childView != null) {
                int adapterPos = getPosition(childView);
                // contains boxes the int and compares by value, doing a linear scan of the list
                // for each child.
                if (pinnedPositions.contains(adapterPos)) {
                    top.put(adapterPos, childView);
                }
                if (unpinnedPositions.contains(adapterPos)) {
                    bottom.put(adapterPos, childView);
                }
            }
        }
        result.add(top);
        result.add(bottom);
        return result;
    }

    private void updateStickyHeader() {
        if (headerController == null) {
            return;
        }
        List views = collectStickyViews();
        // This is NO_POSITION (-1) when no item is fully visible, so isAtTop is true only when
        // item 0 is entirely on screen.
        int firstVisible = findFirstCompletelyVisibleItemPosition();
        boolean isAtTop = (firstVisible == 0);
        headerController.refreshHeaders(views, isAtTop);
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        // A new controller is created on every attach. If no change callback has run yet, both
        // position lists are empty and no initial refresh happens here; the first
        // onLayoutCompleted refreshes instead.
        headerController = new StickyHeaderController(this, view, items);
        headerController.findViews(stickyContainer);
        headerController.setPositions(pinnedPositions, unpinnedPositions);
        if (pinnedPositions.size() > 0) {
            updateStickyHeader();
        } else if (unpinnedPositions.size() > 0) {
            updateStickyHeader();
        }
        super.onAttachedToWindow(view);
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
    }

    @Override
    public void onItemsAdded(RecyclerView view, int startPosition, int itemCount) {
        super.onItemsAdded(view, startPosition, itemCount);
        // Any insertion, removal, move or update can shift positions, so each callback rescans the
        // whole list instead of patching the indices.
        rebuildStickyIndices();
    }

    @Override
    public void onItemsChanged(RecyclerView view) {
        super.onItemsChanged(view);
        rebuildStickyIndices();
    }

    @Override
    public void onItemsRemoved(RecyclerView view, int startPosition, int itemCount) {
        super.onItemsRemoved(view, startPosition, itemCount);
        rebuildStickyIndices();
    }

    @Override
    public void onItemsMoved(RecyclerView view, int from, int to, int itemCount) {
        super.onItemsMoved(view, from, to, itemCount);
        rebuildStickyIndices();
    }

    @Override
    public void onItemsUpdated(RecyclerView view, int startPosition, int itemCount) {
        super.onItemsUpdated(view, startPosition, itemCount);
        rebuildStickyIndices();
    }

    @Override
    public void onItemsUpdated(RecyclerView view, int startPosition, int itemCount, Object payload) {
        super.onItemsUpdated(view, startPosition, itemCount, payload);
        rebuildStickyIndices();
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        try {
            super.onLayoutChildren(recycler, state);
        } catch (IndexOutOfBoundsException e) {
            KReaderLog.error("Inconsistency detected. Invalid view holder adapter positionViewHolder");
        }
    }

    @Override
    public void onLayoutCompleted(RecyclerView.State state) {
        super.onLayoutCompleted(state);
        // Runs after each completed layout so the header sees the views just placed.
        updateStickyHeader();
    }

    public void setStickyContainer(ViewGroup container) {
        stickyContainer = container;
    }

    @Override
    public void removeAndRecycleAllViews(RecyclerView.Recycler recycler) {
        super.removeAndRecycleAllViews(recycler);
    }

    @Override
    public void scrollToPosition(int position) {
        // Offset 0 aligns the target item's top with the list's top edge, instead of scrolling
        // only as far as needed to bring it into view.
        super.scrollToPositionWithOffset(position, 0);
    }

    @Override
    public int scrollVerticallyBy(int dy, RecyclerView.Recycler recycler, RecyclerView.State state) {
        int scrolled = super.scrollVerticallyBy(dy, recycler, state);
        // At either end of the list the scroll returns 0, and the header refresh is skipped.
        if (Math.abs(scrolled) > 0) {
            updateStickyHeader();
        }
        return scrolled;
    }
}
