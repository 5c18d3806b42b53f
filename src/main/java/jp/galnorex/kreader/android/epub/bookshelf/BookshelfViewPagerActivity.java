package jp.galnorex.kreader.android.epub.bookshelf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import api.ApiResult;
import api.LicenseApi;
import app.db.BookDatabase;
import app.db.BookShelfSortDao;
import app.db.BookshelfDao2;
import app.db.CoverDao;
import dao.DisplaySettingDao;
import app.db.SkinDao2;
import app.db.SkinSettingDao;
import jp.galnorex.kreader.android.epub.auth.LoginHelper;
import jp.galnorex.kreader.android.epub.books.BookVersionLoader;
import jp.galnorex.kreader.android.epub.books.mybook.MyBookListActivity;
import jp.galnorex.kreader.android.epub.support.AppPreferences;
import jp.galnorex.kreader.android.epub.support.BoardImageLoader;
import jp.galnorex.kreader.android.epub.support.BookDownloadManager;
import jp.galnorex.kreader.android.epub.support.DeviceState;
import jp.galnorex.kreader.android.epub.support.DownloadActionReceiver;
import jp.galnorex.kreader.android.epub.support.FontDownloadDialog;
import jp.galnorex.kreader.android.epub.support.FontInstaller;
import jp.galnorex.kreader.android.epub.support.KReaderLog;
import jp.galnorex.kreader.android.epub.support.StorageType;
import jp.galnorex.kreader.android.epub.support.StorageUtil;
import jp.galnorex.kreader.android.epub.support.TextUtil;
import jp.galnorex.kreader.android.epub.widget.FooterView;
import jp.galnorex.kreader.android.epub.widget.KreaderBaseActivity;
import model.BookItem;
import model.EmptySlotItem;
import model.HeaderItem;
import model.Shelf;
import model.ShelfItem;
import app.sync.ProductInfo;

import util001.framework.init.AppStrings;

/**
 * Static fields carry state across instances of this screen and to other screens. They are not
 * reset when a new instance is created.
 */
