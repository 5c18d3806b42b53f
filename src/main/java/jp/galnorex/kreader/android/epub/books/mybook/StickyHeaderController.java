/*
 * Keeps three pinned overlay rows above a RecyclerView book list in step with scrolling: a top
 * header, a secondary header and a series row. refreshHeaders is the entry point: it pins the top
 * header from the first visible row, then posts follow-up work. updateHeader and
 * updateSecondaryHeader are static entry points that bind the lower cells against where the pinned
 * cells currently sit. Header rows are found by searching the position lists passed to
 * setPositions, then mapping adapter positions into a copy of bookListTrees. findViews and
 * setPositions must run before any refresh, because refresh dereferences the cells and lists they
 * set.
 */
package jp.galnorex.kreader.android.epub.books.mybook;

import jp.galnorex.kreader.android.epub.R;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jp.galnorex.kreader.android.epub.bookshelf.BookshelfItem;
import jp.galnorex.kreader.android.epub.bookshelf.EmptyBookInfo;

public final class StickyHeaderController {
    private final StickyLayoutManager layoutManager;
    private final RecyclerView recyclerView;
    /**
     * Nodes indexed by adapter position; positions returned by the searches below are used as
     * indexes into a copy of this list.
     */
    private final List bookListTrees;
    /**
     * The three pinned cells stay null until findViews runs, and every bind and hide path
     * dereferences them.
     */
    private HeaderBookListCell headerCell;
    private SecondaryHeaderBookListCell secondaryHeaderCell;
    private StickySeriesBookListCell seriesCell;
    /**
     * Adapter positions of header rows in ascending order; the backward searches stop at the first
     * larger entry, so unsorted input gives wrong results.
     */
    private List headerPositions;
    private List secondaryHeaderPositions;

    public StickyHeaderController(StickyLayoutManager layoutManager, RecyclerView recyclerView, List bookListTrees) {
        this.layoutManager = layoutManager;
        this.recyclerView = recyclerView;
        this.bookListTrees = bookListTrees;
    }

    /**
     * Static hook so other classes can run the private binding; it adds nothing beyond the call.
     */
    public static void updateHeader(StickyHeaderController controller, List viewPositions, List trees, BookListAdapter adapter) {
        controller.bindHeader(viewPositions, trees, adapter);
    }

    public static void updateSecondaryHeader(StickyHeaderController controller, BookListAdapter adapter) {
        controller.bindSecondaryHeader(adapter);
    }

    /**
     * A node whose data is not a BookshelfItem leaves the series cell as it was, visible or not. A
     * collapsed series hides the row, and an expanded one shows it with the adapter's current
     * display mode.
     */
    private void bindSeriesCell(BookTreeNode bookTreeNode, BookListAdapter adapter) {
        boolean matched = bookTreeNode.getData() instanceof BookshelfItem;
        if (!matched) {
            return;
        }
        boolean value = bookTreeNode.isExpanded();
        if (!value) {
            this.seriesCell.setVisibility(View.GONE);
            return;
        }
        this.seriesCell.setVisibility(View.VISIBLE);
        this.seriesCell.mode = adapter.displayMode;
        this.seriesCell.setValue(bookTreeNode);
    }

    /**
     * Returns the adapter position of the header to pin for the row at position, or -1 when no
     * header lies at or before it. Example with headers [0, 5, 12]: position 7 takes 0 and then 5,
     * stops at 12 and returns 5.
     */
    private int findPreviousHeaderPosition(int position, View view) {
        int idx = -1;
        // A row that is itself a header but still lies below the pinned cell keeps the earlier
        // header pinned: position 5, with its view lower than the header cell's height, returns 0.
        // Index 0 or a non-header position falls through to the scan.
        if (this.isViewBelowHeader(view)) {
            int index = this.headerPositions.indexOf(position);
            if (index > 0) {
                return (Integer) this.headerPositions.get(index - 1);
            }
        }
        for (Object item : this.headerPositions) {
            int pos = (Integer) item;
            if (pos > position) {
                break;
            }
            idx = pos;
        }
        return idx;
    }

