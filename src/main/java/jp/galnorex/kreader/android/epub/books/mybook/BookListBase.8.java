package jp.galnorex.kreader.android.epub.books.mybook;

import android.app.Dialog;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;
import broadcast.BookAdapter;
import com.google.gson.Gson;
import app.db.BookDatabase;
import app.db.BookshelfDao;
import app.db.BookshelfDao2;
import app.db.DatabaseHelper;
import app.db.SearchHistoryDao;
import app.db.UnpurchasedBookDao;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import jp.galnorex.kreader.android.epub.bookshelf.ShelfBook;
import jp.galnorex.kreader.android.epub.support.AppPreferences;
import jp.galnorex.kreader.android.epub.support.BuildVariant;
import jp.galnorex.kreader.android.epub.support.EpubTextUtils;
import jp.galnorex.kreader.android.epub.support.KReaderLog;
import jp.galnorex.kreader.android.epub.support.LayoutUtils;
import jp.galnorex.kreader.android.epub.widget.KreaderBaseActivity;
import app.bookshelf.ui.BookEntry;
import app.bookshelf.ui.BookInfoSource;
import app.bookshelf.ui.BookRecord;
import app.book.storage.BookItem;
import util001.framework.init.AppStrings;

public abstract class BookListBase extends KreaderBaseActivity {
    protected boolean isTablet;
    protected int selectedSortIndex;
    protected RecyclerView recyclerView;
    protected FastScrollBar fastScrollBar;
    protected TextView headerText;
    protected StickyLayoutManager stickyLayoutManager;
    protected BookListAdapter adapter;
    protected BookTreeNode rootNode;
    protected BookAdapter bookAdapter;
    protected Toast toast;
    protected Comparator[] comparators;
    protected LinearLayout filterLayout;
    protected boolean cacheEnabled;
    protected LinearLayout filterGroupLayout;
    protected View dividerView;
    protected BookListBase activity;
    protected DatabaseHelper bookRepository;
    protected SQLiteDatabase database;
    protected BookDatabase itemDao;
    protected BookshelfDao2 bookDao;
    protected BookshelfDao readingStatusFilter;
    protected UnpurchasedBookDao bookStateStore;
    protected SearchHistoryDao sectionAdapter;
    protected Dialog progressDialog = null;
    protected final Map extraMap = new HashMap();
    protected String currentQuery = "";
    protected final List bookList = new ArrayList();
    /**
     * Copy-on-write, so iterating it while another path modifies it does not throw
     * ConcurrentModificationException.
     */
    protected final List items = new CopyOnWriteArrayList();
    protected final int[] columnCounts = new int[6];
    protected final LinkedHashMap groupedBooks = new LinkedHashMap();
    protected String defaultLayoutName = MyBookDisplay.ViewStyle.LAGER.toString();

    /**
     * Higher status first; equal statuses fall back to ascending id, so no two distinct ids
     * compare equal.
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
     * Uses compareEntries first and breaks ties by ascending id, giving a total order.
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
     * Rebuilds the adapter only when the stored display size differs from the current one; an
     * unchanged size returns at once.
     */
    protected void reloadDisplay() {
        String displayType = AppPreferences.getMyBookDisplaySize(this.activity);
        if (this.defaultLayoutName.equals(displayType)) {
            return;
        }
        // The current detail is removed while the old adapter is still attached.
        this.adapter.removeCurrentDetail();
        this.defaultLayoutName = displayType;
        calculateLayout();
        // Preferences file named after the package, mode 0 (MODE_PRIVATE).
        SharedPreferences preferences = getSharedPreferences(getPackageName(), 0);
        BookListAdapter.DisplayStyle displayStyle = BookListAdapter.DisplayStyle.TILE_COVER;
        // TILE_COVER is the default, so a missing value gives the Lager grid. Any unrecognised
        // value falls through to BookListGridAdapter.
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
        this.recyclerView.l1(0);
        // The tree is reset after every adapter switch.
        this.rootNode = null;
    }

    /**
     * Returns the live map; callers' changes affect this activity's state.
     */
    public LinkedHashMap getItemMap() {
        return this.groupedBooks;
    }

    /**
     * Stores the shelf's books, in the shelf's current order, as their getVersion values joined by
     * AppStrings.SEPARATOR, keyed by the shelf id as a string.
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

    /**
     * Returns the live array, not a copy; callers see later layout changes.
     */
    public int[] getDimensions() {
        return this.columnCounts;
    }

    /**
     * Rebuilds filter tags and padding only when becoming visible; hiding does nothing.
     */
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

    protected abstract boolean matchesFilter(String str);

    public void dismissDialog() {
        // Only a dialog that exists and is showing is dismissed, so calling this repeatedly is
        // harmless.
        Dialog progressDialog = this.progressDialog;
        if (progressDialog != null && progressDialog.isShowing()) {
            this.progressDialog.dismiss();
        }
    }

