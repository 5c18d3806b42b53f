/*
 * Decoration that pads each cell by its column instead of filling the offset rect: column 0 (count
 * % column count == 0) gets spacings[4] on the left and other columns get spacings[3]. The top
 * padding is a dimension resource chosen by the cell's class. List-style item views are padded on
 * an inner container and take their gravity from it. Depth-3 nodes in the last row of their group
 * also get bottom padding.
 */
package jp.galnorex.kreader.android.epub.books.mybook;

import android.content.Context;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public class BookListItemDecoration extends RecyclerView.ItemDecoration {
    private final Context context;
    private final List items;
    private final int[] spacings;

    public BookListItemDecoration(Context context, List items) {
        this.context = context;
        this.items = items;
        // The context must be a BookListBase, or this cast throws at construction; spacings[5] is
        // the column count.
        this.spacings = ((BookListBase) context).getDimensions();
    }

    @Override
    public void getItemOffsets(Rect rect, View view, RecyclerView recyclerView, RecyclerView.State state) {
        int pos = recyclerView.getChildAdapterPosition(view);
        // getChildAdapterPosition returns RecyclerView.NO_POSITION (-1) for views without a
        // current adapter position, and those views are skipped.
        if (pos >= 0) {
            int idx = this.spacings[5];
            BookTreeNode node = (BookTreeNode) this.items.get(pos);
            RecyclerView.ViewHolder holder = recyclerView.getChildViewHolder(view);
            // Column index of the node; for example, with 3 columns a count of 5 gives column 2.
            int col = node.getCount() % idx;
            if (holder.itemView instanceof BookListItemView4) {
                applyGridPadding(idx, node, holder, col, this.context.getResources().getDimensionPixelSize(2131165755));
            }
            if (holder.itemView instanceof MyBookItemView2) {
                applyGridPadding(idx, node, holder, col, this.context.getResources().getDimensionPixelSize(2131165758));
            }
            if (holder.itemView instanceof LagerBookCell) {
                applyCellPadding(holder, col, this.context.getResources().getDimensionPixelSize(2131165755));
            }
            if (holder.itemView instanceof NormalBookCell) {
                applyCellPadding(holder, col, this.context.getResources().getDimensionPixelSize(2131165758));
            }
        }
    }

    private void applyCellPadding(RecyclerView.ViewHolder vh, int col, int headerHeight) {
        ((BaseBookView) vh.itemView).setGravity(Gravity.CENTER_VERTICAL);
        if (col == 0) {
            vh.itemView.setPadding(this.spacings[4], headerHeight, 0, 0);
        } else {
            vh.itemView.setPadding(this.spacings[3], headerHeight, 0, 0);
        }
    }

    private void applyGridPadding(int columns, BookTreeNode node, RecyclerView.ViewHolder vh, int col, int headerHeight) {
        RelativeLayout contentContainer = (RelativeLayout) vh.itemView.findViewById(2131297747);
        ((BaseBookView) vh.itemView).setGravity(Gravity.CENTER_VERTICAL);
        int bottomPadding = 0;
        if (node.getDepth() == 3) {
            float columnCount = columns;
            // Example with 3 columns: count 4 gives row ceil(5/3) = 2. If the parent has 7
            // children, lastRow is ceil(6/3) = 2, so the rows match and bottomPadding equals the
            // top padding.
            double row = Math.ceil((node.getCount() + 1) * 1.0f / columnCount);
            double lastRow = Math.ceil((node.getParent().getChildren().size() - 1) * 1.0f / columnCount);
            // Items in the last row of a child group also get bottom padding
            if (row == lastRow) {
                bottomPadding = headerHeight;
            }
        }
        if (col == 0) {
            contentContainer.setPadding(this.spacings[4], headerHeight, 0, bottomPadding);
        } else {
            contentContainer.setPadding(this.spacings[3], headerHeight, 0, bottomPadding);
        }
    }
}
