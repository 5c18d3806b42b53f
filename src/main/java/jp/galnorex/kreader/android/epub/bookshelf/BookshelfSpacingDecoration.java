/*
 * Computes the pixel gaps around the cells of a bookshelf grid and can paint a divider drawable
 * under its rows. The constructor takes a width from LayoutUtils.getScreenWidth and a column
 * count, and computeSpacing turns them into margin, gap, bottom-spacing and cell-width fields
 * once. getItemOffsets then reads those fields to inset each cell by its column. onDraw uses the
 * same column count to decide which children get a divider.
 */
package jp.galnorex.kreader.android.epub.bookshelf;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import jp.galnorex.kreader.android.epub.support.LayoutUtils;

public class BookshelfSpacingDecoration extends RecyclerView.ItemDecoration {

    /**
     * Only the cases 1 to 5 in computeSpacing set spacing. Any other count leaves the margin
     * fields at their current values.
     */
    private int columnCount;
    private Drawable divider = null;
    private int outerMargin = 0;
    private int innerSpacing = 0;
    private int itemWidth = 0;
    private int bottomSpacing = 0;
    /**
     * Every spacing value is a fraction of this width, so the layout scales with it instead of
     * using fixed dips.
     */
    private int availableWidth = 0;

    public BookshelfSpacingDecoration(Context context, int columnCount) {
        this.columnCount = columnCount;
        this.availableWidth = LayoutUtils.getScreenWidth(context);
        computeSpacing(columnCount);
    }

    /**
     * Casts truncate toward zero. For example, a width of 1080 with 3 columns gives outerMargin
     * 43, innerSpacing 21, bottomSpacing 97 and itemWidth (1080 - 86 - 42) / 3 = 317.
     */
    private void computeSpacing(int columnCount) {
        this.columnCount = columnCount;
        if (columnCount != 1) {
            if (columnCount != 2) {
                if (columnCount != 3) {
                    if (columnCount != 4) {
                        if (columnCount == 5) {
                            this.outerMargin = (int) (this.availableWidth * 0.035);
                            this.innerSpacing = (int) (this.availableWidth * 0.02);
                            this.bottomSpacing = (int) (this.availableWidth * 0.04);
                        }
                    } else {
                        this.outerMargin = (int) (this.availableWidth * 0.05);
                        this.innerSpacing = (int) (this.availableWidth * 0.02);
                        this.bottomSpacing = (int) (this.availableWidth * 0.06);
                    }
                } else {
                    this.outerMargin = (int) (this.availableWidth * 0.04);
                    this.innerSpacing = (int) ((this.availableWidth * 0.04) / 2.0d);
                    this.bottomSpacing = (int) (this.availableWidth * 0.09);
                }
            } else {
                this.outerMargin = (int) (this.availableWidth * 0.06);
                this.innerSpacing = (int) ((this.availableWidth * 0.05) / 2.0d);
                this.bottomSpacing = (int) (this.availableWidth * 0.1);
            }
        } else {
            // With one column there are no gaps between cells, so innerSpacing stays 0 and drops
            // out of the itemWidth formula.
            this.outerMargin = (int) (this.availableWidth * 0.02);
            this.bottomSpacing = (int) (this.availableWidth * 0.12000000000000001);
        }
        // Estimated cell width, which is the width minus both outer margins and the gaps between
        // columns, shared evenly. Only the 4-column branch of getItemOffsets reads it.
        this.itemWidth = ((this.availableWidth - (this.outerMargin * 2)) - ((this.columnCount - 1) * this.innerSpacing)) / this.columnCount;
    }

