/*
 * Feeds a RecyclerView grid from one flat list of BookTreeNode rows that mirrors an expandable
 * tree of label rows, shelf items holding BookshelfItem data, and depth-3 rows for single books.
 * Expanding a node splices its children into the flat list. Label children go right after the
 * label. Shelf-item details go after the end of the grid row holding the shelf item. Collapsing
 * removes them again, and the owner's total is kept in step so a later label collapse removes the
 * right number of rows. Detail children are rebuilt from the shelf item's books, with expired ones
 * held in an extras list that only the COVER style shows. They are sorted by a comparator picked
 * by build variant, then numbered. Row-end and spacing math reads gridMetrics, whose index 5 is
 * used as the column count.
 */
package jp.galnorex.kreader.android.epub.books.mybook;

import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.text.Collator;
import java.text.RuleBasedCollator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.bookshelf.ui.BookEntry;
import app.bookshelf.ui.BookInfoSource;
import jp.galnorex.kreader.android.epub.bookshelf.BookshelfItem;
import jp.galnorex.kreader.android.epub.bookshelf.EmptyBookInfo;
import jp.galnorex.kreader.android.epub.support.BuildVariant;
import jp.galnorex.kreader.android.epub.support.EpubTextUtils;
import jp.galnorex.kreader.android.epub.support.KReaderLog;

public abstract class BookListAdapter extends RecyclerView.Adapter
{
    /**
     * Copied onto every bound view in onBindViewHolder, so a change shows only on views bound
     * afterwards.
     */
    public BaseBookView.ListMode displayMode;
    protected BookListBase shelf;
    /**
     * The flat row list. Each adapter position is an index into it, so each insert or remove here
     * must be matched by a RecyclerView notify call or a full refresh.
     */
    protected List items;
    /**
     * Read once from the host at construction and not refreshed later. Index 5 is the column count
     * and is used as a modulus, so a zero there makes the grid methods throw ArithmeticException.
     */
    protected int[] gridMetrics;

    public BookListAdapter(BookListBase hostView, List dataItems)
    {
        this.displayMode = BaseBookView.ListMode.NORMAL;
        this.shelf = hostView;
        this.items = dataItems;
        this.gridMetrics = hostView.getDimensions();
    }

    /**
     * Orders by price ascending, with a null price before any number and two nulls equal. For
     * example, null vs 3.0 gives -1, and 2.5 vs 3.0 gives a negative value.
     */
    private int compareScore(BookInfoSource entry1, BookInfoSource entry2)
    {
        Double score1 = entry1.getPrice();
        Double score2 = entry2.getPrice();
        if (score1 == null && score2 == null)
            return 0;
        if (score1 == null)
            return -1;
        if (score2 == null)
            return 1;
        return score1.compareTo(score2);
    }

    /**
     * Returns -1 when title1 is null or empty, whatever title2 is, and 1 when only title2 is.
     * Otherwise titles whose first character is single-byte sort before the rest.
     */
    private int compareTitlesThai(String title1, String title2)
    {
        if (EpubTextUtils.isNullOrEmpty(title1))
            return -1;
        if (EpubTextUtils.isNullOrEmpty(title2))
            return 1;

        String upper1 = title1.toUpperCase();
        String upper2 = title2.toUpperCase();
        String sub1 = upper1.substring(0, 1);
        String sub2 = upper2.substring(0, 1);
        // getBytes uses the platform default charset, which is UTF-8 on Android. An ASCII first
        // letter is then one byte, and a Thai letter is several.
        boolean single1 = sub1.getBytes().length == 1;
        boolean single2 = sub2.getBytes().length == 1;
        // titles starting with a single-byte character come first
        if (single1 && !single2)
            return -1;
        if (!single1 && single2)
            return 1;
        // Both are single-byte, so the whole upper-cased strings are compared by UTF-16 code
        // units. For example, "APPLE" sorts before "BANANA".
        if (single1)
            return upper1.compareTo(upper2);
        // Both start with multi-byte characters, so the Thai-locale collator decides instead of
        // raw code units.
        return ((RuleBasedCollator) Collator.getInstance(new Locale("TH"))).compare(upper1, upper2);
    }

