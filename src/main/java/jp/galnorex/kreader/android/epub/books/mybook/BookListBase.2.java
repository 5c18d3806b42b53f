package jp.galnorex.kreader.android.epub.books.mybook;

import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.AppBarLayout;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import bookmodels.BookEntry2;
import bookshelfmodels.TagFilter;
import jp.galnorex.kreader.android.epub.R;
import jp.galnorex.kreader.android.epub.bookshelf.BookshelfItem;
import jp.galnorex.kreader.android.epub.bookshelf.EmptyBookInfo;
import jp.galnorex.kreader.android.epub.support.DispatcherPool;
import jp.galnorex.kreader.android.epub.support.EpubTextUtils;
import jp.galnorex.kreader.android.epub.support.LayoutUtils;
import jp.galnorex.kreader.android.epub.widget.KreaderBaseActivity;
import jp.galnorex.kreader.android.epub.widget.ShortcutAdapter;
import jp.galnorex.kreader.android.epub.widget.SingleLineFlowLayout;

public abstract class BookListBase extends KreaderBaseActivity {

    protected final Map extraMap = new HashMap<>();

    protected String currentQuery = "";

    protected AppBarLayout appBarLayout;

    protected RecyclerView recyclerView;

    protected FastScrollBar fastScrollBar;

    protected ViewGroup contentContainer;

    protected LinearLayout contentLayout;

    protected LinearLayout filterLayout;

    protected SingleLineFlowLayout primaryFlowLayout;
    protected SingleLineFlowLayout categoryFilterLayout;
    protected RelativeLayout searchLayout;

    protected TextView headerTextView;
    protected TextView countTextView;

    protected TextView emptyTitleView;
    protected TextView emptyMessageView;
    protected TextView filterButtonView;

    protected RadioButton sortRadioButton;

    protected SuspendedSearchFilterCell searchFilterCell;
    protected SuspendedSearchFilterCell searchFilterCell2;

    protected TextView countText;

    protected boolean cacheEnabled;

    protected final List bookList = new ArrayList<>();
    protected BookListBase activity;
    protected BaseBookView.ListMode displayMode = BaseBookView.ListMode.NORMAL;

    protected final LinkedHashMap groupedBooks = new LinkedHashMap<>();
    private PendingLoadQueue sectionCache = null;

    protected TagFilter sectionAdapter;

    protected StickyLayoutManager stickyLayoutManager;
    protected boolean isTablet;

    public interface ActionCallback {
        void onAction();
    }

    // Builds a section node from the label and adds one child node per grouped entry.
    private void buildSections(List list, String str, List list1) {
        // An empty group list returns here, before the section cache is replaced, so any earlier
        // queue stays in place.
        if (list.size() == 0) {
            return;
        }
        // Each rebuild drops the previous queue after clearing its items, so refresh tasks from
        // the last build fill a fresh queue.
        if (cacheEnabled) {
            PendingLoadQueue remoteLoadQueue = this.sectionCache;
            if (remoteLoadQueue != null) {
                remoteLoadQueue.items.clear();
            }
            this.sectionCache = new PendingLoadQueue();
        }
        // The section header comes first so its expanded state can be looked up in the previous
        // node list before any children are attached.
        BookTreeNode addItem = addItem(createLabelItem(str), 0, 1, true);
        // This lookup relies on BookTreeNode equality to match the new header against the one from
        // the previous build.
        boolean isVisibleSection = isVisibleSection(list1, addItem);
        Iterator it = list.iterator();
        int i = 0;
        while (it.hasNext()) {
            Map.Entry entry = (Map.Entry) it.next();
            int size = ((List) entry.getValue()).size();
            // The header total is the sum of all entry sizes, e.g. entries of 3 and 2 books give a
            // total of 5.
            addItem.setTotalCount(addItem.getTotalCount() + size);
            BookshelfItem bookshelfItem = new BookshelfItem((List) entry.getValue());
            BookTreeNode addItem2 = addItem(bookshelfItem, size, 2, isVisibleSection);
            // Every entry node gets a placeholder child that wraps the same shelf item.
            BookTreeNode bookTreeNode = new BookTreeNode();
            bookTreeNode.setContent(new EmptyBookInfo(bookshelfItem));
            bookTreeNode.setParent(addItem2);
            addItem2.setPlaceholder(bookTreeNode);
            if (this.cacheEnabled) {
                DispatcherPool.getInstance().execute(new BookShelfRefreshRunnable(this, bookshelfItem));
            }
            // The position is the index within this section, starting at 0, not a position in the
            // whole list.
            addItem2.setPosition(i);
            addItem2.setParent(addItem);
            addItem.getChildren().add(addItem2);
            i++;
        }
        // The child count equals the number of grouped entries.
        addItem.setChildCount(i);
        addItem.setExpanded(isVisibleSection);
    }