    /**
     * Dividers span the RecyclerView's width inside its padding and start at each chosen child's
     * bottom margin edge. They are drawn in onDraw, so they sit beneath the item views.
     */
    private void drawDividers(Canvas canvas, RecyclerView recyclerView) {
        int paddingLeft = recyclerView.getPaddingLeft();
        int width = recyclerView.getWidth() - recyclerView.getPaddingRight();
        int childCount = recyclerView.getChildCount();
        for (int index = 0; index < childCount; index++) {
            View childAt = recyclerView.getChildAt(index);
            RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) childAt.getLayoutParams();
            int bottom = childAt.getBottom() + layoutParams.bottomMargin;
            Drawable drawable = this.divider;
            if (drawable != null) {
                int columns = this.columnCount;
                // Uses the layout child index rather than the adapter position. A divider goes
                // under every child in single-column mode, under the child at index 1 of each
                // group of columns, or under the last child when it sits alone in a final group.
                if (columns == 1 || index % columns == 1 || (index == childCount - 1 && childCount % columns == 1)) {
                    int intrinsicHeight = drawable.getIntrinsicHeight() + bottom;
                    this.divider.setBounds(paddingLeft, bottom, width, intrinsicHeight);
                    this.divider.draw(canvas);
                }
            }
        }
    }

    @Override
    public void getItemOffsets(Rect rect, View view, RecyclerView recyclerView, RecyclerView.State state) {
        int left;
        int right;
        int childAdapterPosition = recyclerView.getChildAdapterPosition(view);
        int columns = this.columnCount;
        // The column comes from the adapter position, so offsets follow the data order, not the
        // current child index.
        int column = childAdapterPosition % columns;
        if (columns == 1) {
            left = this.outerMargin;
            right = left;
        } else if (column == 0) {
            // first column
            if (columns == 3) {
                left = this.outerMargin;
                right = this.innerSpacing / 2;
            } else if (columns == 4) {
                // Here the outer edge is pulled in by one gap to make room for the larger middle
                // gaps set further down.
                left = this.outerMargin - this.innerSpacing;
                right = 0;
            } else if (columns == 5) {
                left = this.outerMargin;
                right = 0;
            } else {
                left = this.outerMargin;
                right = this.innerSpacing;
            }
        } else if (column == columns - 1) {
            // last column
            if (columns == 3) {
                left = this.innerSpacing / 2;
                right = this.outerMargin;
            } else if (columns == 4) {
                left = 0;
                right = this.outerMargin - this.innerSpacing;
            } else if (columns == 5) {
                left = 0;
                right = this.outerMargin;
            } else {
                left = this.innerSpacing;
                right = this.outerMargin;
            }
        } else if (columns == 3) {
            int spacing = this.innerSpacing;
            left = (spacing * 4) / 3;
            right = (spacing * 4) / 3;
        } else if (columns == 4) {
            // This is half the width minus one margin and one cell. With a width of 1080 it is 540
            // - 54 - 227 = 259, so 259 - 227 = 32 is spread across column 1 as left 22 and right
            // 10, and mirrored in column 2.
            int remaining = ((this.availableWidth / 2) - this.outerMargin) - this.itemWidth;
            if (column != 1) {
                left = (remaining - this.itemWidth) / 3;
                right = (remaining - this.itemWidth) - ((remaining - this.itemWidth) / 3);
            } else {
                left = (remaining - this.itemWidth) - ((remaining - this.itemWidth) / 3);
                right = (remaining - this.itemWidth) / 3;
            }
        } else if (columns == 5) {
            // These values are asymmetric and mirrored around the centre column. With innerSpacing
            // 21, column 1 gets 31/10, column 2 gets 21/21 and column 3 gets 10/31.
            if (column == 1) {
                int spacing = this.innerSpacing;
                left = (spacing * 3) / 2;
                right = spacing / 2;
            } else if (column == 2) {
                left = this.innerSpacing;
                right = left;
            } else {
                int spacing = this.innerSpacing;
                left = spacing / 2;
                right = (spacing * 3) / 2;
            }
        } else {
            // Only middle columns of counts above 5 reach this branch, and they get no horizontal
            // inset.
            left = 0;
            right = left;
        }
        // The top offset is always 0, so each row's vertical spacing comes solely from
        // bottomSpacing below it.
        rect.set(left, 0, right, this.bottomSpacing);
    }

    @Override
    public void onDraw(Canvas canvas, RecyclerView recyclerView, RecyclerView.State state) {
        drawDividers(canvas, recyclerView);
    }

    /**
     * A null drawable turns divider painting off, because drawDividers skips every child when the
     * field is null.
     */
    void setDivider(Drawable drawable) {
        this.divider = drawable;
    }
}