    /**
     * Same steps and null/empty rules as compareTitlesThai, but multi-byte titles are ordered with
     * the traditional Chinese collator.
     */
    private int compareTitlesChinese(String title1, String title2)
    {
        if (EpubTextUtils.isNullOrEmpty(title1))
            return -1;
        if (EpubTextUtils.isNullOrEmpty(title2))
            return 1;

        String upper1 = title1.toUpperCase();
        String upper2 = title2.toUpperCase();
        String sub1 = upper1.substring(0, 1);
        String sub2 = upper2.substring(0, 1);
        boolean single1 = sub1.getBytes().length == 1;
        boolean single2 = sub2.getBytes().length == 1;
        // titles starting with a single-byte character come first
        if (single1 && !single2)
            return -1;
        if (!single1 && single2)
            return 1;
        if (single1)
            return upper1.compareTo(upper2);
        return ((RuleBasedCollator) Collator.getInstance(Locale.TRADITIONAL_CHINESE)).compare(upper1, upper2);
    }

    /**
     * Reads a sort code only from a summary that is exactly "SC_" plus two digits. For example,
     * "SC_07" gives 7. "SC_00" gives null because zero counts as no code. "SC_7" fails the length
     * check and gives null.
     */
    private Integer parseSortCode(BookInfoSource entry)
    {
        if (EpubTextUtils.isNullOrEmpty(entry.getSummary()))
            return null;

        int length = entry.getSummary().length();
        if (length != 5)
            return null;

        Matcher matcher = Pattern.compile("^SC_([0-9]{2})$").matcher(entry.getSummary());
        if (!matcher.find())
            return null;

        int sortCode = Integer.parseInt(matcher.group(1));
        if (sortCode != 0)
            return sortCode;
        return null;
    }

    /**
     * Gives children 0-based counts in list order, skipping EmptyBookInfo rows, which keep
     * whatever count they had. For example, [Empty, A, B] sets A=0 and B=1. getDetailEndPosition
     * reads these counts, so renumber after every sort.
     */
    private void numberChildren(BookTreeNode node)
    {
        Iterator children = node.getChildren().iterator();
        int count = 0;
        while (children.hasNext())
        {
            BookTreeNode child = (BookTreeNode) children.next();
            boolean isEmpty = child.getData() instanceof EmptyBookInfo;
            if (!isEmpty)
            {
                int next = count + 1;
                child.setCount(count);
                count = next;
            }
        }
    }

    /**
     * Closes the shelf's open detail before another node opens. The passed node is left alone if
     * it is the open root. Nothing happens unless the root is an expanded BookshelfItem node.
     */
    protected void removeDetail(BookTreeNode node)
    {
        BookTreeNode root = this.shelf.getRootNode();
        if (root == null)
            return;
        if (!(root.getData() instanceof BookshelfItem))
            return;
        if (root.equals(node))
            return;
        if (!root.isExpanded())
            return;

        root.setExpanded(false);
        // Both positions are taken before the children leave the list. The root sits before its
        // detail rows, so its own index does not shift when they are removed.
        int oldPosition = this.items.indexOf(root);
        int endPosition = this.getDetailEndPosition(root, oldPosition);
        int removeCount = root.getChildren().size();
        this.items.removeAll(root.getChildren());
        BookTreeNode parent = root.getParent();
        // Undoes the increase made when the detail was inserted, so the owning label's total again
        // counts only its own rows.
        parent.setTotal(parent.getTotal() - removeCount);
        this.notifyItemRangeRemoved(endPosition, removeCount);
        this.notifyItemChanged(oldPosition);
    }

    /**
     * Same data changes as removeDetail, but without the same-node check and without any notify
     * call, so the RecyclerView stays out of step until a later refresh.
     */
    protected void removeCurrentDetail()
    {
        BookTreeNode root = this.shelf.getRootNode();
        if (root == null)
            return;
        if (!(root.getData() instanceof BookshelfItem))
            return;
        if (!root.isExpanded())
            return;

        root.setExpanded(false);
        int removeCount = root.getChildren().size();
        this.items.removeAll(root.getChildren());
        BookTreeNode parent = root.getParent();
        parent.setTotal(parent.getTotal() - removeCount);
    }

