/*
 * Holds one entry of a book list tree: an untyped data payload, links to a parent and a next node,
 * child and extra lists, counters, flags and the sort order in effect. Most members are plain
 * accessors. Only equals has logic: it decides identity from the payload's runtime type and a key
 * read from the payload. For every payload type except EmptyBookInfo, it also compares the parent
 * chain recursively through the parents' own equals calls.
 */
package jp.galnorex.kreader.android.epub.books.mybook;

import app.bookshelf.ui.BookEntry;
import app.bookshelf.ui.BookInfoSource;
import app.bookshelf.ui.BookRecord;
import jp.galnorex.kreader.android.epub.bookshelf.BookshelfItem;
import jp.galnorex.kreader.android.epub.bookshelf.EmptyBookInfo;
import java.util.ArrayList;
import java.util.List;

public class BookTreeNode {
    private Object data;
    private BookTreeNode parent;
    private BookTreeNode next;
    private int depth;
    private int count;
    /**
     * Extra nodes kept apart from children. getExtras returns this list itself, so callers change
     * it in place.
     */
    private final List<BookTreeNode> extras = new ArrayList();
    private int total;
    private boolean pinned;
    private boolean visible;
    /**
     * The only flag that starts true; pinned, visible and expanded start false.
     */
    private boolean enabled = true;
    private boolean expanded;
    private int pageIndex;
    /**
     * Read by equals only from the left-hand node, to choose the key for top-level label entries.
     */
    private BookListBase.SortOrder order;
    /**
     * Returned directly by getChildren rather than copied, so additions made by callers change
     * this node.
     */
    private final List<BookTreeNode> children = new ArrayList();

    public BookListBase.SortOrder getOrder() {
        return this.order;
    }

    public int getTotal() {
        return this.total;
    }

    public List<BookTreeNode> getChildren() {
        return this.children;
    }

    public int getPageIndex() {
        return this.pageIndex;
    }

    public int getDepth() {
        return this.depth;
    }

    @Override
    public boolean equals(Object obj) {
        // Identical references are equal. Past this point, null or an object of a different
        // runtime class is rejected.
        if (this != obj) {
            if (obj == null || getClass() != obj.getClass()) {
                return false;
            }
            BookTreeNode treeNode = (BookTreeNode) obj;
            // Label payloads are read as BookEntry. A top-level node matches only another
            // top-level node. A nested node matches only a nested node with the same title whose
            // parents are equal up the chain.
            if ((treeNode.getData() instanceof BookListBase.LabelItem) && (getData() instanceof BookListBase.LabelItem)) {
                // Top-level entries compare by title, or by bookshelf id when ordered by bookshelf
                if (getParent() == null && treeNode.getParent() == null) {
                    // Example: two top-level labels with the same title but bookshelf ids 3 and 5
                    // are equal under any other order and unequal under ORDER_BY_BOOKSHELF.
                    if (!BookListBase.SortOrder.ORDER_BY_BOOKSHELF.equals(getOrder())) {
                        return ((BookEntry) treeNode.getData()).getTitle().equals(((BookEntry) getData()).getTitle());
                    }
                    return ((BookEntry) treeNode.getData()).getBookshelfId() == ((BookEntry) getData()).getBookshelfId();
                }
                return getParent() != null && treeNode.getParent() != null
                        && ((BookEntry) treeNode.getData()).getTitle().equals(((BookEntry) getData()).getTitle())
                        && getParent().equals(treeNode.getParent());
            }
            // Shelf payloads compare by the group key of the first element of their item lists, so
            // those lists must be non-empty; equal parents are also required.
            if ((treeNode.getData() instanceof BookshelfItem) && (getData() instanceof BookshelfItem)) {
                return ((BookInfoSource) ((BookshelfItem) treeNode.getData()).getItems().get(0)).getGroupKey()
                        .equals(((BookInfoSource) ((BookshelfItem) getData()).getItems().get(0)).getGroupKey())
                        && getParent().equals(treeNode.getParent());
            }
            // Empty-info payloads compare only by the item key of each book list's first element;
            // parents are not checked.
            if ((treeNode.getData() instanceof EmptyBookInfo) && (getData() instanceof EmptyBookInfo)) {
                return ((BookInfoSource) ((EmptyBookInfo) treeNode.getData()).getBookList().get(0)).getItemKey()
                        .equals(((BookInfoSource) ((EmptyBookInfo) getData()).getBookList().get(0)).getItemKey());
            } else if (!(treeNode.getData() instanceof BookRecord) || !(getData() instanceof BookRecord)) {
                // Mixed payload types, or types outside these four, are never equal.
                return false;
            } else {
                // Record payloads must match on version and on parents, where two missing parents
                // count as equal.
                return ((BookRecord) treeNode.getData()).getVersion().equals(((BookRecord) getData()).getVersion())
                        && (getParent() == null ? treeNode.getParent() == null : getParent().equals(treeNode.getParent()));
            }
        }
        return true;
    }

    public BookTreeNode getNext() {
        return this.next;
    }

    public Object getData() {
        return this.data;
    }

    public BookTreeNode getParent() {
        return this.parent;
    }

    public int getCount() {
        return this.count;
    }

    public List<BookTreeNode> getExtras() {
        return this.extras;
    }

    public boolean isPinned() {
        return this.pinned;
    }

    public boolean isVisible() {
        return this.visible;
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    public boolean isExpanded() {
        return this.expanded;
    }

    public void setOrder(BookListBase.SortOrder sortOrder) {
        this.order = sortOrder;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public void setPageIndex(int pageIndex) {
        this.pageIndex = pageIndex;
    }

    public void setDepth(int depth) {
        this.depth = depth;
    }

    public void setNext(BookTreeNode bookTreeNode) {
        this.next = bookTreeNode;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    public void setData(Object data) {
        this.data = data;
    }

    public void setParent(BookTreeNode bookTreeNode) {
        this.parent = bookTreeNode;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setPinned(boolean pinned) {
        this.pinned = pinned;
    }
}
