/*
 * Adds spacing around cells in a grid RecyclerView and draws a horizontal divider under rows. The
 * constructor, and any later call to computeSpacing, sets the side gap, inter-column gap and
 * bottom gap as fixed fractions of the screen width for the given column count, and also derives a
 * column width. getItemOffsets reads these fields to pad each cell according to its column, and
 * onDraw paints the divider supplied through setDivider.
 */
package jp.galnorex.kreader.android.epub.bookshelf;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import jp.galnorex.kreader.android.epub.support.LayoutUtils;

public class GridItemDecoration extends RecyclerView.ItemDecoration {

    /**
     * Stays null until setDivider is called, and while it is null onDraw draws nothing.
     */
    private Drawable divider = null;

    private int totalWidth;
    private int sideSpacing = 0;
    private int spacing = 0;
    private int bottomSpacing = 0;
    private int spanCount;
    /**
     * Width left for one cell after both side gaps and all inter-column gaps; only the four-column
     * offsets use it.
     */
    private int columnWidth = 0;

    GridItemDecoration(Context context, int spanCount) {
        totalWidth = LayoutUtils.getScreenWidth(context);
        this.spanCount = spanCount;
        computeSpacing(context, spanCount);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view); // item position
        // The column comes from the adapter position modulo spanCount, so spanCount must be
        // non-zero.
        int column = position % spanCount; // item column

        if (spanCount == 2) {
            // The outer columns get the side gap on their outside edge and half the spacing
            // inside, so two neighbouring cells together leave one full spacing between them.
            if (column == 0) {
                outRect.set(sideSpacing, 0, spacing/2, bottomSpacing);
            } else if (column == spanCount - 1) {
                outRect.set(spacing/2, 0,sideSpacing, bottomSpacing);
            } else {
                outRect.set(spacing/2, 0, spacing/2, bottomSpacing);
            }

        } else if (spanCount == 4) {
            // each column's left + right offset adds up to totalWidth / spanCount - columnWidth
            if (column == 0) {
                // For a 1000px screen: side is 38, spacing is 29 and columnWidth is 209, so each
                // column's share is 250 - 209 = 41. Left/right offsets are 38/3, 27/14, 14/27 and
                // 3/38, which gives gaps of 30, 28 and 30 between columns.
                outRect.set(sideSpacing, 0, totalWidth / spanCount - columnWidth - sideSpacing, bottomSpacing);
            } else if (column == spanCount - 1) {
                outRect.set(totalWidth / spanCount - columnWidth - sideSpacing, 0, sideSpacing, bottomSpacing);
            } else if (column % spanCount == 1) {
                outRect.set(totalWidth / spanCount - columnWidth - spacing/2, 0, spacing/2, bottomSpacing);
            } else {
                outRect.set(spacing/2, 0, totalWidth / spanCount - columnWidth - spacing/2, bottomSpacing);
            }

        } else if (spanCount == 6 || spanCount == 8 || spanCount == 10 || spanCount == 12 || spanCount == 14) {
            if (column == 0) {
                outRect.set(sideSpacing, 0, spacing/2, bottomSpacing);
            } else if (column == spanCount - 1) {
                outRect.set(spacing/2, 0, sideSpacing, bottomSpacing);
            } else {
                outRect.set(spacing/2, 0, spacing/2, bottomSpacing);
            }

        } else {
            // Column counts without their own rule, such as 1, get half spacing on both sides and
            // no side margin.
            outRect.set(spacing/2, 0, spacing/2, bottomSpacing);
        }
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        int left = parent.getPaddingLeft();
        int right = parent.getWidth() - parent.getPaddingRight();
        final int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = parent.getChildAt(i);
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams)child.getLayoutParams();
            // The divider starts just below the child's bottom margin, inside the bottomSpacing
            // offset.
            int top = child.getBottom() + params.bottomMargin;

            if (divider == null) {
                return;
            }
            int bottom = top + divider.getIntrinsicHeight();

            // With a single column, a divider is drawn under every child across the full padded
            // width.
            if (spanCount == 1) {
                divider.setBounds(left, top, right, bottom);
                divider.draw(c);

            } else {
                // Uses the on-screen child index, not the adapter position. For 5 children in 2
                // columns, full-width dividers are drawn at i = 1, 3 and 4.
                if (i % spanCount == 1 || 				// 2列目
                        (i == childCount-1 &&    		// 最後列
                        childCount%spanCount == 1) ) {	// 最後列に1冊
                    divider.setBounds(left, top, right, bottom);
                    divider.draw(c);
                }
            }
        }
    }

    /**
     * Recomputes the fields from the current screen width. For column counts not listed below, the
     * three gaps keep their previous values (zero on a new instance), but columnWidth is still
     * recalculated.
     */
    void computeSpacing(Context context, int spanCount) {
        int width = LayoutUtils.getScreenWidth(context);

        totalWidth = width;
        this.spanCount = spanCount;
        switch (spanCount) {
            case 2:
                // With a width of 1000, this gives side 24, spacing 24 and bottom 69; the casts
                // truncate.
                sideSpacing = (int)(width * 0.024);
                spacing = (int)(width * 0.024);
                bottomSpacing = (int)(width * 0.069);
                break;

            case 4:
                sideSpacing = (int)(width * 0.038);
                spacing = (int)(width * 0.029);
                bottomSpacing = (int)(width * 0.07100000000000001);
                break;

            case 6:
                sideSpacing = (int)(width * 0.038);
                spacing = (int)(width * 0.024);
                bottomSpacing = (int)(width * 0.057);
                break;

            case 8:
                sideSpacing = (int)(width * 0.029);
                spacing = (int)(width * 0.019);
                bottomSpacing = (int)(width * 0.038);
                break;

            case 10:
                sideSpacing = (int)(width * 0.029);
                spacing = (int)(width * 0.017);
                bottomSpacing = (int)(width * 0.030);
                break;

            case 12:
                sideSpacing = (int)(width * 0.024);
                spacing = (int)(width * 0.014);
                bottomSpacing = (int)(width * 0.020);
                break;

            case 14:
                sideSpacing = (int)(width * 0.022);
                spacing = (int)(width * 0.014);
                bottomSpacing = (int)(width * 0.015);
                break;
        }

        // Integer division truncates, so the columns and gaps together can fall a few pixels short
        // of the width.
        columnWidth = (width -  sideSpacing * 2 - spacing * (spanCount -1)) / spanCount;

        return;
    }

    /**
     * Only onDraw uses this; the item offsets do not change.
     */
    void setDivider(Drawable divider) {
        this.divider = divider;
    }
}