    /**
     * Picks a per-item offset from the column of position. Take 4 columns and 10 items: position 4
     * (column 0) and position 7 (column 3) get gridMetrics[0], position 5 gets gridMetrics[1], and
     * the last item, position 9, has remainder 1 and gets gridMetrics[2] - gridMetrics[0].
     */
    protected int getItemOffset(int position, int itemCount)
    {
        int[] gridMetrics = this.gridMetrics;
        int columnNumber = gridMetrics[5];
        int remainder = position % columnNumber;
        int lastPosition = itemCount - 1;
        // Any position at or past the last item takes the last-item branch, whatever its column.
        if (position >= lastPosition)
        {
            if (remainder != 0)
                return gridMetrics[2] - (gridMetrics[0] + gridMetrics[1] * (remainder - 1));
            return gridMetrics[2];
        }

        if (remainder == 0 || remainder == columnNumber - 1)
            return gridMetrics[0];
        return gridMetrics[1];
    }

    /**
     * Slot is 2*column+1. With 3 columns and position 4, the column is 1 and the slot is 3.
     * spacing/2 is integer division, so a spacing of 9 gives 4 and a result of 12 + gridMetrics[0]
     * - 9. The float is produced from int math only.
     */
    protected float getItemCenter(int position)
    {
        int[] gridMetrics = this.gridMetrics;
        int slot = (position % gridMetrics[5] + 1) * 2 - 1;
        int spacing = gridMetrics[1];
        return slot * (spacing / 2) + (gridMetrics[0] - spacing);
    }

    /**
     * Returns the flat index just after the last cell in the grid row holding node. position must
     * be the node's own index and its count must come from numberChildren. Example with 4 columns
     * and 10 siblings: count 5 at position 12 is in row 1 of 2 full rows, giving 12+4-1=15. Count
     * 9 at position 16 is in the last, partial row, giving 16+10-9=17.
     */
    public int getDetailEndPosition(BookTreeNode node, int position)
    {
        // total is the full sibling list size, including EmptyBookInfo siblings that
        // numberChildren does not count.
        int total = node.getParent().getChildren().size();
        int cellCount = this.gridMetrics[5];
        int totalRows = total / cellCount;
        int count = node.getCount();
        int curRow = count / cellCount;
        if (curRow < totalRows)
            return position
                    + cellCount
                    - count % cellCount;
        return position
                + total
                - count;
    }

    /**
     * The last item gets gridMetrics[2] minus one gridMetrics[1] for each item before it in its
     * row, so remainder 2 gives gridMetrics[2] - 2*gridMetrics[1]. Every other item gets
     * gridMetrics[1].
     */
    protected int getItemSpacing(int position, int itemCount)
    {
        int[] gridMetrics = this.gridMetrics;
        int remainder = position % gridMetrics[5];
        int lastPosition = itemCount - 1;
        if (position >= lastPosition)
            return gridMetrics[2] - gridMetrics[1] * remainder;
        return gridMetrics[1];
    }

    /** Puts the node at that row and redraws the row. */
    public void replaceItem(int position, BookTreeNode node)
    {
        this.items.set(position, node);
        notifyItemChanged(position);
    }

    // true collapses every expanded depth-1 entry, false expands every collapsed one
    public void setAllExpanded(boolean isExpanded)
    {
        // Loops over a copy because rows are inserted into and removed from items inside the loop.
        Iterator iterator = new ArrayList(this.items).iterator();
        while (iterator.hasNext())
        {
            BookTreeNode node = (BookTreeNode) iterator.next();
            if (!(node.getData() instanceof BookListBase.LabelItem))
                continue;
            if (node.getDepth() != 1)
                continue;

            // Looked up again for each node, since earlier expansions or collapses in this loop
            // shift later indexes.
            int pos = this.items.indexOf(node);
            if (isExpanded)
            {
                if (node.isExpanded())
                {
                    // Walks from the highest index down so each pos+i still points at a row below
                    // this node. The total can include detail rows that updateDetailItemPosition
                    // added to this label's total, so those are removed too.
                    for (int i = node.getTotal(); i > 0; --i)
                    {
                        ((BookTreeNode) this.items.get(pos + i)).setExpanded(false);
                        this.items.remove(pos + i);
                    }

                    node.setExpanded(false);
                }

                continue;
            }

            if (!node.isExpanded())
            {
                List children = node.getChildren();
                this.items.addAll(pos + 1, children);
                node.setTotal(children.size());
                node.setExpanded(true);
            }
        }

        // One full refresh covers every splice done above, since no per-range notify calls were
        // made.
        this.notifyDataSetChanged();
    }

