/*
 * Grid variant of BookListAdapter: it installs a span-size rule on the GridLayoutManager and
 * creates one cell view per view type. For cell types, the shelf's default layout name picks
 * either the large or the normal cell class. All widths come from the adapter's gridMetrics array,
 * where index 5 is the column count.
 */
package jp.galnorex.kreader.android.epub.books.mybook;

import android.view.ViewGroup;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public class BookListGridAdapter extends BookListAdapter {
    public BookListGridAdapter(BookListBase bookListBase, List list) {
        super(bookListBase, list);
    }

    @Override
    public void configureLayoutManager(GridLayoutManager gridLayoutManager) {
        // Only view types 2 and 3 vary their span; every other type takes gridMetrics[2].
        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int pos) {
                switch (BookListGridAdapter.this.getItemViewType(pos)) {
                    case 2:
                    case 3:
                        BookTreeNode bookTreeNode = (BookTreeNode) BookListGridAdapter.this.items.get(pos);
                        int depth = bookTreeNode.getDepth();
                        // Nodes not at depth 3 are sized by column position. With 4 columns, count
                        // 4 gives 0 and count 7 gives 3 (the last column), so both get
                        // gridMetrics[0]; count 5 gives 1 and gets gridMetrics[1]. A column count
                        // of 0 would make the % throw ArithmeticException.
                        if (depth != 3) {
                            int columns = BookListGridAdapter.this.gridMetrics[5];
                            int count = bookTreeNode.getCount() % columns;
                            // First and last column share one span size, inner columns another
                            return count == 0 ? BookListGridAdapter.this.gridMetrics[0] : count == columns + (-1) ? BookListGridAdapter.this.gridMetrics[0] : BookListGridAdapter.this.gridMetrics[1];
                        }
                        // Depth-3 nodes pass their own count and their parent's last child index
                        // to getItemOffset, so getParent must be non-null here.
                        BookTreeNode parent = bookTreeNode.getParent();
                        return BookListGridAdapter.this.getItemOffset(bookTreeNode.getCount(), parent.getChildren().size() - 1);
                    default:
                        return BookListGridAdapter.this.gridMetrics[2];
                }
            }
        });
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        BaseBookView bookListCell = null;
        if (viewType == 0) {
            bookListCell = new HeaderBookListCell(this.shelf);
        } else if (viewType == 1) {
            bookListCell = new SecondaryHeaderBookListCell(this.shelf);
        } else if (viewType == 3) {
            // View type 3 and the fallback branch (which covers type 2) both compare the shelf's
            // default layout name with the LAGER string to choose the large class.
            if (this.shelf.defaultLayoutName.equals(BaseBookView.ViewSize.LAGER.toString())) {
                bookListCell = new LagerBookCell(this.shelf);
            } else {
                bookListCell = new NormalBookCell(this.shelf);
            }
        } else if (viewType == 4) {
            bookListCell = new MyBookTileView2(this.shelf);
        } else if (this.shelf.defaultLayoutName.equals(BaseBookView.ViewSize.LAGER.toString())) {
            bookListCell = new BookListItemView4(this.shelf);
        } else {
            bookListCell = new MyBookItemView2(this.shelf);
        }
        return new BookListAdapter.BookViewHolder(bookListCell);
    }
}
