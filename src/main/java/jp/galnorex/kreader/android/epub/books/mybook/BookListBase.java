package jp.galnorex.kreader.android.epub.books.mybook;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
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

import bookmodels.BookEntry;
import bookmodels.LabelItem;
import bookshelfmodels.BookFilter;
import bookshelfmodels.BookRepository;
import bookshelfmodels.CategoryFilter;
import bookshelfmodels.ReadingStatusFilter;
import bookshelfmodels.ShelfLoader;
import bookshelfmodels.ShelfStore;
import jp.galnorex.kreader.android.epub.bookshelf.BookshelfItem;
import jp.galnorex.kreader.android.epub.bookshelf.EmptyBookInfo;
import jp.galnorex.kreader.android.epub.support.DispatcherPool;
import jp.galnorex.kreader.android.epub.widget.SingleLineFlowLayout;

public abstract class BookListBase extends jp.galnorex.kreader.android.epub.widget.KreaderBaseActivity {
    protected SQLiteDatabase database;
    protected ShelfLoader itemDao;
    protected BookFilter bookDao;

    protected Dialog progressDialog = null;
    protected final Map extraMap = new HashMap<>();

    protected AppBarLayout appBarLayout;
    protected SwipeRefreshLayout swipeRefresh;
    protected RecyclerView recyclerView;
    protected FastScrollBar fastScrollBar;
    protected BookListBase activity;
    protected boolean isTablet;
    protected int lastItemCount;
    protected boolean hasManyRows;
    protected SuspendedSearchFilterCell searchFilterCell;

    protected int selectedSortIndex;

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
    protected BookTreeNode rootNode;
    protected f0.a_2 broadcastManager;
    protected String currentQuery = "";
    protected StickyLayoutManager stickyLayoutManager;      protected final List bookList = new ArrayList();
    protected BookFilter.BookFilterOption[] fieldValues = new BookFilter.BookFilterOption[0];
    protected TextView headerTextView;
    protected TextView countText;

    protected TextView filterButtonView;

    protected BookEntry[] allBooks = new BookEntry[0];     protected BookEntry[] sortedBooks = new BookEntry[0];     protected BookEntry[] filteredBooks = new BookEntry[0];     protected BookEntry[] visibleBooks = new BookEntry[0];     protected final List pendingItems = new CopyOnWriteArrayList<>();     protected final int[] columnCounts = new int[6];     protected BookListAdapter.DisplayStyle coverMode = BookListAdapter.DisplayStyle.TILE_COVER;