    /**
     * Opens or closes the children of any non-depth-0 node. On open, it inserts them right after
     * the node. On close, it removes the getTotal() rows below the node.
     */
    protected void expandItem(BookTreeNode node)
    {
        if (node.getDepth() != 0)
        {
            int position = this.items.indexOf(node);
            // Read before any change. On close this is the row count removed and notified, which
            // can include open detail rows counted into this total.
            int childCount = node.getTotal();
            if (!node.isExpanded())
            {
                List children = node.getChildren();
                this.items.addAll(position + 1, children);
                int totalChildCount = children.size();
                node.setTotal(totalChildCount);
                node.setExpanded(true);
                this.notifyItemRangeInserted(position + 1, totalChildCount);
                this.notifyItemChanged(position, this);
                this.shelf.setCurrentItem(node);
            } else
            {
                // Removes from the bottom up so the indexes of rows not yet removed stay valid,
                // and clears each removed row's expanded flag.
                for (int i = childCount; i > 0; --i)
                {
                    ((BookTreeNode) this.items.get(position + i)).setExpanded(false);
                    this.items.remove(position + i);
                }

                node.setExpanded(false);
                this.notifyItemRangeRemoved(position + 1, childCount);
                this.shelf.scrollToSection(position, false);
                this.notifyItemChanged(position, this);
                this.shelf.setCurrentItem(node);
            }
        }
    }

    /**
     * Opens or closes a shelf item's detail rows. The index from getDetailEndPosition is where the
     * rebuilt children are inserted and where they are later removed. Both branches still end with
     * a full refresh.
     */
    protected void toggleItem(BookTreeNode node, DisplayStyle style)
    {
        int position = this.items.indexOf(node);
        // Computed from the node's current count before any rebuild. updateDetailItemPosition
        // renumbers only the new children, so this index stays valid for the insert.
        int childCount = this.getDetailEndPosition(node, position);
        boolean isExpanded = node.isExpanded();
        if (!isExpanded)
        {
            node.setExpanded(true);
            this.notifyItemRangeInserted(this.updateDetailItemPosition(node, childCount, style), node.getChildren().size());
            this.notifyDataSetChanged();
            this.shelf.setCurrentItem(node);
        } else
        {
            node.setExpanded(false);
            int totalChildCount = node.getChildren().size();
            // removeAll drops every row equal to any child, by equals, wherever it sits in the
            // list.
            this.items.removeAll(node.getChildren());
            BookTreeNode parent = node.getParent();
            // Keeps the owning label's total in step with updateDetailItemPosition, which added
            // these rows.
            parent.setTotal(parent.getTotal() - totalChildCount);
            this.notifyItemRangeRemoved(childCount, totalChildCount);
            this.shelf.scrollToSection(position, true);
            this.notifyDataSetChanged();
            this.shelf.setCurrentItem(node);
        }
    }

    /**
     * Subclasses set up the grid layout, such as span sizes, for this adapter's rows.
     */
    public abstract void configureLayoutManager(GridLayoutManager layout);

    /**
     * Re-lays an open detail for a new style without rebuilding it. The rows are taken out, extras
     * are added or dropped to match style, and the children are re-sorted, renumbered and put back
     * at the root's row end. No notify call is made here.
     */
    public void resetDetail(DisplayStyle style)
    {
        KReaderLog.warn("resetDetailTree");
        BookTreeNode root = this.shelf.getRootNode();
        if (root == null)
            return;
        if (!(root.getData() instanceof BookshelfItem))
            return;
        if (!root.isExpanded())
            return;

        this.items.removeAll(root.getChildren());
        BookTreeNode parent = root.getParent();
        if (style != DisplayStyle.COVER)
        {
            // The containsAll checks keep this step repeatable. Extras are removed only while all
            // are present and added only while some are missing, so the parent total moves once
            // per change. An empty extras list changes nothing.
            if (root.getChildren().containsAll(root.getExtras()))
            {
                root.getChildren()
                        .removeAll(root.getExtras());
                parent.setTotal(parent.getTotal()
                        - root.getExtras()
                        .size());
            }
        } else if (!root.getChildren().containsAll(root.getExtras()))
        {
            root.getChildren()
                    .addAll(root.getExtras());
            parent.setTotal(parent.getTotal()
                    + root.getExtras()
                    .size());
        }

        // The same variant rule is used in all three rebuilds: the TW build uses
        // ReadingComparator, the TH build uses ReadingIdComparator, and any other build uses
        // ScoreComparator.
        if (BuildVariant.isTwBuild())
            Collections.sort(root.getChildren(), new ReadingComparator());
        else if (BuildVariant.isThBuild())
            Collections.sort(root.getChildren(), new ReadingIdComparator());
        else
            Collections.sort(root.getChildren(), new ScoreComparator());

        this.numberChildren(root);
        // Taken after renumbering, because sorting changes the counts that getDetailEndPosition
        // reads.
        int position = this.getDetailEndPosition(root, this.items.indexOf(root));
        int itemCount = this.items.size();
        // An index past the end of the list means the children are appended instead.
        if (position < itemCount)
            this.items.addAll(position, root.getChildren());
        else
            this.items.addAll(root.getChildren());
    }

