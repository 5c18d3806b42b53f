/*
 * Sorts, groups and filters books into a flat list of BookTreeNode rows that a RecyclerView
 * adapter draws. setOrderBy sorts the displayed books with the comparator for the chosen
 * SortOrder. It then builds depth 0 and depth 1 label nodes with depth 2 book or series rows
 * beneath them, and appends the visible nodes to items in display order. filterBooks narrows books
 * by the bit masks stored in extraMap, the header methods reflect the applied shortcut, and
 * groupedBooks holds the selection outside NORMAL mode. Subclasses supply updateLayout,
 * loadContent and matchesFilter, and onCreate must run first because it builds the comparators,
 * data access objects and layout sizes that the other methods read.
 */
package jp.galnorex.kreader.android.epub.books.mybook;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.appbar.AppBarLayout;

import java.text.Collator;
import java.text.RuleBasedCollator;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import app.bookshelf.ui.BookEntry;
import jp.galnorex.kreader.android.epub.bookshelf.BookshelfItem;
import jp.galnorex.kreader.android.epub.bookshelf.EmptyBookInfo;
import jp.galnorex.kreader.android.epub.support.DispatcherPool;
import jp.galnorex.kreader.android.epub.widget.SingleLineFlowLayout;
import android.content.DialogInterface;
import android.text.TextUtils;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import jp.galnorex.kreader.android.epub.R;
import jp.galnorex.kreader.android.epub.support.EpubTextUtils;
import jp.galnorex.kreader.android.epub.support.LayoutUtils;
import jp.galnorex.kreader.android.epub.widget.KreaderBaseActivity;
import jp.galnorex.kreader.android.epub.widget.ShortcutAdapter;
import java.util.Arrays;
import util001.framework.init.AppStrings;
import java.util.AbstractMap.SimpleEntry;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Map.Entry;
import java.util.Set;
import java.util.TreeMap;
import jp.galnorex.kreader.android.epub.bookshelf.BookshelfListActivity;
import jp.galnorex.kreader.android.epub.support.BuildVariant;
import jp.galnorex.kreader.android.epub.support.KReaderLog;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.widget.RadioGroup;
import jp.galnorex.kreader.android.epub.support.ThemeUtils;
import app.dialog.CenteredDrawableTextView;
import com.google.android.material.snackbar.Snackbar;
import app.dialog.WaitDialog;
import jp.galnorex.kreader.android.epub.books.additionalbook.AdditionalBookListActivity;
import jp.galnorex.kreader.android.epub.bookshelf.ShelfBook;
import jp.galnorex.kreader.android.epub.widget.BookFilterDialog;
import app.db.BookshelfStore;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.DisplayMetrics;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.google.gson.Gson;
import app.db.BookDatabase;
import app.db.BookshelfDao;
import app.db.BookshelfDao2;
import app.db.BookshelfStore2;
import app.db.DatabaseHelper;
import app.db.SearchHistoryDao;
import app.db.UnpurchasedBookDao;
import jp.galnorex.kreader.android.epub.support.AppPreferences;
import app.bookshelf.ui.BookInfoSource;
import app.bookshelf.ui.BookRecord;
import app.book.storage.BookItem;
import app.bookshelf.ui.BookshelfSortOrder;
import app.sync.ChapterLoadTask;
import app.sync.ProductInfo;
import app.sync.UnpurchasedBookListService;
import jp.galnorex.kreader.android.epub.support.BookDownloadManager;
import jp.galnorex.kreader.android.epub.support.NetworkUtils;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * The view fields declared below (searchLayout, searchFilterCell, countText, headerLayout and the
 * rest) are never assigned in this class. They must be non-null before resetViews,
 * updateSearchHeader, setOrderBy or applyCellPadding run, because those methods use them without
 * null checks.
 */
public abstract class BookListBase extends jp.galnorex.kreader.android.epub.widget.KreaderBaseActivity {
    /**
     * Writable database opened in onCreate. Every data access object created there uses it, and so
     * does each ChapterLoadTask that PendingLoadQueue starts.
     */
    public SQLiteDatabase database;
    public BookDatabase itemDao;
    protected BookshelfDao2 bookDao;

    /**
     * Created on the first showProgressDialog call and reused afterwards. dismissDialog only hides
     * it, so later calls show the same instance again.
     */
    protected Dialog progressDialog = null;
    /**
     * Filter selections keyed by the class name of a BookFilterDialog enum, each value an Integer
     * bit mask that filterBooks(List) reads. applyFilterState replaces the map from a saved
     * shortcut, resetViews clears it and saveExtras stores it as JSON.
     */
    protected final Map extraMap = new HashMap<>();

    protected AppBarLayout appBarLayout;
    protected SwipeRefreshLayout swipeRefresh;
    protected RecyclerView recyclerView;
    protected FastScrollBar fastScrollBar;
    /**
     * Set to this in onCreate and used as the Context for views, dialogs and preferences, so it is
     * null before then.
     */
    protected BookListBase activity;
    protected boolean isTablet;
    /**
     * Adapter item count seen on the last scroll callback. hasManyRows is recomputed only when the
     * count differs, so an unchanged list keeps the earlier verdict.
     */
    protected int lastItemCount;
    protected boolean hasManyRows;
    protected SuspendedSearchFilterCell searchFilterCell;

    /**
     * Subtracted as a pixel height in updateTopPadding. Nothing in this class writes it, so it
     * stays 0 unless a subclass sets it.
     */
    protected int selectedSortIndex;

    /**
     * Flipped by toggleFilterPanel, which passes the new value to applySelection to select or
     * clear every book under the depth 1 sections.
     */
    protected boolean filterExpanded;

    protected SingleLineFlowLayout primaryFlowLayout;     protected SingleLineFlowLayout categoryFilterLayout;    protected RelativeLayout headerLayout;
    protected RelativeLayout searchLayout;
    protected RadioButton authorSortRadio;
    protected RadioButton titleRadio;

    protected RadioButton filterRadioTwo;
    protected RadioButton sortRadioButton;
    protected SuspendedSearchFilterCell searchFilterCell2;

    protected TextView emptyTitleView;
    protected TextView emptyMessageView;

    protected LinearLayout listLayout;
    protected TextView headerText;
    /**
     * Node passed to adapter.updateRecordedTree after each rebuild. setCurrentItem sets it;
     * setOrderBy (on a change of order) and reloadDisplay reset it to null.
     */
    protected BookTreeNode rootNode;
    protected LocalBroadcastManager broadcastManager;
    /**
     * Title of the applied shortcut, empty when none is applied. A non-blank value makes
     * getDisplayBooks return sortedBooks and makes updateSearchHeader show the title.
     */
    protected String currentQuery = "";
    /**
     * The field bookList holds the applied shortcut's items. Its size feeds the count text, and
     * its entries become chips through categoryFilterLayout.addTexts. Inside setOrderBy a local
     * variable of the same name hides this field.
     */
    protected StickyLayoutManager stickyLayoutManager;      protected final List bookList = new ArrayList();
    /**
     * Shelf list used for the ORDER_BY_BOOKSHELF sections and by applyFieldValues. loadShelves
     * fills it with an 'all' entry of id -1 at index 0, followed by the stored shelves.
     */
    protected BookshelfDao2.ShelfSummary[] fieldValues = new BookshelfDao2.ShelfSummary[0];
    protected TextView headerTextView;
    protected TextView countText;

    protected TextView filterButtonView;

    /**
     * allBooks is the full loaded set, and getDisplayBooks picks between it and sortedBooks.
     * calculateLayout writes the six slots of columnCounts: 0 is the first column width with
     * margin, 1 the cell width, 2 the screen width, 3 the cell padding, 4 the outer margin plus
     * padding and 5 the column count. Slot 2 sizes the StickyLayoutManager in onCreate.
     */
    protected BookInfoSource[] allBooks = new BookInfoSource[0];     protected BookInfoSource[] sortedBooks = new BookInfoSource[0];     protected BookInfoSource[] filteredBooks = new BookInfoSource[0];     protected BookInfoSource[] visibleBooks = new BookInfoSource[0];     protected final List pendingItems = new CopyOnWriteArrayList<>();     protected final int[] columnCounts = new int[6];     protected BookListAdapter.DisplayStyle coverMode = BookListAdapter.DisplayStyle.TILE_COVER;

