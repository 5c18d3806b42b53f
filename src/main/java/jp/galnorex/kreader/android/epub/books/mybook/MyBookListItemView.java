/*
 * List row that shows one bookshelf entry of a book tree: initView inflates the layout and caches
 * its child views, and setValue fills them from a BookTreeNode on each bind. The first item of the
 * entry supplies the title, author, genre and cover; the count line depends on the list mode,
 * either a string built from the node's page index in NORMAL mode or a span from counted books
 * otherwise. A cover click always opens the book menu, while a click on the text area opens it in
 * NORMAL mode and otherwise changes the selection, reloads and refreshes through the host. The
 * context is cast to BookListBase throughout, so the row must be hosted by one.
 */
package jp.galnorex.kreader.android.epub.books.mybook;

import jp.galnorex.kreader.android.epub.R;

import android.content.Context;
import android.graphics.Rect;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.bookshelf.ui.BookInfoSource;
import jp.galnorex.kreader.android.epub.bookshelf.BookshelfItem;
import jp.galnorex.kreader.android.epub.support.BookImageCache;
import jp.galnorex.kreader.android.epub.support.LayoutUtils;
import jp.galnorex.kreader.android.epub.widget.CustomAuthorTextView;
import jp.galnorex.kreader.android.epub.widget.CustomBookTitleTextView;

public class MyBookListItemView extends BaseBookView {

	private RelativeLayout rootLayout;
	private ImageView coverView;
	private CustomBookTitleTextView titleView;
	private ImageView shelfBackground;
	private CustomAuthorTextView authorView;
	private TextView countView;
	private ImageView thumbView;
	private LinearLayout clickableLayout;
	private TextView summaryView;
	private TextView subtitleView;
	private TextView overflowView;

	public MyBookListItemView(Context context) {
		super(context);
	}

	@Override
	protected void initView() {
		setClickable(true);
		setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		// Inflating with this view as root attaches the layout's children under the row, so the
		// lookups below find them; setValue uses these fields and needs them set here first.
		LayoutInflater.from(context).inflate(2131492932, this);
		rootLayout = (RelativeLayout) findViewById(R.id.my_book_list_relative_layout_root);
		coverView = (ImageView) findViewById(R.id.my_book_list_item_cover);
		titleView = (CustomBookTitleTextView) findViewById(R.id.my_book_list_item_title_new);
		shelfBackground = (ImageView) findViewById(R.id.my_book_list_item_cover_bg);
		authorView = (CustomAuthorTextView) findViewById(R.id.my_book_list_item_author);
		countView = (TextView) findViewById(R.id.my_book_list_item_title2);
		thumbView = (ImageView) findViewById(R.id.my_book_list_item_child_icon);
		summaryView = (TextView) findViewById(R.id.my_book_list_item_title_summary);
		clickableLayout = (LinearLayout) findViewById(R.id.my_book_list_item_title_clickable_layout);
		overflowView = (TextView) findViewById(R.id.my_book_list_item_title_overflow);
		subtitleView = (TextView) findViewById(R.id.my_book_list_item_subtitle);
		// Only this cover gets its listener here; the text area's listener is set in setValue
		// because it needs the bound node.
		View cover = findViewById(R.id.my_book_list_cover_for_light_theme);
		cover.setOnClickListener(new MyBookListCoverClickListener(this));
	}