    /**
     * Rebuilds the node's children from scratch: getNext() first, then one depth-3 node per
     * BookInfoSource of the shelf item. In search mode it adds the books loaded for the first item's
     * default id, so the shelf item needs at least one item. Expired entries also go into extras.
     */
    public int updateDetailItemPosition(BookTreeNode node, int position, DisplayStyle style)
    {
        KReaderLog.warn("updateDetailItemPosition");
        List items = ((BookshelfItem) node.getData()).getItems();
        // Both lists are cleared first so repeated calls do not pile up duplicate child rows.
        node.getChildren().clear();
        node.getExtras().clear();
        node.getChildren().add(node.getNext());
        List books = new ArrayList(items);
        if (this.shelf.isSearchMode())
        {
            BookListBase hostView = this.shelf;
            // Search mode appends the books the store returns for the first item's default id.
            // This needs a non-empty item list and a non-null default id, or get(0) or intValue()
            // throws.
            books.addAll(hostView.bookStateStore.getBookList(hostView, ((BookInfoSource) items.get(0)).getDefaultId().intValue()));
        }

        Iterator iterator = books.iterator();
        while (iterator.hasNext())
        {
            BookInfoSource entry = (BookInfoSource) iterator.next();
            BookTreeNode child = new BookTreeNode();
            child.setData(entry);
            child.setDepth(3);
            child.setParent(node);
            node.getChildren().add(child);
            if (entry.isExpired())
                node.getExtras().add(child);
        }

        // The getNext() node ends up with the same expired children in its own extras.
        node.getNext()
                .getExtras()
                .clear();
        node.getNext()
                .getExtras()
                .addAll(node.getExtras());

        // Only COVER keeps the expired extras among the children. Every other style drops them.
        if (style != DisplayStyle.COVER)
        {
            if (node.getChildren().containsAll(node.getExtras()))
                node.getChildren()
                        .removeAll(node.getExtras());
        } else if (!node.getChildren().containsAll(node.getExtras()))
        {
            node.getChildren()
                    .addAll(node.getExtras());
        }

        if (BuildVariant.isTwBuild())
            Collections.sort(node.getChildren(), new ReadingComparator());
        else if (BuildVariant.isThBuild())
            Collections.sort(node.getChildren(), new ReadingIdComparator());
        else
            Collections.sort(node.getChildren(), new ScoreComparator());

        this.numberChildren(node);
        int itemCount = this.items.size();
        if (position < itemCount)
            this.items.addAll(position, node.getChildren());
        else
            this.items.addAll(node.getChildren());

        // The parent's total grows by the inserted row count, so collapsing that parent later also
        // removes these rows.
        BookTreeNode current = node.getParent();
        current.setTotal(current.getTotal() + node.getChildren().size());
        // Clamped to the last valid index. For example, position 25 with 20 rows returns 19.
        // toggleItem uses this value as the start of the inserted range.
        return Math.min(position, this.items.size() - 1);
    }

