package jp.galnorex.kreader.android.epub.bookshelf;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;
import app.db.BookDatabase;
import app.db.BookshelfDao;
import app.db.BookshelfDao2;
import java.util.ArrayList;
import java.util.List;
import jp.galnorex.kreader.android.epub.support.AppSettings;
import jp.galnorex.kreader.android.epub.support.BookshelfSyncController;
import jp.galnorex.kreader.android.epub.support.DateFormatter;
import jp.galnorex.kreader.android.epub.support.DownloadActionReceiver;
import jp.galnorex.kreader.android.epub.support.StringUtil;
import jp.galnorex.kreader.android.epub.widget.DragView;
import jp.galnorex.kreader.android.epub.widget.FooterView;
import jp.galnorex.kreader.android.epub.widget.KreaderBaseActivity;
import model.BlankBook;
import app.bookshelf.ui.BookInfoSource;
import model.TransientBook;

import util001.framework.init.AppStrings;

/**
 * 本棚の画面。
 */
public class BookshelfViewPagerActivity extends KreaderBaseActivity
        implements BookshelfAdapter4.ItemBinder, GroupDetailShelfView.ShelfActionListener, BookPagerAdapter.PageViewProvider, ViewPager.OnPageChangeListener {

    private static boolean shelfSyncPerformed;

    private static boolean bookListLoaded;

    public static boolean isSelectionMode;

    private static boolean bookMoving;

    public static boolean isMoveBookToTop;

    // 編集モード終了時に本の並び順を保存するかどうか
    public static boolean restoringFromBackground;

    // 本棚のツールバー
    private Toolbar toolbar;

    private TextView titleView;

    private TextView subtitleView;

    TextView countView;

    private FooterView footerView;

    ImageView coverView;

    private ImageView bookmarkView;

    private Drawable backgroundDrawable;

    long shelfId;

    SQLiteDatabase database;

    BookshelfDao2 shelfRepository;

    BookDatabase bookRepository;

    BookshelfDao bookCounter;

    private DownloadActionReceiver dragHelper = new DownloadActionReceiver(this);

    private View.OnClickListener itemClickListener = new ShelfClickListener(this);

    // 本棚の並び順をDBに保存し、並び替えログを送信する
    private void saveBookOrder(List list, long shelfId) {
        // Every blank book is stored with this same uuid, so the id string can hold it more than
        // once.
        String iReader = AppStrings.EMPTY_BOOK_UUID;
        // Blank books are removed here and inserted again in the loop below, so their rows and
        // positions come only from the list. This write and the next one run outside the
        // transaction and stay even if it rolls back.
        bookCounter.deleteEmptyBooks(String.valueOf(shelfId));
        shelfRepository.updateManualOrderTime(String.valueOf(System.currentTimeMillis()), String.valueOf(shelfId));
        // Display orders count down from this total, so the first saved entry gets total - 1 and
        // later entries get smaller values. With a total of 3 and three books, they get 2, 1 and
        // 0. A series takes one value for each of its child books.
        int bookOrder = countShelfBooks(list);
        try {
            database.beginTransaction();
            StringBuilder shelfIds = new StringBuilder("");
            try (SQLiteStatement iReaderEpubShelfBooks = database.compileStatement(" INSERT INTO bookshelf_books(_id, _uuid, _book_type, _empty_book_flag, _add_book_at, _display_order)  VALUES( ?, ?, ?, ?, ?, ? );");
                 SQLiteStatement iReaderEpusShelfBooksCmp = database.compileStatement(" UPDATE bookshelf_books SET _display_order = ?  WHERE _id = ? AND _uuid = ? ")) {

                for (final Object object : list) {
                    BookInfoSource item = (BookInfoSource) object;
                    if (item instanceof TransientBook || item instanceof EmptyBookInfo) {
                        continue;
                    }
                    // This is the position in the whole list, skipped entries included. It only
                    // decides whether a separator goes before the id.
                    int order = list.indexOf(item);
                    if (item instanceof BlankBook) {
                        iReaderEpubShelfBooks.bindLong(1, shelfId);
                        iReaderEpubShelfBooks.bindString(2, iReader);
                        iReaderEpubShelfBooks.bindString(3, bookCounter.getBookType(item).code);
                        iReaderEpubShelfBooks.bindString(4, AppStrings.EMPTY_BOOK_FLAG);
                        iReaderEpubShelfBooks.bindLong(5, System.currentTimeMillis());
                        bookOrder--;
                        iReaderEpubShelfBooks.bindLong(6, bookOrder);
                        iReaderEpubShelfBooks.executeInsert();
                        if (order != 0) {
                            shelfIds.append(AppStrings.ID_SEPARATOR);
                        }
                        shelfIds.append(iReader);
                    } else if (item instanceof BookshelfItem) {
                        for (final Object child : ((BookshelfItem) item).getItems()) {
                            BookInfoSource bookInfo = (BookInfoSource) child;
                            bookOrder--;
                            iReaderEpusShelfBooksCmp.bindLong(1, bookOrder);
                            iReaderEpusShelfBooksCmp.bindLong(2, shelfId);
                            iReaderEpusShelfBooksCmp.bindString(3, bookInfo.getVersion());
                            iReaderEpusShelfBooksCmp.executeUpdateDelete();
                            // Children of a series at index 0 still need separators after the
                            // first child, so the buffer length is checked too.
                            if (order != 0 || shelfIds.length() != 0) {
                                shelfIds.append(AppStrings.ID_SEPARATOR);
                            }
                            shelfIds.append(bookInfo.getVersion());
                        }
                    } else {
                        bookOrder--;
                        iReaderEpusShelfBooksCmp.bindLong(1, bookOrder);
                        iReaderEpusShelfBooksCmp.bindLong(2, shelfId);
                        iReaderEpusShelfBooksCmp.bindString(3, item.getVersion());
                        iReaderEpusShelfBooksCmp.executeUpdateDelete();
                        if (order != 0) {
                            shelfIds.append(AppStrings.ID_SEPARATOR);
                        }
                        shelfIds.append(item.getVersion());
                    }
                }
            }
            // Written inside the transaction so the id string matches the display orders committed
            // with it.
            shelfRepository.setBookOrder(String.valueOf(shelfId), shelfIds.toString());
            database.setTransactionSuccessful();
        } finally {
            // If setTransactionSuccessful was not reached, this rolls back the inserts, the
            // updates and the stored id string together.
            database.endTransaction();
        }

        bookRepository.updateShelf(this, shelfId);
        // Cleared after saving, so the next switch out of edit mode does not save again.
        restoringFromBackground = false;

        long manualOrderTime = shelfRepository.getManualOrderTime(shelfId);
        BookshelfDao2.ShelfOrder autoO = shelfRepository.getShelfOrder(shelfId);
        BookshelfSyncController.ShelfChangeLog shelfChangeLog = new BookshelfSyncController.ShelfChangeLog();
        shelfChangeLog.after.put(BookshelfSyncController.ShelfKey.SHELF_ID, String.valueOf(shelfId));
        shelfChangeLog.after.put(BookshelfSyncController.ShelfKey.AUTO_ORDER, String.valueOf(autoO.getAutoOrder().order));
        shelfChangeLog.after.put(BookshelfSyncController.ShelfKey.AUTO_ORDER_HISTORY, String.valueOf(autoO.getAutoOrderHistory().order));
        // The log reads the order settings and the time back from the database. The time is
        // formatted with milliseconds and a zone offset.
        shelfChangeLog.after.put(BookshelfSyncController.ShelfKey.MANUAL_ORDER_TIME, DateFormatter.formatEpoch(manualOrderTime, "yyyy-MM-dd'T'HH:mm:ss.SSSZZZZZ"));

        new BookshelfSyncController(this, BookshelfSyncController.BookshelfScreen.BOOKSHELF, BookshelfSyncController.BookshelfAction.BOOK_SORT_MANUAL, null, shelfChangeLog).send();
    }

    // 展開中のシリーズの次の行頭に空の要素を挿入する
    final int addPlaceholderItem(BookshelfItem bi, final int i, List list, final int gridSize) {
        // Positions count from 1 in rows of gridSize, so this is the first slot of the next row.
        // With gridSize 4, i = 1..4 gives 5 and i = 5..8 gives 9. Java division truncates toward
        // zero, so i = 0 also gives 5.
        int insertIndex = ((i - 1) / gridSize + 1) * gridSize + 1;
        if (insertIndex < list.size()) {
            list.add(insertIndex, new EmptyBookInfo(bi));
        } else {
            list.add(new EmptyBookInfo(bi));
        }
        bi.setReady(false);
        // When the placeholder was appended instead, this is its actual index, the last one in the
        // list.
        return Math.min(insertIndex, list.size() - 1);
    }

    final void applyViewMode(final BookshelfItemView.DisplayMode displayMode, final BookshelfViewGroup pagerView, final long shelfId, final BookshelfAdapter4 adapter, final RecyclerView recyclerView) {
        final List bookList = adapter.getBooks();
        final SwipeRefreshLayout swipeLayout = (SwipeRefreshLayout) pagerView.findViewById(2131297913);

        if (BookshelfItemView.DisplayMode.EDIT == displayMode) {
            // Pull-to-refresh is off while editing.
            swipeLayout.setEnabled(false);
            ((View) pagerView.findViewById(2131296349)).setVisibility(8);
            ((View) pagerView.findViewById(2131296355)).setVisibility(0);
            ((View) this.footerView.findViewById(2131296441)).setVisibility(8);
            final DragView EdithelpView = (DragView) pagerView.findViewById(2131296355);
            EdithelpView.setShelfBookCount(this.countShelfBooks(bookList));
        } else {
            swipeLayout.setEnabled(true);
            this.setItemsChecked(false, bookList, adapter);

            this.updateShelfHeader(shelfId, adapter, this.titleView, this.subtitleView, this.countView, this.toolbar, this.backgroundDrawable, this.bookmarkView, this.coverView, recyclerView, bookList, pagerView);
            ((View) pagerView.findViewById(2131296349)).setVisibility(0);
            ((View) pagerView.findViewById(2131296355)).setVisibility(8);
            ((View) this.footerView.findViewById(2131296441)).setVisibility(0);
            // Outside a background restore, items are reloaded only when a series is expanded on a
            // shelf grouped by series.
            if (!BookshelfViewPagerActivity.restoringFromBackground) {
                BookshelfDao2.GroupKind groupShelf = this.shelfRepository.getGroupKind(shelfId);
                final int lastItemOffset = pagerView.getShowingSeriesId();
                if (lastItemOffset != -1 && BookshelfDao2.GroupKind.SERIES == groupShelf) {
                    this.refreshBookshelfItems(shelfId, adapter, pagerView);
                }
            } else {
                // Books are moved before the order is saved. The items are reloaded only after the
                // ranges are updated.
                if (AppSettings.isAutoMoveEnabled(this)) {
                    this.moveBooksToShelf(shelfId);
                }
                this.saveBookOrder(bookList, shelfId);
                this.updateBookRanges();
                this.refreshBookshelfItems(shelfId, adapter, pagerView);
            }
        }
        ((DragView) pagerView.findViewById(2131296355)).setRecyclerViewPadding(displayMode);
    }

    private void saveBookIds(Long shelfId) {
        BookshelfDao2.ShelfOrder autoO = shelfRepository.getShelfOrder(shelfId);
        List bookList = bookRepository.getBooks(shelfId, autoO.getAutoOrder(), autoO.getAutoOrderHistory(), false);
        List shelfIds = new ArrayList<>();

        for (Object object : bookList) {
            BookInfoSource bookInfoSource = (BookInfoSource) object;
            shelfIds.add(bookInfoSource.getVersion());
        }

        String shelfIdList = StringUtil.joinStrings((String[]) shelfIds.toArray(new String[0]), AppStrings.ID_SEPARATOR);
        shelfRepository.setBookOrder(String.valueOf(shelfId), shelfIdList);
    }

    // シリーズ表示の本棚では同じシリーズの本をひとつにまとめる
    final List groupBooksBySeries(List list, long shelfId, BookshelfViewGroup pageView) {
        BookshelfDao2.GroupKind shelfPattern = this.shelfRepository.getGroupKind(shelfId);
        // Non-series shelves and empty lists are returned as the same list object, unchanged.
        if (BookshelfDao2.GroupKind.SERIES != shelfPattern || list.size() <= 0) {
            return list;
        }

        List result = new ArrayList<>();
        BookshelfItem bookshelfItem = null;
        while (list.size() > 0) {
            List group = new ArrayList<>();
            BookInfoSource first = (BookInfoSource) list.get(0);
            group.add(first);
            for (Object object : list) {
                BookInfoSource next = (BookInfoSource) object;
                if (next.getVersion().equals(first.getVersion())) {
                    continue;
                }
                // Only books with a format and a series id other than -1 join the first book's
                // group. Entries with the same version as the first book are skipped.
                if (!(next instanceof ShelfBook) && !StringUtil.isNullOrEmpty(next.getFormat()) && next.getDefaultId().equals(first.getDefaultId()) && next.getDefaultId() != -1) {
                    group.add(next);
                }
            }

            if (group.size() <= 1) {
                result.add((BookInfoSource) group.get(0));
            } else {
                BookshelfItem b = new BookshelfItem(group);
                b.setPageNumber(((BookInfoSource) group.get(0)).getDefaultId());
                int last = pageView.getShowingSeriesId();
                if (last != -1 && last == b.getDefaultId()) {
                    bookshelfItem = b;
                }
                result.add(b);
            }
            // This removes the grouped books from the caller's list, which ends up empty. Each
            // pass removes at least the first element, so the loop ends.
            list.removeAll(group);
        }

        // 展開中のシリーズがあれば、その行の次に空の要素を入れる
        if (bookshelfItem != null) {
            int pageId = this.getPositionById(shelfId);
            EmptyBookInfo emptyBook = new EmptyBookInfo(bookshelfItem);
            // Unlike addPlaceholderItem, positions here count from 0. With pageId 3, a series at
            // index 4 is in row 1, so the placeholder goes to 6. pageId is the row width and must
            // not be zero, or the division throws ArithmeticException.
            int index = (result.indexOf(bookshelfItem) / pageId + 1) * pageId;
            if (index < result.size()) {
                result.add(index, emptyBook);
            } else {
                result.add(emptyBook);
            }
            bookshelfItem.setReady(false);
        }
        return result;
    }

    /**
     * Returns true only when the current shelf's adapter is already in edit mode. In that case the
     * shelf is sorted by manual order first.
     */
    private boolean tryEnterEditMode() {
        BookshelfViewGroup shelfView = this.getCurrentShelfView();
        if (shelfView == null) {
            return false;
        } else {
            RecyclerView bookList = (RecyclerView) shelfView.findViewById(2131296820);
            BookshelfAdapter4 shelfAdapter = (BookshelfAdapter4) bookList.getAdapter();
            if (shelfAdapter == null) {
                return false;
            } else if (BookshelfItemView.DisplayMode.EDIT != shelfAdapter.getDisplayMode()) {
                return false;
            } else {
                this.sortByManualOrder(shelfView, bookList, shelfAdapter);
                return true;
            }
        }
    }

    //本棚の段組数を変更
    private void setColumnCount(ShelfBoard shelfBoard, int shelfColumn, DragView dragView, GridLayoutManager gridLayoutManager, BookshelfAdapter4 adapter) {
        dragView.setColumn(shelfColumn);
        // The grid span is mapped from the column value, while the drag view and the adapter take
        // the raw value.
        gridLayoutManager.setSpanCount(this.mapSpanCount(shelfColumn));
        setBoardBackground(shelfBoard, shelfColumn, this.shelfRepository.getBoardBackground(this.shelfId));
        adapter.setGridSize(shelfColumn);
        adapter.setDisplayMode(0);
        adapter.refreshItems();
    }

}