    /**
     * The order is series title, then compareByKey, then score. A missing title sorts before any
     * title.
     */
    private int compareEntries(BookEntry2 seriesA, BookEntry2 seriesB) {
        String titleA = seriesA.getSeriesTitle();
        String titleB = seriesB.getSeriesTitle();
        // When both titles are missing, the key and score still break the tie instead of treating
        // the entries as equal.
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

    private Integer parseSectionNumber(BookEntry2 books2) {
        if (EpubTextUtils.isNullOrEmpty(books2.getSectionCode())) {
            return null;
        }
        // Only a five-character code can match "SC_" followed by two digits, so shorter or longer
        // codes give null without running the regex.
        int length = books2.getSectionCode().length();
        if (length == 5) {
            Matcher matcher = Pattern.compile("^" + "SC_" + "([0-9]{2})$").matcher(books2.getSectionCode());
            if (matcher.find()) {
                // For example, "SC_07" gives 7. "SC_00" gives null, because 0 is not a section
                // number.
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
        sectionCache.markLoaded(bookshelfItem);
    }

    private void removeEntryFromCache(BookshelfItem bookshelfItem) {
        sectionCache.markLoaded(bookshelfItem);
    }

    private void applyDisplayMode(SortOrder sortOrder) {
        setOrderBy(sortOrder);
    }

    public static void setDisplayMode(BookListBase baseActivity, SortOrder sortOrder) {
        baseActivity.applyDisplayMode(sortOrder);
    }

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

    private void replaceVisibleEntries(LinkedHashMap linkedHashMap, LinkedHashMap linkedHashMap2) {
        // This does nothing in NORMAL mode. In other modes, a key present in both maps takes its
        // value from the second map.
        if (displayMode == BaseBookView.ListMode.NORMAL) {
            return;
        }
        groupedBooks.clear();
        groupedBooks.putAll(linkedHashMap);
        groupedBooks.putAll(linkedHashMap2);
    }

    private void addVisibleEntry(LinkedHashMap linkedHashMap, BookEntry2 books2) {
        if (displayMode == BaseBookView.ListMode.NORMAL) {
            return;
        }
        // Only ids that containsItem accepts are recorded. Others are skipped silently.
        if (containsItem(books2.getProductId())) {
            linkedHashMap.put(books2.getProductId(), books2);
        }
    }

    protected void resetViews() {
        extraMap.clear();
        bookList.clear();
        currentQuery = "";
        SuspendedSearchFilterCell suspendedSearchFilterCell = this.searchFilterCell;
        // Both filter cells are reset because the second one mirrors the first as a sticky copy.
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
        // The search area is visible only in EDIT mode. Both branches make the same l1(0) call.
        if (displayMode != BaseBookView.ListMode.EDIT) {
            setSearchVisibility(View.GONE);
            recyclerView.l1(0);
            return;
        }
        setSearchVisibility(View.VISIBLE);
        recyclerView.l1(0);
    }

    protected void buildFilterTags(ViewGroup viewGroup) {
        int i;
        int i2;
        viewGroup.removeAllViews();
        int i3 = LayoutUtils.getScreenWidth(activity);
        int c = LayoutUtils.dpToPx(activity, 6.0f);
        int c2 = LayoutUtils.dpToPx(activity, 8.0f);
        if (isTablet) {
            i = LayoutUtils.dpToPx(activity, 56.0f);
            i2 = LayoutUtils.dpToPx(activity, 20.0f);
        } else {
            i = LayoutUtils.dpToPx(activity, 40.0f);
            i2 = LayoutUtils.dpToPx(activity, 12.0f);
        }
        // Three tiles share the screen width minus the side allowance. For example, 1080px minus
        // 40dp at density 3 (120px) gives 320px per tile.
        int i4 = (i3 - i) / 3;
        List g = sectionAdapter.getItems();
        // With no items, the group is hidden but its padding is still set.
        if (g.size() == 0) {
            viewGroup.setVisibility(View.GONE);
        } else {
            viewGroup.setVisibility(View.VISIBLE);
        }
        int c3 = LayoutUtils.dpToPx(activity, 10.0f);
        viewGroup.setPadding(i2, c3, i2, c3);
        Iterator iterator = g.iterator();
        while (iterator.hasNext()) {
            MyBookListData myBookListData = (MyBookListData) iterator.next();
            TextView textView = new TextView(activity);
            textView.setMaxLines(1);
            textView.setEllipsize(TextUtils.TruncateAt.END);
            textView.setBackgroundResource(R.drawable.tile_genre);
            // Unit 2 is scaled pixels (sp), so the tile text follows the user's font size setting.
            textView.setTextSize(2, 10.0f);
            textView.setTextColor(getResources().getColor(R.color.light_font));
            textView.setPadding(c2, c, c2, c);
            textView.setText(myBookListData.getTitle());
            // -2 is WRAP_CONTENT, so tiles have a fixed width and their own height.
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(i4, -2);
            // indexOf returns the first match, so only the first item, or any item equal to it,
            // gets no left margin.
            if (g.indexOf(myBookListData) != 0) {
                layoutParams.leftMargin = c2;
            }
            textView.setLayoutParams(layoutParams);
            // 17 is Gravity.CENTER.
            textView.setGravity(17);
            textView.setOnClickListener(new MyBookTileClickListener(this, myBookListData));
            viewGroup.addView(textView);
        }
    }

    /**
     * The filter state is copied before the header is updated, so the header shows the new keyword
     * and filters.
     */
    public void applyFilterState(MyBookListData myBookListData) {
        showProgressDialog();
        extraMap.clear();
        extraMap.putAll(myBookListData.getFilterMap());
        bookList.clear();
        bookList.addAll(myBookListData.getFilterList());
        currentQuery = myBookListData.getKeyword();
        updateSearchHeader();
        // A pinned entry does not change the tag selection. Only PinMode.NONE selects its tag.
        if (ShortcutAdapter.PinMode.NONE.getValue() != myBookListData.getPinType()) {
            return;
        }
        sectionAdapter.select(myBookListData.getTagKey());
    }

    protected void onAppBarOffsetChanged(AppBarLayout appBarLayout) {
        // A negative bottom is ignored, so the content is never shifted above the top of the
        // screen.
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

    public void scrollToSection(int i, boolean z) {
        View findViewById = this.contentContainer.findViewById(R.id.layout_filter);
        View findViewById2 = this.contentContainer.findViewById(R.id.header_text);
        int visibility = findViewById.getVisibility();
        // Hidden views add nothing to the offset. The header height is included only when z is
        // true.
        int height = visibility != View.VISIBLE ? 0 : findViewById.getHeight();
        if (z) {
            int visibility2 = findViewById2.getVisibility();
            height += visibility2 != View.VISIBLE ? 0 : findViewById2.getHeight();
        }
        View findViewByPosition = stickyLayoutManager.C(i);
        // x2 is called only when no view exists for the position or its top lies above the offset.
        // A view already below the offset is left where it is.
        if (findViewByPosition == null) {
            stickyLayoutManager.x2(i, height);
        } else if (findViewByPosition.getTop() < height) {
            stickyLayoutManager.x2(i, height);
        }
    }

    public int compareByScore(BookEntry2 seriesA, BookEntry2 seriesB) {
        Double scoreA = seriesA.getScore();
        Double scoreB = seriesB.getScore();
        // A missing score sorts before any score. Two missing scores count as equal.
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

}