    /**
     * Re-opens a shelf item that was open before the list was rebuilt. If the node is null, not a
     * BookshelfItem, not expanded or no longer in items, the shelf's current item is cleared
     * instead.
     */
    public void updateRecordedTree(BookTreeNode node, DisplayStyle style)
    {
        KReaderLog.warn("updateRecordedTree");
        if (node == null
                || !(node.getData() instanceof BookshelfItem)
                || !node.isExpanded()
                || !this.items.contains(node))
        {
            this.shelf.setCurrentItem(null);
            return;
        }

        int index = this.items.indexOf(node);
        // indexOf matches by equals, so this is the list's own instance, which may be a different
        // object from node. The flags and children are set on it.
        BookTreeNode newNode = (BookTreeNode) this.items.get(index);
        newNode.setExpanded(true);
        // Taken before children are added, using the count this node already holds.
        int position = this.getDetailEndPosition(newNode, index);
        List items = ((BookshelfItem) newNode.getData()).getItems();
        List books = new ArrayList(items);
        if (this.shelf.isSearchMode())
        {
            BookListBase hostView = this.shelf;
            books.addAll(hostView.bookStateStore.getBookList(hostView, ((BookInfoSource) items.get(0)).getDefaultId().intValue()));
        }

        // Children are appended to whatever the node's children and extras lists already hold,
        // with getNext() first, as in updateDetailItemPosition.
        newNode.getChildren().add(newNode.getNext());
        Iterator iterator = books.iterator();
        while (iterator.hasNext())
        {
            BookInfoSource entry = (BookInfoSource) iterator.next();
            BookTreeNode child = new BookTreeNode();
            child.setData(entry);
            child.setDepth(3);
            child.setParent(newNode);
            newNode.getChildren().add(child);
            if (entry.isExpired())
                newNode.getExtras().add(child);
        }

        if (style != DisplayStyle.COVER)
        {
            if (newNode.getChildren().containsAll(newNode.getExtras()))
                newNode.getChildren()
                        .removeAll(newNode.getExtras());
        } else if (!newNode.getChildren().containsAll(newNode.getExtras()))
        {
            newNode.getChildren()
                    .addAll(newNode.getExtras());
        }

        if (BuildVariant.isTwBuild())
            Collections.sort(newNode.getChildren(), new ReadingComparator());
        else if (BuildVariant.isThBuild())
            Collections.sort(newNode.getChildren(), new ReadingIdComparator());
        else
            Collections.sort(newNode.getChildren(), new ScoreComparator());

        this.numberChildren(newNode);
        int itemCount = this.items.size();
        if (position < itemCount)
            this.items.addAll(position, newNode.getChildren());
        else
            this.items.addAll(newNode.getChildren());

        BookTreeNode parent = newNode.getParent();
        // The owning label's total grows by the inserted rows, so a later label collapse removes
        // them too.
        parent.setTotal(parent.getTotal()
                + newNode.getChildren()
                .size());
        this.shelf.setCurrentItem(newNode);
    }

    /**
     * The row count is simply the flat list size, so hidden children not yet spliced in are not
     * counted.
     */
    @Override
    public int getItemCount()
    {
        return this.items.size();
    }

    /**
     * View types: 0 for a depth-0 label, 1 for a deeper label, 3 for a shelf item, 4 for an empty
     * book, and 2 for anything else, such as a single book. The label test comes first, so a
     * label's depth decides before its other data types are checked.
     */
    @Override
    public int getItemViewType(int position)
    {
        BookTreeNode node = (BookTreeNode) this.items.get(position);
        if (node.getData() instanceof BookListBase.LabelItem)
        {
            if (node.getDepth() != 0)
                return 1;
            return 0;
        }

        if (node.getData() instanceof BookshelfItem)
            return 3;
        if (node.getData() instanceof EmptyBookInfo)
            return 4;
        return 2;
    }

    /**
     * holder.itemView must be a BaseBookView or the cast throws. The mode is set before setValue
     * so the view renders the node in the adapter's current mode.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
    {
        BookTreeNode node = (BookTreeNode) this.items.get(position);
        BaseBookView view = (BaseBookView) holder.itemView;
        KReaderLog.verbose(
                "onBindViewHolder-->"
                        + ":"
                        + view
                        + "-->"
                        + node.getData()
        );
        view.mode = this.displayMode;
        view.setValue(node);
    }

    /**
     * Detail-row styles. Only COVER shows a shelf item's expired books. The others leave them in
     * extras.
     */
    public enum DisplayStyle
    {

        TITLE,
        TILE_COVER,
        TILE_COVER_LIST,
        COVER
    }

    /**
     * TW-build order. It sorts by format with null first, then the traditional Chinese collation
     * when formats differ. Next come default id ascending and price ascending, each with null
     * first. Whenever both values at a level are null, SortCodeComparator decides at once.
     */
    private class ReadingComparator implements Comparator
    {
        private ReadingComparator()
        {
            super();
        }

