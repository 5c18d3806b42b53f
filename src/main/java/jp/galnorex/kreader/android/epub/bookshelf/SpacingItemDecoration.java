/*
 * Sets the spacing around items in a grid RecyclerView as fractions of the usable screen width.
 * Item 0 is treated as a header that gets only a bottom gap. Each later item gets a top gap plus
 * side gaps that depend on its column. updateScreenWidth supplies the width; until it is called,
 * screenWidth is 0 and every offset is 0.
 */
package jp.galnorex.kreader.android.epub.bookshelf;

import android.graphics.Rect;
import android.view.View;
import android.view.WindowManager;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import jp.galnorex.kreader.android.epub.support.LayoutUtils;

public class SpacingItemDecoration extends RecyclerView.ItemDecoration {

	private int screenWidth = 0;

	@Override
	public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {

		int position = parent.getChildAdapterPosition(view);
		int spanCount = getSpanCount(parent);

		if (position == 0) {
			// 先頭の要素は下側にだけ余白を付ける
			outRect.set(0, 0, 0, (int) (screenWidth * 0.05));
			return;
		}

		// Skips the header so that the first grid item counts as index 0. For example, adapter
		// position 4 with 2 spans becomes 3, which is column 1.
		position -= 1;

		int column = position % spanCount;
		int margin = (int) (screenWidth * 0.02);

		int left = margin;
		int right;
		int top;

		// With 50 spans, items are grouped in threes by index instead of by column. With
		// screenWidth 1000, index 0 gets left 20, index 1 gets no side gaps, and index 2 gets
		// right 20, each with top 10.
		if (spanCount == 50) {

			// 3要素ごとに左右の余白を振り分ける
			top = (int) (screenWidth * 0.01);
			switch (position % 3) {
				case 0:
					right = 0;
					break;
				case 2:
					left = 0;
					right = margin;
					break;
				default:
					left = 0;
					right = 0;
					break;
			}

		} else {

			top = (int) (screenWidth * 0.02);
			// A single column gets the margin on both sides. In a multi-column grid, column 0 gets
			// only the left margin, column 1 only the right margin, and columns past 1 get none.
			if (spanCount == 1) {
				right = margin;
			} else if (column == 0) {
				right = 0;
			} else if (column == 1) {
				left = 0;
				right = margin;
			} else {
				left = 0;
				right = 0;
			}

		}

		outRect.set(left, top, right, 0);
	}

	void updateScreenWidth(WindowManager windowManager) {

		screenWidth = LayoutUtils.getUsableWidth(windowManager);
	}


	private int getSpanCount(RecyclerView recyclerView) {
		RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
		// Stays -1 for any layout manager that is not one of the two grid kinds. Since position %
		// -1 is 0, every item then takes the column-0 spacing.
		int spanCount = -1;
		if (layoutManager instanceof GridLayoutManager) {
			spanCount = ((GridLayoutManager) layoutManager).getSpanCount();
		} else if (layoutManager instanceof StaggeredGridLayoutManager) {
			spanCount = ((StaggeredGridLayoutManager) layoutManager).getSpanCount();
		}
		return spanCount;
	}

}