    protected ViewGroup contentContainer;
    protected TextView countTextView;
    protected RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);

            int rangeY = recyclerView.computeVerticalScrollRange();
            int extentY = recyclerView.computeVerticalScrollExtent();
            int offsetY = recyclerView.computeVerticalScrollOffset();
            int itemCount = adapter.getItemCount();

            // The row ratio is recomputed only when the adapter's item count changes. Plain
            // scrolls reuse the cached hasManyRows.
            if (itemCount == lastItemCount) {
                fastScrollBar.onRecyclerScrolled(offsetY, rangeY, extentY, hasManyRows);
                return;
            }

            lastItemCount = itemCount;

            // The fast scroll bar is only worth showing when the content spans at least three screens.
            if (extentY > 0) {
                // Because of rounding, a range of 2.5 screens already counts. For example,
                // 2500/1000 gives 3 (shown), while 2400/1000 gives 2 (hidden).
                int ratio = Math.round(rangeY * 1.0f / extentY);
                hasManyRows = ratio >= 3;
            } else {
                hasManyRows = false;
            }

            fastScrollBar.onRecyclerScrolled(offsetY, rangeY, extentY, hasManyRows);
        }
    };

    protected BookListAdapter adapter;
    protected BookRepository bookRepository;

    protected ReadingStatusFilter readingStatusFilter;
    protected BroadcastReceiver searchResetReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing extra counts as false, so only broadcasts that explicitly set searchReset
            // trigger the reset.
            boolean resetFlag = intent.getBooleanExtra("searchReset", false);
            if (!resetFlag) {
                return;
            }

            // The reset reuses the label's click handler, so it runs the same path as a user tap.
            searchFilterCell.fifthLabel.callOnClick();
        }
    };

    protected boolean cacheEnabled;
    protected CategoryFilter bookStateStore;
    protected ShelfStore shelfStore;
    protected Toast toast;

    protected String defaultLayoutName = BaseBookView.ViewSize.LAGER.toString();
    public Handler handler = new Handler();

    protected LinearLayout filterGroupLayout;     protected LinearLayout filterLayout;
    protected LinearLayout sortLayout;
    protected Comparator comparators[];      protected SortOrder currentSortMode;
    protected BaseBookView.ListMode displayMode = BaseBookView.ListMode.NORMAL;
    protected final LinkedHashMap groupedBooks = new LinkedHashMap<>();

    protected View dividerView;
    /**
     * Static, so the value is shared by every list screen in the process.
     */
    protected static SortOrder defaultSortMode;

    private PendingLoadQueue sectionCache = null;

    /**
     * Entries with a null default id sort before all others, and two nulls compare equal.
     */
    private int compareByKey(BookEntry a, BookEntry b) {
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
        // The series must be non-empty: for an empty string endIndex ends up -1 and substring
        // throws.
        int openParen = series.lastIndexOf("\uff08");
        int closeParen = series.lastIndexOf("\uff09");
        int endIndex = openParen != -1 && closeParen != -1 ? openParen : series.length() - 1;
        // Only a full-width ')' in the last position counts as a trailing part. Without one the
        // prefix is the series minus its last character. For example, "ABC（上）" gives "ABC", and
        // "ABCD" gives "ABC".
        if (closeParen != series.length() - 1) {
            endIndex = series.length() - 1;
        }
        String prefix = series.substring(0, endIndex);
        return title.startsWith(prefix);
    }

    // Titles starting with a single-byte character sort before the others.
    private int compareTitlesThai(String a, String b) {
        // A null or empty first argument always sorts first, even when the second is empty too. It
        // is checked before the second argument.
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

        // Android's default charset is UTF-8, so one byte means the first character is ASCII.
        boolean isLatinA = firstCharA.getBytes().length == 1;
        boolean isLatinB = firstCharB.getBytes().length == 1;

        if (isLatinA && !isLatinB) {
            return -1;
        }
        if (!isLatinA && isLatinB) {
            return 1;
        }
        // When both start with ASCII, the uppercased strings are compared by plain UTF-16 order,
        // not by the collator.
        if (isLatinA && isLatinB) {
            return upperA.compareTo(upperB);
        }

        // The Thai collator is only used when neither title starts with an ASCII character. A new
        // instance is fetched on every comparison.
        RuleBasedCollator thaiCollator = (RuleBasedCollator) Collator.getInstance(new Locale("TH"));
        return thaiCollator.compare(upperA, upperB);
    }

    // Titles starting with a single-byte character sort before the others.
    private int compareTitlesChinese(String a, String b) {
        // Same rules as compareTitlesThai, but non-ASCII titles are ordered by the Traditional
        // Chinese collator.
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

    private void buildSections(List groupEntries, String label, List openSections) {
        // An empty group adds no section node at all, not even its label.
        if (groupEntries.size() == 0) {
            return;
        }

        if (cacheEnabled) {
            // The previous queue is cleared before being replaced, so work still queued for the
            // old section list is dropped.
            if (sectionCache != null) {
                sectionCache.pendingQueue.clear();
            }
            sectionCache = new PendingLoadQueue();
        }

        LabelItem labelEntry = createLabelItem(label);
        int pageIndex = 0;
        BookTreeNode sectionNode = addItem(labelEntry, 0, 1, true);
        boolean isExpanded = isVisibleSection(openSections, sectionNode);
        for (Object obj : groupEntries) {
            Map.Entry entry = (Map.Entry) obj;

            int bookCount = ((List) entry.getValue()).size();
            // The section's page index accumulates the total number of books across all its
            // groups. For example, groups of 3 and 5 books give 8.
            sectionNode.setPageIndex(sectionNode.getPageIndex() + bookCount);

            BookshelfItem item = new BookshelfItem((List) entry.getValue());
            BookTreeNode itemNode = addItem(item, bookCount, 2, isExpanded);

            // Each group node gets an EmptyBookInfo node as its next, parented to that group node.
            BookTreeNode emptyInfoNode = new BookTreeNode();
            EmptyBookInfo emptyInfo = new EmptyBookInfo(item);
            emptyInfoNode.setData(emptyInfo);
            emptyInfoNode.setParent(itemNode);
            itemNode.setNext(emptyInfoNode);

            if (cacheEnabled) {
                // One refresh task is queued on the shared pool per group, only while caching is
                // enabled.
                DispatcherPool.getInstance().execute(new BookRefreshRunnable(this, item));
            }

            // Despite its name, pageIndex is the group's zero-based position within the section.
            // The total set after the loop is the number of groups.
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
        // The divider is 1dp wide, and -1 is MATCH_PARENT for its height.
        divider.setLayoutParams(new ViewGroup.LayoutParams(jp.galnorex.kreader.android.epub.support.LayoutUtils.dpToPx(activity, 1.0F), -1));
        divider.setBackground(getDrawable(2131099975));
        return divider;
    }
}