        public int compareEntries(BookTreeNode node1, BookTreeNode node2)
        {
            BookInfoSource entry1 = (BookInfoSource) node1.getData();
            BookInfoSource entry2 = (BookInfoSource) node2.getData();
            String format1 = entry1.getFormat();
            String format2 = entry2.getFormat();
            if (format1 == null && format2 == null)
                return (new SortCodeComparator()).compareEntries(entry1, entry2);
            if (format1 == null)
                return -1;
            if (format2 == null)
                return 1;
            // The raw compareTo only checks whether the formats differ. The order itself comes
            // from the collation, and a collation tie falls through to the id comparison.
            int compare = format1.compareTo(format2);
            if (compare != 0)
            {
                int compareFormat = BookListAdapter.this.compareTitlesChinese(format1, format2);
                if (compareFormat != 0)
                    return compareFormat;
            }

            Integer id1 = entry1.getDefaultId();
            Integer id2 = entry2.getDefaultId();
            if (id1 == null && id2 == null)
                return (new SortCodeComparator()).compareEntries(entry1, entry2);
            if (id1 == null)
                return -1;
            if (id2 == null)
                return 1;
            int compare2 = id1.compareTo(id2);
            if (compare2 != 0)
                return id1.compareTo(id2);

            Double price1 = entry1.getPrice();
            Double price2 = entry2.getPrice();
            if (price1 == null && price2 == null)
                return (new SortCodeComparator()).compareEntries(entry1, entry2);
            if (price1 == null)
                return -1;
            if (price2 == null)
                return 1;
            int compare3 = price1.compareTo(price2);
            if (compare3 != 0)
                return price1.compareTo(price2);

            return (new SortCodeComparator())
                    .compareEntries(
                            entry1,
                            entry2
                    );
        }

        @Override
        public int compare(Object obj1, Object obj2)
        {
            return this.compareEntries((BookTreeNode) obj1, (BookTreeNode) obj2);
        }
    }

    /**
     * TH-build order. Null formats come first, and differing formats are settled by Thai
     * collation, then by getId() ascending, without ever reaching default id or price. Equal
     * formats go on to default id and price, and any tie or double null ends in TitleComparator.
     */
    private class ReadingIdComparator implements Comparator
    {
        private ReadingIdComparator()
        {
            super();
        }

        public int compareEntries(BookTreeNode node1, BookTreeNode node2)
        {
            BookInfoSource entry1 = (BookInfoSource) node1.getData();
            BookInfoSource entry2 = (BookInfoSource) node2.getData();
            String format1 = entry1.getFormat();
            String format2 = entry2.getFormat();
            if (format1 == null && format2 == null)
                return (new TitleComparator()).compareTitles(entry1, entry2);
            if (format1 == null)
                return -1;
            if (format2 == null)
                return 1;
            int compare = format1.compareTo(format2);
            if (compare != 0)
            {
                int compare2 = BookListAdapter.this.compareTitlesThai(format1, format2);
                if (compare2 != 0)
                    return compare2;
                return Long.compare(
                        entry1.getId(),
                        entry2.getId()
                );
            }

            Integer id1 = entry1.getDefaultId();
            Integer id2 = entry2.getDefaultId();
            if (id1 == null && id2 == null)
                return (new TitleComparator()).compareTitles(entry1, entry2);
            if (id1 == null)
                return -1;
            if (id2 == null)
                return 1;
            int compare3 = id1.compareTo(id2);
            if (compare3 != 0)
                return id1.compareTo(id2);

            Double price1 = entry1.getPrice();
            Double price2 = entry2.getPrice();
            if (price1 == null && price2 == null)
                return (new TitleComparator()).compareTitles(entry1, entry2);
            if (price1 == null)
                return -1;
            if (price2 == null)
                return 1;
            int compare4 = price1.compareTo(price2);
            if (compare4 != 0)
                return price1.compareTo(price2);

            return (new TitleComparator())
                    .compareTitles(
                            entry1,
                            entry2
                    );
        }

        @Override
        public int compare(Object obj1, Object obj2)
        {
            return this.compareEntries((BookTreeNode) obj1, (BookTreeNode) obj2);
        }
    }

