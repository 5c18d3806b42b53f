/*
 * Shows the user's bookshelf designs (SkinDetail records) in a pull-to-refresh list grouped by the
 * chosen sort order, with radio-button filters, text search, multi-select for download or delete,
 * and list state remembered across visits. onCreate opens the database and DAOs and starts
 * UpdateSkinsTask; rebuildBookIndex loads the external skins into allBooks and the id-keyed
 * allBooks2, and collectSelectedItems derives visibleBooks from the filter and search.
 * getDisplayedBooks picks one of those arrays, and applySortMode sorts it and rebuilds the
 * BookshelfAdapter5 ShelfNode tree. The static sortOrder, cachedBooks, initialLoading and
 * filterActive are shared by every instance. List position, expanded groups and the visible
 * section button go into the package-named SharedPreferences under "bsdb_" keys; onPause writes
 * them, and applySortMode and restoreSavedState read them back.
 */
package jp.galnorex.kreader.android.epub.bookshelf;

import android.app.Dialog;
import android.database.sqlite.SQLiteDatabase;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import app.db.SkinDao2.SkinDetail;
import jp.galnorex.kreader.android.R;
import jp.galnorex.kreader.android.epub.books.BookListAdapter;
import jp.galnorex.kreader.android.epub.widget.KreaderBaseActivity;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import app.db.BookDatabase;
import app.db.BookshelfDao;
import app.db.SkinDao2;
import java.util.stream.Collectors;
import jp.galnorex.kreader.android.epub.support.EpubTextUtils;
import jp.galnorex.kreader.android.epub.support.KReaderLog;
import app.book.storage.DrawableTouchListener;
import app.bookshelf.ui.OwnerFunction;
import app.sync.SkinScanner;
import app.sync.BookDownloader;
import util001.framework.init.AppStrings;
import android.os.Handler;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import app.db.BookshelfDao2;
import app.db.BookshelfStore2;
import jp.galnorex.kreader.android.epub.books.BookListActivity;
import jp.galnorex.kreader.android.epub.books.additionalbook.AdditionalBookListActivity;
import jp.galnorex.kreader.android.epub.books.mybook.BookListBase;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import app.sync.LoginTask2;
import app.db.CoverDao;
import jp.galnorex.kreader.android.epub.support.ApplicationStatus;
import app.bookshelf.ui.BookInfoSource;
import android.graphics.Matrix;
import android.os.Bundle;
import android.widget.ExpandableListView;
import java.util.HashSet;
import java.util.Map;
import jp.galnorex.kreader.android.epub.support.LoginState;
import android.widget.Button;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import jp.galnorex.kreader.android.epub.bookshelf.BookshelfAdapter5.ShelfNode;
import app.db.DatabaseHelper;
import app.dialog.WaitDialog;
import jp.galnorex.kreader.android.epub.auth.AppInitializer;
import jp.galnorex.kreader.android.epub.support.BookDownloadManager;
import android.content.res.Configuration;
import android.view.LayoutInflater;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import app.auth.token.TokenStore;
import java.util.Collection;
import jp.galnorex.kreader.android.epub.support.MinimumVersionCheckTask;
import jp.galnorex.kreader.android.epub.widget.Notifier;
import app.book.storage.CheckmarkArrayAdapter;
import app.dialog.DialogUtils;
import android.widget.BaseAdapter;
import java.util.Date;
import android.graphics.Typeface;
import java.util.AbstractMap;
import app.bookshelf.ui.BookshelfVersionChecker;

/**
 * Subclasses supply onClickSkinRow, which onClickTreeItem calls for a plain tap outside edit mode;
 * the ListHost methods report edit, read-only and view mode to the list adapter.
 */
public abstract class BookshelfBaseActivity extends KreaderBaseActivity implements BookListAdapter.ListHost {
    /**
     * reloadBookshelf compares bookshelfId with this "0" string and skips the shelf-exists check
     * when they are equal.
     */
    public static final String NO_ID = String.valueOf(0);
    /**
     * onResume re-reads the skins and rebuilds the tree only while this flag is true, then sets it
     * back to false, so the rebuild happens once for each time the flag is raised.
     */
    public static boolean filterActive = false;
    /**
     * Indexed by SortOrder.ordinal(), so this order must match the enum's declaration order (buy
     * time, capacity, use, title, series). The other comparators look up the title comparator by
     * that index to break ties, so reordering either list changes every sort.
     */
    private final Comparator[] sortComparators = new Comparator[]{
            new DateComparator(),
            new CapacityComparator(),
            new UseCountComparator(),
            new TitleComparator(),
            new SeriesComparator()
    };
    /**
     * Every external skin from the last rebuildBookIndex. The Arrays.sort calls in applySortMode
     * sort whatever getDisplayedBooks returns in place, so with no search and the first filter
     * checked, this array itself is reordered.
     */
    protected SkinDetail[] allBooks = new SkinDetail[0];
    /**
     * Skin id to SkinDetail, holding the same objects as allBooks. getSectionEntry and
     * getItemEntry look designs up here, and mergeBookList edits these objects in place so the
     * tree nodes that hold them show the new values.
     */
    protected LinkedHashMap allBooks2 = new LinkedHashMap();
    /**
     * The subset produced by collectSelectedItems. getDisplayedBooks returns it only while there
     * is search text or a filter other than the first radio button is checked.
     */
    protected SkinDetail[] visibleBooks = new SkinDetail[0];
    /**
     * True only inside the sort_view click handler, around its filterGroup.check call, so the
     * radio listener clears saved state instead of changing sort_view's visibility.
     */
    private boolean clearRequested = false;
    private RadioGroup filterGroup;
    /**
     * Skin id to chosen design, kept in insertion order and created in onCreate. addItem and
     * removeSelectedBook maintain it, switchToList empties it, and applySortMode marks each tree
     * node selected when its id is a key here.
     */
    private LinkedHashMap selectedBooks;
    private EditText searchInput;
    /**
     * Set by the filter and sort_view click handlers; the radio checked-change listener reads it
     * to decide whether to wipe the saved list state.
     */
    private boolean searchPending;
    private View searchBar;
    /**
     * Guards the multi-download and multi-remove flows against a second tap. Each dialog button or
     * callback that ends a flow sets it back to false; after a download starts it stays true until
     * mergeBookList runs.
     */
    private boolean actionInProgress = false;
    // True while the user is touching or dragging the list.
    private boolean scrollInProgress = false;
    private List groupList;
    /**
     * Last state passed to setRefreshState. onListScrolled resets the bars at the top of a fully
     * visible list only while this is RESET, so a pull in progress is not disturbed.
     */
    private PullToRefreshBase.State refreshMode;
    static List sharedBooks;
    /**
     * Current order shared by all instances. isSupportedMode calls ordinal() on it, so it must be
     * set (onCreate does so) before any list building runs.
     */
    private static SortOrder sortOrder;
    protected static boolean needsReload;
    private int savedPosition;
    private int savedOffset;
    private View emptyView;
    private SparseArray cachedViews;
    private View refreshHeader;
    private Animation expandAnimation;
    private Animation collapseAnimation;
    private ImageView refreshArrow;
    private TextView refreshLabel;
    private ProgressBar refreshProgress;
    private Dialog dialog;
    public Dialog currentDialog;
    /**
     * Opened in onCreate and closed in onDestroy; the delete flow runs its purge inside one
     * transaction on this connection.
     */
    private SQLiteDatabase database;
    private BookshelfAdapter listAdapter;
    private String currentGroupId;
    String currentShelfId;
    private String currentTitle;
    private String searchKeyword;
    private String defaultSearchText;

    /**
     * Builds the custom title used by the sort and section-jump dialogs: black 20sp text with 20
     * pixels of padding on the left, top and bottom and none on the right.
     */
    private TextView makeSectionTextView(int textId) {
        TextView textView = new TextView(this);
        textView.setTextColor(ContextCompat.getColor(this, android.R.color.black));
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        textView.setPadding(20, 20, 0, 20);
        textView.setText(textId);
        return textView;
    }

    /**
     * Each pull state the library reports goes straight to setRefreshState, so the header's arrow,
     * spinner and text track the gesture.
     */
    private void setupPullToRefresh() {
        PullToRefreshListView listView = (PullToRefreshListView) findViewById(R.id.skin_list);
        listView.setOnPullEventListener(new PullToRefreshBase.OnPullEventListener<ListView>()
        {
            @Override
            public void onPullEvent(PullToRefreshBase<ListView> refreshView, PullToRefreshBase.State state, PullToRefreshBase.Mode direction)
            {
                setRefreshState(state);
            }

        }
        );
    }

    /**
     * Used by onCreate before the stored order is read, and by the two order-loading helpers when
     * the stored value cannot be read as a string.
     */
    private SortOrder getDefaultSortOrder()
    {
        return SortOrder.ORDER_BY_BUY_TIME;
    }

