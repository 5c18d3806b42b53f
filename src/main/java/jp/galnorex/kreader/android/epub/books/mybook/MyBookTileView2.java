/*
 * Child row of a book tree that shows an EmptyBookInfo entry under its parent node. initView
 * inflates the layout, measures the indicator image at its natural size and pulls the row up by
 * that height. setValue then centers the indicator on a position derived from the parent, fills
 * the title from the first book, and sets the count text, paddings, images and colors by list mode
 * and layout width. Outside NORMAL mode a BookTreeClickListener for the parent node is attached
 * and the colors reflect whether that parent is enabled and visible; selectNode, reached through
 * handleItemClick, changes the selection and refreshes the host.
 */
package jp.galnorex.kreader.android.epub.books.mybook;

import jp.galnorex.kreader.android.epub.R;

import android.content.Context;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.bookshelf.ui.BookInfoSource;
import jp.galnorex.kreader.android.epub.bookshelf.EmptyBookInfo;
import jp.galnorex.kreader.android.epub.support.LayoutUtils;

public class MyBookTileView2 extends BaseBookView {

	private RelativeLayout contentLayout;
	private ImageView coverImage;
	private TextView titleView;
	private TextView countView;
	private ImageView statusIcon;
	private View dividerView;

	public MyBookTileView2(Context context) {
		super(context);
	}

	@Override
	protected void initView() {
		setClickable(true);
		// lp is kept so its topMargin can be changed after measuring; setLayoutParams stores this
		// same object, so the later change applies to it.
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		setLayoutParams(lp);
		LayoutInflater.from(context).inflate(2131492915, this);
		coverImage = (ImageView) findViewById(2131297418);
		// Measuring with UNSPECIFIED and size 0 gives the image its natural size, so the measured
		// height and width are usable here before any layout pass; setValue reads the width.
		int spec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		coverImage.measure(spec, spec);
		// Shift the row up by the indicator's height so it overlaps the row above
		lp.topMargin = -coverImage.getMeasuredHeight();

		titleView = (TextView) findViewById(R.id.book_list_child_title);
		countView = (TextView) findViewById(R.id.my_book_list_item_title2);
		statusIcon = (ImageView) findViewById(R.id.my_book_list_item_child_icon);
		dividerView = findViewById(R.id.normal_book_list_divider_view);
		contentLayout = (RelativeLayout) findViewById(R.id.my_book_list_item_container);
	}

	@Override
	protected void setValue(BookTreeNode data) {
		super.setValue(data);
		EmptyBookInfo tagBook = (EmptyBookInfo) data.getData();
		// The host's settings turn the parent's count into an x position; the indicator's left
		// edge goes half its measured width to the left of it, e.g. a position of 200 and a width
		// of 40 give x 180.
		float parentCount = ((BookListBase) context).getSettingsHolder().getItemCenter(data.getParent().getCount());
		coverImage.setX(parentCount - coverImage.getMeasuredWidth() / 2.0f);
		// The title comes from the first book, so the entry's book list must not be empty.
		titleView.setText(((BookInfoSource) tagBook.getBookList().get(0)).getFormat());
		int childCount = tagBook.getBookList().size();
		// Outside NORMAL mode the count is a span from countBooks with 12dp left padding; in
		// NORMAL mode exactly one book picks the first string resource and any other number the
		// second.
		if (BaseBookView.ListMode.NORMAL != this.mode) {
			int[] counter = new int[2];
			int[] result = countBooks(tagBook.getBookList(), counter);
			SpannableString spannableCount = buildCountText(result[0], result[1], childCount);
			countView.setText(spannableCount);
			countView.setPadding(LayoutUtils.dpToPx(context, 12.0f), 0, 0, 0);
		} else if (childCount == 1) {
			String countLabel = getResources().getString(2131755108, String.valueOf(childCount));
			countView.setText(countLabel);
		} else {
			String countLabel = getResources().getString(2131755109, String.valueOf(childCount));
			countView.setText(countLabel);
		}

		BookTreeNode bookNode = data.getParent();
		// Cleared first so a row bound again in NORMAL mode keeps no listener from an earlier
		// bind; only the non-NORMAL branch sets a new one.
		contentLayout.setOnClickListener(null);

		boolean isWide = ((BookListBase) context).isWideLayout();
		if (isWide) {
			statusIcon.setPadding(LayoutUtils.dpToPx(context, 24.0f), LayoutUtils.dpToPx(context, 8.0f), LayoutUtils.dpToPx(context, 8.0f), LayoutUtils.dpToPx(context, 8.0f));
			contentLayout.setPadding(0, 0, LayoutUtils.dpToPx(context, 24.0f), 0);
		} else {
			statusIcon.setPadding(LayoutUtils.dpToPx(context, 12.0f), LayoutUtils.dpToPx(context, 8.0f), LayoutUtils.dpToPx(context, 8.0f), LayoutUtils.dpToPx(context, 8.0f));
			contentLayout.setPadding(0, 0, LayoutUtils.dpToPx(context, 12.0f), 0);
		}

		// Default icon and indicator images; only the enabled-and-visible case below swaps both.
		int iconResId = 2131230811;
		int coverResId = 2131231586;
		int dividerColor;
		if (BaseBookView.ListMode.NORMAL == this.mode) {
			if (isWide)
				titleView.setPadding(LayoutUtils.dpToPx(context, 24.0f), 0, 0, 0);
			else
				titleView.setPadding(LayoutUtils.dpToPx(context, 12.0f), 0, 0, 0);
			statusIcon.setVisibility(View.GONE);
			dividerColor = getResources().getColor(2131099676);
		} else {
			titleView.setPadding(0, 0, 0, 0);
			statusIcon.setVisibility(View.VISIBLE);
			((BookListBase) context).updateChildStates(bookNode, false);
			// The highlighted look is used only while the parent node is enabled and visible
			if (bookNode.isEnabled()) {
				if (bookNode.isVisible()) {
					dividerColor = getResources().getColor(2131099702);
					iconResId = 2131230813;
					coverResId = 2131231583;
				} else {
					dividerColor = getResources().getColor(2131099676);
				}
			} else {
				dividerColor = getResources().getColor(2131099676);
			}
			// The listener is built with the parent node, not the child entry this row shows.
			contentLayout.setOnClickListener(new BookTreeClickListener(this, bookNode));
		}
		// Every branch above only chooses values, and they are applied here once; the same color
		// fills both the divider and the content background.
		statusIcon.setImageResource(iconResId);
		coverImage.setImageResource(coverResId);
		dividerView.setBackgroundColor(dividerColor);
		contentLayout.setBackgroundColor(dividerColor);
	}

	/**
	 * Static bridge to the private selectNode.
	 */
	public static void handleItemClick(MyBookTileView2 tile, BookTreeNode node, View view) {
        tile.selectNode(node, view);
    }

	/**
	 * Calls setSelectedRecursive with false, then loadContent, then refreshAdapter on the host,
	 * the same steps MyBookListItemView takes for a click outside NORMAL mode.
	 */
	private void selectNode(BookTreeNode node, View view) {
        ((BookListBase) context).setSelectedRecursive(node, false);
        ((BookListBase) context).loadContent();
        ((BookListBase) context).refreshAdapter();
    }
}