    /**
     * Same search over the secondary positions; the below-header test still measures against the
     * top header cell's height.
     */
    private int findPreviousSecondaryPosition(int position, View view) {
        int idx = -1;
        if (this.isViewBelowHeader(view)) {
            int index = this.secondaryHeaderPositions.indexOf(position);
            if (index > 0) {
                return (Integer) this.secondaryHeaderPositions.get(index - 1);
            }
        }
        for (Object item : this.secondaryHeaderPositions) {
            int pos = (Integer) item;
            if (pos > position) {
                break;
            }
            idx = pos;
        }
        return idx;
    }

    // Returns {adapter position, child view} of the first child whose bottom lies below the given header, or null.
    private Object[] findFirstVisibleItem(View view) {
        int i = 0;
        while (i < layoutManager.getChildCount()) {
            View child = layoutManager.getChildAt(i);
            if (child != null) {
                int headerBottom;
                // A hidden cell covers nothing, so its bottom counts as 0 and the first child with
                // a positive bottom is chosen. Example: for a visible cell with bottom 120 and
                // child bottoms 80 then 200, the second child is returned.
                if (view.getVisibility() == View.VISIBLE) {
                    headerBottom = view.getBottom();
                } else {
                    headerBottom = 0;
                }

                int childBottom = child.getBottom();
                if (childBottom > headerBottom) {
                    int adapterPos = layoutManager.getPosition(child);
                    return new Object[]{adapterPos, child};
                }
            }
            i++;
        }

        return null;
    }