    /**
     * Wires the radio filter group and the header's sort, search and close buttons. filterGroup is
     * assigned here, and matchesFilter and isSortDescending read it, so this must run before any
     * list building.
     */
    private void setupClickListeners()
    {
        filterGroup = (RadioGroup)findViewById(R.id.radiogroup);
        filterGroup.setOnCheckedChangeListener(new android.widget.RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup radiogroup, int checkedId)
            {
                // searchPending is left as it is in both branches. When a click handler has set
                // it, every later checked change wipes the saved list state.
                if(!searchPending)searchPending=false;else{BookshelfBaseActivity.clearSavedState(BookshelfBaseActivity.this);}
                // While the sort_view handler is resetting the filter, saved state is cleared.
                // Otherwise sort_view is shown only while a filter other than id 2131297186 is
                // checked, since isSortDescending is true exactly then.
                if(clearRequested)BookshelfBaseActivity.clearSavedState(BookshelfBaseActivity.this);else{
                    if(!isSortDescending())
                        findViewById(R.id.sort_view).setVisibility(View.INVISIBLE);
                    else
                    findViewById(R.id.sort_view).setVisibility(View.VISIBLE);
                }
            }

        });
        // The three filter handlers share one body: put the default search text back, recompute
        // visibleBooks for the now-checked filter, rebuild the tree in the current order, and
        // refresh the action button in edit mode.
        findViewById(R.id.filter_all).setOnClickListener(new android.view.View.OnClickListener() {
            public void onClick(View view)
            {
                searchInput.setText(defaultSearchText);
                searchKeyword = defaultSearchText;
                searchPending = true;
                visibleBooks = collectSelectedItems();
                applySortMode(sortOrder);
                if (isEditing()) {
                    updateActionButton();
                }
            }
        });
        findViewById(R.id.filter_1).setOnClickListener(new android.view.View.OnClickListener() {
            public void onClick(View view)
            {
                searchInput.setText(defaultSearchText);
                searchKeyword = defaultSearchText;
                searchPending = true;
                visibleBooks = collectSelectedItems();
                applySortMode(sortOrder);
                if (isEditing())
                {
                    updateActionButton();
                }
            }

        });
        findViewById(R.id.filter_2).setOnClickListener(new android.view.View.OnClickListener() {
            public void onClick(View view)
            {
                searchInput.setText(defaultSearchText);
                searchKeyword = defaultSearchText;
                searchPending = true;
                visibleBooks = collectSelectedItems();
                applySortMode(sortOrder);
                if (isEditing())
                {
                    updateActionButton();
                }
            }
        });
        // Resets the filter to id 2131297186 and hides sort_view itself. clearRequested must be
        // set before check() because RadioGroup.check calls the checked-change listener at once;
        // it is cleared after the rebuild.
        findViewById(R.id.bookshelf_header).findViewById(R.id.sort_view).setOnClickListener(new android.view.View.OnClickListener() {
            public void onClick(View view)
            {
                searchInput.setText(defaultSearchText);
                searchKeyword = defaultSearchText;
                searchPending = true;
                clearRequested = true;
                filterGroup.check(2131297186);
                findViewById(R.id.sort_view).setVisibility(View.INVISIBLE);
                visibleBooks = collectSelectedItems();
                applySortMode(sortOrder);
                clearRequested = false;
                if (isEditing())
                {
                    updateActionButton();
                }
            }
        });
        // Opens the search area: brings the lower bar back to offset 0 and shows view 2131297302,
        // the filter group and the close button in place of the search button.
        findViewById(R.id.bookshelf_header).findViewById(R.id.lowerbar_search_button).setOnClickListener(new android.view.View.OnClickListener() {
            public void onClick(View view)
            {
                searchInput.setText(defaultSearchText);
                searchKeyword = defaultSearchText;
                setLowerBarOffset(0);
                findViewById(2131297302).setVisibility(View.VISIBLE);
                filterGroup.setVisibility(View.VISIBLE);
                findViewById(R.id.search_x_button).setVisibility(View.VISIBLE);
                findViewById(R.id.lowerbar_search_button).setVisibility(View.GONE);
            }
        });
        // When the search box has focus, only the filter group and close button are hidden and
        // view 2131297302 stays. Without focus the whole search area is hidden. Both paths show
        // the search button again.
        findViewById(R.id.bookshelf_header).findViewById(R.id.search_x_button).setOnClickListener(new android.view.View.OnClickListener() {
            public void onClick(View view)
            {
                searchInput.setText(defaultSearchText);
                searchKeyword = defaultSearchText;
                if(searchInput.hasFocus())
                {
                    filterGroup.setVisibility(View.GONE);
                    findViewById(R.id.search_x_button).setVisibility(View.GONE);
                    findViewById(R.id.lowerbar_search_button).setVisibility(View.VISIBLE);
                    return;
                }
                findViewById(2131297302).setVisibility(View.GONE);
                filterGroup.setVisibility(View.GONE);
                findViewById(R.id.search_x_button).setVisibility(View.GONE);
                findViewById(R.id.lowerbar_search_button).setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Keeps the items that pass both the radio filter and the search (passesFilter).
     * collectSelectedItems calls it with null, which filters allBooks into a new list.
     */
    private List filterItems(List inputList) {
        SkinDetail[] items;
        if(inputList != null) {
            items = (SkinDetail[]) inputList.toArray(new SkinDetail[0]);
        } else {
            items = allBooks;
            inputList = new ArrayList();
        }
        for(int count = 0; count < items.length;count++) {
            if (passesFilter(items[count])) {
                inputList.add(items[count]);
            }
        }
        return inputList;
    }

    /**
     * Two 150 ms linear turns about the view centre, 0 to -180 degrees and back. fillAfter keeps
     * the arrow at its end angle, which lets setRefreshState see through getAnimation() which turn
     * ran last.
     */
    private void initAnimations() {
        expandAnimation = new RotateAnimation(0, -180, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        expandAnimation.setInterpolator(new LinearInterpolator());
        expandAnimation.setDuration(150);
        expandAnimation.setFillAfter(true);
        collapseAnimation = new RotateAnimation(-180, 0, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        collapseAnimation.setInterpolator(new LinearInterpolator());
        collapseAnimation.setDuration(150);
        collapseAnimation.setFillAfter(true);
    }

    /**
     * With search text, filterItems(null) applies filter and search to allBooks. With a non-first
     * filter, retainMatching applies the radio filter to that list, or to allBooks when there is
     * no search. Example: no search and the first filter checked leaves both results null and
     * returns an empty array, and getDisplayedBooks then uses allBooks.
     */
    private SkinDetail[] collectSelectedItems() {
        List result = new ArrayList();
        List filteredResult = hasSearchText() ? filterItems(null) : null;
        List retainResult = null;
        if(isSortDescending()) {
            retainResult = retainMatching(filteredResult);
        }
        // The second filter's result wins; otherwise fall back to the first one.
        if(retainResult != null) {
            result.addAll(retainResult);
        } else if(filteredResult != null) {
            result.addAll(filteredResult);
        }
        return (SkinDetail[])result.toArray(new SkinDetail[0]);
    }



    /**
     * Scroll events go to onListScrolled with the inner ListView; the touch listener keeps
     * scrollInProgress in step with the finger so only drags move the bars.
     */
    private void setupScrollListeners() {
        PullToRefreshListView pullToRefreshListView = (PullToRefreshListView) findViewById(R.id.skin_list);
        pullToRefreshListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
                // The inner ListView is looked up again on each event, not taken from the view
                // argument.
                ListView actualListView = ((PullToRefreshListView) findViewById(R.id.skin_list)).getRefreshableView();
                BookshelfBaseActivity.this.onListScrolled(actualListView, firstVisibleItem, visibleItemCount, totalItemCount);
            }
        });

        // Track whether the list is being touched or dragged.
        ListView actualListView = pullToRefreshListView.getRefreshableView();
        actualListView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent ev) {
                int action = ev.getAction();
                if (action == MotionEvent.ACTION_DOWN) {
                    scrollInProgress = true;
                    return false;
                }
                // UP and any other action besides DOWN and MOVE fall through and clear the flag.
                // Every branch returns false so the list still handles the touch.
                if (action != MotionEvent.ACTION_UP) {
                    if (action == MotionEvent.ACTION_MOVE) {
                        scrollInProgress = true;
                        return false;
                    }
                }
                scrollInProgress = false;
                return false;
                }

        });
    }

    /**
     * Orders by kana reading, ignoring case, then by name when readings are equal. The other
     * comparators use it as their final tie-break.
     */
    private class TitleComparator implements Comparator {
        private TitleComparator() {
        }

        public int compareBooks(SkinDetail left, SkinDetail right) {
            String leftKey = left.getNameKana().toUpperCase();
            String rightKey = right.getNameKana().toUpperCase();
            int result = leftKey.compareTo(rightKey);
            if(result == 0) {
                leftKey = left.getName().toUpperCase();
                rightKey = right.getName().toUpperCase();
                result = leftKey.compareTo(rightKey);
            }
            return result;
        }

        @Override
        public int compare(Object o1, Object o2) {
            return compareBooks((SkinDetail) o1, (SkinDetail) o2);
        }

    }

	private BookshelfDao bookshelfDao;
	private EditText searchEditText;
	private RadioGroup radioGroup;

	private BookDatabase bookDatabase;

	/**
	 * 検索・ソートした書籍
	 */
	protected SkinDao2.SkinDetail[] displayedBooks = new SkinDao2.SkinDetail[0];

	/**
	 * The text most recently typed or submitted; hasSearchText and matchesSearchText read this,
	 * while appliedSearchText is set only on submit or clear and drives isSearchActive.
	 */
	private String searchText;

	private String appliedSearchText;

	SkinDao2 skinDao;

	/**
	 * The clear icon and touch handling go on p_editText, while the text, editor-action and focus
	 * listeners go on the searchInput field (the same box).
	 */
	private void initSearchBox(final EditText p_editText) {
		// setCompoundDrawables draws using the drawable's own bounds, so they must be set to the
		// intrinsic size first or the clear icon would not appear.
		final Drawable clearDrawable = this.getResources().getDrawable(R.drawable.book_list_text_seachbox_clear_image_selector);
		clearDrawable.setBounds(0, 0, clearDrawable.getIntrinsicWidth(), clearDrawable.getIntrinsicHeight());
		// 検索
		p_editText.setCompoundDrawables(null, null, clearDrawable, null);
		// DrawableTouchListener sends taps on the right-hand icon to handleRightDrawableTouch and
		// taps on the text area to handleTextTouch.
		p_editText.setOnTouchListener(new DrawableTouchListener(p_editText) {
			@Override public boolean handleRightDrawableTouch(final MotionEvent p_event) {
				// Clearing the text fires the TextWatcher below, which resets the search and
				// re-sorts the list.
				p_editText.setText(null);
				searchText = null;
				// ボタンの有効状態を更新
				if (BookshelfBaseActivity.this.isEditing()) {
					BookshelfBaseActivity.this.updateActionButton();
				}
				return false;
			}

			// Shows the search container at offset 0 and makes the box focusable again (the search
			// action and resetSearchView turn that off), then focuses it and asks for the keyboard
			// with flag 1 (SHOW_IMPLICIT).
			@Override public boolean handleTextTouch(final View p_v, final MotionEvent p_event) {
				BookshelfBaseActivity.this.setUpperBarOffset(0);
				BookshelfBaseActivity.this.findViewById(R.id.BookshelfListControllerContainer).setVisibility(View.VISIBLE);
				BookshelfBaseActivity.this.findViewById(R.id.searchbox_layout).setVisibility(View.VISIBLE);
				BookshelfBaseActivity.this.findViewById(R.id.searchbox).setVisibility(View.VISIBLE);
				BookshelfBaseActivity.this.findViewById(R.id.searchbox).setFocusable(true);
				BookshelfBaseActivity.this.findViewById(R.id.searchbox).setFocusableInTouchMode(true);
				BookshelfBaseActivity.this.findViewById(R.id.searchbox).requestFocus();
				final InputMethodManager m = (InputMethodManager) BookshelfBaseActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
				m.showSoftInput(BookshelfBaseActivity.this.findViewById(R.id.searchbox), 1);
				return false;
			}
		});
		// The box starts with no clear icon; onTextChanged adds it once there is text.
		this.searchInput.setCompoundDrawables(null, null, null, null);
		// 検索
		this.searchInput.addTextChangedListener(new TextWatcher() {
			@Override public void afterTextChanged(final Editable editable) {
				final PullToRefreshListView listView =
						(PullToRefreshListView)BookshelfBaseActivity.this.findViewById(R.id.skin_list);
				// Pull-to-refresh is allowed only while the box is empty, so a pull cannot reload
				// the list under a search.
				listView.setMode(EpubTextUtils.isNullOrEmpty(editable.toString()) ? Mode.PULL_FROM_START : Mode.DISABLED);
				// Clearing the box after an earlier search drops both texts and rebuilds: from
				// allBooks with the first filter checked, otherwise from collectSelectedItems. The
				// early return skips the action-button update.
				if (EpubTextUtils.isNullOrEmpty(editable.toString())) {
					// 前回の検索文字列も無ければ何もしない
					if (EpubTextUtils.isNullOrEmpty(BookshelfBaseActivity.this.searchText)) return;
					// 検索・ソートした本を初期化
					BookshelfBaseActivity.this.appliedSearchText = BookshelfBaseActivity.this.searchText = null;
					// 全本を対象にソート
					if (!BookshelfBaseActivity.this.isSortDescending()) {
						BookshelfBaseActivity.this.displayedBooks = BookshelfBaseActivity.this.allBooks; // 全本をソート
						BookshelfBaseActivity.this.applySortMode(BookshelfBaseActivity.sortOrder);
					}
					// 抽出した本でソート
					else {
						BookshelfBaseActivity.this.displayedBooks = BookshelfBaseActivity.this.collectSelectedItems(); // 抽出した本をソート
						BookshelfBaseActivity.this.applySortMode(BookshelfBaseActivity.sortOrder);
					}
					return;
				}
				else if (!EpubTextUtils.isNullOrEmpty(BookshelfBaseActivity.this.searchText)
						&& BookshelfBaseActivity.this.searchText.equals(editable.toString())) // 前回検索時と同じ
				{
					return;
				}
				else {
					BookshelfBaseActivity.this.searchText = editable.toString();
				}
				// ボタンの有効状態を更新
				if (BookshelfBaseActivity.this.isEditing()) {
					BookshelfBaseActivity.this.updateActionButton();
				}
			}

			@Override
			public void
					beforeTextChanged(final CharSequence charSequence, final int start, final int count, final int after) {
			}

			@Override public void onTextChanged(final CharSequence charSequence,
					final int start,
					final int before,
					final int count) {
				// Any edit drops the saved list position and expansion so a later restore does not
				// jump to a layout from before the search.
				BookshelfBaseActivity.clearSavedState(BookshelfBaseActivity.this);
				// 入力の有無でクリアアイコンを切り替え
				if (start == 0 && 0 == count && 0 == charSequence.length()) {
					BookshelfBaseActivity.this.searchInput.setCompoundDrawables(null, null, null, null);
				}
				else {
					final Drawable[] drawables = BookshelfBaseActivity.this.searchInput.getCompoundDrawables();
					// getCompoundDrawables returns left, top, right, bottom, so index 2 is the
					// right-hand icon.
					if (null == drawables || null == drawables[2]) {
						BookshelfBaseActivity.this.searchInput.setCompoundDrawables(null, null, clearDrawable, null);
					}
				}
				// ボタンの有効状態を更新
				if (BookshelfBaseActivity.this.isEditing()) {
					BookshelfBaseActivity.this.updateActionButton();
				}
			}
		});
		// 本検索
		this.searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(final TextView p_view, final int p_actionId, final KeyEvent p_event) {
				// 「Search」ボタン入力時
				if (EditorInfo.IME_ACTION_SEARCH == p_actionId) {
					if (EpubTextUtils.isNullOrEmpty(p_view.getText().toString())) {
						// 文字列がない場合は全文検索
						BookshelfBaseActivity.this.searchText = null;
					}
					else {
						// 入力文字列で検索
						BookshelfBaseActivity.this.searchText = p_view.getText().toString();
					}
					// Copying searchText into appliedSearchText is what makes isSearchActive, and
					// through it passesFilter, apply the search.
					BookshelfBaseActivity.this.appliedSearchText = BookshelfBaseActivity.this.searchText;
					// 抽出した本でソート
					BookshelfBaseActivity.this.displayedBooks = BookshelfBaseActivity.this.collectSelectedItems(); // 抽出した本をソート
					BookshelfBaseActivity.this.applySortMode(BookshelfBaseActivity.sortOrder);
					// Taking focusability away closes the editing state; handleTextTouch gives it
					// back when the user taps the box again.
					p_view.setFocusable(false);
					p_view.setFocusableInTouchMode(false);
					// The design list's layout has none of the book list's three bars, so each is optional.
					for (final int id : new int[] {R.id.BookshelfListControllerContainer, R.id.ListviewControllerContainer, R.id.book_list_text}) {
						final View bar = BookshelfBaseActivity.this.findViewById(id);
						if (bar != null) bar.setVisibility(id == R.id.book_list_text ? View.VISIBLE : View.GONE);
					}
					BookshelfBaseActivity.this.filterGroup.setVisibility(View.GONE);
					final InputMethodManager m =
							(InputMethodManager) BookshelfBaseActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
					// Flags 1 and 2 are HIDE_IMPLICIT_ONLY and HIDE_NOT_ALWAYS; both are tried in
					// turn.
					m.hideSoftInputFromWindow(p_view.getWindowToken(), 1);
					m.hideSoftInputFromWindow(p_view.getWindowToken(), 2);
					if (BookshelfBaseActivity.this.isEditing()) {
						BookshelfBaseActivity.this.updateActionButton();
					}
					// Returning true consumes the search action; other actions return false and
					// are left to the system.
					return true;
				}
				return false;
			}
		});
		// フォーカス中はプルリフレッシュを無効化
		this.searchInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override public void onFocusChange(final View v, final boolean hasFocus) {
				// While text is present the TextWatcher has already set the pull mode, so focus
				// changes leave it alone.
				if (BookshelfBaseActivity.this.hasSearchText()) return;
				final PullToRefreshListView listView =
						(PullToRefreshListView)BookshelfBaseActivity.this.findViewById(R.id.skin_list);
				listView.setMode(hasFocus ? Mode.DISABLED : Mode.PULL_FROM_START);
			}
		});
	}

	/**
	 * Hides the five action buttons and then shows the given view; because the show comes last, an
	 * id among the five ends up visible.
	 */
	private void setSectionButtonVisibility(final int p_resId) {
		if (KReaderLog.enabled) KReaderLog.warn("BookshelfDesignBaseActivity setSectionButtonVisibility rid : "
				+ p_resId);
		this.findViewById(R.id.oButtonDeleteBook).setVisibility(View.GONE);
		this.findViewById(R.id.oButtonClearAllReserve).setVisibility(View.GONE);
		this.findViewById(R.id.oButtonShowMyreviewComment).setVisibility(View.GONE);
		this.findViewById(R.id.oButtonReviewToStar).setVisibility(View.GONE);
		this.findViewById(R.id.oButtonToBought).setVisibility(View.GONE);
		this.findViewById(p_resId).setVisibility(View.VISIBLE);
	}

	/**
	 * 本のリストから検索条件と合致する本を抽出して返す
	 * @param p_data 抽出元の本のリスト。nullの場合は全本が対象
	 * @return 抽出した本のリスト
	 */
	private List retainMatching(final List p_data) {
		// A non-null list is emptied and refilled in place, so the caller's list object is what
		// comes back. Example: a list of three books where two pass matchesFilter comes back as
		// that same list holding those two.
		final SkinDao2.SkinDetail[] books;
		final List data;
		if (null != p_data) {
			books = (SkinDao2.SkinDetail[]) p_data.toArray(new SkinDao2.SkinDetail[0]);
			p_data.clear();
			data = p_data;
		}
		else {
			// nullの場合は全本が対象
			data = new ArrayList();
			books = this.allBooks;
		}
		for (int i = 0, j = books.length; i < j; i++) {
			if (this.matchesFilter(books[i])) { // 検索条件による抽出
				data.add(books[i]);
			}
		}
		return data;
	}

	/**
	 * The action button is enabled only if at least one displayed design is not built in; with no
	 * displayed books it is disabled.
	 */
	private void updateActionButton() {
		// getDisplayedBooks follows the current search and filter, so the button reflects only the
		// books on screen.
		final SkinDao2.SkinDetail[] books = this.getDisplayedBooks();
		boolean hasDeletable = false;
		// 状態が0の本が一冊でもあればボタンを有効化
		for (int i = 0, j = books.length; i < j; ++i) {
			if (books[i].internal == 0) {
				hasDeletable = true;
				break;
			}
		}
		this.findViewById(R.id.action_button).setEnabled(hasDeletable);
	}

	/**
	 * Returns each row's "_uuid" unless the last row's "_book_ids" is non-empty, in which case
	 * that value is split on BOOK_ID_SEPARATOR with empty parts dropped. Example: "a", separator,
	 * separator, "b" gives ["a", "b"]. With no rows it returns null.
	 */
	private String[] queryBookIds(final long book_id) {
		final Cursor cursor = this.bookDatabase.queryShelfBooks(book_id);
		final int rowCount = cursor.getCount();
		if (1 <= rowCount) {
			final String[] uuids = new String[rowCount];
			String book_ids = null;
			int index = 0;
			while (cursor.moveToNext()) {
				uuids[index++] = cursor.getString(cursor.getColumnIndex("_uuid"));
				// Each row overwrites book_ids, so only the last row's value is used.
				book_ids = cursor.getString(cursor.getColumnIndex("_book_ids"));
			}
			cursor.close();
			if (!TextUtils.isEmpty(book_ids)) {
				final String[] uuids1 = book_ids.split(AppStrings.BOOK_ID_SEPARATOR);
				final ArrayList items = new ArrayList();
				for (int i = 0, j = uuids1.length; i < j; i++) {
					final String item = uuids1[i];
					if (TextUtils.isEmpty(item)) {
						continue;
					}
					items.add(item);
				}
				return (String[]) items.toArray(new String[0]);
			}
			return uuids;
		}
		return null;
	}

	/**
	 * Each record is mapped through OwnerFunction and a copy of the result is given to
	 * SkinScanner. Cancel, complete, error and every progress event all call mergeBookList with
	 * the original records, so a merge can run several times for one sync.
	 */
	private void syncBooks(final List p_data) {
		final List items =
				(List) p_data.stream().map(new OwnerFunction(this)).collect(Collectors.toList());
		SkinScanner.runItems(new SkinScanner(new BookDownloader.DownloadListener() {
			@Override
			public void onCancel() {
				BookshelfBaseActivity.this.mergeBookList(p_data);
			}

			@Override
			public void onComplete() {
				BookshelfBaseActivity.this.mergeBookList(p_data);
			}

			@Override
			public void onError() {
				BookshelfBaseActivity.this.mergeBookList(p_data);
			}

			@Override
			public void onProgress() {
				BookshelfBaseActivity.this.mergeBookList(p_data);
			}

			@Override public void onStart() {
			}
		}), new ArrayList(items));
	}

	/**
	 * Within the limit, only updateSkin runs. Otherwise the excess is the visible count minus the
	 * shelf's allowed count, and that many ids are taken from the end of queryBookIds. Example: 7
	 * visible with a limit of 5 gives an excess of 2; with 7 ids, total is 6 and endIndex 4, so
	 * indexes 6 and 5 are handled.
	 */
	private void pruneBookVolumes(final long p_id, final String p_storeId) {
		boolean isWithinLimit = this.bookCatalog.isWithinBookLimit(this,
				p_storeId,
				this.bookStore.countVisibleBooks(this, this.bookDatabase, p_id));
		if (isWithinLimit) {
			this.bookStore.updateSkin(p_id, p_storeId, this, this.bookDatabase);
			return;
		}
		final int excessCount = this.bookStore.countVisibleBooks(this, this.bookDatabase, p_id)
				- this.bookCatalog.newShelfState(this.getApplicationContext(), p_storeId).getBookCount();
		final String[] bookIds = this.queryBookIds(p_id);
		final int total = bookIds.length - 1;
		final int endIndex = total - excessCount;
		// 上限を超えた分の本を末尾から処理
		for (int i = total; endIndex < i; --i) {
			this.showSelectionDialog(String.valueOf(p_id), this.bookDatabase.getBookByIdAndTime(bookIds[i], p_id));
		}
		this.bookStore.updateSkin(p_id, p_storeId, this, this.bookDatabase);
	}

	private void pruneBook(final String p_genreId, final String p_storeId) {
		// The id must be a decimal number; parseLong throws on anything else.
		final long genre_id = Long.parseLong(p_genreId);
		this.pruneBookVolumes(genre_id, p_storeId);
	}
	private BookshelfDao2 bookStore;
	SkinDao2 bookCatalog;
	private ProgressBar progressBar;
	private TextView emptyText;
	private ImageView arrowIcon;
	private BookshelfAdapter5 adapter;
	private SparseArray itemTops;
	private int accumulatedScroll;
	private int lastScrollOffset;
	private View lowerBar;

	/**
	 * Returns true for each of the five known sort orders.
	 */
	private boolean isSupportedMode() {
		// Reads the static sortOrder, so it throws if called before onCreate sets it.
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

	/**
	 * Makes the search bar visible and sets its top margin; a negative value slides it up out of
	 * view. The bar's layout params must be MarginLayoutParams.
	 */
	private void setUpperBarOffset(final int marginTop) {
		searchBar.setVisibility(View.VISIBLE);
		final ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) searchBar
				.getLayoutParams();
		mlp.setMargins(0, marginTop, 0, 0);
		searchBar.setLayoutParams(mlp);

	}

	/**
	 * Same as setUpperBarOffset but for the lower bar.
	 */
	private void setLowerBarOffset(final int marginTop) {
		lowerBar.setVisibility(View.VISIBLE);
		final ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) lowerBar
				.getLayoutParams();
		mlp.setMargins(0, marginTop, 0, 0);
		lowerBar.setLayoutParams(mlp);

	}

	/**
	 * Moves the bar up by its full height; before the first layout the height is 0 and the bar
	 * stays in place.
	 */
	private void hideLowerBar() {
		setLowerBarOffset(-lowerBar.getHeight());
	}

	private void hideUpperBar() {
		setUpperBarOffset(-searchBar.getHeight());
	}

	// viewGroup以下のビューをすべて再描画する
	private void invalidateTree(final ViewGroup group) {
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
	private boolean matchesFilter(final SkinDao2.SkinDetail item) {
		// Only three radio ids are known. Id 2131297186 passes every book, the next two split on
		// isAvailable, and any other id, including -1 when none is checked, lets nothing through.
		int checkedId = filterGroup.getCheckedRadioButtonId();
		if (checkedId == 2131297186) {
			return true;
		} else if (checkedId == 2131297187) {
			return item.isAvailable(this);
		} else if (checkedId == 2131297189) {
			return !item.isAvailable(this);
		}
		return false;
	}

	/** A search is active once a search text has been applied to the list. */
	private boolean isSearchActive() {
		return !EpubTextUtils.isNullOrEmpty(appliedSearchText);
	}

	/**
	 * With no applied search every book passes, so passesFilter then reduces to the radio filter.
	 */
	private boolean matchesSearch(final SkinDao2.SkinDetail item) {
		if (isSearchActive()) {
			return matchesSearchText(item);
		}
		return true;
	}

	private boolean passesFilter(final SkinDao2.SkinDetail item) {
		return matchesFilter(item) && matchesSearch(item);
	}

	/**
	 * The matcher is built from searchText, the live text. A book matches on its name, on its kana
	 * reading (second argument true) or on its name read as a reading (second argument false).
	 */
	private boolean matchesSearchText(final SkinDao2.SkinDetail item) {
		AdditionalBookListActivity.SearchMatcher matcher = new AdditionalBookListActivity.SearchMatcher(
				searchText);
		if (matcher.matches(item.getName())) {
			return true;
		}
		if (matcher.matchesReading(item.getNameKana(), true)) {
			return true;
		}
		if (matcher.matchesReading(item.getName(), false)) {
			return true;
		}
		return false;
	}

	/**
	 * A list that starts (onCreate) or gets a new adapter starts its scroll tracking afresh: no row
	 * positions and no accumulated scroll from the rows before.
	 */
	private void initListView() {
		this.itemTops = null;
		this.accumulatedScroll = 0;
		this.lastScrollOffset = 0;
	}

	/**
	 * A fresh adapter is made on each call, so node expansion and selection are rebuilt by
	 * applySortMode. rebuildBookIndex runs first so the arrays are current, and the adapter must
	 * exist before applySortMode because that method resets it.
	 */
	private void setUpListView() {
		groupList = new ArrayList<>();
		rebuildBookIndex();
		adapter = new BookshelfAdapter5(this);
		PullToRefreshListView view = (PullToRefreshListView) findViewById(2131296840);
		initListView();
		view.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
		view.setAdapter(adapter);
		view.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				// refresh() only disables the back and forward buttons; the sort dialog later
				// replaces this listener with one that calls loadBooks.
				BookshelfBaseActivity.this.refresh();
			}
		});
		applySortMode(sortOrder);
	}

	private void loadBooks() {
		// Runs the skin update on the thread pool, so it may overlap other tasks.
		new UpdateSkinsTask(bookCatalog, this).executeOnThreadPool(new Void[0]);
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
		// The shelf list is loaded before the null check. For each shelf the skins are scanned
		// until the first id match, so a shelf is pruned at most once per call.
		List<BookshelfDao2.BookshelfRecord> acabList = this.bookStore.loadShelfSummaries();

		if (group == null) {
			return;
		}
		if (acabList != null) {
			for (BookshelfDao2.BookshelfRecord book : acabList) {
				// skinIdが一致するskinを探す
				for (SkinDao2.SkinRecord skin : group) {
					if (book.skinId.equals(skin.skinId)) {
						pruneBookVolumes(book.id, book.skinId);
						break;
					}
				}
			}
		}
	}

	private BookDownloader createItemHolder(final SkinDao2.SkinRecord skin) {
		// fileVersion is parsed as an int; a non-numeric value throws NumberFormatException.
		BookDownloader ih = BookDownloader.ofBook(this, skin.skinId,
				Integer.parseInt(skin.fileVersion));
		return ih;

	}

	private boolean isProgressHidden() {
		// 表示されていなければtrueを返す
		boolean flag = false;
		// True only when view 2131296592 is GONE; saveThumbnailVisibility stores this result.
		if (findViewById(2131296592).getVisibility() == View.GONE) {
			flag = true;
		}
		return flag;
	}

	/**
	 * Blanks the library's own header drawable and labels, since the header view inside emptyView
	 * draws its own arrow and text.
	 */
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
	/**
	 * Shows the section button with this id and hides the other section buttons; the shown one is
	 * what the sort change reads back from "bsdb_visibleSectionButton".
	 */
	private void showSectionButton(int buttonId) {
		int[] buttonIds = {R.id.section_exp_all, R.id.section_exp_all_no_chg, R.id.section_dec_all,
				R.id.section_dec_all_no_chg, R.id.section_dec_top};
		for (int id : buttonIds) {
			View button = findViewById(id);
			if (button != null) {
				button.setVisibility(id == buttonId ? View.VISIBLE : View.GONE);
			}
		}
		// apply() writes in the background; applySortMode reads this key back to choose the
		// expansion mode after a rebuild.
		getSharedPreferences(getPackageName(), Context.MODE_PRIVATE).edit()
				.putInt("bsdb_visibleSectionButton", buttonId).apply();
	}

	/**
	 * The five ids are tested in a fixed order and the first visible one wins. The ids the
	 * all-open and all-close handlers pass to showSectionButton are among them, so the stored
	 * value names one of those buttons.
	 */
	private int findVisibleViewId() {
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
		// The previous row positions are kept for comparison before the map is replaced.
		final SparseArray lastItemTops = this.itemTops;

		// A new empty map is stored on every call. It is filled only during a touch scroll, so the
		// first touch event after other scrolls has nothing to compare with and adds no distance.
		this.itemTops = new SparseArray();

		// An empty list stops here, after dropping the old snapshot.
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
		// While the finger is down, the pull header's arrow, spinner and text are hidden so they
		// do not show under moving bars.
		if (this.scrollInProgress) {
			this.arrowIcon.setVisibility(View.INVISIBLE);
			this.progressBar.setVisibility(View.GONE);
			this.emptyText.setVisibility(View.INVISIBLE);
			for (int i = 0; i < count; i++) {
				final View view = listView.getChildAt(i);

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
					this.accumulatedScroll += currentTop.intValue() - lastTop;
				}
			}
			// A positive delta means the content moved up since the last call. Continuing the
			// example with lastScrollOffset 0 gives delta 40, and a bar top of 0 becomes -40,
			// clamped at minus the search bar's height.
			final int delta = this.lastScrollOffset
					- this.accumulatedScroll;
			final int currentTop = this.searchBar.getTop() - delta;

			if (delta > 0) {
				this.setUpperBarOffset(Math.max(currentTop,
						-this.searchBar.getHeight()));
				this.setLowerBarOffset(Math.max(currentTop,
						-this.searchBar.getHeight()));
			} else {
				// Content moving down brings the bars back, never past offset 0.
				this.setUpperBarOffset(Math.min(currentTop, 0));
				this.setLowerBarOffset(Math.min(currentTop, 0));
			}

			// The current total becomes the base for the next delta.
			this.lastScrollOffset = this.accumulatedScroll;
			return;
		}

		// A scroll that ends at the first row without a finger down puts the search bar back and
		// redraws the subtree of view 2131297790.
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

	/**
	 * A null book does nothing. A book whose last page is at most 1 triggers a display-order
	 * renumber and a date of MINUS_ONE; otherwise isDownloaded is called, with the version passed
	 * twice, for every shelf whose id differs from cId.
	 */
	private void showSelectionDialog(final String cId, final BookInfoSource book) {
		final String skinSet;
		final int length;
		if (book == null) {
			return;
		}

		skinSet = book.getVersion();
		length = book.getLastPage();

		if (length <= 1) {
			this.bookDatabase.renumberDisplayOrder();
			this.bookDatabase.setDate(this, book, BookshelfStore2.MINUS_ONE);
			return;
		}

		BookshelfDao2.ShelfSummary[] shelfSummaries = this.bookStore
				.loadAllShelves();
		for (BookshelfDao2.ShelfSummary ss : shelfSummaries) {
			if (!cId.equals(String.valueOf(ss.id))) {
				this.bookDatabase.isDownloaded(this, skinSet, skinSet, cId,
						String.valueOf(ss.id));
			}
		}

	}
	private CoverDao coverDao;
	private String bookshelfId;
	String currentGroup;
	private String appliedKeyword;

	/**
	 * The dialog cannot be cancelled, so one of its buttons always runs and resets
	 * actionInProgress. Matching books are collected into a map first and their files deleted
	 * afterwards, so the loops over selectedBooks and over files stay separate.
	 */
	private AlertDialog.Builder buildRemoveDownloadDialog() {
		return new AlertDialog.Builder(this).setTitle(2131756371).setMessage(2131756370).setPositiveButton(2131756185, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				actionInProgress = false;
				LinkedHashMap refs = new LinkedHashMap();
				// collect the selected books that are cached and have a license unit
				for(Object item : selectedBooks.values()) {
					SkinDao2.SkinDetail model = (SkinDao2.SkinDetail) item;
					// Only designs with a cached copy of their downloaded version and a licence
					// unit URL have their files removed.
					if(true==BookshelfSkin.isSkinCached(getApplicationContext(), model.skinId, model.downloadedVersion)) {
						if(model.licenseUnitUrl!=null){
							refs.put(model.skinId, model);
						}
					}
				}

				for(Object item : refs.values()) {
					SkinDao2.SkinDetail model = (SkinDao2.SkinDetail) item;
					BookshelfSkin.deleteSkinFiles(model.skinId,
							BookshelfBaseActivity.this);
				}
				refreshListAndLayout(false);
				// switchToList also empties selectedBooks, ending the multi-select.
				switchToList();
			}
		}).setNegativeButton(2131755423, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				actionInProgress=false;
			}
		}).setCancelable(false);
	}

	/**
	 * The button listeners are set after show() because getButton returns the buttons only once
	 * the dialog is shown. This replaces the default handler, so the positive button does not
	 * dismiss the dialog unless an item is chosen.
	 */
	private void showActionChoiceDialog() {
		Resources res = getResources();
		final CharSequence[] names = {
				res.getString(2131755528),
				res.getString(2131755078)
		};
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setCancelable(false);
		builder.setSingleChoiceItems(names, -1, null);
		builder.setPositiveButton(2131756185, null);
		builder.setNegativeButton(2131755423, null);
		final AlertDialog dialog = builder.create();
		dialog.show();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				ListView lv = dialog.getListView();
				KReaderLog.warn("getCheckedItemPosition : " + lv.getCheckedItemPosition());
				// -1 means nothing is chosen; the click then does nothing and the dialog stays
				// open.
				int selectedItem = lv.getCheckedItemPosition();
				if (selectedItem == 0) {
					buildRemoveDownloadDialog().show();
					actionInProgress = false;
					dialog.dismiss();
				} else if (selectedItem == 1) {
					buildDeleteBooksDialog().show();
					actionInProgress = false;
					dialog.dismiss();
				}
			}
		});

		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				actionInProgress = false;
				dialog.dismiss();
			}
		});
	}

	/**
	 * Prunes the shelves that use these skins, reloads the external skins, and copies each
	 * record's max books, downloaded version and licence URL into the existing allBooks2 object,
	 * so the nodes already holding it show new values. Records absent from the reloaded list are
	 * skipped.
	 */
	private void mergeBookList(List books) {
		((ApplicationStatus)getApplication()).setEnabled(false);
		applySelectedItems(books);
		SkinDao2.SkinDetail[] insertItems = bookCatalog.getExternalSkins();

		for (Object book1 : books) {
			SkinDao2.SkinRecord book = (SkinDao2.SkinRecord)book1;
			bookCatalog.load(book);
			SkinDao2.SkinDetail book2 = null;
			for (SkinDao2.SkinDetail re2 : insertItems) {
				if (book.skinId.equals(re2.skinId)) {
					book2 = re2;
					break;
				}
			}
			if (book2 == null) {
				continue;
			}
			SkinDao2.SkinDetail oldB = ((SkinDao2.SkinDetail)allBooks2.get(book2.skinId));
			if (oldB != null) {
				oldB.setMaxBooks(book2.getMaxBooks());
				oldB.downloadedVersion = book2.downloadedVersion;
				oldB.licenseUnitUrl = book2.licenseUnitUrl;
			}
		}
		refreshListAndLayout(false);
		actionInProgress=false;
	}


	/**
	 * The positive handler clones the selection so later selection changes do not alter this
	 * request, then runs LoginTask2 on the thread pool with the skin ids. actionInProgress is
	 * reset at the click, before the task ends.
	 */
	private AlertDialog.Builder buildDeleteBooksDialog() {
		return new AlertDialog.Builder(this).setTitle(2131755306).setMessage(2131756367).setPositiveButton(2131756185, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				actionInProgress=false;
				LinkedHashMap refs = (LinkedHashMap)selectedBooks.clone();
				final List<String> authUnits = new ArrayList<String>();
				for(Object item : refs.values()) {
					SkinDao2.SkinDetail model = (SkinDao2.SkinDetail) item;
					authUnits.add(model.skinId);
				} // for
				final int size = authUnits.size();
				if(0 < size){
					final String[] targets = authUnits.toArray(new String[0]);
					if (0 < targets.length) {
						LoginTask2.LoginCallback callbacks = new LoginTask2.LoginCallback() {
							@Override
							public void onLoginFailed() {
								new AlertDialog.Builder(BookshelfBaseActivity.this).setMessage(2131755161).setPositiveButton(2131756185, null).show();
							}
							@Override
							public void onLoggedIn(Context context, String[] resultParams) {
								// Files are deleted for each returned id first; the database purge
								// and cover reset then run in one transaction, so the rows change
								// together or not at all.
								for (int i=0, len=resultParams.length; i<len; i++) {
									BookshelfSkin.deleteSkinFiles(resultParams[i], context);
								}
								database.beginTransaction();
								try {
									for (int i=0, len=resultParams.length; i<len; i++) {
										String skinId = resultParams[i];
										bookCatalog.purgeSkin(skinId);
										coverDao.resetByOriginalId(skinId);
									}
									database.setTransactionSuccessful();
								} finally {
									database.endTransaction();
								}


								// After the purge the selection is cleared, the index reloaded
								// from the database, and the tree rebuilt and redrawn.
								switchToList();
								rebuildBookIndex();
								applySortMode(sortOrder);
								refreshListAndLayout(false);
							}
							@Override
							public void onFailed() {
								new AlertDialog.Builder(BookshelfBaseActivity.this).setMessage(2131755160).setPositiveButton(2131756185, null).show();
							}
							@Override
							public void onNetworkError() {
								new AlertDialog.Builder(BookshelfBaseActivity.this).setMessage(2131755160).setPositiveButton(2131756185, null).show();
							}
						};
						LoginTask2 task = new LoginTask2(getApplicationContext(), targets, callbacks);
						task.executeOnThreadPool(new Void[0]);
					}
				}
			}
		}).setNegativeButton(2131755423, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				actionInProgress=false;
			}
		}).setCancelable(false);
	}

	// Updates the pull-to-refresh header for the given state.
	private void setRefreshState(PullToRefreshBase.State t) {
		// The state is stored first so onListScrolled can tell whether the header is idle.
		refreshMode = t;
		switch (t) {
			case OVERSCROLLING:
				arrowIcon.setVisibility(View.VISIBLE);
				progressBar.setVisibility(View.GONE);
				emptyText.setVisibility(View.VISIBLE);
				break;
			case RESET:
				// RESET changes only the text and stops the arrow; visibilities stay as the
				// previous state left them.
				emptyText.setText(2131756817);
				arrowIcon.clearAnimation();
				break;
			case PULL_TO_REFRESH:
				arrowIcon.setVisibility(View.VISIBLE);
				progressBar.setVisibility(View.GONE);
				emptyText.setVisibility(View.VISIBLE);
				emptyText.setText(2131756817);
				// The arrow turns back only if the flip-over ran last; thanks to fillAfter the
				// arrow still holds that animation.
				if (expandAnimation == arrowIcon.getAnimation()) {
					arrowIcon.startAnimation(collapseAnimation);
				}
				break;

			case RELEASE_TO_REFRESH:
				arrowIcon.setVisibility(View.VISIBLE);
				progressBar.setVisibility(View.GONE);
				emptyText.setVisibility(View.VISIBLE);
				emptyText.setText(2131756819);
				arrowIcon.startAnimation(expandAnimation);
				break;

			case MANUAL_REFRESHING:
			// Both refresh states swap the arrow for the spinner and stop the arrow's animation.
			case REFRESHING:
				arrowIcon.setVisibility(View.INVISIBLE);
				progressBar.setVisibility(View.VISIBLE);
				emptyText.setVisibility(View.VISIBLE);
				emptyText.setText(2131756818);
				arrowIcon.clearAnimation();
				break;
			default:
				break;
		}
	}

	private void rebuildBookIndex() {
		// Clearing first means skins no longer returned by getExternalSkins drop out of the map.
		allBooks2.clear();
		final SkinDao2.SkinDetail[] newAll = bookCatalog.getExternalSkins();
		int i = 0;
		for (final int NN = newAll.length; i < NN; i++) {
			SkinDao2.SkinDetail model = newAll[i];
			final String[] books = bookStore.getNamesBySkin(model.skinId);
			// Skins that some shelf uses get the number of names as product version sys and the
			// names joined with "" as their tag. Example: ["A", "B"] gives 2 and "AB". Other skins
			// keep what getExternalSkins set.
			if (books != null && 0<books.length) {
				model.setProductVersionSys(books.length);
				String bookKey = EpubTextUtils.joinStrings(books, "");
				model.setTag(bookKey);
			}
			allBooks2.put(model.getSkinId(), model);
		}
		// allBooks is replaced before collectSelectedItems runs, because the filters read it.
		allBooks = newAll;
		visibleBooks = collectSelectedItems();
	}


	/**
	 * Static entry point that lets other classes reach the private createItemHolder.
	 */
	public static BookDownloader obtainBookItem(BookshelfBaseActivity main, SkinDao2.SkinRecord item) {
		return main.createItemHolder(item);
	}

	/**
	 * Closes the search area, takes focusability from the box, hides the keyboard with both hide
	 * flags, and puts the applied keyword back; setText fires the TextWatcher.
	 */
	private void resetSearchView() {
		findViewById(2131297788).setFocusable(false);
		findViewById(2131297788).setFocusableInTouchMode(false);
		findViewById(2131297302).setVisibility(View.GONE);
		filterGroup.setVisibility(View.GONE);
		findViewById(2131297012).setVisibility(View.GONE);
		findViewById(2131297603).setVisibility(View.VISIBLE);

		// hide ime keybord
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(findViewById(2131297788).getWindowToken(), InputMethodManager.HIDE_IMPLICIT_ONLY);
		imm.hideSoftInputFromWindow(findViewById(2131297788).getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

		searchInput.setText(appliedKeyword);
		searchText = appliedKeyword;
	}

	/**
	 * Removes the position, offset, expansion, scroll and section-button keys with a synchronous
	 * commit. The order, filter, keyword and thumbnail keys stay.
	 */
	public static void clearSavedState(Context ctx) {

		SharedPreferences pref = ctx.getSharedPreferences(ctx.getPackageName(), MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.remove("bsdb_position");
		editor.remove("bsdb_y");
		editor.remove("bsdb_expandedGroup");
		editor.remove("bsdb_scrollX");
		editor.remove("bsdb_visibleSectionButton");
		editor.commit();
	}

	private void restoreScrollPosition(int first, int y) {
		AbsListView listView = null;
		if (isSupportedMode()) {
			listView = ((PullToRefreshListView) findViewById(2131296840)).getRefreshableView();
		}

		// Restores only when the first row is past position 0 and its top is at or above the list
		// top; at position 0 the list is left where it is.
		if (0 < first) {
			if(y <= 0) {
				listView.setSelectionFromTop(first, y);
			}
		}
	}

	private void clearRefineDownloadPref() {

		SharedPreferences pref = BookshelfBaseActivity.this.getSharedPreferences(BookshelfBaseActivity.this.getPackageName(), MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.remove("bsdb_refineDownload");
		editor.commit();

	}

	/**
	 * The keyword is restored first, then the filter from "bsdb_refineDownload" (missing gives -1,
	 * which is RadioGroup.NO_ID), then the scroll position.
	 */
	private void restoreSavedState() {

		SharedPreferences pref = BookshelfBaseActivity.this.getSharedPreferences(BookshelfBaseActivity.this.getPackageName(), MODE_PRIVATE);
		setKeyword(pref.getString("bsdb_searchKeyword", null));
		int z = pref.getInt("bsdb_refineDownload", -1);
		selectOrder(z);

		restoreScrollPosition(pref.getInt("bsdb_position", 0), pref.getInt("bsdb_y", 0));
	}

	/**
	 * Prunes the volumes of the shelf in bookshelfId, using currentGroup as the store id, before
	 * returning the shelf id and name as an OK result.
	 */
	private void returnBookshelfResult(String bookshelfName) {
		pruneBook(bookshelfId, currentGroup);
		Intent i = new Intent();
		i.putExtra("bookshelfId", bookshelfId);
		i.putExtra("bookshelfName", bookshelfName);
		setResult(Activity.RESULT_OK, i);
		finish();
	}
    /**
     * These keys share one preference file with literal strings used elsewhere, such as
     * "bsdb_scrollX" in applySortMode and clearSavedState, so a renamed key must be changed in
     * both places.
     */
    private static final String SP_SCROLL = "bsdb_scrollX";
    private static final String SP_ORDERBY = "bsdb_orderBy";
    private static final String SP_SELECTED_BUTTON = "bsdb_visibleSectionButton";
    private static final String SP_MY_G = "bsdb_expandedGroup";
    private static final String SP_POSITION = "bsdb_position";
    private static final String SP_Y = "bsdb_y";
    private static final String SP_THUMBNAIL_VISIBILITY = "BookshelfDesignBaseActivity.isVisibleThumbnail";
    private static final String ORDERBY = "BookshelfDesignBaseActivity.orderBy";

    /**
     * リストの状態保存
     */
    private void saveListState() {
        // Nothing is saved while LoginState.isNotInitial is true.
        if (LoginState.isNotInitial(this)) {
            return;
        }
        // viewが削除されている場合の対応
        ListView list = null;
        if (isSupportedMode()) {
            PullToRefreshListView prlv = (PullToRefreshListView) findViewById(R.id.bookshelf_listView);
            list = prlv.getRefreshableView();
        }
        View view = null;
        if (list != null) {
            view = list.getChildAt(0);
        }
        // Without a laid-out first row there is no offset to save, so the method returns before
        // writing anything.
        if (view == null) {
            if (KReaderLog.enabled) {
                KReaderLog.debug("saveBookListActivityState view did not load");
            }
            return;
        }

        SharedPreferences.Editor prefs = getSharedPreferences(
                getPackageName(), MODE_PRIVATE).edit();
        // The first visible position and that row's top offset are what restoreScrollPosition
        // reads back.
        prefs.putInt(SP_POSITION, list.getFirstVisiblePosition());
        prefs.putInt(SP_Y, list.getChildAt(0).getTop());

        // 選択中のソート
        prefs.putString(SP_ORDERBY, sortOrder.toString());
        // 開いていたグループを全て取得する
        StringBuilder groupString = new StringBuilder();
        StringBuilder scrollString = new StringBuilder();
        // For the node tree, expanded top groups are saved as "i" and expanded second-level nodes
        // as i, indexSeparator, k, each followed by listSeparator. Example: group 0 expanded and
        // child 1 of group 2 expanded gives "0", listSeparator, "2", indexSeparator, "1" once the
        // trailing separator is removed.
        if (!(list instanceof ExpandableListView)) {
            List one = adapter.getRootNode().getChildren();
            if (one != null) {
                for (int i = 0; i < one.size(); i++) {
                    if (((BookshelfAdapter5.ShelfNode) one.get(i)).isExpanded()) {
                        groupString.append(i).append(AppStrings.listSeparator);
                    }
                    List two = ((BookshelfAdapter5.ShelfNode) one.get(i)).getChildren();
                    if (two == null) {
                        continue;
                    }
                    for (int k = 0; k < two.size(); k++) {
                        if (((BookshelfAdapter5.ShelfNode) two.get(k)).isExpanded()) {
                            groupString.append(i).append(AppStrings.indexSeparator)
                                    .append(k).append(AppStrings.listSeparator);
                        }
                    }
                }
            }
        }

        if (groupString.length() <= 0) {
            // With nothing expanded the emptyGroups marker is stored.
            prefs.putString(SP_MY_G, AppStrings.emptyGroups);
        } else {
            groupString.deleteCharAt(groupString.length() - 1);
            prefs.putString(SP_MY_G, groupString.toString());
        }
        // スクロール幅の調整
        if (scrollString.length() <= 0) {
            prefs.putString(SP_SCROLL, null);
        } else {
            scrollString.deleteCharAt(scrollString.length() - 1);
            prefs.putString(SP_SCROLL, scrollString.toString());
        }

        prefs.putInt(SP_SELECTED_BUTTON, findVisibleViewId());
        prefs.commit();
        if (KReaderLog.enabled) {
            KReaderLog.debug("saveBookListActivityState finish");
        }
    }

    /**
     * オーダーバイの指定
     */
    private void selectOrder(int viewId) {
        if (viewId == RadioGroup.NO_ID) {
            clearRefineDownloadPref();
            return;
        }
        filterGroup.check(viewId);
        setUpperBarOffset(0);
        setLowerBarOffset(0);
        clearRefineDownloadPref();
    }

    /**
     * サムネイルのつけ外し状態の保存
     */
    private void saveThumbnailVisibility() {
        if (LoginState.isNotInitial(this)) {
            return;
        }
        SharedPreferences.Editor prefs = getSharedPreferences(
                getPackageName(), MODE_PRIVATE).edit();
        prefs.putBoolean(SP_THUMBNAIL_VISIBILITY, isProgressHidden());
        prefs.commit();
    }

    /**
     * キーワードの設定。
     */
    private void setKeyword(String keyword) {
        if (EpubTextUtils.isNullOrEmpty(keyword)) {
            return;
        }
        searchText = keyword;
        appliedKeyword = keyword;
        searchInput.setText(keyword);
    }

    /**
     * A non-string value under the key throws ClassCastException, which falls back to the default
     * label; fromLabel maps any unknown label to buy-time order too.
     */
    private String loadOrderByPreference(SharedPreferences prefs) {
        try {
            return prefs.getString(SP_ORDERBY, getDefaultSortOrder().toString());
        } catch (ClassCastException e) {
        }
        return getDefaultSortOrder().toString();
    }

    /**
     * 複数選択モードで、選択してあった書籍を選択済み状態にする
     */
    private void restoreCheckedItems(HashSet<String> checkedItemSet) {
        // サポート外端末であれば、画面遷移前の状態設定をしない
        int checkedItemSize = checkedItemSet.size();
        if (checkedItemSize == 0) {
            return;
        }
        if (!isSupportedMode()) {
            return;
        }

        List groupList = adapter.getRootNode().getChildren();
        if (groupList == null)
            return;
        for (int i = 0; i < groupList.size(); i++) {
            boolean isGroupChecked = checkedItemSet.contains(String.valueOf(i));
            if (isGroupChecked) {
                ((BookshelfAdapter5.ShelfNode) groupList.get(i)).setSelected(true);
            }
            List childList = ((BookshelfAdapter5.ShelfNode) groupList.get(i)).getChildren();
            if (childList == null)
                continue;
            for (int k = 0; k < childList.size(); k++) {
                boolean isChildChecked = checkedItemSet.contains(i + AppStrings.indexSeparator + k);
                if (isChildChecked) {
                    ((BookshelfAdapter5.ShelfNode) childList.get(k)).setSelected(true);
                }
            }
        }

        adapter.notifyDataSetChanged();
    }

    /**
     * A missing key gives null, and fromLabel(null) matches no label, so buy-time order results.
     */
    private String getOrderByFromBundle(Bundle bundle) {
        try {
            return bundle.getString(ORDERBY);
        } catch (ClassCastException e) {
        }
        return getDefaultSortOrder().toString();
    }

    /**
     * スピナ用の矢印イメージ、スピニング表示用イメージのセット
     */
    private void setupSpinnerImage() {

        Drawable spinDrawable = getResources()
                .getDrawable(R.drawable.kr_ic_spinner);
        ImageView progressSpinner = (ImageView) findViewById(R.id.progress_spinner);
        progressSpinner.setImageDrawable(spinDrawable);

        arrowIcon.setImageDrawable(spinDrawable);

        progressSpinner.setImageDrawable(spinDrawable);
        // With no drawable, the arrow's animation is stopped and no sizing is done.
        if (spinDrawable == null) {
            arrowIcon.clearAnimation();
            return;
        }
        int height = spinDrawable.getIntrinsicHeight();
        int width = spinDrawable.getIntrinsicWidth();

        // コンテナビューのレイアウトパラメータをイメージの大きい辺と同じ長さに設定する
        ViewGroup.LayoutParams lparam = arrowIcon.getLayoutParams();
        lparam.width = lparam.height = Math.max(height, width);

        arrowIcon.requestLayout();
        progressSpinner.requestLayout();
        arrowIcon.setScaleType(ImageView.ScaleType.MATRIX);
        progressSpinner.setScaleType(ImageView.ScaleType.MATRIX);

        Matrix matrix = new Matrix();
        matrix.postTranslate((lparam.width - width) / 2.0F,
                (lparam.height - height) / 2.0F);
        matrix.postRotate(0.0F, lparam.width / 2.0F, lparam.height / 2.0F);
        arrowIcon.setImageMatrix(matrix);
        progressSpinner.setImageMatrix(matrix);

        arrowIcon.clearAnimation();
    }

    /**
     * 複数選択時に、選択された書籍を保存するためのリスト
     */
    private HashSet<String> collectCheckedKeys() {
        HashSet<String> checkedKeys = new HashSet<String>();
        if (!isSupportedMode()) {
            for (int i = 0; i < groupList.size(); i++) {
                if ("true".equals(((Map<String, String>) groupList.get(i)).get("isGroupChecked"))) {
                    checkedKeys.add(String.valueOf(i));
                }
            }
            return checkedKeys;
        }

        List groupList = adapter.getRootNode().getChildren();
        if (groupList == null)
            return checkedKeys;
        for (int i = 0; i < groupList.size(); i++) {
            // 自分自身のグループがチェックされている
            if (((BookshelfAdapter5.ShelfNode) groupList
                    .get(i)).isSelected()) {
                checkedKeys.add(String.valueOf(i));
            }
            List childList = ((BookshelfAdapter5.ShelfNode) groupList.get(i)).getChildren();
            if (childList == null)
                continue;
            for (int k = 0; k < childList.size(); k++) {
                if (((BookshelfAdapter5.ShelfNode) childList.get(k))
                        .getItem2() instanceof BookInfoSource) {
                    break;
                }
                if (((BookshelfAdapter5.ShelfNode) childList.get(k))
                        .getItem2() instanceof BookInfoSource[]) {
                    break;
                }
                if (((BookshelfAdapter5.ShelfNode) childList.get(k)).isSelected()) {
                    checkedKeys.add(i + AppStrings.indexSeparator + k);
                }
            }

        }
        return checkedKeys;
    }

    /**
     * 戻る・次へボタンを有効・無効にする
     */
    private void setButtonsEnabled(boolean visible) {
        View backButton = findViewById(R.id.backwardButton);
        backButton.setEnabled(visible);

        View forwardButton = findViewById(R.id.forwardButton);
        forwardButton.setEnabled(visible);
    }

	/**
	 * Mirrors sortOrder; applySortMode sets both.
	 */
	static private SortOrder order;

	/**
	 * Rebuilds the tree for newOrder: sort the displayed books, group them, add group and book
	 * nodes with selection taken from selectedBooks, restore per-node scroll, notify the adapter,
	 * and then choose the expansion state and section button from stored preferences.
	 */
	private void applySortMode(SortOrder newOrder) {
		order = newOrder;
		sortOrder = newOrder;
		Button sortButton = (Button)findViewById(R.id.order_btn_id_03);
		// The order's code is a string resource id that labels the sort button.
		sortButton.setText(getString(newOrder.getCode()));
		// The same preference file also holds the scroll and expand keys read below.
		SharedPreferences prefs = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);

		// リストの初期化
		if (isSupportedMode()) {
			adapter.reset();
			findViewById(R.id.book_cnt_box).setVisibility(View.VISIBLE);
			switch (newOrder) {
				case ORDER_BY_BUY_TIME:

					// Buy-time order reloads the skins from the database and uses the array in its
					// loaded order without a comparator; groups appear in the order books are met.
					rebuildBookIndex();

					LinkedHashMap groupMap = new LinkedHashMap();
					List defList = new ArrayList();

					// 日付で振り分け
					for (SkinDetail bookDto : getDisplayedBooks()) {
						if (bookDto.getBuyDate() == null) {
							defList.add(bookDto);
							continue;
						}
						Calendar c = Calendar.getInstance();
						c.setTime(bookDto.getBuyDate());
						int year = c.get(Calendar.YEAR);
						int month = c.get(Calendar.MONTH);
						LinkedHashMap dstMap = (LinkedHashMap)groupMap.get(year);
						if (dstMap == null) {
							dstMap = new LinkedHashMap();
							groupMap.put(year, dstMap);
						}
						List groupLst = (List)dstMap.get(month);
						if (groupLst == null) {
							groupLst = new ArrayList();
							dstMap.put(month, groupLst);
						}
						groupLst.add(bookDto);
					}

					if (getViewMode() == BookListActivity.ThumbnailMode.THUMBNAIL_ON
							|| getViewMode() == BookListActivity.ThumbnailMode.THUMBNAIL_OFF) {
						// 表示更新
						Iterator groupIte = groupMap.entrySet().iterator();
						while (groupIte.hasNext()) {
							Map.Entry groupParentEntry = (Map.Entry)groupIte.next();
							ShelfNode groupParent = adapter.findNode(getString(R.string.device_00012, String.valueOf(groupParentEntry.getKey())));

							LinkedHashMap groupChildMap = (LinkedHashMap)groupParentEntry.getValue();
							Iterator groupChildIte = groupChildMap.entrySet().iterator();
							while (groupChildIte.hasNext()) {
								Map.Entry groupChildEntry = (Map.Entry)groupChildIte.next();
								ShelfNode groupChild = groupParent.addChild(getString(R.string.device_00013, new Object[]{String.valueOf(groupParentEntry.getKey()), String.valueOf((Integer)groupChildEntry.getKey() + 1)}));

								List bookList = (List)groupChildEntry.getValue();
								for (SkinDetail bookDto : (List<SkinDetail>)bookList) {
									ShelfNode bookGroup = groupChild.addChild(bookDto);
									// Selection is restored from selectedBooks because the adapter
									// was reset and its nodes are new.
									bookGroup.setSelected(selectedBooks.containsKey(bookDto.skinId));
								}
							}
						}
						if (defList.size() > 0) {
							ShelfNode groupParent = adapter.findNode(getString(R.string.book_12));
							for (SkinDetail bookDto : (ArrayList<SkinDetail>)defList) {
								ShelfNode bookGroup = groupParent.addChild(bookDto);
								bookGroup.setSelected(selectedBooks.containsKey(bookDto.skinId));
							}
						}
					}
					break;
				case ORDER_BY_CAPACITY:
					// Sorts the displayed array in place, largest max-books count first, ties by
					// title.
					Arrays.sort(getDisplayedBooks(), sortComparators[SortOrder.ORDER_BY_CAPACITY.ordinal()]);

					groupMap = new LinkedHashMap();
					defList = new ArrayList();

					// 使用容量で振り分け
					for (SkinDetail bookDto : getDisplayedBooks()) {
						if (bookDto.getMaxBooks() == null) {
							defList.add(bookDto);
							continue;
						}
						// Books are grouped by exact max-books value, so groups appear in
						// descending order; books without a value go under book_12.
						int key = bookDto.getMaxBooks();
						List groupLst = (List)groupMap.get(key);
						if (groupLst == null) {
							groupLst = new ArrayList();
							groupMap.put(key, groupLst);
						}
						groupLst.add(bookDto);
					}

					if (getViewMode() == BookListActivity.ThumbnailMode.THUMBNAIL_ON
							|| getViewMode() == BookListActivity.ThumbnailMode.THUMBNAIL_OFF) {
						// 表示更新
						Iterator groupIte = groupMap.entrySet().iterator();
						while (groupIte.hasNext()) {
							Map.Entry groupEntry = (Map.Entry)groupIte.next();
							ShelfNode group = adapter.findNode(getString(R.string.device_00016, String.valueOf(groupEntry.getKey())));

							List bookList = (List)groupEntry.getValue();
							for (SkinDetail bookDto : (List<SkinDetail>)bookList) {
								ShelfNode bookGroup = group.addChild(bookDto);
								bookGroup.setSelected(selectedBooks.containsKey(bookDto.skinId));
							}
						}
						if (defList.size() > 0) {
							ShelfNode groupParent = adapter.findNode(getString(R.string.book_12));
							for (SkinDetail bookDto : (ArrayList<SkinDetail>)defList) {
								ShelfNode bookGroup = groupParent.addChild(bookDto);
								bookGroup.setSelected(selectedBooks.containsKey(bookDto.skinId));
							}
						}
					}
					break;
				case ORDER_BY_USE:
					// Same pattern as capacity, keyed on use count, with books lacking a count
					// under book_14.
					Arrays.sort(getDisplayedBooks(), sortComparators[SortOrder.ORDER_BY_USE.ordinal()]);

					groupMap = new LinkedHashMap();
					defList = new ArrayList();

					// 利用回数で振り分け
					for (SkinDetail bookDto : getDisplayedBooks()) {
						if (bookDto.getUseCount() == null) {
							defList.add(bookDto);
							continue;
						}
						int key = bookDto.getUseCount();
						List groupLst = (List)groupMap.get(key);
						if (groupLst == null) {
							groupLst = new ArrayList();
							groupMap.put(key, groupLst);
						}
						groupLst.add(bookDto);
					}

					if (getViewMode() == BookListActivity.ThumbnailMode.THUMBNAIL_ON
							|| getViewMode() == BookListActivity.ThumbnailMode.THUMBNAIL_OFF) {
						// 表示更新
						Iterator groupIte = groupMap.entrySet().iterator();
						while (groupIte.hasNext()) {
							Map.Entry groupEntry = (Map.Entry)groupIte.next();
							ShelfNode group = adapter.findNode(getString(R.string.device_00017, String.valueOf(groupEntry.getKey())));

							List bookList = (List)groupEntry.getValue();
							for (SkinDetail bookDto : (List<SkinDetail>)bookList) {
								ShelfNode bookGroup = group.addChild(bookDto);
								bookGroup.setSelected(selectedBooks.containsKey(bookDto.skinId));
							}
						}
						if (defList.size() > 0) {
							ShelfNode groupParent = adapter.findNode(getString(R.string.book_14));
							for (SkinDetail bookDto : (ArrayList<SkinDetail>)defList) {
								ShelfNode bookGroup = groupParent.addChild(bookDto);
								bookGroup.setSelected(selectedBooks.containsKey(bookDto.skinId));
							}
						}
					}
					break;
				case ORDER_BY_TITLE:

					// Title order groups by the upper-cased first character of the kana reading,
					// mapped through getSmallKanaMap when it has an entry, after addLatinRange has
					// added the Latin range.
					Arrays.sort(getDisplayedBooks(), sortComparators[SortOrder.ORDER_BY_TITLE.ordinal()]);

					BookListBase.KanaIndex c = new BookListBase.KanaIndex();
					c.addLatinRange();
					HashMap trans = c.getSmallKanaMap();

					ArrayList defMap = new ArrayList();	//かな変換出来ないインデックス用リスト
					ArrayList numMap = new ArrayList();
					groupMap = new LinkedHashMap();

					for (SkinDetail bookDto : getDisplayedBooks()) {

						// Books with no reading go straight to the list shown under book_12.
						if (EpubTextUtils.isEmpty(bookDto.getNameKana())) {
							defMap.add(bookDto);
							continue;
						}

						String key = String.valueOf(bookDto.getNameKana().substring(0, 1).toUpperCase());
						key = trans.get(key) == null ? key : (String)trans.get(key);
						LinkedHashMap dstMap = groupMap;
						List groupLst = (List)groupMap.get(key);
						if (groupLst == null) {
							groupLst = new ArrayList();
							dstMap.put(key, groupLst);
						}
						groupLst.add(bookDto);
					}

					LinkedHashMap kanaMap = new LinkedHashMap();
					LinkedHashMap alphaMap = new LinkedHashMap();

					Iterator indexIte = groupMap.entrySet().iterator();
					while (indexIte.hasNext()) {
						Map.Entry indexEntry = (Map.Entry)indexIte.next();
						// toRowKey turns each first-character key into a row label. An empty
						// result sends digits to numMap and anything else to defMap; "A-Z" goes to
						// alphaMap and every other label to kanaMap, keeping the character-level
						// groups.
						String index = c.toRowKey(String.valueOf(indexEntry.getKey()));
						if (EpubTextUtils.isEmpty(index)) {
							//対応する変換文字が見つからない場合は英数字、記号等とみなす
							if (String.valueOf(indexEntry.getKey()).matches("[0-9]")) {
								numMap.addAll((ArrayList)indexEntry.getValue());
							} else {
								defMap.addAll((ArrayList)indexEntry.getValue());
							}
						} else {
							if (index.equals("A-Z")) {
								List groupLst = (List)alphaMap.get(index);
								if (groupLst == null) {
									groupLst = new ArrayList();
									alphaMap.put(index, groupLst);
								}
								groupLst.add(indexEntry);
							} else {
								List groupLst = (List)kanaMap.get(index);
								if (groupLst == null) {
									groupLst = new ArrayList();
									kanaMap.put(index, groupLst);
								}
								groupLst.add(indexEntry);
							}
						}
					}

					// Kana rows hold a node per first character and then the books; "A-Z" does the
					// same; numbers and unmapped keys are listed flat under NUMBER_HEADING and
					// book_12.
					if (getViewMode() == BookListActivity.ThumbnailMode.THUMBNAIL_ON
							|| getViewMode() == BookListActivity.ThumbnailMode.THUMBNAIL_OFF) {
						// 表示更新
						Iterator groupIte = kanaMap.entrySet().iterator();
						while (groupIte.hasNext()) {
							Map.Entry groupEntry = (Map.Entry)groupIte.next();
							ShelfNode group = adapter.findNode(groupEntry.getKey());

							Iterator ite0 = ((List)groupEntry.getValue()).iterator();
							while (ite0.hasNext()) {
								Map.Entry titleEntry = (Map.Entry)ite0.next();
								ShelfNode titleGroup = group.addChild(titleEntry.getKey());
								for (SkinDetail bookDto : (List<SkinDetail>)titleEntry.getValue()) {
									ShelfNode bookGroup = titleGroup.addChild(bookDto);
									bookGroup.setSelected(selectedBooks.containsKey(bookDto.skinId));
								}
							}
						}

						if (alphaMap.size() > 0) {
							groupIte = alphaMap.entrySet().iterator();
							while (groupIte.hasNext()) {
								Map.Entry groupEntry = (Map.Entry)groupIte.next();
								ShelfNode group = adapter.findNode(String.valueOf(groupEntry.getKey()));

								Iterator ite0 = ((List)groupEntry.getValue()).iterator();
								while (ite0.hasNext()) {
									Map.Entry titleEntry = (Map.Entry)ite0.next();
									ShelfNode titleGroup = group.addChild(titleEntry.getKey());
									for (SkinDetail bookDto : (List<SkinDetail>)titleEntry.getValue()) {
										ShelfNode bookGroup = titleGroup.addChild(bookDto);
										bookGroup.setSelected(selectedBooks.containsKey(bookDto.skinId));
									}
								}
							}
						}

						if (numMap.size() > 0) {
							ShelfNode groupParent = adapter.findNode(AppStrings.NUMBER_HEADING);
							for (SkinDetail bookDto : (ArrayList<SkinDetail>)numMap) {
								ShelfNode bookGroup = groupParent.addChild(bookDto);
								bookGroup.setSelected(selectedBooks.containsKey(bookDto.skinId));
							}
						}

						if (defMap.size() > 0) {
							ShelfNode groupParent = adapter.findNode(getString(R.string.book_12));
							for (SkinDetail bookDto : (ArrayList<SkinDetail>)defMap) {
								ShelfNode bookGroup = groupParent.addChild(bookDto);
								bookGroup.setSelected(selectedBooks.containsKey(bookDto.skinId));
							}
						}
					}
					break;
				case ORDER_BY_SERIES:

					// Series order groups books by series name. Books with no series name are
					// listed under book_13.
					Arrays.sort(getDisplayedBooks(), sortComparators[SortOrder.ORDER_BY_SERIES.ordinal()]);

					defMap = new ArrayList();
					groupMap = new LinkedHashMap();
					HashMap seriseYomiList = new HashMap();
					// シリーズ名あり
					for (SkinDetail bookDto : getDisplayedBooks()) {

						if (!EpubTextUtils.isEmpty(bookDto.getSeriesName())) {
							// シリーズ凡例リスト作成
							String serise = bookDto.getSeriesName();
							List groupLst = (List)groupMap.get(serise);
							if (groupLst == null) {
								groupLst = new ArrayList();
								groupMap.put(serise, groupLst);
							}
							groupLst.add(bookDto);
							// The first non-empty series reading met is kept for each series.
							if (seriseYomiList.containsKey(serise) == false) {
								if (EpubTextUtils.isEmpty(bookDto.getSeriesNameKana()) == false) {
									seriseYomiList.put(serise, bookDto.getSeriesNameKana());
								}
							}
						} else {
							//シリーズ名なし
							defMap.add(bookDto);
						}
					}

					c = new BookListBase.KanaIndex();
					kanaMap = new LinkedHashMap();
					ArrayList serisesAlphaMap = new ArrayList();
					ArrayList serisesNumMap = new ArrayList();
					ArrayList serisesOtherMap = new ArrayList();
					indexIte = groupMap.entrySet().iterator();
					while (indexIte.hasNext()) {
						Map.Entry indexEntry = (Map.Entry)indexIte.next();
						// Each series is classified by the first character of its reading: a row
						// label puts it in kanaMap, otherwise it goes to the letter, digit or
						// other list; a series with no reading goes to other.
						String serise = (String)seriseYomiList.get(indexEntry.getKey());
						if (!EpubTextUtils.isEmpty(serise)) {
							String key = serise.substring(0, 1);
							String index = c.toRowKey(key);
							if (EpubTextUtils.isEmpty(index)) {
								//対応する変換文字が見つからない場合は英数字、記号等とみなす
								if (key.matches("[a-zA-Z]")) {
									serisesAlphaMap.add(indexEntry);
								} else if (key.matches("[0-9]")) {
									serisesNumMap.add(indexEntry);
								} else {
									serisesOtherMap.add(indexEntry);
								}
							} else {
								List groupLst = (List)kanaMap.get(index);
								if (groupLst == null) {
									groupLst = new ArrayList();
									kanaMap.put(index, groupLst);
								}
								groupLst.add(indexEntry);
							}
						} else {
							serisesOtherMap.add(indexEntry);
						}
					}

					// The tree is row, then series, then books; letter, digit and other series go
					// under "A-Z", NUMBER_HEADING and book_12.
					if (getViewMode() == BookListActivity.ThumbnailMode.THUMBNAIL_ON
							|| getViewMode() == BookListActivity.ThumbnailMode.THUMBNAIL_OFF) {
						// 表示更新

						{
							// ひらがな行
							Iterator groupIte = kanaMap.entrySet().iterator();
							while (groupIte.hasNext()) {
								Map.Entry groupEntry = (Map.Entry)groupIte.next();
								ShelfNode group = adapter.findNode(groupEntry.getKey());

								Iterator ite = ((List)groupEntry.getValue()).iterator();
								while (ite.hasNext()) {
									Map.Entry seriesEntry = (Map.Entry)ite.next();
									ShelfNode seriesGroup = group.addChild(seriesEntry.getKey());

									Iterator ite0 = ((List)seriesEntry.getValue()).iterator();
									while (ite0.hasNext()) {
										SkinDetail bookDto = (SkinDetail)ite0.next();
										ShelfNode bookGroup = seriesGroup.addChild(bookDto);
										bookGroup.setSelected(selectedBooks.containsKey(bookDto.skinId));
									}
								}
							}
						}

						if (serisesAlphaMap.size() > 0) {
							// 英字
							ShelfNode groupParent = adapter.findNode("A-Z");
							Iterator ite = serisesAlphaMap.iterator();
							while (ite.hasNext()) {
								Map.Entry groupEntry = (Map.Entry)ite.next();
								ShelfNode group = groupParent.addChild(groupEntry.getKey());

								Iterator ite0 = ((List)groupEntry.getValue()).iterator();
								while (ite0.hasNext()) {
									SkinDetail bookDto = (SkinDetail)ite0.next();
									ShelfNode bookGroup = group.addChild(bookDto);
									bookGroup.setSelected(selectedBooks.containsKey(bookDto.skinId));
								}
							}
						}

						if (serisesNumMap.size() > 0) {
							// 数字
							ShelfNode groupParent = adapter.findNode(AppStrings.NUMBER_HEADING);
							Iterator ite = serisesNumMap.iterator();
							while (ite.hasNext()) {
								Map.Entry groupEntry = (Map.Entry)ite.next();
								ShelfNode group = groupParent.addChild(groupEntry.getKey());

								Iterator ite0 = ((List)groupEntry.getValue()).iterator();
								while (ite0.hasNext()) {
									SkinDetail bookDto = (SkinDetail)ite0.next();
									ShelfNode bookGroup = group.addChild(bookDto);
									bookGroup.setSelected(selectedBooks.containsKey(bookDto.skinId));
								}
							}
						}

						if (serisesOtherMap.size() > 0) {
							ShelfNode groupParent = adapter.findNode(getString(R.string.book_12));
							Iterator ite = serisesOtherMap.iterator();
							while (ite.hasNext()) {
								Map.Entry groupEntry = (Map.Entry)ite.next();
								ShelfNode group = groupParent.addChild(groupEntry.getKey());

								Iterator ite0 = ((List)groupEntry.getValue()).iterator();
								while (ite0.hasNext()) {
									SkinDetail bookDto = (SkinDetail)ite0.next();
									ShelfNode bookGroup = group.addChild(bookDto);
									bookGroup.setSelected(selectedBooks.containsKey(bookDto.skinId));
								}
							}
						}

						if (defMap.size() > 0) {
							// シリーズ非設定
							ShelfNode groupParent = adapter.findNode(getString(R.string.book_13));
							for (SkinDetail bookDto : (List<SkinDetail>)defMap) {
								ShelfNode bookGroup = groupParent.addChild(bookDto);
								bookGroup.setSelected(selectedBooks.containsKey(bookDto.skinId));
							}
						}
					}
					break;
				default:
					break;
			}
			// Stored scroll entries are split on ENTRY_SEPARATOR, each as path ":" value, with
			// parseInt on the value. Example: "0", KEY_SEPARATOR, "1", ":", "120" sets scrollX 120
			// on the second child of the first top group. The item-level path is tried only when
			// the second-level node has no entry.
			String scrollXS = prefs.getString("bsdb_scrollX", null);
			KReaderLog.debug("scrollX : " + scrollXS);
			if (EpubTextUtils.isEmpty(scrollXS) == false) {
				HashMap scrollX = new HashMap();
				// 保存されたスクロール位置を復元する
				String[] scrolls = scrollXS.split(AppStrings.ENTRY_SEPARATOR);
				for (String s : scrolls) {
					String path[] = s.split(":");
					scrollX.put(path[0], Integer.parseInt(path[1]));
				}

				List<ShelfNode> topGroup = adapter.getRootNode().getChildren();
				if (topGroup != null) {
					for (int topIndex = 0; topIndex < topGroup.size(); topIndex++) {
						List<ShelfNode> subGroup = topGroup.get(topIndex).getChildren();
						if (subGroup != null) {
							for (int subIndex = 0; subIndex < subGroup.size(); subIndex++) {
								Integer scrollPoint = (Integer)scrollX.get(topIndex + AppStrings.KEY_SEPARATOR + subIndex);
								if (scrollPoint != null) {
									subGroup.get(subIndex).setScrollX(scrollPoint);
								} else {
									List<ShelfNode> itemNode = subGroup.get(subIndex).getChildren();
									if (itemNode != null) {
										for (int itemIndex = 0; itemIndex < itemNode.size(); itemIndex++) {
											scrollPoint = (Integer)scrollX.get(topIndex + AppStrings.KEY_SEPARATOR + subIndex + AppStrings.KEY_SEPARATOR + itemIndex);
											if (scrollPoint != null) {
												itemNode.get(itemIndex).setScrollX(scrollPoint);
											}
										}
									}
								}
							}
						}
					}
				}
			}
			adapter.notifyDataSetChanged();
		}
		// An empty "bsdb_expandedGroup" expands everything. The sort dialog writes "changeList"
		// there, so after a sort change the previously visible section button decides whether
		// groups open or close.
		String tmpScrollSt = prefs.getString("bsdb_expandedGroup", null);
		int tmpScrollMode = prefs.getInt("bsdb_visibleSectionButton", 0);
		if (EpubTextUtils.isEmpty(tmpScrollSt)) {
			adapter.getRootNode().setExpanded(true);
			// Capacity and use orders use the "_no_chg" button variants; the others use the plain
			// ones.
			if (newOrder == BookshelfBaseActivity.SortOrder.ORDER_BY_CAPACITY || newOrder == BookshelfBaseActivity.SortOrder.ORDER_BY_USE) {
				showSectionButton(R.id.section_exp_all_no_chg);
			} else {
				showSectionButton(R.id.section_exp_all);
			}
		} else if (tmpScrollMode == R.id.section_dec_all) {
			if (newOrder == BookshelfBaseActivity.SortOrder.ORDER_BY_CAPACITY || newOrder == BookshelfBaseActivity.SortOrder.ORDER_BY_USE) {
				adapter.getRootNode().setExpanded(false);
				adapter.getRootNode().setExpanded(false);
				showSectionButton(R.id.section_dec_all_no_chg);
			} else {
				// 子階層も含めて格納
				ShelfNode root = adapter.getRootNode();
				root.setExpanded(false);
				root.setExpanded(false);
				List<ShelfNode> subNodes = root.getChildren();
				if (subNodes != null) {
					for (ShelfNode child : subNodes) {
						child.setExpanded(false);
					}
				}
				showSectionButton(R.id.section_dec_all);
			}
		} else if (tmpScrollMode == R.id.section_exp_all || tmpScrollMode == R.id.section_exp_all_no_chg) {
			// 展開
			adapter.getRootNode().setExpanded(true);
			if (newOrder == BookshelfBaseActivity.SortOrder.ORDER_BY_CAPACITY || newOrder == BookshelfBaseActivity.SortOrder.ORDER_BY_USE) {
				showSectionButton(R.id.section_exp_all_no_chg);
			} else {
				showSectionButton(R.id.section_exp_all);
			}
		} else {
			// 格納
			adapter.getRootNode().setExpanded(false);
			adapter.getRootNode().setExpanded(false);
			if (newOrder == BookshelfBaseActivity.SortOrder.ORDER_BY_CAPACITY || newOrder == BookshelfBaseActivity.SortOrder.ORDER_BY_USE) {
				showSectionButton(R.id.section_dec_all_no_chg);
			} else {
				showSectionButton(R.id.section_dec_top);
			}
		}

		// Both keys are reset after use, so a stored expansion state is applied only once;
		// putString with null removes the key.
		SharedPreferences.Editor edit = prefs.edit();
		edit.putString("bsdb_expandedGroup", null);
		edit.putInt("bsdb_visibleSectionButton", 0);
		edit.apply();
	}
    private DatabaseHelper dbHelper;
    protected static boolean initialLoading;
    private Dialog loadingDialog;
    public Dialog alertDialog;

    @Override
    protected BookshelfStore2 createMenuModel() {
        return this.getCacheDao();
    }

    @Override
    protected void onDataReady() {
    }

    @Override
    protected void onStartupComplete() {
    }

    protected void runLoadTask() {
        // Unlike loadBooks this uses execute(), not the thread pool, and passes an extra true to
        // the task.
        new UpdateSkinsTask(this.bookCatalog, this, true).execute(new Void[0]);
    }

    protected void initializeFilter() {
        // なにもしない
    }

    protected List getItemList() {
        // The map list consulted by collectCheckedKeys outside the supported modes; setUpListView
        // replaces it with an empty list.
        return this.groupList;
    }

    protected BookDatabase getCacheDao() {
        return bookDatabase;
    }

    /**
     * 選ばれているカテゴリアイテムを設定する.
     *
     * @param title カテゴリの表題
     */
    protected void setCurrentSection(String title) {
        this.currentGroup = title;
    }

    protected String getCurrentSection() {
        return this.currentGroup;
    }

    /** 選択した本の一覧 */
    public LinkedHashMap getCachedItems() {
        // Returns the live selection map itself.
        return this.selectedBooks;
    }

    /**
     * 結果をListViewに反映させる.
     */
    protected void refreshAdapter() {
        if (!isSupportedMode()) {
            return;
        }
        if (this.adapter == null) {
            return;
        }
        this.adapter.notifyDataSetChanged();
    }

    @Override
    public boolean isEditing() {
        int visibility = findViewById(R.id.upper_bar).getVisibility();
        return visibility == View.GONE;
    }

    @Override
    public boolean isReadOnly() {
        if (!hasSearchText() && !isSortDescending()) {
            return BookDownloadManager.hasUnfinishedBooks();
        }
        return false;
    }

    @Override
    public boolean isOffline() {
        return false;
    }

    public boolean hasSearchText() {
        return !EpubTextUtils.isNullOrEmpty(this.searchText);
    }

    /**
     * True whenever a radio button other than id 2131297186 is checked, including when none is
     * checked (-1).
     */
    public boolean isSortDescending() {
        int checkedId = this.filterGroup.getCheckedRadioButtonId();
        return checkedId != 2131297186;
    }

    @Override
    public void refresh() {
        setButtonsEnabled(false);
    }

    public void showSelectionBar() {
        setButtonsEnabled(true);
    }

    protected void refreshListAndLayout(final boolean firstLoad) {
        // Skipped while the activity is restarting. The work is posted so it runs after the
        // current message, when the list views exist.
        if (mRestarting) {
            return;
        }

        new Handler().post(new Runnable() {
            @Override
            public void run() {
                // With firstLoad the list is set up first, so a new adapter is made even when the
                // mode check below then returns early.
                if (firstLoad) {
                    // setUpListView runs before the mode and adapter checks, so it still runs
                    // when the list is not refreshed.
                    setUpListView();
                }

                if (!isSupportedMode()) {
                    return;
                }
                if (adapter == null) {
                    return;
                }
                adapter.notifyDataSetChanged();
                ListView listView =
                        ((PullToRefreshListView) findViewById(R.id.skin_list)).getRefreshableView();
                listView.invalidateViews();
                ((PullToRefreshListView) findViewById(R.id.skin_list)).x();

                // Only the first load also resets the upper bar and redraws the lower bar wrapper.
                if (firstLoad) {
                    setUpperBarOffset(0);
                    invalidateTree((LinearLayout) findViewById(R.id.lower_bar_wrapper));
                }
            }
        });
    }

    /**
     * Like refreshListAndLayout(true) without the bar reset: always rebuilds the list with a new
     * adapter.
     */
    public void refreshList() {
        if (mRestarting) {
            return;
        }

        new Handler().post(new Runnable() {
            @Override
            public void run() {
                setUpListView();

                if (!isSupportedMode()) {
                    return;
                }
                if (adapter == null) {
                    return;
                }
                adapter.notifyDataSetChanged();
                ListView listView =
                        ((PullToRefreshListView) findViewById(R.id.skin_list)).getRefreshableView();
                listView.invalidateViews();
                ((PullToRefreshListView) findViewById(R.id.skin_list)).x();

            }
        });
    }

    protected BookshelfAdapter5 getAdapter() {
        return adapter;
    }

    /**
     * Built-in designs are never added. If the id is already selected, put still replaces the
     * stored entry with this one and keeps its place in the order, but the call returns false. The
     * selection bar is shown only when the count goes from 0 to 1.
     */
    public boolean addItem(SkinDao2.SkinDetail book) {
        if (book.internal == 1) {
            return false;
        }
        Object prevValue = this.selectedBooks.put(book.getSkinId(), book);
        if (prevValue != null) {
            return false;
        }

        int selectCount = this.selectedBooks.size();
        if (selectCount == 1) {
            showSelectionBar();
        }
        return true;
    }

    /**
     * Both lookups read allBooks2; a SkinDetail is also a SkinRecord, so either cast works on the
     * same entry.
     */
    protected SkinDao2.SkinDetail getSectionEntry(String skinId) {
        return (SkinDao2.SkinDetail) this.allBooks2.get(skinId);
    }

    protected SkinDao2.SkinRecord getItemEntry(String skinId) {
        return (SkinDao2.SkinRecord) this.allBooks2.get(skinId);
    }

    /**
     * A blank version falls back to 1. Trial mode and the pending URL are set on
     * ApplicationStatus, and SkinApplyCallback receives the downloader, the record and the
     * caller's callback.
     */
    protected void openItem(String fileName, final ItemCallback callback) {
        // APIのversion_codeが未設定の場合は1とする
        final SkinDao2.SkinRecord b = getItemEntry(fileName);
        int versionCode = EpubTextUtils.isNullOrEmpty(b.fileVersion) ? 1
                : Integer.parseInt(b.fileVersion);

        ApplicationStatus status = (ApplicationStatus) getApplication();
        status.setTrialMode(true);
        status.setPendingUrl(getClass().getSimpleName());

        BookDownloader searcher = BookDownloader.ofBook(this, b.skinId, versionCode);

        searcher.setEventListener(
                new SkinApplyCallback(this, status, fileName, callback, searcher, b));
    }

    protected void callSuperOnStart() {
        super.onStart();
    }

    /**
     * Thumbnail mode and a refresh happen on every call; the rest runs only once while
     * initialLoading is true. If the shown shelf no longer exists the screen closes with result
     * 9999 and "userChanged" true.
     */
    protected void reloadBookshelf() {
        restoreThumbnailVisibility();
        refreshListAndLayout(false);
        if (!initialLoading) {
            return;
        }
        initialLoading = false;
        // The database is reopened only if it is missing; the DAOs are then rebuilt on the new
        // connection.
        if (database == null) {
            dbHelper = new DatabaseHelper(getApplicationContext());
            database = dbHelper.getWritableDatabase();
            bookCatalog = new SkinDao2(database);
            bookStore = new BookshelfDao2(database);
        }
        // 表示中の本棚が存在しなければ、ユーザが変わったものとして画面を閉じる
        if (!NO_ID.equals(bookshelfId) && !bookStore.exists(Long.parseLong(bookshelfId))) {
            Intent intent = new Intent();
            intent.putExtra("userChanged", true);
            setResult(9999, intent);
            finish();
            return;
        }
        new UpdateSkinsTask(this.bookCatalog, this).execute(new Void[0]);
    }

    /**
     * Missing preference counts as thumbnails on.
     */
    protected void restoreThumbnailVisibility() {
        boolean isVisibleThumbnail = getSharedPreferences(this.getPackageName(), Context.MODE_PRIVATE)
                .getBoolean("BookshelfDesignBaseActivity.isVisibleThumbnail", true);
        if (isVisibleThumbnail) {
            findViewById(R.id.mode_thumbnail_off).setVisibility(View.GONE);
            findViewById(R.id.mode_thumbnail_on).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.mode_thumbnail_off).setVisibility(View.VISIBLE);
            findViewById(R.id.mode_thumbnail_on).setVisibility(View.GONE);
        }
    }

    /**
     * Expands the whole tree and jumps to the top. Capacity, use and unsupported modes show button
     * 2131296264, the other orders 2131296560.
     */
    public void onAllSectionOpenButtonClicked(View v) {
        if (isSupportedMode()) {
            adapter.getRootNode().setExpandedRecursive(true);
            adapter.notifyDataSetChanged();
            ((PullToRefreshListView) findViewById(R.id.skin_list)).getRefreshableView()
                    .setSelection(0);
        }
        if (sortOrder == SortOrder.ORDER_BY_CAPACITY) {
            showSectionButton(2131296264);
        } else if (sortOrder == SortOrder.ORDER_BY_USE) {
            showSectionButton(2131296264);
        } else if (!isSupportedMode()) {
            showSectionButton(2131296264);
        } else {
            showSectionButton(2131296560);
        }
    }

    /**
     * Collapses the whole tree; capacity, use and unsupported modes show button 2131296266, the
     * others 2131296267.
     */
    public void onAllSectionCloseButtonClicked(View v) {
        if (isSupportedMode()) {
            adapter.getRootNode().setExpandedRecursive(false);
            adapter.getRootNode().setExpandedRecursive(false);
            adapter.notifyDataSetChanged();
        }
        if (sortOrder == SortOrder.ORDER_BY_CAPACITY) {
            showSectionButton(2131296266);
        } else if (sortOrder == SortOrder.ORDER_BY_USE) {
            showSectionButton(2131296266);
        } else if (!isSupportedMode()) {
            showSectionButton(2131296266);
        } else {
            showSectionButton(2131296267);
        }
    }

    /**
     * Marks every node selected without changing selectedBooks, then swaps the select-all button
     * for deselect-all.
     */
    public void onAllSelectButtonClicked(View v) {
        if (isSupportedMode()) {
            adapter.getRootNode().setSelectedRecursive(true);
            adapter.notifyDataSetChanged();
        }
        findViewById(R.id.all_select_button).setVisibility(View.GONE);
        findViewById(R.id.all_deselect_button).setVisibility(View.VISIBLE);
    }

    public void onAllDeselectButtonClicked(View v) {
        if (isSupportedMode()) {
            adapter.getRootNode().setSelectedRecursive(false);
            adapter.notifyDataSetChanged();
        }
        findViewById(R.id.all_select_button).setVisibility(View.VISIBLE);
        findViewById(R.id.all_deselect_button).setVisibility(View.GONE);
    }

    public interface ItemCallback {
        void onResult(String code);
    }

    @Override
    public BookListActivity.ThumbnailMode getViewMode() {
        int visibility = findViewById(R.id.mode_thumbnail_on).getVisibility();
        if (visibility == View.VISIBLE) {
            return BookListActivity.ThumbnailMode.THUMBNAIL_ON;
        } else {
            return BookListActivity.ThumbnailMode.THUMBNAIL_OFF;
        }
    }

    public void dismissLoadingDialog() {
        if (loadingDialog == null) {
            return;
        }

        if (loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    /**
     * One WaitDialog is made lazily and reused; it cannot be cancelled, so it stays until
     * dismissLoadingDialog.
     */
    public void showLoadingDialog() {
        if (loadingDialog != null) {
            loadingDialog.show();
            return;
        }
        loadingDialog = new WaitDialog(this);
        loadingDialog.setCancelable(false);
        loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
            }

        });
        loadingDialog.show();
    }

    @Override
    public void showNotificationPrompt() {
        if (alertDialog == null) {
            alertDialog =
                    new AlertDialog.Builder(this).setTitle(R.string.prompt_up_to_date_title)
                            .setMessage(R.string.prompt_up_to_date_message).setPositiveButton(
                                    R.string.button_log_in,
                                    new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            AppInitializer.startLoginActivity(
                                                    BookshelfBaseActivity.this);
                                        }
                                    }).setNegativeButton(R.string.button_cancel, null).create();
        }
        if (!alertDialog.isShowing()) {
            alertDialog.show();
        }
    }
    /**
     * String resource codes of the orders the sort dialog offers; onCreate fills it with buy time,
     * title and series only.
     */
    static List cachedBooks;

    private String savedGroup;

    private UpdateSkinsTask loadTask;

    /**
     * The dialog lists the labels from cachedBooks, checks the entry for the current order, and on
     * a click closes search, resets saved state and rebuilds the list in the chosen order.
     */
    public void onChangeSortOrderClicked(View v)
    {
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View viewLayout = inflater.inflate(R.layout.changesortorder_dialog, null);
        final ListView list = (ListView) viewLayout.findViewById(R.id.sortlist);

        AlertDialog.Builder bld = new AlertDialog.Builder(this);
        bld.setCustomTitle(makeSectionTextView(R.string.str_sort_dialog_title));
        bld.setView(viewLayout);
        final AlertDialog dialog = bld.create();

        final String packageName = getPackageName();
        final SharedPreferences prefs = getSharedPreferences(packageName, Context.MODE_PRIVATE);

        final ArrayAdapter arrayAdapter = new CheckmarkArrayAdapter(getApplicationContext(),
                R.layout.sortlist_item);
        for (Object code : cachedBooks) {
            arrayAdapter.add(getString((Integer) code));
        }
        list.setAdapter(arrayAdapter);
        list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        // The current order's label is compared with each code's label; the first match is
        // checked, and with no match nothing is checked.
        String currentLabel = sortOrder.toString();
        int position = 0;
        for (Object code : cachedBooks) {
            String label = SortOrder.labelForCode((Integer) code);
            if (label != null && currentLabel.equals(SortOrder.labelForCode((Integer) code))) {
                list.setItemChecked(position, true);
                break;
            }
            position++;
        }

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView parent, View view, int position, long id)
            {
                resetSearchView();

                clearRefreshLabels();
                hideUpperBar();

                // The clicked code is turned into a label and then into an order, so a code
                // without a label gives buy-time order.
                SortOrder clickedSortOrder = SortOrder.fromLabel(SortOrder
                        .labelForCode((Integer) cachedBooks.get(position)));
                setUpperBarOffset(0);
                clearSavedState(BookshelfBaseActivity.this);

                SharedPreferences.Editor editor = prefs.edit();
                // Written after clearSavedState so they survive it; "changeList" tells
                // applySortMode to keep the expand or collapse state of the current section
                // button.
                editor.putInt("bsdb_visibleSectionButton", findVisibleViewId());
                editor.putString("bsdb_expandedGroup", "changeList");
                editor.apply();
                applySortMode(clickedSortOrder);

                PullToRefreshListView pullListView = (PullToRefreshListView) findViewById(R.id.skin_list);

                // From now on a pull reloads the skins instead of only disabling the nav buttons.
                pullListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {
                    @Override
                    public void onRefresh(PullToRefreshBase refreshView)
                    {
                        loadBooks();
                    }
                });

                dialog.dismiss();
            }

        });

        dialog.show();
    }

    /**
     * The skin id is read from name_label in the row two parents up. A skin still used by some
     * shelves only gets an information dialog listing the names; an unused one gets a confirmation
     * that deletes its files and marks it deleted.
     */
    public void onClickDeleteBookshelfButton(View view)
    {
        View header = (View) view.getParent().getParent();
        TextView title = (TextView) header.findViewById(R.id.name_label);
        final String skinId = title.getText().toString();

        String[] books = bookStore.getNamesBySkin(skinId);
        int bookCount = books.length;

        if (bookCount > 0) {
            LayoutInflater inflate = getLayoutInflater();

            View dialogView = inflate.inflate(R.layout.remove_bookshelf_confirmation_dialog, null);
            final ListView list = (ListView) dialogView.findViewById(R.id.booklist);
            list.setAdapter(new ArrayAdapter(this, R.layout.remove_bookshelf_confirmation_item,
                    books) {
                @Override
                public boolean isEnabled(int position)
                {
                    return false;
                }
            });

            android.app.AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.str_delete_confirm_message);
            builder.setPositiveButton(R.string.str_dialog_close, null);
            builder.setView(dialogView);
            final Dialog dialog = builder.create();

            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog)
                {
                    // Layout Adjustment.
                    int maxHeight = (int) (150 * getResources().getDisplayMetrics().density);
                    int height = list.getHeight();
                    if (height > maxHeight) {
                        ViewGroup.LayoutParams params = list.getLayoutParams();
                        params.height = maxHeight;
                        list.setLayoutParams(params);
                    }
                }
            });

            dialog.show();
        } else {
            AlertDialog.Builder bld = new AlertDialog.Builder(this);
            bld.setTitle(R.string.title_dialog_delete_bookshelf_general);
            bld.setMessage(R.string.message_dialog_delete_bookshelf_general);
            bld.setNegativeButton(R.string.str_button_cancel, null);
            bld.setPositiveButton(R.string.str_dialog_close, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    View bookShelfDesignList = (View) view.getParent().getParent();
                    View progressLayoutToken = bookShelfDesignList
                            .findViewById(R.id.progress_layout_token);
                    // A visible progress token first puts savedGroup back into currentGroup; both
                    // cases then delete the files and mark the skin deleted.
                    switch (progressLayoutToken.getVisibility()) {
                        case View.VISIBLE:
                            currentGroup = savedGroup;
                            // fall through
                        default:
                            BookshelfSkin.deleteSkinFiles(skinId, BookshelfBaseActivity.this);
                            bookCatalog.markDeleted(skinId);
                    }
                }
            }).show();
        }
    }

    public abstract void onClickSkinRow(View skinRow);

    /**
     * The row's tag text holds an index, and the node is the root child one past it. Group rows
     * toggle expansion when they have children; rows with a visible delete button open the skin
     * outside edit mode and toggle their checkbox in edit mode.
     */
    public void onClickTreeItem(View v)
    {
        TextView tag = (TextView) v.findViewById(R.id.tag_treeitem);
        BookshelfAdapter5.ShelfNode node = this.adapter.getRootNode()
                .getChildAt(Integer.parseInt(tag.getText().toString()) + 1);

        int visibilityButtonGroup = v.findViewById(R.id.button_group).getVisibility();
        if (visibilityButtonGroup == View.VISIBLE) {
            if (node.getChildren() == null) {
                return;
            }
            node.setExpanded(!node.isExpanded());
            this.adapter.notifyDataSetChanged();
            return;
        }

        int visibility_delete_button = v.findViewById(R.id.btn_delete).getVisibility();
        if (visibility_delete_button != View.VISIBLE) {
            return;
        }

        boolean isEditing = isEditing();
        if (!isEditing) {
            onClickSkinRow(v);
            return;
        }

        CompoundButton checkTrue = (CheckBox) v.findViewById(R.id.chk);
        checkTrue.setChecked(!checkTrue.isChecked());
        this.adapter.notifyDataSetChanged();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // The steps below run in order: header views, search and DAOs must exist before the
        // listeners and the first load use them.
        super.onCreate(savedInstanceState);

        this.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        sortOrder = getDefaultSortOrder();

        selectedBooks = new LinkedHashMap();
        cachedBooks = new ArrayList();

        cachedBooks.add(SortOrder.ORDER_BY_BUY_TIME.getCode());
        cachedBooks.add(SortOrder.ORDER_BY_TITLE.getCode());
        cachedBooks.add(SortOrder.ORDER_BY_SERIES.getCode());

        ViewGroup refreshableView;
        PullToRefreshListView pullListView = (PullToRefreshListView) findViewById(R.id.skin_list);
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // refreshview for skin_list
        refreshableView = (ViewGroup) pullListView.getRefreshableView();
        // Inflated with the inner list as parent so its layout params fit, but not attached; it is
        // added as a list header further down.
        emptyView = inflater.inflate(R.layout.skin_list_empty_view, refreshableView, false);

        ListView contentList = pullListView.getRefreshableView();

        /**
         * touch event of the search overlay
         */
        findViewById(R.id.search_overlay).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                // Restore the applied keyword.
                searchInput.setText(appliedKeyword);
                // Touching the overlay discards unsubmitted text by restoring the applied keyword,
                // then closes the search area.
                searchText = appliedKeyword;

                refreshAdapter();

                // hide search bar.
                resetSearchView();

                // Returning false lets the touch continue to the views below.
                return false;
            }
        });

        // Search.
        searchInput = (EditText) findViewById(R.id.search_text);
        // searchInput must be assigned first, because initSearchBox adds its listeners to that
        // field.
        initSearchBox(searchInput);

        // add header to list view
        contentList.addHeaderView(emptyView);

        if (savedInstanceState != null && savedInstanceState.containsKey("BookShelfDesignListActivity.orderBy")) {
            sortOrder = SortOrder.fromLabel(getOrderByFromBundle(savedInstanceState));
        } else {
            SharedPreferences prefs = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
            // Without a saved bundle the order comes from preferences, and an unknown label gives
            // buy-time order.
            sortOrder = SortOrder.fromLabel(loadOrderByPreference(prefs));
        }

        dbHelper = new DatabaseHelper(getApplicationContext());
        database = dbHelper.getWritableDatabase();
        bookStore = new BookshelfDao2(database);
        bookCatalog = new SkinDao2(database);
        bookDatabase = new BookDatabase(this, database);
        coverDao = new CoverDao(database);

        // find view for search view
        searchBar = findViewById(R.id.layout_search_bar_container);
        // find view for lower view
        lowerBar = findViewById(R.id.layout_lower_bar);
        // Initializing refresh mode as reset.
        refreshMode = PullToRefreshBase.State.RESET;

        PullToRefreshListView listview = (PullToRefreshListView) findViewById(R.id.skin_list);
        listview.getLoadingLayoutProxy().setLoadingDrawable(null);

        // arrowIcon in emptyview
        arrowIcon = (ImageView) emptyView.findViewById(R.id.skin_list_emptyview_arrow);
        // The arrow, text and spinner live in the header view; setupSpinnerImage, setRefreshState
        // and onListScrolled all use these fields.
        emptyText = (TextView) emptyView.findViewById(R.id.skin_list_emptyview_text);
        progressBar = (ProgressBar) emptyView.findViewById(R.id.skin_list_empty_view_progress);

        initListView();
        setupScrollListeners();
        setupPullToRefresh();
        setupClickListeners();
        initAnimations();
        setupSpinnerImage();

        initialLoading = false;
        // Replaces the always-hidden keyboard mode set at the start.
        this.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        clearSavedState(this);

        // The first shelf id becomes bookshelfId, which reloadBookshelf and returnBookshelfResult
        // use.
        String firstBuyDateId = String.valueOf(bookStore.getFirstId());
        setSortTitle(firstBuyDateId);
        loadTask = new UpdateSkinsTask(bookCatalog, this);
        loadTask.executeOnThreadPool(new Void[0]);
    }

    @Override
    protected void onDestroy()
    {
        if (database != null) {
            database.close();
        }
        super.onDestroy();
    }

    public void onFinishClicked(View view)
    {
        String editText = ((TextView) findViewById(R.id.edittext_good)).getText().toString();
        boolean nullOrEmpty = EpubTextUtils.isNullOrEmpty(editText);

        // An empty name shows an alert and leaves the screen open.
        if (nullOrEmpty) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.str_dialog_title_bookshell_message);
            builder.setMessage(R.string.str_dialog_message_bookshell_message);
            builder.setPositiveButton(R.string.str_dialog_close, null);
            builder.show();
            return;
        }

        String newBookshelfName;
        newBookshelfName = ((TextView) findViewById(R.id.edittext_good)).getText().toString();

        ApplicationStatus status = (ApplicationStatus) getApplication();
        status.markDirty();

        returnBookshelfResult(newBookshelfName);
    }

    /**
     * The version check runs on the thread pool; its callbacks choose the downloads or show why
     * none start, and each early exit resets actionInProgress.
     */
    public void onMultiDownloadButton(View view)
    {
        // Reentrancy check
        if (actionInProgress) {
            return;
        }
        actionInProgress = true;

        // Performing the minimum version check.
        new MinimumVersionCheckTask(getApplicationContext(), new MinimumVersionCheckTask.ResultCallback() {
            @Override
            public void onFailure()
            {
                MinimumVersionCheckTask.showUpdateDialog(BookshelfBaseActivity.this);
                actionInProgress = false;
            }

            @Override
            public void onSuccess()
            {
                LinkedHashMap targetList = new LinkedHashMap();
                Collection valueCol = selectedBooks.values();
                int count = 0;

                for (Iterator i = valueCol.iterator(); i.hasNext();) {
                    // Only designs without a cached copy of their downloaded version and with a
                    // licence unit URL are downloaded.
                    SkinDao2.SkinRecord skin = (SkinDao2.SkinDetail) i.next();
                    String skinId = skin.skinId;

                    // continue if cache exists.
                    if (BookshelfSkin.isSkinCached(
                            getApplicationContext(),
                            skinId,
                            getItemEntry(skinId).downloadedVersion)) {
                        continue;
                    }

                    String licenseUnitUrl = getItemEntry(skinId).licenseUnitUrl;
                    if (licenseUnitUrl != null) {
                        targetList.put(skin.skinId, skin);
                        count++;
                    }
                }

                if (count == 0) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(BookshelfBaseActivity.this);
                    builder.setTitle(R.string.str_dialog_title_download_bookshelf_message);
                    builder.setMessage(R.string.str_dialog_message_no_bookstore_tobe_download);
                    builder.setPositiveButton(R.string.str_dialog_close, null);
                    builder.show();
                    actionInProgress = false;
                    return;
                }

                boolean hasToken = new TokenStore(BookshelfBaseActivity.this).hasToken();
                if (!hasToken) {
                    showNotificationPrompt();
                    actionInProgress = false;
                    return;
                }

                final Context context = BookshelfBaseActivity.this;
                Notifier.show(context, context.getText(R.string.notify_multidownload_title),
                        getClass().getName(), context.getText(R.string.notify_multidownload_text));

                // Unfinished downloads block a new batch and show a simple dialog instead.
                boolean checkFreeSpace = BookDownloadManager.hasUnfinishedBooks();

                if (checkFreeSpace) {
                    DialogUtils.showSimple(BookshelfBaseActivity.this);
                    actionInProgress = false;
                    return;
                }

                // Disable multi-download button.
                findViewById(R.id.multi_download_button).setEnabled(false);

                // Perform multi-download.
                List<SkinDao2.SkinRecord> booksToDownload = new ArrayList<SkinDao2.SkinRecord>();
                booksToDownload.addAll(targetList.values());
                int size = booksToDownload.size();
                if (size == 0) {
                    actionInProgress = false;
                    findViewById(R.id.multi_download_button).setEnabled(true);
                    return;
                }

                // Fire download event.
                syncBooks(booksToDownload);

                // Enable button again.
                findViewById(R.id.multi_download_button).setEnabled(true);
            }
        }).executeOnThreadPool(new Void[0]);
    }

        /**
         * Stores the value as bookshelfId; onCreate passes the first shelf id.
         */
        protected void setSortTitle(String title)
        {
            bookshelfId = title;

        }

        protected SkinDao2.SkinDetail[] getDisplayedBooks()
        {
            // Search text or a non-first filter selects the filtered array; otherwise every book
            // is shown.
            return hasSearchText() || isSortDescending() ? visibleBooks : allBooks;
        }

        /**
         * Clears the selection and, when the list section is showing, shows the grid section in
         * its place.
         */
        public void switchToList()
        {
            selectedBooks.clear();

            View listView = findViewById(R.id.list_section);
            if(listView.getVisibility() == listView.VISIBLE)
            {
                findViewById(R.id.grid_section).setVisibility(View.VISIBLE);
                findViewById(R.id.list_section).setVisibility(View.GONE);
            }
        }


        /**
         * Each order's label is its toString and the value stored under "bsdb_orderBy"; its code
         * is a string resource id. Declaration order matters: ordinals index sortComparators and
         * isSupportedMode's cases 0 to 4.
         */
        public enum SortOrder
        {
            ORDER_BY_BUY_TIME("購入日順", 2131755169),
            ORDER_BY_CAPACITY("冊数順", 2131755170),
            ORDER_BY_USE("利用数順",2131755173),
            ORDER_BY_TITLE("タイトル順", 2131755172),
            ORDER_BY_SERIES("シリーズ順", 2131755171);

            private final String label;
            private final int code;

            private SortOrder(String labelText, int codeValue)
            {
                label = labelText;
                code = codeValue;
            }

            /**
             * Matches on the label; anything else, null included, gives ORDER_BY_BUY_TIME.
             */
            public static SortOrder fromLabel(String labelText)
            {
                SortOrder as[] = values();
                int i = as.length;
                for(int j = 0; j < i; j++)
                {
                    SortOrder sortOrder = as[j];
                    if(!sortOrder.toString().equals(labelText))
                        continue;
                    return sortOrder;
                }

                return ORDER_BY_BUY_TIME;
            }

            /**
             * Returns null for a code that no order has.
             */
            public static String labelForCode(int code)
            {
                SortOrder as[] = values();
                int i = as.length;
                for(int j = 0; j < i; j++)
                {
                    SortOrder sortOrder = as[j];
                    if(code != sortOrder.getCode())
                        continue;
                    return sortOrder.toString();
                }

                return null;
            }

            public int getCode()
            {
                return code;
            }

            public String toString()
            {
                return label;
            }
        }

        // Orders by series name, then series index, then priority; missing values sort first.
        private class SeriesComparator
            implements Comparator
        {

            public int compareBySeries(SkinDao2.SkinDetail left, SkinDao2.SkinDetail right)
            {
                // Series names are compared upper-cased; a book with no series sorts before one
                // with a series.
                String leftSeriesName = left.getSeriesName() != null ? left.getSeriesName().toUpperCase() : null;
                String rightSeriesName = right.getSeriesName() != null ? right.getSeriesName().toUpperCase() : null;
                if(leftSeriesName != null && rightSeriesName != null)
                {
                    int sp = leftSeriesName.compareTo(rightSeriesName);
                    if(sp != 0)
                        return leftSeriesName.compareTo(rightSeriesName);
                    Integer leftSeriesIndex = left.getSeriesId();
                    Integer rightSeriesIndex = right.getSeriesId();
                    if(leftSeriesIndex != null && rightSeriesIndex != null)
                    {
                        int ip = leftSeriesIndex.compareTo(rightSeriesIndex);
                        if(ip != 0)
                            return leftSeriesIndex.compareTo(rightSeriesIndex);
                        Double leftPriority = left.getScore();
                        Double rightPriority = right.getScore();
                        if(leftPriority != null && rightPriority != null)
                        {
                            int pp = leftPriority.compareTo(rightPriority);
                            if(pp != 0)
                                return leftPriority.compareTo(rightPriority);
                            else
                                return sortComparators[SortOrder.ORDER_BY_TITLE.ordinal()].compare(left, right);
                        }
                        if(leftPriority == null && rightPriority == null)
                            return sortComparators[SortOrder.ORDER_BY_TITLE.ordinal()].compare(left, right);
                        if(leftPriority == null)
                            return -1;
                        else
                            return 1;
                    }
                    if(leftSeriesIndex == null && rightSeriesIndex == null)
                        return sortComparators[SortOrder.ORDER_BY_TITLE.ordinal()].compare(left, right);
                    if(leftSeriesIndex == null)
                        return -1;
                    else
                        return 1;
                }
                if(leftSeriesName == null && rightSeriesName == null)
                    return sortComparators[SortOrder.ORDER_BY_TITLE.ordinal()].compare(left, right);
                if(leftSeriesName == null)
                    return -1;
                else
                    return 1;
            }

            public int compare(Object obj, Object obj1)
            {
                return compareBySeries((SkinDao2.SkinDetail)obj, (SkinDao2.SkinDetail)obj1);
            }

            private SeriesComparator()
            {
            }
        }

        /**
         * Wraps prepared TextViews; getView copies their text, colours, left padding and typeface
         * into a recycled list_header row, so the prepared views are never attached themselves.
         */
        class TextViewAdapter extends BaseAdapter {
            private TextView views[];

            public TextView getTextView(int i)
            {
                return views[i];
            }

            public TextViewAdapter(TextView atextview[])
            {
                views = atextview;
            }

            public int getCount()
            {
                return views.length;
            }

            public Object getItem(int i)
            {
                return getTextView(i);
            }

            public long getItemId(int i)
            {
                return (long)i;
            }

            public View getView(int i, View convertView, ViewGroup viewgroup)
            {
                View view = convertView;
                if(view == null)
                    view = getLayoutInflater().inflate(R.layout.list_header, null);
                TextView textview = getTextView(i);
                if(textview == null)
                    return view;
                TextView textview2 = (TextView)view.findViewById(R.id.header);
                textview2.setText(textview.getText());
                textview2.setTextColor(textview.getTextColors());
                textview2.setPadding(textview.getPaddingLeft(), 0, 0, 0);
                textview2.setTypeface(textview.getTypeface());
                return view;
            }
        }


        // Larger values first; missing values sort first.
        private class CapacityComparator
            implements Comparator
        {

            public int compare(Object obj, Object obj1)
            {
                return compareByCapacity((SkinDao2.SkinDetail)obj, (SkinDao2.SkinDetail)obj1);
            }

            public int compareByCapacity(SkinDao2.SkinDetail left, SkinDao2.SkinDetail right)
            {
                Integer leftMaxbooks = left.getMaxBooks();
                if(leftMaxbooks == null && right.getMaxBooks() == null)
                    return sortComparators[SortOrder.ORDER_BY_TITLE.ordinal()].compare(left, right);
                if(left.getMaxBooks() == null)
                    return -1;
                Integer rightMaxBooks = right.getMaxBooks();
                if(rightMaxBooks == null)
                    return 1;
                // Comparing right to left gives descending order. Example: 5 against 3 calls
                // 3.compareTo(5), which is negative, so 5 comes first.
                int cp = right.getMaxBooks().compareTo(left.getMaxBooks());
                if(cp != 0)
                    return cp;
                else
                    return sortComparators[SortOrder.ORDER_BY_TITLE.ordinal()].compare(left, right);
            }

            private CapacityComparator()
            {
            }
        }


        // Larger values first; missing values sort first.
        private class UseCountComparator
                implements Comparator
        {

            public int compare(Object obj, Object obj1)
            {
                return compareByUseCount((SkinDao2.SkinDetail)obj, (SkinDao2.SkinDetail)obj1);
            }

            public int compareByUseCount(SkinDao2.SkinDetail left, SkinDao2.SkinDetail right)
            {
                Integer leftMaxbooks = left.getUseCount();
                if(leftMaxbooks == null && right.getUseCount() == null)
                    return sortComparators[SortOrder.ORDER_BY_TITLE.ordinal()].compare(left, right);
                if(left.getUseCount() == null)
                    return -1;
                Integer rightMaxBooks = right.getUseCount();
                if(rightMaxBooks == null)
                    return 1;
                // Right to left again, so higher use counts come first; equal counts fall back to
                // title.
                int cp = right.getUseCount().compareTo(left.getUseCount());
                if(cp != 0)
                    return cp;
                else
                    return sortComparators[SortOrder.ORDER_BY_TITLE.ordinal()].compare(left, right);
            }

            private UseCountComparator()
            {
            }
        }

        // Newest first; missing dates sort first.
        private class DateComparator
            implements Comparator
        {

            public int compare(Object obj, Object obj1)
            {
                return compareByDate((SkinDao2.SkinDetail)obj, (SkinDao2.SkinDetail)obj1);
            }

            public int compareByDate(SkinDao2.SkinDetail left, SkinDao2.SkinDetail right)
            {
                Date leftCreatedAt = left.getBuyDate();
                if(leftCreatedAt == null && right.getBuyDate() == null)
                    return sortComparators[SortOrder.ORDER_BY_TITLE.ordinal()].compare(left, right);
                if(left.getBuyDate() == null)
                    return -1;
                if(right.getBuyDate() == null)
                {
                    return 1;
                } else
                {
                    // Right to left puts the newest date first; equal dates fall back to title.
                    int dp = right.getBuyDate().compareTo(left.getBuyDate());
                    if(dp != 0)
                        return dp;
                    else
                        return sortComparators[SortOrder.ORDER_BY_TITLE.ordinal()].compare(left, right);
                }
            }

            private DateComparator()
            {
            }
        }


    /**
     * Selected designs that some shelf still uses are listed and block removal. Otherwise an empty
     * selection shows error_net, and if any selected design is cached or has no licence URL the
     * user chooses between removing the download and deleting; if none is, deletion is offered
     * directly.
     */
    public void onMultiRemoveBookButton(View v) {
        if (actionInProgress) return;
        actionInProgress = true;
        Notifier.show(this, getText(R.string.bookshelf_syncing), getClass().getName(), getText(R.string.bookshelf_downloading_update));
        ArrayList missingLicenseTitles = new ArrayList();
        Iterator hasLicense = this.selectedBooks.values().iterator();

        while (hasLicense.hasNext()) {
            SkinDao2.SkinDetail online = (SkinDao2.SkinDetail) hasLicense.next();
            String cardLayout = online.skinId;
            // Only designs that are not built in and whose skin still has names in the store are
            // listed as lacking a license.
            if (online.internal != 1) {
                String[] showLoginPrompt = this.bookStore.getNamesBySkin(cardLayout);
                if (showLoginPrompt != null && showLoginPrompt.length > 0) {
                    missingLicenseTitles.add(online.getName());
                }
            }
        }

        int size = missingLicenseTitles.size();
        if (size > 0) {
            LayoutInflater inflator = getLayoutInflater();
            View dialogView = inflator.inflate(R.layout.dialog_book_license_delete, null);
            ListView listView = (ListView) dialogView.findViewById(R.id.dialog_book_license_delete_list);
            ArrayAdapter adapter = new ArrayAdapter(this, R.layout.dialog_book_license_delete_item, (String[]) missingLicenseTitles.toArray(new String[0])) {
                @Override
                public boolean isEnabled(int position) {
                    return false;
                }
            };
            listView.setAdapter(adapter);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.book_no_license);
            builder.setCancelable(false);
            // The dialog cannot be cancelled, so OK is the only way out and it resets the guard.
            builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    actionInProgress = false;
                }
            });
            builder.setView(dialogView);
            Dialog dialog = builder.create();
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                    // Limit the list to 150dp
                    int maxHeight = (int) (150.0F * getResources().getDisplayMetrics().density);
                    int present = listView.getHeight();
                    if (present > maxHeight) {
                        ViewGroup.LayoutParams params = listView.getLayoutParams();
                        params.height = maxHeight;
                        listView.setLayoutParams(params);
                    }
                }
            });
            dialog.show();
        } else {
            AbstractMap selectedMap = this.selectedBooks;
            if (selectedMap == null || selectedMap.size() == 0) {
                new AlertDialog.Builder(this).setMessage(R.string.error_net).setPositiveButton(R.string.OK, null).show();
                actionInProgress = false;
            } else {
                Iterator entryIterator = this.selectedBooks.values().iterator();

                while (entryIterator.hasNext()) {
                    SkinDao2.SkinDetail detail = (SkinDao2.SkinDetail) entryIterator.next();
                    String skinLabel = detail.skinId;
                    // The first selected design that is cached, or that has no licence URL, opens
                    // the choice dialog and ends the scan.
                    boolean skinExists = BookshelfSkin.isSkinCached(this.getApplicationContext(), skinLabel, getItemEntry(skinLabel).downloadedVersion);
                    String useType;
                    if (skinExists) {
                        showActionChoiceDialog();
                        return;
                    }

                    useType = getItemEntry(skinLabel).licenseUnitUrl;

                    if (useType == null) {
                        showActionChoiceDialog();
                        return;
                    }
                }
                buildDeleteBooksDialog().show();
            }
        }
    }


    @Override
    protected void onPause() {
        // Thumbnail mode and list state are saved here and the version check is cancelled, so they
        // are current if the activity is not resumed.
        super.onPause();
        saveThumbnailVisibility();
        BookshelfVersionChecker.cancelCheck();
        saveListState();
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Nothing runs while restarting, or unless filterActive has been raised since the last
        // resume.
        if (this.mRestarting) {
            return;
        }
        if (!filterActive) {
            return;
        }

        rebuildBookIndex();
        applySortMode(sortOrder);
        refreshListAndLayout(false);
        filterActive = false;
    }


    /**
     * Collapses everything, then re-expands the root and its direct children, so only the second
     * level stays closed.
     */
    public void onSecondSectionCloseButtonClicked(View v) {
        BookshelfAdapter5.ShelfNode parentNode = adapter.getRootNode();
        parentNode.setExpandedRecursive(false);
        parentNode.setExpanded(true);
        List children = parentNode.getChildren();
        if (children != null) {
            Iterator iterator = parentNode.getChildren().iterator();

            while (iterator.hasNext()) {
                BookshelfAdapter5.ShelfNode child = (BookshelfAdapter5.ShelfNode) iterator.next();
                child.setExpanded(true);
            }
        }

        adapter.notifyDataSetChanged();
        showSectionButton(R.id.group_section_button_front);
    }


    /**
     * Lists each top-level group and those of its children that hold no SkinDetail or SkinDetail
     * array, indented 6dp plus 15dp per level below the top. Example: depth 2 at density 2.0 gives
     * 42 pixels. Outside the supported modes an empty dialog is shown.
     */
    public void onSectionJumpButtonClicked(View v) {
        LayoutInflater dialogInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View dialogView = dialogInflater.inflate(R.layout.section_list, null);
        final ListView listView = (ListView) dialogView.findViewById(R.id.card3);
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
        alertBuilder.setCustomTitle(makeSectionTextView(R.string.book_select));
        alertBuilder.setView(dialogView);
        final AlertDialog alertDialog = alertBuilder.create();
        if (isSupportedMode()) {
            final List displayList = new ArrayList();
            List topChildren = adapter.getRootNode().getChildren();
            if (topChildren != null) {
                Iterator nodeIterator = topChildren.iterator();

                while (nodeIterator.hasNext()) {
                    BookshelfAdapter5.ShelfNode child = (BookshelfAdapter5.ShelfNode) nodeIterator.next();
                    displayList.add(child);
                    List underChildren = child.getChildren();
                    if (underChildren != null) {
                        Iterator skinIterator = child.getChildren().iterator();

                        while (skinIterator.hasNext()) {
                            BookshelfAdapter5.ShelfNode skinNode = (BookshelfAdapter5.ShelfNode) skinIterator.next();
                            boolean hideSkin;
                            hideSkin = skinNode.getItem2() instanceof SkinDao2.SkinDetail;

                            if (!hideSkin) {
                                hideSkin = skinNode.getItem2() instanceof SkinDao2.SkinDetail[];
                            }

                            if (hideSkin) {
                                continue;
                            }
                            displayList.add(skinNode);
                        }
                    }
                }
            }
            TextView[] views = new TextView[displayList.size()];
            int i = 0;

            for (int count = displayList.size(); i < count; ++i) {
                views[i] = new TextView(this.getApplicationContext());
                String label = ((BookshelfAdapter5.ShelfNode) displayList.get(i)).getItem2().toString();
                views[i].setText(EpubTextUtils.padForAndroid28(label));
                views[i].setPadding((int) ((6 + (((BookshelfAdapter5.ShelfNode) displayList.get(i)).getDepth() - 1) * 15) * this.getResources().getDisplayMetrics().density), 0, 0, 0);
                boolean hasBooks = ((BookshelfAdapter5.ShelfNode) displayList.get(i)).countBooks() != 0;
                if (hasBooks) {
                    views[i].setTextColor(this.getResources().getColor(R.color.bookinshelf_title_text_color));
                } else {
                    views[i].setTextColor(this.getResources().getColor(R.color.book_text_color));
                }

                Typeface currentTypeface = views[i].getTypeface();
                boolean isBold = ((BookshelfAdapter5.ShelfNode) displayList.get(i)).getDepth() == 1;
                // Style 1 is Typeface.BOLD and 0 is NORMAL, so only top-level groups are bold.
                views[i].setTypeface(currentTypeface, isBold ? 1 : 0);
            }

            listView.setAdapter(new TextViewAdapter(views));
            listView.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView parent, View view, int position, long id) {
                    // A section holding books closes search, hides both bars and the pull header,
                    // expands the path to the node and selects one past its position, since
                    // emptyView occupies the list's first row as a header.
                    int count = ((BookshelfAdapter5.ShelfNode) displayList.get(position)).countBooks();
                    if (count != 0) {
                        resetSearchView();
                        BookshelfBaseActivity.this.hideLowerBar();
                        BookshelfBaseActivity.this.hideUpperBar();
                        arrowIcon.setVisibility(View.INVISIBLE);
                        progressBar.setVisibility(View.GONE);
                        emptyText.setVisibility(View.INVISIBLE);
                        ((BookshelfAdapter5.ShelfNode) displayList.get(position)).setExpandedUpward(true);
                        adapter.notifyDataSetChanged();
                        PullToRefreshListView pullView = (PullToRefreshListView) findViewById(R.id.skin_list);
                        pullView.getRefreshableView().setSelection(((BookshelfAdapter5.ShelfNode) displayList.get(position)).getPosition() + 1);
                        alertDialog.dismiss();
                    } else {
                        new AlertDialog.Builder(BookshelfBaseActivity.this).setMessage(R.string.book_no_book).setPositiveButton(R.string.OK, null).show();
                    }
                }
            });
            alertDialog.show();
        } else {
            alertDialog.show();
        }
    }


    /**
     * The list state and checked keys are captured before applySortMode rebuilds the tree;
     * selections are put back by position and the saved state is then cleared.
     */
    public void onThumbnailOffButtonClicked(View v) {
        refreshListAndLayout(false);
        this.saveListState();
        HashSet states = collectCheckedKeys();
        findViewById(R.id.etBook_name_Sort).setVisibility(View.GONE);
        findViewById(R.id.iconof_filter).setVisibility(View.VISIBLE);
        applySortMode(sortOrder);
        restoreCheckedItems(states);
        clearSavedState(this);
    }


    /**
     * Only swaps which view is shown; the tree is not rebuilt here.
     */
    public void onThumbnailOnButtonClicked(View v) {
        refreshListAndLayout(false);
        findViewById(R.id.etBook_name_Sort).setVisibility(View.VISIBLE);
        findViewById(R.id.iconof_filter).setVisibility(View.GONE);
    }


    // Collects cached books whose file version is newer than the downloaded one
    protected void collectDeletableBooks() {
        List collected = new ArrayList();
        Iterator entryIterator = allBooks2.values().iterator();

        // The loop body runs once and ends at the break. Only non-built-in designs whose cached
        // copy is older count. Example: fileVersion "3" and downloadedVersion "2" are collected;
        // both are parsed with parseInt.
        while (true) {
            while (entryIterator.hasNext()) {
                SkinDao2.SkinRecord record = (SkinDao2.SkinRecord) entryIterator.next();
                if (record.internal == 0) {
                    boolean isCached = BookshelfSkin.isSkinCached(getApplicationContext(), record.skinId, record.downloadedVersion);
                    if (isCached) {
                        int fileVer = Integer.parseInt(record.fileVersion);
                        int downloadedVer = Integer.parseInt(record.downloadedVersion);
                        if (fileVer > downloadedVer) {
                            collected.add(record);
                        }
                    }
                }
            }

            int count = collected.size();
            if (count == 0) {
                return;
            }

            // A sync starts only with no unfinished downloads and a stored token; otherwise the
            // user gets the matching dialog or login prompt.
            boolean drmInProgress = BookDownloadManager.hasUnfinishedBooks();
            if (drmInProgress) {
                DialogUtils.showSimple(this);
            } else {
                TokenStore tokenStore = new TokenStore(this);
                boolean hasToken = tokenStore.hasToken();
                if (hasToken) {
                    syncBooks(collected);
                } else {
                    showNotificationPrompt();
                }
            }
            break;
        }
    }


    /**
     * Removing the last selected design calls refresh(), which disables the nav buttons, matching
     * addItem enabling them at the first selection.
     */
    public boolean removeSelectedBook(SkinDao2.SkinDetail target) {
        String key = target.getSkinId();
        Object removed = selectedBooks.remove(key);
        if (removed != null) {
            int remaining = selectedBooks.size();
            if (remaining == 0) {
                refresh();
            }
            return true;
        } else {
            return false;
        }
    }
}
