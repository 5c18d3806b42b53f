/*
 * Shows tag-like TextViews in one horizontal row and can cut them down to a width. addTexts adds
 * one styled view per string and then a "..." view tagged More. trimToWidth takes measured views,
 * keeps the last one's width in reserve, selects those that fit and passes them to addViews, which
 * adds fresh TextViews copied from each one's text and tag. onMeasure measures the children and
 * stores them as one row in rows and rowHeights, and onLayout reads those lists to place children
 * left to right, so it relies on the preceding measure pass.
 */
package jp.galnorex.kreader.android.epub.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class SingleLineFlowLayout extends ViewGroup {
    /**
     * Read once from dimension resources; used for chip padding and margins and as the per-chip
     * gap in trimToWidth.
     */
    private final int horizontalSpacing;
    public boolean rightToLeft;
    /**
     * Per row, the tallest child height plus its vertical margins; rows holds the matching child
     * lists, and onMeasure rebuilds both with a single row.
     */
    private List rowHeights;
    private List rows;
    private final int verticalSpacing;

    public SingleLineFlowLayout(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        this.horizontalSpacing = getResources().getDimensionPixelSize(2131165318);
        this.verticalSpacing = getResources().getDimensionPixelSize(2131165319);
        this.rows = new ArrayList();
        this.rowHeights = new ArrayList();
    }

    /**
     * The tag is the text itself, which addViews and trimToWidth compare with More to tell chips
     * from the marker; the right margin gives the gap between chips.
     */
    private void addTextView(String text) {
        TextView textView = new TextView(getContext());
        ViewGroup.MarginLayoutParams marginLayoutParams = new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        int horizontal = this.horizontalSpacing;
        marginLayoutParams.rightMargin = horizontal;
        int vertical = this.verticalSpacing;
        marginLayoutParams.topMargin = vertical;
        textView.setPadding(horizontal, vertical, horizontal, vertical);
        textView.setText(text);
        textView.setTag(text);
        textView.setTextColor(getResources().getColor(2131099980));
        textView.setBackgroundDrawable(getResources().getDrawable(2131230918));
        textView.setTextSize(10.0f);
        textView.setLayoutParams(marginLayoutParams);
        addView(textView);
    }

    /**
     * Marker style: same padding but no margins, no background and larger text.
     */
    private void addTaggedView(String text, String tag) {
        TextView textView = new TextView(getContext());
        ViewGroup.MarginLayoutParams marginLayoutParams = new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        int horizontal = this.horizontalSpacing;
        int vertical = this.verticalSpacing;
        textView.setPadding(horizontal, vertical, horizontal, vertical);
        textView.setText(text);
        textView.setTag(tag);
        textView.setTextColor(getResources().getColor(2131099878));
        textView.setTextSize(12.0f);
        textView.setLayoutParams(marginLayoutParams);
        addView(textView);
    }

    public void addTexts(List list) {
        for (int i = 0; i < list.size(); i++) {
            addTextView((String) list.get(i));
        }
        // The marker always comes last, which trimToWidth relies on when it reserves the width of
        // the list's last view.
        addTaggedView("...", "More");
    }

    /**
     * Adds new copies rather than the given views, so those may belong to another parent; a More
     * tag keeps the marker style.
     */
    public void addViews(List list) {
        for (int i = 0; i < list.size(); i++) {
            TextView textView = (TextView) list.get(i);
            String valueOf = String.valueOf(textView.getTag());
            if ("More".equals(valueOf)) {
                addTaggedView(String.valueOf(textView.getText()), valueOf);
            } else {
                addTextView(String.valueOf(textView.getText()));
            }
        }
    }

    // Drops the views that no longer fit when the width of the last view is kept free.
    public void trimToWidth(List list, int maxWidth) {
        // Needs a non-empty list of measured views, since list.get on an empty list throws; chips
        // past the limit collect here, More views separately.
        List arrayList = new ArrayList();
        int measuredWidth = ((TextView) list.get(list.size() - 1)).getMeasuredWidth();
        ArrayList arrayList2 = new ArrayList();
        int totalWidth = 0;
        for (Object item : list) {
            TextView textView = (TextView) item;
            int itemWidth = textView.getMeasuredWidth();
            if ("More".equals(textView.getTag())) {
                arrayList2.add(textView);
            } else {
                itemWidth += this.horizontalSpacing;
            }
            totalWidth += itemWidth;
            int requiredWidth = totalWidth + measuredWidth;
            // Example: maxWidth 300, reserved width 30, spacing 8, chips 100, 100, 80: totals 108,
            // 216, 304 give 138, 246, 334, so only the 80 chip is dropped. Totals only grow, so
            // every chip after the first misfit is dropped too; More views never are.
            if (requiredWidth > maxWidth) {
                if ("More".equals(textView.getTag())) {
                    continue;
                }
                arrayList.add(textView);
            }
        }
        // If nothing was dropped the marker is removed and all chips return without it; otherwise
        // the rest, marker included, are added.
        if (arrayList.size() <= 0) {
            list.removeAll(arrayList2);
            addViews(list);
        } else {
            list.removeAll(arrayList);
            addViews(list);
        }
    }

    @Override
    public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attributeSet) {
        return new ViewGroup.MarginLayoutParams(getContext(), attributeSet);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int paddingLeft = getPaddingLeft();
        int paddingTop = getPaddingTop();
        int size = this.rows.size();
        for (int row = 0; row < size; row++) {
            int intValue = ((Integer) this.rowHeights.get(row)).intValue();
            List list = (List) this.rows.get(row);
            int size2 = list.size();
            for (int index = 0; index < size2; index++) {
                View view = (View) list.get(index);
                ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
                // A row's first child ignores its left margin unless rightToLeft is set, where
                // every left margin counts, including the one onMeasure gave the marker.
                int leftMargin = index != 0 ? marginLayoutParams.leftMargin : 0;
                int x = paddingLeft + leftMargin;
                if (this.rightToLeft) {
                    x = paddingLeft + marginLayoutParams.leftMargin;
                }
                int y = paddingTop + marginLayoutParams.topMargin;
                view.layout(x, y, view.getMeasuredWidth() + x, view.getMeasuredHeight() + y);
                // Advances x past the view and its margins; after the row x returns to the left
                // padding and y moves down by the row height.
                paddingLeft += (this.rightToLeft ? view.getMeasuredWidth() + marginLayoutParams.leftMargin : view.getMeasuredWidth() + leftMargin) + marginLayoutParams.rightMargin;
            }
            paddingLeft = getPaddingLeft();
            paddingTop += intValue;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int newHeight;
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        this.rows.clear();
        this.rowHeights.clear();
        int mode = View.MeasureSpec.getMode(widthMeasureSpec);
        int size = View.MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft();
        // Content width: the spec width minus left and right padding.
        int paddingRight = size - getPaddingRight();
        int mode2 = View.MeasureSpec.getMode(heightMeasureSpec);
        int size2 = View.MeasureSpec.getSize(heightMeasureSpec);
        int paddingTop = size2 + getPaddingTop();
        int paddingBottom = paddingTop + getPaddingBottom();
        // With both dimensions fixed (MeasureSpec.EXACTLY), the given sizes are used
        // directly and the child loop is skipped.
        if (mode == View.MeasureSpec.EXACTLY && mode2 == View.MeasureSpec.EXACTLY) {
            // rows stays empty on this path, so onLayout places no children.
            setMeasuredDimension(paddingRight, size2);
            return;
        }
        // All children are placed in a single row
        ArrayList arrayList = new ArrayList();
        int rowHeight = 0;
        int rowWidth = 0;
        int totalHeight = getPaddingTop() + getPaddingBottom();
        int index = 0;
        int layoutWidth = paddingRight;
        while (index < getChildCount()) {
            View childAt = getChildAt(index);
            // measureChild subtracts this layout's padding but not the child's margins.
            measureChild(childAt, widthMeasureSpec, heightMeasureSpec);
            ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) childAt.getLayoutParams();
            int measuredWidth = childAt.getMeasuredWidth() + marginLayoutParams.leftMargin + marginLayoutParams.rightMargin;
            int measuredHeight = childAt.getMeasuredHeight() + marginLayoutParams.topMargin + marginLayoutParams.bottomMargin;
            rowWidth += measuredWidth;
            rowHeight = Math.max(rowHeight, measuredHeight);
            String str = (String) childAt.getTag();
            arrayList.add(childAt);
            // Only the last child closes the row, so all children share one row whatever the
            // width.
            if (index < getChildCount() - 1) {
                newHeight = totalHeight;
            } else {
                if (this.rightToLeft && str != null && str.equals("More")) {
                    ViewGroup.MarginLayoutParams marginLayoutParams2 = (ViewGroup.MarginLayoutParams) childAt.getLayoutParams();
                    newHeight = totalHeight;
                    // Example: content width 300, row width 250 and left margin 0 give a margin of
                    // 50, so the marker ends at the content's right edge. On the next measure that
                    // margin is inside rowWidth, so the result stays 50 instead of growing.
                    marginLayoutParams2.setMargins((marginLayoutParams2.leftMargin + paddingRight) - rowWidth, marginLayoutParams2.topMargin, 0, marginLayoutParams2.bottomMargin);
                    childAt.setLayoutParams(marginLayoutParams2);
                } else {
                    newHeight = totalHeight;
                }
                this.rows.add(arrayList);
                // Only the last child can widen the layout past the content width; earlier
                // children do not count.
                layoutWidth = Math.max(measuredWidth, paddingRight);
                newHeight += rowHeight;
                this.rowHeights.add(Integer.valueOf(rowHeight));
            }
            index++;
            totalHeight = newHeight;
        }
        // Height is the vertical padding plus the one row height; with no children it is just the
        // padding.
        setMeasuredDimension(layoutWidth, totalHeight);
    }
}
