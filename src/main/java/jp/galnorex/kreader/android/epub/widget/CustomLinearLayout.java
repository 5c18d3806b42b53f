/*
 * Lays out children left to right and wraps them onto new rows, with gaps set through
 * setHorizontalSpace and setVerticalSpace and converted with LayoutUtils.dpToPx at each use.
 * onMeasure walks the visible children to total the row heights, and onLayout repeats the same
 * walk to place them, with each row taking the height of its tallest child. Both gaps start at 0,
 * and the setters only store the value, which is used from the next measure and layout pass.
 */
package jp.galnorex.kreader.android.epub.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import jp.galnorex.kreader.android.epub.support.LayoutUtils;

public class CustomLinearLayout extends ViewGroup {

    private Context context;
    private int horizontalSpace;
    private int verticalSpace;
    private int screenWidth;

    public CustomLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        
        this.context = context;
        screenWidth = (int) context.getResources().getDisplayMetrics().widthPixels;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Positions are recomputed on every layout pass.
        {
            int currentTop = getPaddingTop();
            int currentLeft = getPaddingLeft();
            int currentHieght = 0;
    
            int childCount = getChildCount();
            // pos is how many steps back the previous visible child is. It grows for each hidden
            // child after the first and resets to 1 after each placement.
            int pos = 1;
    
            for (int i = 0; i < childCount; i++) {
                View child = getChildAt(i);
    
                // Children that are not visible are skipped and widen the step back to the previous child.
                if (child.getVisibility() != View.VISIBLE) {
                    if (i > 0) {
                        pos++;
                    }
                    continue;
                }
    
                // With A visible, B gone and C visible, pos is 2 at C, so C is advanced past A's
                // width. If child 0 itself is hidden, pos stays 1 and child 1 is placed at the
                // start position without advancing.
                if (i > 0 && getChildAt(i - pos).getVisibility() == View.VISIBLE) {
                    // Row height is taken from the preceding children only, so the tallest earlier
                    // child in the row decides the step down when the next row starts.
                    if (currentHieght <= getChildAt(i - pos).getMeasuredHeight()) {
                        currentHieght = getChildAt(i - pos).getMeasuredHeight();
                    }

                    currentLeft += getChildAt(i - pos).getMeasuredWidth()
                            + LayoutUtils.dpToPx(context, horizontalSpace);

                    // A child stays on the row only if its right edge is strictly less than the
                    // width minus the right padding.
                    if ((currentLeft + child.getMeasuredWidth()) < getWidth() - getPaddingRight()) {
                        // Within same row.
                    } else {
                        currentLeft = getPaddingLeft();
                        currentTop += currentHieght + LayoutUtils.dpToPx(context, verticalSpace);
                        currentHieght = 0;
                    }
                }
    
                child.layout(currentLeft, currentTop, currentLeft + child.getMeasuredWidth(), currentTop
                        + child.getMeasuredHeight());
    
                pos = 1;
                
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int modeWidth = MeasureSpec.getMode(widthMeasureSpec);
        int sizeWidth = MeasureSpec.getSize(widthMeasureSpec);
        int modeHeight = MeasureSpec.getMode(heightMeasureSpec);
        int sizeHeight = MeasureSpec.getSize(heightMeasureSpec);
        int curWidth = 0;
        int curHeight = 0;
        int rowHeight = 0;
        int childCount = getChildCount();

        curWidth = getPaddingLeft();
        for (int i = 0; i < childCount; i++) {
            View child = getChildAt(i);

            if (child.getVisibility() != View.VISIBLE)
                continue;

            measureChild(child, widthMeasureSpec, heightMeasureSpec);

            // This value is taken before the child is counted, so a child that wraps does not
            // raise the height of the row it leaves.
            int finishedRowHeight = rowHeight;
            // Row height here is the measured height, which already includes each child's own padding.
            if (child.getMeasuredHeight() <= rowHeight) {
                // no need, it is already as big as rowheight.
            } else if (child.getMeasuredHeight() > rowHeight) {
                rowHeight = child.getMeasuredHeight();
            }

            curWidth = curWidth + child.getMeasuredWidth() + LayoutUtils.dpToPx(context, horizontalSpace);

            // The trailing gap is removed before the test. With 300 px available, no padding, a 10
            // px gap and three 120 px children, curWidth reaches 130, then 260 (250 fits), then
            // 390. Since 380 does not fit, the third child starts a new row with curWidth 130.
            if (curWidth - LayoutUtils.dpToPx(context, horizontalSpace) < (sizeWidth - getPaddingRight())) {
                // still on same row
            } else {
                curWidth = getPaddingLeft() + child.getMeasuredWidth() + LayoutUtils.dpToPx(context, horizontalSpace);
                curHeight += finishedRowHeight + LayoutUtils.dpToPx(context, verticalSpace);
                rowHeight = child.getMeasuredHeight();
            }
        }

        int measureHeight = (curHeight + rowHeight);
        // Unless the width is EXACTLY, the screen width is reported. Unless the height is EXACTLY,
        // it is the rows' total plus the vertical padding.
        int measureWidth = modeWidth == MeasureSpec.EXACTLY ? sizeWidth : getResources().getDisplayMetrics().widthPixels;
        measureHeight = modeHeight == MeasureSpec.EXACTLY ? sizeHeight : measureHeight + getPaddingBottom() + getPaddingTop();

        setMeasuredDimension(measureWidth, measureHeight);
    }

    public void setHorizontalSpace(int space) {
        horizontalSpace = space;
    }

    public void setVerticalSpace(int space) {
        verticalSpace = space;
    }

}
