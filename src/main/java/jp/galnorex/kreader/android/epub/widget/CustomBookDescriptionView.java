/*
 * Stacks its visible children top to bottom, placing each at its left margin and spacing them by
 * their vertical margins. onMeasure sizes the group from the measure-spec modes. When both width
 * and height are exact, it repeatedly remeasures and lowers the max lines of the last children,
 * with end ellipsis, until the stack fits the given height. onLayout then places children from
 * their measured sizes, so it relies on onMeasure having run first. The generateLayoutParams
 * overrides give every child MarginLayoutParams, which both passes cast to.
 */
package jp.galnorex.kreader.android.epub.widget;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import jp.galnorex.kreader.android.epub.support.KReaderLog;

public class CustomBookDescriptionView extends ViewGroup {


    public CustomBookDescriptionView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        // Children added without params fill the parent in both directions.
        return new MarginLayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new MarginLayoutParams(getContext(), attrs);
    }

    @Override
    protected LayoutParams generateLayoutParams(LayoutParams p) {
        return new MarginLayoutParams(p);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        KReaderLog.debug("onLayout");
        // Running top offset: each child starts at y plus its top margin, then y advances by its
        // height plus both vertical margins. Example: heights 40 and 60 with 8 px top and bottom
        // margins put the second child at top 64.
        int y = 0;
        int childrenCount = this.getChildCount();
        for(int i = 0; i < childrenCount; i++) {
            View childView = this.getChildAt(i);
            int visibility = childView.getVisibility();
            // GONE children take no space, but INVISIBLE ones still do.
            if(visibility != View.GONE) {//表示されていたら
                MarginLayoutParams marginLayoutParams = (MarginLayoutParams) childView.getLayoutParams();
                int childLeft = marginLayoutParams.leftMargin;
                int childTop = marginLayoutParams.topMargin + y;
                childView.layout(childLeft, childTop, childLeft + childView.getMeasuredWidth(),childTop + childView.getMeasuredHeight());
                y += childView.getMeasuredHeight() + marginLayoutParams.topMargin + marginLayoutParams.bottomMargin;
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        KReaderLog.debug("onMeasure");
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSpecSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSpecSize = MeasureSpec.getSize(heightMeasureSpec);

        int measuredWidth = 0;
        int measuredHeight = 0;

        measureChildren(widthMeasureSpec, heightMeasureSpec);
        int childrenCount = getChildCount();
        // With no children, or when either mode is UNSPECIFIED, no branch sets a size and the
        // group measures 0 by 0.
        if(childrenCount == 0) {
            //空の場合をようい

        } else if((widthSpecMode == MeasureSpec.AT_MOST)
                && (heightSpecMode == MeasureSpec.AT_MOST)) {//layout_widthがwrap_contentの場合、layout_heightがwrap_content

            // Wrap in both directions: width is the widest child plus its side margins, and height
            // is the sum of child heights plus their vertical margins.
            for(int i = 0; i < childrenCount; i++) {
                View childView = this.getChildAt(i);
                int visibility = childView.getVisibility();
                if(visibility != View.GONE) {
                    measureChild(childView, widthMeasureSpec, heightMeasureSpec);
                    MarginLayoutParams marginLayoutParams = (MarginLayoutParams) childView.getLayoutParams();
                    int measuredChildWidth = marginLayoutParams.leftMargin + childView.getMeasuredWidth() + marginLayoutParams.rightMargin;
                    measuredWidth = Math.max(measuredChildWidth, measuredWidth);

                    int heightOffset = marginLayoutParams.topMargin + childView.getMeasuredHeight() + marginLayoutParams.bottomMargin;
                    measuredHeight += heightOffset;
                }
            }

        } else if((widthSpecMode == MeasureSpec.AT_MOST)
                && (heightSpecMode == MeasureSpec.EXACTLY)) {//layout_widthがwrap_contentの場合、layout_heightがmachparentだったり、具体的な場合

            // Width is the widest visible child without margins; height takes the exact spec size.
            for(int i = 0; i < childrenCount; i++) {
                View childView = this.getChildAt(i);
                int visibility = childView.getVisibility();
                if(visibility != View.GONE) {
                    measuredWidth = Math.max(measuredWidth, childView.getMeasuredWidth());
                }
            }
            measuredHeight = heightSpecSize;

        } else if((widthSpecMode == MeasureSpec.EXACTLY) && (heightSpecMode == MeasureSpec.AT_MOST)) {//layout_widthが具体的な場合、layout_heightがwrap_content

            measuredWidth = widthSpecSize;
            // Height sums the visible child heights; margins are not added in this branch.
            for(int i = 0; i < childrenCount; i++) {
                View childView = this.getChildAt(i);
                int visibility = childView.getVisibility();
                if(visibility != View.GONE) {
                    measuredHeight += childView.getMeasuredHeight();
                }
            }
        } else if((widthSpecMode == MeasureSpec.EXACTLY) && (heightSpecMode == MeasureSpec.EXACTLY)) {//layout_widthが具体的な場合、layout_heightが具体的な場合

            measuredWidth = widthSpecSize;
            measuredHeight = heightSpecSize;
            int childCount = getChildCount();
            // While the total height exceeds the spec, the last child still able to shrink loses
            // one line; once it is down to one line, the previous child is taken. Example: spec
            // 200, total 260, and a last child showing 4 lines with no max drops to 3 before
            // remeasuring. The loop ends when all fits or index falls below 0.
            while(true) {
                int all = measureTotalHeight(widthMeasureSpec, heightMeasureSpec);
                if(all > heightSpecSize) {
                    //後ろの子から行数を減らしていく
                    int index = childCount - 1;
                    if(index >= 0) {
                        // Every child reached here must be a TextView, or the cast throws
                        // ClassCastException.
                        TextView childView = (TextView) this.getChildAt(index);
                        // Taking the smaller of max lines and actual lines makes the first cut
                        // work even when max lines is unbounded.
                        int maxLines = Math.min(childView.getMaxLines(), childView.getLineCount());
                        if (maxLines > 1) {
                            childView.setMaxLines(maxLines - 1);
                            childView.setEllipsize(TextUtils.TruncateAt.END);
                        } else {
                            childCount = index;
                            continue;
                        }
                        continue;
                    }
                }
                break;
            }
        }
        setMeasuredDimension(measuredWidth, measuredHeight);//このようにviewのサイズ決定
    }

    /**
     * Remeasures every visible child with the group's specs and returns the stacked height with
     * vertical margins, the same stacking onLayout uses.
     */
    private int measureTotalHeight(int widthMeasureSpec, int heightMeasureSpec) {
        int y = 0;
        int count = getChildCount();
        for(int i = 0; i < count; i++) {
            View childView = this.getChildAt(i);
            int visibility = childView.getVisibility();
            if (visibility != View.GONE) {
                measureChild(childView, widthMeasureSpec, heightMeasureSpec);
                MarginLayoutParams marginLayoutParams = (MarginLayoutParams) childView.getLayoutParams();
                y += marginLayoutParams.topMargin + childView.getMeasuredHeight() + marginLayoutParams.bottomMargin;
            }
        }
        return y;
    }
}
