/*
 * Gives each grid cell left, right, top and bottom offsets from its adapter position and the span
 * count, so that every column ends up the same width.
 */
package app.bookshelf.ui;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Even gaps between the cells of a cover grid: spacingDp (in dp) between columns and rows, and
 * around the grid too when includeEdge is set.
 */
public class ItemSpacingDecoration extends RecyclerView.ItemDecoration {

    private final int spacing;
    private final boolean includeEdge;

    public ItemSpacingDecoration(Context context, int spacingDp, boolean includeEdge) {
        // The dp value becomes whole pixels once, truncated: 8 dp at density 2.75 gives 22.
        this.spacing = (int) (spacingDp * context.getResources().getDisplayMetrics().density);
        this.includeEdge = includeEdge;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        RecyclerView.LayoutManager manager = parent.getLayoutManager();
        // Any other layout manager counts as a single column, so every item is column 0.
        int spanCount = manager instanceof GridLayoutManager ? ((GridLayoutManager) manager).getSpanCount() : 1;
        int column = position % spanCount;
        if (includeEdge) {
            // The facing sides of neighbouring cells add up to spacing: with 3 columns and spacing
            // 30, column 0 gets 30 and 10, and column 1 gets 20 and 20.
            outRect.left = spacing - column * spacing / spanCount;
            outRect.right = (column + 1) * spacing / spanCount;
            // Only the first row gets a top gap; each row's bottom gap spaces it from the next.
            outRect.top = position < spanCount ? spacing : 0;
            outRect.bottom = spacing;
        } else {
            // The outer sides get nothing: with 3 columns and spacing 30, column 0 gets 0 and 20,
            // and column 1 gets 10 and 10.
            outRect.left = column * spacing / spanCount;
            outRect.right = spacing - (column + 1) * spacing / spanCount;
            outRect.top = position >= spanCount ? spacing : 0;
        }
    }
}