public class BookshelfViewPagerActivity extends KreaderBaseActivity implements ShelfGridAdapter.OnItemActionListener,
        ShelfTabBar.OnTabListener, ShelfSettingDialog.Callback, ViewPager.OnPageChangeListener {

    private static boolean launchFromNotification;
    private static boolean refreshDetailView;
    private static boolean isFromBackgroundFilterTask;
    private static boolean hasMadeLayout;
    private static boolean isStartMoveBookTask;
    public static boolean isReturnBackForAll;
    private static String bookVersionForGetBookList;
    private static boolean isAddAndMoveFromSelectMode;
    private static String pagerCurrentShelfTitle;

    public static boolean isForEditMode;
    public static boolean isChangingBookByEditMode;
    public static boolean shouldFinishAllActivityWhenselectOtherBookWork;

    private String isLaunchFromBookReadingActivity;
    private boolean isRefreshAdapter;
    private int layoutItemA;
    private int layoutItemB;
    private AlertDialog alertDialogForDeleteBook;
    private ShelfItem currentBook;
    List bookItems;
    private Shelf currentShelf;
    private boolean isRequestAnimating;
    private boolean checkInit;
    private Toolbar toolbar;
    private TextView titleView;
    private TextView subtitleView;
    TextView countView;
    private RelativeLayout contentLayout;
    int distance;
    int screenCount;
    private FooterView footerView;
    private int state;
    ImageView bookmarkView;
    private ImageView homeIconView;
    private Drawable backgroundDrawable;
    long shelfId;
    SQLiteDatabase database;
    BookshelfDao2 shelfRepository;
    BookDatabase bookRepository;
    private SkinDao2 shelfStore;
    private SkinSettingDao boardCatalog;
    private BookShelfSortDao autoOrderStore;
    ShelfAutoSort sortEngine;
    private DisplaySettingDao displaySettingStore;
    CoverDao progressStore;
    private boolean isBlackView;
    private Dialog loadingDialog;
    private boolean inputEnable;
    private boolean isPageScrolled;
    int scrollPosition;
    int currentPosition;
    boolean isSortable;
    private Uri shareUri;
    private boolean isLoadingMore = false;
    private BookshelfDao2.GroupKind currentGroupKind = BookshelfDao2.GroupKind.UNSETTLED;
    private int previousFilterMode = DisplaySettingDao.Visibility.HIDE.value;
    private int tabLimit = Integer.MAX_VALUE;
    private boolean firstLoad = true;
    boolean needsRefresh = true;
    private boolean isCurrentList = false;
    private List temporaryList = new ArrayList<>();
    int tabTotalCount = 0;
    int pageCount = 1;
    private int toolbarAlpha = 255;
    private DownloadActionReceiver downloadReceiver = new DownloadActionReceiver(this);
    final LinkedList pendingTasks = new LinkedList<>();
    private boolean firstLaunch = true;
    private boolean onDestroyed = false;
    private View.OnClickListener itemClickListener = new BookshelfViewPagerActivity$ItemClickListener(this);

    /**
     * Sample items are downloaded as sample products and everything else as normal books.
     */
    private void startBookDownload(ShelfItem item) {
        ProductInfo.ProductType type;
        if (item.isSample()) {
            type = ProductInfo.ProductType.PRODUCT_SAMPLE_BOOK;
        } else {
            type = ProductInfo.ProductType.PRODUCT_NORMAL_BOOK;
        }
        BookDownloadManager.startDownload(item.getUuid(), type, this);
    }

    /**
     * Every item that is not an empty slot, placeholder, header, group or folder is cast to
     * BookItem, so the list must hold only these types. The adapter is refreshed once, after all
     * items are updated.
     */
    final void applyEditMode(boolean editMode, List list, ShelfGridAdapter adapter) {
        Iterator iterator = list.iterator();
        while (iterator.hasNext()) {
            ShelfItem item = (ShelfItem) iterator.next();
            // empty slots, placeholders and headers take no edit state
            if (item instanceof EmptySlotItem || item instanceof PlaceholderItem || item instanceof HeaderItem) {
                continue;
            }
            if (item instanceof BookGroupItem) {
                BookGroupItem group = (BookGroupItem) item;
                List books = group.getBooks();
                Iterator bookIterator = books.iterator();
                while (bookIterator.hasNext()) {
                    ((BookItem) (ShelfItem) bookIterator.next()).setEditing(editMode);
                }
                // In edit mode a group lays out all of its books. Outside edit mode it shows none
                // of them separately.
                if (editMode) {
                    group.setVisibleBooks(books);
                } else {
                    group.setVisibleBooks(new ArrayList<>());
                }
                continue;
            }
            if (item instanceof FolderItem) {
                ((FolderItem) item).setEditMode(editMode);
                continue;
            }
            ((BookItem) item).setEditing(editMode);
        }
        adapter.refresh();
    }

    private void onRefreshStateChanged(boolean refreshing) {}

    /**
     * Restores the screen that was open when the app last stopped. An empty uuid reopens the
     * my-book list only if that list was the last activity. A known book is reopened from the
     * bookshelf screens or the my-book list.
     */
    private void recoverBookUuid() {
        String bookUuid = AppPreferences.getLastBookUuid(this);
        String activityName = AppPreferences.getLastActivityName(this);
        KReaderLog.debug("BookshelfViewPagerActivity -- recoverBookUuid : " + bookUuid + AppStrings.SEPARATOR + activityName);
        if (TextUtil.isEmpty(bookUuid)) {
            if (TextUtil.isEmpty(activityName) || !activityName.equals(MyBookListActivity.class.getName())) {
                AppPreferences.clearLastBookUuid(this);
                return;
            }
            AppPreferences.clearLastBookUuid(this);
            AppPreferences.setRecoveryEnabled(this, Boolean.FALSE);
            isReturnBackForAll = true;
            isAddAndMoveFromSelectMode = true;
            restartMyBookList(this);
            return;
        }
        // Recovery is switched off before the lookup, so it is tried at most once. A missing book
        // or an offline device returns with the stored uuid and activity name still in place.
        AppPreferences.setRecoveryEnabled(this, Boolean.FALSE);
        ShelfItem item = bookRepository.findByUuid(bookUuid);
        if (item == null) {
            return;
        }
        if (!DeviceState.isOnline(this)) {
            return;
        }
        boolean fromBookshelf = !TextUtil.isEmpty(activityName)
                && (activityName.equals(BookshelfViewPagerActivity.class.getName())
                || activityName.equals(BookshelfListActivity.class.getName()));
        if (fromBookshelf) {
            BookDownloadManager.reset();
            // a custom storage that no longer matches the external storage path blocks the return to the book
            boolean isBackToReading = true;
            if (StorageType.CUSTOM_STORAGE == AppPreferences.getStorageType(getApplicationContext())) {
                String customPath = AppPreferences.getCustomStoragePath(getApplicationContext());
                String externalPath = StorageUtil.getExternalStoragePath(getApplicationContext());
                if (!TextUtil.isEmpty(customPath) && !customPath.equalsIgnoreCase(externalPath)) {
                    isBackToReading = false;
                }
            }
            KReaderLog.debug("BookshelfViewPagerActivity -- isBackToReading : " + isBackToReading);
            if (isBackToReading) {
                prepareReturnToReading();
                isReturnBackForAll = false;
                isAddAndMoveFromSelectMode = true;
                AppPreferences.clearLastBookUuid(this);
                final BookVersionLoader loader = new BookVersionLoader(this,
                        new BookshelfViewPagerActivity$ReadingRestoreCallback(this, item));
                if (!item.requiresLicenseCheck()) {
                    loader.start(new Void[0]);
                    finishRecovery();
                    return;
                }
                // The reader only starts if the license check succeeds. A login failure asks for
                // login again, and any other failure shows the license error.
                LicenseApi.check(this, item.getUuid(), new Handler(), new ApiResult.Callback() {
                    @Override
                    public void onFailure(HashMap map) {
                        if (new ApiResult().hasError(map, ApiResult.ErrorType.LOGIN_FAILED)) {
                            LoginHelper.showReLoginDialog(BookshelfViewPagerActivity.this);
                            return;
                        }
                        BookshelfViewPagerActivity.this.showLicenseErrorDialog();
                    }

                    @Override
                    public void onSuccess(HashMap map) {
                        loader.start(new Void[0]);
                    }
                });
                // Recovery is finished right away, without waiting for the license result.
                finishRecovery();
                return;
            }
            // When reading cannot resume, a book that is not on the device is queued for download.
            // This only happens once a storage type has been chosen.
            if (!item.isDownloaded(this) && AppPreferences.getStorageType(this) != null) {
                BookDownloadManager.startDownload(item.getUuid(), ProductInfo.ProductType.PRODUCT_NORMAL_BOOK, this);
            }
            AppPreferences.clearLastActivityName(this);
            finishRecovery();
            reloadBookshelf();
            return;
        }
        if (TextUtil.isEmpty(activityName) || !activityName.equals(MyBookListActivity.class.getName())) {
            return;
        }
        isReturnBackForAll = true;
        openMyBookList(this, bookUuid);
    }

    private void checkFontDownload() {
        if (FontInstaller.hasInstalledFonts(this)) {
            onFontCheckFinished();
            return;
        }
        if (DeviceState.isFontDownloadSkipped(this)) {
            onFontCheckFinished();
            return;
        }
        SharedPreferences sharedPreferences = getSharedPreferences("fontDownloadInfo", 0);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // the font download is offered on the first launch and after a version update
        if (sharedPreferences.getBoolean("Launched", false) && !sharedPreferences.getBoolean("versionUp", false)) {
            onFontCheckFinished();
        } else {
            // Each of the three outcomes ends the check the same way, so the caller always
            // receives exactly one onFontCheckFinished.
            new FontDownloadDialog(this).show(getString(2131755690), new FontDownloadDialog.Listener() {
                @Override
                public void onCompleted() {
                    BookshelfViewPagerActivity.this.onFontCheckFinished();
                }

                @Override
                public void onCancelled() {
                    BookshelfViewPagerActivity.this.onFontCheckFinished();
                }

                @Override
                public void onFailed() {
                    BookshelfViewPagerActivity.this.onFontCheckFinished();
                }
            });
        }
        // These flags are written whenever the dialog is shown, before it finishes, so a cancelled
        // or failed download is not offered again until "versionUp" is set back to true. The early
        // returns above leave the flags untouched.
        editor.putBoolean("Launched", true);
        editor.putBoolean("versionUp", false);
        editor.commit();
    }

    /**
     * Any failure is logged and swallowed. If the image load throws, the skin set just before it
     * stays applied.
     */
    private void setupBoard(ShelfBoard board, int index, String skinId) {
        try {
            board.setSkin(this, index);
            board.setBoardImage(BoardImageLoader.load(getApplicationContext(), skinId, index, KreaderBaseActivity.isTablet));
        } catch (Exception e) {
            KReaderLog.error("failed to set Bookshelf board");
        }
    }

    /**
     * Caps at 5 columns before the tablet doubling, so 7 gives 5 on a phone and 10 on a tablet,
     * and 3 gives 6 on a tablet.
     */
    private int limitColumnCount(int count) {
        if (count >= 5) {
            count = 5;
        }
        // tablets show twice as many columns
        if (!KreaderBaseActivity.isTablet) {
            return count;
        }
        count *= 2;
        return count;
    }

    /**
     * Scrolling down one pixel and back leaves the offset unchanged but makes the list redraw its
     * visible rows over the new board image.
     */
    private void refreshBoard(RecyclerView view, ShelfGridAdapter adapter, ShelfBoard board, int index, String skinId) {
        setupBoard(board, index, skinId);
        adapter.refresh();
        view.scrollBy(0, 1);
        view.scrollBy(0, -1);
    }

    /**
     * The column count comes from the shelf, and the adapter always starts in NORMAL mode.
     */
    private ShelfGridAdapter createAdapter(List list, long shelfId, GridLayoutManager manager) {
        return new ShelfGridAdapter(this, getWindowManager(), list, getSpanCount(shelfId), ShelfItemHolder.DisplayMode.NORMAL,
                this, shelfId, manager);
    }

    /**
     * While any download is queued, pull-to-refresh is disabled and both the bookmark view and the
     * view with that id are hidden (8 is GONE, 0 is VISIBLE). With an empty queue, refresh is
     * available only in NORMAL mode. A null group does nothing.
     */
    final void updateRefreshState(ViewGroup group, ShelfGridAdapter adapter) {
        if (group == null) {
            return;
        }
        SwipeRefreshLayout layout = (SwipeRefreshLayout) group.findViewById(2131297913);
        if (BookDownloadManager.getDownloadQueue().isEmpty()) {
            bookmarkView.setVisibility(0);
            if (ShelfItemHolder.DisplayMode.NORMAL != adapter.getMode()) {
                layout.setEnabled(false);
                group.findViewById(2131296349).setVisibility(8);
                return;
            }
            layout.setEnabled(true);
            group.findViewById(2131296349).setVisibility(0);
            return;
        }
        layout.setEnabled(false);
        group.findViewById(2131296349).setVisibility(8);
        bookmarkView.setVisibility(8);
    }
}
