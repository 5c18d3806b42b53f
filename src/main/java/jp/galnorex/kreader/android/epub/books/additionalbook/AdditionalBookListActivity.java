/*
 * Lets the user pick books and link them to one bookshelf, whose id comes from the launching
 * intent's "addingBookshelfId" extra. onCreate builds the views, picks an adapter from the saved
 * display type and reads the stored sort order. It then runs a BookListVersionUpTask whose
 * callback starts LoadBooksTask. That task fills the book arrays on a worker thread and, back on
 * the UI thread, marks the books already on the target shelf as selected. Search, filter and sort
 * changes recompute sortedBooks through collectDisplayBooks and redraw through updateCounts and
 * setOrderBy. The add button opens a picker; on confirm, the books are written either by a
 * background transaction or inline, a shelf sync starts and the screen finishes with RESULT_OK.
 */
package jp.galnorex.kreader.android.epub.books.additionalbook;

import jp.galnorex.kreader.android.epub.R;

import app.bookshelf.ui.BookInfoSource;

import app.sync.ApiResultCode;
import app.sync.ShelfLoadTask;
import app.sync.LastReadingPointUpdateTask;
import app.sync.RatingUpdateTask;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteStatement;
import android.os.Bundle;
import android.os.IBinder;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.appbar.AppBarLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import jp.galnorex.kreader.android.epub.books.BookListVersionUpTask;
import jp.galnorex.kreader.android.epub.books.BookVersionLoader;
import jp.galnorex.kreader.android.epub.books.mybook.BaseBookView;
import jp.galnorex.kreader.android.epub.books.mybook.BookListAdapter;
import jp.galnorex.kreader.android.epub.books.mybook.BookListBase;
import jp.galnorex.kreader.android.epub.books.mybook.BookListGridAdapter;
import jp.galnorex.kreader.android.epub.books.mybook.BookListItemDecoration;
import jp.galnorex.kreader.android.epub.books.mybook.BookTreeNode;
import jp.galnorex.kreader.android.epub.books.mybook.FastScrollBar;
import jp.galnorex.kreader.android.epub.books.mybook.MyBookHeaderGridAdapter;
import jp.galnorex.kreader.android.epub.books.mybook.MyBookLagerGridAdapter;
import jp.galnorex.kreader.android.epub.books.mybook.MyBookListData;
import jp.galnorex.kreader.android.epub.books.mybook.MyBookSimpleGridAdapter;
import jp.galnorex.kreader.android.epub.books.mybook.SuspendedSearchFilterCell;
import jp.galnorex.kreader.android.epub.bookshelf.ShelfBook;
import jp.galnorex.kreader.android.epub.support.ApplicationStatus;
import jp.galnorex.kreader.android.epub.support.AppPreferences;
import jp.galnorex.kreader.android.epub.support.AsyncTaskWrapper;
import jp.galnorex.kreader.android.epub.support.BookDownloadManager;
import jp.galnorex.kreader.android.epub.support.BookshelfSyncController;
import jp.galnorex.kreader.android.epub.support.BuildVariant;
import jp.galnorex.kreader.android.epub.support.DispatcherPool;
import jp.galnorex.kreader.android.epub.support.EpubTextUtils;
import jp.galnorex.kreader.android.epub.support.KReaderLog;
import jp.galnorex.kreader.android.epub.support.LayoutUtils;
import jp.galnorex.kreader.android.epub.support.LoginState;
import jp.galnorex.kreader.android.epub.support.MinimumVersionCheckTask;
import jp.galnorex.kreader.android.epub.widget.BookFilterDialog;
import jp.galnorex.kreader.android.epub.widget.BookImageSheet;
import jp.galnorex.kreader.android.epub.widget.BookListDialog;
import jp.galnorex.kreader.android.epub.widget.BookListDisplaySheet;
import jp.galnorex.kreader.android.epub.widget.BookSortDialog;
import jp.galnorex.kreader.android.epub.widget.Notifier;
import jp.galnorex.kreader.android.epub.widget.ShortcutAdapter;
import jp.galnorex.kreader.android.epub.widget.SingleLineFlowLayout;

import app.dialog.SwitchPopup;
import app.dialog.WaitDialog;

import app.license.RateLimiter;

import util001.framework.init.AppStrings;

public class AdditionalBookListActivity extends BookListBase {
    /**
     * Set to this in onCreate; the listeners, dialogs and tasks below use it as the Context or
     * owning activity.
     */
    private AdditionalBookListActivity context;
    /**
     * Insertion-ordered set of book uuids, created in onCreate before any load runs, so
     * matchesFilter(String) never meets null. loadAddedBookIds fills it, and adding a duplicate
     * uuid leaves it unchanged.
     */
    private Set selectedBookIds;
    /**
     * Count label written by loadContent from the size of groupedBooks; it starts with the
     * empty-state text set in onCreate.
     */
    private TextView countText2;
    /**
     * Add button. It is enabled only while groupedBooks is non-empty (see loadContent) and
     * disabled again as soon as an add begins.
     */
    private Button actionButton;
    private CoordinatorLayout coordinatorLayout;
    private SharedPreferences prefs;
    /**
     * True from LoadBooksTask.onPreExecute until the task ends or fails; reloadBooks checks it so
     * two loads never run at once.
     */
    private boolean loading = false;
    /**
     * Last value of the cover-visibility switch in the display sheet; it is handed back to the
     * sheet when the sheet is reopened.
     */
    private boolean allSelected = false;
    /**
     * Set when an add begins and cleared after finish(), so a second confirm from the picker sheet
     * returns early instead of writing the books twice.
     */
    private boolean adding = false;
    /**
     * Static, so every instance shares it. Each onCreate rebuilds it with the label resource ids
     * of seven sort orders, in the order they are added below.
     */
    static List sortOrderIds;

    /**
     * Called by AddBooksToShelfTask.onMoved after the progress dialog is dismissed; the
     * implementation in addSelectedBooks sets the result and finishes the activity.
     */
    public interface OnCompleteListener {
        void onComplete();
    }

    /**
     * Substring matcher in which the text and the query go through the same normalize chain, so
     * only normalized forms are compared. Each match method builds the normalized query again on
     * every call.
     */
    public static class SearchMatcher {
        private final String query;

        public SearchMatcher(String query) {
            this.query = query;
        }

        /**
         * The three steps run in a fixed order: half-width conversion, lowercasing with the
         * device's default locale, then small kana to normal kana. Because lowercasing depends on
         * the locale, the same strings can normalize differently on devices set to different
         * locales.
         */
        private static String normalize(String text) {
            String normalized = EpubTextUtils.normalizeToHalfWidth(text);
            String lower = normalized.toLowerCase(Locale.getDefault());
            return EpubTextUtils.smallKanaToNormal(lower);
        }

        /**
         * An empty normalized query matches any text, because String.contains("") is always true.
         */
        public boolean matches(String text) {
            String normalizedText = normalize(text);
            String normalizedQuery = normalize(query);
            return normalizedText.contains(normalizedQuery);
        }

        /**
         * The query is always converted from hiragana to katakana. With alreadyKatakana true the
         * text is only normalized, so it should already be in katakana for a hiragana query to
         * match. With alreadyKatakana false the text is converted too.
         */
        public boolean matchesReading(String text, boolean alreadyKatakana) {
            String converted;
            if (alreadyKatakana) {
                converted = normalize(text);
            } else {
                converted = normalize(EpubTextUtils.hiraganaToKatakana(text));
            }
            // The query is converted to katakana before normalize, the same order used for the
            // text when alreadyKatakana is false, so both sides go through matching steps.
            String queryConverted = EpubTextUtils.hiraganaToKatakana(query);
            String normalizedQuery = normalize(queryConverted);
            return converted.contains(normalizedQuery);
        }
    }