    /**
     * Default-build order: price ascending with null first, then larger getId() first.
     */
    class ScoreComparator implements Comparator
    {
        public int compareEntries(BookTreeNode node1, BookTreeNode node2)
        {
            BookInfoSource entry1 = (BookInfoSource) node1.getData();
            BookInfoSource entry2 = (BookInfoSource) node2.getData();
            int compare = BookListAdapter.this.compareScore(entry1, entry2);
            if (compare != 0)
                return compare;

            // The arguments are swapped to sort ids in descending order. For example, ids 5 and 9
            // put 9 first.
            return Long.compare(
                    entry2.getId(),
                    entry1.getId()
            );
        }

        @Override
        public int compare(Object obj1, Object obj2)
        {
            return this.compareEntries((BookTreeNode) obj1, (BookTreeNode) obj2);
        }
    }

    /**
     * Compares the book entries directly, not tree nodes. Null titles sort first, two null titles
     * fall back to id ascending, and differing upper-cased titles use the Thai comparison. Equal
     * titles or a collation tie also end in id ascending.
     */
    private class TitleComparator implements Comparator
    {
        private TitleComparator()
        {
            super();
        }

        public int compareTitles(BookInfoSource entry1, BookInfoSource entry2)
        {
            String title1Upper = null;
            if (entry1.getTitle() != null)
                title1Upper = entry1.getTitle()
                        .toUpperCase();
            String title2 = entry2.getTitle();
            String title2Upper = null;
            if (title2 != null)
                title2Upper = entry2.getTitle()
                        .toUpperCase();

            if (title1Upper == null && title2Upper == null)
                return Long.compare(
                        entry1.getId(),
                        entry2.getId()
                );
            if (title1Upper == null)
                return -1;
            if (title2Upper == null)
                return 1;

            int compare = title1Upper.compareTo(title2Upper);
            if (compare != 0)
            {
                int compare2 = BookListAdapter.this.compareTitlesThai(title1Upper, title2Upper);
                if (compare2 != 0)
                    return compare2;
            }

            return Long.compare(
                    entry1.getId(),
                    entry2.getId()
            );
        }

        @Override
        public int compare(Object obj1, Object obj2)
        {
            return this.compareTitles((BookInfoSource) obj1, (BookInfoSource) obj2);
        }
    }

    /**
     * Sorts into three bands. First come single-byte-first-letter titles without a sort code, in
     * plain string order. Next come entries with a sort code, in ascending code order. Last come
     * the rest, by Chinese collation. For example, "apple" with no code comes first, then a titled
     * entry with "SC_03", then a multi-byte title with no code.
     */
    private class SortCodeComparator implements Comparator
    {
        private SortCodeComparator()
        {
            super();
        }

        public int compareEntries(BookInfoSource entry1, BookInfoSource entry2)
        {
            Integer sortCode1 = BookListAdapter.this.parseSortCode(entry1);
            Integer sortCode2 = BookListAdapter.this.parseSortCode(entry2);
            boolean has1 = sortCode1 != null;
            boolean has2 = sortCode2 != null;

            String title1 = entry1.getTitle()
                    .toUpperCase();
            String title2 = entry2.getTitle()
                    .toUpperCase();
            String prefix1 = title1.substring(0, 1);
            String prefix2 = title2.substring(0, 1);
            // single-byte titles without a sort code come first, then entries with a sort code
            boolean first1 = prefix1.getBytes().length == 1 && !has1;
            boolean first2 = prefix2.getBytes().length == 1 && !has2;
            if (first1 && !first2)
                return -1;
            if (!first1 && first2)
                return 1;
            if (first1)
                return title1.compareTo(title2);

            if (has1 && !has2)
                return -1;
            if (!has1 && has2)
                return 1;
            // Both have codes, which range from 1 to 99. Equal codes fall through to the Chinese
            // collation of the titles.
            if (has1)
            {
                if (sortCode1 > sortCode2)
                    return 1;
                if (sortCode1 < sortCode2)
                    return -1;
            }

            return BookListAdapter.this.compareTitlesChinese(title1, title2);
        }

        @Override
        public int compare(Object obj1, Object obj2)
        {
            return this.compareEntries((BookInfoSource) obj1, (BookInfoSource) obj2);
        }
    }

    /**
     * A plain holder. onBindViewHolder casts its itemView to BaseBookView, so the view passed in
     * must be one.
     */
    public static class BookViewHolder extends RecyclerView.ViewHolder
    {
        public BookViewHolder(View view)
        {
            super(view);
        }
    }
}
