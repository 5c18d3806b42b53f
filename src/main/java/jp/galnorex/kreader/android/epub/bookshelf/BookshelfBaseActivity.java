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
import data.BookTable;
import data.BookTable.SkinDetail;
import data.ShelfIndex;
import data.ShelfQuery;
import data.ShelfState;
import data.ShelfStore;
import jp.galnorex.kreader.android.R;
import jp.galnorex.kreader.android.epub.books.BookListAdapter;
import jp.galnorex.kreader.android.epub.widget.KreaderBaseActivity;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;

public abstract class BookshelfBaseActivity extends KreaderBaseActivity implements BookListAdapter.ListHost {
    /**
     * The string "0" is used as the id value meaning "none".
     */
    public static final String NO_ID = String.valueOf(0);
    public static boolean filterActive = false;
    private final Comparator[] sortComparators = new Comparator[]{
            new DateComparator(),
            new CapacityComparator(),
            new SortComparatorThree(),
            new TitleComparator(),
            new SeriesComparator()
    };
    protected SkinDetail[] allBooks = new SkinDetail[0];
    protected LinkedHashMap allBooks2 = new LinkedHashMap();
    protected SkinDetail[] visibleBooks = new SkinDetail[0];
    private boolean clearRequested = false;
    private RadioGroup filterGroup;
    private LinkedHashMap selectedBooks;
    private EditText searchInput;
    private boolean searchPending;
    private View searchBar;
    private boolean actionInProgress = false;
    // True while the user is touching or dragging the list.
    private boolean scrollInProgress = false;
    private List groupList;
    private PullToRefreshBase.State refreshMode;
    static List sharedBooks;
    /**
     * Static, so the chosen sort order is shared by every instance of this activity.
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
    private SQLiteDatabase database;
    private ShelfStore shelfStore;
    BookTable bookTable;
    private ShelfIndex shelfIndex;
    private ShelfState shelfState;
    private BookshelfAdapter listAdapter;
    private String currentGroupId;
    String currentShelfId;
    private String currentTitle;
    private BookshelfHelper bookshelfHelper;
    private ShelfQuery shelfQuery;
    private String searchKeyword;
    private String defaultSearchText;

    private TextView makeSectionTextView(int textId) {
        TextView textView = new TextView(this);
        textView.setTextColor(ContextCompat.getColor(this, android.R.color.black));
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        // setPadding takes raw pixels, while the text size above is in scale-independent sp units.
        textView.setPadding(20, 20, 0, 20);
        textView.setText(textId);
        return textView;
    }

    private void setupPullToRefresh() {
        PullToRefreshListView listView = (PullToRefreshListView) findViewById(R.id.book_list_view);
        listView.setOnPullEventListener(new PullToRefreshBase.OnPullEventListener<ListView>()
        {
            @Override
            public void onPullEvent(PullToRefreshBase<ListView> refreshView, PullToRefreshBase.State state, PullToRefreshBase.Mode direction)
            {
                // Every pull state change is forwarded, in both pull directions.
                setRefreshState(state);
            }

        }
        );
    }

    private SortOrder getDefaultSortOrder()
    {
        // Books are sorted by buy time until another order is chosen.
        return SortOrder.ORDER_BY_BUY_TIME;
    }

    private void setupClickListeners()
    {
        filterGroup = (RadioGroup)findViewById(R.id.radiogroup);
        filterGroup.setOnCheckedChangeListener(new android.widget.RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup radiogroup, int checkedId)
            {
                if(!searchPending)searchPending=false;else{BookshelfBaseActivity.clearSavedState(BookshelfBaseActivity.this);}
                // Unless a clear was requested, sort_view is shown only when isSortDescending() is
                // true.
                if(clearRequested)BookshelfBaseActivity.clearSavedState(BookshelfBaseActivity.this);else{
                    if(!isSortDescending())
                        findViewById(R.id.sort_view).setVisibility(View.INVISIBLE);
                    else
                    findViewById(R.id.sort_view).setVisibility(View.VISIBLE);
                }
            }

        });
        findViewById(R.id.filter_all).setOnClickListener(new android.view.View.OnClickListener() {
            public void onClick(View view)
            {
                searchInput.setText(defaultSearchText);
                searchKeyword = defaultSearchText;
                searchPending = true;
                // visibleBooks is recomputed from the reset search text before
                // applySortMode(sortOrder) runs, so the two steps must stay in this order.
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
        findViewById(R.id.bookshelf_header).findViewById(R.id.sort_view).setOnClickListener(new android.view.View.OnClickListener() {
            public void onClick(View view)
            {
                searchInput.setText(defaultSearchText);
                searchKeyword = defaultSearchText;
                searchPending = true;
                // clearRequested is true only while filterGroup.check runs, so onCheckedChanged
                // clears the saved state instead of toggling the sort view. It must be reset
                // afterwards, or later checks would keep clearing.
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
        findViewById(R.id.bookshelf_header).findViewById(R.id.search_x_button).setOnClickListener(new android.view.View.OnClickListener() {
            public void onClick(View view)
            {
                searchInput.setText(defaultSearchText);
                searchKeyword = defaultSearchText;
                // While the search input has focus, the view found by its numeric id stays
                // visible. Only the filter row and the x button are swapped back for the search
                // button.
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

    private List filterItems(List inputList) {
        SkinDetail[] items;
        // With null input the scan runs over allBooks into a fresh list. With a list given, the
        // matches are appended to that same list and it is returned.
        if(inputList != null) {
            // toArray takes a snapshot, so matches appended to inputList during the loop are not
            // visited again and cannot cause a ConcurrentModificationException.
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

    private void initAnimations() {
        // Rotates about the view's centre (pivot 0.5, 0.5) from 0 to -180 degrees in 150 ms.
        // setFillAfter keeps the final angle, so the arrow stays flipped after the animation ends.
        expandAnimation = new RotateAnimation(0, -180, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        expandAnimation.setInterpolator(new LinearInterpolator());
        expandAnimation.setDuration(150);
        expandAnimation.setFillAfter(true);
        // The exact reverse of expandAnimation, turning the arrow from -180 back to 0.
        collapseAnimation = new RotateAnimation(-180, 0, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        collapseAnimation.setInterpolator(new LinearInterpolator());
        collapseAnimation.setDuration(150);
        collapseAnimation.setFillAfter(true);
    }

    private SkinDetail[] collectSelectedItems() {
        List result = new ArrayList();
        // The search filter runs only when there is search text. Otherwise filteredResult stays
        // null.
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
        // Never returns null. If neither filter produced a list, the result is an empty array.
        return (SkinDetail[])result.toArray(new SkinDetail[0]);
    }



    private void setupScrollListeners() {
        PullToRefreshListView pullToRefreshListView = (PullToRefreshListView) findViewById(R.id.book_list_view);
        pullToRefreshListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
                // Forwards the inner ListView rather than the pull-to-refresh wrapper, so callers
                // see positions in the list itself.
                ListView actualListView = ((PullToRefreshListView) findViewById(R.id.book_list_view)).getRefreshableView();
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
                // Any action other than DOWN or MOVE, including UP and CANCEL, clears the flag.
                // Every branch returns false, so the ListView still gets each event for its own
                // scrolling and item clicks.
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

    private class TitleComparator implements Comparator {
        private TitleComparator() {
        }

        /**
         * Compares the kana readings in upper case, with ties broken by the upper-cased names.
         * String.compareTo orders by UTF-16 code units, not by locale collation. For example,
         * "abc" and "ABD" become "ABC" and "ABD", which gives a negative result.
         */
        public int compareBooks(SkinDetail epub_book, SkinDetail epub_book1) {
            String s1 = epub_book.getNameKana().toUpperCase();
            String s2 = epub_book1.getNameKana().toUpperCase();
            int num = s1.compareTo(s2);
            if(num == 0) {
                s1 = epub_book.getName().toUpperCase();
                s2 = epub_book1.getName().toUpperCase();
                num = s1.compareTo(s2);
            }
            return num;
        }

        @Override
        public int compare(Object o1, Object o2) {
            return compareBooks((SkinDetail) o1, (SkinDetail) o2);
        }

    }
}