    /**
     * The superclass updates the filter state on the calling thread. The rebuild of the display
     * list then runs on a DispatcherPool worker, and reloadOrderedBooks posts the redraw back to
     * the UI thread.
     */
    @Override
    public void applyFilterState(MyBookListData data) {
        super.applyFilterState(data);
        DispatcherPool.getInstance().execute(() -> reloadOrderedBooks());
    }

    public void addSelectedId(String bookId) {
        selectedBookIds.add(bookId);
    }

    /**
     * Returns true only when the auto-sync preference is on and the runtime class is exactly this
     * class, so a subclass instance always answers false here. startSync then takes the
     * checkAccountAndAdd path instead.
     */
    protected boolean shouldSyncBookshelf() {
        boolean autoSync = AppPreferences.isAutoSyncBookshelfSetState(context);
        String className = getClass().getName();
        boolean validClass = className.equals(AdditionalBookListActivity.class.getName());
        if (!autoSync) {
            return false;
        }
        return validClass;
    }

    /**
     * Only the size of groupedBooks is used. With 0 books, the empty text is shown and the button
     * is disabled and dimmed to 0.38 alpha. With exactly 1, the one-book format gets "1". With
     * more, for example 4, the other format gets "4" and the button is fully opaque and enabled.
     */
    @Override
    protected void loadContent() {
        int count = groupedBooks.size();
        if (count > 0) {
            if (count == 1) {
                String countStr = String.valueOf(count);
                countText2.setText(getString(2131756602, countStr));
            } else {
                String countStr2 = String.valueOf(count);
                countText2.setText(getString(2131756603, countStr2));
            }
            actionButton.setEnabled(true);
            actionButton.setAlpha(1.0F);
        } else {
            countText2.setText(getString(2131756606));
            actionButton.setEnabled(false);
            actionButton.setAlpha(0.38F);
        }
    }

    /**
     * Membership test on selectedBookIds only. It is a separate overload from the private
     * matchesFilter(BookInfoSource), which runs the text search.
     */
    @Override
    public boolean matchesFilter(String bookId) {
        return selectedBookIds.contains(bookId);
    }

    /**
     * Only switches cacheEnabled off; no layout work is done here.
     */
    @Override
    protected void updateLayout() {
        cacheEnabled = false;
    }

    /**
     * Runs on each layout change of categoryFilterLayout. It copies every child, which the cast
     * requires to be a TextView, clears primaryFlowLayout and hands the list to trimToWidth with
     * categoryFilterLayout's measured width. With no children it returns early and
     * primaryFlowLayout keeps its previous views. The trailing int parameters receive the
     * listener's bounds and are not read.
     */
    private void layoutTagViews(View parent, int left, int top, int right, int bottom, int visibility, int width, int height, int unused) {
        int childCount = categoryFilterLayout.getChildCount();
        if (childCount <= 0) return;
        List<TextView> tags = new ArrayList<>();
        int i = 0;
        while (true) {
            // The child count is read again on every pass, so the loop stops at the current number
            // of children.
            int tagCount = categoryFilterLayout.getChildCount();
            if (i < tagCount) {
                tags.add((TextView) categoryFilterLayout.getChildAt(i));
                i++;
                continue;
            }
            break;
        }
        int parentWidth = categoryFilterLayout.getMeasuredWidth();
        // removeAllViewsInLayout clears the views without requesting a new layout, which suits a
        // call made from inside a layout callback.
        primaryFlowLayout.removeAllViewsInLayout();
        primaryFlowLayout.trimToWidth(tags, parentWidth);
    }