    /**
     * Compares the view's top, translation included, with the header cell's height rather than its
     * bottom, which gives the same result only while that cell starts at the top of its parent. A
     * null view counts as not below.
     */
    private boolean isViewBelowHeader(View view) {
        if (view == null) {
            return false;
        }

        float viewY = view.getY();
        float headerBottom = headerCell.getHeight();
        if (viewY > headerBottom) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Binds the secondary header to the first row not covered by the top header, and the top
     * header to that node's parent. That row is either a secondary header itself or falls back to
     * its nearest earlier secondary header; finding none hides all three cells.
     */
    private void bindHeader(List viewPositions, List trees, BookListAdapter adapter) {
        Object[] result = this.findFirstVisibleItem(this.headerCell);
        BookTreeNode tree;

        if (result == null) {
            this.hideAll();
            return;
        }

        int adapterPosition = (Integer) result[0];
        View view = (View) result[1];

        if (view instanceof SecondaryHeaderBookListCell) {
            tree = ((SecondaryHeaderBookListCell) view).getBookListTree();
        } else {
            // The map at index 1 of viewPositions goes from adapter position to row view. trees is
            // indexed by adapter position.
            int secondaryPos = this.findPreviousSecondaryPosition(adapterPosition, (View) ((Map) viewPositions.get(1)).get(Integer.valueOf(adapterPosition)));
            if (secondaryPos == -1) {
                this.hideAll();
                return;
            }
            tree = (BookTreeNode) trees.get(secondaryPos);
        }

        this.secondaryHeaderCell.setVisibility(View.VISIBLE);
        this.secondaryHeaderCell.mode = adapter.displayMode;
        this.secondaryHeaderCell.setValue(tree);

        // A secondary node without a parent leaves the top header as refreshHeaders set it.
        BookTreeNode parentTree = tree.getParent();
        if (parentTree == null) {
            return;
        }

        this.headerCell.setVisibility(View.VISIBLE);
        this.headerCell.setValue(parentTree);
    }

    /**
     * Picks the series for the first row not covered by the secondary header. An EmptyBookInfo
     * placeholder uses its parent directly; any other row uses its parent only when that parent
     * holds a BookshelfItem, and otherwise the series row is hidden.
     */
    private void bindSecondaryHeader(BookListAdapter adapter) {
        Object[] result = this.findFirstVisibleItem(this.secondaryHeaderCell);
        if (result == null) {
            this.hideAll();
            return;
        }

        // The cast requires the row found here to be a BaseBookView, or a ClassCastException
        // follows.
        BaseBookView itemView = (BaseBookView) result[1];
        BookTreeNode tree = itemView.getBookListTree();
        BookTreeNode seriesTree;

        if (tree.getData() instanceof EmptyBookInfo) {
            seriesTree = tree.getParent();
        } else {
            BookTreeNode parent = tree.getParent();
            if (parent == null) {
                this.seriesCell.setVisibility(View.GONE);
                return;
            }

            boolean isShelfItem = parent.getData() instanceof BookshelfItem;
            if (!isShelfItem) {
                this.seriesCell.setVisibility(View.GONE);
                return;
            }
            seriesTree = parent;
        }

        this.bindSeriesCell(seriesTree, adapter);
    }

    public void hideAll() {
        this.headerCell.setVisibility(View.GONE);
        this.secondaryHeaderCell.setVisibility(View.GONE);
        this.seriesCell.setVisibility(View.GONE);
    }

    /**
     * Both lists are kept by reference rather than copied, so later changes made by the caller
     * reach the searches.
     */
    public void setPositions(List headerPositions, List secondaryHeaderPositions) {
        this.headerPositions = headerPositions;
        this.secondaryHeaderPositions = secondaryHeaderPositions;
    }

    /**
     * Looks each cell up by id within the given group; an id that is not found there leaves that
     * cell null.
     */
    public void findViews(ViewGroup viewGroup) {
        this.headerCell = (HeaderBookListCell) viewGroup.findViewById(R.id.header_book_list_cell);
        this.secondaryHeaderCell = (SecondaryHeaderBookListCell) viewGroup.findViewById(R.id.secondary_header_book_list_cell);
        this.seriesCell = (StickySeriesBookListCell) viewGroup.findViewById(R.id.sticky_series_book_list_cell);
    }

    /**
     * Index 0 of viewPositions maps each adapter position to its row view for the top header
     * search, as index 1 does for the secondary search.
     */
    public void refreshHeaders(List viewPositions, boolean forceHide) {
        // A snapshot, so the posted work reads the same node list even if bookListTrees changes
        // before it runs.
        List trees = new ArrayList(this.bookListTrees);
        int firstVisiblePosition = this.layoutManager.findFirstVisibleItemPosition();

        // forceHide wins even when rows are visible; a position of -1 means the layout has no
        // visible item.
        if (forceHide) {
            this.hideAll();
            return;
        }

        if (firstVisiblePosition == -1) {
            this.hideAll();
            return;
        }

        BookListAdapter bookListAdapter = (BookListAdapter) this.recyclerView.getAdapter();
        // With no adapter set, the cells keep their current state instead of being hidden.
        if (bookListAdapter == null) {
            return;
        }

        View firstView = this.layoutManager.findViewByPosition(firstVisiblePosition);

        if (this.headerPositions.size() > 0) {
            BookTreeNode headerTree;
            // A first visible row that is itself a header is pinned directly; any other row falls
            // back to its nearest earlier header.
            if (firstView instanceof HeaderBookListCell) {
                headerTree = ((HeaderBookListCell) firstView).getBookListTree();
            } else {
                int prevHeader = this.findPreviousHeaderPosition(firstVisiblePosition, (View) ((Map) viewPositions.get(0)).get(firstVisiblePosition));
                if (prevHeader == -1) {
                    this.hideAll();
                    return;
                }
                headerTree = (BookTreeNode) trees.get(prevHeader);
            }

            this.headerCell.setVisibility(View.VISIBLE);
            this.headerCell.setValue(headerTree);
        } else {
            // With no headers, only the top cell is hidden here; the other two are decided below.
            this.headerCell.setVisibility(View.GONE);
        }

        if (this.secondaryHeaderPositions.size() > 0) {
            // Secondary binding runs later on the UI thread, not within this call, and receives
            // the snapshot and adapter.
            this.headerCell.post(new StickyHeaderRunnable(this, viewPositions, trees, bookListAdapter));
        } else {
            this.secondaryHeaderCell.setVisibility(View.GONE);
        }

        // The series work is posted on every refresh, even when there are no secondary headers.
        this.secondaryHeaderCell.post(new MyBookSectionRunnable(this, bookListAdapter));
    }
}
