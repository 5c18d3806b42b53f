package jp.galnorex.kreader.android.epub.bookshelf;

import android.os.Handler;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import java.util.ArrayList;
import java.util.List;

import app.bookshelf.ui.Book;
import app.db.BookDatabase;
import app.db.BookshelfDao2;
import app.db.BookshelfStore2;
import app.db.SkinDao2;
import app.sync.BookDownloader;
import jp.galnorex.kreader.android.epub.books.BookListActivity;
import jp.galnorex.kreader.android.epub.books.BookListFragment;
import jp.galnorex.kreader.android.epub.widget.KreaderBaseActivity;

public abstract class BookshelfBaseActivity extends KreaderBaseActivity implements
		BookListFragment.ListHost {

	private static SortOrder sortOrder;
	private BookshelfDao2 bookStore;
	SkinDao2 bookCatalog;
	private BookDatabase bookDatabase;
	private List groupList;
	private ProgressBar progressBar;
	private TextView emptyText;
	private ImageView arrowIcon;
	private BookshelfAdapter5 adapter;
	private SparseArray itemTops;
	private PullToRefreshBase.State refreshMode;
	private int accumulatedScroll;
	private int lastScrollOffset;
	private View searchBar;
	private View lowerBar;
	private RadioGroup filterGroup;
	private String searchText;
	private boolean scrollInProgress = false;

	/**
	 * Returns true for each of the five known sort orders.
	 */
	private boolean isSupportedMode() {
		// Only ordinals 0 to 4 are accepted. sortOrder is static and shared by all instances, and
		// must be set before this runs.
		switch (sortOrder.ordinal()) {
		case 0:
		case 1:
		case 2:
		case 3:
		case 4:
			return true;
		default:
			return false;
		}
	}

	private void setUpperBarOffset(final int marginTop) {
		searchBar.setVisibility(View.VISIBLE);
		final ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) searchBar
				.getLayoutParams();
		mlp.setMargins(0, marginTop, 0, 0);
		searchBar.setLayoutParams(mlp);

	}

	private void setLowerBarOffset(final int marginTop) {
		lowerBar.setVisibility(View.VISIBLE);
		final ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) lowerBar
				.getLayoutParams();
		mlp.setMargins(0, marginTop, 0, 0);
		lowerBar.setLayoutParams(mlp);

	}

	private void hideLowerBar() {
		setLowerBarOffset(-lowerBar.getHeight());
	}

	private void hideUpperBar() {
		setUpperBarOffset(-searchBar.getHeight());
	}

	// viewGroup以下のビューをすべて再描画する
	private void invalidateTree(final ViewGroup group) {
		// Only leaf views are invalidated; groups are recursed into but not invalidated
		// themselves.
		final int childCount = group.getChildCount();
		for (int i = 0; i < childCount; i++) {
			final View child = group.getChildAt(i);
			if (child instanceof ViewGroup) {
				invalidateTree((ViewGroup) child);
			} else {
				child.invalidate();
			}
		}
	}

	// 選択中のラジオボタンに応じて絞り込む
	private boolean matchesFilter(final SkinDao2.BookItem item) {
		int checkedId = filterGroup.getCheckedRadioButtonId();
		// Any other checked id, including -1 when nothing is selected, rejects every item.
		if (checkedId == 2131297186) {
			return true;
		} else if (checkedId == 2131297187) {
			return item.isLocal(this);
		} else if (checkedId == 2131297189) {
			return !item.isLocal(this);
		}
		return false;
	}

	private boolean matchesSearch(final SkinDao2.BookItem item) {
		if (isSearchActive()) {
			return matchesSearchText(item);
		}
		return true;
	}

	private boolean passesFilter(final SkinDao2.BookItem item) {
		return matchesFilter(item);
	}

	/**
	 * Checks stop at the first hit: exact title first, then loose reading, then loose title. A new
	 * matcher is built on each call.
	 */
	private boolean matchesSearchText(final SkinDao2.BookItem item) {
		BookListActivity.SearchMatcher matcher = new BookListActivity.SearchMatcher(
				searchText);
		if (matcher.matches(item.getTitle())) {
			return true;
		}
		if (matcher.matchesLoosely(item.getTitleReading(), true)) {
			return true;
		}
		if (matcher.matchesLoosely(item.getTitle(), false)) {
			return true;
		}
		return false;
	}

	private void setUpListView() {
		groupList = new ArrayList<>();
		loadGroupList();
		adapter = new BookshelfAdapter5(this);
		PullToRefreshListView view = (PullToRefreshListView) findViewById(2131296840);
		initListView();
		view.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
		view.setAdapter(adapter);
		view.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				BookshelfBaseActivity.this.refresh();
			}
		});
		applySortMode(sortOrder);
	}

	private void loadBooks() {
		new UpdateSkinsTask(bookCatalog, this).start(new Void[0]);
	}

	/**
	 * For each bookshelf record whose skin is in the given list, prunes its
	 * volumes.
	 * 
	 * @param group
	 *            skins to match
	 */
	private void applySelectedItems(
			final List<SkinDao2.SkinRecord> group) {
		List<BookshelfDao2.PacRecord> acabList = this.bookStore.findAll();

		if (group == null) {
			return;
		}
		if (acabList != null) {
			for (BookshelfDao2.PacRecord book : acabList) {
				// skinIdが一致するskinを探す
				for (SkinDao2.SkinRecord skin : group) {
					// The break prunes each record at most once, even if group holds duplicate
					// skin ids.
					if (book.skinId.equals(skin.skinId)) {
						pruneBookVolumes(book.id, book.skinId);
						break;
					}
				}
			}
		}
	}

	private BookDownloader createItemHolder(final SkinDao2.SkinRecord skin) {
		BookDownloader ih = BookDownloader.create(this, skin.skinId,
				Integer.parseInt(skin.fileVersion));
		return ih;

	}

	private boolean isProgressHidden() {
		// 表示されていなければtrueを返す
		boolean flag = false;
		if (findViewById(2131296592).getVisibility() == View.GONE) {
			flag = true;
		}
		return flag;
	}

	private void clearRefreshLabels() {
		final PullToRefreshListView pullToRefreshView = (PullToRefreshListView) findViewById(2131296840);

		pullToRefreshView.getLoadingLayoutProxy().setLoadingDrawable(null);
		pullToRefreshView.getLoadingLayoutProxy().setPullLabel("");
		pullToRefreshView.getLoadingLayoutProxy().setReleaseLabel("");
		pullToRefreshView.getLoadingLayoutProxy().setRefreshingLabel("");
	}

	/**
	 * Returns the id of the first visible view among the candidates, or 0.
	 */
	private int findVisibleViewId() {
		// Returns 0 when none are visible. When several are visible, the check order decides which
		// id wins.
		int visibilityID = 0;
		if (findViewById(2131296266).getVisibility() == View.VISIBLE) {
			visibilityID = 2131296266;
		} else if (findViewById(2131296264).getVisibility() == View.VISIBLE) {
			visibilityID = 2131296264;
		} else if (findViewById(2131296560).getVisibility() == View.VISIBLE) {
			visibilityID = 2131296560;
		}

		else if (findViewById(2131296267).getVisibility() == View.VISIBLE) {
			visibilityID = 2131296267;
		} else if (findViewById(2131296265).getVisibility() == View.VISIBLE) {
			visibilityID = 2131296265;
		}
		return visibilityID;
	}

	private void onListScrolled(final ListView listView,
			final int scrollPosition, final int count, final int totalCount) {
		final SparseArray lastItemTops = this.itemTops;

		// A fresh map is built on every pass, and the previous one is kept only for comparison, so
		// positions never leak across more than one pass.
		this.itemTops = new SparseArray();

		if (totalCount == 0) {
			return;
		}
		// 先頭にいて全件が表示されている場合はバーを元の位置に戻す
		if (scrollPosition == 0
				&& this.refreshMode == PullToRefreshBase.State.RESET
				&& totalCount == scrollPosition + count) {
			new Handler().post(new Runnable() {
				@Override
				public void run() {
					BookshelfBaseActivity.this.setUpperBarOffset(0);
					BookshelfBaseActivity.this.setLowerBarOffset(0);
				}
			});
		}
		if (this.scrollInProgress) {
			this.arrowIcon.setVisibility(View.INVISIBLE);
			this.progressBar.setVisibility(View.GONE);
			this.emptyText.setVisibility(View.INVISIBLE);
			for (int i = 0; i < count; i++) {
				final View view = listView.getChildAt(i);

				// getChildAt returns null for indexes past the attached children, so those
				// positions are not recorded.
				if (view != null) {
					this.itemTops.put(scrollPosition + i,
							listView.getChildAt(i).getTop());
				}
			}
			// 前回と今回で共通する行の位置の差をスクロール量として積算する
			if (lastItemTops != null) {
				for (int i = 0; i < lastItemTops.size(); i++) {
					final int position = lastItemTops.keyAt(i);
					final int lastTop = (Integer) lastItemTops.get(position);
					final Integer currentTop = (Integer) this.itemTops
							.get(position);
					if (currentTop == null) {
						continue;
					}
					// Only rows present in both passes count, so rows scrolling in or out add
					// nothing. For example, row 5 moving from top 120 to 80 adds -40.
					this.accumulatedScroll += currentTop.intValue() - lastTop;
				}
			}
			// Positive delta means content moved up since the last pass. For example, with
			// lastScrollOffset -100 and accumulatedScroll -140, delta is 40 and the bars rise by
			// 40.
			final int delta = this.lastScrollOffset
					- this.accumulatedScroll;
			final int currentTop = this.searchBar.getTop() - delta;

			// Bars slide with the content but are clamped: they go no higher than minus the search
			// bar height and, when moving back down, no lower than 0.
			if (delta > 0) {
				this.setUpperBarOffset(Math.max(currentTop,
						-this.searchBar.getHeight()));
				this.setLowerBarOffset(Math.max(currentTop,
						-this.searchBar.getHeight()));
			} else {
				this.setUpperBarOffset(Math.min(currentTop, 0));
				this.setLowerBarOffset(Math.min(currentTop, 0));
			}

			// This becomes the baseline for the next delta.
			this.lastScrollOffset = this.accumulatedScroll;
			return;
		}

		// Outside a tracked scroll, reaching the first row restores only the upper bar and redraws
		// the tree.
		if (scrollPosition == 0) {
			new Handler().post(new Runnable() {
				@Override
				public void run() {
					BookshelfBaseActivity.this.setUpperBarOffset(0);
					BookshelfBaseActivity.this
							.invalidateTree((LinearLayout) BookshelfBaseActivity.this
									.findViewById(2131297790));
				}
			});
		}
	}

	private void showSelectionDialog(final String cId, final Book book) {
		final String skinSet;
		final int length;
		if (book == null) {
			return;
		}

		skinSet = book.getVersion();
		length = book.getLastPage();

		// A last page of 0 or 1 takes this path and leaves the other shelves untouched.
		if (length <= 1) {
			this.bookDatabase.renumberDisplayOrder();
			this.bookDatabase.setDate(this, book, BookshelfStore2.MINUS_ONE);
			return;
		}

		BookshelfDao2.ShelfSummary[] shelfSummaries = this.bookStore
				.getShelfSummaries();
		for (BookshelfDao2.ShelfSummary ss : shelfSummaries) {
			// cId must be non-null. Every shelf except cId's gets the call.
			if (!cId.equals(String.valueOf(ss.shelfId))) {
				this.bookDatabase.isDownloaded(this, skinSet, skinSet, cId,
						String.valueOf(ss.shelfId));
			}
		}

	}

}