    /**
     * The order of steps matters. The views must be found before the adapter is attached, the
     * adapter type must be chosen before configureLayoutManager, and currentSortMode must be read
     * from the preferences before the final task starts the load that sorts with it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(2131492901);
        overridePendingTransition(2130772005, 2130772020);
        context = this;
        selectedBookIds = new LinkedHashSet();

        swipeRefresh = (SwipeRefreshLayout) findViewById(2131297913);
        swipeRefresh.setOnRefreshListener(() -> onRefreshDone());

        contentContainer = (ViewGroup) findViewById(2131297756);
        appBarLayout = (AppBarLayout) findViewById(2131296701);
        appBarLayout.addOnOffsetChangedListener((AppBarLayout.OnOffsetChangedListener) (layout, offset) -> updateAppBarState(layout, offset));

        recyclerView = (RecyclerView) findViewById(2131297697);
        fastScrollBar = (FastScrollBar) findViewById(2131297256);
        fastScrollBar.setRecyclerView(recyclerView);
        stickyLayoutManager.setStickyContainer(contentContainer);

        // 表示状態取得
        String displayType = AppPreferences.getAddActivityDisplayType(this);
        // The stored display type is compared with the enum names. TITLE gives the header grid,
        // COVER the plain grid and TILE_COVER the larger grid. Any other value, including an
        // unknown or stale one, falls through to TILE_COVER_LIST with the simple grid.
        if (displayType.equals(BookListAdapter.DisplayStyle.TITLE.toString())) {
            coverMode = BookListAdapter.DisplayStyle.TITLE;
            adapter = new MyBookHeaderGridAdapter(this, items);
            calculateLayout();
        } else if (displayType.equals(BookListAdapter.DisplayStyle.COVER.toString())) {
            coverMode = BookListAdapter.DisplayStyle.COVER;
            adapter = new BookListGridAdapter(this, items);
            calculateLayout();
        } else if (displayType.equals(BookListAdapter.DisplayStyle.TILE_COVER.toString())) {
            coverMode = BookListAdapter.DisplayStyle.TILE_COVER;
            adapter = new MyBookLagerGridAdapter(this, items);
            calculateLayout();
        } else {
            coverMode = BookListAdapter.DisplayStyle.TILE_COVER_LIST;
            adapter = new MyBookSimpleGridAdapter(this, items);
            calculateLayout();
        }

        adapter.configureLayoutManager(stickyLayoutManager);
        recyclerView.setHasFixedSize(true);
        recyclerView.setItemViewCacheSize(15);
        recyclerView.setLayoutManager(stickyLayoutManager);
        // This screen always runs the list in EDIT mode; the adapter gets the same mode before it
        // is attached.
        displayMode = BaseBookView.ListMode.EDIT;
        adapter.displayMode = displayMode;
        recyclerView.addItemDecoration(new BookListItemDecoration(this, items));
        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(scrollListener);

        countText2 = (TextView) findViewById(2131298077);
        View btnA = (ImageView) findViewById(2131297409);
        View btnB = (ImageView) findViewById(2131297414);
        View btnC = (ImageView) findViewById(2131297402);

        countText2.setText(2131756606);
        btnA.setOnClickListener(view -> onBackClick(view));
        btnB.setOnClickListener(view -> showOverflowMenu(view));
        btnC.setOnClickListener(view -> showPopupMenu(view));

        actionButton = (Button) findViewById(2131296926);
        // The button stays disabled until loadContent sees at least one grouped book.
        actionButton.setEnabled(false);
        actionButton.setOnClickListener(view -> onAddBooksClick(view));

        coordinatorLayout = (CoordinatorLayout) findViewById(2131296670);

        headerText = (TextView) findViewById(2131298055);
        // selectedSortIndex receives the measured height of headerText, despite its name.
        selectedSortIndex = measureViewHeight(headerText);
        contentLayout = (LinearLayout) findViewById(2131297458);
        dividerView = findViewById(2131297748);
        listLayout = (LinearLayout) findViewById(2131297490);

        primaryFlowLayout = (SingleLineFlowLayout) findViewById(2131297825);
        categoryFilterLayout = (SingleLineFlowLayout) findViewById(2131297826);
        countText = (TextView) findViewById(2131298020);
        countTextView = (TextView) findViewById(2131298019);
        filterButtonView = (TextView) findViewById(2131298018);
        emptyTitleView = (TextView) findViewById(2131298017);
        emptyMessageView = (TextView) findViewById(2131298022);
        headerTextView = (TextView) findViewById(2131298023);
        searchLayout = (RelativeLayout) findViewById(2131297749);

        searchFilterCell2 = (SuspendedSearchFilterCell) findViewById(2131297909);
        // Both search-filter cells open or close the filter panel from their orderButton. Their
        // filterButtons, wired further down, both reset the views and redraw.
        searchFilterCell2.orderButton.setOnClickListener(view -> onSelectAllClick(view));

        searchFilterCell = (SuspendedSearchFilterCell) findViewById(2131297751);
        searchFilterCell.orderButton.setOnClickListener(view -> onDeselectClick(view));

        filterLayout = (LinearLayout) findViewById(2131297459);
        filterLayout.setOnClickListener(view -> showFilterDialog(view));

        filterGroupLayout = (LinearLayout) findViewById(2131297462);
        listLayout.setOnClickListener(view -> onSortClick(view));
        // The listener's last four arguments are the old bounds; layoutTagViews receives them in
        // its visibility, width, height and unused slots and reads none of them.
        categoryFilterLayout.addOnLayoutChangeListener((view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) ->
                layoutTagViews(view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom));

        headerLayout = (RelativeLayout) findViewById(2131297728);

        searchFilterCell.filterButton.setVisibility(View.VISIBLE);
        searchFilterCell.filterButton.setOnClickListener(view -> onRemoveSelectedClick(view));
        searchFilterCell2.filterButton.setVisibility(View.VISIBLE);
        searchFilterCell2.filterButton.setOnClickListener(view -> onAddSelectedClick(view));

        applyCellPadding();

        // Seven entries, in this order: buy time, bookshelf, title, author, opened-at, series,
        // label.
        sortOrderIds = new ArrayList<>();
        sortOrderIds.add(Integer.valueOf(BookListBase.SortOrder.ORDER_BY_BUY_TIME.getLabelResId()));
        sortOrderIds.add(Integer.valueOf(BookListBase.SortOrder.ORDER_BY_BOOKSHELF.getLabelResId()));
        sortOrderIds.add(Integer.valueOf(BookListBase.SortOrder.ORDER_BY_TITLE.getLabelResId()));
        sortOrderIds.add(Integer.valueOf(BookListBase.SortOrder.ORDER_BY_AUTHOR.getLabelResId()));
        sortOrderIds.add(Integer.valueOf(BookListBase.SortOrder.ORDER_BY_OPENED_AT.getLabelResId()));
        sortOrderIds.add(Integer.valueOf(BookListBase.SortOrder.ORDER_BY_SERIES.getLabelResId()));
        sortOrderIds.add(Integer.valueOf(BookListBase.SortOrder.ORDER_BY_LABEL.getLabelResId()));

        // This is a private preferences file named after the package. It is a different store from
        // the default shared preferences written in startSync.
        prefs = getSharedPreferences(getPackageName(), MODE_PRIVATE);
        String orderName = loadSortOrder(prefs);
        // The stored name is turned back into a SortOrder by findByLabel. The name comes from
        // loadSortOrder, which falls back to ORDER_BY_BUY_TIME.
        currentSortMode = BookListBase.SortOrder.findByLabel(orderName);

        // Runs serially. Its toast callback only starts LoadBooksTask, and the toast it passes is
        // not used.
        new BookListVersionUpTask(itemDao, null, this, toast -> startLoadBooksTask(toast)).executeSerially(new Void[0]);
    }

    /**
     * On ACTION_DOWN outside the focused view, and only when that view is focusable in touch mode,
     * the keyboard is hidden and the display list is rebuilt and re-sorted with currentSortMode.
     * Any exception is only logged, and the event is always passed on to super.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        try {
            int action = ev.getAction();
            if (action == MotionEvent.ACTION_DOWN) {
                View view = getCurrentFocus();
                boolean inFocus = LayoutUtils.isPointInView(view, ev.getRawX(), ev.getRawY());
                if (!inFocus) {
                    boolean editable = isEditableFocused(view);
                    if (editable) {
                        hideKeyboard(view);
                        // collectDisplayBooks runs here on the UI thread, unlike the worker-thread
                        // rebuilds used after filter changes.
                        sortedBooks = collectDisplayBooks();
                        setOrderBy(currentSortMode);
                    }
                }
            }
        } catch (Exception e) {
            KReaderLog.debug(e.getMessage());
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public void finish() {
        super.finish();
        // The exit animation is applied after super.finish(), so it replaces the default
        // transition for this close.
        overridePendingTransition(2130772020, 2130772008);
    }

    /**
     * The tablet flag, the span count (taken from columnCounts[2]) and the adapter detail are
     * reset for the new configuration. The top-padding update is posted 100 ms later, only while
     * the empty header is visible, so it runs after this callback has returned.
     */
    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
        isTablet = isTabletLayout();
        int visibility = headerText.getVisibility();
        if (visibility == View.VISIBLE) {
            fastScrollBar.postDelayed(() -> updateTopPadding(), 100L);
        }
        stickyLayoutManager.setSpanCount(columnCounts[2]);
        adapter.resetDetail(coverMode);
        refreshAdapter();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The sort order is saved on every pause, subject to the LoginState check in
        // saveSortOrder.
        saveSortOrder();
    }

    @Override
    protected void onStart() {
        // Each start, including a return to this screen, redraws the list and starts a sync that
        // ends in a reload.
        super.onStart();
        refreshAdapter();
        startSync();
    }

    /**
     * onPreExecute sets loading and shows progress on the UI thread. loadBooks fills the book
     * arrays on a worker thread, and onLoaded clears loading, stops the refresh spinner, marks the
     * books already on the shelf, applies the sort and dismisses the dialog.
     */
    class LoadBooksTask extends AsyncTaskWrapper {
        @Override
        protected void onPreExecute() {
            loading = true;
            showProgressDialog();
        }

        protected Void loadBooks(Void... params) {
            try {
                initOrderLists();
                loadShelves();
                applyFieldValues();
            } catch (IllegalStateException e) {
                // Only IllegalStateException is caught here. The task asks to be cancelled, and
                // the UI reset that onLoaded would do is posted here instead; any other exception
                // propagates.
                cancel(true);
                runOnUiThread(() -> {
                    loading = false;
                    swipeRefresh.setRefreshing(false);
                    dismissDialog();
                });
            }
            return null;
        }

        protected void onLoaded(Void result) {
            loading = false;
            swipeRefresh.setRefreshing(false);
            // This runs after the arrays are filled, because loadAddedBookIds walks allBooks,
            // which applySortOrder set during the background step.
            loadAddedBooks();
            setOrderBy(currentSortMode);
            dismissDialog();
        }

        @Override
        protected Object doInBackground(Object[] x) {
            return loadBooks((Void[]) x);
        }

        @Override
        protected void onPostExecute(Object x) {
            onLoaded((Void) x);
        }
    }

    /**
     * Builds two arrays on the worker thread. filteredBooks is every book run through filterBooks
     * with false, and visibleBooks is the books for the login status run through filterBooks with
     * true. applySortOrder then picks one of them as allBooks.
     */
    private void initOrderLists() {
        filteredBooks = itemDao.getAllBooks();
        filteredBooks = filterBooks(filteredBooks, false);
        visibleBooks = itemDao.getBooks(null, AppPreferences.LoginStatus.NICO_BW_LOGIN_ALL);
        visibleBooks = filterBooks(visibleBooks, true);
        BookListBase.SortOrder order = getSortOrder();
        applySortOrder(order);
    }

    // Moves the books into the target shelf, taking them out of any other shelf.
    class AddBooksToShelfTask extends AsyncTaskWrapper {
        /**
         * Created on first use in onPreExecute and reused if the task shows it again; onMoved
         * dismisses it.
         */
        Dialog progressDialog;
        private List bookList;
        private Long shelfId;
        private OnCompleteListener listener;

        /**
         * Reads the target shelf id from the intent here, when the task is built on the UI thread,
         * using the same default as getAddingShelfId.
         */
        AddBooksToShelfTask(List list, OnCompleteListener listener) {
            bookList = list;
            Intent intent = getIntent();
            shelfId = getAddingShelfId(intent);
            this.listener = listener;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (progressDialog != null) {
                progressDialog.show();
            } else {
                progressDialog = new WaitDialog(AdditionalBookListActivity.this);
                // The dialog cannot be cancelled, so it stays up until onMoved dismisses it.
                progressDialog.setCancelable(false);
                progressDialog.show();
            }
        }

        /**
         * Runs on the worker thread inside one database transaction. setTransactionSuccessful is
         * reached only if every step returns, so the finally block commits on success and rolls
         * back when any step throws. The exception then still leaves doInBackground.
         */
        protected Void moveBooks(Void... params) {
            try {
                database.beginTransaction();
                // The ids are looked up before the shelf rows are rewritten below.
                List<Long> bookIds = readingStatusFilter.findBookIdsByUuids(bookList);
                String deleteSql = " DELETE FROM bookshelf_books WHERE _uuid = ? ";
                String insertSql = " INSERT INTO bookshelf_books (_id, _uuid, _book_type,_empty_book_flag,_add_book_at, _display_order)  VALUES( ?, ?, 0, '2', ?, 0 );";
                String updateSql = " UPDATE books_local SET _bookshelf_id = ?  WHERE _uuid = ? ";
                // The three statements are compiled once, rebound for each book, and closed by
                // try-with-resources even when a step throws. Bind indexes start at 1.
                try (SQLiteStatement deleteStmt = database.compileStatement(deleteSql);
                     SQLiteStatement insertStmt = database.compileStatement(insertSql);
                     SQLiteStatement updateStmt = database.compileStatement(updateSql)) {
                    Iterator iterator = bookList.iterator();
                    while (iterator.hasNext()) {
                        BookInfoSource book = (BookInfoSource) iterator.next();
                        // Deleting every bookshelf_books row for the uuid before the insert leaves
                        // the book with exactly one row, on shelfId, with display order 0.
                        deleteStmt.bindString(1, book.getVersion());
                        deleteStmt.executeUpdateDelete();
                        insertStmt.bindLong(1, shelfId);
                        insertStmt.bindString(2, book.getVersion());
                        // The time is read once per book in milliseconds, so books in one batch
                        // can get slightly different add times.
                        insertStmt.bindLong(3, System.currentTimeMillis());
                        insertStmt.executeInsert();
                        updateStmt.bindLong(1, shelfId);
                        updateStmt.bindString(2, book.getVersion());
                        updateStmt.executeUpdateDelete();
                    }
                }
                bookDao.touchLastAddBookAt(shelfId);
                bookDao.touchLastAddBookAt(shelfId);
                // The list starts with the target shelf id, and each id from bookIds is appended
                // after it. For example, shelf 5 with ids 12 and 13 gives "5", "12", "13", joined
                // with AppStrings.idSeparator.
                List<String> shelfIds = new ArrayList<>();
                shelfIds.add(shelfId.toString());
                Iterator iterator = bookIds.iterator();
                while (iterator.hasNext()) {
                    Long id = (Long) iterator.next();
                    moveBookToShelf(id);
                    bookDao.touchLastAddBookAt(id);
                    shelfIds.add(id.toString());
                }
                String[] found = (String[]) shelfIds.toArray(new String[0]);
                String joined = EpubTextUtils.joinStrings(found, AppStrings.idSeparator);
                ((ApplicationStatus) getApplication()).markRestartRequested();
                BookshelfSyncController.ShelfChangeLog log = new BookshelfSyncController.ShelfChangeLog();
                // The before and after entries hold the same joined string.
                log.before.put(BookshelfSyncController.ShelfKey.SHELF_ID, joined);
                log.after.put(BookshelfSyncController.ShelfKey.SHELF_ID, joined);
                new BookshelfSyncController(context,
                    BookshelfSyncController.BookshelfScreen.BOOK_LIST,
                    BookshelfSyncController.BookshelfAction.BOOK_LINK_BOOKSHELF,
                    null, log).syncShelfAndReload();
                database.setTransactionSuccessful();
            } finally {
                database.endTransaction();
            }
            return null;
        }

        /**
         * Runs on the UI thread after moveBooks returns. The dialog is dismissed only if it exists
         * and is still showing, and the listener is called only if one was given.
         */
        protected void onMoved(Void result) {
            Dialog dialog = progressDialog;
            if (dialog != null && dialog.isShowing()) {
                progressDialog.dismiss();
            }
            OnCompleteListener listener = this.listener;
            if (listener != null) {
                listener.onComplete();
            }
        }

        @Override
        protected Object doInBackground(Object[] x) {
            return moveBooks((Void[]) x);
        }

        @Override
        protected void onPostExecute(Object x) {
            onMoved((Void) x);
        }
    }

    /**
     * Links the picked books to the shelf and keeps their other shelves; a book already on it is
     * left as it is (the viewer's BookshelfAddController adds the same way when the switch is off).
     */
    private void addBooksToShelf(long shelfId, Map books) {
        // Runs on the calling thread, which is the UI thread from addSelectedBooks, inside its own
        // transaction.
        database.beginTransaction();
        try {
            // Only the map's values are read; each is cast to BookInfoSource, and its version
            // string is used as the uuid.
            for (Object book : books.values()) {
                String uuid = ((BookInfoSource) book).getVersion();
                // containsBook answers true while the book is not on the shelf yet.
                if (readingStatusFilter.containsBook(uuid, shelfId)) {
                    readingStatusFilter.insertEmptyBook(uuid, shelfId);
                }
            }
            // The shelf is touched once even when no book was inserted. An empty map still touches
            // the shelf and commits.
            bookDao.touchLastAddBookAt(shelfId);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    private Long getAddingShelfId(Intent intent) {
        // Defaults to shelf 1 when the extra is absent, and is boxed for the callers that need a
        // Long.
        long shelfId = intent.getLongExtra("addingBookshelfId", 1L);
        return Long.valueOf(shelfId);
    }

    private Integer getAddingBookCount(Intent intent) {
        // The number of books the caller says are already on the shelf, 0 when absent.
        // addSelectedBooks adds it to the picked count for the limit check.
        int bookCount = intent.getIntExtra("addingBookshelfCount", 0);
        return Integer.valueOf(bookCount);
    }

    private void saveSortOrder() {
        // The order is written only when LoginState.isNotInitial returns false; otherwise nothing
        // is saved.
        boolean notInitial = LoginState.isNotInitial(this);
        if (notInitial) {
            return;
        }
        SharedPreferences.Editor editor = prefs.edit();
        String orderValue = currentSortMode.toString();
        editor.putString("_order_add_book", orderValue);
        // apply() writes to disk in the background, so onPause does not block on the write.
        editor.apply();
    }

    private String loadSortOrder(SharedPreferences prefs) {
        String defaultOrder;
        try {
            defaultOrder = defaultSortOrder().toString();
            return prefs.getString("_order_add_book", defaultOrder);
        } catch (ClassCastException e) {
            defaultOrder = defaultSortOrder().toString();
            return defaultOrder;
        }
    }

    private SortOrder defaultSortOrder() {
        return SortOrder.ORDER_BY_BUY_TIME;
    }

    public BookListBase.SortOrder getSortOrder() {
        return currentSortMode;
    }

    public boolean shelfExists(Long shelfId) {
        return bookDao.exists(shelfId);
    }

    /**
     * Copies the shelf's uuids into a list and selects each book in allBooks whose version is in
     * it. Uuids on the shelf with no matching book in allBooks are not selected. The lookup is
     * linear, so the cost grows with books times shelf entries.
     */
    protected void loadAddedBookIds(Long shelfId) {
        String[] uuids = itemDao.getIdsByShelf(shelfId);
        List list = new ArrayList<>(Arrays.asList(uuids));
        BookInfoSource[] localBooks = allBooks;
        for (BookInfoSource book : localBooks) {
            String uuid = book.getVersion();
            boolean contains = list.contains(uuid);
            if (contains) {
                addSelectedId(uuid);
            }
        }
    }

    protected void loadAddedBooks() {
        loadAddedBookIds(getAddingShelfId(getIntent()));
    }

    /**
     * Keeps the books of allBooks that pass the text search, in their original order.
     */
    private List getMatchingBooks() {
        BookInfoSource[] localBooks = allBooks;
        List<BookInfoSource> books = new ArrayList();
        for (BookInfoSource book : localBooks) {
            boolean matched = matchesFilter(book);
            if (matched) {
                books.add(book);
            }
        }
        return books;
    }

    /**
     * With no filter text and no filter items, the result is an empty array. With text only, it
     * holds the search matches. With filter items, filterBooks receives the matches, or null when
     * there is no text, and a null result keeps the earlier matches. The returned array is never
     * null.
     */
    private BookInfoSource[] collectDisplayBooks() {
        List<BookInfoSource> books = new ArrayList();
        List<BookInfoSource> matched = null;

        boolean shelfFilter = hasFilterText();
        if (shelfFilter) {
            matched = getMatchingBooks();
        }

        boolean authorFilter = hasItems();
        if (authorFilter) {
            List<BookInfoSource> authors = filterBooks(matched);
            if (authors != null) {
                matched = authors;
            }
        }

        if (matched != null) {
            books.addAll(matched);
        }

        return books.toArray(new BookInfoSource[0]);
    }

    /**
     * With nothing focused there is no field to leave, so it answers false.
     */
    private boolean isEditableFocused(View view) {
        if (view == null) {
            return false;
        }
        return view.isFocusableInTouchMode();
    }

    /**
     * The view is made unfocusable first. Then two hide requests follow: HIDE_IMPLICIT_ONLY hides
     * only a keyboard shown implicitly, and HIDE_NOT_ALWAYS also hides one shown explicitly,
     * unless it was forced.
     */
    private void hideKeyboard(View view) {
        if (view == null) {
            return;
        }
        view.setFocusable(false);
        view.setFocusableInTouchMode(false);
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        IBinder token = view.getWindowToken();
        imm.hideSoftInputFromWindow(token, InputMethodManager.HIDE_IMPLICIT_ONLY);
        imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    private boolean matchesTags(BookInfoSource book) {
        int tagCount = book.getTags().length;
        // Books with fewer than three tags never match here. For example, two tags return false
        // before any text is compared.
        if (tagCount < 3) {
            return false;
        }

        SearchMatcher matcher = new SearchMatcher(currentQuery);
        BookListBase.KeyTriple[] triples = BookListBase.KeyTriple.splitTriples(book);
        for (BookListBase.KeyTriple triple : triples) {
            // For each triple, the second part is matched as plain text and the third as a reading
            // already in katakana; the first hit returns true.
            boolean keywordMatch = matcher.matches(triple.second);
            if (keywordMatch) return true;

            boolean textMatch = matcher.matchesReading(triple.third, true);
            if (textMatch) return true;
        }
        return false;
    }

    /**
     * The keyword is tried as plain text first, then as a reading with hiragana converted to
     * katakana.
     */
    private boolean matchesBookId(BookInfoSource book) {
        SearchMatcher matcher = new SearchMatcher(currentQuery);
        String keyword = book.getKeyword();
        boolean keywordMatch = matcher.matches(keyword);
        if (keywordMatch) return true;

        String keyword2 = book.getKeyword();
        return matcher.matchesReading(keyword2, false);
    }

    /**
     * Title, then tags, then keyword; the first check that matches ends the search.
     */
    private boolean matchesFilter(BookInfoSource book) {
        boolean titleMatch = matchesTitle(book);
        if (titleMatch) return true;

        boolean tagMatch = matchesTags(book);
        if (tagMatch) return true;

        return matchesBookId(book);
    }

    /**
     * The plain title is tried first. On a TW build, only the title reading is tried after it.
     * Otherwise a null summary on a ShelfBook returns false; if not, the summary is matched as a
     * katakana reading and then the title as a converted reading.
     */
    private boolean matchesTitle(BookInfoSource book) {
        SearchMatcher matcher = new SearchMatcher(currentQuery);
        String title = book.getTitle();
        boolean titleMatch = matcher.matches(title);
        if (titleMatch) return true;

        boolean isTwBuild = BuildVariant.isTwBuild();
        if (isTwBuild) {
            String title2 = book.getTitle();
            return matcher.matchesReading(title2, false);
        }

        String summary = book.getSummary();
        if (summary == null) {
            boolean isShelfBook = book instanceof ShelfBook;
            if (isShelfBook) {
                return false;
            }
        }

        boolean summaryMatch = matcher.matchesReading(book.getSummary(), true);
        if (summaryMatch) return true;

        String title2 = book.getTitle();
        return matcher.matchesReading(title2, false);
    }

    /**
     * ORDER_BY_BOOKSHELF takes filteredBooks and every other order takes visibleBooks as allBooks.
     * When there is no filter text and no filter items, collectDisplayBooks returns an empty array
     * and sortedBooks falls back to the whole allBooks array. The count refresh is posted to the
     * UI thread, so the method can be called from the worker thread.
     */
    private void applySortOrder(BookListBase.SortOrder order) {
        BookInfoSource[] booksToShow;
        BookListBase.SortOrder localSort = BookListBase.SortOrder.ORDER_BY_BOOKSHELF;
        boolean filterSort = (localSort != order);
        if (filterSort) {
            booksToShow = visibleBooks;
        } else {
            booksToShow = filteredBooks;
        }
        allBooks = booksToShow;

        BookInfoSource[] newBooks = collectDisplayBooks();
        sortedBooks = newBooks;

        boolean hasQuery = hasFilterText();
        if (!hasQuery) {
            boolean needReset = hasItems();
            if (!needReset) {
                BookInfoSource[] current = sortedBooks;
                if (current != null && current.length == 0) {
                    sortedBooks = allBooks;
                }
            }
        }
        runOnUiThread(() -> updateCounts());
    }

    private void changeSortOrder(BookListBase.SortOrder newOrder) {
        SharedPreferences.Editor editor = prefs.edit();
        // The current order is stored under "_order_add_book_prev" before the new order is
        // applied.
        editor.putString("_order_add_book_prev", currentSortMode.toString());
        editor.apply();

        applySortOrder(newOrder);
        applyFieldValues();
        sortedBooks = collectDisplayBooks();
        setOrderBy(newOrder);

        // The list jumps to the top, and the snackbar puts the label of getSortOrder() into the
        // format string.
        recyclerView.scrollToPosition(0);
        BookListBase.SortOrder currentSort = getSortOrder();
        int labelId = currentSort.getLabelResId();
        String format = getResources().getString(2131756093);
        String labelText = getResources().getString(labelId);
        String message = String.format(format, labelText);
        showSnackbar(coordinatorLayout, message, false, null, null);
        dismissDialog();
    }

    /**
     * The progress dialog is shown first. The change is posted 100 ms later, so the dialog can be
     * drawn before changeSortOrder runs on the UI thread.
     */
    private void scheduleSortOrderChange(BookListBase.SortOrder newOrder) {
        showProgressDialog();
        coordinatorLayout.postDelayed(() -> changeSortOrder(newOrder), 100L);
    }

    /**
     * The list is built on the calling thread, a DispatcherPool worker from applyFilterState, and
     * only the redraw is posted to the UI thread.
     */
    private void reloadOrderedBooks() {
        sortedBooks = collectDisplayBooks();
        runOnUiThread(() -> refreshAfterFilter());
    }

    /**
     * Same split as reloadOrderedBooks, called from applyFilterData's worker task.
     */
    private void reloadSortedBooks() {
        sortedBooks = collectDisplayBooks();
        runOnUiThread(() -> refreshAfterSearch());
    }

    private void refreshAfterFilter() {
        updateCounts();
        setOrderBy(currentSortMode);
        dismissDialog();
    }

    private void refreshAfterSearch() {
        updateCounts();
        setOrderBy(currentSortMode);
        dismissDialog();
    }

    private void startLoadBooksTask(Toast toast) {
        // The toast argument is not read; the task runs on the thread pool.
        LoadBooksTask task = new LoadBooksTask();
        task.executeOnThreadPool(new Void[0]);
    }

    /**
     * Runs on its own thread from showFilterDialog. The 300 ms sleep blocks only that thread, and
     * the keyboard toggle is posted to the UI thread.
     */
    private void delayedRefresh() {
        SystemClock.sleep(300L);
        runOnUiThread(() -> toggleSoftKeyboard());
    }

    /**
     * Three display states. If allBooks is empty, the empty header shows, the divider hides and
     * updateVisibility gets false. If books exist but none are displayed, the header with its icon
     * shows and both filter buttons hide. Otherwise the list shows. The total shown is
     * visibleBooks.length, while the state test uses allBooks.length; these differ when
     * ORDER_BY_BOOKSHELF picked filteredBooks.
     */
    private void updateCounts() {
        BookInfoSource[] displayed = getDisplayBooks();
        int displayCount = displayed.length;
        int totalCount = allBooks.length;
        if (totalCount > 0) {
            if (displayCount > 0) {
                recyclerView.setVisibility(View.VISIBLE);
                headerText.setVisibility(View.GONE);
                dividerView.setVisibility(View.VISIBLE);
                updateVisibility(true);
                swipeRefresh.setEnabled(true);
                searchFilterCell.filterButton.setVisibility(View.VISIBLE);
                searchFilterCell2.filterButton.setVisibility(View.VISIBLE);
            } else {
                recyclerView.setVisibility(View.GONE);
                headerText.setVisibility(View.VISIBLE);
                headerText.setCompoundDrawablesWithIntrinsicBounds(0, 2131231016, 0, 0);
                dividerView.setVisibility(View.VISIBLE);
                updateVisibility(true);
                swipeRefresh.setEnabled(true);
                updateTopPadding();
                searchFilterCell.filterButton.setVisibility(View.GONE);
                searchFilterCell2.filterButton.setVisibility(View.GONE);
            }
        } else {
            recyclerView.setVisibility(View.GONE);
            headerText.setVisibility(View.VISIBLE);
            headerText.setCompoundDrawablesWithIntrinsicBounds(0, 2131231016, 0, 0);
            dividerView.setVisibility(View.GONE);
            updateVisibility(false);
            swipeRefresh.setEnabled(true);
            updateTopPadding();
        }
        buildFilterTags(filterGroupLayout);
        updatePanelPadding();
        int totalFiltered = visibleBooks.length;
        String totalText = String.valueOf(totalFiltered);
        searchFilterCell.totalCountText.setText(totalText);
        int visibleCount = displayCount;
        String visibleText = String.valueOf(visibleCount);
        searchFilterCell.hitCountText.setText(visibleText);
        String totalText2 = String.valueOf(visibleBooks.length);
        searchFilterCell2.totalCountText.setText(totalText2);
        String visibleText2 = String.valueOf(visibleCount);
        searchFilterCell2.hitCountText.setText(visibleText2);
        int items = visibleBooks.length;
        // Exactly one picks the first unit string and any other count the second. For example, 10
        // total and 1 hit gives "10" with the second unit and "1" with the first.
        if (items == 1) {
            searchFilterCell.totalUnitText.setText(2131756616);
            searchFilterCell2.totalUnitText.setText(2131756616);
        } else {
            searchFilterCell.totalUnitText.setText(2131756619);
            searchFilterCell2.totalUnitText.setText(2131756619);
        }
        int selected = visibleCount;
        if (selected == 1) {
            searchFilterCell.hitUnitText.setText(2131756616);
            searchFilterCell2.hitUnitText.setText(2131756616);
        } else {
            searchFilterCell.hitUnitText.setText(2131756619);
            searchFilterCell2.hitUnitText.setText(2131756619);
        }
    }

    private void onRefreshDone() {
        // A pull-to-refresh syncs only when no download is pending; otherwise the spinner simply
        // stops.
        boolean isEmpty = BookDownloadManager.getAllDownloads().isEmpty();
        if (isEmpty) {
            startSync();
        } else {
            swipeRefresh.setRefreshing(false);
        }
    }

    /**
     * The lists are cleared and refilled rather than replaced, so other holders of extraMap and
     * bookList see the new contents. The query is saved and the header updated on the UI thread,
     * and the list is rebuilt on a worker.
     */
    private void applyFilterData(Map map, String query, List list) {
        showProgressDialog();
        extraMap.clear();
        extraMap.putAll(map);
        bookList.clear();
        bookList.addAll(list);
        currentQuery = query;
        saveExtras(query);
        updateSearchHeader();
        DispatcherPool.getInstance().execute(() -> reloadSortedBooks());
    }

    private void showSelectedPopup(BookImageSheet sort) {
        addSelectedBooks(sort);
    }

    public void showSortDialog() {
        // The sheet opens with the current order selected; a pick goes through
        // scheduleSortOrderChange.
        BookSortDialog dialog = new BookSortDialog(context, getSupportFragmentManager(), getSortOrder());
        dialog.setListener(order -> scheduleSortOrderChange(order));
        dialog.showSheet();
    }

    private void showFilterDialog(View src) {
        BookFilterDialog dialog = new BookFilterDialog(this, getSupportFragmentManager(), extraMap, currentQuery);
        dialog.setFilterCondition(sectionAdapter);
        dialog.setFilterListener((map, text, list) -> applyFilterData(map, text, list));
        dialog.showSheet();
        // The name is inverted: the value is true when the query is blank. The keyboard toggle is
        // skipped only when the query is blank and extraMap holds at least one entry; otherwise it
        // starts 300 ms later.
        boolean hasQuery = EpubTextUtils.isBlank(currentQuery);
        if (hasQuery) {
            int size = extraMap.size();
            if (size > 0) return;
        }
        new Thread(() -> delayedRefresh()).start();
    }

    private void showPopupMenu(View view) {
        // The popup is anchored on the same view whose click opened it, offset by the status bar
        // height.
        int statusBarHeight = LayoutUtils.getStatusBarHeight(getApplicationContext());
        SwitchPopup popup = new SwitchPopup(context);
        popup.setListener(action -> onMenuAction(action));
        View anchor = findViewById(2131297402);
        popup.showAt(anchor, statusBarHeight);
    }

    private void showViewOptions() {
        BookListDisplaySheet sheet = new BookListDisplaySheet(this, getSupportFragmentManager(), coverMode, allSelected);
        sheet.setListener(new BookListDisplaySheet.DisplaySheetListener() {
            @Override
            public void onCoverVisibilityChanged(boolean enabled) {
                adapter.setAllExpanded(enabled);
                allSelected = enabled;
                if (!enabled) {
                    BookTreeNode node = getRootNode();
                    if (node == null) return;
                    int position = items.indexOf(getRootNode());
                    recyclerView.scrollToPosition(position);
                    return;
                }
                int top = 0;
                recyclerView.scrollToPosition(top);
            }

            @Override
            public void onDisplayTypeSelected(int type, BookListAdapter.DisplayStyle style) {
                coverMode = style;
                int value = type;
                // The view id from the sheet picks the adapter, and an id that matches none of the
                // three gives BookListGridAdapter. coverMode comes from the style argument, not
                // from the id.
                if (value == 2131297670) {
                    calculateLayout();
                    MyBookHeaderGridAdapter headerAdapter =
                        new MyBookHeaderGridAdapter(context, items);
                    adapter = headerAdapter;
                } else if (value == 2131297671) {
                    calculateLayout();
                    MyBookLagerGridAdapter lagerAdapter =
                        new MyBookLagerGridAdapter(context, items);
                    adapter = lagerAdapter;
                } else if (value == 2131297672) {
                    calculateLayout();
                    MyBookSimpleGridAdapter simpleAdapter =
                        new MyBookSimpleGridAdapter(context, items);
                    adapter = simpleAdapter;
                } else {
                    calculateLayout();
                    BookListGridAdapter gridAdapter =
                        new BookListGridAdapter(context, items);
                    adapter = gridAdapter;
                }

                // 表示状態保存
                AppPreferences.setAddActivityDisplayType(context, coverMode.toString());

                adapter.resetDetail(coverMode);
                // The first visible position is read before the new adapter is attached, so the
                // same item is scrolled back into view afterwards.
                int pos = stickyLayoutManager.findFirstVisibleItemPosition();
                adapter.configureLayoutManager(stickyLayoutManager);
                adapter.displayMode = displayMode;
                recyclerView.setAdapter(adapter);
                recyclerView.scrollToPosition(pos);
            }
        });
        sheet.showSheet();
    }

    private void showBookPicker() {
        // The grouped books are copied into a new list for the sheet; confirming the sheet leads
        // to addSelectedBooks.
        ArrayList bookGroupList = new ArrayList<>(groupedBooks.values());

        BookImageSheet imageSheet = new BookImageSheet(context, getSupportFragmentManager(), bookGroupList);
        imageSheet.setConfirmListener(() -> showSelectedPopup(imageSheet));
        imageSheet.showSheet();
    }

    private void addSelectedBooks(BookImageSheet sheet) {
        BookListAdapter currentAdapter = adapter;
        if (currentAdapter == null) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The limit is parsed from a string resource. The total is the picked count plus the
        // intent's existing count; for example, a limit of 100 with 95 existing accepts 5 picks
        // (100) but rejects 6 (101).
        int maxCount = Integer.parseInt(getResources().getString(2131755209));
        int total = groupedBooks.size() + getAddingBookCount(getIntent()).intValue();
        if (maxCount >= total) {
            sheet.hideSheet();
            // A confirm that arrives while an add is running returns after hiding the sheet.
            if (adding) {
                return;
            }
            adding = true;
            actionButton.setEnabled(false);
            Notifier.show(this, getText(2131755804), getClass().getName(), getText(2131755787));
            long shelfId = getAddingShelfId(getIntent());
            int bookCount = (int) readingStatusFilter.countBooks(shelfId);
            // Exclusive mode (the picker sheet's switch) moves the books off every other shelf on a
            // worker thread. Otherwise the books are added on the UI thread without leaving their
            // other shelves.
            boolean exclusive = AppPreferences.isBookListAddDialogType(this);
            if (exclusive) {
                // The task gets its own copy of the picked values; its listener sets the result
                // and finishes after the move commits.
                ArrayList list = new ArrayList<>(groupedBooks.values());
                new AddBooksToShelfTask(list, new OnCompleteListener() {
                    @Override
                    public void onComplete() {
                        setResult(RESULT_OK);
                        finish();
                        adding = false;
                    }
                }).executeOnThreadPool(new Void[0]);
                return;
            }
            // This path runs on the UI thread. It writes the books, flags a restart and starts a
            // sync whose log holds only the target shelf id in both entries, then returns
            // RESULT_OK.
            addBooksToShelf(shelfId, groupedBooks);
            ((ApplicationStatus) getApplication()).markRestartRequested();
            BookshelfSyncController.ShelfChangeLog log = new BookshelfSyncController.ShelfChangeLog();
            log.before.put(BookshelfSyncController.ShelfKey.SHELF_ID, String.valueOf(shelfId));
            log.after.put(BookshelfSyncController.ShelfKey.SHELF_ID, String.valueOf(shelfId));
            new BookshelfSyncController(context,
                BookshelfSyncController.BookshelfScreen.BOOK_LIST,
                BookshelfSyncController.BookshelfAction.BOOK_LINK_BOOKSHELF,
                null, log).syncShelfAndReload();
            setResult(RESULT_OK);
            finish();
            adding = false;
            return;
        }
        // The total shown is the same one checked against the limit.
        builder.setMessage(getString(2131755037, Integer.valueOf(total)));
        builder.setPositiveButton(2131756185, null);
        builder.setCancelable(false);
        ((TextView) builder.show().findViewById(android.R.id.message)).setGravity(Gravity.CENTER);
    }

    private void showOverflowMenu(View anchor) {
        // This local variable shadows the adapter field inside this method. A selection change
        // sets the filter active flag, and a picked item goes through applyFilterState.
        BookListDialog adapter = new BookListDialog(context, getSupportFragmentManager(), sectionAdapter);
        adapter.setSelectionListener(new ShortcutAdapter.ActionListener() {
            @Override
            public void onDataChanged(boolean hasSelection, boolean isActive) {
                setFilterActive(hasSelection);
            }

            @Override
            public void onItemSelected(MyBookListData data) {
                applyFilterState(data);
            }
        });
        adapter.showSheet();
    }

    private void onMenuAction(SwitchPopup.SwitchAction action) {
        // Only ordinal 0 opens the display options; every other action is ignored. This relies on
        // the declaration order of SwitchAction.
        int current = action.ordinal();
        switch (current) {
            case 0:
                showViewOptions();
                return;
            default:
                break;
        }
    }

    private void updateAppBarState(AppBarLayout appBar, int verticalOffset) {
        // The vertical offset is not passed on; only the app bar is.
        onAppBarOffsetChanged(appBar);
    }

    private void startRefreshTask() {
        // Runs BookVersionLoader on the thread pool and reloads the books when it reports it has
        // loaded.
        BookVersionLoader loader = new BookVersionLoader(this, new BookVersionLoader.Listener() {
            @Override
            public void onLoaded() {
                reloadBooks();
            }
        });
        loader.executeOnThreadPool(new Void[0]);
    }

    public void reloadBooks() {
        // When LoginState.isNotInitial returns false, a new load starts unless one is already
        // running. Otherwise the spinner and dialog are cleared without loading.
        boolean notInitial = LoginState.isNotInitial(this);
        if (!notInitial) {
            if (loading) {
                return;
            }
            new LoadBooksTask().executeOnThreadPool(new Void[0]);
            return;
        }
        swipeRefresh.setRefreshing(false);
        dismissDialog();
    }

    /**
     * With sync enabled, a ShelfLoadTask runs for the target shelf. An app-version error shows the
     * update dialog and does not refresh; any other failure refreshes. On success, a shelf that no
     * longer exists resets the stored current shelf and page in the default preferences and
     * finishes the screen.
     */
    public void startSync() {
        boolean shouldSync = shouldSyncBookshelf();
        if (shouldSync) {
            Long shelfId = getAddingShelfId(getIntent());
            new ShelfLoadTask(this, ShelfLoadTask.ShelfAction.BOOK_ADD, database, new ShelfLoadTask.ResultListener() {
                @Override
                public void onFailure(ApiResultCode resultCode) {
                    if (ApiResultCode.ERROR_APP_VERSION != resultCode) {
                        startRefreshTask();
                        return;
                    }
                    MinimumVersionCheckTask.showUpdateDialog(AdditionalBookListActivity.this);
                }

                @Override
                public void onSuccess(ApiResultCode resultCode) {
                    boolean exists = shelfExists(shelfId);
                    if (!exists) {
                        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
                        // Long.MIN_VALUE is written for both the current shelf and the page id,
                        // and 0 for the page index.
                        editor.putLong("current", Long.MIN_VALUE);
                        editor.putInt("CurrentBookshelfPageIndex", 0);
                        editor.putLong("CurrentBookshelfPageId", Long.MIN_VALUE);
                        editor.apply();
                        finish();
                        return;
                    }
                    startRefreshTask();
                }
            }).executeOnThreadPool(new Void[0]);
            return;
        }
        checkAccountAndAdd();
    }

    /**
     * Runs a BookListVersionUpTask serially. Its callback keeps any non-null toast. When
     * LoginState.needsLogin returns true, it registers a reading-point update; otherwise it starts
     * a rating update. Every completion path ends in startRefreshTask, and a reading-point error
     * first runs the rating update.
     */
    private void checkAccountAndAdd() {
        BookListVersionUpTask bookListVersionUpTask = new BookListVersionUpTask(itemDao, null, this, new BookListVersionUpTask.ToastListener() {
            @Override
            public void onToast(Toast toast) {
                if (toast != null) {
                    setToast(toast);
                }
                boolean loggedIn = LoginState.needsLogin(AdditionalBookListActivity.this);
                if (loggedIn) {
                    final AdditionalBookListActivity activity = AdditionalBookListActivity.this;
                    LastReadingPointUpdateTask.register(activity, activity.itemDao, AppPreferences.getReadProgressRevisionDate(activity), new LastReadingPointUpdateTask.Callback() {
                        @Override
                        public void onSuccess(ApiResultCode resultCode) {
                            startRefreshTask();
                        }

                        @Override
                        public void onError() {
                            RatingUpdateTask.startUpdate(AdditionalBookListActivity.this, false, new RatingUpdateTask.RatingUpdateCallback() {
                                @Override
                                public void onSuccess() {
                                    startRefreshTask();
                                }

                                @Override
                                public void onFailure(ApiResultCode resultCode) {
                                    startRefreshTask();
                                }
                            });
                        }
                    });
                    return;
                }
                RatingUpdateTask.startUpdate(AdditionalBookListActivity.this, false, new RatingUpdateTask.RatingUpdateCallback() {
                    @Override
                    public void onSuccess() {
                        startRefreshTask();
                    }

                    @Override
                    public void onFailure(ApiResultCode resultCode) {
                        startRefreshTask();
                    }
                });
            }
        }, true, true);
        bookListVersionUpTask.executeSerially(new Void[0]);
    }

    private void toggleSoftKeyboard() {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // toggleSoftInput shows the keyboard if it is hidden and hides it if it is shown.
        imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
    }

    private void onSortClick(View view) {
        showSortDialog();
    }

    private void onDeselectClick(View view) {
        toggleFilterPanel();
    }

    private void onSelectAllClick(View view) {
        toggleFilterPanel();
    }

    private void onAddBooksClick(View view) {
        // The picker opens only when RateLimiter.isRateLimited() returns true; otherwise the click
        // does nothing.
        boolean allowed = RateLimiter.isRateLimited();
        if (!allowed) {
            return;
        }
        showBookPicker();
    }

    private void onRemoveSelectedClick(View view) {
        // Resets the views, then redraws the counts and reapplies currentSortMode;
        // onAddSelectedClick does exactly the same.
        resetViews();
        updateCounts();
        setOrderBy(currentSortMode);
    }

    private void onAddSelectedClick(View view) {
        resetViews();
        updateCounts();
        setOrderBy(currentSortMode);
    }

    private void onBackClick(View view) {
        // No result is set on this path, so the caller receives the default RESULT_CANCELED.
        finish();
    }

    // For every shelf, records the positions of the leading placeholder books.
    private void moveBookToShelf(Long id) {
        // For each shelf id, the shelf's books are walked in the order returned while their
        // version equals AppStrings.emptyBookId, stopping at the first other book. The first and
        // last revisions of that leading run are passed to deleteDisplayOrderRange. For example,
        // revisions 3, 4 and 5 followed by a real book give the range 3 to 5; with no leading
        // placeholder both bounds stay -1.
        Iterator ids = itemDao.getBookshelfIds().iterator();
        while (ids.hasNext()) {
            Long id2 = (Long) ids.next();
            Iterator iterator = itemDao.getBookshelfBooks(id2).iterator();
            int revisionNo = -1;
            int lastRev = -1;
            while (iterator.hasNext()) {
                BookInfoSource book = (BookInfoSource) iterator.next();
                String version = book.getVersion();
                boolean same = AppStrings.emptyBookId.equals(version);
                if (!same) {
                    break;
                }
                int current = -1;
                // revisionNo is still -1 only before the first placeholder is seen, so only that
                // book sets it.
                if (revisionNo == current) {
                    revisionNo = book.getRevision();
                }
                lastRev = book.getRevision();
            }
            readingStatusFilter.deleteDisplayOrderRange(id2, revisionNo, lastRev);
        }
    }
}
