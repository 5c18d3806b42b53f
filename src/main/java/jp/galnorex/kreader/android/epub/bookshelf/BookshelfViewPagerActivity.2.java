package jp.galnorex.kreader.android.epub.bookshelf;

import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import androidx.recyclerview.widget.RecyclerView;
import app.db.BookDatabase;
import app.db.BookshelfDao2;
import app.db.CoverDao;
import app.db.SkinDao2;
import app.db.SkinSettingDao;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import jp.galnorex.kreader.android.epub.support.EpubTextUtils;
import jp.galnorex.kreader.android.epub.support.KReaderLog;
import jp.galnorex.kreader.android.epub.widget.BookshelfAddButton;
import jp.galnorex.kreader.android.epub.widget.KreaderBaseActivity;
import app.bookshelf.ui.BookInfo;
import app.bookshelf.ui.BookInfoSource;
import jp.galnorex.kreader.android.epub.bookshelf.BookItem;
import app.bookshelf.ui.BookshelfSortOrder;
import app.bookshelf.ui.NonSwipeViewPager;
import ui.ShelfBook;
import ui.ShelfBookAdapter;

public class BookshelfViewPagerActivity extends KreaderBaseActivity implements BookshelfAdapter4.ItemBinder,
        GroupDetailShelfView.ShelfActionListener, BookPagerAdapter.PageViewProvider, androidx.viewpager.widget.b_2.j_2 {
    private static boolean bookListLoaded;
    private static boolean pendingLayoutRefresh;
    public static boolean editModeActive;
    private NonSwipeViewPager pager;
    private boolean isBusy;
    private boolean isDragging;
    long shelfId;
    BookshelfDao2 shelfRepository;
    BookDatabase bookRepository;
    private SkinDao2 shelfStore;
    private SkinSettingDao boardCatalog;
    private CoverDao progressStore;
    private boolean orientationChanged;
    int lastScreenWidth;
    int lastScreenHeight;
    boolean screenSizeChanged;
    /**
     * No orientation constant equals Integer.MAX_VALUE, so the first call to updateOrientationFlag
     * always reports a change.
     */
    private int lastOrientation = Integer.MAX_VALUE;
    private List bookIds = new ArrayList<>();
    private int dimAlpha = 255;
    final LinkedList pendingBooks = new LinkedList<>();

    /**
     * Counts the entries a page actually holds. BookInfo, EmptyBookInfo and ShelfBook add nothing,
     * a BookshelfItem adds the size of its child list, and any other entry adds one. For example,
     * a group of 3 plus two single books gives 5.
     */
    final int countShelfItems(List<? extends BookInfoSource> list) {
        Iterator<? extends BookInfoSource> it = list.iterator();
        int count = 0;
        while (it.hasNext()) {
            BookInfoSource next = it.next();
            if (next instanceof BookInfo) {
                // not counted
            } else if (next instanceof EmptyBookInfo) {
                // not counted
            } else if (next instanceof ShelfBook) {
                // not counted
            } else if (next instanceof BookshelfItem) {
                count += ((BookshelfItem) next).getItems().size();
            } else {
                count++;
            }
        }
        return count;
    }

    private void setImageAlpha(ImageView imageView, int alpha) {
        // The view must already hold a drawable. mutate() gives this view its own drawable state,
        // so the alpha change does not spread to other views that share the same resource.
        Drawable drawable = imageView.getDrawable();
        drawable.mutate().setAlpha(alpha);
        imageView.setImageDrawable(drawable);
    }

    /**
     * Same as countShelfItems except that ShelfBook entries reach the final branch and count as
     * one each. Keep the two methods apart where that difference matters.
     */
    private int countShelfBooks(List<? extends BookInfoSource> list) {
        Iterator<? extends BookInfoSource> it = list.iterator();
        int count = 0;
        while (it.hasNext()) {
            BookInfoSource next = it.next();
            if (next instanceof BookInfo) {
                // not counted
            } else if (next instanceof EmptyBookInfo) {
                // not counted
            } else if (next instanceof BookshelfItem) {
                count += ((BookshelfItem) next).getItems().size();
            } else {
                count++;
            }
        }
        return count;
    }

    /**
     * Theme 1 and theme 2 each swap the board, frame and image resources. Any other theme keeps
     * the current board but still reskins the add button and tints the icon.
     */
    private void applyBoardBackground(long shelfId, View shelfView) {
        try {
            String newSkinId = this.shelfRepository.getNewSkinId(shelfId);
            SkinSettingDao.SkinSetting skinSetting = this.boardCatalog.findSetting(newSkinId);
            int theme = skinSetting.theme;
            if (1 == theme) {
                shelfView.findViewById(2131296459).setBackgroundResource(2131230983);
                shelfView.findViewById(2131296455).setBackgroundResource(2131230985);
                ((ImageView) shelfView.findViewById(2131296856)).setImageResource(2131231014);
            } else if (2 == theme) {
                shelfView.findViewById(2131296459).setBackgroundResource(2131230984);
                shelfView.findViewById(2131296455).setBackgroundResource(2131230986);
                ((ImageView) shelfView.findViewById(2131296856)).setImageResource(2131231015);
            }
            ((BookshelfAddButton) shelfView.findViewById(2131296349)).applySkin(skinSetting);
            ((ImageView) shelfView.findViewById(2131296458)).setColorFilter(Color.parseColor(skinSetting.iconColor));
        } catch (Exception unused) {
            KReaderLog.error("failed to set Bookshelf board");
        }
    }

    private void updateOrientationFlag() {
        int orientation = getResources().getConfiguration().orientation;
        this.orientationChanged = this.lastOrientation != orientation;
        this.lastOrientation = orientation;
    }

    final void applyViewMode(BookshelfItemView.DisplayMode mode) {
        // A drag in progress blocks paging whatever the display mode is.
        if (this.isDragging) {
            this.pager.setPagingEnabled(false);
            return;
        }
        // Paging is only possible outside edit mode with more than one page.
        if (BookshelfItemView.DisplayMode.EDIT == mode || this.isBusy || this.bookIds.size() <= 1) {
            this.pager.setPagingEnabled(false);
            return;
        }
        this.pager.setPagingEnabled(true);
    }

    final void loadBookshelves() {
        // Cleared first so that repeated loads rebuild the list instead of appending duplicates.
        this.pendingBooks.clear();
        // A missing preference falls back to CREATE_AT. Stored values outside 0 to 3 pass an empty
        // column to loadShelvesBy.
        int order = getSharedPreferences("bookshelvesSetting", 0).getInt("_order", BookshelfSortOrder.CREATE_AT.getValue());
        String orderColumn;
        if (order == 0) {
            orderColumn = "_name";
        } else if (order == 1) {
            orderColumn = "_create_at";
        } else if (order == 2) {
            orderColumn = "_last_add_book_at";
        } else if (order == 3) {
            orderColumn = "_display_order";
        } else {
            orderColumn = "";
        }
        BookshelfDao2.ShelfSummary[] shelves = this.shelfRepository.loadShelvesBy(orderColumn);
        for (BookshelfDao2.ShelfSummary shelfSummary : shelves) {
            // The current shelf is not listed.
            if (Long.compare(shelfSummary.id, this.shelfId) != 0) {
                int bookCount = this.shelfRepository.countVisibleBooks(this, this.bookRepository, shelfSummary.id);
                String skinId = this.shelfRepository.getSkinId(shelfSummary.id);
                CoverDao.CoverRecord coverRecord = this.progressStore.findByBookShelfId(String.valueOf(shelfSummary.id));
                // Each entry is a map of string values. Skin, background and cover keys are
                // present only when their lookups return something, so readers must allow for
                // missing keys.
                Map map = new HashMap<>();
                map.put("name", shelfSummary.name);
                map.put("id", String.valueOf(shelfSummary.id));
                if (skinId != null) {
                    map.put("skinId", skinId);
                    SkinDao2.SkinDetail skinDetail = new SkinDao2.SkinDetail();
                    skinDetail.skinId = skinId;
                    this.shelfStore.loadDetails(skinDetail);
                    SkinDao2.SkinRecord skinRecord = new SkinDao2.SkinRecord();
                    skinRecord.skinId = skinId;
                    this.shelfStore.load(skinRecord);
                    map.put("thumbnailImageUrl", skinRecord.thumbnailImageUrl);
                }
                // Only a count of exactly one uses the first string. Zero and larger counts use
                // the second.
                if (bookCount == 1) {
                    map.put("count", getString(2131755484, Integer.valueOf(bookCount)));
                } else {
                    map.put("count", getString(2131755485, Integer.valueOf(bookCount)));
                }
                String newSkinId = this.shelfRepository.getNewSkinId(shelfSummary.id);
                if (newSkinId != null) {
                    SkinSettingDao.SkinSetting skinSetting = this.boardCatalog.findSetting(newSkinId);
                    map.put("newSkinId", newSkinId);
                    if (skinSetting != null) {
                        map.put("background", skinSetting.background);
                    }
                }
                if (coverRecord != null) {
                    map.put("coverType", String.valueOf(coverRecord.coverType));
                    map.put("coverOriginalId", coverRecord.originalId);
                    map.put("displayFlg", String.valueOf(coverRecord.displayFlag));
                }
                this.pendingBooks.add(map);
            }
        }
    }

    private void refreshShelfAdapter(String selectedId) {
        // Nothing is reloaded when no shelf view is showing or no selection id is given.
        View shelfView = getCurrentShelfView();
        if (shelfView == null) {
            return;
        }
        if (EpubTextUtils.isEmpty(selectedId)) {
            return;
        }
        ShelfBookAdapter adapter = (ShelfBookAdapter) ((RecyclerView) shelfView.findViewById(2131296821)).getAdapter();
        if (adapter != null) {
            // The board is reskinned only when the list has an adapter, and before the reload.
            applyBoardBackground(this.shelfId, shelfView);
            adapter.reload(true, selectedId);
        }
    }

    final int getPageIndex(long shelfId) {
        // Repository positions start at 0, so position 0 is passed on as 1.
        return clampColumnCount(this.shelfRepository.getPosition(shelfId) + 1);
    }

    public static void setBookListLoaded() {
        bookListLoaded = true;
    }

    /**
     * The stored size starts at 0, so the first call reports a change unless both dimensions are
     * 0.
     */
    private void updateScreenSize() {
        int i = this.lastScreenWidth;
        int i2 = this.lastScreenHeight;
        Configuration configuration = getResources().getConfiguration();
        int i3 = configuration.screenWidthDp;
        this.lastScreenWidth = i3;
        int i4 = configuration.screenHeightDp;
        this.lastScreenHeight = i4;
        if (i == i3) {
            if (i2 == i4) {
                this.screenSizeChanged = false;
                return;
            }
        }
        this.screenSizeChanged = true;
    }

    /**
     * Collects checked books, including those inside groups, and selected ShelfEntry items.
     * ShelfEntry must be tested before the final branch. Any entry reaching that branch is cast to
     * BookItem and throws if it is of another type.
     */
    private void updateCheckedItems(List<? extends BookInfoSource> list, BookshelfAdapter4 adapter) {
        List checked = new ArrayList<>();
        Iterator<? extends BookInfoSource> it = list.iterator();
        while (it.hasNext()) {
            BookInfoSource next = it.next();
            if (next instanceof BookInfo) {
                // not selectable
            } else if (next instanceof EmptyBookInfo) {
                // not selectable
            } else if (next instanceof ShelfBook) {
                // not selectable
            } else if (next instanceof BookshelfItem) {
                Iterator childIterator = ((BookshelfItem) next).getItems().iterator();
                while (childIterator.hasNext()) {
                    BookItem child = (BookItem) (BookInfoSource) childIterator.next();
                    if (child.isChecked()) {
                        checked.add(child);
                    }
                }
            } else if (next instanceof ShelfEntry) {
                ShelfEntry shelfEntry = (ShelfEntry) next;
                if (shelfEntry.isSelected()) {
                    checked.add(shelfEntry);
                }
            } else {
                BookItem bookItem = (BookItem) next;
                if (bookItem.isChecked()) {
                    checked.add(bookItem);
                }
            }
        }
        // When nothing is checked, the adapter still gets a fresh empty list rather than a stale
        // one.
        if (checked.size() <= 0) {
            adapter.setCheckedItems(new ArrayList<>());
            return;
        }
        adapter.setCheckedItems(checked);
    }

    private ShelfPage createShelfPage(List list, long shelfId) {
        // The large layout uses its own page class with the same index and items.
        if (KreaderBaseActivity.largeLayout) {
            return new LargeShelfPage(this, getPageIndex(shelfId), list);
        }
        return new ShelfPage(this, getPageIndex(shelfId), list);
    }
}