    protected ViewGroup contentContainer;
    protected TextView countTextView;
    /**
     * Forwards every scroll position to fastScrollBar and decides whether the list is long enough
     * for that bar to be worth showing.
     */
    protected RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);

            // Range, extent and offset are the RecyclerView's own scroll measures in pixels and
            // are passed unchanged to the bar.
            int rangeY = recyclerView.computeVerticalScrollRange();
            int extentY = recyclerView.computeVerticalScrollExtent();
            int offsetY = recyclerView.computeVerticalScrollOffset();
            int itemCount = adapter.getItemCount();

            if (itemCount == lastItemCount) {
                fastScrollBar.onRecyclerScrolled(offsetY, rangeY, extentY, hasManyRows);
                return;
            }

            lastItemCount = itemCount;

            // The fast scroll bar is only worth showing when the content spans at least three screens.
            if (extentY > 0) {
                // Worked example: range 2500 and extent 1000 give 2.5, which Math.round takes to
                // 3, so hasManyRows is true. Range 2400 gives 2.4, which rounds to 2, so it is
                // false. An extent of 0 means nothing is laid out, and the division is skipped.
                int ratio = Math.round(rangeY * 1.0f / extentY);
                hasManyRows = ratio >= 3;
            } else {
                hasManyRows = false;
            }

            fastScrollBar.onRecyclerScrolled(offsetY, rangeY, extentY, hasManyRows);
        }
    };

    protected BookListAdapter adapter;
    protected DatabaseHelper bookRepository;

    protected BookshelfDao readingStatusFilter;
    /**
     * Registered in onCreate with LocalBroadcastManager for the action equal to the package name,
     * and unregistered in onDestroy. A broadcast whose boolean extra searchReset is true clicks
     * searchFilterCell.fifthLabel in code, so the reset runs through that view's own click
     * handler.
     */
    protected BroadcastReceiver searchResetReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean resetFlag = intent.getBooleanExtra("searchReset", false);
            if (!resetFlag) {
                return;
            }

            searchFilterCell.fifthLabel.callOnClick();
        }
    };

    /**
     * When true, buildSections replaces the PendingLoadQueue and submits a BookRefreshRunnable for
     * each series row it builds. isSearchMode returns this same flag.
     */
    protected boolean cacheEnabled;
    protected UnpurchasedBookDao bookStateStore;
    protected BookshelfStore shelfStore;
    protected Toast toast;

    /**
     * Display size name that calculateLayout compares with BaseBookView.ViewSize.LAGER. onCreate
     * loads it from AppPreferences, and reloadDisplay replaces it only when the stored value has
     * changed.
     */
    protected String defaultLayoutName = BaseBookView.ViewSize.LAGER.toString();
    public Handler handler = new Handler();

    protected LinearLayout filterGroupLayout;     protected LinearLayout filterLayout;
    protected LinearLayout sortLayout;
    /**
     * comparators is indexed by SortOrder.ordinal(), so onCreate must list the comparators in the
     * enum's declaration order; for example comparators[5] is the series comparator.
     * currentSortMode holds the order of an instance that is not a MyBookListActivity.
     */
    protected Comparator comparators[];      protected SortOrder currentSortMode;
    /**
     * Outside NORMAL mode, setOrderBy keeps groupedBooks in step with the rebuilt list. resetViews
     * shows the search area only in EDIT mode.
     */
    protected BaseBookView.ListMode displayMode = BaseBookView.ListMode.NORMAL;
    /**
     * Selected books keyed by version string. updateBookSelection adds and removes entries and
     * containsItem reads them. Outside NORMAL mode setOrderBy rebuilds the map, keeping only books
     * that were already selected.
     */
    protected final LinkedHashMap groupedBooks = new LinkedHashMap<>();

    protected View dividerView;
    /**
     * Static, so every MyBookListActivity instance shares one sort order. setOrderBy compares
     * against it to decide whether the previous expansion state still applies.
     */
    protected static SortOrder defaultSortMode;

    /**
     * Current PendingLoadQueue, replaced by buildSections while cacheEnabled is true. It stays
     * null otherwise, so addEntryToCache and removeEntryFromCache need it set first.
     */
    private PendingLoadQueue sectionCache = null;

    /**
     * Null default ids sort first: two nulls give 0, null against 5 gives -1, and 3 against 5
     * gives -1 through Integer.compareTo.
     */
    private int compareByKey(BookInfoSource a, BookInfoSource b) {
        Integer idA = a.getDefaultId();
        Integer idB = b.getDefaultId();

        if (idA == null && idB == null) {
            return 0;
        }
        if (idA == null) {
            return -1;
        }
        if (idB == null) {
            return 1;
        }
        return idA.compareTo(idB);
    }

    // Compares the title against the series name with a trailing full-width parenthesised part removed.
    private boolean startsWithBaseName(String series, String title) {
        int openParen = series.lastIndexOf("\uff08");
        int closeParen = series.lastIndexOf("\uff09");
        // Worked example: for a six-character series ending in a full-width pair, the open mark at
        // index 3 and the close mark at index 5 give endIndex 3, so the first three characters
        // form the prefix. Without a trailing close mark endIndex is length - 1, so the last
        // character is dropped and "ABC" yields "AB". buildGroups calls this only with a non-empty
        // series, because an empty one would give substring an end of -1.
        int endIndex = openParen != -1 && closeParen != -1 ? openParen : series.length() - 1;
        if (closeParen != series.length() - 1) {
            endIndex = series.length() - 1;
        }
        String prefix = series.substring(0, endIndex);
        return title.startsWith(prefix);
    }

    // Titles starting with a single-byte character sort before the others.
    private int compareTitlesThai(String a, String b) {
        // The check on a comes first, so an empty or null a yields -1 even when b is empty too.
        // Both titles are upper-cased before comparing. The single-byte test uses getBytes in the
        // platform default charset, which is UTF-8 on Android, so only ASCII first characters
        // count. Example: "apple" against "Banana" compares "APPLE" with "BANANA" and gives a
        // negative value.
        if (jp.galnorex.kreader.android.epub.support.EpubTextUtils.isNullOrEmpty(a)) {
            return -1;
        }
        if (jp.galnorex.kreader.android.epub.support.EpubTextUtils.isNullOrEmpty(b)) {
            return 1;
        }

        String upperA = a.toUpperCase();
        String upperB = b.toUpperCase();

        String firstCharA = upperA.substring(0, 1);
        String firstCharB = upperB.substring(0, 1);

        boolean isLatinA = firstCharA.getBytes().length == 1;
        boolean isLatinB = firstCharB.getBytes().length == 1;

        if (isLatinA && !isLatinB) {
            return -1;
        }
        if (!isLatinA && isLatinB) {
            return 1;
        }
        if (isLatinA && isLatinB) {
            return upperA.compareTo(upperB);
        }

        // Two non-ASCII first characters reach a collator for the Thai locale, which is fetched
        // again on each call.
        RuleBasedCollator thaiCollator = (RuleBasedCollator) Collator.getInstance(new Locale("TH"));
        return thaiCollator.compare(upperA, upperB);
    }

    // Titles starting with a single-byte character sort before the others.
    private int compareTitlesChinese(String a, String b) {
        // Same steps as compareTitlesThai, except that a traditional Chinese collator orders two
        // titles whose first characters are both non-ASCII. The Tw build's series, author and
        // title ordering calls it.
        if (jp.galnorex.kreader.android.epub.support.EpubTextUtils.isNullOrEmpty(a)) {
            return -1;
        }
        if (jp.galnorex.kreader.android.epub.support.EpubTextUtils.isNullOrEmpty(b)) {
            return 1;
        }

        String upperA = a.toUpperCase();
        String upperB = b.toUpperCase();

        String firstCharA = upperA.substring(0, 1);
        String firstCharB = upperB.substring(0, 1);

        boolean isLatinA = firstCharA.getBytes().length == 1;
        boolean isLatinB = firstCharB.getBytes().length == 1;

        if (isLatinA && !isLatinB) {
            return -1;
        }
        if (!isLatinA && isLatinB) {
            return 1;
        }
        if (isLatinA && isLatinB) {
            return upperA.compareTo(upperB);
        }

        RuleBasedCollator collator = (RuleBasedCollator) Collator.getInstance(Locale.TRADITIONAL_CHINESE);
        return collator.compare(upperA, upperB);
    }

    /**
     * Adds one depth 1 section for label and one depth 2 row per group entry, where each entry
     * maps a series key to that series' books. The section node is always appended to items, but
     * its rows are appended only while the section is expanded, which isVisibleSection decides
     * from the previous tree in openSections. Example: entries of 3 and 2 books give the section a
     * page index of 5 (books), a total of 2 (rows), and row counts 0 and 1.
     */
    private void buildSections(List groupEntries, String label, List openSections) {
        // An empty group list adds nothing, not even the label.
        if (groupEntries.size() == 0) {
            return;
        }

        // The previous queue's pending entries are cleared and the queue is replaced before any
        // refresh for this section is submitted.
        if (cacheEnabled) {
            if (sectionCache != null) {
                sectionCache.pendingQueue.clear();
            }
            sectionCache = new PendingLoadQueue();
        }

        BookEntry labelEntry = createLabelItem(label);
        int pageIndex = 0;
        // addItem's second argument seeds the page index. It starts at 0 here and grows by each
        // row's book count in the loop.
        BookTreeNode sectionNode = addItem(labelEntry, 0, 1, true);
        boolean isExpanded = isVisibleSection(openSections, sectionNode);
        for (Object obj : groupEntries) {
            Map.Entry entry = (Map.Entry) obj;

            int bookCount = ((List) entry.getValue()).size();
            sectionNode.setPageIndex(sectionNode.getPageIndex() + bookCount);

            BookshelfItem item = new BookshelfItem((List) entry.getValue());
            BookTreeNode itemNode = addItem(item, bookCount, 2, isExpanded);

            // Each series row gets a companion EmptyBookInfo node, reached through getNext rather
            // than getChildren. updateChildStates and setSelectedRecursive read the row's books
            // from it.
            BookTreeNode emptyInfoNode = new BookTreeNode();
            EmptyBookInfo emptyInfo = new EmptyBookInfo(item);
            emptyInfoNode.setData(emptyInfo);
            emptyInfoNode.setParent(itemNode);
            itemNode.setNext(emptyInfoNode);

            if (cacheEnabled) {
                // One BookRefreshRunnable per row, holding this activity and the row's
                // BookshelfItem.
                DispatcherPool.getInstance().execute(new BookRefreshRunnable(this, item));
            }

            // count is the row's 0-based position in the section, whatever number of books the row
            // holds.
            itemNode.setCount(pageIndex);
            itemNode.setParent(sectionNode);
            sectionNode.getChildren().add(itemNode);
            pageIndex++;
        }
        sectionNode.setTotal(pageIndex);
        sectionNode.setExpanded(isExpanded);
    }

    private View createDividerView() {
        View divider = new View(activity);
        // The divider is 1dp wide and as tall as its parent.
        divider.setLayoutParams(new ViewGroup.LayoutParams(jp.galnorex.kreader.android.epub.support.LayoutUtils.dpToPx(activity, 1.0F), ViewGroup.LayoutParams.MATCH_PARENT));
        divider.setBackground(getDrawable(2131099975));
        return divider;
    }

    protected LinearLayout contentLayout;

    protected SearchHistoryDao sectionAdapter;

    /**
     * Single action that showSnackbar attaches to its action button and that runClickAction runs.
     */
    public interface ActionCallback {
        void onAction();
    }

    /**
     * Orders by series title with nulls first, then by default id, then by score, each ascending.
     * Two books with no series title go straight to the id and score steps. CompositeComparator
     * adds the book id as the last tie-breaker.
     */
    private int compareEntries(BookInfoSource seriesA, BookInfoSource seriesB) {
        String titleA = seriesA.getSeriesTitle();
        String titleB = seriesB.getSeriesTitle();
        if (titleA == null && titleB == null) {
            int cmp = compareByKey(seriesA, seriesB);
            if (cmp != 0) {
                return cmp;
            }
            return compareByScore(seriesA, seriesB);
        }
        if (titleA == null) {
            return -1;
        }
        if (titleB == null) {
            return 1;
        }
        int cmp = titleA.compareTo(titleB);
        if (cmp != 0) {
            return cmp;
        }
        cmp = compareByKey(seriesA, seriesB);
        if (cmp != 0) {
            return cmp;
        }
        return compareByScore(seriesA, seriesB);
    }

    /**
     * Accepts only codes of exactly five characters, SC_ followed by two digits. "SC_07" gives 7,
     * "SC_00" gives null because zero is rejected, and "SC_7" gives null on length.
     * TitleOrderComparator and the Tw title grouping use the result.
     */
    private Integer parseSectionNumber(BookInfoSource books2) {
        if (EpubTextUtils.isNullOrEmpty(books2.getSectionCode())) {
            return null;
        }
        int length = books2.getSectionCode().length();
        if (length == 5) {
            Matcher matcher = Pattern.compile("^" + "SC_" + "([0-9]{2})$").matcher(books2.getSectionCode());
            if (matcher.find()) {
                int parseInt = Integer.parseInt(matcher.group(1));
                if (parseInt != 0) {
                    return parseInt;
                }
            }
        }
        return null;
    }

    // A section not yet in the list is shown; otherwise its current expanded state is kept.
    private boolean isVisibleSection(List list, BookTreeNode bookTreeNode) {
        // Relies on BookTreeNode.equals to match a freshly built node with its counterpart in the
        // previous tree. After a change of order setOrderBy empties the list, so no node matches.
        int indexOf = list.indexOf(bookTreeNode);
        if (indexOf == -1) {
            return true;
        }
        if (((BookTreeNode) list.get(indexOf)).isExpanded()) {
            return true;
        }
        return false;
    }

    private void onFilterClicked(MyBookListData myBookListData, View view) {
        applyFilterState(myBookListData);
    }

    private void addEntryToCache(BookshelfItem bookshelfItem) {
        sectionCache.processEntry(bookshelfItem);
    }

    private void removeEntryFromCache(BookshelfItem bookshelfItem) {
        sectionCache.processEntry(bookshelfItem);
    }

    private void applyDisplayMode(SortOrder sortOrder) {
        setOrderBy(sortOrder);
    }

    /**
     * These static forwarders let code outside this class reach private instance methods through a
     * BookListBase reference.
     */
    public static void setDisplayMode(BookListBase baseActivity, SortOrder sortOrder) {
        baseActivity.applyDisplayMode(sortOrder);
    }

    /**
     * Uses searchFilterCell's measured height, so the minimum is useful only after that view has
     * been measured; before then it is 0.
     */
    private void syncSearchBarHeight() {
        filterLayout.setMinimumHeight(searchFilterCell.getMeasuredHeight());
    }

    public static void handleFilterClick(BookListBase baseActivity, MyBookListData myBookListData, View view) {
        baseActivity.onFilterClicked(myBookListData, view);
    }

    private static void onDialogDismissed(DialogInterface dialogInterface) {
    }

    public static void runClickAction(ActionCallback actionCallback, View view) {
        invokeListener(actionCallback, view);
    }

    private static void invokeListener(ActionCallback actionCallback, View view) {
        actionCallback.onAction();
    }

    public static void notifyEntryRemoved(BookListBase baseActivity, BookshelfItem bookshelfItem) {
        baseActivity.removeEntryFromCache(bookshelfItem);
    }

    public static void notifyEntryAdded(BookListBase baseActivity, BookshelfItem bookshelfItem) {
        baseActivity.addEntryToCache(bookshelfItem);
    }

    public static void syncSearchBarHeightFor(BookListBase baseActivity) {
        baseActivity.syncSearchBarHeight();
    }

    public static void dismissDialog(DialogInterface dialogInterface) {
        onDialogDismissed(dialogInterface);
    }

    /**
     * In NORMAL mode groupedBooks is left untouched. Otherwise it is rebuilt from the displayed
     * selections followed by the hidden ones, in insertion order.
     */
    private void replaceVisibleEntries(LinkedHashMap linkedHashMap, LinkedHashMap linkedHashMap2) {
        if (displayMode == BaseBookView.ListMode.NORMAL) {
            return;
        }
        groupedBooks.clear();
        groupedBooks.putAll(linkedHashMap);
        groupedBooks.putAll(linkedHashMap2);
    }

    /**
     * Copies only books already in groupedBooks, so after replaceVisibleEntries the selection
     * holds just the selected books that were passed in here.
     */
    private void addVisibleEntry(LinkedHashMap linkedHashMap, BookInfoSource books2) {
        if (displayMode == BaseBookView.ListMode.NORMAL) {
            return;
        }
        if (containsItem(books2.getVersion())) {
            linkedHashMap.put(books2.getVersion(), books2);
        }
    }

    /**
     * Returns the header to its no-shortcut state. It clears extraMap, bookList and currentQuery,
     * shows the normal row of both filter cells, empties the count, title and chip views and
     * expands the app bar. It does not rebuild the list itself.
     */
    protected void resetViews() {
        extraMap.clear();
        bookList.clear();
        currentQuery = "";
        SuspendedSearchFilterCell suspendedSearchFilterCell = this.searchFilterCell;
        suspendedSearchFilterCell.normalView.setVisibility(View.VISIBLE);
        suspendedSearchFilterCell.selectedView.setVisibility(View.GONE);
        SuspendedSearchFilterCell suspendedSearchFilterCell2 = this.searchFilterCell2;
        suspendedSearchFilterCell2.normalView.setVisibility(View.VISIBLE);
        suspendedSearchFilterCell2.selectedView.setVisibility(View.GONE);
        this.filterButtonView.setVisibility(View.VISIBLE);
        this.countText.setVisibility(View.VISIBLE);
        this.countTextView.setVisibility(View.GONE);
        this.headerTextView.setVisibility(View.GONE);
        this.countTextView.setText("");
        this.headerTextView.setText("");
        this.emptyTitleView.setVisibility(View.GONE);
        this.emptyTitleView.setText("");
        this.emptyMessageView.setVisibility(View.GONE);
        this.emptyMessageView.setText("");
        this.categoryFilterLayout.removeAllViewsInLayout();
        this.primaryFlowLayout.removeAllViewsInLayout();
        this.appBarLayout.setExpanded(true);
        // The search area is visible only in EDIT mode. Both branches make the same scrollToPosition(0) call.
        if (displayMode != BaseBookView.ListMode.EDIT) {
            setSearchVisibility(View.GONE);
            recyclerView.scrollToPosition(0);
            return;
        }
        setSearchVisibility(View.VISIBLE);
        recyclerView.scrollToPosition(0);
    }

    /** A shortcut row was added, removed or renamed: the shortcut tiles are rebuilt. */
    public void setFilterActive(boolean shortcutsChanged) {
        if (!shortcutsChanged) {
            return;
        }
        // buildFilterTags rebuilds the tiles from sectionAdapter first, so that updatePanelPadding
        // reads the group's new visibility when it picks the divider padding.
        buildFilterTags(filterGroupLayout);
        updatePanelPadding();
    }

    /**
     * Rebuilds one tile per saved shortcut from sectionAdapter.getShortcuts(), each a third of the
     * screen width after a side allowance. On a phone 360 px wide at density 1, (360 - 40) / 3
     * gives 106 px tiles. The group is hidden when there are no shortcuts, but its padding is
     * still applied.
     */
    protected void buildFilterTags(ViewGroup viewGroup) {
        int sideAllowance;
        int sidePadding;
        viewGroup.removeAllViews();
        int screenWidth = LayoutUtils.getScreenWidth(activity);
        int verticalPadding = LayoutUtils.dpToPx(activity, 6.0f);
        int horizontalPadding = LayoutUtils.dpToPx(activity, 8.0f);
        if (isTablet) {
            sideAllowance = LayoutUtils.dpToPx(activity, 56.0f);
            sidePadding = LayoutUtils.dpToPx(activity, 20.0f);
        } else {
            sideAllowance = LayoutUtils.dpToPx(activity, 40.0f);
            sidePadding = LayoutUtils.dpToPx(activity, 12.0f);
        }
        // The allowance equals both side paddings plus two 8dp gaps: 12 + 12 + 8 + 8 = 40 on a
        // phone and 20 + 20 + 8 + 8 = 56 on a tablet. Integer division drops any remainder, so
        // three tiles always fit.
        int tileWidth = (screenWidth - sideAllowance) / 3;
        List shortcuts = sectionAdapter.getShortcuts();
        if (shortcuts.size() == 0) {
            viewGroup.setVisibility(View.GONE);
        } else {
            viewGroup.setVisibility(View.VISIBLE);
        }
        int groupVerticalPadding = LayoutUtils.dpToPx(activity, 10.0f);
        viewGroup.setPadding(sidePadding, groupVerticalPadding, sidePadding, groupVerticalPadding);
        Iterator iterator = shortcuts.iterator();
        while (iterator.hasNext()) {
            MyBookListData myBookListData = (MyBookListData) iterator.next();
            TextView textView = new TextView(activity);
            textView.setMaxLines(1);
            textView.setEllipsize(TextUtils.TruncateAt.END);
            textView.setBackgroundResource(R.drawable.tile_genre);
            // Scaled pixels (sp), so the tile text follows the user's font size setting.
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10.0f);
            textView.setTextColor(getResources().getColor(R.color.light_font));
            textView.setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding);
            textView.setText(myBookListData.getTitle());
            // Tiles have a fixed width and their own height.
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(tileWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
            // indexOf uses equals, so the first tile, and any tile equal to it, gets no 8dp left
            // gap.
            if (shortcuts.indexOf(myBookListData) != 0) {
                layoutParams.leftMargin = horizontalPadding;
            }
            textView.setLayoutParams(layoutParams);
            textView.setGravity(Gravity.CENTER);
            textView.setOnClickListener(new MyBookTileClickListener(this, myBookListData));
            viewGroup.addView(textView);
        }
    }

    /**
     * Applies a saved shortcut: its attribute map replaces extraMap, its items replace bookList
     * and its title becomes currentQuery, then updateSearchHeader redraws the header. The progress
     * dialog is shown here but not dismissed; dismissDialog closes it.
     */
    public void applyFilterState(MyBookListData myBookListData) {
        showProgressDialog();
        extraMap.clear();
        extraMap.putAll(myBookListData.getAttributes());
        bookList.clear();
        bookList.addAll(myBookListData.getItems());
        currentQuery = myBookListData.getTitle();
        updateSearchHeader();
        // A pinned entry keeps its place. Only a PinMode.NONE entry (its status is carried in total) is
        // touched, which moves it to the end of the history.
        if (ShortcutAdapter.PinMode.NONE.getValue() != myBookListData.getTotal()) {
            return;
        }
        sectionAdapter.refreshCreateTime(myBookListData.getPosition());
    }

    /**
     * Keeps the list and the fast scroll bar directly under the app bar's visible bottom edge, and
     * ignores a negative bottom. The second filter cell appears once the in-list search area has
     * scrolled to within 56dp plus the status bar height of the screen top. For example, at
     * density 1 with a 24 px status bar, that is a top of 80 px or less.
     */
    protected void onAppBarOffsetChanged(AppBarLayout appBarLayout) {
        if (appBarLayout.getBottom() < 0) {
            return;
        }
        this.contentContainer.setTranslationY(appBarLayout.getBottom());
        this.fastScrollBar.setTranslationY(appBarLayout.getBottom());
        if (this.searchLayout.getVisibility() == View.GONE) {
            this.searchFilterCell2.setVisibility(View.GONE);
        } else if (LayoutUtils.getLocationOnScreen(this.searchLayout)[1] <= LayoutUtils.dpToPx(activity, 56.0f) + LayoutUtils.getStatusBarHeight(activity)) {
            this.searchFilterCell2.setVisibility(View.VISIBLE);
        } else {
            this.searchFilterCell2.setVisibility(View.GONE);
        }
    }

    /**
     * Scrolls so that the row at position i sits just below the filter bar and, when z is true,
     * below the header text too; hidden views count as 0. Example: a 48 px filter bar and a 30 px
     * header with z true give an offset of 78. A row already showing with its top at 50 is moved,
     * one at 100 is left alone, and a row not yet laid out is always scrolled to.
     */
    public void scrollToSection(int i, boolean z) {
        View findViewById = this.contentContainer.findViewById(R.id.layout_filter);
        View findViewById2 = this.contentContainer.findViewById(R.id.header_text);
        int visibility = findViewById.getVisibility();
        int height = visibility != View.VISIBLE ? 0 : findViewById.getHeight();
        if (z) {
            int visibility2 = findViewById2.getVisibility();
            height += visibility2 != View.VISIBLE ? 0 : findViewById2.getHeight();
        }
        View findViewByPosition = stickyLayoutManager.findViewByPosition(i);
        if (findViewByPosition == null) {
            stickyLayoutManager.scrollToPositionWithOffset(i, height);
        } else if (findViewByPosition.getTop() < height) {
            stickyLayoutManager.scrollToPositionWithOffset(i, height);
        }
    }

    /**
     * Null scores sort first and two nulls tie; otherwise Double.compareTo gives ascending order.
     */
    public int compareByScore(BookInfoSource seriesA, BookInfoSource seriesB) {
        Double scoreA = seriesA.getScore();
        Double scoreB = seriesB.getScore();
        if (scoreA == null && scoreB == null) {
            return 0;
        }
        if (scoreA == null) {
            return -1;
        }
        if (scoreB == null) {
            return 1;
        }
        return scoreA.compareTo(scoreB);
    }

    /**
     * Writes each book's shelf name into its summary by matching the book's timestamp with a shelf
     * id. The first matching shelf wins, and books matching none keep their summary. A null or
     * empty input on either side leaves every book untouched. With the list from loadShelves, a
     * book whose timestamp is -1 takes the name of the 'all' entry.
     */
    protected void applyFieldValues() {
        BookInfoSource[] allBooks = this.allBooks;
        if (allBooks == null) {
            return;
        }
        BookshelfDao2.ShelfSummary[] filterOptions = this.fieldValues;
        if (filterOptions == null) {
            return;
        }
        int bookCount = allBooks.length;
        if (bookCount == 0) {
            return;
        }
        int optionCount = filterOptions.length;
        if (optionCount == 0) {
            return;
        }
        for (BookInfoSource book : allBooks) {
            for (BookshelfDao2.ShelfSummary option : filterOptions) {
                if (book.getTimestamp() == option.id) {
                    book.setSummary(option.name);
                    break;
                }
            }
        }
    }

    /**
     * The icon and text are chosen from the value before the flip, and the same pair is set on
     * both filter cells so the in-list cell and its sticky copy agree. applySelection then runs
     * with the new value before loadContent reloads the list.
     */
    protected void toggleFilterPanel() {
        boolean selected;
        selected = this.filterExpanded;
        this.filterExpanded = !selected;

        if (selected) {
            searchFilterCell.coverImage.setImageResource(2131230811);
            searchFilterCell.titleView.setText(2131755325);
            searchFilterCell2.coverImage.setImageResource(2131230811);
            searchFilterCell2.titleView.setText(2131755325);
        } else {
            searchFilterCell.coverImage.setImageResource(2131230813);
            searchFilterCell.titleView.setText(2131755324);
            searchFilterCell2.coverImage.setImageResource(2131230813);
            searchFilterCell2.titleView.setText(2131755324);
        }
        applySelection(filterExpanded);
        loadContent();
    }

    /**
     * Toggles selection for every book under node. updateChildStates marks a node not visible as
     * soon as one selectable book is missing from groupedBooks, so visible reads as "all
     * selected": this call selects every book when not all are, and clears them when all are. With
     * selected true the node is treated as a section and its children are walked. With false it is
     * a series row whose books sit in the EmptyBookInfo reached through getNext.
     */
    public void setSelectedRecursive(jp.galnorex.kreader.android.epub.books.mybook.BookTreeNode node, boolean selected) {
        boolean visible;
        visible = !node.isVisible();

        if (selected) {
            for (Iterator iterator = node.getChildren().iterator(); iterator.hasNext();) {
                jp.galnorex.kreader.android.epub.books.mybook.BookTreeNode child = (jp.galnorex.kreader.android.epub.books.mybook.BookTreeNode) iterator.next();
                if (child.getData() instanceof jp.galnorex.kreader.android.epub.bookshelf.BookshelfItem) {
                    // Series rows also store the new flag, so their own visible state flips
                    // together with their books.
                    child.setVisible(visible);
                    for (Iterator itemIterator = ((jp.galnorex.kreader.android.epub.bookshelf.BookshelfItem) child.getData()).getItems().iterator(); itemIterator.hasNext();) {
                        updateBookSelection((BookInfoSource) itemIterator.next(), visible);
                    }
                } else if (child.getData() instanceof jp.galnorex.kreader.android.epub.bookshelf.EmptyBookInfo) {
                    for (Iterator emptyIterator = ((jp.galnorex.kreader.android.epub.bookshelf.EmptyBookInfo) child.getData()).getBookList().iterator(); emptyIterator.hasNext();) {
                        updateBookSelection((BookInfoSource) emptyIterator.next(), visible);
                    }
                } else {
                    updateBookSelection((BookInfoSource) child.getData(), visible);
                }
            }
        } else {
            // This branch needs node.getNext() to hold an EmptyBookInfo, and only multi-book
            // series rows built by buildSections or buildGroups have one.
            for (Iterator entryIterator = ((jp.galnorex.kreader.android.epub.bookshelf.EmptyBookInfo) node.getNext().getData()).getBookList().iterator(); entryIterator.hasNext();) {
                updateBookSelection((BookInfoSource) entryIterator.next(), visible);
            }
        }
    }

    // Builds a section node for the entries and groups entries of the same series beneath it.
    protected void buildGroups(String key, List entries, List filterKeys, jp.galnorex.kreader.android.epub.books.mybook.BookTreeNode parent) {
        // Removes entries from the caller's list as it groups them, so the list passed in is empty
        // afterwards. Example outside title order: A and B with default id 7 and C with id 9, all
        // with a series name, give rows {A, B} and {C}, counts 0 and 1, and a section total of 2.
        // parent may be null, as for the top-level title and series groups.
        jp.galnorex.kreader.android.epub.books.mybook.BookTreeNode bookshelfItem;
        int count = entries.size();

        if (count == 0) {
            return;
        }

        // The label node is always appended to items, with the entry count as its page index; the
        // rows below it are appended only while it is expanded.
        jp.galnorex.kreader.android.epub.books.mybook.BookTreeNode groupNode = addItem(createLabelItem(key), count, 1, true);
        groupNode.setParent(parent);
        boolean expanded = isVisibleSection(filterKeys, groupNode);
        groupNode.setExpanded(expanded);

        int total = 0;
        while (entries.size() > 0) {
            List bucket = new ArrayList();
            BookInfoSource firstEntry = (BookInfoSource) entries.get(0);
            bucket.add(firstEntry);

            for (Iterator checkIterator = entries.iterator(); checkIterator.hasNext();) {
                BookInfoSource candidate = (BookInfoSource) checkIterator.next();
                // A candidate joins the first entry's row when it is a different version with a
                // non-empty series name and the same default id, and that id is not -1.
                // candidate.getDefaultId() is called on directly, so every entry reaching that
                // test needs a non-null default id.
                if (candidate.getVersion().equals(firstEntry.getVersion())
                        || jp.galnorex.kreader.android.epub.support.EpubTextUtils.isNullOrEmpty(candidate.getFormat())
                        || !candidate.getDefaultId().equals(firstEntry.getDefaultId())
                        || candidate.getDefaultId() == -1) {
                    // not grouped with the first entry
                } else {
                    SortOrder titleOrder = SortOrder.ORDER_BY_TITLE;
                    SortOrder currentOrder = getBookListType();
                    // In title order a candidate also needs a title that starts with its series
                    // base name, so books that merely share a series id stay apart; the other
                    // orders group on the id alone.
                    if (titleOrder != currentOrder || startsWithBaseName(candidate.getFormat(), candidate.getTitle())) {
                        bucket.add(candidate);
                    }
                }
            }

            int bucketSize = bucket.size();
            // A lone entry becomes a plain book row with no EmptyBookInfo companion, so
            // setSelectedRecursive with false must not be called on it.
            if (bucketSize <= 1) {
                bookshelfItem = addItem(firstEntry, 0, 2, expanded);
            } else {
                jp.galnorex.kreader.android.epub.bookshelf.BookshelfItem item;
                BookInfoSource[] sortedEntries = (BookInfoSource[]) bucket.toArray(new BookInfoSource[0]);
                SortOrder titleOrder = SortOrder.ORDER_BY_TITLE;
                SortOrder currentOrder = getBookListType();
                if (titleOrder == currentOrder) {
                    // Only title order re-sorts the bucket with the series comparator; other
                    // orders keep the order of the list passed in.
                    Arrays.sort(sortedEntries, BookListBase.this.comparators[SortOrder.ORDER_BY_SERIES.ordinal()]);
                }

                item = new jp.galnorex.kreader.android.epub.bookshelf.BookshelfItem(Arrays.asList(sortedEntries));
                // setPageNumber stores the shared default id on the BookshelfItem.
                item.setPageNumber(firstEntry.getDefaultId());
                bookshelfItem = addItem(item, bucket.size(), 2, expanded);

                jp.galnorex.kreader.android.epub.books.mybook.BookTreeNode childNode = new jp.galnorex.kreader.android.epub.books.mybook.BookTreeNode();
                childNode.setData(new jp.galnorex.kreader.android.epub.bookshelf.EmptyBookInfo(item));
                childNode.setParent(bookshelfItem);
                bookshelfItem.setNext(childNode);
            }

            int currentLevel = total + 1;
            bookshelfItem.setCount(total);
            bookshelfItem.setParent(groupNode);
            groupNode.getChildren().add(bookshelfItem);
            // removeAll uses equals, so the bucket's books and any equal duplicates leave the
            // list. Each pass removes at least the first entry, so the loop ends.
            entries.removeAll(bucket);
            total = currentLevel;
        }

        groupNode.setTotal(total);
    }

    /**
     * Redraws the header for the four combinations of currentQuery and bookList. With both empty,
     * the default second row shows and the search area is hidden in NORMAL mode. Otherwise the
     * first row, chips and search area show and the list scrolls to the top. A query puts its text
     * in countTextView and headerTextView, and items produce a count such as countPrefix + "3" +
     * countSuffix for three items, in both emptyTitleView and emptyMessageView.
     */
    protected void updateSearchHeader() {
        categoryFilterLayout.removeAllViewsInLayout();
        primaryFlowLayout.removeAllViewsInLayout();

        if(jp.galnorex.kreader.android.epub.support.EpubTextUtils.isBlank(currentQuery)
                && bookList.size() == 0) {
            searchFilterCell.secondRowLayout.setVisibility(View.VISIBLE);
            searchFilterCell.firstRowLayout.setVisibility(View.GONE);
            searchFilterCell2.secondRowLayout.setVisibility(View.VISIBLE);
            searchFilterCell2.firstRowLayout.setVisibility(View.GONE);
            filterButtonView.setVisibility(View.VISIBLE);
            countText.setVisibility(View.VISIBLE);
            countTextView.setVisibility(View.GONE);
            headerTextView.setVisibility(View.GONE);

            if (displayMode == BaseBookView.ListMode.NORMAL) {
                setSearchVisibility(View.GONE);
            }

            countTextView.setText("");
            headerTextView.setText("");
            emptyTitleView.setVisibility(View.GONE);
            emptyTitleView.setText("");
            emptyMessageView.setVisibility(View.GONE);
            emptyMessageView.setText("");
        } else {
            String suffix = AppStrings.countSuffix;
            String prefix = AppStrings.countPrefix;
            if(!jp.galnorex.kreader.android.epub.support.EpubTextUtils.isBlank(currentQuery)
                && bookList.size() > 0) {
                countTextView.setVisibility(View.VISIBLE);
                headerTextView.setVisibility(View.VISIBLE);
                countTextView.setText(currentQuery);
                headerTextView.setText(currentQuery);
                emptyTitleView.setVisibility(View.VISIBLE);
                StringBuilder sb;
                sb = new StringBuilder();
                sb.append(prefix);
                sb.append(bookList.size());
                sb.append(suffix);
                emptyTitleView.setText(sb.toString());
                emptyMessageView.setVisibility(View.VISIBLE);

                sb = new StringBuilder();
                sb.append(prefix);
                sb.append(bookList.size());
                sb.append(suffix);
                emptyMessageView.setText(sb.toString());
            } else {
                if(!jp.galnorex.kreader.android.epub.support.EpubTextUtils.isBlank(currentQuery)
                        && bookList.size() == 0) {
                    countTextView.setVisibility(View.VISIBLE);
                    headerTextView.setVisibility(View.VISIBLE);
                    countTextView.setText(currentQuery);
                    headerTextView.setText(currentQuery);
                    emptyTitleView.setVisibility(View.GONE);
                    emptyTitleView.setText("");
                    emptyMessageView.setVisibility(View.GONE);
                    emptyMessageView.setText("");
                } else {
                    if(jp.galnorex.kreader.android.epub.support.EpubTextUtils.isBlank(currentQuery)
                            && bookList.size() > 0) {
                        countTextView.setVisibility(View.GONE);
                        headerTextView.setVisibility(View.GONE);
                        countTextView.setText("");
                        headerTextView.setText("");
                        emptyTitleView.setVisibility(View.VISIBLE);
                        StringBuilder sb = new StringBuilder();
                        sb.append(prefix);
                        sb.append(bookList.size());
                        sb.append(suffix);
                        emptyTitleView.setText(sb.toString());
                        emptyMessageView.setVisibility(View.VISIBLE);

                        sb = new StringBuilder();
                        sb.append(prefix);
                        sb.append(bookList.size());
                        sb.append(suffix);
                        emptyMessageView.setText(sb.toString());
                    }
                }
            }

            setSearchVisibility(View.VISIBLE);
            filterButtonView.setVisibility(View.GONE);
            countText.setVisibility(View.GONE);
            searchFilterCell.secondRowLayout.setVisibility(View.GONE);
            searchFilterCell.firstRowLayout.setVisibility(View.VISIBLE);
            searchFilterCell2.secondRowLayout.setVisibility(View.GONE);
            searchFilterCell2.firstRowLayout.setVisibility(View.VISIBLE);
            categoryFilterLayout.addTexts(bookList);

            recyclerView.scrollToPosition(0);
        }
    } 

	/**
	 * Flat list of nodes in display order. setOrderBy clears and refills it, and it is passed to
	 * the StickyLayoutManager and to every adapter built here. CopyOnWriteArrayList copies its
	 * array on each add, so an iteration that is already running is not disturbed by a rebuild.
	 */
	protected final List<BookTreeNode> items = new CopyOnWriteArrayList<BookTreeNode>();

	/**
	 * Orders entries by String.compareTo on the key, that is by UTF-16 code unit with no locale
	 * rules; the default build uses it for author readings.
	 */
	public class EntryKeyComparator implements Comparator<Map.Entry<String, List<BookInfoSource>>> {
		@Override
		public int compare(Entry<String, List<BookInfoSource>> lhs, Entry<String, List<BookInfoSource>> rhs) {
			return lhs.getKey().compareTo(rhs.getKey());
		}
	}
	
	/**
	 * Rebuilds items for order from the books that getDisplayBooks returns, then hands the tree to
	 * the adapter. Each case sorts that array in place with its comparator, collects books into
	 * ordered maps and adds section and row nodes through addItem, buildSections and buildGroups.
	 * The Tw and Th builds have their own grouping for series, author and title. Outside NORMAL
	 * mode the same pass rebuilds groupedBooks.
	 */
	protected void setOrderBy(final SortOrder order) {
		
		final BookInfoSource[] books = getDisplayBooks();
		// A null array means the books are not loaded yet. MyBookShelfRunnable is scheduled with
		// this order after 1000 ms, and the method returns without touching items.
		if( books == null ){
			KReaderLog.warn("getCurrentAllBooks is null. try again setOrderBy...");
			new Handler().postDelayed(new MyBookShelfRunnable(this,order), 1000);
			return;
		}
		
		// cacheList snapshots the previous nodes so that isVisibleSection can restore each
		// section's expanded state. A tree cached by BookshelfListActivity takes precedence, and
		// BookshelfListActivity.setBookList(null) is called after copying it.
		List<BookTreeNode> cacheList;
		if(BookshelfListActivity.getBookListCache() == null){
			cacheList = new CopyOnWriteArrayList<BookTreeNode>(items);
		}else{
			cacheList = new CopyOnWriteArrayList<BookTreeNode>(BookshelfListActivity.getBookListCache());
			BookshelfListActivity.setBookList(null);
		}
		// items is emptied before any node is added, because every builder below appends to it.
		items.clear();

		// MyBookListActivity ではクラス共通のソートモードを使う
		if(activity instanceof MyBookListActivity) {
			// A different order empties the snapshot, so every section of the new order starts
			// expanded, and rootNode is dropped.
			if (defaultSortMode != order) {
				cacheList.clear();
				rootNode = null;
			}
			defaultSortMode = order;
		}else {
			if (this.currentSortMode != order) {
				cacheList.clear();
				rootNode = null;
			}
			this.currentSortMode = order;
		}

		// DispatcherPool is shut down before the rebuild, ahead of any refresh that buildSections
		// submits for the new rows.
		DispatcherPool.getInstance().shutdown();
		updateLayout();
		// tempList ends up holding the books of allBooks that are not displayed. Each case passes
		// them through addVisibleEntry into temp, so hidden books keep their selection.
		final List<BookInfoSource> tempList = new ArrayList<BookInfoSource>();
		// This local bookList hides the field of the same name for the rest of the method. It
		// collects the selected displayed books for replaceVisibleEntries.
		LinkedHashMap<String, Object> bookList 	= new LinkedHashMap<String,Object>();
		LinkedHashMap<String, Object> temp 		= new LinkedHashMap<String,Object>(); 

		if( allBooks != null && books != null )
			tempList.addAll(Arrays.asList(allBooks));
		
		if( allBooks != null && books != null )
			tempList.removeAll(new ArrayList<BookInfoSource>(Arrays.asList(books)));

		// Section label for names that start with an ASCII digit.
		final String numberLabel = AppStrings.NUMBER_SECTION;

		switch(order){
		case ORDER_BY_BOOKSHELF: {
			// 本棚順でソート
			Arrays.sort(books, comparators[SortOrder.ORDER_BY_BOOKSHELF.ordinal()]);
			// A working copy, so that books already placed can be removed without touching the
			// sorted array.
			List<BookInfoSource> tempList2 = new ArrayList<BookInfoSource>(Arrays.asList(books));

			// フィールドごとにグルーピング
			for(BookshelfDao2.ShelfSummary field : fieldValues) {
				// One depth 1 folder per shelf, in fieldValues order, tagged with the shelf id as
				// its timestamp and marked with ORDER_BY_BOOKSHELF.
				BookEntry entry = createLabelItem(field.name);
				entry.setTimestamp(field.id);
				BookTreeNode folder = addItem(entry, 0, 1, true);
				folder.setOrder(SortOrder.ORDER_BY_BOOKSHELF);
				boolean expanded = isVisibleSection(cacheList, folder);
				folder.setExpanded(expanded);

				// 入れ物にフィールド値がIDの書籍をすべて入れる。
				final List<BookInfoSource> subEntries = new ArrayList<BookInfoSource>();
				int count = 0;
				for(BookInfoSource entry2 : tempList2) {
					// A book lands in the first shelf whose id equals its timestamp and is then
					// removed from tempList2, so it appears at most once. Books that match no
					// shelf are not shown in this order. With the list from loadShelves, the first
					// folder has id -1 and takes every book whose timestamp is -1.
					if(entry2.getTimestamp() == field.id) {
						// Page index and total both count the shelf's books here; 4 books give 4
						// and 4.
						folder.setPageIndex( folder.getPageIndex() + 1);
						folder.setTotal( folder.getTotal() + 1);
						BookTreeNode subItem = addItem(entry2, 0, 2, expanded);
						subItem.setCount(count++);
						subItem.setParent(folder);
						folder.getChildren().add(subItem);
						addVisibleEntry(bookList, entry2);
						subEntries.add(entry2);
					}
				}
				// 入れた本は大元から消す。
				tempList2.removeAll(subEntries);
			}

			// 非表示アイテム
			for(BookInfoSource entry2 : tempList) {
				addVisibleEntry(temp, entry2);
			}
			replaceVisibleEntries(bookList, temp);

			break;
		}
			// 購入日順
		case ORDER_BY_BUY_TIME: {
			// Books are bucketed by year, then by month of their created date, in sorted order.
			// LinkedHashMap keeps first-seen order and KeyOrderComparator puts newer created dates
			// first, so sections run newest first.
			Arrays.sort(books,comparators[SortOrder.ORDER_BY_BUY_TIME.ordinal()]);

			LinkedHashMap<Integer,Object> byYear	=	new LinkedHashMap<Integer,Object>();
			List<BookInfoSource> other					=	new ArrayList<BookInfoSource>();
			for(BookInfoSource book : books) {
				addVisibleEntry(bookList, book);
				// Books with no created date are collected apart and shown last, under
				// label_other.
				if ( book.getCreatedDate() == null ) {
					other.add(book);
				} else {
					// Calendar.getInstance uses the default time zone, so a book's year and month
					// follow the device's zone.
					Calendar calendar = Calendar.getInstance();
					calendar.setTime(book.getCreatedDate());
					int year	=	calendar.get(Calendar.YEAR);
					// Calendar.MONTH is zero-based and the label adds 1, so month index 2 is shown
					// as 3.
					int month	=	calendar.get(Calendar.MONTH);

					LinkedHashMap<Integer,List<BookInfoSource>> byMonth	=	(LinkedHashMap<Integer,List<BookInfoSource>>)byYear.get(year);
					if (null == byMonth) {
						byMonth	=	new LinkedHashMap<Integer,List<BookInfoSource>>();
						byYear.put(year, byMonth);
					}
					List<BookInfoSource> list	=	byMonth.get(month);
					if (null == list) {
						list	=	new ArrayList<BookInfoSource>();
						byMonth.put(month, list);
					}
					list.add(book);
				}
			}

			for(BookInfoSource entry : tempList) {
				addVisibleEntry(temp, entry);
			}

			replaceVisibleEntries(bookList, temp);

			Set<Entry<Integer,Object>> yearcapsules = byYear.entrySet();
			for (Entry<Integer,Object> yearcapsule : yearcapsules) {
				int year	=	(Integer)yearcapsule.getKey();
				LinkedHashMap<Integer,List<BookInfoSource>> byMonth = (LinkedHashMap<Integer,List<BookInfoSource>>)yearcapsule.getValue();

				Set<Entry<Integer,List<BookInfoSource>>> monthcapsules = byMonth.entrySet();
				for (Entry<Integer,List<BookInfoSource>> monthcapsule : monthcapsules) {
					int capsulesize = monthcapsule.getValue().size();
					int month	=	(Integer)monthcapsule.getKey();

					// Each month section's page index and total are both its book count.
					BookTreeNode folder = addItem(createLabelItem(getString(
							R.string.format_year_month,
							String.valueOf(year),
							String.valueOf(month+1))),capsulesize, 1,true);
					folder.setTotal(capsulesize);

					boolean expanded = isVisibleSection(cacheList, folder);
					folder.setExpanded(expanded);

					for( BookInfoSource book: monthcapsule.getValue()){
						// indexOf gives the position of the first equal book, which is the loop
						// position while the month list holds no equal duplicates.
						final int currentBookIndex = monthcapsule.getValue().indexOf(book);
						BookTreeNode item = addItem(book, 0, 2,expanded);
						item.setCount(currentBookIndex);
						item.setParent(folder);
						folder.getChildren().add(item);
					}
				}
			}

			if(other.size() > 0) 
			{
				int capsulesize = other.size();
				
				BookTreeNode folder = addItem(createLabelItem(getString(
						R.string.label_other)),capsulesize, 1,true);
				folder.setTotal(capsulesize);
				boolean expanded = isVisibleSection(cacheList, folder);
				folder.setExpanded(expanded);

				for( BookInfoSource book: other){
					final int currentBookIndex = other.indexOf(book);
					BookTreeNode item = addItem(book, 0, 2,expanded);
					item.setCount(currentBookIndex);
					item.setParent(folder);
					folder.getChildren().add(item);
				}
			}
			break;
		}
			// 最終閲覧順
		case ORDER_BY_OPENED_AT: {
			// Sorted newest first by DateSortComparator. The grouping below mirrors
			// ORDER_BY_BUY_TIME, but on getBookDate instead of the created date.
			Arrays.sort(books,comparators[SortOrder.ORDER_BY_OPENED_AT.ordinal()]);

			LinkedHashMap<Integer,Object> byYear	=	new LinkedHashMap<Integer,Object>();
			List<BookInfoSource> other					=	new ArrayList<BookInfoSource>();
			for(BookInfoSource book : books) {
				addVisibleEntry(bookList, book);
				// Books with neither a completed download nor a file path get a null date and go
				// to the never_read section at the end.
				Date bookDate = getBookDate(book);
				if( bookDate == null ) {
					other.add(book);
				} else {
					Calendar calendar = Calendar.getInstance();
					calendar.setTime(bookDate);
					int year	=	calendar.get(Calendar.YEAR);
					int month	=	calendar.get(Calendar.MONTH);

					LinkedHashMap<Integer,List<BookInfoSource>> byMonth	=	(LinkedHashMap<Integer,List<BookInfoSource>>)byYear.get(year);
					if (null == byMonth) {
						byMonth	=	new LinkedHashMap<Integer,List<BookInfoSource>>();
						byYear.put(year, byMonth);
					}
					List<BookInfoSource> list	=	byMonth.get(month);
					if (null == list) {
						list	=	new ArrayList<BookInfoSource>();
						byMonth.put(month, list);
					}
					list.add(book);
				}
			}

			for(BookInfoSource entry : tempList) {
				addVisibleEntry(temp, entry);
			}

			replaceVisibleEntries(bookList, temp);

			Set<Entry<Integer,Object>> yearcapsules = byYear.entrySet();
			for (Entry<Integer,Object> yearcapsule : yearcapsules) {
				int year	=	(Integer)yearcapsule.getKey();
				LinkedHashMap<Integer,List<BookInfoSource>> byMonth = (LinkedHashMap<Integer,List<BookInfoSource>>)yearcapsule.getValue();

				Set<Entry<Integer,List<BookInfoSource>>> monthcapsules = byMonth.entrySet();
				for (Entry<Integer,List<BookInfoSource>> monthcapsule : monthcapsules) {
					int capsulesize = monthcapsule.getValue().size();
					int month	=	(Integer)monthcapsule.getKey();

					BookTreeNode folder = addItem(createLabelItem(getString(
							R.string.format_year_month,
							String.valueOf(year),
							String.valueOf(month+1))),capsulesize, 1,true);
					folder.setTotal(capsulesize);

					boolean expanded = isVisibleSection(cacheList, folder);
					folder.setExpanded(expanded);

					for( BookInfoSource book: monthcapsule.getValue()){
						final int currentBookIndex = monthcapsule.getValue().indexOf(book);
						BookTreeNode item = addItem(book, 0, 2,expanded);
						item.setCount(currentBookIndex);
						item.setParent(folder);
						folder.getChildren().add(item);
					}
				}
			}
			if(other.size() > 0 ){
				int capsulesize = other.size();
				
				BookTreeNode folder = addItem(createLabelItem(getString(
						R.string.never_read)),capsulesize, 1,true);
				folder.setTotal(capsulesize);
				boolean expanded = isVisibleSection(cacheList, folder);
				folder.setExpanded(expanded);

				for( BookInfoSource book: other){
					final int currentBookIndex = other.indexOf(book);
					BookTreeNode item = addItem(book, 0, 2,expanded);
					item.setCount(currentBookIndex);
					item.setParent(folder);
					folder.getChildren().add(item);
				}
			}
			break;
		}
			// シリーズ順
		case ORDER_BY_SERIES: {
			// The Tw build groups books by series id and names each series by the getFormat value
			// of its first book that has one. It sorts the names with compareTitlesChinese and
			// builds one section per name.
			if(BuildVariant.isTwBuild()) {
				// getDisplayBooks returns the same field array that books holds, as long as
				// currentQuery and bookList are unchanged.
				Arrays.sort(getDisplayBooks(), comparators[SortOrder.ORDER_BY_SERIES.ordinal()]);

				List<BookInfoSource> other					=	new ArrayList<BookInfoSource>();

				LinkedHashMap<Integer,List<BookInfoSource>>		bySeriesidBooks = new LinkedHashMap<Integer,List<BookInfoSource>>();
				Map<Integer,String> bySeriesidName = new HashMap<Integer,String>();

				for(BookInfoSource book : getDisplayBooks()) {
					// A book with no getFormat value, or with series id "-1", goes to other and is
					// shown last through buildGroups under label_other_serie.
					if(EpubTextUtils.isNullOrEmpty(book.getFormat()) || "-1".equals(book.getSeriesId())) {
						other.add(book);
					} else {
						// getSeriesId must hold a decimal integer here, or Integer.valueOf throws
						// NumberFormatException.
						Integer seriesId	=	Integer.valueOf(book.getSeriesId());
						List<BookInfoSource>	seriesBooks	=	bySeriesidBooks.get(seriesId);
						if (null==seriesBooks) {
							seriesBooks	=	new ArrayList<BookInfoSource>();
							bySeriesidBooks.put(seriesId, seriesBooks);
						}
						seriesBooks.add(book);

						if (!bySeriesidName.containsKey(seriesId) && !EpubTextUtils.isNullOrEmpty(book.getFormat())) {
							bySeriesidName.put(seriesId, book.getFormat());
						}
					}
				}

				for(BookInfoSource entry : tempList) {
					addVisibleEntry(temp, entry);
				}

				replaceVisibleEntries(bookList, temp);

				// シリーズ名の無いものは最後に表示する
				LinkedHashMap<String, List<SimpleEntry<String, List<BookInfoSource>>>>		seriesBookss = new LinkedHashMap<String, List<SimpleEntry<String, List<BookInfoSource>>>>();
				List<Integer> deleteSeriesId = new ArrayList<Integer>();
				List<SimpleEntry<String, List<BookInfoSource>>> deleteSeries = new ArrayList<SimpleEntry<String, List<BookInfoSource>>>();
				for (Entry<Integer,List<BookInfoSource>> me : bySeriesidBooks.entrySet()) {
					String name = bySeriesidName.get(me.getKey());
					SimpleEntry<String,List<BookInfoSource>> ss =  new SimpleEntry<String,List<BookInfoSource>>(name,me.getValue());
					
					// A series with an empty name goes to deleteSeries, which is shown under
					// label_other.
					if (EpubTextUtils.isNullOrEmpty(name)) {
						deleteSeries.add(ss);
						continue;
					}
					List<SimpleEntry<String,List<BookInfoSource>>> booklist = seriesBookss.get(name);
					if(!deleteSeriesId.contains(me.getKey())) {
						if (null == booklist) {
							booklist = new ArrayList<SimpleEntry<String,List<BookInfoSource>>>();
							seriesBookss.put(name, booklist);
						}
					} else {
						deleteSeriesId.add(me.getKey());
					}
					booklist.add(ss);
				}
				
				// Sorting by name with compareTitlesChinese puts ASCII-initial names first and the
				// rest in traditional Chinese collation order.
				Set<Entry<String, List<SimpleEntry<String, List<BookInfoSource>>>>> et = seriesBookss.entrySet();
				List<Entry<String, List<SimpleEntry<String, List<BookInfoSource>>>>> et2 = new ArrayList<Entry<String, List<SimpleEntry<String, List<BookInfoSource>>>>>(et);
				
				// 外国語ソート
				Collections.sort(et2,new Comparator<Entry<String, List<SimpleEntry<String, List<BookInfoSource>>>>>(){
					public int compare(Entry<String, List<SimpleEntry<String, List<BookInfoSource>>>> entry1,Entry<String, List<SimpleEntry<String, List<BookInfoSource>>>> entry2){
						return compareTitlesChinese(entry1.getKey(), entry2.getKey());
					}
				});
				
				// Copying into a LinkedHashMap keyed by name keeps the sorted order and merges
				// every series id that shares a name into one section.
				LinkedHashMap<String, List<SimpleEntry<String, List<BookInfoSource>>>>		seriesBooksss = new LinkedHashMap<String, List<SimpleEntry<String, List<BookInfoSource>>>>();
				
				for (Entry<String, List<SimpleEntry<String, List<BookInfoSource>>>> me : et2) {
					for (SimpleEntry<String, List<BookInfoSource>> entry : me.getValue()) {
						String name = entry.getKey();
					
						List<SimpleEntry<String,List<BookInfoSource>>> slist = seriesBooksss.get(name);
						if(null == slist) {
							slist = new ArrayList<SimpleEntry<String, List<BookInfoSource>>>();
							seriesBooksss.put(name, slist);
						}
						slist.add(entry);
					}
				}
				
				for (Entry<String, List<SimpleEntry<String, List<BookInfoSource>>>> me2 : seriesBooksss.entrySet()) {
					buildSections(me2.getValue(), me2.getKey(), cacheList);
				}
				
				// Nameless series follow the named ones, and books without a series come last as
				// plain groups.
				buildSections(deleteSeries, getString(R.string.label_other), cacheList);
				buildGroups(getString(R.string.label_other_serie), other, cacheList,null);
			} else if (BuildVariant.isThBuild()) {
				// The Th build groups series as the Tw build does, then files each name by its
				// first Thai consonant, skipping one leading vowel. Names that do not start with a
				// consonant go to a Latin letter, ASCII digit or Thai digit section;
				// symbol-initial or unmatched names go to label_other.
				Arrays.sort(books, comparators[SortOrder.ORDER_BY_SERIES.ordinal()]);

				List<BookInfoSource> other					=	new ArrayList<BookInfoSource>();

				LinkedHashMap<Integer,List<BookInfoSource>>		bySeriesidBooks = new LinkedHashMap<Integer,List<BookInfoSource>>();
				Map<Integer,String> bySeriesidName = new HashMap<Integer,String>();

				for(BookInfoSource book : books) {
					addVisibleEntry(bookList, book);
					if(EpubTextUtils.isNullOrEmpty(book.getFormat()) || "-1".equals(book.getSeriesId())) {
						other.add(book);
					} else {
						Integer seriesId	=	Integer.valueOf(book.getSeriesId());
						List<BookInfoSource>	seriesBooks	=	bySeriesidBooks.get(seriesId);
						if (null==seriesBooks) {
							seriesBooks	=	new ArrayList<BookInfoSource>();
							bySeriesidBooks.put(seriesId, seriesBooks);
						}
						seriesBooks.add(book);

						if (!bySeriesidName.containsKey(seriesId) && !EpubTextUtils.isNullOrEmpty(book.getFormat())) {
							bySeriesidName.put(seriesId, book.getFormat());
						}
					}
				}

				for(BookInfoSource entry : tempList) {
					addVisibleEntry(temp, entry);
				}

				replaceVisibleEntries(bookList, temp);

				ThaiConsonantIndex consonantIndex = new ThaiConsonantIndex();
				ThaiDigitIndex digitIndex = new ThaiDigitIndex();
				
				LinkedHashMap<String, List<Entry<Integer, List<BookInfoSource>>>>		series = new LinkedHashMap<String, List<Entry<Integer, List<BookInfoSource>>>>();
				LinkedHashMap<String, List<Entry<Integer, List<BookInfoSource>>>>		seriesBookss = new LinkedHashMap<String, List<Entry<Integer, List<BookInfoSource>>>>();
				LinkedHashMap<String, List<Entry<Integer, List<BookInfoSource>>>>		seriesBooksLatin = new LinkedHashMap<String, List<Entry<Integer, List<BookInfoSource>>>>();
				List<Entry<Integer, List<BookInfoSource>>> seriesBooksNumber = new ArrayList<Entry<Integer, List<BookInfoSource>>>();
				List<Entry<Integer, List<BookInfoSource>>> seriesBooksThaiNumber = new ArrayList<Entry<Integer, List<BookInfoSource>>>();
				List<Entry<Integer, List<BookInfoSource>>> deleteSeries = new ArrayList<Entry<Integer, List<BookInfoSource>>>();

				for (Entry<Integer,List<BookInfoSource>> me : bySeriesidBooks.entrySet()) {
					String name = bySeriesidName.get(me.getKey());
					
					if (EpubTextUtils.isNullOrEmpty(name)) {
						deleteSeries.add(me);
						continue;
					}
					
					// A name starting with a leading vowel followed by a consonant is filed under
					// that consonant, since toConsonantKey skips one leading vowel.
					String consonantKey = consonantIndex.toConsonantKey(name);
					
					if(!EpubTextUtils.isNullOrEmpty(consonantKey)) {
						List<Entry<Integer, List<BookInfoSource>>> booklist = seriesBookss.get(consonantKey);
						if(booklist == null) {
							booklist = new ArrayList<Entry<Integer, List<BookInfoSource>>>();
							KReaderLog.warn("sectionName : " + consonantKey);
							seriesBookss.put(consonantKey, booklist);
						}
						booklist.add(me);
					} else if (consonantIndex.isThaiSymbolStart(name)) {
						// A Thai symbol as the first character sends the series to label_other
						// before the Latin and digit tests run.
						deleteSeries.add(me);
					} else if(consonantIndex.hasLatinKey(name)) {
						String sections = consonantIndex.toLatinKey(name);
						List<Entry<Integer, List<BookInfoSource>>> slist = seriesBooksLatin.get(sections);
						if(slist == null) {
							slist = new ArrayList<Entry<Integer, List<BookInfoSource>>>();
							seriesBooksLatin.put(sections, slist);
						}
						slist.add(me);
					} else if(digitIndex.isDigitStart(name)) {
						seriesBooksNumber.add(me);
					} else if(digitIndex.hasDigitKey(name)) {
						seriesBooksThaiNumber.add(me);
					} else {
						deleteSeries.add(me);
					}
				}

				// Re-keys each series by the same consonant key, so sections keep the order in
				// which consonants were first met while walking the sorted series, not the
				// alphabet order.
				for (Entry<String, List<Entry<Integer, List<BookInfoSource>>>> me : seriesBookss.entrySet()) {
					for (Entry<Integer, List<BookInfoSource>> slist : me.getValue()) {
						String sections = consonantIndex.toConsonantKey(bySeriesidName.get(slist.getKey()));
						List<Entry<Integer, List<BookInfoSource>>> bookList2 = series.get(sections);
						if(bookList2 == null) {
							bookList2 = new ArrayList<Entry<Integer, List<BookInfoSource>>>();
							series.put(sections, bookList2);
						} 
						bookList2.add(slist);
					}
				}

				for (Entry<String, List<Entry<Integer, List<BookInfoSource>>>> entry : series.entrySet()) {
					buildSections(entry.getValue(), entry.getKey(), cacheList);
				}
				
				for (Entry<String, List<Entry<Integer, List<BookInfoSource>>>> me : seriesBooksLatin.entrySet()) {
					buildSections(me.getValue(), me.getKey(), cacheList);
				}
				
				// Section order is consonants, then Latin letters, ASCII digits, Thai digits and
				// finally label_other, with books that lack a series after that.
				buildSections(seriesBooksNumber, numberLabel, cacheList);
				buildSections(seriesBooksThaiNumber, "\u0e50-\u0e59", cacheList);
				buildSections(deleteSeries, getString(R.string.label_other), cacheList);
				
				buildGroups(getString(R.string.label_other_serie), other, cacheList,null);
			} else {
				// Other builds name each series by getLanguage of its books, take the first
				// character and look up its kana row. Non-kana names go to a Latin letter section,
				// the ASCII digit section or label_other. The sections are per first character,
				// not per row.
				Arrays.sort(books, comparators[SortOrder.ORDER_BY_SERIES.ordinal()]);

				List<BookInfoSource> other					=	new ArrayList<BookInfoSource>();

				LinkedHashMap<Integer,List<BookInfoSource>>		bySeriesidBooks = new LinkedHashMap<Integer,List<BookInfoSource>>();
				Map<Integer,String> bySeriesidName = new HashMap<Integer,String>();

				for(BookInfoSource book : books) {
					addVisibleEntry(bookList, book);
					if(EpubTextUtils.isNullOrEmpty(book.getFormat()) || "-1".equals(book.getSeriesId())) {
						other.add(book);
					} else {
						Integer seriesId	=	Integer.valueOf(book.getSeriesId());
						List<BookInfoSource>	seriesBooks	=	bySeriesidBooks.get(seriesId);
						if (null==seriesBooks) {
							seriesBooks	=	new ArrayList<BookInfoSource>();
							bySeriesidBooks.put(seriesId, seriesBooks);
						}
						seriesBooks.add(book);

						if (!bySeriesidName.containsKey(seriesId) && !EpubTextUtils.isNullOrEmpty(book.getLanguage())) {
							bySeriesidName.put(seriesId, book.getLanguage());
						}
					}
				}

				for(BookInfoSource entry : tempList) {
					addVisibleEntry(temp, entry);
				}

				replaceVisibleEntries(bookList, temp);

				KanaIndex kanaIndex = new KanaIndex();
				
				LinkedHashMap<String, List<Entry<Integer, List<BookInfoSource>>>>		series = new LinkedHashMap<String, List<Entry<Integer, List<BookInfoSource>>>>();
				LinkedHashMap<String, List<Entry<Integer, List<BookInfoSource>>>>		seriesBookss = new LinkedHashMap<String, List<Entry<Integer, List<BookInfoSource>>>>();
				LinkedHashMap<String, List<Entry<Integer, List<BookInfoSource>>>>		seriesBooksLatin = new LinkedHashMap<String, List<Entry<Integer, List<BookInfoSource>>>>();
				List<Entry<Integer, List<BookInfoSource>>> seriesBooksNumber = new ArrayList<Entry<Integer, List<BookInfoSource>>>();
				List<Entry<Integer, List<BookInfoSource>>> deleteSeries = new ArrayList<Entry<Integer, List<BookInfoSource>>>();

				for (Entry<Integer,List<BookInfoSource>> me : bySeriesidBooks.entrySet()) {
					String name = bySeriesidName.get(me.getKey());
					
					if (EpubTextUtils.isNullOrEmpty(name)) {
						deleteSeries.add(me);
						continue;
					}
					
					// name is non-empty here, so substring(0, 1) is its first UTF-16 unit.
					String sectionName = name.substring(0,1);
					// Example: a name starting with ガ matches the カ行 pattern [カ-ゴ|ヵ-ヶ], and the
					// pass below maps ガ to カ through smallKanaMap, so it shares the カ section.
					String rowName = kanaIndex.toRowKey(sectionName);
					
					if(EpubTextUtils.isNullOrEmpty(rowName)) {
						// Only ASCII letters count, and the key is the upper-cased letter, so 'a'
						// and 'A' share section "A".
						if(sectionName.matches("[a-zA-Z]")) {
							String latinKey = name.substring(0,1).toUpperCase();
							List<Entry<Integer, List<BookInfoSource>>> alphaList = seriesBooksLatin.get(latinKey);
							if (alphaList == null) {
								alphaList = new ArrayList<Entry<Integer, List<BookInfoSource>>>();
								seriesBooksLatin.put(latinKey, alphaList);
							}
							alphaList.add(me);
						} else if(sectionName.matches("[0-9]")) {
							seriesBooksNumber.add(me);
						} else {
							deleteSeries.add(me);
						}
					} else {
						List<Entry<Integer, List<BookInfoSource>>> booklist = seriesBookss.get(rowName);
						if(null == booklist) {
							booklist = new ArrayList<Entry<Integer, List<BookInfoSource>>>();
							seriesBookss.put(rowName, booklist);
						}
						booklist.add(me);
					}
				}

				// 小書き仮名は通常の仮名に置き換えてまとめる
				HashMap<String,String> smallKanaMap = kanaIndex.getSmallKanaMap();
				
				for (Entry<String, List<Entry<Integer, List<BookInfoSource>>>> me : seriesBookss.entrySet()) {
					for (Entry<Integer, List<BookInfoSource>> slist : me.getValue()) {
						// The row only decides that a name is kana; the section key is the first
						// character, with small and voiced kana mapped to their base kana.
						String firstStr = bySeriesidName.get(slist.getKey()).substring(0,1).toUpperCase();
						String normalized = smallKanaMap.get(firstStr);
						if(normalized != null) {
							firstStr = normalized;
						}
						
						List<Entry<Integer, List<BookInfoSource>>> bookList2 = series.get(firstStr);
						if(bookList2 == null) {
							bookList2 = new ArrayList<Entry<Integer, List<BookInfoSource>>>();
							series.put(firstStr, bookList2);
						} 
						bookList2.add(slist);
					}
				}
				
				for (Entry<String, List<Entry<Integer, List<BookInfoSource>>>> entry : series.entrySet()) {
					buildSections(entry.getValue(), entry.getKey(), cacheList);
				}
				
				for (Entry<String, List<Entry<Integer, List<BookInfoSource>>>> me : seriesBooksLatin.entrySet()) {
					buildSections(me.getValue(), me.getKey(), cacheList);
				}
				
				buildSections(seriesBooksNumber, numberLabel, cacheList);
				buildSections(deleteSeries, getString(R.string.label_other), cacheList);
				
				buildGroups(getString(R.string.label_other_serie), other, cacheList,null);
			}
			break;
		}
			// 著者順
		case ORDER_BY_AUTHOR: {
			// The Tw build takes the second value of each tag triple as the author and sends books
			// with fewer than three tags to other. Authors are collected in a TreeMap and
			// re-sorted with compareTitlesChinese; each author gets its own depth 1 group, sorted
			// by the series comparator.
			if(BuildVariant.isTwBuild()){
				Arrays.sort(books,comparators[SortOrder.ORDER_BY_AUTHOR.ordinal()]);

				List<BookInfoSource> other					=	new ArrayList<BookInfoSource>();

				TreeMap<String, List<BookInfoSource>> byAuthor = new TreeMap<String, List<BookInfoSource>>();
				for(BookInfoSource book : books) {
					// A book whose tags split into several triples can join several authors, and
					// it lands in other once for each triple with an empty author.
					if(book.getTags() == null || book.getTags().length < 3) { other.add(book); continue; }
					for(KeyTriple entry : KeyTriple.splitTriples(book)){
						if(EpubTextUtils.isNullOrEmpty(entry.second)){
							other.add(book);
						}else{
							List<BookInfoSource> bookList2 = byAuthor.get(entry.second);
							if(bookList2 == null){
								bookList2 = new ArrayList<BookInfoSource>();
								byAuthor.put(entry.second, bookList2);
								bookList2.add(book);
							}else if(bookList2.get(bookList2.size() -1) != book) {
								// Comparing with the last element skips a book met again for the
								// same author straight after itself, which is enough because all
								// triples of one book are handled together.
								bookList2.add(book);
							}
						}
					}
				}

				for (Entry<String, List<BookInfoSource>> entry : byAuthor.entrySet()) {
					String key = entry.getKey();
				}

				for(BookInfoSource entry : tempList) {
					addVisibleEntry(temp, entry);
				}

				replaceVisibleEntries(bookList, temp);

				Set<Entry<String,List<BookInfoSource>>>		entries	=	byAuthor.entrySet();
				List<Entry<String,List<BookInfoSource>>> entrylist = new ArrayList<Entry<String,List<BookInfoSource>>>(entries);
				Collections.sort(entrylist,new Comparator<Entry<String,List<BookInfoSource>>>(){
					public int compare(Entry<String,List<BookInfoSource>> entry1,
							Entry<String,List<BookInfoSource>> entry2){
						return compareTitlesChinese(entry1.getKey(), entry2.getKey());
					}

				});
				// bySeries and byName both key by the author name, so each copy keeps one author
				// per key, in sorted order.
				LinkedHashMap<String, List<Entry<String,List<BookInfoSource>>>> byName	=	new LinkedHashMap<String, List<Entry<String,List<BookInfoSource>>>>();
				LinkedHashMap<String, List<Entry<String,List<BookInfoSource>>>> bySeries	=	new LinkedHashMap<String, List<Entry<String,List<BookInfoSource>>>>();

				for(Entry<String, List<BookInfoSource>> entry : entrylist) {
					String key = entry.getKey();
					List<Entry<String, List<BookInfoSource>>> children = bySeries.get(key);
					if(children == null) {
						children = new ArrayList<Entry<String, List<BookInfoSource>>>();
						bySeries.put(key, children);
					}
					children.add(entry);
				}

				for (Entry<String, List<Entry<String, List<BookInfoSource>>>> group : bySeries.entrySet()) {
					for (Entry<String, List<BookInfoSource>> entry : group.getValue()) {
						String key = entry.getKey();
						List<Entry<String, List<BookInfoSource>>> children = byName.get(key);
						if(children == null) {
							children = new ArrayList<Entry<String, List<BookInfoSource>>>();
							byName.put(key, children);
						}
						children.add(entry);
					}
				}

				for (Entry<String, List<Entry<String, List<BookInfoSource>>>> entry : byName.entrySet()) {
					for (Entry<String, List<BookInfoSource>> entry1 : entry.getValue()) {
						List<BookInfoSource> value1 = entry1.getValue();
						// シリーズ順でソート
						Collections.sort(value1, comparators[SortOrder.ORDER_BY_SERIES.ordinal()]);
						// Each author's books are sorted with the series comparator before
						// grouping, and buildGroups then empties the author's list.
						buildGroups(entry1.getKey(), value1, cacheList,null);
					}
				}

				// Books without an author come last under label_other, sorted the same way.
				if(other.size() > 0) {
					Collections.sort(other, comparators[SortOrder.ORDER_BY_SERIES.ordinal()]);
					buildGroups(getString(R.string.label_other), other, cacheList,null);
				}
			}else if (BuildVariant.isThBuild()) {

				// The Th build sorts with NameSortComparator directly rather than with
				// comparators[ORDER_BY_AUTHOR]. It files each author under a depth 0 letter
				// section, with the author's own depth 1 group beneath.
				Arrays.sort(books, new NameSortComparator());

				List<BookInfoSource> other = new ArrayList<BookInfoSource>();
				// 作者名 → 作品リスト
				LinkedHashMap<String, List<BookInfoSource>> byAuthor = new LinkedHashMap<String, List<BookInfoSource>>();
				HashMap<String, String> byAuthorName = new HashMap<String,String>();

				for (BookInfoSource book : books) {
					addVisibleEntry(bookList, book);
					// Here only a null tag array sends a book to other; a shorter array still goes
					// through splitTriples.
					if (book.getTags() == null) {
						other.add(book);
						continue;
					}
					for (KeyTriple triple : KeyTriple.splitTriples(book)) {
						if (EpubTextUtils.isNullOrEmpty(triple.second)) {
							other.add(book);
						} else {
							// The author key and its byAuthorName value are both triple.second, so
							// names display exactly as keyed.
							String key = triple.second;
							List<BookInfoSource> value = byAuthor.get(key);
							if (null == value) {
								value = new ArrayList<BookInfoSource>();
								byAuthor.put(triple.second, value);
							}
							if (!value.contains(book)) {
								value.add(book);
							}
							if (!byAuthorName.containsKey(triple.second)
									&& !EpubTextUtils.isNullOrEmpty(triple.second)) {
								byAuthorName.put(triple.second, key);
							}
						}
					}
				}

				for(BookInfoSource entry : tempList) {
					addVisibleEntry(temp, entry);
				}

				replaceVisibleEntries(bookList, temp);
				
				ThaiConsonantIndex consonantIndex = new ThaiConsonantIndex();
				ThaiDigitIndex digitIndex = new ThaiDigitIndex();

				LinkedHashMap<String, List<Entry<String, List<BookInfoSource>>>> sections = new LinkedHashMap<String, List<Entry<String,List<BookInfoSource>>>>();
				LinkedHashMap<String, List<SimpleEntry<String, List<BookInfoSource>>>> sections2 = new LinkedHashMap<String, List<SimpleEntry<String,List<BookInfoSource>>>>();
				LinkedHashMap<String, List<Entry<String, List<BookInfoSource>>>> byLatin = new LinkedHashMap<String, List<Entry<String,List<BookInfoSource>>>>();

				List<SimpleEntry<String,List<BookInfoSource>>> sectionName2 = new ArrayList<SimpleEntry<String,List<BookInfoSource>>>();
				List<SimpleEntry<String,List<BookInfoSource>>> sectionName3 = new ArrayList<SimpleEntry<String,List<BookInfoSource>>>();
				List<SimpleEntry<String,List<BookInfoSource>>> sectionName = new ArrayList<SimpleEntry<String,List<BookInfoSource>>>();

				// 頭文字をkeyに取って振り分ける
				for(Entry<String, List<BookInfoSource>> es : byAuthor.entrySet()) {
					String key = es.getKey();
					String name = byAuthorName.get(key);
					SimpleEntry<String, List<BookInfoSource>> es2 = new SimpleEntry<String, List<BookInfoSource>>(name, es.getValue());
					// Authors are filed by first Thai consonant, then by Latin letter, ASCII digit
					// and Thai digit. Anything else goes to sectionName, which is later sorted
					// with compareTitlesThai under label_other.
					String consonantKey = consonantIndex.toConsonantKey(key);

					if(EpubTextUtils.isNullOrEmpty(consonantKey)) {
						if(consonantIndex.hasLatinKey(key)) {
							String latinKey = consonantIndex.toLatinKey(key);
							List<Entry<String,List<BookInfoSource>>> aph = byLatin.get(latinKey);
							if (aph == null) {
								aph = new ArrayList<Entry<String,List<BookInfoSource>>>();
								byLatin.put(latinKey, aph);
							}
							aph.add(es);
						} else if(digitIndex.isDigitStart(key)) {
							sectionName2.add(es2);
						} else if(digitIndex.hasDigitKey(key)) {
							sectionName3.add(es2);
						} else {
							sectionName.add(es2);
						}
					} else {
						List<Entry<String, List<BookInfoSource>>> morph = sections.get(consonantKey);
						if (morph == null) {
							morph = new ArrayList<Entry<String,List<BookInfoSource>>>();
							sections.put(consonantKey, morph);
						}
						morph.add(es);
					}
				}

				// Re-keys by the same consonant key in first-seen order, turning each author into
				// a SimpleEntry of name and books.
				for(Entry<String,List<Entry<String,List<BookInfoSource>>>> es : sections.entrySet()) {
					for(Entry<String,List<BookInfoSource>> para : es.getValue()) {
						String key = para.getKey();
						String name = byAuthorName.get(key);
						SimpleEntry<String, List<BookInfoSource>> es2 = new SimpleEntry<String, List<BookInfoSource>>(name,para.getValue());
						String consonantKey = consonantIndex.toConsonantKey(key);

						List<SimpleEntry<String,List<BookInfoSource>>> morph3 = sections2.get(consonantKey);
						if(morph3 == null) {
							morph3 = new ArrayList<SimpleEntry<String,List<BookInfoSource>>>();
							sections2.put(consonantKey, morph3);
						}
						morph3.add(es2);
					}
				}

				for(Entry<String,List<SimpleEntry<String,List<BookInfoSource>>>> es : sections2.entrySet()) {
					// Depth 0 letter section with 0 as its page index. buildGroups attaches each
					// author's depth 1 group to it as parent.
					BookTreeNode section = addItem(createLabelItem(es.getKey()), 0, 0, true);
					for(Entry<String, List<BookInfoSource>> para : es.getValue()) {
						buildGroups(para.getKey(), para.getValue(), cacheList, section);
					}
				}

				for(Entry<String,List<Entry<String,List<BookInfoSource>>>> es : byLatin.entrySet()) {
					BookTreeNode section = addItem(createLabelItem(es.getKey()), 0, 0, true);
					for(Entry<String, List<BookInfoSource>> para : es.getValue()) {
						buildGroups(para.getKey(), para.getValue(), cacheList, section);
					}
				}

				if(sectionName2.size() > 0) {
					BookTreeNode section = addItem(createLabelItem(numberLabel), 0, 0, true);
					for(Entry<String, List<BookInfoSource>> para : sectionName2) {
						buildGroups(para.getKey(), para.getValue(), cacheList, section);
					}
				}

				if(sectionName3.size() > 0) {
					BookTreeNode section = addItem(createLabelItem("\u0e50-\u0e59"), 0, 0, true);
					for(Entry<String, List<BookInfoSource>> para : sectionName3) {
						buildGroups(para.getKey(), para.getValue(), cacheList, section);
					}
				}
				
				// label_other is built when unmatched authors or authorless books exist, and
				// authorless books follow the authors as their own label_other group.
				if(sectionName.size() > 0 || other.size() > 0) {
					BookTreeNode section = addItem(createLabelItem(getString(R.string.label_other)), 0, 0, true); 
					Collections.sort(sectionName, new Comparator<Entry<String,List<BookInfoSource>>>(){
						public int compare(Entry<String,List<BookInfoSource>> entry1,
								Entry<String,List<BookInfoSource>> entry2){
							return compareTitlesThai(entry1.getKey(), entry2.getKey());
						}

					});

					for(Entry<String, List<BookInfoSource>> para : sectionName) {
						buildGroups(para.getKey(), para.getValue(), cacheList, section);
					}

					buildGroups(getString(R.string.label_other), other, cacheList, section);
				}
			} else {
				// Other builds key each author by the upper-cased third value of the triple, so
				// authors with equal values merge. An empty third value becomes "_|_" plus the
				// name, which starts with an underscore and therefore lands in label_other.
				Arrays.sort(books,comparators[SortOrder.ORDER_BY_AUTHOR.ordinal()]);

				List<BookInfoSource> other					=	new ArrayList<BookInfoSource>();

				LinkedHashMap<String, List<BookInfoSource>> byAuthor			=	new LinkedHashMap<String, List<BookInfoSource>>();
				HashMap<String, String> byAuthorName = new HashMap<String,String>();
				for(BookInfoSource book : books) {
					addVisibleEntry(bookList, book);
					// Books with fewer than three tags have no complete triple and go to other.
					if(book.getTags() == null || book.getTags().length < 3) { other.add(book); continue; }
					for(KeyTriple entry : KeyTriple.splitTriples(book)){
						if(EpubTextUtils.isNullOrEmpty(entry.third)){
							entry.third = "_|_" + entry.second;
						}
						
						// byAuthorName keeps the first name met for each key, so when two names
						// share a key, the first one is displayed.
						String key = entry.second;
						List<BookInfoSource> value = byAuthor.get(entry.third);
						if (null == value) {
							value = new ArrayList<BookInfoSource>();
							byAuthor.put(entry.third, value);
						}
						if (!value.contains(book))
							value.add(book);

						if(!byAuthorName.containsKey(entry.third) && !EpubTextUtils.isNullOrEmpty(entry.third)) {
							byAuthorName.put(entry.third, key);
						}
					}		
				}

				for(BookInfoSource entry : tempList) {
					addVisibleEntry(temp, entry);
				}

				replaceVisibleEntries(bookList, temp);

				// Keys are sorted in plain String order with EntryKeyComparator before filing, so
				// kana keys follow Unicode order.
				List<Entry<String,List<BookInfoSource>>>		entries	=	new ArrayList<Entry<String,List<BookInfoSource>>>(byAuthor.entrySet());
				Collections.sort(entries,new EntryKeyComparator());
				KanaIndex kanaIndex = new KanaIndex();
				LinkedHashMap<String,List<Entry<String,List<BookInfoSource>>>> byKana	=	new LinkedHashMap<String,List<Entry<String,List<BookInfoSource>>>>();
				LinkedHashMap<String, List<SimpleEntry<String, List<BookInfoSource>>>> byRows = new LinkedHashMap<String,List<SimpleEntry<String, List<BookInfoSource>>>>();
				LinkedHashMap<String,List<Entry<String,List<BookInfoSource>>>> byLatin = new LinkedHashMap<String,List<Entry<String,List<BookInfoSource>>>>();
				List<SimpleEntry<String, List<BookInfoSource>>> sectionNames2 = new ArrayList<SimpleEntry<String,List<BookInfoSource>>>();
				List<SimpleEntry<String, List<BookInfoSource>>> sectionNames3 = new ArrayList<SimpleEntry<String,List<BookInfoSource>>>();

				for(Entry<String, List<BookInfoSource>> es : entries) {
					String key = es.getKey();
					String name = byAuthorName.get(key);
					SimpleEntry<String, List<BookInfoSource>> es2 = new SimpleEntry<String, List<BookInfoSource>>(name,es.getValue());

					// Example: key "カワ" has first character カ, which gives row カ行, so it is filed
					// in byKana and later regrouped under section カ.
					String sectionName2example = key.substring(0,1);
					String rowName = kanaIndex.toRowKey(sectionName2example);

					if(EpubTextUtils.isNullOrEmpty(rowName)) {
						if(sectionName2example.matches("[a-zA-Z]")) {
							String latinKey = key.substring(0,1).toUpperCase();
							List<Entry<String,List<BookInfoSource>>> morph = byLatin.get(latinKey);
							if (morph == null) {
								morph = new ArrayList<Entry<String,List<BookInfoSource>>>();
								byLatin.put(latinKey, morph);
							}
							morph.add(es);
						} else if(sectionName2example.matches("[0-9]")) {
							sectionNames2.add(es2);
						} else {
							sectionNames3.add(es2);
						}
					} else {
						List<Entry<String,List<BookInfoSource>>> morph2 = byKana.get(rowName);
						if (morph2 == null) {
							morph2 = new ArrayList<Entry<String,List<BookInfoSource>>>();
							byKana.put(rowName, morph2);
						}
						morph2.add(es);
					}
				}

				// 小書き仮名は通常の仮名に置き換えてまとめる
				HashMap<String, String> smallKanaMap = kanaIndex.getSmallKanaMap();

				// The second pass groups by first character after mapping small and voiced kana to
				// their base, which gives one section per base kana.
				for(Entry<String,List<Entry<String,List<BookInfoSource>>>> es : byKana.entrySet()) {
					for(Entry<String, List<BookInfoSource>> para : es.getValue()) {
						String key = para.getKey();
						String name = byAuthorName.get(key);
						SimpleEntry<String, List<BookInfoSource>> es2 = new SimpleEntry<String, List<BookInfoSource>>(name,para.getValue());
						String sectionName2example = key.substring(0,1).toUpperCase();

						String normalized = smallKanaMap.get(sectionName2example);
						if(normalized != null) {
							sectionName2example = normalized;
						}

						List<SimpleEntry<String, List<BookInfoSource>>> morph3 = byRows.get(sectionName2example);
						if(morph3 == null) {
							morph3 = new ArrayList<SimpleEntry<String,List<BookInfoSource>>>();
							byRows.put(sectionName2example, morph3);
						}
						morph3.add(es2);
					}
				}

				for(Entry<String,List<SimpleEntry<String,List<BookInfoSource>>>> es : byRows.entrySet()) {
					BookTreeNode section = addItem(createLabelItem(es.getKey()), 0, 0, true);
					for(Entry<String, List<BookInfoSource>> para : es.getValue()) {
						buildGroups(para.getKey(), para.getValue(), cacheList, section);
					}
				}

				for(Entry<String,List<Entry<String,List<BookInfoSource>>>> es : byLatin.entrySet()) {
					BookTreeNode section = addItem(createLabelItem(es.getKey()), 0, 0, true);
					for(Entry<String, List<BookInfoSource>> para : es.getValue()) {
						buildGroups(para.getKey(), para.getValue(), cacheList, section);
					}
				}

				if(sectionNames2.size() > 0) {
					BookTreeNode section = addItem(createLabelItem(numberLabel), 0, 0, true);  
					for(Entry<String, List<BookInfoSource>> para : sectionNames2) {
						buildGroups(para.getKey(), para.getValue(), cacheList, section);
					}
				}

				// label_other collects keys that are neither kana, Latin letters nor digits,
				// including the "_|_" keys, followed by the books without enough tags.
				if(sectionNames3.size() > 0 || other.size() > 0) {
					BookTreeNode section = addItem(createLabelItem(getString(R.string.label_other)), 0, 0, true);  
					for(Entry<String, List<BookInfoSource>> para : sectionNames3) {
						buildGroups(para.getKey(), para.getValue(), cacheList, section);
					}
					buildGroups(getString(R.string.label_other), other, cacheList, section);
				}
			}
			break;
		}
			// タイトル順
		case ORDER_BY_TITLE: {
			// All three builds start from the array sorted by comparators[ORDER_BY_TITLE], which
			// differs per build.
			Arrays.sort(books,comparators[SortOrder.ORDER_BY_TITLE.ordinal()]);

			// The Tw build files books by section code first: codes 1 to 15 get a section named by
			// the number plus a chapter suffix string, and codes 16 and up share section_over16.
			// Other books go by the first character of the title: ASCII letters get a letter
			// section, ASCII digits the number section, and anything else label_other.
			if(BuildVariant.isTwBuild()) {
				IndexRangeMatcher rangeMatcher = new IndexRangeMatcher(this);
				rangeMatcher.addAlphabetRange();

				LinkedHashMap<String,List<BookInfoSource>>	bySectionName		=	new LinkedHashMap<String,List<BookInfoSource>>();

				List<BookInfoSource> books_over16	=	new ArrayList<BookInfoSource>();
				List<BookInfoSource> alphabets	=	new ArrayList<BookInfoSource>();
				List<BookInfoSource> numbers		=	new ArrayList<BookInfoSource>();
				List<BookInfoSource> others_list		=	new ArrayList<BookInfoSource>();
				for(BookInfoSource book : getDisplayBooks()) {
					//For title starting with a number
					Integer intTitle=parseSectionNumber(book);
					// parseSectionNumber never returns 0, so the two branches cover codes 1 to 15
					// and 16 to 99.
					if(intTitle!=null){
						if(16<=intTitle)
						{
							KReaderLog.warn("books_over16.add : " + book.getTitle() + AppStrings.LOG_SEPARATOR + book.getSummary() + AppStrings.LOG_TERMINATOR);
							books_over16.add(book);
						}else{
							// Example: code SC_03 gives the key 3 followed by the
							// alphabeticle_order_chapter string.
							String sectionName	=	intTitle+getString(R.string.alphabeticle_order_chapter);
							List<BookInfoSource>	titled	=	bySectionName.get(sectionName);
							if (null==titled) {
								titled	=	new ArrayList<BookInfoSource>();
								bySectionName.put(sectionName, titled);
							}
							titled.add(book);
						}
					}else if(EpubTextUtils.isNullOrEmpty(book.getTitle())) {
						KReaderLog.warn("otherBooks.add : " + book.getTitle() + AppStrings.LOG_SEPARATOR + book.getSummary() + AppStrings.LOG_TERMINATOR);
						others_list.add(book);
					}else
					//For alphabet
					{
						String sectionName	=	book.getTitle().substring(0, 1).toUpperCase();
						// Under UTF-8 only ASCII is one byte, so both tests here require an ASCII
						// letter.
						if(sectionName.getBytes().length==1 && sectionName.matches("[a-zA-Z]")){
							List<BookInfoSource>	titled	=	bySectionName.get(sectionName);
							if (null==titled) {
								titled	=	new ArrayList<BookInfoSource>();
								bySectionName.put(sectionName, titled);
							}
							titled.add(book);
						}else if (sectionName.getBytes().length==1 && sectionName.matches("[0-9]")) {
							numbers.add(book);
						} else {
							others_list.add(book);
						}
					}
				}

				// 範囲外の頭文字を、数字、アルファベット、その他にまとめなおす。
				for (Entry<String, List<BookInfoSource>> titleEntry : bySectionName.entrySet()) {
					// rangeMatcher holds the numbered range patterns and the single-letter
					// alphabet pattern added above. The books of keys that match none are copied
					// into numbers, alphabets or others_list.
					String label = rangeMatcher.findRangeLabel(titleEntry.getKey());
					if (EpubTextUtils.isNullOrEmpty(label)) {
						if(titleEntry.getKey().matches("[0-9]")) {
							numbers.addAll(titleEntry.getValue());
						}else if(titleEntry.getKey().matches("[a-zA-Z]")) {
							alphabets.addAll(titleEntry.getValue());
						}else{
							others_list.addAll(titleEntry.getValue());
						}
					}
				}

				for(BookInfoSource entry : tempList) {
					addVisibleEntry(temp, entry);
				}

				replaceVisibleEntries(bookList, temp);

				// Section order is numbers, A-Z, the keyed sections in first-seen order, over 16,
				// then label_other. buildGroups skips empty lists.
				buildGroups(numberLabel, numbers, cacheList,null);
				buildGroups("A-Z", alphabets, cacheList,null);
				for (Entry<String, List<BookInfoSource>> titleEntry : bySectionName.entrySet()) {
					buildGroups(titleEntry.getKey(), titleEntry.getValue(), cacheList,null);
				}

				buildGroups(getString(R.string.section_over16), books_over16, cacheList,null);
				buildGroups(getString(R.string.label_other), others_list, cacheList,null);
			}else if (BuildVariant.isThBuild()) {

				// The Th build checks a leading Thai symbol first, then the title's first
				// consonant, Latin letter, ASCII digit and Thai digit, in that order; anything
				// else goes to label_other. Titles must be non-empty, since the index methods take
				// the first character.
				ThaiConsonantIndex consonantIndex = new ThaiConsonantIndex();
				ThaiDigitIndex digitIndex = new ThaiDigitIndex();
				LinkedHashMap<String, List<BookInfoSource>> sectionName = new LinkedHashMap<String, List<BookInfoSource>>();
				LinkedHashMap<String, List<BookInfoSource>> sectionName2 = new LinkedHashMap<String, List<BookInfoSource>>();
				LinkedHashMap<String, List<BookInfoSource>> individualCases = new LinkedHashMap<String, List<BookInfoSource>>();

				List<BookInfoSource> numbers		=	new ArrayList<BookInfoSource>();
				List<BookInfoSource> thaiNumbers	=	new ArrayList<BookInfoSource>();
				List<BookInfoSource> others_list		=	new ArrayList<BookInfoSource>();

				for (BookInfoSource book : books) {
					addVisibleEntry(bookList, book);
					String sectionName3 = consonantIndex.toConsonantKey(book.getTitle());

					if(consonantIndex.isThaiSymbolStart(book.getTitle())) {
						others_list.add(book);
					} else if (!EpubTextUtils.isNullOrEmpty(sectionName3)) {
						List<BookInfoSource> titled	=	sectionName.get(sectionName3);
						if (null==titled) {
							titled	=	new ArrayList<BookInfoSource>();
							sectionName.put(sectionName3, titled);
						}
						titled.add(book);
					} else if(consonantIndex.hasLatinKey(book.getTitle())) {
						String latinKey = consonantIndex.toLatinKey(book.getTitle());
						List<BookInfoSource> titled	=	individualCases.get(latinKey);
						if (null==titled) {
							titled	=	new ArrayList<BookInfoSource>();
							individualCases.put(latinKey, titled);
						}
						titled.add(book);
					} else if(digitIndex.isDigitStart(book.getTitle())) {
						numbers.add(book);
					} else if(digitIndex.hasDigitKey(book.getTitle())) {
						thaiNumbers.add(book);
					} else	{
						others_list.add(book);
					}
				}

				for(BookInfoSource entry : tempList) {
					addVisibleEntry(temp, entry);
				}

				replaceVisibleEntries(bookList, temp);

				// The consonant key is recomputed for each title and gives the same key as above,
				// so this pass copies the sections in first-seen order.
				for (Entry<String, List<BookInfoSource>> titleEntry : sectionName.entrySet()) {
					for (BookInfoSource title  : titleEntry.getValue()) {
						String cat = consonantIndex.toConsonantKey(title.getTitle());
						List<BookInfoSource> titled	=	sectionName2.get(cat);
						if (null==titled) {
							titled	=	new ArrayList<BookInfoSource>();
							sectionName2.put(cat, titled);
						}
						titled.add(title);
					}
				}

				for (Entry<String, List<BookInfoSource>> titleEntry : sectionName2.entrySet()) {
					buildGroups(titleEntry.getKey(), titleEntry.getValue(), cacheList,null);
				}

				for (Entry<String, List<BookInfoSource>> titleEntry : individualCases.entrySet()) {
					buildGroups(titleEntry.getKey(), titleEntry.getValue(), cacheList,null);
				}
				buildGroups(numberLabel, numbers, cacheList,null);
				buildGroups("\u0e50-\u0e59", thaiNumbers, cacheList,null);
				buildGroups(getString(R.string.label_other), others_list, cacheList,null);
			} else {
				// Other builds file each book by the first character of getSummary, after mapping
				// small and voiced kana to their base.
				KanaIndex kanaIndex = new KanaIndex();
				// The Latin range is added last, so an ASCII letter gets the row key "A-Z" and
				// then its own per-letter section.
				kanaIndex.addLatinRange();
				HashMap<String,String> smallKanaMap = kanaIndex.getSmallKanaMap();

				//とりあえず頭文字で分けていく
				//その後行ごとに分けていく

				LinkedHashMap<String,List<BookInfoSource>>	bySectionName		=	new LinkedHashMap<String,List<BookInfoSource>>();
				LinkedHashMap<String,List<BookInfoSource>> bySectionNameRow = new LinkedHashMap<String, List<BookInfoSource>>();
				LinkedHashMap<String,List<BookInfoSource>> bySectionNameSingle = new LinkedHashMap<String, List<BookInfoSource>>();
				List<BookInfoSource> books_over16	=	new ArrayList<BookInfoSource>();
				List<BookInfoSource> alphabets	=	new ArrayList<BookInfoSource>();

				for(BookInfoSource book : books) {
					addVisibleEntry(bookList, book);
					// Books with no summary go to the list named alphabets, which is shown under
					// label_other.
					if(EpubTextUtils.isNullOrEmpty(book.getSummary())) { 
						alphabets.add(book); 
						continue; 
					}
					String sectionName	=	book.getSummary().substring(0, 1).toUpperCase();
					String normalized = smallKanaMap.get(sectionName);
					if(normalized != null) {
						sectionName = normalized;
					}	
					String rowbound	= kanaIndex.toRowKey(sectionName); 

					if(EpubTextUtils.isNullOrEmpty(rowbound)) {
						if(sectionName.matches("[0-9]")) {
							// An ASCII digit as first character sends the book to books_over16,
							// which is shown under numberLabel; any other non-kana character sends
							// it to alphabets.
							books_over16.add(book);
						} else {
							alphabets.add(book);
						}
					} else if(rowbound.equals("A-Z")) {
						// Example: summaries starting with 'a' and 'A' both upper-case to "A" and
						// share one section.
						List<BookInfoSource> titled	=	bySectionNameSingle.get(sectionName);
						if (null==titled) {
							titled	=	new ArrayList<BookInfoSource>();
							bySectionNameSingle.put(sectionName, titled);
						}
						titled.add(book);
					} else {
						List<BookInfoSource>	titled	=	bySectionNameRow.get(rowbound);
						if (null==titled) {
							titled=new ArrayList<BookInfoSource>();
							bySectionNameRow.put(rowbound, titled);
						}
						titled.add(book);
					}
				}

				for(BookInfoSource entry : tempList) {
					addVisibleEntry(temp, entry);
				}

				replaceVisibleEntries(bookList, temp);

				// Kana rows are split again into one section per base kana character; ジ becomes シ
				// through smallKanaMap and lands in section シ.
				for (Entry<String, List<BookInfoSource>> titleEntry : bySectionNameRow.entrySet()) {
					for (BookInfoSource title  : titleEntry.getValue()) {
						String cat = title.getSummary().substring(0, 1).toUpperCase();
						String normalized = smallKanaMap.get(cat);
						if(normalized != null) {
							cat = normalized;
						}	
						List<BookInfoSource> titled	=	bySectionName.get(cat);
						if (null==titled) {
							titled	=	new ArrayList<BookInfoSource>();
							bySectionName.put(cat, titled);
						}
						titled.add(title);
					}
				}

				for (Entry<String, List<BookInfoSource>> titleEntry : bySectionName.entrySet()) {
					buildGroups(titleEntry.getKey(), titleEntry.getValue(), cacheList,null);
				}

				for (Entry<String, List<BookInfoSource>> titleEntry : bySectionNameSingle.entrySet()) {
					buildGroups(titleEntry.getKey(), titleEntry.getValue(), cacheList,null);
				}

				buildGroups(numberLabel, books_over16, cacheList,null);

				buildGroups(getString(R.string.label_other), alphabets, cacheList,null);
			}
			break;
		}
			// 評価順
		case ORDER_BY_EVALUATE: {
			// RankSortComparator sorts by status, highest first. Every title in evaluate_title
			// gets a section even when it has no books, because the map is seeded before any book
			// is added.
			Arrays.sort(books, comparators[SortOrder.ORDER_BY_EVALUATE.ordinal()]);

			LinkedHashMap<String,List<BookInfoSource>> orders = new LinkedHashMap<String,List<BookInfoSource>>();

			String[] evaluates = getResources().getStringArray(R.array.evaluate_title);

			// Seeded in reverse, so the last title of the array becomes the first section: with
			// six titles, evaluates[5] leads and evaluates[0] closes the list.
			for(int i = evaluates.length-1;i >=  0; i--) {
				orders.put(evaluates[i], new ArrayList<BookInfoSource>());
			}

			for(int i = 0,l=books.length;i < l ;i++) {
				BookInfoSource book = books[i];
				addVisibleEntry(bookList, book);
				
				// getStatus() must be a valid index into evaluate_title; with its six titles, only 0
				// to 5 are accepted.
				String title = evaluates[book.getStatus()];
				// Every title was seeded above, so for a valid status this lookup finds a list.
				List<BookInfoSource> titles	=	orders.get(title);
				if(null == titles) {
					titles = new ArrayList<BookInfoSource>();
					orders.put(title, titles);
				}
				titles.add(book);
			}

			for(BookInfoSource entry : tempList) {
				addVisibleEntry(temp, entry);
			}

			replaceVisibleEntries(bookList, temp);

			for (Entry<String, List<BookInfoSource>> titleEntry : orders.entrySet()) {
				final int pagecount = titleEntry.getValue().size();
				// Unlike buildSections, an empty section here still gets its label node, with 0 as
				// page index and total.
				BookTreeNode section = addItem(createLabelItem(titleEntry.getKey()), pagecount, 1,true);
				section.setTotal(pagecount);

				boolean expanded = isVisibleSection(cacheList, section);
				section.setExpanded(expanded);

				for( BookInfoSource book: titleEntry.getValue())
				{
					final int currentBookIndex = titleEntry.getValue().indexOf(book);
					BookTreeNode item = addItem(book, 0, 2,expanded);
					item.setCount(currentBookIndex);
					item.setParent(section);
					section.getChildren().add(item);
				}
			}

			break;
		}

		case ORDER_BY_LABEL: {
			// Books are grouped by getSortKey as the label and then by getAuthorKana within each
			// label; a missing value becomes the empty string and is shown separately.
			Arrays.sort(books, comparators[SortOrder.ORDER_BY_LABEL.ordinal()]);
			// ラベル名、著者名、の順でグルーピング
			TreeMap<String,LinkedHashMap<String,List<BookInfoSource>>> labels = new TreeMap<String,LinkedHashMap<String,List<BookInfoSource>>>();

			for(BookInfoSource entry : books) {
				addVisibleEntry(bookList, entry);
				String label,authorName = "";
				// The TreeMap orders labels by plain String order.
				label = entry.getSortKey();
				if (label == null) label = "";
				
				String authorKana = entry.getAuthorKana();
				if ( authorKana != null ) authorName = authorKana;

				LinkedHashMap<String,List<BookInfoSource>>  bookInLabel = labels.get(label);
				if(bookInLabel == null){
					bookInLabel = new LinkedHashMap<String,List<BookInfoSource>>();
					labels.put(label, bookInLabel);
				}

				List<BookInfoSource> authorInLabel =bookInLabel.get(authorName);
				if(authorInLabel == null){
					authorInLabel = new ArrayList<BookInfoSource>();
					bookInLabel.put(authorName, authorInLabel);
				}
				authorInLabel.add(entry);
			}

			for(BookInfoSource entry : tempList) {
				addVisibleEntry(temp, entry);
			}

			replaceVisibleEntries(bookList, temp);

			if(!BuildVariant.isThBuild()) {
				// Other builds keep the TreeMap's String order of labels and the first-seen order
				// of authors within a label. The empty label is skipped here and built later under
				// no_label.
				for(Entry<String, LinkedHashMap<String, List<BookInfoSource>>> entry : labels.entrySet()) {
					String labelName = entry.getKey();
					
					KReaderLog.warn(labelName);
					if(labelName.equals("")) continue;
					// Each label is a depth 0 section, each author a depth 1 group beneath it, and
					// the books without an author form a final no_author group.
					BookTreeNode nodeLabel = addItem(createLabelItem(labelName), 0, 0, true);
					for(Entry<String, List<BookInfoSource>> entry2 : entry.getValue().entrySet()) {
						if(entry2.getKey().equals("")) continue;
						buildGroups(entry2.getKey(), entry2.getValue(), cacheList, nodeLabel);
					}
					// 著者名の無い本
					if(entry.getValue().get("") != null) {
						buildGroups(getString(R.string.no_author), entry.getValue().get(""), cacheList, nodeLabel);
					}
				}
			}else{
				// The Th build re-sorts the labels, the authors and each author's books with
				// compareTitlesThai before building the same three levels.
				List<Entry<String, LinkedHashMap<String, List<BookInfoSource>>>> labelEntries = new ArrayList<Entry<String, LinkedHashMap<String, List<BookInfoSource>>>>(labels.entrySet());
				Collections.sort(labelEntries, new Comparator<Entry<String, LinkedHashMap<String, List<BookInfoSource>>>>() {
					public int compare(Entry<String, LinkedHashMap<String, List<BookInfoSource>>> entry1,
							Entry<String, LinkedHashMap<String, List<BookInfoSource>>> entry2) {
						return compareTitlesThai(entry1.getKey(), entry2.getKey());
					}
				});
				for(Entry<String, LinkedHashMap<String, List<BookInfoSource>>> entry : labelEntries) {
					if(entry.getKey().equals("")) continue;
					BookTreeNode nodeLabel = addItem(createLabelItem(entry.getKey()), 0, 0, true);
					List<Entry<String, List<BookInfoSource>>> authorEntries = new ArrayList<Entry<String, List<BookInfoSource>>>(entry.getValue().entrySet());
					Collections.sort(authorEntries, new Comparator<Entry<String, List<BookInfoSource>>>() {
						public int compare(Entry<String, List<BookInfoSource>> entry1, Entry<String, List<BookInfoSource>> entry2) {
							return compareTitlesThai(entry1.getKey(), entry2.getKey());
						}
					});
					for(Entry<String, List<BookInfoSource>> entry2 : authorEntries) {
						if(entry2.getKey().equals("")) continue;
						Collections.sort(entry2.getValue(), new Comparator<BookInfoSource>() {
							public int compare(BookInfoSource book1, BookInfoSource book2) {
								return compareTitlesThai(book1.getTitle(), book2.getTitle());
							}
						});
						buildGroups(entry2.getKey(), entry2.getValue(), cacheList, nodeLabel);
					}
					// 著者名の無い本
					if(entry.getValue().get("") != null) {
						buildGroups(getString(R.string.no_author), entry.getValue().get(""), cacheList, nodeLabel);
					}
				}
			}

			// ラベルの無い本
			if( labels.get("") != null ){
				// The empty label is built last, under no_label, in every build.
				BookTreeNode labelSection = addItem(createLabelItem(getString(R.string.no_label)), 0, 0, true);
				for(Entry<String, List<BookInfoSource>> entry2 : labels.get("").entrySet()) {
					if(entry2.getKey().equals("")) continue;
					buildGroups(entry2.getKey(), entry2.getValue(), cacheList, labelSection);
				}
				if(labels.get("").get("") != null) {
					buildGroups(getString(R.string.no_author), labels.get("").get(""), cacheList, labelSection);
				}
			}
			break;
		}
		default:
			break;
		}
		
		// After the rebuild, a pull-to-refresh in progress is stopped and refreshAdapter notifies
		// the adapter; otherwise the adapter is notified directly.
		adapter.updateRecordedTree( rootNode, coverMode );
		if( swipeRefresh.isRefreshing() ){
			swipeRefresh.setRefreshing(false);
			refreshAdapter();
		}else{
			adapter.notifyDataSetChanged();
		}
	}

    /** A section label of the list: a BookEntry with no key (books are BookEntry too, so the cells tell the two apart by this type). */
    public static class LabelItem extends BookEntry {
        LabelItem() {
            super(null);
        }
    }

    /**
     * Wraps a section title in a LabelItem, which applySelection recognises by its type; the title
     * is set through setTitle2.
     */
    protected BookEntry createLabelItem(String title) {
        // A label stands for no book, so it has no key.
        BookEntry entry = new LabelItem();
        entry.setTitle2(title);
        return entry;
    }

    // Marks the parent enabled if any unexpired entry fails the filter, and hides it
    // as soon as such an entry is not contained.
    public void updateChildStates(BookTreeNode parent, boolean defaultSort) {
        // With defaultSort true the parent is a section and every child is checked. With false it
        // is a series row whose books come from the EmptyBookInfo reached through getNext. Expired
        // books and books for which matchesFilter returns true are skipped. Example: children A
        // selected, B expired and C not selected give enabled true and visible false.
        parent.setVisible(true);
        parent.setEnabled(false);

        if (defaultSort) {
            Iterator<?> iterator = parent.getChildren().iterator();
            while (iterator.hasNext()) {
                BookTreeNode node = (BookTreeNode)iterator.next();

                if (node.getData() instanceof BookshelfItem) {
                    Iterator<?> j = ((BookshelfItem)node.getData()).getItems().iterator();
                    while (j.hasNext()) {
                        BookInfoSource entry = (BookInfoSource)j.next();
                        if (entry.isExpired()) continue;

                        boolean status = this.matchesFilter(entry.getVersion());

                        if (status) continue;

                        // Enabled means at least one book can be selected; visible stays true only
                        // while every such book is in groupedBooks.
                        parent.setEnabled(true);

                        if (this.containsItem(entry.getVersion())) continue;

                        // break only leaves the loop over this row's books. The outer loop
                        // continues, but nothing sets visible back to true.
                        parent.setVisible(false);
                        break;
                    }
                } else if (node.getData() instanceof EmptyBookInfo) {
                    Iterator<?> j = ((EmptyBookInfo)node.getData()).getBookList().iterator();
                    while (j.hasNext()) {
                        BookInfoSource entry = (BookInfoSource)j.next();
                        if (entry.isExpired()) continue;

                        boolean status = this.matchesFilter(entry.getVersion());

                        if (status) continue;

                        parent.setEnabled(true);
                        if (this.containsItem(entry.getVersion())) continue;

                        parent.setVisible(false);
                        break;
                    }
                } else {
                    // Any child whose data is neither a BookshelfItem nor an EmptyBookInfo must
                    // hold a BookInfoSource, or this cast throws.
                    BookInfoSource entry = (BookInfoSource)node.getData();
                    if (entry.isExpired()) continue;

                    boolean status = this.matchesFilter(entry.getVersion());

                    if (status) continue;

                    parent.setEnabled(true);
                    if (this.containsItem(entry.getVersion())) continue;

                    parent.setVisible(false);
                    return;
                }
            }
        } else {
            Iterator<?> iterator = ((EmptyBookInfo)parent.getNext().getData()).getBookList().iterator();
            while (iterator.hasNext()) {
                BookInfoSource entry = (BookInfoSource)iterator.next();
                if (entry.isExpired()) continue;

                boolean status = this.matchesFilter(entry.getVersion());

                if (status) continue;

                parent.setEnabled(true);
                if (this.containsItem(entry.getVersion())) continue;

                parent.setVisible(false);
                break;
            }
        }
    }

    /**
     * Adds the display style buttons with dividers between them: three radio buttons on a phone,
     * and four on a tablet, where an extra CenteredDrawableTextView with an icon takes the second
     * place. Every button is 0 wide with weight 1, so they share the width equally. The view ids
     * set here are the ones changeViewMode switches on.
     */
    public void addFilterButtons(RadioGroup group) {
        // One LayoutParams instance is shared by every button.
        RadioGroup.LayoutParams params = new RadioGroup.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1.0F);
        int padding = LayoutUtils.dpToPx(activity, 14.0F);

        RadioButton allButton = new RadioButton(activity);
        allButton.setId(2131297670);
        allButton.setBackground(getDrawable(2131231327));
        allButton.setButtonDrawable(null);
        allButton.setLayoutParams(params);
        allButton.setGravity(Gravity.CENTER);
        allButton.setPadding(0, padding, 0, padding);
        allButton.setText(getString(2131756099));
        allButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.0F);
        group.addView(allButton);

        View divider1 = this.createDividerView();
        group.addView(divider1);

        if (!this.isTablet) {
            allButton = new RadioButton(activity);
            allButton.setId(2131297671);
            allButton.setBackground(getDrawable(2131231329));
            allButton.setButtonDrawable(null);
            allButton.setLayoutParams(params);
            allButton.setGravity(Gravity.CENTER);
            allButton.setPadding(0, padding, 0, padding);
            allButton.setText(getString(2131756100));
            allButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.0F);
            group.addView(allButton);
        } else {
            CenteredDrawableTextView tabletButton = new CenteredDrawableTextView(activity);
            tabletButton.setId(2131297672);
            tabletButton.setBackground(getDrawable(2131231329));
            tabletButton.setButtonDrawable(null);
            Drawable icon = getDrawable(2131231541);
            if (icon != null) {
                icon.setBounds(0, 0, icon.getIntrinsicWidth(), icon.getIntrinsicHeight());
            }

            int drawablePadding = LayoutUtils.dpToPx(activity, 4.0F);
            tabletButton.setCompoundDrawables(icon, null, null, null);
            tabletButton.setCompoundDrawablePadding(drawablePadding);
            tabletButton.setLayoutParams(params);
            tabletButton.setPadding(0, padding, 0, padding);
            tabletButton.setText(getString(2131756100));
            tabletButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10.0F);
            group.addView(tabletButton);

            divider1 = this.createDividerView();
            group.addView(divider1);

            tabletButton = new CenteredDrawableTextView(activity);
            tabletButton.setId(2131297671);
            tabletButton.setBackground(getDrawable(2131231329));
            tabletButton.setButtonDrawable(null);
            tabletButton.setTypeface(Typeface.DEFAULT_BOLD);
            // On a tablet this button starts checked and in bold.
            tabletButton.setChecked(true);
            icon = getDrawable(2131231538);
            if (icon != null) {
                icon.setBounds(0, 0, icon.getIntrinsicWidth(), icon.getIntrinsicHeight());
            }

            tabletButton.setCompoundDrawables(icon, null, null, null);
            tabletButton.setCompoundDrawablePadding(drawablePadding);
            tabletButton.setLayoutParams(params);
            tabletButton.setPadding(0, padding, 0, padding);
            tabletButton.setText(getString(2131756100));
            tabletButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10.0F);
            group.addView(tabletButton);
        }

        divider1 = this.createDividerView();
        group.addView(divider1);

        allButton = new RadioButton(activity);
        allButton.setId(2131297669);
        allButton.setBackground(getDrawable(2131231329));
        allButton.setButtonDrawable(null);
        allButton.setLayoutParams(params);
        allButton.setGravity(Gravity.CENTER);
        allButton.setPadding(0, padding, 0, padding);
        allButton.setText(getString(2131756098));
        allButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.0F);
        group.addView(allButton);

        // Dark mode adds a trailing divider after the last button.
        if (ThemeUtils.isDarkMode(activity)) {
            divider1 = this.createDividerView();
            group.addView(divider1);
        }
    }

    public void setCurrentItem(BookTreeNode node) {
        rootNode = node;
    }

    protected void updatePanelPadding() {
        // Top padding is always 8dp; bottom is 0 while search is visible, 4dp
        // while only the filter group is, and 8dp otherwise, so search takes precedence.
        if (searchLayout.getVisibility() == View.VISIBLE) {
            dividerView.setPadding(0, LayoutUtils.dpToPx(activity, 8.0F), 0, 0);
        } else if (filterGroupLayout.getVisibility() == View.VISIBLE) {
            dividerView.setPadding(0, LayoutUtils.dpToPx(activity, 8.0F), 0, LayoutUtils.dpToPx(activity, 4.0F));
        } else {
            dividerView.setPadding(0, LayoutUtils.dpToPx(activity, 8.0F), 0, LayoutUtils.dpToPx(activity, 8.0F));
        }

    }

    /**
     * A visibility of 0 is View.VISIBLE. Showing the search area queues MyBookRefreshRunnable on
     * searchFilterCell through View.post instead of running it at once; hiding it resets
     * contentLayout's minimum height to 0.
     */
    protected void setSearchVisibility(int visibility) {
        searchLayout.setVisibility(visibility);
        if (visibility == 0) {
            searchFilterCell.post(new MyBookRefreshRunnable(this));
        } else {
            contentLayout.setMinimumHeight(0);
        }
    }

    /**
     * Creates a node whose page index starts at type and whose depth marks its level: 0 for top
     * sections, 1 for section or author labels, 2 for book and series rows. With addToList false
     * the node is built but kept out of items; this is how rows of collapsed sections stay among
     * their parent's children without being displayed.
     */
    protected BookTreeNode addItem(Object data, int type, int depth, boolean addToList) {
        BookTreeNode node = new BookTreeNode();
        node.setPageIndex(type);
        node.setData(data);
        node.setDepth(depth);
        if (addToList) {
            items.add(node);
        }

        return node;
    }

    /**
     * Tablets get 24dp side padding where phones get 12dp. The 8dp content right padding and the
     * 16dp label left padding are the same on both, and both filter cells receive identical
     * values.
     */
    protected void applyCellPadding() {
        if (isTablet) {
            headerLayout.setPadding(LayoutUtils.dpToPx(activity, 24.0F), 0, LayoutUtils.dpToPx(activity, 24.0F), 0);
            searchFilterCell.contentLayout.setPadding(LayoutUtils.dpToPx(activity, 24.0F), LayoutUtils.dpToPx(activity, 12.0F), LayoutUtils.dpToPx(activity, 8.0F), LayoutUtils.dpToPx(activity, 12.0F));
            searchFilterCell.fifthLabel.setPadding(LayoutUtils.dpToPx(activity, 16.0F), LayoutUtils.dpToPx(activity, 12.0F), LayoutUtils.dpToPx(activity, 24.0F), LayoutUtils.dpToPx(activity, 12.0F));
            searchFilterCell.secondRowLayout.setPadding(0, 0, LayoutUtils.dpToPx(activity, 24.0F), 0);
            searchFilterCell2.contentLayout.setPadding(LayoutUtils.dpToPx(activity, 24.0F), LayoutUtils.dpToPx(activity, 12.0F), LayoutUtils.dpToPx(activity, 8.0F), LayoutUtils.dpToPx(activity, 12.0F));
            searchFilterCell2.fifthLabel.setPadding(LayoutUtils.dpToPx(activity, 16.0F), LayoutUtils.dpToPx(activity, 12.0F), LayoutUtils.dpToPx(activity, 24.0F), LayoutUtils.dpToPx(activity, 12.0F));
            searchFilterCell2.secondRowLayout.setPadding(0, 0, LayoutUtils.dpToPx(activity, 24.0F), 0);
        } else {
            headerLayout.setPadding(LayoutUtils.dpToPx(activity, 12.0F), 0, LayoutUtils.dpToPx(activity, 12.0F), 0);
            searchFilterCell.contentLayout.setPadding(LayoutUtils.dpToPx(activity, 12.0F), LayoutUtils.dpToPx(activity, 12.0F), LayoutUtils.dpToPx(activity, 8.0F), LayoutUtils.dpToPx(activity, 12.0F));
            searchFilterCell.fifthLabel.setPadding(LayoutUtils.dpToPx(activity, 16.0F), LayoutUtils.dpToPx(activity, 12.0F), LayoutUtils.dpToPx(activity, 12.0F), LayoutUtils.dpToPx(activity, 12.0F));
            searchFilterCell.secondRowLayout.setPadding(0, 0, LayoutUtils.dpToPx(activity, 12.0F), 0);
            searchFilterCell2.contentLayout.setPadding(LayoutUtils.dpToPx(activity, 12.0F), LayoutUtils.dpToPx(activity, 12.0F), LayoutUtils.dpToPx(activity, 8.0F), LayoutUtils.dpToPx(activity, 12.0F));
            searchFilterCell2.fifthLabel.setPadding(LayoutUtils.dpToPx(activity, 16.0F), LayoutUtils.dpToPx(activity, 12.0F), LayoutUtils.dpToPx(activity, 12.0F), LayoutUtils.dpToPx(activity, 12.0F));
            searchFilterCell2.secondRowLayout.setPadding(0, 0, LayoutUtils.dpToPx(activity, 12.0F), 0);
        }
    }

    public BookListAdapter getSettingsHolder() {
        return adapter;
    }
    protected LinearLayout subLayout;

    /**
     * 深さ1のノード配下にある書籍すべての選択状態を更新します.
     */
    protected void applySelection(boolean enabled) {
        // Only LabelItem nodes of depth 1 in items are visited, so depth 0 sections are skipped
        // and their depth 1 groups are reached as items of their own. getChildren also holds rows
        // of collapsed sections, so those are updated too. The adapter is refreshed once at the
        // end.
        boolean expired;
        boolean shelfItem;
        boolean emptyInfo;
        for (Object item : items) {
            BookTreeNode node = (BookTreeNode) item;
            expired = node.getData() instanceof LabelItem;
            if (expired) {
                int depth = node.getDepth();
                if (depth != 1) {
                    // 深さ1以外のノードは対象外です.
                } else {
                    for (Object childItem : node.getChildren()) {
                        BookTreeNode child = (BookTreeNode) childItem;
                        // 本棚やまとめ表示の場合は、含まれる書籍をそれぞれ処理します.
                        shelfItem = child.getData() instanceof BookshelfItem;
                        if (!shelfItem) {
                            emptyInfo = child.getData() instanceof EmptyBookInfo;
                            if (!emptyInfo) {
                                // Any child that is neither a shelf nor an EmptyBookInfo must hold
                                // a BookInfoSource, or the cast throws.
                                updateBookSelection((BookInfoSource) child.getData(), enabled);
                            } else {
                                for (Object entry : ((EmptyBookInfo) child.getData()).getBookList()) {
                                    updateBookSelection((BookInfoSource) entry, enabled);
                                }
                            }
                        } else {
                            for (Object entry : ((BookshelfItem) child.getData()).getItems()) {
                                updateBookSelection((BookInfoSource) entry, enabled);
                            }
                        }
                    }
                }
            }
        }

        refreshAdapter();
    }

    /**
     * Gets sortedBooks, of all, or its after filtered.
     *
     * @return a list of books are currently displayed.
     */
    protected BookInfoSource[] getDisplayBooks() {
        // Trace: a non-blank currentQuery returns sortedBooks; no query and an empty bookList
        // return allBooks; no query with items returns sortedBooks. allBooks is therefore used
        // only while no shortcut is applied.
        boolean filter = hasFilterText();
        if (filter) {
            return sortedBooks;
        }
        boolean valid = hasItems();
        if (!valid) {
            return allBooks;
        }
        return sortedBooks;
    }

    /**
     * 表示スタイルと画面幅からレイアウト寸法を算出し、columnCounts に格納します.
     */
    protected void calculateLayout() {
        // For TILE_COVER, columns are 320dp wide, with at least two on a tablet and one on a
        // phone. A 2560 px screen at density 2 fits 2560 / 640 = 4 columns of 640 px, and a 1080
        // px screen at density 3 fits one. Slots that a branch does not write keep their earlier
        // values.
        int progressPanelWidth = LayoutUtils.getScreenWidth(this);
        if (BookListAdapter.DisplayStyle.COVER != coverMode) {
            if (BookListAdapter.DisplayStyle.TILE_COVER == coverMode) {
                int gutterWidth = LayoutUtils.dpToPx(BookListBase.this, 320.0F);
                int columnCount = progressPanelWidth / gutterWidth;
                // タブレットでは最低2列にします.
                columnCount = isTablet ? Math.max(columnCount, 2) : Math.max(columnCount, 1);
                int viewGutterWidth = progressPanelWidth / columnCount;
                columnCounts[1] = viewGutterWidth;
                columnCounts[2] = progressPanelWidth;
                columnCounts[5] = columnCount;
            } else if (BookListAdapter.DisplayStyle.TILE_COVER_LIST == coverMode) {
                columnCounts[1] = progressPanelWidth;
                columnCounts[2] = progressPanelWidth;
                columnCounts[5] = 1;
            } else {
                columnCounts[2] = progressPanelWidth;
                columnCounts[5] = 1;
            }
        } else {
            // COVER example at density 1, 360 px wide, LAGER size: 120 px per column gives 3
            // columns, the 344 px content width gives 114 px cells, (114 - 100) / 2 gives 7 px
            // cell padding, and (360 - 342) / 2 gives a 9 px outer margin. Slots 0 to 5 become
            // 123, 114, 360, 7, 16 and 3.
            int indicatorHeight = defaultLayoutName.equals(BaseBookView.ViewSize.LAGER.toString())
                    ? LayoutUtils.dpToPx(this, 120.0F) : LayoutUtils.dpToPx(this, 86.0F);
            int viewHeight = defaultLayoutName.equals(BaseBookView.ViewSize.LAGER.toString())
                    ? LayoutUtils.dpToPx(this, 100.0F) : LayoutUtils.dpToPx(this, 70.0F);
            int margin = LayoutUtils.dpToPx(this, 16.0F);
            if (isTablet) {
                margin *= 2;
            }
            int contentWidth = progressPanelWidth - margin;
            int fittingCount = progressPanelWidth / indicatorHeight;
            int columnCount = Math.max(fittingCount, 1);
            int cellWidth = contentWidth / columnCount;
            int cellPadding = (cellWidth - viewHeight) / 2;
            // 列に割り切れなかった余りを左右に振り分けます.
            int viewHorizontalMargin = (progressPanelWidth - columnCount * cellWidth) / 2;
            columnCounts[0] = cellWidth + viewHorizontalMargin;
            columnCounts[1] = cellWidth;
            columnCounts[2] = progressPanelWidth;
            columnCounts[3] = cellPadding;
            columnCounts[4] = viewHorizontalMargin + cellPadding;
            columnCounts[5] = fittingCount;
        }
    }

    public BookTreeNode getRootNode() {
        return rootNode;
    }

    /**
     * ソート順を返します.
     */
    public SortOrder getBookListType() {
        // AdditionalBookListActivity keeps its own order. Every other activity reads
        // MyBookListActivity's static order, which buildGroups checks for title order.
        return activity instanceof AdditionalBookListActivity
                ? ((AdditionalBookListActivity) activity).getSortOrder() : MyBookListActivity.getSortOrder();
    }

    public void setToast(Toast notice) {
        toast = notice;
    }

    public boolean isWideLayout() {
        return isTablet;
    }

    protected abstract void updateLayout();

    /**
     * 制約なしで計測したViewの高さを返します.
     *
     * @param targetView 計測するView.
     * @return 計測した高さ.
     */
    protected int measureViewHeight(View targetView) {
        // UNSPECIFIED in both directions lets the view report its natural size, so this works
        // before layout but ignores any width limit the parent would impose.
        int specSize = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        targetView.measure(specSize, specSize);
        return targetView.getMeasuredHeight();
    }

    /**
     * 書籍の選択状態を更新します.
     */
    protected void updateBookSelection(BookInfoSource item, boolean isSelection) {
        // Expired books and books that matchesFilter accepts never change, so select-all and
        // clear-all touch only selectable books. Keys are version strings, so two entries with one
        // version count as one selection.
        if (item.isExpired()) {
            return;
        }
        if (matchesFilter(item.getVersion())) {
            return;
        }

        if (isSelection) {
            groupedBooks.put(item.getVersion(), item);
        } else {
            groupedBooks.remove(item.getVersion());
        }
    }

    /**
     * 本棚の登録情報から各書籍の登録数と順番を設定します.
     */
    protected BookInfoSource[] filterBooks(BookInfoSource[] originalItems, boolean isWideMode) {
        // Assigns shelf data from the stored bookshelf records. For each record the book ids are
        // split on AppStrings.separator and numbered from 1, and each known book gets
        // updateProgress with the record id and its position. isWideMode decides whether the
        // result holds the books themselves or one copy per shelf listing.
        if (originalItems == null || originalItems.length <= 0) {
            return originalItems;
        }

        // Books are indexed by version, so among duplicates the last one wins.
        Map<String, BookInfoSource> entryMap = new HashMap<>();
        List<BookInfoSource> cachedItems = new ArrayList<>();
        for (BookInfoSource entry : originalItems) {
            // Reset to 0 before any record is applied.
            entry.setVolumeNumber(0);
            entryMap.put(entry.getVersion(), entry);

            // Books whose timestamp equals MINUS_ONE are kept aside and appended at the end of the
            // narrow result.
            long unassignedId = BookshelfStore2.MINUS_ONE;
            if (unassignedId == entry.getTimestamp()) {
                cachedItems.add(entry);
            }
        }

        List<BookInfoSource> displayList = new ArrayList<>();
        List<BookshelfDao2.BookshelfRecord> bookshelfList = this.bookDao.loadRecords();
        if (bookshelfList != null) {
            for (BookshelfDao2.BookshelfRecord record : bookshelfList) {
                if (!EpubTextUtils.isNullOrEmpty(record.bookIds)) {
                    int order = 0;
                    for (String bookId : record.bookIds.split(AppStrings.separator)) {
                        ++order;

                        BookInfoSource bookEntry = entryMap.get(bookId);
                        if (bookEntry != null) {
                            // Runs once per listing, so for a book on two shelves setVolumeNumber
                            // is called twice, each time with getLastPage() + 1.
                            bookEntry.setVolumeNumber(bookEntry.getLastPage() + 1);
                            bookEntry.updateProgress(record.id, order);
                        } else {
                            continue;
                        }

                        // In narrow mode each listing yields a copy carrying that shelf's id as
                        // timestamp and the 1-based position as chapter count, so a book on two
                        // shelves appears twice. A book with a shelf timestamp that no record
                        // lists is left out.
                        if (!isWideMode) {
                            BookInfoSource entry = copyItem(bookEntry, bookId);
                            if (entry != null) {
                                entry.setTimestamp(record.id);
                                entry.setChapterCount(order);
                            }

                            displayList.add(entry);
                        }
                    }
                }
            }
        }

        // Wide mode returns the books themselves, one per version, in HashMap iteration order.
        if (isWideMode) {
            return entryMap.values().toArray(new BookInfoSource[0]);
        }

        // After all records are applied, each copy takes getLastPage of its source book through
        // setVolumeNumber.
        for (BookInfoSource displayItem : displayList) {
            displayItem.setVolumeNumber(entryMap.get(displayItem.getVersion()).getLastPage());
        }

        displayList.addAll(cachedItems);
        return displayList.toArray(new BookInfoSource[0]);
    }

    public void showProgressDialog() {
        // Builds the wait dialog once, not cancelable by the back key, and shows it only when
        // hidden, so repeated calls do not stack dialogs.
        if (progressDialog == null) {
            progressDialog = new WaitDialog(this);
            progressDialog.setCancelable(false);
            progressDialog.setOnCancelListener(new MyBookDialogCancelListener());
        }
        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    /**
     * 書籍の日付を取得する.
     */
    protected Date getBookDate(BookInfoSource item) {
        // Returns null for a book with neither a completed download nor a file path. Otherwise it
        // returns the expire date when that is positive, or else a Date built from
        // getModifiedTime; getExpireDate must not be null on that path.
        if (!item.isDownloadComplete() &&
                EpubTextUtils.isNullOrEmpty(item.getFilePath())) {
            return null;
        }
        if (item.getExpireDate().getTime() > 0) {
            return item.getExpireDate();
        } else {
            return new Date(item.getModifiedTime());
        }
    }

    /**
     * スナックバーを画面下部に表示します.
     *
     * @param contentView 表示の対象になるView
     * @param actionText  アクションの文言
     * @param isTimeout   表示時間の指定.
     */
    protected void showSnackbar(View contentView, String msgText, boolean isTimeout,
                                String actionText, ActionCallback onAction) {
        // isTimeout only picks the longer of two timed durations, and the bar always hides itself.
        int duration = isTimeout ? Snackbar.LENGTH_LONG : Snackbar.LENGTH_SHORT;
        // The action text and callback go through BookListViewClickListener. The bar's background,
        // 16dp side padding and text colours are then restyled before show.
        Snackbar snackbar = Snackbar.make(contentView, msgText, duration)
                .setAction(actionText, new BookListViewClickListener(onAction));

        View snackbarView = snackbar.getView();
        snackbarView.setBackgroundResource(R.drawable.selector_snackbar);
        snackbarView.setPadding(LayoutUtils.dpToPx(activity, 16.0F), 0,
                LayoutUtils.dpToPx(activity, 16.0F), 0);

        TextView messageTextView = snackbarView.findViewById(R.id.snackbar_text);
        messageTextView.setPadding(0, 0, 0, 0);
        messageTextView.setTextColor(getResources().getColor(R.color.warning_text_color));
        LinearLayout.LayoutParams textLayout = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        messageTextView.setLayoutParams(textLayout);

        TextView actionTextView = snackbarView.findViewById(R.id.snackbar_action);
        actionTextView.setPadding(0, 0, 0, 0);
        actionTextView.setTextColor(getResources().getColor(R.color.warning_action_text_color));

        snackbar.show();
    }

    @Override
    protected BookshelfStore2 createMenuModel() {
        return null;
    }
    protected BookshelfStore bookshelfStore;

    /**
     * Filters the given books, or all books when null, by the filter selections held in extraMap.
     * An entry that fails a selected filter is dropped and skips the remaining filters.
     */
    protected List filterBooks(List books) {
        // Rebuilds books in place: a given list is copied into an array and cleared, while a null
        // list means allBooks is filtered into a new list. Each entry meets the active filter
        // groups in turn, and failing one drops it and skips the rest. When no group has bits set,
        // nothing is added and the result is empty.
        BookInfoSource[] allBooksToBeFiltered;
        if (books != null) {
            allBooksToBeFiltered = (BookInfoSource[]) books
                    .toArray(new BookInfoSource[0]);
            books.clear();
        } else {
            allBooksToBeFiltered = this.allBooks;
            books = new ArrayList();
        }
        if (allBooksToBeFiltered == null) {
            allBooksToBeFiltered = new BookInfoSource[0];
        }
        for (final BookInfoSource entry : allBooksToBeFiltered) {
            if (BookFilterDialog.ReadStatus.hasBits((Integer) this.extraMap
                    .get(BookFilterDialog.ReadStatus.class.getName()))) {
                final List<BookFilterDialog.ReadStatus> readStatusFilters = BookFilterDialog.ReadStatus
                        .filterByMask((Integer) this.extraMap
                                .get(BookFilterDialog.ReadStatus.class
                                        .getName()));
                // An entry is kept when it meets at least one selected read status. UNREAD needs
                // no completed download, an empty file path and no ShelfBook; READ_FINISHED needs
                // a completed download; READING needs no completed download and a non-empty file
                // path. Meeting none skips the entry.
                if ((!readStatusFilters
                        .contains(BookFilterDialog.ReadStatus.UNREAD)
                        || entry.isDownloadComplete()
                        || !EpubTextUtils.isNullOrEmpty(entry
                        .getFilePath()) || entry instanceof ShelfBook)
                        && (!readStatusFilters
                        .contains(BookFilterDialog.ReadStatus.READ_FINISHED)
                        || !entry.isDownloadComplete())
                        && (!readStatusFilters
                        .contains(BookFilterDialog.ReadStatus.READING)
                        || entry.isDownloadComplete() || EpubTextUtils
                        .isNullOrEmpty(entry.getFilePath()))) {
                    continue;
                }
                books.add(entry);
            }
            if (BookFilterDialog.DownloadStatus.hasBits((Integer) this.extraMap
                    .get(BookFilterDialog.DownloadStatus.class.getName()))) {
                final List<BookFilterDialog.DownloadStatus> downloadStatusFilterKoma = BookFilterDialog.DownloadStatus
                        .filterByMask((Integer) this.extraMap
                                .get(BookFilterDialog.DownloadStatus.class
                                        .getName()));
                // DOWNLOADED accepts a non-empty cover url, NOT_DOWNLOADED an empty one on an
                // entry that is not a ShelfBook, and UPDATE a sample with a non-empty cover url.
                // Matching none removes the entry.
                if ((!downloadStatusFilterKoma
                        .contains(BookFilterDialog.DownloadStatus.DOWNLOADED)
                        || EpubTextUtils.isNullOrEmpty(entry.getCoverUrl()))
                        && (!downloadStatusFilterKoma
                        .contains(BookFilterDialog.DownloadStatus.NOT_DOWNLOADED)
                        || !EpubTextUtils.isNullOrEmpty(entry
                        .getCoverUrl()) || entry instanceof ShelfBook)
                        && (!downloadStatusFilterKoma
                        .contains(BookFilterDialog.DownloadStatus.UPDATE)
                        || !entry.isSample()
                        || EpubTextUtils.isNullOrEmpty(entry
                        .getCoverUrl()))) {
                    books.remove(entry);
                    continue;
                }
                // && binds tighter than ||, so this drops any selected entry and any read entry
                // whose deleted date has already passed.
                if (entry.isSelected() || entry.isRead()
                        && entry.getDeletedDate().getTime()
                        - System.currentTimeMillis() < 0L) {
                    books.remove(entry);
                    continue;
                }
                if (!books.contains(entry)) {
                    books.add(entry);
                }
            }
            if (BookFilterDialog.Genre.hasBits((Integer) this.extraMap
                    .get(BookFilterDialog.Genre.class.getName()))) {
                final List<BookFilterDialog.Genre> genreList = BookFilterDialog.Genre
                        .filterByMask((Integer) this.extraMap
                                .get(BookFilterDialog.Genre.class.getName()));
                // A null rating fails every genre. Otherwise each selected genre accepts its
                // listed rating values, for example MANGA accepts 2 or 202 and PRACTICAL only 4,
                // and matching none removes the entry.
                if (entry.getRating() == null) {
                    books.remove(entry);
                    continue;
                } else {
                    if ((!genreList.contains(BookFilterDialog.Genre.MANGA)
                            || (entry.getRating() != 2 && entry.getRating() != 202))
                            && (!genreList
                            .contains(BookFilterDialog.Genre.PRACTICAL) || entry
                            .getRating() != 4)
                            && (!genreList
                            .contains(BookFilterDialog.Genre.LITERATURE_AND_NOVEL) || (entry
                            .getRating() != 1 && entry.getRating() != 201))
                            && (!genreList
                            .contains(BookFilterDialog.Genre.LIGHT_NOVEL) || (entry
                            .getRating() != 3 && entry.getRating() != 203))
                            && (!genreList
                            .contains(BookFilterDialog.Genre.NEW_BOOK) || entry
                            .getRating() != 5)
                            && (!genreList
                            .contains(BookFilterDialog.Genre.PHOTOGRAPH_COLLECTION) || entry
                            .getRating() != 8)
                            && (!genreList
                            .contains(BookFilterDialog.Genre.NEW_LITERARY) || (entry
                            .getRating() != 9 && entry.getRating() != 209))
                            && (!genreList
                            .contains(BookFilterDialog.Genre.GAME) || entry
                            .getRating() != 6)
                            && (!genreList
                            .contains(BookFilterDialog.Genre.PAINTINGS) || entry
                            .getRating() != 7)) {
                        books.remove(entry);
                        continue;
                    }
                    if (!books.contains(entry)) {
                        books.add(entry);
                    }
                }
            }
            if (BookFilterDialog.ShelfStatus.hasBits((Integer) this.extraMap
                    .get(BookFilterDialog.ShelfStatus.class.getName()))) {
                final List shelfStatusList = BookFilterDialog.ShelfStatus
                        .filterByMask((Integer) this.extraMap
                                .get(BookFilterDialog.ShelfStatus.class
                                        .getName()));
                // The timestamp equal to BookshelfStore2.MINUS_ONE means the entry is outside any
                // shelf. Any other value counts as in a shelf.
                if ((shelfStatusList
                        .contains(BookFilterDialog.ShelfStatus.NOT_IN_SHELF) && BookshelfStore2.MINUS_ONE
                        .longValue() == entry.getTimestamp())
                        || (shelfStatusList
                        .contains(BookFilterDialog.ShelfStatus.IN_SHELF) && BookshelfStore2.MINUS_ONE
                        .longValue() != entry.getTimestamp())) {
                    if (!books.contains(entry)) {
                        books.add(entry);
                    }
                } else {
                    books.remove(entry);
                    continue;
                }
            }
            if (BookFilterDialog.DeadlineStatus.hasBits((Integer) this.extraMap
                    .get(BookFilterDialog.DeadlineStatus.class.getName()))) {
                final List deadlineStatusList = BookFilterDialog.DeadlineStatus
                        .filterByMask((Integer) this.extraMap
                                .get(BookFilterDialog.DeadlineStatus.class
                                        .getName()));
                boolean isOpen = false;
                final long deadlineVal = System.currentTimeMillis();
                long remain = 0L;
                // NOT_DATE accepts an unread entry that is not a ShelfBook, and BEFORE_DEADLINE
                // accepts a read entry whose deleted date is still ahead. The two are exclusive
                // branches, and NOT_DATE is tried first.
                if (deadlineStatusList
                        .contains(BookFilterDialog.DeadlineStatus.NOT_DATE) && !entry
                        .isRead() && !(entry instanceof ShelfBook)) {
                    isOpen = true;
                } else if (deadlineStatusList
                        .contains(BookFilterDialog.DeadlineStatus.BEFORE_DEADLINE)
                        && entry.isRead()) {
                    remain = entry.getDeletedDate().getTime() - deadlineVal;
                    if (remain > 0L) {
                        isOpen = true;
                    }
                }
                // EXPIRATION is tested on its own and accepts a read entry that is selected or
                // whose remain is negative.
                if (deadlineStatusList
                        .contains(BookFilterDialog.DeadlineStatus.EXPIRATION)
                        && entry.isRead()
                        && (remain < 0L || entry.isSelected())) {
                    isOpen = true;
                }
                if (isOpen) {
                    if (!books.contains(entry)) {
                        books.add(entry);
                    }
                } else {
                    books.remove(entry);
                    continue;
                }
            }
            if (BookFilterDialog.EvaluationStatus
                    .hasBits((Integer) this.extraMap
                            .get(BookFilterDialog.EvaluationStatus.class
                                    .getName()))) {
                final List<BookFilterDialog.EvaluationStatus> evaluationStatusList = BookFilterDialog.EvaluationStatus
                        .filterByMask((Integer) this.extraMap
                                .get(BookFilterDialog.EvaluationStatus.class
                                        .getName()));
                // Each selected star level accepts an entry whose status equals that level's star
                // value. MY_EVALUATION_ZONE also requires that the entry is not a ShelfBook.
                if ((evaluationStatusList
                        .contains(BookFilterDialog.EvaluationStatus.MY_EVALUATION_FIVE) && BookFilterDialog.EvaluationStatus.MY_EVALUATION_FIVE
                        .getStarValue() == entry.getStatus())
                        || (evaluationStatusList
                        .contains(BookFilterDialog.EvaluationStatus.MY_EVALUATION_FOUR) && BookFilterDialog.EvaluationStatus.MY_EVALUATION_FOUR
                        .getStarValue() == entry.getStatus())
                        || (evaluationStatusList
                        .contains(BookFilterDialog.EvaluationStatus.MY_EVALUATION_THREE) && BookFilterDialog.EvaluationStatus.MY_EVALUATION_THREE
                        .getStarValue() == entry.getStatus())
                        || (evaluationStatusList
                        .contains(BookFilterDialog.EvaluationStatus.MY_EVALUATION_TWO) && BookFilterDialog.EvaluationStatus.MY_EVALUATION_TWO
                        .getStarValue() == entry.getStatus())
                        || (evaluationStatusList
                        .contains(BookFilterDialog.EvaluationStatus.MY_EVALUATION_ONE) && BookFilterDialog.EvaluationStatus.MY_EVALUATION_ONE
                        .getStarValue() == entry.getStatus())
                        || (evaluationStatusList
                        .contains(BookFilterDialog.EvaluationStatus.MY_EVALUATION_ZONE)
                        && (BookFilterDialog.EvaluationStatus.MY_EVALUATION_ZONE
                        .getStarValue() == entry.getStatus() && !(entry instanceof ShelfBook)))) {
                    if (!books.contains(entry)) {
                        books.add(entry);
                    }
                } else {
                    books.remove(entry);
                    continue;
                }
            }
            // BookType is the last group. When it is inactive the entry is finished; when it is
            // active the entry is removed if it fails every selected type and added otherwise.
            if (!BookFilterDialog.BookType.hasBits((Integer) this.extraMap
                    .get(BookFilterDialog.BookType.class.getName()))) {
                continue;
            }
            final List bookTypeFilters = BookFilterDialog.BookType
                    .filterByMask((Integer) this.extraMap
                            .get(BookFilterDialog.BookType.class.getName()));
            if ((!bookTypeFilters
                    .contains(BookFilterDialog.BookType.NORMAL_BOOK)
                    || entry.isCompleted()
                    || entry instanceof ShelfBook
                    || (entry.getVolume().intValue() == 2 & entry
                    .getPageTotal().intValue() == 2)
                    || entry.getRating().intValue() == 201
                    || entry.getRating().intValue() == 202
                    || entry.getRating().intValue() == 203 || entry
                    .getRating().intValue() == 209)
                    && (!bookTypeFilters
                    .contains(BookFilterDialog.BookType.SUBSCRIPTION_BOOK)
                    || !entry.isCompleted()
                    || entry.getRating().intValue() == 201
                    || entry.getRating().intValue() == 202
                    || entry.getRating().intValue() == 203 || entry
                    .getRating().intValue() == 209)
                    && (!bookTypeFilters
                    .contains(BookFilterDialog.BookType.TICKET_BOOK)
                    || entry instanceof ShelfBook || (entry
                    .getRating().intValue() != 201
                    && entry.getRating().intValue() != 202
                    && entry.getRating().intValue() != 203 && entry
                    .getRating().intValue() != 209))
                    && (!bookTypeFilters
                    .contains(BookFilterDialog.BookType.NICO_BOOK)
                    || entry.getVolume().intValue() != 2 || entry
                    .getPageTotal().intValue() == 1)
                    && (!bookTypeFilters
                    .contains(BookFilterDialog.BookType.KINDLE_BOOK)
                    || !(entry instanceof ShelfBook) || !((ShelfBook) entry)
                    .getSourceType().equals(
                            ShelfBook.ExternalSource.KINDLE.getValue()))
                    && (!bookTypeFilters
                    .contains(BookFilterDialog.BookType.TWITTER_BOOK)
                    || !(entry instanceof ShelfBook) || !((ShelfBook) entry)
                    .getSourceType().equals(
                            ShelfBook.ExternalSource.TWITTER
                                    .getValue()))) {
                books.remove(entry);
            } else {
                if (!books.contains(entry)) {
                    books.add(entry);
                }
            }
        }
        // When a list was passed in, the same list object is returned.
        return books;
    }
    protected LocalBroadcastManager bookAdapter;

    /**
     * Higher status first, then ascending book id: statuses 5 and 3 put 5 first, and two books at
     * 4 are ordered by id. It fills the ORDER_BY_EVALUATE slot in every build.
     */
    private class RankSortComparator implements Comparator {
        private RankSortComparator() {
        }

        public int compareByRank(BookInfoSource e0, BookInfoSource e1) {
            int status0 = e0.getStatus();
            int status1 = e1.getStatus();
            if (status0 != status1) {
                return Integer.compare(status1, status0);
            }
            return Long.compare(e0.getId(), e1.getId());
        }

        @Override
        public int compare(Object obj, Object obj2) {
            return compareByRank((BookInfoSource) obj, (BookInfoSource) obj2);
        }
    }

    /**
     * Fills the ORDER_BY_SERIES slot of the other builds: compareEntries decides first and the
     * book id breaks any tie.
     */
    private class CompositeComparator implements Comparator {
        private CompositeComparator() {
        }

        public int compareByDisplay(BookInfoSource e0, BookInfoSource e1) {
            int result = compareEntries(e0, e1);
            if (result != 0) {
                return result;
            }
            return Long.compare(e0.getId(), e1.getId());
        }

        @Override
        public int compare(Object obj, Object obj2) {
            return compareByDisplay((BookInfoSource) obj, (BookInfoSource) obj2);
        }
    }

    /**
     * Acts only when the stored display size differs from defaultLayoutName. It recalculates the
     * layout, builds a new adapter for the style saved under MyBookListActivityDisplayType
     * (TILE_COVER when unset), attaches it with the sticky layout manager and scrolls to the top.
     * An unrecognised saved style gives BookListGridAdapter.
     */
    protected void reloadDisplay() {
        String displayType = AppPreferences.getMyBookDisplaySize(this.activity);
        if (this.defaultLayoutName.equals(displayType)) {
            return;
        }
        this.adapter.removeCurrentDetail();
        this.defaultLayoutName = displayType;
        calculateLayout();
        SharedPreferences preferences = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
        BookListAdapter.DisplayStyle displayStyle = BookListAdapter.DisplayStyle.TILE_COVER;
        String savedStyle = preferences.getString("MyBookListActivityDisplayType", displayStyle.toString());
        if (BookListAdapter.DisplayStyle.TITLE.toString().equals(savedStyle)) {
            this.adapter = new MyBookHeaderGridAdapter(this.activity, this.items);
        } else if (displayStyle.toString().equals(savedStyle)) {
            this.adapter = new MyBookLagerGridAdapter(this.activity, this.items);
        } else if (BookListAdapter.DisplayStyle.TILE_COVER_LIST.toString().equals(savedStyle)) {
            this.adapter = new MyBookSimpleGridAdapter(this.activity, this.items);
        } else {
            this.adapter = new BookListGridAdapter(this.activity, this.items);
        }
        this.adapter.configureLayoutManager(this.stickyLayoutManager);
        this.recyclerView.setAdapter(this.adapter);
        this.recyclerView.scrollToPosition(0);
        // rootNode is cleared so the next rebuild starts with no recorded node.
        this.rootNode = null;
    }

    public LinkedHashMap getItemMap() {
        return this.groupedBooks;
    }

    /**
     * Writes a shelf's current book order back to its record. The order pair from bookDao selects
     * the books through itemDao, and their version strings are joined with AppStrings.SEPARATOR
     * into the shelf's book id list.
     */
    protected void saveItemOrder(Long shelfId) {
        BookshelfDao2.ShelfOrder item = this.bookDao.getOrderPair(shelfId);
        List books = this.itemDao.listBooksOnShelf(shelfId, item.getOrder(), item.getOrderPrev(), false);
        List keys = new ArrayList();
        Iterator it = books.iterator();
        while (it.hasNext()) {
            keys.add(((BookInfoSource) it.next()).getVersion());
        }
        this.bookDao.updateBookIds(String.valueOf(shelfId), EpubTextUtils.joinStrings((String[]) keys.toArray(new String[0]), AppStrings.SEPARATOR));
    }

    public int[] getDimensions() {
        return this.columnCounts;
    }

    public void updateVisibility(boolean visible) {
        if (visible) {
            buildFilterTags(this.filterGroupLayout);
            updatePanelPadding();
        }
    }

    public Toast getToast() {
        return this.toast;
    }

    protected abstract void loadContent();

    @Override
    protected void onDataReady() {
    }

    protected boolean containsItem(String value) {
        return this.groupedBooks.containsKey(value);
    }

    protected void goToStore(BookInfoSource bookInfo) {
        KReaderLog.info("goToStore:" + getClass().getName());
    }

    protected abstract boolean matchesFilter(String bookId);

    public void dismissDialog() {
        Dialog progressDialog = this.progressDialog;
        if (progressDialog != null && progressDialog.isShowing()) {
            this.progressDialog.dismiss();
        }
    }

    protected void saveExtras(String title) {
        // Nothing is saved only when the title check holds and the list is empty
        if (EpubTextUtils.isNullOrEmpty(title) && this.bookList.size() == 0) {
            return;
        }
        // bookList and extraMap are stored as Gson JSON, and the attribute map is written through
        // addHistory only when upsertHistory returns true.
        Gson gson = new Gson();
        String listJson = gson.toJson(this.bookList);
        if (this.sectionAdapter.upsertHistory(title, listJson)) {
            String mapJson = gson.toJson(this.extraMap);
            this.sectionAdapter.addHistory(title, mapJson, listJson);
        }
    }

    protected boolean hasItems() {
        return this.bookList.size() > 0;
    }

    protected boolean hasFilterText() {
        return !EpubTextUtils.isBlank(this.currentQuery);
    }

    /**
     * Computes the physical diagonal from pixel sizes and dpi: 1080 x 1920 px at 420 dpi gives
     * about 2.57 by 4.57 inches, a 5.24 inch diagonal. Below 7 inches a portrait screen is never a
     * tablet; landscape screens and larger screens defer to a string resource that must equal
     * "yes".
     */
    protected boolean isTabletLayout() {
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        float f0 = ((float) metrics.heightPixels) / metrics.ydpi;
        float f1 = ((float) metrics.widthPixels) / metrics.xdpi;
        double diagonalInches = Math.sqrt((double) ((f1 * f1) + (f0 * f0)));
        int orientation = getResources().getConfiguration().orientation;
        if (diagonalInches < 7.0d) {
            if (orientation != Configuration.ORIENTATION_PORTRAIT) {
                return "yes".equals(getResources().getString(2131756796));
            }
            return false;
        }
        return "yes".equals(getResources().getString(2131756796));
    }

    public boolean isSearchMode() {
        return this.cacheEnabled;
    }

    @Override
    protected void onStartupComplete() {
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        // Column sizes and tile widths depend on the screen width, so both are recomputed when the
        // configuration changes.
        calculateLayout();
        buildFilterTags(this.filterGroupLayout);
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Set first, because AppPreferences.getMyBookDisplaySize and the layout helpers below read
        // it.
        this.activity = this;
        // Each array lists one comparator per SortOrder in declaration order: bookshelf, title,
        // author, buy time, opened at, series, label, evaluate. The builds differ only in the
        // title, author and series slots.
        if (BuildVariant.isTwBuild()) {
            this.comparators = new Comparator[]{new DateOrderComparator(), new TitleOrderComparator(), new NameSortComparator(), new KeyOrderComparator(), new DateSortComparator(), new TextAndNumberComparator(), new SeriesSortComparator(), new RankSortComparator()};
        } else if (BuildVariant.isThBuild()) {
            this.comparators = new Comparator[]{new DateOrderComparator(), new TitleSortComparator(), new FirstNameSortComparator(), new KeyOrderComparator(), new DateSortComparator(), new KeyFirstComparator(), new SeriesSortComparator(), new RankSortComparator()};
        } else {
            this.comparators = new Comparator[]{new DateOrderComparator(), new TitleComparator(), new AuthorComparator(), new KeyOrderComparator(), new DateSortComparator(), new CompositeComparator(), new SeriesSortComparator(), new RankSortComparator()};
        }
        // The helper comes from the application context, and its writable database feeds all five
        // data access objects created below.
        this.bookRepository = DatabaseHelper.getInstance(getApplicationContext());
        this.database = this.bookRepository.getWritableDatabase();
        this.itemDao = new BookDatabase(this, this.database);
        this.bookDao = new BookshelfDao2(this.database);
        this.readingStatusFilter = new BookshelfDao(this.database);
        this.bookStateStore = new UnpurchasedBookDao(this.database);
        this.sectionAdapter = new SearchHistoryDao(this.database);
        // isTablet must be known before calculateLayout, which uses it for column and margin
        // choices.
        this.isTablet = isTabletLayout();
        this.defaultLayoutName = AppPreferences.getMyBookDisplaySize(this.activity);
        calculateLayout();
        // StickyLayoutManager receives columnCounts[2], the screen width, so calculateLayout has
        // to run first.
        this.stickyLayoutManager = new StickyLayoutManager(this, this.columnCounts[2], this.items);
        this.bookAdapter = LocalBroadcastManager.getInstance(this);
        // The receiver listens for broadcasts whose action equals the package name.
        IntentFilter s = new IntentFilter(getPackageName());
        this.bookAdapter.registerReceiver(this.searchResetReceiver, s);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (this.bookAdapter != null) {
            this.bookAdapter.unregisterReceiver(this.searchResetReceiver);
        }
    }

    /**
     * Centres headerText vertically in fastScrollBar's height minus dividerView's height and
     * selectedSortIndex: 300, 60 and 40 give (300 - 60 - 40) / 2 = 100 px above and below. When
     * that space is 0 or less, 50dp is used on each side. Both views must be measured first.
     */
    protected void updateTopPadding() {
        int headerHeight = this.fastScrollBar.getMeasuredHeight();
        int sortViewHeight = this.dividerView.getMeasuredHeight();
        int DENSITY = LayoutUtils.dpToPx(this, 50.0f);
        if (headerHeight <= this.selectedSortIndex + sortViewHeight) {
            this.headerText.setPadding(0, DENSITY, 0, DENSITY);
            return;
        }
        DENSITY = (headerHeight - sortViewHeight) - this.selectedSortIndex;
        DENSITY /= 2;
        this.headerText.setPadding(0, DENSITY, 0, DENSITY);
    }

    public void refreshAdapter() {
        this.adapter.notifyDataSetChanged();
    }

    /**
     * Builds a new BookInfoSource of the same kind as bookInfo and copies its fields through
     * setters. The type checks run in order, so the last match wins: a ShelfBook source gives a
     * ShelfBook copy with its shelf fields. A BookItem copy is built without the version, and a
     * null input returns null.
     */
    protected BookInfoSource copyItem(BookInfoSource bookInfo, String version) {
        if (bookInfo == null) {
            return null;
        }
        BookInfoSource bookInfo2 = new BookRecord(version);
        if (bookInfo instanceof BookEntry) {
            bookInfo2 = new BookEntry(version);
        }
        if (bookInfo instanceof BookItem) {
            bookInfo2 = new BookItem();
        }
        if (bookInfo instanceof ShelfBook) {
            ShelfBook shelfBook = new ShelfBook(version);
            bookInfo2 = shelfBook;
            ShelfBook sourceBook = (ShelfBook) bookInfo;
            shelfBook.setShelfName(sourceBook.getShelfName());
            shelfBook.setShelfOrder(sourceBook.getShelfOrder());
            shelfBook.setShelfType(sourceBook.getShelfType());
            shelfBook.setShelfFlag(sourceBook.getShelfFlag());
            shelfBook.setShelfGroup(sourceBook.getShelfGroup());
        }
        bookInfo2.setId(bookInfo.getId());
        bookInfo2.setStoreId(bookInfo.getThumbnailUrl());
        bookInfo2.setTitle2(bookInfo.getTitle());
        bookInfo2.setTimestamp(bookInfo.getTimestamp());
        if (bookInfo.getSummary() != null) {
            bookInfo2.setAuthorName(bookInfo.getSummary());
        }
        bookInfo2.setPublishDate(bookInfo.getLastRead());
        bookInfo2.setLastRead(bookInfo.getPurchaseDate());
        bookInfo2.setOrderIndex(bookInfo.getRank());
        bookInfo2.setFilePath(bookInfo.getStatusText());
        bookInfo2.setPageTotal(bookInfo.getChapterCount());
        bookInfo2.setLastPage(bookInfo.getPageNumber());
        bookInfo2.setFormat(bookInfo.getCoverUrl());
        bookInfo2.setCategory(bookInfo.getPublisher());
        bookInfo2.setCoverPath(bookInfo.getExtension());
        bookInfo2.setSeries(bookInfo.getCopyright());
        bookInfo2.setExpireDate(bookInfo.getCreatedDate());
        bookInfo2.setCategory(bookInfo.getPublisher());
        bookInfo2.setSeriesId(bookInfo.getSortKey());
        bookInfo2.setDescription(bookInfo.getSeriesId());
        bookInfo2.setChapterCount(bookInfo.getRevision());
        bookInfo2.setTags(bookInfo.getTags());
        bookInfo2.setVersion(bookInfo.getStoreId());
        bookInfo2.setIsbn(bookInfo.getCoverPath());
        bookInfo2.setPurchaseDate(bookInfo.getDeletedDate());
        bookInfo2.setHidden(bookInfo.isSelected());
        bookInfo2.setAuthorKana(bookInfo.getFilePath());
        bookInfo2.setSize(bookInfo.getFileSize());
        bookInfo2.setTag(bookInfo.getGenre());
        bookInfo2.setUrl(bookInfo.getAuthor());
        bookInfo2.setNew(bookInfo.isPinned());
        bookInfo2.setPublisher(bookInfo.getDescription());
        bookInfo2.setPurchased(bookInfo.isNew());
        bookInfo2.setRead(bookInfo.isHidden());
        bookInfo2.setDownloadDate(bookInfo.getDownloadDate());
        bookInfo2.setFavorite(bookInfo.isLoaded());
        bookInfo2.setRank(bookInfo.getPriority());
        bookInfo2.setLanguage(bookInfo.getAuthorKana());
        bookInfo2.setPageNumber(bookInfo.getDefaultId());
        bookInfo2.setPrice(bookInfo.getPrice());
        bookInfo2.setGenre(bookInfo.getFormat());
        bookInfo2.setThumbnailUrl(bookInfo.getLanguage());
        bookInfo2.setVolumeCount(bookInfo.getRating());
        bookInfo2.setKeyword(bookInfo.getSubtitle());
        // The copy is a BookRecord only when no later check replaced it, and the source is then
        // cast to BookRecord as well, so such a source must be one.
        if (bookInfo2 instanceof BookRecord) {
            BookRecord record = (BookRecord) bookInfo2;
            BookRecord bookRecord = (BookRecord) bookInfo;
            record.setVersionCode(bookRecord.getVersionCode());
            record.setViewMode(bookRecord.getViewMode());
            record.setMinVersion(bookRecord.getMinVersion());
            record.setSubLevel(bookRecord.getSubLevel());
            record.setSpreadCount(bookRecord.getSpreadCount());
        }
        bookInfo2.setSyncState(bookInfo.getSyncState());
        bookInfo2.setReadingProgress(bookInfo.getFontSize());
        bookInfo2.setSample(bookInfo.isDownloadComplete());
        bookInfo2.setFileSize(bookInfo.getModifiedTime());
        bookInfo2.setPageCount(bookInfo.getPageTotal());
        bookInfo2.setRating(bookInfo.getVolume());
        bookInfo2.setVolumeNumber(bookInfo.getLastPage());
        bookInfo2.setChapters(bookInfo.getAuthors());
        bookInfo2.setStatus(bookInfo.getStatus());
        return bookInfo2;
    }
	
	/**
	 * Maps a display button id to a style: the first button's id gives TITLE, the second's
	 * TILE_COVER, the tablet's extra button TILE_COVER_LIST and any other id COVER. Each branch
	 * colours the chosen button, resets the typeface and colour of the others, recomputes the
	 * layout, resets the old adapter's detail for the new style and creates a new adapter over
	 * items.
	 */
	protected void changeViewMode(int viewId) {
		  if (viewId != 2131297670) {
		      if (viewId != 2131297671) {
		        if (viewId != 2131297672) {
		          coverMode = BookListAdapter.DisplayStyle.COVER;
		          this.filterRadioTwo.setTextColor(getResources().getColor(2131099954));
		          this.titleRadio.setTypeface(Typeface.DEFAULT);
		          this.titleRadio.setTextColor(getResources().getColor(2131099980));
		          this.authorSortRadio.setTypeface(Typeface.DEFAULT);
		          this.authorSortRadio.setTextColor(getResources().getColor(2131099980));
		          if (this.sortRadioButton != null) {
		            this.sortRadioButton.setTypeface(Typeface.DEFAULT);
		            this.sortRadioButton.setTextColor(getResources().getColor(2131099980));
		          }
		          calculateLayout();
		          this.adapter.resetDetail(coverMode);
		          this.adapter = new BookListGridAdapter(this.activity, this.items);
		        } else {
		          coverMode = BookListAdapter.DisplayStyle.TILE_COVER_LIST;
		          if (this.sortRadioButton != null)
		            this.sortRadioButton.setTextColor(getResources().getColor(2131099954));
		          this.titleRadio.setTypeface(Typeface.DEFAULT);
		          this.titleRadio.setTextColor(getResources().getColor(2131099980));
		          this.authorSortRadio.setTypeface(Typeface.DEFAULT);
		          this.authorSortRadio.setTextColor(getResources().getColor(2131099980));
		          this.filterRadioTwo.setTypeface(Typeface.DEFAULT);
		          this.filterRadioTwo.setTextColor(getResources().getColor(2131099980));
		          calculateLayout();
		          this.adapter.resetDetail(coverMode);
		          this.adapter = new MyBookSimpleGridAdapter(this.activity, this.items);
		        }
		      } else {
		        coverMode = BookListAdapter.DisplayStyle.TILE_COVER;
		        this.authorSortRadio.setTextColor(getResources().getColor(2131099954));
		        this.titleRadio.setTypeface(Typeface.DEFAULT);
		        this.titleRadio.setTextColor(getResources().getColor(2131099980));
		        if (this.sortRadioButton != null) {
		          this.sortRadioButton.setTypeface(Typeface.DEFAULT);
		          this.sortRadioButton.setTextColor(getResources().getColor(2131099980));
		        }
		        this.filterRadioTwo.setTypeface(Typeface.DEFAULT);
		        this.filterRadioTwo.setTextColor(getResources().getColor(2131099980));
		        calculateLayout();
		        this.adapter.resetDetail(coverMode);
		        this.adapter = new MyBookLagerGridAdapter(this.activity, this.items);
		      }
		    } else {
		    coverMode = BookListAdapter.DisplayStyle.TITLE;
		    this.titleRadio.setTextColor(getResources().getColor(2131099954));
		    this.authorSortRadio.setTypeface(Typeface.DEFAULT);
		    this.authorSortRadio.setTextColor(getResources().getColor(2131099980));
		    if (this.sortRadioButton != null) {
		      this.sortRadioButton.setTypeface(Typeface.DEFAULT);
		      this.sortRadioButton.setTextColor(getResources().getColor(2131099980));
		    }
		    this.filterRadioTwo.setTypeface(Typeface.DEFAULT);
		    this.filterRadioTwo.setTextColor(getResources().getColor(2131099980));
		    calculateLayout();
		    this.adapter.resetDetail(coverMode);
		    this.adapter = new MyBookHeaderGridAdapter(this.activity, this.items);
		  }
		}
	
	
		/**
		 * Serialises database loads: one ChapterLoadTask runs at a time, and each entry is a
		 * single-key map of book id to its shelf item.
		 */
		class PendingLoadQueue
		  {
		    /**
		     * Each element is a HashMap holding one book id to BookshelfItem pair. The head is the
		     * load in progress and stays queued until its completion listener removes it.
		     */
		    final ConcurrentLinkedQueue pendingQueue = new ConcurrentLinkedQueue();
		  		  
		    /**
		     * Adding while a load runs only appends; the next load starts when the running one
		     * completes.
		     */
		    private void enqueue(int bookId, BookshelfItem item)
		    {
		      HashMap map = new HashMap();
		      map.put(Integer.valueOf(bookId), item);
		      this.pendingQueue.offer(map);
		      /* Start processing only when the queue was idle */
		      if (1 == this.pendingQueue.size())
		        dispatchNext();
		    }

		    private void processEntry(BookshelfItem item) {
			    // Decides whether a series row needs a chapter load, keyed by the default id of
			    // its first book, so the row must hold at least one book. Nothing happens offline
			    // or when the id is already queued. A known series is reloaded only when its last
			    // access is older than the refresh interval; an unknown series is inserted into
			    // bookStateStore first and then queued.
			    int bookId = ((BookInfoSource)item.getItems().get(0)).getDefaultId();
			    long lastAccess = bookStateStore.getLastAccessDate(bookId);
			    long now = System.currentTimeMillis();
			    boolean networkAvailable = NetworkUtils.isNetworkAvailable(activity);
			
			    if (!networkAvailable)
			      return;
			
			    int position = findPosition(bookId);
			    if (-1 != position)
			      return;
			
			    boolean hasSeries = bookStateStore.hasSeries(bookId);
			    if (hasSeries != false) {
			      /* Skip books refreshed within the refresh interval */
			      long elapsed = now - lastAccess;
			      if (elapsed <= UnpurchasedBookListService.refreshInterval)
			        return;
			      enqueue(bookId, item);
			    } else {
			      bookStateStore.insertSeries(bookId);
			      enqueue(bookId, item);
			    }
		    }
		    
		    private void dispatchNext()
		    {
		      boolean empty = this.pendingQueue.isEmpty();
		      if (empty) {
		        return;
		      }
		      
		      // element() peeks without removing, so the head stays counted by findPosition and by
		      // enqueue's idle check until removeEntry runs.
		      HashMap head = (HashMap)this.pendingQueue.element();
		      Set entries = head.entrySet();
		      Iterator iterator = entries.iterator();
		      Integer integer = (Integer)((Map.Entry)iterator.next()).getKey();
		      
		      BookMapCompleteListener completionListener = 
		          new BookMapCompleteListener(this, head);
		      
		      // The load gets the shared database and the head's book id, and
		      // BookMapCompleteListener gets the head map so it can be removed later.
		      ChapterLoadTask task = new ChapterLoadTask(
		          activity, database, integer.intValue(), completionListener);
		      task.executeOnThreadPool(new Void[0]);
		    }
		    
		    private void removeEntry(HashMap map)
		    {
		      // Removing the head and dispatching again chains the loads one after another; the
		      // map is matched by equals.
		      this.pendingQueue.remove(map);
		      dispatchNext();
		    }

		    /* Returns the 1-based position of the book in the queue, or -1 if absent */
		    private int findPosition(int bookId)
		    {
		      synchronized (this.pendingQueue)
		      {
		        Iterator iterator = this.pendingQueue.iterator();
		        int position = 0;
		        while (iterator.hasNext())
		        {
		          HashMap map = (HashMap)iterator.next();
		          position++;
		          boolean found = map.containsKey(Integer.valueOf(bookId));
		          if (found)
		            return position;
		        }
		        return -1;
		      }
		    }

		    
					    
		    /**
		     * Static entry point that removes a finished entry and starts the next load, given the
		     * queue and its map.
		     */
		    public static void removeFrom(PendingLoadQueue queue, HashMap map) {
		    	queue.removeEntry(map);
		    }
		  }
		  
		  /**
		   * Picks PRODUCT_SAMPLE_BOOK for a locked book and PRODUCT_NORMAL_BOOK otherwise, then
		   * passes the version and type to BookDownloadManager.cancelWithListener along with this
		   * activity.
		   */
		  protected void openBook(BookInfoSource item)
		  {
		    String version = item.getVersion();
		    boolean locked = item.isLocked();

		    ProductInfo.ProductType type;
		    if (!locked) {
		      type = ProductInfo.ProductType.PRODUCT_NORMAL_BOOK;
		    } else {
		      type = ProductInfo.ProductType.PRODUCT_SAMPLE_BOOK;
		    }
		    BookDownloadManager.cancelWithListener(version, type, this);
		  }
		  
		  
		  /**
		   * Rebuilds fieldValues as an 'all' entry with id -1 followed by every stored shelf. The
		   * shelf order comes from the stored _order setting: 0 by name, 1 by creation time, 2 by
		   * the last book added, any other value by display order, with CREATE_AT's value as the
		   * default. Three stored shelves give an array of 4.
		   */
		  protected void loadShelves()
		  {
		    BookshelfDao2.ShelfSummary all = new BookshelfDao2.ShelfSummary();
		    all.id = -1L;
		    all.name = getString(2131755290);

		    BookshelfDao2.ShelfSummary[] shelves;
		    SharedPreferences prefs = getSharedPreferences("bookshelvesSetting", Context.MODE_PRIVATE);
		    int sortOrder = prefs.getInt("_order", BookshelfSortOrder.CREATE_AT.getValue());
		    switch (sortOrder) {
		      case 0: shelves = this.bookDao.loadShelvesBy("_name");
		              break;
		      case 1: shelves = this.bookDao.loadShelvesBy("_create_at"); 
		    	      break;
		      case 2: shelves = this.bookDao.loadShelvesBy("_last_add_book_at"); 
	                  break;
		      default:
		    	      shelves = bookDao.loadShelvesBy("_display_order");
		    	      break;
		    } 

		    BookshelfDao2.ShelfSummary[] combined = new BookshelfDao2.ShelfSummary[shelves.length +1];
		    this.fieldValues = combined;
		    combined[0] = all;
		    System.arraycopy(shelves, 0, this.fieldValues, 1, shelves.length);
		  }
		  

		  /**
		   * Title order of the Tw build. Titles are upper-cased and empty ones come first. An
		   * ASCII first character without a section code sorts before everything else, in String
		   * order; section-coded titles follow by code number, and the rest by traditional Chinese
		   * collation. Example: "Apple" sorts before a coded title, and SC_03 before SC_12.
		   */
		  private class TitleOrderComparator implements Comparator<BookInfoSource> {
		    public int compareByTitle(BookInfoSource local, BookInfoSource other)
		    {
		      Integer localSection = parseSectionNumber(local);
		      Integer otherSection = parseSectionNumber(other);

		      boolean localHasSection = localSection != null;
		      boolean otherHasSection = otherSection != null;

		      String localTitle = local.getTitle() == null ? "" : local.getTitle().toUpperCase();
		      String otherTitle = other.getTitle() == null ? "" : other.getTitle().toUpperCase();

		      // Empty or missing titles sort first, so substring(0, 1) below only sees titles with
		      // at least one character.
		      if (localTitle.isEmpty() || otherTitle.isEmpty())
		        return localTitle.isEmpty() ? (otherTitle.isEmpty() ? 0 : -1) : 1;
		      // A title counts as single-byte only when its first character is one byte, which
		      // means ASCII under UTF-8, and it has no section code.
		      boolean localTitleIsSingleByte = 1 == localTitle.substring(0, 1).getBytes().length;
		      if (localTitleIsSingleByte)
		    	  localTitleIsSingleByte = !localHasSection;

		      boolean otherTitleIsSingleByte = 1 == otherTitle.substring(0, 1).getBytes().length;
		      if (otherTitleIsSingleByte)
		    	  otherTitleIsSingleByte = !otherHasSection;

		      if ((localTitleIsSingleByte != false) && (otherTitleIsSingleByte == false))
		        return -1;
		     
		      if ((localTitleIsSingleByte == false) && (otherTitleIsSingleByte != false))
		        return 1;

		      /* Both are single-byte */
		      if ((localTitleIsSingleByte != false) && (otherTitleIsSingleByte != false))
		        return localTitle.compareTo(otherTitle);

		      /* Neither title is single-byte without a section */
		      if ((localTitleIsSingleByte == false) && (localHasSection != false) && (otherHasSection == false))
		        return -1;
		      
		      if ((localTitleIsSingleByte == false) && (localHasSection == false) && (otherHasSection != false))
		        return 1;

		      // At this point neither title is single-byte, and either both or neither have a
		      // section code; the neither case goes to collation.
		      if ((localTitleIsSingleByte != false) || (localHasSection == false) || (otherTitleIsSingleByte != false) || (otherHasSection == false))
		    	return compareTitlesChinese(localTitle, otherTitle);
		      /* Both have sections */
		      if (localSection > otherSection)
		        return 1;
		      
		      if (localSection < otherSection)
		        return -1;

		      return compareTitlesChinese(localTitle, otherTitle);
		    }

		    @Override
		    public int compare(BookInfoSource local, BookInfoSource other)
		    {
		      return compareByTitle(local, other);
		    }
		}
		  
		  /**
		   * Bookshelf order. Books whose timestamp is -1 come first, ordered by created date
		   * newest first with missing dates last. Books with any other timestamp follow, ordered
		   * by revision ascending with missing revisions first. Two books missing both dates or
		   * both revisions compare as equal.
		   */
		  private class DateOrderComparator implements Comparator<BookInfoSource> {
		    public int compareByDate(BookInfoSource b1, BookInfoSource b2)
		    {
		      long localTimestamp = b1.getTimestamp();
		      long otherTimestamp = b2.getTimestamp();


		      boolean localHasTimestamp = -1 != localTimestamp;
		      boolean otherHasTimestamp = -1 != otherTimestamp;

		      if ((localHasTimestamp != false) && (otherHasTimestamp == false))
		        return 1;
		      
		      if ((localHasTimestamp == false) && (otherHasTimestamp != false))
		        return -1;
		      

		      if ((localHasTimestamp == false) && (otherHasTimestamp == false)) {
		        Date localDate = b1.getCreatedDate();
		        Date otherDate = b2.getCreatedDate();

		        boolean localHasDate = null != localDate;
		        boolean otherHasDate = null != otherDate;

		        if ((localHasDate == false) && (otherHasDate == false))
		          return 0;
		        if ((localHasDate == false) && (otherHasDate != false))
		          return 1;
		        if ((localHasDate != false) && (otherHasDate == false))
		          return -1;
		        return otherDate.compareTo(localDate);
		      }

		      Integer localRevision = b1.getRevision();
		      Integer otherRevision = b2.getRevision();

		      boolean localHasRevision = null != localRevision;
		      boolean otherHasRevision = null != otherRevision;

		      if ((localHasRevision == false) && (otherHasRevision == false))
		        return 0;
		      
		      if ((localHasRevision != false) && (otherHasRevision == false))
		        return 1;
		      
		      if ((localHasRevision == false) && (otherHasRevision != false))
		        return -1;
		      

		      return localRevision.compareTo(otherRevision);
		    }

		    @Override
		    public int compare(BookInfoSource local, BookInfoSource other)
		    {
		      return compareByDate(local, other);
		    }
		  }
    protected RadioButton primaryRadioButton;
    protected RadioButton secondaryRadioButton;
    protected SuspendedSearchFilterCell suspendedSearchFilterCell;
    protected BookshelfDao2.ShelfSummary[] bookFilters = new BookshelfDao2.ShelfSummary[0];

    private class NameSortComparator implements Comparator {
        @Override
        public int compare(Object arg0, Object arg1) {
            // Raw Comparator: any element that is not a BookInfoSource throws ClassCastException here,
            // and the same cast appears in every comparator below.
            return compareByNames((BookInfoSource)arg0,(BookInfoSource)arg1);
        }

        /**
         * Author order of the Tw build. Books with at least two tags come first, ordered by the
         * second tag under traditional Chinese collation; ties, and books without enough tags,
         * fall back to comparators[ORDER_BY_TITLE].
         */
        public int compareByNames(BookInfoSource leftBook, BookInfoSource rightBook) {
            int compare;

            // Entries with fewer than two tags sort after those that have them
            if (leftBook.getTags() == null || leftBook.getTags().length < 2) {
                if (rightBook.getTags() == null || rightBook.getTags().length < 2) {
                    // Compare by title otherwise
                    return comparators[SortOrder.ORDER_BY_TITLE.ordinal()].compare(leftBook, rightBook);
                } else {
                    return 1;
                }
            } else {
                if (rightBook.getTags() == null || rightBook.getTags().length < 2) {
                    return -1;
                } else {
                    compare = compareTitlesChinese(leftBook.getTags()[1], rightBook.getTags()[1]);
                    if (compare != 0) {
                        return compare;
                    }
                }
            }

            // Compare by title otherwise
            return comparators[SortOrder.ORDER_BY_TITLE.ordinal()].compare(leftBook, rightBook);
        }

    }

    private class KeyOrderComparator implements Comparator {
        @Override
        public int compare(Object arg0, Object arg1) {
            return compareByOrder((BookInfoSource)arg0,(BookInfoSource)arg1);
        }

        public int compareByOrder(BookInfoSource leftBook, BookInfoSource rightBook) {
            int compare;

            // Order is created date newest first, then key descending, then score ascending, then
            // id ascending. A missing created date sorts after any date.
            Date leftDate = leftBook.getCreatedDate();
            Date rightDate = rightBook.getCreatedDate();
            if (leftDate == null || rightDate == null) {
                compare = leftDate == null ? (rightDate == null ? 0 : 1) : -1;
            } else {
                compare = rightDate.compareTo(leftDate);
            }
            if (compare != 0) {
                return compare;
            }

            // The arguments are swapped, so default ids sort descending here and nulls come last.
            compare = compareByKey(rightBook, leftBook);
            if (compare != 0) {
                return compare;
            }

            compare = compareByScore(leftBook, rightBook);
            if (compare != 0) {
                return compare;
            }

            return Long.compare(leftBook.getId(), rightBook.getId());
        }

    }

    private class TitleSortComparator implements Comparator {
        @Override
        public int compare(Object arg0, Object arg1) {
            return compareByTitle((BookInfoSource)arg0,(BookInfoSource)arg1);
        }

        /**
         * Title order of the Th build. Missing titles come first and tie by id. Titles are
         * upper-cased; equal titles tie by id, and differing ones use compareTitlesThai, which
         * puts ASCII-initial titles before the rest.
         */
        public int compareByTitle(BookInfoSource leftBook, BookInfoSource rightBook) {
            String leftTitle = leftBook.getTitle() == null ? null : leftBook.getTitle().toUpperCase();
            String rightTitle = rightBook.getTitle() == null ? null : rightBook.getTitle().toUpperCase();

            // Missing titles sort first
            if (leftTitle == null || rightTitle == null) {
                if (leftTitle == null) {
                    if (rightTitle == null) {
                        return Long.compare(leftBook.getId(), rightBook.getId());
                    } else {
                        return -1;
                    }
                } else {
                    return 1;
                }
            } else {
                int stringCompared = leftTitle.compareTo(rightTitle);
                if (stringCompared != 0) {
                    // Differing titles are ordered by compareTitlesThai
                    stringCompared = compareTitlesThai(leftTitle, rightTitle);
                    if (stringCompared != 0) {
                        return stringCompared;
                    }
                }
                return Long.compare(leftBook.getId(), rightBook.getId());
            }
        }

    }

    private class DateSortComparator implements Comparator {
        @Override
        public int compare(Object arg0, Object arg1) {
            return compareByDate((BookInfoSource)arg0,(BookInfoSource)arg1);
        }

        /**
         * Opened-at order. After the getBookDate step, ties fall to created date newest first and
         * then to the higher book id first. Both created dates must be non-null once that step is
         * reached, since compareTo is called on them directly.
         */
        public int compareByDate(BookInfoSource leftBook, BookInfoSource rightBook) {
            Date date0 = getBookDate(leftBook);
            Date date1 = getBookDate(rightBook);
            int compare = 0;
            // Entries with a date sort before those without, newest first
            if (date0 == null || date1 == null) {
                if (date0 == null) {
                    if (date1 != null) {
                        return 1;
                    }
                } else {
                    return -1;
                }
            } else {
                compare = date1.compareTo(date0);
                if (compare != 0) {
                    return compare;
                }
            }

            compare = rightBook.getCreatedDate().compareTo(leftBook.getCreatedDate());
            if (compare != 0) {
                return compare;
            }

            return Long.compare(rightBook.getId(), leftBook.getId());
        }

    }

    private class TextAndNumberComparator implements Comparator {
        @Override
        public int compare(Object arg0, Object arg1) {
            return compareByTextAndNumbers((BookInfoSource)arg0,(BookInfoSource)arg1);
        }

        /**
         * Series order of the Tw build: getFormat value first, then default id, then price, each
         * with nulls first, and comparators[ORDER_BY_TITLE] as the final tie-break. Differing
         * formats are ordered by compareTitlesChinese rather than by the plain comparison that
         * detects the difference.
         */
        public int compareByTextAndNumbers(BookInfoSource leftBook, BookInfoSource rightBook) {
            String leftFormat = leftBook.getFormat();
            String rightFormat = rightBook.getFormat();

            // Missing values sort first at each step
            if (leftFormat == null || rightFormat == null) {
                if (leftFormat == null) {
                    if (rightFormat == null) {
                        // Compare by title otherwise
                        return comparators[SortOrder.ORDER_BY_TITLE.ordinal()].compare(leftBook, rightBook);
                    } else {
                        return -1;
                    }
                } else {
                    return 1;
                }
            }

            int stringCompared = leftFormat.compareTo(rightFormat);
            if (stringCompared != 0) {
                // If the collator rates two different strings equal, 0 is returned and the id step
                // is not reached.
                return compareTitlesChinese(leftFormat, rightFormat);
            }

            // Sort by ID
            Integer leftId = leftBook.getDefaultId();
            Integer rightId = rightBook.getDefaultId();
            if (leftId == null || rightId == null) {
                if (leftId == null) {
                    if (rightId == null) {
                        // Compare by title otherwise
                        return comparators[SortOrder.ORDER_BY_TITLE.ordinal()].compare(leftBook, rightBook);
                    } else {
                        return -1;
                    }
                } else {
                    return 1;
                }
            }

            stringCompared = leftId.compareTo(rightId);
            if (stringCompared != 0) {
                return stringCompared;
            }

            // Sort by price
            Double leftPrice = leftBook.getPrice();
            Double rightPrice = rightBook.getPrice();
            if (leftPrice == null || rightPrice == null) {
                if (leftPrice == null) {
                    if (rightPrice == null) {
                        // Compare by title otherwise
                        return comparators[SortOrder.ORDER_BY_TITLE.ordinal()].compare(leftBook, rightBook);
                    } else {
                        return -1;
                    }
                } else {
                    return 1;
                }
            }

            stringCompared = leftPrice.compareTo(rightPrice);
            if (stringCompared != 0) {
                return stringCompared;
            }

            // Compare by title otherwise
            return comparators[SortOrder.ORDER_BY_TITLE.ordinal()].compare(leftBook, rightBook);
        }
    }

    private class SeriesSortComparator implements Comparator {

        @Override
        public int compare(Object arg0, Object arg1) {
            return compareBySeries((BookInfoSource)arg0,(BookInfoSource)arg1);
        }

        /**
         * Label order in every build: getAuthorKana ascending with nulls first. Equal values defer
         * to comparators[ORDER_BY_SERIES], so the build's series order breaks the tie.
         */
        public int compareBySeries(BookInfoSource leftBook, BookInfoSource rightBook) {
            // Missing values sort first
            if (leftBook.getAuthorKana() == null || rightBook.getAuthorKana() == null) {
                if (leftBook.getAuthorKana() == null) {
                    if (rightBook.getAuthorKana() == null) {
                        return 0;
                    } else {
                        return -1;
                    }
                } else {
                    return 1;
                }
            } else {
                int stringCompared = leftBook.getAuthorKana().compareTo(rightBook.getAuthorKana());
                if (stringCompared != 0) {
                    return stringCompared;
                } else {
                    return comparators[SortOrder.ORDER_BY_SERIES.ordinal()].compare(leftBook, rightBook);
                }
            }
        }
    }

    private class FirstNameSortComparator implements Comparator {
        @Override
        public int compare(Object arg0, Object arg1) {
            return compareByFirstName((BookInfoSource)arg0,(BookInfoSource)arg1);
        }

        /**
         * Author order of the Th build, comparing first tags with compareTitlesThai. getTags must
         * not be null, since its length is read without a check.
         */
        public int compareByFirstName(BookInfoSource leftBook, BookInfoSource rightBook) {
            int compare;

            // Entries with fewer than two tags sort after those that have them
            if (leftBook.getTags().length < 2) {
                if (rightBook.getTags().length < 2) {
                    // Compare by title otherwise
                    return comparators[SortOrder.ORDER_BY_TITLE.ordinal()].compare(leftBook, rightBook);
                } else {
                    return 1;
                }
            } else {
                if (rightBook.getTags().length < 2) {
                    return -1;
                } else {
                    compare = compareTitlesThai(leftBook.getTags()[0], rightBook.getTags()[0]);
                    if (compare != 0) {
                        return compare;
                    }
                }
            }

            // Compare by title otherwise
            return comparators[SortOrder.ORDER_BY_TITLE.ordinal()].compare(leftBook, rightBook);
        }

    }
	
	/**
	 * The declaration order fixes each ordinal, and the comparators arrays in onCreate are indexed
	 * by it, so a new constant needs a comparator at the same position. toString returns the
	 * label, not the constant name.
	 */
	public static enum SortOrder {
		ORDER_BY_BOOKSHELF("本棚順",2131755129),
		ORDER_BY_TITLE("タイトル順",2131755136),
		ORDER_BY_AUTHOR("著者順",2131755128),
		ORDER_BY_BUY_TIME("購入日順",2131755130),
		ORDER_BY_OPENED_AT("読んだ順",2131755133),
		ORDER_BY_SERIES("シリーズ順",2131755135),
		ORDER_BY_LABEL("レーベル順",2131755132),
		ORDER_BY_EVALUATE("評価順",2131755131);
		private final String label;
		private final int labelResId;
		private SortOrder(final String label, final int labelResId) {
			this.label = label;
			this.labelResId = labelResId;
		}
		
		/**
		 * Matches against toString, that is the label: findByLabel("タイトル順") gives ORDER_BY_TITLE,
		 * while findByLabel("ORDER_BY_TITLE") falls through to ORDER_BY_BUY_TIME.
		 */
		public static SortOrder findByLabel(final String s) {
			for (final SortOrder sortOrder :SortOrder.values() ) {
				if (sortOrder.toString().equals(s)) {
					return sortOrder;
				}
			}
			return ORDER_BY_BUY_TIME;
		}
		public int getLabelResId() {
			return labelResId;
		}
		@Override
		public String toString() {
			return label;
		}
	}
	
	// Maps volume-number ranges (and optionally the alphabet) to index labels.
	public static class IndexRangeMatcher {
		
		public final String defaultLabel = "A-Z";
		private final Map<String,Pattern> rangePatterns;
		
		/**
		 * Each range label maps to a pattern that must match the whole key: one of the range's
		 * numbers, optional whitespace, then a suffix string resource. LinkedHashMap keeps the
		 * ranges in insertion order, and findRangeLabel returns the first match.
		 */
		public IndexRangeMatcher(final Context context) {
			rangePatterns = new LinkedHashMap<String,Pattern>();
			rangePatterns.put(context.getString(2131755121), Pattern.compile("^(1|2|3)\\s*"+ context.getString(2131755146)));
			rangePatterns.put(context.getString(2131755122), Pattern.compile("^(4|5|6)\\s*"+ context.getString(2131755146)));
			rangePatterns.put(context.getString(2131755123), Pattern.compile("^(7|8|9)\\s*"+ context.getString(2131755146)));
			rangePatterns.put(context.getString(2131755119), Pattern.compile("^(10|11|12)\\s*"+ context.getString(2131755146)));
			rangePatterns.put(context.getString(2131755120), Pattern.compile("^(13|14|15)\\s*"+ context.getString(2131755146)));
		}
		/**
		 * The alphabet pattern matches exactly one ASCII letter, since findRangeLabel uses
		 * matches().
		 */
		public void addAlphabetRange() {
			rangePatterns.put("A-Z", Pattern.compile("[a-zA-Z]"));
		}
		public String findRangeLabel(final String title) {
			for (final Map.Entry<String, Pattern> entry: rangePatterns.entrySet()) {
				if (entry.getValue().matcher(title).matches()) {
					return entry.getKey();
				}
			}
			return null;
		}
	}
	
	private class KeyFirstComparator implements Comparator {
		/**
		 * Series order of the Th build: getFormat with nulls first, ordered by compareTitlesThai
		 * and by id when the collator ties; then default id, then price, with
		 * comparators[ORDER_BY_TITLE] as the final tie-break.
		 */
		public int compareEntries(final BookInfoSource lhs, final BookInfoSource rhs) {
			final String a = lhs.getFormat();
			final String b = rhs.getFormat();
			if (a==null && b==null) {
				return comparators[SortOrder.ORDER_BY_TITLE.ordinal()].compare(lhs, rhs);
			} else if (a==null) {
				return -1;
			} else if (b==null) {
				return 1;
			} else {
				final int comp = a.compareTo(b);
				if (comp != 0) {
					final int diff = BookListBase.this.compareTitlesThai(a, b);
					if (0 == diff) {
						return (lhs.getId() < rhs.getId()) ? -1 : ((lhs.getId() == rhs.getId()) ? 0 : 1);
					} else {
						return diff;
					}
				} else {	
					final Integer c = lhs.getDefaultId();
					final Integer d = rhs.getDefaultId();
					if (c==null && d==null) {
						return comparators[SortOrder.ORDER_BY_TITLE.ordinal()].compare(lhs, rhs);
					} else if (c==null) {
						return -1;
					} else if (d==null) {
						return 1;
					} else {
						int id = c.compareTo(d);
						if (id != 0) {
							return c.compareTo(d);
						} else {
							final Double price1 = lhs.getPrice();
							final Double price2 = rhs.getPrice();
							
							if (price1==null && price2==null) {
								return comparators[SortOrder.ORDER_BY_TITLE.ordinal()].compare(lhs, rhs);
							} else if (price1==null) {
								return -1;
							} else if (price2==null) {
								return 1;
							} else {
								final int comp2 = price1.compareTo(price2);
								if (comp2 != 0) {
									return price1.compareTo(price2);
								} else {	
									return comparators[SortOrder.ORDER_BY_TITLE.ordinal()].compare(lhs, rhs);
								}
							}

						}
					}
				}	
			}
		}
		@Override
		public int compare(Object lhsObj, Object rhsObj) {
			final BookInfoSource lhs = (BookInfoSource)lhsObj;
			final BookInfoSource rhs = (BookInfoSource)rhsObj;
			return compareEntries(lhs, rhs);
		}	
	}

	private class TitleComparator implements Comparator {
		public int compareEntries(final BookInfoSource lhs, final BookInfoSource rhs) {
			// Title order of the other builds: upper-cased getSummary values compared in plain
			// String order, nulls first, with the id as tie-break; getTitle is not read.
			final String a = (lhs.getSummary()==null)?null:lhs.getSummary().toUpperCase();
			final String b = (rhs.getSummary()==null)?null:rhs.getSummary().toUpperCase();
			if (a==null && b==null) {
				return (lhs.getId() < rhs.getId()) ? -1 : ((lhs.getId() == rhs.getId()) ? 0 : 1);
			} else if (a==null) {
				return -1;
			} else if (b==null) {
				return 1;
			} else {
				final int comp = a.compareTo(b);
				if (comp != 0) {
					return a.compareTo(b);
				} else {
					return (lhs.getId() < rhs.getId()) ? -1 : ((lhs.getId() == rhs.getId()) ? 0 : 1);
				}
			}
		}
		@Override
		public int compare(Object lhsObj, Object rhsObj) {
			final BookInfoSource lhs = (BookInfoSource)lhsObj;
			final BookInfoSource rhs = (BookInfoSource)rhsObj;
			return compareEntries(lhs, rhs);
		}	
	}
	private class AuthorComparator implements Comparator {
		public int compareEntries(final BookInfoSource lhs, final BookInfoSource rhs) {
			// Author order of the other builds: the third values of all triples joined by
			// KeyTriple.buildKey, then default id with nulls first, then score, then id. Example:
			// third values "ア" and "カ" give the key "アカ". getTags must not be null.
			final int pass1 = KeyTriple.buildKey(lhs).compareTo(KeyTriple.buildKey(rhs));
			if (0 != pass1) {
				return pass1;
			} else {
				final Integer c = lhs.getDefaultId();
				final Integer d = rhs.getDefaultId();
				if (c==null && d==null) {
					final int score = BookListBase.this.compareByScore(lhs, rhs);
					if (0 != score) {
						return score;
					} else {
						return (lhs.getId() < rhs.getId()) ? -1 : ((lhs.getId() == rhs.getId()) ? 0 : 1);
					}
				} else if (c==null) {
					return -1;
				} else if (d==null) {
					return 1;
				} else {
					int id = c.compareTo(d);
					if (id != 0) {
						return c.compareTo(d);
					} else {
						final int score  = BookListBase.this.compareByScore(lhs, rhs);
						if (0 != score) {
							return score;
						} else {
							return (lhs.getId() < rhs.getId()) ? -1 : ((lhs.getId() == rhs.getId()) ? 0 : 1);
						}
					}
				}	
			}
		}
		@Override
		public int compare(Object lhsObj, Object rhsObj) {
			final BookInfoSource lhs = (BookInfoSource)lhsObj;
			final BookInfoSource rhs = (BookInfoSource)rhsObj;
			return compareEntries(lhs, rhs);
		}	
	}

    public static class ThaiConsonantIndex {
        private final Map patterns = new LinkedHashMap();

        /**
         * 46 single-consonant patterns, each keyed by the consonant it matches.
         */
        public ThaiConsonantIndex() {
            patterns.put("ก", Pattern.compile("^ก"));
            patterns.put("ข", Pattern.compile("^ข"));
            patterns.put("ฃ", Pattern.compile("^ฃ"));
            patterns.put("ค", Pattern.compile("^ค"));
            patterns.put("ฅ", Pattern.compile("^ฅ"));
            patterns.put("ฆ", Pattern.compile("^ฆ"));
            patterns.put("ง", Pattern.compile("^ง"));
            patterns.put("จ", Pattern.compile("^จ"));
            patterns.put("ฉ", Pattern.compile("^ฉ"));
            patterns.put("ช", Pattern.compile("^ช"));
            patterns.put("ซ", Pattern.compile("^ซ"));
            patterns.put("ฌ", Pattern.compile("^ฌ"));
            patterns.put("ญ", Pattern.compile("^ญ"));
            patterns.put("ฎ", Pattern.compile("^ฎ"));
            patterns.put("ฏ", Pattern.compile("^ฏ"));
            patterns.put("ฐ", Pattern.compile("^ฐ"));
            patterns.put("ฑ", Pattern.compile("^ฑ"));
            patterns.put("ฒ", Pattern.compile("^ฒ"));
            patterns.put("ณ", Pattern.compile("^ณ"));
            patterns.put("ด", Pattern.compile("^ด"));
            patterns.put("ต", Pattern.compile("^ต"));
            patterns.put("ถ", Pattern.compile("^ถ"));
            patterns.put("ท", Pattern.compile("^ท"));
            patterns.put("ธ", Pattern.compile("^ธ"));
            patterns.put("น", Pattern.compile("^น"));
            patterns.put("บ", Pattern.compile("^บ"));
            patterns.put("ป", Pattern.compile("^ป"));
            patterns.put("ผ", Pattern.compile("^ผ"));
            patterns.put("ฝ", Pattern.compile("^ฝ"));
            patterns.put("พ", Pattern.compile("^พ"));
            patterns.put("ฟ", Pattern.compile("^ฟ"));
            patterns.put("ภ", Pattern.compile("^ภ"));
            patterns.put("ม", Pattern.compile("^ม"));
            patterns.put("ย", Pattern.compile("^ย"));
            patterns.put("ร", Pattern.compile("^ร"));
            patterns.put("ฤ", Pattern.compile("^ฤ"));
            patterns.put("ล", Pattern.compile("^ล"));
            patterns.put("ฦ", Pattern.compile("^ฦ"));
            patterns.put("ว", Pattern.compile("^ว"));
            patterns.put("ศ", Pattern.compile("^ศ"));
            patterns.put("ษ", Pattern.compile("^ษ"));
            patterns.put("ส", Pattern.compile("^ส"));
            patterns.put("ห", Pattern.compile("^ห"));
            patterns.put("ฬ", Pattern.compile("^ฬ"));
            patterns.put("อ", Pattern.compile("^อ"));
            patterns.put("ฮ", Pattern.compile("^ฮ"));
        }

        public String toLatinKey(String title) {
            // A leading Thai vowel is written before its consonant, so the second character is used
            Matcher matcher = Pattern.compile("^[เแโใไ]").matcher(title);
            String firstChar;
            if (matcher.find() && title.length() > 1) {
                firstChar = title.substring(1, 2);
            } else {
                firstChar = title.substring(0, 1);
            }
            // Only an ASCII letter gives a key, upper-cased: a title starting with 'b' gives "B".
            if (!firstChar.matches("[a-zA-Z]")) {
                return null;
            }
            return firstChar.toUpperCase();
        }

        /**
         * Example: a title starting with เ then ก gives "ก", because one leading vowel is skipped
         * when the title has a second character. A title that is only the vowel is tested as
         * itself and gives null. Titles must be non-empty, or substring throws.
         */
        public String toConsonantKey(String title) {
            Matcher matcher = Pattern.compile("^[เแโใไ]").matcher(title);
            String firstChar;
            if (matcher.find() && title.length() > 1) {
                firstChar = title.substring(1, 2);
            } else {
                firstChar = title.substring(0, 1);
            }
            Iterator iterator = this.patterns.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry entry = (Map.Entry) iterator.next();
                if (((Pattern) entry.getValue()).matcher(firstChar).find()) {
                    return (String) entry.getKey();
                }
            }
            return null;
        }

        public boolean isThaiSymbolStart(String title) {
            Matcher matcher = Pattern.compile("^[เแโใไ]").matcher(title);
            String firstChar;
            if (matcher.find() && title.length() > 1) {
                firstChar = title.substring(1, 2);
            } else {
                firstChar = title.substring(0, 1);
            }
            // True when the first character, after one skipped leading vowel, is one of the five
            // Thai signs in the class.
            return Pattern.compile("[ฯ฿๏๚๛]").matcher(firstChar).find();
        }

        public boolean hasLatinKey(String title) {
            return toLatinKey(title) != null;
        }
    }

    public static class KeyTriple {
        /**
         * Callers use second as the author name and third, upper-cased by splitTriples, as the
         * author's sort key.
         */
        public String second;

        public String third;
        public String first;

        public KeyTriple(String first, String second, String third) {
            this.first = first;
            this.second = second;
            this.third = third;
        }

        /**
         * Joins the third value of every triple: tags [a, b, c, d, e, f] give "C" + "F".
         */
        public static String buildKey(BookInfoSource entry2) {
            KeyTriple[] triples = splitTriples(entry2);
            StringBuilder keyBuilder = new StringBuilder();
            int length = triples.length;
            int index = 0;
            while (index < length) {
                keyBuilder.append(triples[index].third);
                index++;
            }
            return keyBuilder.toString();
        }

        // Groups the tags in threes; missing tags at the end become empty strings
        public static KeyTriple[] splitTriples(BookInfoSource entry2) {
            String str;
            String str2;
            // Example: 4 tags give ceil(4 / 3) = 2 triples, (t0, t1, T2) and (t3, "", ""), with
            // the third value upper-cased; 0 tags give none.
            int length = (int) Math.ceil(((double) (entry2.getTags().length)) / 3.0d);
            KeyTriple[] triples = new KeyTriple[length];
            int charIndex = 0;
            for (int i = 0; i < length; i++) {
                if (charIndex <= entry2.getTags().length - 1) {
                    str = entry2.getTags()[charIndex];
                } else {
                    str = "";
                }
                int nextIndex = charIndex + 1;
                if (nextIndex <= entry2.getTags().length - 1) {
                    str2 = entry2.getTags()[nextIndex];
                } else {
                    str2 = "";
                }
                int thirdIndex = charIndex + 2;
                triples[i] = new KeyTriple(str, str2, (thirdIndex <= entry2.getTags().length - 1 ? entry2.getTags()[thirdIndex] : "").toUpperCase());
                charIndex += 3;
            }
            return triples;
        }
    }

    public static class KeywordMatcher {
        private final String keyword;

        private final boolean useTokens;
        private final String normalizedReading;
        private final String normalizedKeyword;
        private final String[] tokens;

        /**
         * Precomputes normalised forms of the keyword, lower-cased, half-width and with small kana
         * made normal: once as typed and once after converting hiragana to katakana.
         */
        public KeywordMatcher(String keyword) {
            this.keyword = keyword;
            // A blank keyword turns token matching off, so each match method falls back to plain
            // containment of its own normalised form.
            this.useTokens = !EpubTextUtils.isBlank(keyword);
            this.normalizedReading = normalize(EpubTextUtils.hiraganaToKatakana(keyword));
            this.normalizedKeyword = normalize(keyword);
            // Full-width spaces separate tokens as well
            this.tokens = this.normalizedReading.replaceAll(String.valueOf('\u3000'), AppStrings.SEPARATOR).split(AppStrings.SEPARATOR);
        }

        /**
         * With tokens, query is not read: every token of the katakana form must occur in text, in
         * any order.
         */
        private boolean matchesAllTokens(String text, String query) {
            if (!this.useTokens) {
                return text.contains(query);
            }
            for (String token : this.tokens) {
                if (!text.contains(token)) {
                    return false;
                }
            }
            return true;
        }

        private static String normalize(String text) {
            return EpubTextUtils.smallKanaToNormal(EpubTextUtils.normalizeToHalfWidth(text).toLowerCase(Locale.getDefault()));
        }

        /**
         * Normalises text the same way as the keyword before matching.
         */
        public boolean matchesKeyword(String text) {
            return matchesAllTokens(normalize(text), this.normalizedKeyword);
        }

        /**
         * When alreadyKatakana is true the text is compared without the hiragana-to-katakana step.
         * It then matches the reading only if it is already katakana.
         */
        public boolean matchesReading(String text, boolean alreadyKatakana) {
            return matchesAllTokens(alreadyKatakana ? normalize(text) : normalize(EpubTextUtils.hiraganaToKatakana(text)), this.normalizedReading);
        }
    }

    public static class KanaIndex {
        public final String latinRange = "A-Z";
        private final Map rowPatterns = new LinkedHashMap();
        private HashMap smallKanaMap;

        /**
         * Ten katakana rows in ア to ワ order. toRowKey returns the first row whose class matches
         * the single character, so ポ gives ハ行 and ヴ gives ア行.
         */
        public KanaIndex() {
            this.rowPatterns.put("ア行", Pattern.compile("[ァ-オ|ヴ]"));
            this.rowPatterns.put("カ行", Pattern.compile("[カ-ゴ|ヵ-ヶ]"));
            this.rowPatterns.put("サ行", Pattern.compile("[サ-ゾ]"));
            this.rowPatterns.put("タ行", Pattern.compile("[タ-ド]"));
            this.rowPatterns.put("ナ行", Pattern.compile("[ナ-ノ]"));
            this.rowPatterns.put("ハ行", Pattern.compile("[ハ-ポ]"));
            this.rowPatterns.put("マ行", Pattern.compile("[マ-モ]"));
            this.rowPatterns.put("ヤ行", Pattern.compile("[ャ-ヨ]"));
            this.rowPatterns.put("ラ行", Pattern.compile("[ラ-ロ]"));
            this.rowPatterns.put("ワ行", Pattern.compile("[ヮ-ン]"));
            // Folds small and voiced katakana to the base kana that names a section, for example パ
            // to ハ and ッ to ツ; callers apply it only to a first character.
            this.smallKanaMap = new HashMap();
            this.smallKanaMap.put("ァ", "ア");
            this.smallKanaMap.put("ィ", "イ");
            this.smallKanaMap.put("ゥ", "ウ");
            this.smallKanaMap.put("ェ", "エ");
            this.smallKanaMap.put("ォ", "オ");
            this.smallKanaMap.put("ガ", "カ");
            this.smallKanaMap.put("ギ", "キ");
            this.smallKanaMap.put("グ", "ク");
            this.smallKanaMap.put("ゲ", "ケ");
            this.smallKanaMap.put("ゴ", "コ");
            this.smallKanaMap.put("ヵ", "カ");
            this.smallKanaMap.put("ヶ", "ケ");
            this.smallKanaMap.put("ザ", "サ");
            this.smallKanaMap.put("ジ", "シ");
            this.smallKanaMap.put("ズ", "ス");
            this.smallKanaMap.put("ゼ", "セ");
            this.smallKanaMap.put("ゾ", "ソ");
            this.smallKanaMap.put("ダ", "タ");
            this.smallKanaMap.put("ヂ", "チ");
            this.smallKanaMap.put("ヅ", "ツ");
            this.smallKanaMap.put("デ", "テ");
            this.smallKanaMap.put("ド", "ト");
            this.smallKanaMap.put("ッ", "ツ");
            this.smallKanaMap.put("バ", "ハ");
            this.smallKanaMap.put("ビ", "ヒ");
            this.smallKanaMap.put("ブ", "フ");
            this.smallKanaMap.put("ベ", "ヘ");
            this.smallKanaMap.put("ボ", "ホ");
            this.smallKanaMap.put("パ", "ハ");
            this.smallKanaMap.put("ピ", "ヒ");
            this.smallKanaMap.put("プ", "フ");
            this.smallKanaMap.put("ペ", "ヘ");
            this.smallKanaMap.put("ポ", "ホ");
            this.smallKanaMap.put("ャ", "ヤ");
            this.smallKanaMap.put("ュ", "ユ");
            this.smallKanaMap.put("ョ", "ヨ");
            this.smallKanaMap.put("ヮ", "ワ");
        }

        /**
         * Appended last, so the kana rows are tried before the letter range.
         */
        public void addLatinRange() {
            this.rowPatterns.put("A-Z", Pattern.compile("[a-zA-Z]"));
        }

        public HashMap getSmallKanaMap() {
            return this.smallKanaMap;
        }

        public String toRowKey(String letter) {
            Iterator iterator = this.rowPatterns.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry entry = (Map.Entry) iterator.next();
                // matches() needs the whole input to match a one-character class, so only a single
                // character can yield a row.
                if (((Pattern) entry.getValue()).matcher(letter).matches()) {
                    return (String) entry.getKey();
                }
            }
            return null;
        }
    }

    public static class ThaiDigitIndex {
        private final Map patterns = new LinkedHashMap();

        /**
         * Keys are the ten Thai digits; toDigitKey returns the first key whose pattern finds the
         * leading character.
         */
        public ThaiDigitIndex() {
            patterns.put("๐", Pattern.compile("^๐"));
            patterns.put("๑", Pattern.compile("^๑"));
            patterns.put("๒", Pattern.compile("^๒"));
            patterns.put("๓", Pattern.compile("^๓"));
            patterns.put("๔", Pattern.compile("^๔"));
            patterns.put("๕", Pattern.compile("^๕"));
            patterns.put("๖", Pattern.compile("^๖"));
            patterns.put("๗", Pattern.compile("^๗"));
            patterns.put("๘", Pattern.compile("^๘"));
            patterns.put("๙", Pattern.compile("^๙"));
        }

        public String toDigitKey(String title) {
            Matcher matcher = Pattern.compile("^[เแโใไ]").matcher(title);
            String firstChar;
            if (matcher.find() && title.length() > 1) {
                firstChar = title.substring(1, 2);
            } else {
                firstChar = title.substring(0, 1);
            }
            Iterator iterator = this.patterns.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry entry = (Map.Entry) iterator.next();
                if (((Pattern) entry.getValue()).matcher(firstChar).find()) {
                    return (String) entry.getKey();
                }
            }
            return null;
        }

        /**
         * Checks ASCII digits only, after skipping one leading Thai vowel. Thai digits are found
         * by hasDigitKey, and the callers here test this method first.
         */
        public boolean isDigitStart(String title) {
            Matcher matcher = Pattern.compile("^[เแโใไ]").matcher(title);
            String firstChar;
            if (matcher.find() && title.length() > 1) {
                firstChar = title.substring(1, 2);
            } else {
                firstChar = title.substring(0, 1);
            }
            return firstChar.matches("[0-9]");
        }

        public boolean hasDigitKey(String title) {
            return toDigitKey(title) != null;
        }
    }
}