    protected void saveExtras(String title) {
        // Nothing is saved only when the title check holds and the list is empty
        if (EpubTextUtils.isAnyEmpty(title) && this.bookList.size() == 0) {
            return;
        }
        Gson gson = new Gson();
        String listJson = gson.toJson(this.bookList);
        // The map is written only when upsertHistory returns true; both writes reuse the same list
        // JSON.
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
     * Screens under 7 inches diagonal in portrait are never tablet layout. Larger screens, and
     * small ones in any other orientation, defer to the string resource being "yes".
     */
    protected boolean isTabletLayout() {
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Physical size in inches per axis. For example, 1080x1920 px at 400 dpi gives 2.7 x 4.8
        // in, a diagonal of about 5.5 in.
        float f0 = ((float) metrics.heightPixels) / metrics.ydpi;
        float f1 = ((float) metrics.widthPixels) / metrics.xdpi;
        double diagonalInches = Math.sqrt((double) ((f1 * f1) + (f0 * f0)));
        int orientation = getResources().getConfiguration().orientation;
        if (diagonalInches < 7.0d) {
            // 1 is Configuration.ORIENTATION_PORTRAIT.
            if (orientation != 1) {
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
        calculateLayout();
        buildFilterTags(this.filterGroupLayout);
    }

    /**
     * Three constant-size comparator arrays by build. Positions 0, 3, 4, 6 and 7 hold the same
     * comparator in every build; only 1, 2 and 5 differ, so an index means the same kind of order
     * everywhere.
     */
    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.activity = this;
        if (BuildVariant.isTwBuild()) {
            this.comparators = new Comparator[]{new DateOrderComparator(), new TitleOrderComparator(), new NameSortComparator(), new KeyOrderComparator(), new DateSortComparator(), new TextAndNumberComparator(), new SeriesSortComparator(), new RankSortComparator()};
        } else if (BuildVariant.isThBuild()) {
            this.comparators = new Comparator[]{new DateOrderComparator(), new TitleSortComparator(), new FirstNameSortComparator(), new KeyOrderComparator(), new DateSortComparator(), new KeyFirstComparator(), new SeriesSortComparator(), new RankSortComparator()};
        } else {
            this.comparators = new Comparator[]{new DateOrderComparator(), new StandardTitleComparator(), new StandardNameComparator(), new KeyOrderComparator(), new DateSortComparator(), new CompositeComparator(), new SeriesSortComparator(), new RankSortComparator()};
        }
        // All DAOs below share this one writable database.
        this.bookRepository = DatabaseHelper.getInstance(getApplicationContext());
        this.database = this.bookRepository.getWritableDatabase();
        this.itemDao = new BookDatabase(this, this.database);
        this.bookDao = new BookshelfDao2(this.database);
        this.readingStatusFilter = new BookshelfDao(this.database);
        this.bookStateStore = new UnpurchasedBookDao(this.database);
        this.sectionAdapter = new SearchHistoryDao(this.database);
        this.isTablet = isTabletLayout();
        this.defaultLayoutName = AppPreferences.getMyBookDisplaySize(this.activity);
        // Must run before the StickyLayoutManager is built, since that constructor reads
        // columnCounts[2].
        calculateLayout();
        this.stickyLayoutManager = new StickyLayoutManager(this, this.columnCounts[2], this.items);
        this.bookAdapter = BookAdapter.getInstance(this);
        IntentFilter s = new IntentFilter(getPackageName());
        // Registered on an action equal to the package name; onDestroy unregisters it.
        this.bookAdapter.register(this.searchResetReceiver, s);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // bookAdapter stays null if onCreate did not reach its assignment, so unregistering is
        // skipped then.
        if (this.bookAdapter != null) {
            this.bookAdapter.unregister(this.searchResetReceiver);
        }
    }

    /**
     * Centres the header text vertically in the space the fast-scroll bar leaves below the divider
     * and the selectedSortIndex offset. With 300, 100 and 40 px, top and bottom padding are (300 -
     * 100 - 40) / 2 = 80 px. When that space is zero or negative, a fixed 50 dp is used instead.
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

    protected void refreshAdapter() {
        this.adapter.refreshItems();
    }

    /**
     * A null source gives null. The copy's type follows the source, and the last matching
     * instanceof check decides. BookItem is created without the version argument.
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
            // Shelf-specific fields exist only on ShelfBook and are copied here before the shared
            // fields below.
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
        bookInfo2.setSeries(bookInfo.getSeriesId());
        bookInfo2.setExpireDate(bookInfo.getCreatedDate());
        bookInfo2.setCategory(bookInfo.getPublisher());
        bookInfo2.setSeriesId(bookInfo.getSortKey());
        bookInfo2.setDescription(bookInfo.getCopyright());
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
}