	@Override
	protected void setValue(BookTreeNode data) {
		super.setValue(data);
		// Requires the node's data to be a BookshelfItem with at least one item, the first being a
		// BookInfoSource, since get(0) is read unchecked.
		BookshelfItem tagBook = (BookshelfItem) data.getData();
		BookInfoSource headBook = (BookInfoSource) tagBook.getItems().get(0);
		titleView.setText(headBook.getFormat());
		authorView.setText(buildAuthorText(headBook));
		// post queues the runnable on the UI thread, so it runs after this binding pass finishes
		// rather than in the middle of it.
		post(new ShelfItemRunnable(this, tagBook));
		// Stays {0, 0} in NORMAL mode; outside it countBooks fills it, and its first slot is later
		// handed to bindStatus.
		int[] counter = {0, 0};
		boolean isWide = ((BookListBase) context).isWideLayout();
		// Wide layouts use a 24dp leading padding and narrow ones 16dp; the trailing padding is
		// 16dp in both.
		if (isWide)
			thumbView.setPadding(LayoutUtils.dpToPx(context, 24.0f), 0, LayoutUtils.dpToPx(context, 16.0f), 0);
		else
			thumbView.setPadding(LayoutUtils.dpToPx(context, 16.0f), 0, LayoutUtils.dpToPx(context, 16.0f), 0);
		if (BaseBookView.ListMode.NORMAL == this.mode) {
			if (isWide)
				clickableLayout.setPadding(LayoutUtils.dpToPx(context, 24.0f), 0, 0, 0);
			else
				clickableLayout.setPadding(LayoutUtils.dpToPx(context, 16.0f), 0, 0, 0);
			String countLabel;
			// An index of exactly 1 picks the first string resource and any other value, 0
			// included, the second; for example 1 uses 2131755108 and 3 uses 2131755109, each
			// given the index as text.
			if (data.getPageIndex() == 1)
				countLabel = getResources().getString(2131755108, String.valueOf(data.getPageIndex()));
			else
				countLabel = getResources().getString(2131755109, String.valueOf(data.getPageIndex()));
			countView.setText(countLabel);
		} else {
			clickableLayout.setPadding(0, 0, 0, 0);
			// The returned array replaces counter, so bindStatus below receives the counted first
			// value.
			counter = countBooks(tagBook.getItems(), counter);
			SpannableString spannableCount = buildCountText(counter[0], counter[1], data.getPageIndex());
			countView.setText(spannableCount);
		}
		// The cover is loaded scaled into a 58 x 82 dp box, using the head book's version and
		// thumbnail URL.
		int coverWidth = LayoutUtils.dpToPx(context, 58.0f);
		int coverHeight = LayoutUtils.dpToPx(context, 82.0f);
		Rect targetSize = new Rect(0, 0, coverWidth, coverHeight);
		BookImageCache.loadPermanentScaled(headBook.getVersion(), headBook.getThumbnailUrl(), coverView, context, null, targetSize, true);
		// Row width is taken from the second entry of the host's getDimensions array.
		rootLayout.getLayoutParams().width = ((BookListBase) context).getDimensions()[1];
		applyTitleColor();
		// A new listener on each bind ties clicks on the text area to the node passed in this
		// call.
		clickableLayout.setOnClickListener(new MyBookListItemClickListener(this, data));
		bindStatus(thumbView, subtitleView, countView, data, counter[0]);
		String genreName = getGenreName(headBook);
		// TextUtils.isEmpty treats null and "" alike, so either hides the summary with GONE and it
		// takes no space.
		boolean isGenreEmpty = TextUtils.isEmpty(genreName);
		if (isGenreEmpty) {
			summaryView.setVisibility(View.GONE);
		} else {
			summaryView.setVisibility(View.VISIBLE);
			summaryView.setText(genreName);
		}
	}

	/**
	 * Picks the shelf background and the title color from whether the row's tree is expanded; it
	 * reads only that state, so it can be called again on its own without a full setValue.
	 */
	public void applyTitleColor() {
		boolean isExpanded = getBookListTree().isExpanded();
		int bgRes;
		if (isExpanded) {
			bgRes = 2131231434;
			titleView.setTextColor(context.getResources().getColor(2131099980));
		} else {
			bgRes = 2131231431;
			titleView.setTextColor(context.getResources().getColor(2131099954));
		}
		shelfBackground.setBackgroundResource(bgRes);
	}

	/**
	 * Static bridge so MyBookListItemClickListener can reach the private onItemClick.
	 */
	public static void handleItemClick(MyBookListItemView listItem, BookTreeNode node, View view) {
        listItem.onItemClick(node, view);
    }

	/**
	 * Static bridge so MyBookListCoverClickListener can reach the private onCoverClick.
	 */
	public static void handleCoverClick(MyBookListItemView listItem, View view) {
        listItem.onCoverClick(view);
    }

	/**
	 * Static bridge to the private updateTitleLines.
	 */
	public static void handleTitleLines(MyBookListItemView listItem, BookshelfItem item) {
        listItem.updateTitleLines(item);
    }

	/**
	 * Unlike onItemClick, this opens the book menu in every list mode.
	 */
	private void onCoverClick(View view) {
        openBookMenu(getBookListTree(), BookListAdapter.DisplayStyle.TILE_COVER);
    }

	// Adjusts the title's line limit to the number of lines the author text takes
	private void updateTitleLines(BookshelfItem item) {
        int lineCount = authorView.getLineCount();
        // getLineCount is only meaningful once the author text has been laid out; any count other
        // than 1 or 2, including 0, leaves the title and overflow as they were.
        switch (lineCount) {
            case 1:
                boolean hasAvailable = hasAvailableBook(item);
                // With one author line, a book with nothing available hides the overflow and lets
                // the title use two lines, while an available book shows the overflow and cuts the
                // title to one line.
                if (!hasAvailable) {
                    overflowView.setVisibility(View.GONE);
                    titleView.setMaxLines(2);
                    return;
                }
                overflowView.setVisibility(View.VISIBLE);
                titleView.setMaxLines(1);
                break;

            // Two author lines leave room for only one title line and no overflow text.
            case 2:
                overflowView.setVisibility(View.GONE);
                titleView.setMaxLines(1);
        }
    }

	/**
	 * In NORMAL mode a tap opens the book menu; otherwise the host runs setSelectedRecursive with
	 * false, then loadContent, then refreshAdapter, in that order.
	 */
	private void onItemClick(BookTreeNode node, View view) {
        if (BaseBookView.ListMode.NORMAL == this.mode) {
            openBookMenu(getBookListTree(), BookListAdapter.DisplayStyle.TILE_COVER);
        } else {
            ((BookListBase) context).setSelectedRecursive(node, false);
            ((BookListBase) context).loadContent();
            ((BookListBase) context).refreshAdapter();
        }
    }
}
