/*
 * Shows the user's bookshelves as swipeable pages, one per shelf id, each page a grid of books
 * with its shelf skin, a header, and drag-to-reorder editing. onCreate opens one writable SQLite
 * database and wraps it in the DAOs that the other methods read and write. onResume loads the
 * ordered shelf ids and rebuilds the ViewPager; its adapter asks createPageView for each page, and
 * page changes flow through onPageSelected, updateRecyclerViews and updateShelfHeader. Page edits
 * (drag order, removal, moves or copies to another shelf, sort mode, column size, cover) are
 * written in database transactions and then reported through BookshelfSyncController. Static flags
 * and static entry points such as requestReload, startAsTop and startMyBookList carry requests
 * from other screens into the next create, new intent or focus change.
 */
package jp.galnorex.kreader.android.epub.bookshelf;

import jp.galnorex.kreader.android.epub.support.FileUtil;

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
import app.db.BookDatabase;
import app.db.BookShelfSortDao;
import app.db.BookshelfDao2;
import app.db.CoverDao;
import app.db.SkinDao2;
import app.db.SkinSettingDao;
import jp.galnorex.kreader.android.epub.books.BookVersionLoader;
import jp.galnorex.kreader.android.epub.books.mybook.MyBookListActivity;
import jp.galnorex.kreader.android.epub.support.AppPreferences;
import jp.galnorex.kreader.android.epub.support.BookDownloadManager;
import jp.galnorex.kreader.android.epub.support.DownloadActionReceiver;
import jp.galnorex.kreader.android.epub.support.FontInstaller;
import jp.galnorex.kreader.android.epub.support.KReaderLog;
import jp.galnorex.kreader.android.epub.widget.FooterView;
import jp.galnorex.kreader.android.epub.widget.KreaderBaseActivity;
import app.sync.ProductInfo;

import util001.framework.init.AppStrings;
import android.content.res.Configuration;
import android.graphics.Color;
import java.util.Map;
import jp.galnorex.kreader.android.epub.support.EpubTextUtils;
import jp.galnorex.kreader.android.epub.widget.BookshelfAddButton;
import app.bookshelf.ui.BookInfo;
import app.bookshelf.ui.BookInfoSource;
import app.bookshelf.ui.BookshelfSortOrder;
import app.bookshelf.ui.NonSwipeViewPager;
import app.bookshelf.ui.ShelfBook;
import app.auth.token.TokenStore;
import app.db.BookshelfDao;
import app.dialog.WaitDialog;
import java.io.IOException;
import jp.galnorex.kreader.android.epub.auth.AppInitializer;
import jp.galnorex.kreader.android.epub.support.BookshelfSyncController;
import jp.galnorex.kreader.android.epub.support.LayoutUtils;
import jp.galnorex.kreader.android.epub.support.FontDownloader;
import app.sync.RatingUpdateTask;
import jp.galnorex.kreader.android.epub.support.LoginDialogUtil;
import jp.galnorex.kreader.android.epub.support.LoginPrompts;
import jp.galnorex.kreader.android.epub.support.LoginState;
import jp.galnorex.kreader.android.epub.widget.DragView;
import jp.galnorex.kreader.android.epub.widget.ScaleSeekDialog;
import app.bookshelf.ui.BookRecord;
import app.bookshelf.ui.BookshelfDisplaySize;
import app.bookshelf.ui.ShelfBackgroundAdapter;
import app.bookshelf.ui.BookSortMode;
import app.bookshelf.ui.BookshelfRunnable;
import app.bookshelf.ui.DownloadToastListener;
import app.bookshelf.ui.RunnableTask;
import app.sync.ApiResultCode;
import app.sync.BookDownloadTask;
import app.sync.BookEntry;
import app.sync.BookEntry2;
import app.sync.LastReadingPointUpdateTask;
import app.sync.ShelfLoadTask;
import app.subscription.CourseStatusManager;
import app.subscription.SubscriptionUtil;
import app.version.VersionNumber;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;
import androidx.lifecycle.LifecycleOwner;
import java.util.Date;
import jp.galnorex.kreader.android.epub.books.BookListVersionUpTask;
import jp.galnorex.kreader.android.epub.store.StoreLauncher;
import jp.galnorex.kreader.android.epub.support.ApplicationStatus;
import jp.galnorex.kreader.android.epub.support.BookOpener;
import jp.galnorex.kreader.android.epub.support.FontStorageType;
import jp.galnorex.kreader.android.epub.support.BookFormat;
import jp.galnorex.kreader.android.epub.support.NetworkUtils;
import jp.galnorex.kreader.android.epub.widget.BookFilterDialog3;
import jp.galnorex.kreader.android.epub.widget.CustomDialog;
import jp.galnorex.kreader.android.epub.widget.Notifier;
import app.bookshelf.ui.BookshelfLoaderCallbacks;
import app.db.BookshelfStore2;
import app.license.DrmUnitUtils;
import app.net.EpubException;
import app.sync.BookDownloadTask2;
import app.sync.FileDeleteTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import jp.galnorex.kreader.android.epub.books.BookListActivity;
import jp.galnorex.kreader.android.epub.support.EpubDownloadHelper;
import jp.galnorex.kreader.android.epub.support.MinimumVersionCheckTask;
import jp.galnorex.kreader.android.epub.viewer.epub.epubviewer.PageViewActivity;
import android.database.sqlite.SQLiteStatement;
import android.database.SQLException;
import app.db.BookshelfStore;
import java.util.Collections;
import jp.galnorex.kreader.android.epub.R;
import app.book.storage.BookImportTask;
import android.content.DialogInterface;
import android.database.Cursor;
import android.text.TextUtils;
import android.webkit.CookieManager;
import android.widget.RadioGroup;
import jp.galnorex.kreader.android.epub.support.BookStorage;
import jp.galnorex.kreader.android.epub.support.BookshelfManager;
import jp.galnorex.kreader.android.epub.support.DeviceTokenRegistrar;
import jp.galnorex.kreader.android.epub.support.StatusCodes;
import jp.galnorex.kreader.android.epub.support.ThemeUtils;
import jp.galnorex.kreader.android.epub.support.ViewerSettingsMigrator;
import jp.galnorex.kreader.android.epub.viewer.epub.finishreading.FinishReadingActivity;
import android.graphics.Rect;
import jp.galnorex.kreader.android.epub.bookshelf.BookshelfItemView.DisplayMode;
import jp.galnorex.kreader.android.epub.support.AsyncTaskWrapper;
import jp.galnorex.kreader.android.epub.support.BookImageCache;
import jp.galnorex.kreader.android.epub.support.BookshelfSyncController.BookshelfAction;
import jp.galnorex.kreader.android.epub.support.BookshelfSyncController.BookshelfScreen;
import jp.galnorex.kreader.android.epub.support.BookshelfSyncController.ShelfChangeLog;
import jp.galnorex.kreader.android.epub.support.BookshelfSyncController.ShelfKey;
import jp.galnorex.kreader.android.epub.support.FormatUtils;
import jp.galnorex.kreader.android.epub.support.ImageLoader;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import androidx.core.content.ContextCompat;
import java.math.BigDecimal;
import jp.galnorex.kreader.android.epub.widget.DownloadStatusActivity;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import app.dialog.DialogUtils;
import jp.galnorex.kreader.android.epub.books.additionalbook.AdditionalBookListActivity;
import jp.galnorex.kreader.android.epub.widget.CoverPreviewDialog;
import app.bookshelf.ui.GestureRecyclerListener;
import app.license.RateLimiter;
import app.bookshelf.ui.ServerAction;
import app.valvizo.ReflectFile;
import jp.galnorex.kreader.android.epub.widget.ItemActionDialog;
import android.content.pm.ActivityInfo;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.Button;
import java.util.Objects;
import app.db.DatabaseHelper;
import app.sync.BookshelfSyncTask2;
import jp.galnorex.kreader.android.epub.store.BaseStoreActivity;
import android.content.IntentFilter;
import app.sync.BackgroundSyncTask;
import jp.galnorex.kreader.android.epub.support.ActivityTracker;
import jp.galnorex.kreader.android.epub.support.BookOpenViewerState;
import jp.galnorex.kreader.android.epub.support.BlankScreenHelper;
import jp.galnorex.kreader.android.epub.viewer.epub.epubviewer.DisplayCutoutHelper;
import androidx.lifecycle.Observer;
import app.sync.BookDownloader;
import app.sync.SyncTarget;
import jp.galnorex.kreader.android.epub.support.ShareHelper;

/**
 * Besides the pager's page listener, it serves as the adapter's ItemBinder (bindItem), the group
 * detail view's action listener and the pager adapter's page factory (createPageView), so those
 * components call back into this activity rather than holding their own logic.
 */
public class BookshelfViewPagerActivity extends KreaderBaseActivity implements
        ViewPager.OnPageChangeListener, BookshelfAdapter4.ItemBinder, GroupDetailShelfView.ShelfActionListener, BookPagerAdapter.PageViewProvider {

    /**
     * Static fields live for the whole process and are shared by every instance and by the static
     * entry points below, so a value set from another screen is still there when this activity is
     * next created, focused or handed a new intent.
     */
    private static boolean launchFromNotification;
    private static boolean refreshDetailView;
    private static boolean isFromBackgroundFilterTask;
    private static boolean hasMadeLayout;
    private static boolean isStartMoveBookTask;
    /**
     * Set true by markReturnFromViewer and by the recovery paths that restart into
     * MyBookListActivity, and false when recoverBookUuid reopens the stopped book itself.
     */
    public static boolean isReturnBackForAll;
    /**
     * Holds the book version passed to requestReload(String, boolean); refreshDetailView holds
     * that call's second argument, and both stay set until another such call replaces them.
     */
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
    /**
     * The book whose download dialog showBookInfoDialog opened; the download callbacks compare its
     * version with the finished book's id, and it is cleared when one of them closes that dialog.
     */
    private BookInfoSource currentBook;
    List bookItems;
    private BookshelfDao2.BookshelfRecord currentShelf;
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
    /**
     * The toolbar background: the toolbar_shadow drawable, tinted in onCreate with the theme
     * colour and starting at alpha 0; updateShelfHeader later sets its alpha to 255 or to dimAlpha
     * and installs it on the toolbar.
     */
    private Drawable backgroundDrawable;
    /**
     * The shelf that saves, syncs and header updates act on. onCreate takes it from
     * ApplicationStatus's timestamp and falls back to the first shelf id when that timestamp is
     * Long.MIN_VALUE.
     */
    long shelfId;
    /**
     * The one writable database from DatabaseHelper; every DAO below wraps it, and the
     * transactions in saveBookOrder, removeBooksFromShelf, addBooksToShelf and ShelfChangeTask run
     * on it, so they cannot overlap on the same connection.
     */
    SQLiteDatabase database;
    /**
     * DAO for the bookshelves table: names, skins, order settings, group kind and the stored book
     * id string, all keyed by shelf id.
     */
    BookshelfDao2 shelfRepository;
    /**
     * Book DAO on the same database; it finds books by uuid, lists the books of a shelf and pages
     * through thumbnail URLs.
     */
    BookDatabase bookRepository;
    private SkinDao2 skinDao;
    private SkinSettingDao skinSettingDao;
    /**
     * Stores a shelf's new and previous sort mode when the sort dialog picks one (showSortDialog).
     */
    private BookShelfSortDao autoOrderStore;
    BookshelfDao2.ShelfOrder sortEngine;
    private CoverDao displaySettingStore;
    /**
     * Shelf cover records, looked up by the shelf id as a string; their displayFlag and coverType
     * decide the header style, the scroll reset and which cover menu opens.
     */
    CoverDao coverDao;
    private boolean isBlackView;
    private Dialog loadingDialog;
    private boolean inputEnable;
    private boolean isPageScrolled;
    int scrollPosition;
    /**
     * Set in onCreate to the toolbar's minimum height and subtracted in setupToolbar when the
     * scroll position is computed.
     */
    int currentPosition;
    boolean isSortable;
    private Uri shareUri;
    private boolean isLoadingMore = false;
    private BookshelfDao2.GroupKind currentGroupKind = BookshelfDao2.GroupKind.UNSETTLED;
    private int previousFilterMode = CoverDao.DisplayFlag.HIDE.value;
    private int tabLimit = Integer.MAX_VALUE;
    private boolean firstLoad = true;
    boolean needsRefresh = true;
    private boolean isCurrentList = false;
    private List temporaryList = new ArrayList<>();
    int tabTotalCount = 0;
    int pageCount = 1;
    private int toolbarAlpha = 255;
    /**
     * Registered in onResume for ACTION_GALNOREX and unregistered in onPause; the two calls must
     * stay paired, because unregistering a receiver that is not registered throws.
     */
    private DownloadActionReceiver downloadReceiver = new DownloadActionReceiver(this);
    final LinkedList pendingTasks = new LinkedList<>();
    private boolean firstLaunch = true;
    private boolean onDestroyed = false;
    /**
     * Click listener of the header's coverView, attached in onCreate.
     */
    private View.OnClickListener itemClickListener = new SelectionActionClickListener(this);

    /**
     * Samples and full books are queued as different product types under the same uuid, so the
     * download manager fetches the right file for each.
     */
    private void startBookDownload(BookInfoSource item) {
        ProductInfo.ProductType type;
        if (item.isSample()) {
            type = ProductInfo.ProductType.PRODUCT_SAMPLE_BOOK;
        } else {
            type = ProductInfo.ProductType.PRODUCT_NORMAL_BOOK;
        }
        BookDownloadManager.startDownloadTask(this, new ProductInfo(item.getUuid(), type.value));
    }

    private void onRefreshStateChanged(boolean refreshing) {}

    /**
     * Acts on the book uuid and activity class name stored when the app last stopped unexpectedly.
     * Without a uuid, only a stop inside MyBookListActivity leads anywhere (startRestoration);
     * otherwise the record is cleared. With a uuid, an unknown book or no network ends here; a
     * stop on one of the two bookshelf screens reopens the book or queues its download; a stop in
     * MyBookListActivity restarts this activity with the uuid, and a stop elsewhere changes
     * nothing.
     */
    private void recoverBookUuid() {
        String bookUuid = AppPreferences.getUncaughtExceptionUuid(this);
        String activityName = AppPreferences.getUncaughtExceptionClass(this);
        KReaderLog.debug("BookshelfViewPagerActivity -- recoverBookUuid : " + bookUuid + AppStrings.SEPARATOR + activityName);
        if (EpubTextUtils.isEmpty(bookUuid)) {
            if (EpubTextUtils.isEmpty(activityName) || !activityName.equals(MyBookListActivity.class.getName())) {
                AppPreferences.clearUncaughtExceptionUuid(this);
                return;
            }
            AppPreferences.clearUncaughtExceptionUuid(this);
            AppPreferences.setRecoveryState(false, this);
            isReturnBackForAll = true;
            isAddAndMoveFromSelectMode = true;
            startRestoration(this);
            return;
        }
        // The recovery state is reset before the book lookup and the network check, so even when
        // those end the method early the next launch does not retry the same recovery.
        AppPreferences.setRecoveryState(false, this);
        BookInfoSource item = bookRepository.findBook(bookUuid);
        if (item == null) {
            return;
        }
        if (!NetworkUtils.isNetworkAvailable(this)) {
            return;
        }
        // Full class names are compared, so only a stop on this screen or on BookshelfListActivity
        // counts as a stop on the bookshelf.
        boolean fromBookshelf = !EpubTextUtils.isEmpty(activityName)
                && (activityName.equals(BookshelfViewPagerActivity.class.getName())
                || activityName.equals(BookshelfListActivity.class.getName()));
        if (fromBookshelf) {
            BookDownloadManager.clearFinishedBooks();
            // a custom storage that no longer matches the external storage path blocks the return to the book
            boolean isBackToReading = true;
            // Example: stored storage CUSTOM_STORAGE with a custom path that differs from the
            // external files path, ignoring case, gives isBackToReading false; an empty custom
            // path keeps it true.
            if (FontStorageType.CUSTOM_STORAGE == AppPreferences.getUncaughtExceptionStorage(getApplicationContext())) {
                String customPath = AppPreferences.getFilePath(getApplicationContext());
                String externalPath = FileUtil.getExternalFilesPath(getApplicationContext());
                if (!EpubTextUtils.isEmpty(customPath) && !customPath.equalsIgnoreCase(externalPath)) {
                    isBackToReading = false;
                }
            }
            KReaderLog.debug("BookshelfViewPagerActivity -- isBackToReading : " + isBackToReading);
            if (isBackToReading) {
                prepareReturnToReading();
                isReturnBackForAll = false;
                isAddAndMoveFromSelectMode = true;
                AppPreferences.clearUncaughtExceptionUuid(this);
                // BookVersionLoader runs on the thread pool and hands its result to
                // BookOpenCallback for this book; only books that need no license check take this
                // route.
                final BookVersionLoader loader = new BookVersionLoader(this,
                        new BookOpenCallback(this, item));
                // finishRecovery runs on both branches, so the stored activity class is dropped
                // whether the book opens or the license dialog shows instead.
                if (!item.requiresLicenseCheck()) {
                    loader.executeOnThreadPool(new Void[0]);
                    finishRecovery();
                    return;
                }
                // The reader only starts if the license check succeeds. No licence server stands
                // here (README), so the check refuses: the license error shows and the book stays shut.
                showLicenseErrorDialog();
                finishRecovery();
                return;
            }
            // When the book cannot be returned to, a book that is not yet downloaded is queued
            // again as a normal book, but only when the stop recorded a storage type; then the
            // shelf redraws.
            if (!item.isDownloaded() && AppPreferences.getUncaughtExceptionStorage(this) != null) {
                BookDownloadManager.startDownloadTask(this, new ProductInfo(item.getUuid(), ProductInfo.ProductType.PRODUCT_NORMAL_BOOK.value));
            }
            AppPreferences.clearUncaughtExceptionClass(this, false);
            finishRecovery();
            reloadShelf();
            return;
        }
        // With a uuid but a stop in another screen, nothing happens; a stop in MyBookListActivity
        // brings this activity back with that list shown and the book continued
        // (restartWithBookUuid).
        if (EpubTextUtils.isEmpty(activityName) || !activityName.equals(MyBookListActivity.class.getName())) {
            return;
        }
        isReturnBackForAll = true;
        restartWithBookUuid(this, bookUuid);
    }

    /** The first launch's checks end with the font check; nothing else waits for it. */
    private void onFontCheckFinished() {
        KReaderLog.debug("BookshelfViewPagerActivity -- font check finished");
    }

    /** The book that the app stopped in opens as a recovery (checkAndOpenBook, handleBookOpen). */
    private void prepareReturnToReading() {
        recoverPending = true;
    }

    /** The stored activity of the stop is dropped, so the recovery is not tried again. */
    private void finishRecovery() {
        AppPreferences.clearUncaughtExceptionClass(this, false);
    }

    /**
     * Every path ends in onFontCheckFinished: at once when fonts are installed, when offline, or
     * when the app has launched before without a version up; otherwise after the dialog reports
     * complete, cancel or confirm.
     */
    private void checkFontDownload() {
        if (FontInstaller.areFontsInstalled(this)) {
            onFontCheckFinished();
            return;
        }
        if (!NetworkUtils.isNetworkAvailable(this)) {
            onFontCheckFinished();
            return;
        }
        // The fontDownloadInfo preferences hold two keys: Launched, set after the first pass, and
        // versionUp, which makes the dialog show again once.
        SharedPreferences sharedPreferences = getSharedPreferences("fontDownloadInfo", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // the font download is offered on the first launch and after a version update
        if (sharedPreferences.getBoolean("Launched", false) && !sharedPreferences.getBoolean("versionUp", false)) {
            onFontCheckFinished();
        } else {
            new FontDownloader(this).showFontDownloadDialog(getString(2131755690), new FontDownloader.FontDownloadCallback() {
                @Override
                public void onComplete() {
                    BookshelfViewPagerActivity.this.onFontCheckFinished();
                }

                @Override
                public void onCancel() {
                    BookshelfViewPagerActivity.this.onFontCheckFinished();
                }

                @Override
                public void onConfirm() {
                    BookshelfViewPagerActivity.this.onFontCheckFinished();
                }
            });
        }
        // Reached on every path past the two early returns, so the offer is made once per first
        // launch or version up; commit writes synchronously before the method returns.
        editor.putBoolean("Launched", true);
        editor.putBoolean("versionUp", false);
        editor.commit();
    }

    /**
     * Sizes the board for the column count first and then installs the skin's shelf drawable; any
     * exception from either step is logged and the decoration keeps what it had.
     */
    private void setupBoard(ShelfDividerDecoration board, int index, String skinId) {
        try {
            board.calculateSizes(this, index);
            board.setDivider(LayoutUtils.createShelfDrawable(getApplicationContext(), skinId, index, KreaderBaseActivity.sIsTablet));
        } catch (Exception e) {
            KReaderLog.error("failed to set Bookshelf board");
        }
    }

    /**
     * Caps the column count at 5 and doubles it on tablets. Example: 7 becomes 5 on a phone and 10
     * on a tablet; 3 stays 3 on a phone and becomes 6 on a tablet.
     */
    private int limitColumnCount(int count) {
        if (count >= 5) {
            count = 5;
        }
        // tablets show twice as many columns
        if (!KreaderBaseActivity.sIsTablet) {
            return count;
        }
        // The doubled values (2 to 10) are the keys mapSpanCount and the span lookup turn into
        // grid spans.
        count *= 2;
        return count;
    }

    /** The page's background follows its shelf's skin; the page's books are drawn again over it. */
    private void refreshGroupItems(ShelfBackgroundAdapter bgAdapter, long shelfId, BookshelfAdapter4 adapter, String skinId,
            BookshelfViewGroup group) {
        bgAdapter.loadBackground(true, skinId);
        refreshBookshelfItems(shelfId, adapter, group);
    }

    /**
     * Sets the new board and refreshes the items, then scrolls down one pixel and back, which
     * makes the list lay out and redraw its decorations while leaving the net scroll position
     * unchanged.
     */
    private void refreshBoard(RecyclerView view, BookshelfAdapter4 adapter, ShelfDividerDecoration board, int index, String skinId) {
        setupBoard(board, index, skinId);
        adapter.refreshItems();
        // The two scrolls cancel out; only the layout pass they cause matters.
        view.scrollBy(0, 1);
        view.scrollBy(0, -1);
    }

    /**
     * The adapter starts in NORMAL mode with the shelf's column count and gets this activity as
     * its ItemBinder, so every item view is wired in bindItem.
     */
    private BookshelfAdapter4 createAdapter(List list, long shelfId, GridLayoutManager manager) {
        return new BookshelfAdapter4(this, getWindowManager(), list, getPageIndex(shelfId), BookshelfItemView.DisplayMode.NORMAL,
                this, shelfId, manager);
    }

    /**
     * While a download is active or queued, pull-to-refresh and the add button are turned off and
     * the bookmark icon is hidden. With none, the bookmark shows, and refresh and the add button
     * are on only in NORMAL mode.
     */
    final void updateRefreshState(ViewGroup group, BookshelfAdapter4 adapter) {
        if (group == null) {
            return;
        }
        SwipeRefreshLayout layout = (SwipeRefreshLayout) group.findViewById(2131297913);
        // getActiveAndQueued covers running and waiting downloads alike, so one queued book is
        // enough to lock refresh.
        if (BookDownloadManager.getActiveAndQueued().isEmpty()) {
            bookmarkView.setVisibility(View.VISIBLE);
            if (BookshelfItemView.DisplayMode.NORMAL != adapter.getDisplayMode()) {
                layout.setEnabled(false);
                group.findViewById(2131296349).setVisibility(View.GONE);
                return;
            }
            layout.setEnabled(true);
            group.findViewById(2131296349).setVisibility(View.VISIBLE);
            return;
        }
        layout.setEnabled(false);
        group.findViewById(2131296349).setVisibility(View.GONE);
        bookmarkView.setVisibility(View.GONE);
    }
    /**
     * Set by setBookListLoaded and by markBookshelfReady; both only ever set it true.
     */
    private static boolean bookListLoaded;
    private static boolean pendingLayoutRefresh;
    public static boolean editModeActive;
    public static boolean isSelectMode;
    /**
     * Replaced by setupPager each time the shelf id list changes; null until the first build,
     * which applyViewMode and getCurrentShelfView check for.
     */
    private NonSwipeViewPager pager;
    /**
     * Set when a pull-to-refresh starts and cleared when a refresh ends while downloads are
     * pending; while set, paging is off and the adapter's action callbacks return at once.
     */
    private boolean isBusy;
    /**
     * Set when a page opens its style or sort flow, and cleared by the closing dialogs; while set,
     * paging stays off whatever the mode.
     */
    private boolean isDragging;
    private boolean orientationChanged;
    int lastScreenWidth;
    int lastScreenHeight;
    boolean screenSizeChanged;
    /**
     * Starts at Integer.MAX_VALUE, which matches no orientation value, so the first
     * updateOrientationFlag call always reports a change.
     */
    private int lastOrientation = Integer.MAX_VALUE;
    private List bookIds = new ArrayList<>();
    /**
     * Alpha used for the header and its icons in setupToolbar and updateShelfHeader; reset to
     * fully opaque when the page has no app bar view.
     */
    private int dimAlpha = 255;
    /**
     * Rebuilt by loadBookshelves: one string map per shelf other than the current one, in the
     * saved shelf order.
     */
    final LinkedList pendingBooks = new LinkedList<>();
    /** The books that the selection dialog chose last (BookshelfSelectionDialogLauncher, before deleteBooks). */
    List selectedBooks;

    /**
     * Counts the books shown in the header: a group adds its member count, a plain entry adds one,
     * and the head BookInfo, EmptyBookInfo and ShelfBook entries add nothing. Example: [BookInfo,
     * book, group of 3, ShelfBook] gives 4.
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
                // A group counts its members, not itself, so the header totals single books.
                count += ((BookshelfItem) next).getItems().size();
            } else {
                count++;
            }
        }
        return count;
    }

    /**
     * mutate gives the view its own drawable state, so the alpha change does not reach other views
     * that share the same resource drawable.
     */
    private void setImageAlpha(ImageView imageView, int alpha) {
        Drawable drawable = imageView.getDrawable();
        drawable.mutate().setAlpha(alpha);
        imageView.setImageDrawable(drawable);
    }

    /**
     * As countShelfItems, except that ShelfBook entries count one each. Example: [BookInfo, book,
     * ShelfBook, group of 2] gives 4, where countShelfItems gives 3; the drag view's counts use
     * this one.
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
     * Theme 1 and theme 2 each pick a set of backgrounds and a header image; other theme values
     * leave those views as they were. The add button then takes the skin's style, and its icon is
     * tinted with the skin's addButtonIcon colour string. A null setting or a colour string that
     * Color.parseColor rejects lands in the catch and is only logged.
     */
    private void applyBoardBackground(long shelfId, View shelfView) {
        try {
            String newSkinId = this.shelfRepository.getNewSkinId(shelfId);
            SkinSettingDao.SkinSetting skinSetting = this.skinSettingDao.findSetting(newSkinId);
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
            ((BookshelfAddButton) shelfView.findViewById(2131296349)).applyStyle(skinSetting);
            ((ImageView) shelfView.findViewById(2131296458)).setColorFilter(Color.parseColor(skinSetting.addButtonIcon));
        } catch (Exception unused) {
            KReaderLog.error("failed to set Bookshelf board");
        }
    }

    /**
     * Records whether the orientation differs from the one seen at the previous call; onCreate,
     * onResume and onPause call it, and onConfigurationChanged reads and clears the flag.
     */
    private void updateOrientationFlag() {
        int orientation = getResources().getConfiguration().orientation;
        this.orientationChanged = this.lastOrientation != orientation;
        this.lastOrientation = orientation;
    }

    /**
     * Turns swiping between shelves on or off; nothing happens before setupPager has created the
     * pager.
     */
    final void applyViewMode(BookshelfItemView.DisplayMode mode) {
        if (this.pager == null) {
            return;
        }
        // An open style or sort flow locks paging before the mode is looked at.
        if (this.isDragging) {
            this.pager.setPagingEnabled(false);
            return;
        }
        // Paging is only possible outside edit mode with more than one page.
        if (BookshelfItemView.DisplayMode.EDIT == mode || this.isBusy || this.shelfIds.size() <= 1) {
            this.pager.setPagingEnabled(false);
            return;
        }
        this.pager.setPagingEnabled(true);
    }

    /**
     * Rebuilds pendingBooks with one map per other shelf: name, id, a count text and, when
     * present, skin id, thumbnail URL, new skin id, background and cover fields. Shelves come in
     * the order chosen by the saved _order setting; codes 0 to 3 map to a column, and any other
     * code passes an empty column name to loadShelvesBy.
     */
    final void loadBookshelves() {
        this.pendingBooks.clear();
        // Example: stored order 2 sorts by _last_add_book_at; with no stored value the CREATE_AT
        // setting is used.
        int order = getSharedPreferences("bookshelvesSetting", Context.MODE_PRIVATE).getInt("_order", BookshelfSortOrder.CREATE_AT.getValue());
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
        // loadShelfIds maps the same codes to the same columns, so the pager and this list follow
        // one order.
        BookshelfDao2.ShelfSummary[] shelves = this.shelfRepository.loadShelvesBy(orderColumn);
        for (BookshelfDao2.ShelfSummary shelfSummary : shelves) {
            // The current shelf is not listed.
            if (Long.compare(shelfSummary.id, this.shelfId) != 0) {
                int bookCount = this.shelfRepository.countVisibleBooks(this, this.bookRepository, shelfSummary.id);
                String skinId = this.shelfRepository.getSkinId(shelfSummary.id);
                // Cover records are keyed by the shelf id as a string, so the numeric id is
                // converted first.
                CoverDao.CoverRecord coverRecord = this.coverDao.findByBookShelfId(String.valueOf(shelfSummary.id));
                Map map = new HashMap<>();
                map.put("name", shelfSummary.name);
                map.put("id", String.valueOf(shelfSummary.id));
                if (skinId != null) {
                    map.put("skinId", skinId);
                    SkinDao2.SkinDetail skinDetail = new SkinDao2.SkinDetail();
                    skinDetail.skinId = skinId;
                    this.skinDao.loadDetails(skinDetail);
                    SkinDao2.SkinRecord skinRecord = new SkinDao2.SkinRecord();
                    skinRecord.skinId = skinId;
                    this.skinDao.load(skinRecord);
                    map.put("thumbnailImageUrl", skinRecord.thumbnailImageUrl);
                }
                // Exactly one book uses one string resource; every other count, zero included,
                // uses the other.
                if (bookCount == 1) {
                    map.put("count", getString(2131755484, Integer.valueOf(bookCount)));
                } else {
                    map.put("count", getString(2131755485, Integer.valueOf(bookCount)));
                }
                // The new skin id is read separately from the skin id above, so a shelf can carry
                // one without the other and each part of the map is filled on its own.
                String newSkinId = this.shelfRepository.getNewSkinId(shelfSummary.id);
                if (newSkinId != null) {
                    SkinSettingDao.SkinSetting skinSetting = this.skinSettingDao.findSetting(newSkinId);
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

    /**
     * Nothing changes without a current page or with an empty skin id; otherwise the page's board
     * and background list take that skin, as after a cover or add-books screen returns.
     */
    private void refreshShelfAdapter(String selectedId) {
        View shelfView = getCurrentShelfView();
        if (shelfView == null) {
            return;
        }
        if (EpubTextUtils.isEmpty(selectedId)) {
            return;
        }
        // The background list is the page's second RecyclerView (the one createPageView fills with
        // ShelfBackgroundAdapter); the board is redrawn only when that adapter exists.
        ShelfBackgroundAdapter adapter = (ShelfBackgroundAdapter) ((RecyclerView) shelfView.findViewById(R.id.bookshelf_view_pager_activity_id_0235)).getAdapter();
        if (adapter != null) {
            applyBoardBackground(this.shelfId, shelfView);
            adapter.loadBackground(true, selectedId);
        }
    }

    /**
     * Returns the column count of the shelf's page. Example: a stored size of 2 becomes 3 through
     * the +1, stays 3 on a phone and becomes 6 on a tablet.
     */
    final int getPageIndex(long shelfId) {
        // The shelf's stored display size starts at 0 (LARGEST), so its size code is one more.
        return limitColumnCount(this.shelfRepository.getStyleSize(shelfId) + 1);
    }

    public static void setBookListLoaded() {
        bookListLoaded = true;
    }

    /**
     * Sets screenSizeChanged when either dp dimension differs from the previous call; on the first
     * call the old values are 0, so any real size counts as a change.
     */
    private void updateScreenSize() {
        int oldWidth = this.lastScreenWidth;
        int oldHeight = this.lastScreenHeight;
        Configuration configuration = getResources().getConfiguration();
        int width = configuration.screenWidthDp;
        this.lastScreenWidth = width;
        int height = configuration.screenHeightDp;
        this.lastScreenHeight = height;
        // Both dimensions must match for the flag to be false; a change in either alone is enough
        // to set it.
        if (oldWidth == width) {
            if (oldHeight == height) {
                this.screenSizeChanged = false;
                return;
            }
        }
        this.screenSizeChanged = true;
    }

    /**
     * Collects checked books (BookRecord's check, isSelectable), including those inside groups, and
     * selected BookEntry items of other kinds. Any entry reaching the final branch is cast to
     * BookRecord and throws if it is of another type.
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
                // Group members are cast to BookRecord, so a group holding any other kind throws
                // ClassCastException here.
                Iterator childIterator = ((BookshelfItem) next).getItems().iterator();
                while (childIterator.hasNext()) {
                    BookRecord child = (BookRecord) (BookInfoSource) childIterator.next();
                    if (child.isSelectable()) {
                        checked.add(child);
                    }
                }
            } else if (next instanceof app.bookshelf.ui.BookEntry && !(next instanceof BookRecord)) {
                app.bookshelf.ui.BookEntry shelfEntry = (app.bookshelf.ui.BookEntry) next;
                if (shelfEntry.isSelected()) {
                    checked.add(shelfEntry);
                }
            } else {
                BookRecord bookItem = (BookRecord) next;
                if (bookItem.isSelectable()) {
                    checked.add(bookItem);
                }
            }
        }
        // An empty selection installs a new empty list in the adapter rather than the empty
        // checked list.
        if (checked.size() <= 0) {
            adapter.setItems(new ArrayList<>());
            return;
        }
        adapter.setItems(checked);
    }

    /**
     * Tablets get GridSpacingDecoration for the wider grid; phones get the plain
     * ShelfDividerDecoration; both take the shelf's column count and the page's book list.
     */
    private ShelfDividerDecoration createShelfPage(List list, long shelfId) {
        if (KreaderBaseActivity.sIsTablet) {
            return new GridSpacingDecoration(this, getPageIndex(shelfId), list);
        }
        return new ShelfDividerDecoration(this, getPageIndex(shelfId), list);
    }

    /**
     * Set by openShelf and openBookshelfList, and passed to LoginDialogUtil.isUsableStatus in
     * onCreate, which decides whether shortcuts and crash recovery run.
     */
    private static String currentShelfName;

    private DownloadActionReceiver dragHelper = new DownloadActionReceiver(this);
    /**
     * Set from the intent_key_galnorex3 extra in onNewIntent and cleared in onPause;
     * checkStartupAuth starts the login screen only when it is null or its host is "startup".
     */
    private Uri pendingUri;
    /**
     * Set true after a version up in onCreate, or through setSelectionMode; while set,
     * canShowShelf is false and loadBookFlow takes the version-up route.
     */
    private static boolean firstRunPending;
    /**
     * Set true by any drag that moves a book; sortByManualOrder then reports the shelf's order as
     * manual (HAND) in its sync.
     */
    public static boolean autoSortDisabled;

    /**
     * A new shelf page takes its skin's background (the list behind the shelf) and board (the
     * decoration starts without one).
     */
    private void loadShelfBackground(long shelfId, ShelfBackgroundAdapter adapter,
            ShelfDividerDecoration decoration) {
        String skinId = this.shelfRepository.getNewSkinId(shelfId);
        adapter.loadBackground(true, skinId);
        setupBoard(decoration, getPageIndex(shelfId), skinId);
    }

    public static void setSelectionMode(boolean b) {
        firstRunPending = b;
    }

    /**
     * The grid's span count comes from mapSpanCount. On tablets with 6, 8, 10, 12 or 14 columns it
     * is a large total, and the lookup below gives each column an uneven share so that each row
     * adds up to it. Example with 6 columns: span 500, position 0 takes all 500, and each row
     * after it gives 92 to its first and last cells and 79 to the four between: 92 + 92 + 4 * 79 =
     * 500.
     */
    private GridLayoutManager createGridLayoutManager(final long bookId) {
        int rawColumns = mapSpanCount(getPageIndex(bookId));
        GridLayoutManager layout = new BookshelfGridLayoutManager(this, rawColumns) {

            private double scale;

            // Lays out 20 extra pixels of items beyond the visible area, so rows about to scroll
            // in are ready before they appear.
            @Override
            protected int getExtraLayoutSpace(RecyclerView.State state) {
                return 20;
            }

            @Override
            public int scrollHorizontallyBy(int dx, RecyclerView.Recycler recycler, RecyclerView.State state) {
                int scrolled = super.scrollHorizontallyBy((int) (scale * (double) dx), recycler, state);
                int result;
                if (scrolled != (int) ((double) dx * scale))
                    result = scrolled;
                else
                    result = dx;
                return result;
            }
        };
        // Position 0 is the page's head item and always spans the full width; rows of books start
        // at position 1, which is why columnIndex 1 marks the first cell of a row.
        layout.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {

            @Override
            public int getSpanSize(int position) {
                // The column count is read again on every call, so a size change saved for the
                // shelf affects the spans without a new lookup object.
                final int currentSpanSize = getPageIndex(bookId);
                final boolean isTablet = KreaderBaseActivity.sIsTablet;
                // On phones the span count equals the column count, so each book takes one span.
                if (!isTablet) {
                    return position == 0 ? currentSpanSize : 1;
                }
                // Example on a 10-column tablet: positions 1 to 10 form the first row; positions 1
                // and 10 (columnIndex 1 and 0) take 1164 each and the eight between take 959,
                // which gives 2 * 1164 + 8 * 959 = 10000.
                final int columnIndex = position % currentSpanSize;
                switch (currentSpanSize) {
                    case 6: // '\006'
                        if (position == 0)
                            return 500;
                        if (columnIndex == 1)
                            return 92;
                        else
                            return columnIndex != 0 ? 79 : 92;

                    // One column: the span count is 1, so every item, the head included, takes
                    // span 1.
                    case 1: // '\001'
                        return 1;

                    // With 10 columns the first and last cell of each row take 1164 of 10000 and
                    // the others 959.
                    case 10: // '\n'
                        if (position == 0)
                            return 10000;
                        if (columnIndex == 1)
                            return 1164;
                        else
                            return columnIndex != 0 ? 959 : 1164;

                    case 8: // '\b'
                        if (position == 0)
                            return 8000;
                        if (columnIndex == 1)
                            return 1117;
                        else
                            return columnIndex != 0 ? 961 : 1117;

                    case 12: // '\f'
                        if (position == 0)
                            return 2000;
                        if (columnIndex == 1)
                            return 195;
                        else
                            return columnIndex != 0 ? 161 : 195;

                    // Other column counts keep a span count equal to the column count, with one
                    // span per book.
                    case 7: // '\007'
                    case 9: // '\t'
                    case 11: // '\013'
                    default:
                        return position == 0 ? currentSpanSize : 1;

                    // Example with 14 columns: 2 * 84 + 12 * 69 = 996, the span count mapSpanCount
                    // gives.
                    case 14: // '\016'
                        if (position == 0)
                            return 996;
                        if (columnIndex == 1)
                            return 84;
                        else
                            return columnIndex != 0 ? 69 : 84;
                }
            }

        });
        // Span index caching is safe only while the sizes for a position stay fixed;
        // setColumnCount sets a new span count when the column count changes.
        layout.getSpanSizeLookup().setSpanIndexCacheEnabled(true);
        return layout;
    }

    /**
     * The title, count and subtitle always fade together, so the header never shows one of them at
     * a different strength.
     */
    private void setHeaderAlpha(float alpha) {
        titleView.setAlpha(alpha);
        countView.setAlpha(alpha);
        subtitleView.setAlpha(alpha);
    }

    /**
     * Works on the flattened selection, so group members are judged one by one, and the head item
     * and placeholder kinds never reach the prompt check.
     */
    final List filterWithDialog(List items) {
        List allowed = new ArrayList<>();
        // Items that are not BookInfoSource fail the cast with ClassCastException.
        for (Object item : flattenSelectable(items)) {
            BookInfoSource src = (BookInfoSource) item;

            AlertDialog.Builder dialog = LoginPrompts.buildLoginDialog(this, src);
            // Items without a prompt pass; items with one pass only when new.
            if (dialog == null || src.isNew()) {
                allowed.add(src);
            }
        }
        return allowed;
    }

    /**
     * Expands the page list into single books: a group yields its selectable members, the
     * bookshelf package's ShelfBook yields itself unless it is read-only, and other records yield
     * themselves when selectable. The head BookInfo, EmptyBookInfo and the ui ShelfBook are
     * skipped. Any other entry has to be a BookRecord, or the cast throws.
     */
    final List flattenSelectable(List items) {
        List result = new ArrayList<>();
        for (Object entry : items) {
            BookInfoSource item = (BookInfoSource) entry;
            if (item instanceof BookInfo)
                continue;
            if (item instanceof EmptyBookInfo)
                continue;
            if (item instanceof ShelfBook) {
                continue;
            }
            // Group members are cast to BookRecord; the group itself never appears in the result.
            if (item instanceof BookshelfItem) {
                for (Object next : ((BookshelfItem) item).getItems()) {
                    BookInfoSource book = (BookInfoSource) next;
                    if (((BookRecord) book).isSelectable())
                        result.add(book);
                }
            } else if (item instanceof jp.galnorex.kreader.android.epub.bookshelf.ShelfBook) {
                // The bookshelf package's ShelfBook differs from the ui ShelfBook skipped above;
                // it passes unless read-only.
                jp.galnorex.kreader.android.epub.bookshelf.ShelfBook bookEx = (jp.galnorex.kreader.android.epub.bookshelf.ShelfBook) item;
                if (!bookEx.isReadOnly()) result.add(bookEx);
            }
            else {
                // The remaining entries are treated as BookRecord, so a list with another kind of
                // entry throws ClassCastException here.
                if (((BookRecord) item).isSelectable())
                    result.add(item);
            }
        }
        return result;
    }

    /**
     * On phones the column count is the span count. On tablets 6, 8, 10, 12 and 14 columns map to
     * the totals the span lookup adds up to (500, 8000, 10000, 2000, 996); any other count stays
     * as it is.
     */
    private int mapSpanCount(int rawColumn) {
        int i;
        // Phones return at once, so the large totals apply only to tablets.
        if (!KreaderBaseActivity.sIsTablet)
            return rawColumn;
        i = rawColumn;
        switch (rawColumn) {
            case 7: // '\007'
            case 9: // '\t'
            case 11: // '\013'
            default: {
                i = rawColumn;
            }
            break;
            // These totals must match the row sums in createGridLayoutManager's span lookup; a
            // mismatch would make rows wrap at the wrong cell.
            case 6: // '\006'
                return 500;
            case 8: // '\b'
                return 8000;
            case 10: // '\n'
                return 10000;
            case 12: // '\f'
                return 2000;
            case 14: // '\016'
                return 996;
        }

        return i;
    }


    /**
     * Finds the page whose tag equals the pager's current index as a boxed Integer; returns null
     * before setupPager or when no attached page carries that tag, and the callers all check for
     * null.
     */
    final BookshelfViewGroup getCurrentShelfView() {
        BookshelfViewGroup view = null;
        if (pager != null) {
            // findViewWithTag compares with equals, so the page tag must be the same Integer value
            // as getCurrentItem.
            view = (BookshelfViewGroup) pager.findViewWithTag(pager.getCurrentItem());
        }
        return view;
    }


    /**
     * The wait dialog is created once, cannot be cancelled by back or an outside touch, and is
     * reused; a second call while it shows does nothing.
     */
    private void showLoadingDialog() {
        if (loadingDialog == null) {
            loadingDialog = new WaitDialog(this);
            loadingDialog.setCancelable(false);
            loadingDialog.setCanceledOnTouchOutside(false);
        }
        if (loadingDialog.isShowing()) return;
        loadingDialog.show();
    }

    /**
     * Clearing the stored stop class before finishing keeps the next start from treating this
     * close as an unexpected stop to recover from.
     */
    private void exitActivity() {
        AppPreferences.clearUncaughtExceptionClass(this, true);
        finish();
    }

    /**
     * A stored token ends the check. Otherwise a state that needs login shows the message dialog;
     * any other state starts the login screen, but only when no URI is pending or its host is
     * "startup".
     */
    private void checkStartupAuth() {
        if (new TokenStore(getApplicationContext()).hasToken()) {
            return;
        }

        // The message dialog and the login screen exclude each other; only one of them runs.
        if (LoginState.needsLogin(this)) {
            LoginDialogUtil.showMessageDialog(this, null);
            return;
        }
        // Example: a pending URI with host "startup" still leads to login; one with any other host
        // defers login to that URI's own handling.
        if (pendingUri == null ||
                pendingUri.getHost().equals("startup")) {
            AppInitializer.startLoginActivity(this);
        }
    }

    /**
     * Safe to call when the dialog was never created or is already hidden; both cases return
     * without touching it.
     */
    private void hideLoadingDialog() {
        if (loadingDialog == null) {
            return;
        }
        if (!loadingDialog.isShowing()) {
            return;
        }
        loadingDialog.dismiss();
    }


    /**
     * Opens the size sheet for the page's column count. Each value change is saved and applied at
     * once; closing the sheet clears isDragging, sets paging for the current mode and syncs a
     * BOOKSHELF_STYLE change for the shelf.
     */
    private void showShelfDetailDialog(final ShelfDividerDecoration divider,
            int spanCount, final DragView adapter,
            final GridLayoutManager manager, final BookshelfAdapter4 mBookAdapter) {

        ScaleSeekDialog sizeSelector = new ScaleSeekDialog(this,
                getSupportFragmentManager(), sIsTablet);

        // The sheet's position comes from the column count, halved on tablets, so it matches the
        // sizes listed in BookshelfDisplaySize.
        sizeSelector.setPosition(BookshelfDisplaySize.fromCodeHalved(spanCount, sIsTablet));
        sizeSelector.setScaleListener(new ScaleSeekDialog.ScaleListener() {
            @Override
            public void onValueChanged(BookshelfDisplaySize position) {
                // The picked size code passes through limitColumnCount, so it is capped and
                // doubled on tablets like every other column count.
                int newSpanCount = limitColumnCount(BookshelfDisplaySize.toCode(position));

                // newSpanCount - 1 undoes the +1 that getPageIndex adds when the size is read
                // back.
                shelfRepository.halveStyleSize(newSpanCount - 1, shelfId, sIsTablet);
                setColumnCount(divider, newSpanCount, adapter, manager, mBookAdapter);
            }
        });

        // The sync is sent once, on close, rather than for each step of the slider.
        sizeSelector.setCloseListener(new ScaleSeekDialog.CloseListener() {
            @Override
            public void close() {
                isDragging = false;
                applyViewMode(mBookAdapter.getDisplayMode());
                BookshelfSyncController.ShelfChangeLog log = new BookshelfSyncController.ShelfChangeLog();
                log.after.put(BookshelfSyncController.ShelfKey.SHELF_ID, String.valueOf(shelfId));
                BookshelfSyncController sync = new BookshelfSyncController(BookshelfViewPagerActivity.this,
                        BookshelfSyncController.BookshelfScreen.BOOKSHELF_DETAIL_STYLE_DIALOG,
                        BookshelfSyncController.BookshelfAction.BOOKSHELF_STYLE, null,
                        log);
                sync.syncShelf();
            }
        });
        sizeSelector.showSheet();
    }
    /**
     * startAsTop sets this true unless the intent asks to exit the app; onNewIntent then skips all
     * its handling, so such intents only bring the existing activity forward.
     */
    public static final String IGNORE_ON_NEW_INTENT = "jp.galnorex.kreader.android.bookshelf.BookshelfViewPagerActivity.IgnoreOnNewIntent";
    /**
     * Holds the Class of a screen to start on top of the shelf; startShowActivity removes it and
     * starts that class with the intent's other extras.
     */
    private static final String INTENT_SHOW_ACTIVITY = "jp.galnorex.kreader.android.bookshelf.BookshelfViewPagerActivity.ShowActivity";
    /**
     * When true, startAsTop first reloads subscription entries behind a wait dialog and only then
     * starts the shelf.
     */
    private static final String INTENT_KSP_CONFIRM = "jp.galnorex.kreader.android.bookshelf.BookshelfViewPagerActivity.KsubscriptionConfirm";
    /**
     * Its presence stops startAsTop from setting IGNORE_ON_NEW_INTENT; a true value makes
     * onNewIntent finish the activity.
     */
    public static final String EXIT_APPLICATION = "jp.galnorex.kreader.android.bookshelf.BookshelfViewPagerActivity.ExitApplication";

    /**
     * Set when the shelf is brought up from elsewhere (openShelf, openBookshelfList) or when a
     * requested screen was started on top of it.
     */
    private static boolean fromShelfLaunch;
    /**
     * startAsTop sets it true when a screen is to be shown on top and false otherwise. In
     * applyViewMode's NORMAL branch, true makes the page save its order and rebuild, and
     * saveBookOrder clears it again.
     */
    public static boolean restoringFromBackground;
    private boolean isLoading;
    /**
     * Read only through isInitialized(), which also requires the login-needed state.
     */
    private boolean isInitialized = true;
    /**
     * Set after showItemOptions opened a book; the next onDownloadAddList refreshes the page once
     * and clears it.
     */
    private boolean hasPendingSync = false;
    private View.OnClickListener selectionClickListener = new SelectionActionClickListener(this);

    /**
     * The shelf can be shown only after the auto-sync setting has a stored state and no first run
     * after a version up is pending; loadBookFlow takes the version-up route otherwise.
     */
    private boolean canShowShelf() {
        if (!AppPreferences.isAutoSyncBookshelfSetState(getApplicationContext())) {
            return false;
        }
        if (firstRunPending) {
            return false;
        }
        return true;
    }

    /**
     * Opens the sort sheet with the shelf's last manual order time and current mode. Choosing a
     * mode stores the new and previous mode, deletes the leading placeholder ranges, redraws the
     * page, rewrites the shelf's book id string in the new order and syncs BOOK_SORT.
     */
    private void showSortDialog(final BookshelfViewGroup root, final BookshelfAdapter4 adapter) {
        final Date changeDate;
        // A stored time of 0 means the shelf was never ordered by hand, and the sheet gets null
        // instead of a date.
        long changeTime = shelfRepository.getOrderChangeTime(shelfId);
        if (changeTime == 0) {
            changeDate = null;
        } else {
            changeDate = new Date(changeTime);
        }
        // The current mode becomes the previous mode on the next choice, so both are sent in the
        // sync log.
        final BookSortMode prevSortMode = shelfRepository.getOrder(shelfId);
        BookFilterDialog3 dialog = new BookFilterDialog3(this, getSupportFragmentManager(), changeDate, prevSortMode);
        dialog.setFilterListener(new BookFilterDialog3.FilterListener() {
            @Override
            public void onFilterSelected(BookSortMode sortMode) {
                // The modes are stored as strings of their values, keyed by the shelf id string.
                autoOrderStore.updateShelfOrder(String.valueOf(sortMode.value), String.valueOf(prevSortMode.value), String.valueOf(shelfId));
                updateBookRanges();
                refreshBookshelfItems(shelfId, adapter, root);
                // saveBookIds runs after the redraw and rereads the books in the new mode's order,
                // so the stored id string matches what the page shows.
                saveBookIds(shelfId);
                BookshelfSyncController.ShelfChangeLog changeLog = new BookshelfSyncController.ShelfChangeLog();
                changeLog.after.put(BookshelfSyncController.ShelfKey.SHELF_ID, String.valueOf(shelfId));
                changeLog.after.put(BookshelfSyncController.ShelfKey.AUTO_ORDER, String.valueOf(sortMode.value));
                changeLog.after.put(BookshelfSyncController.ShelfKey.AUTO_ORDER_HISTORY, String.valueOf(prevSortMode.value));
                // The change log carries the new mode and the previous one as AUTO_ORDER_HISTORY.
                new BookshelfSyncController(BookshelfViewPagerActivity.this, BookshelfSyncController.BookshelfScreen.BOOKSHELF_DETAIL_SORT_DIALOG, BookshelfSyncController.BookshelfAction.BOOK_SORT, null, changeLog).syncShelfAndReload();
            }

            @Override
            public void close() {
                isDragging = false;
                applyViewMode(adapter.getDisplayMode());
            }
        });
        // The reset action shows a notice and then opens the privacy page; it does not change the
        // shelf's order.
        dialog.setResetListener(new BookFilterDialog3.ResetListener() {
            @Override
            public void onReset() {
                Notifier.show(getApplicationContext(), getText(2131755807), getClass().getName(), getText(2131755803));
                StoreLauncher.openPrivacyPage(BookshelfViewPagerActivity.this);
            }
        });
        dialog.showSheet();
    }

    /**
     * True when the list holds an EmptyBookInfo, the placeholder that marks an expanded series
     * (groupBooksBySeries, addPlaceholderItem).
     */
    private boolean hasTypedItem(List filteredList) {
        Iterator it = filteredList.iterator();
        while (it.hasNext()) {
            if (((BookInfoSource)it.next()) instanceof EmptyBookInfo) {
                return true;
            }
        }
        return false;
    }

    /**
     * CLEAR_TOP with SINGLE_TOP brings an existing instance forward and delivers the intent to
     * onNewIntent instead of creating a new one; NEW_TASK allows starting from a non-activity
     * context.
     */
    public static void startTopActivity(Class<?> activityClass, Context context, Intent intent) {
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startAsTop(activityClass, context, intent);
    }

    /**
     * Starts the screen that the ShowActivity extra names (startAsTop, startMyBookList,
     * startRestoration put it), handing on the intent's other extras.
     */
    private void startShowActivity(Intent intent) {
        Intent showIntent = new Intent(intent);
        showIntent.removeExtra(INTENT_SHOW_ACTIVITY);
        // The copy drops the flags meant for bringing up the shelf, so the requested screen starts
        // as a normal child of it.
        showIntent.setFlags(0);
        // The extra must hold a Class; startAsTop, restartWithBookUuid and startRestoration store
        // MyBookListActivity or the caller's class there.
        showIntent.setClass(this, (Class<?>) intent.getSerializableExtra(INTENT_SHOW_ACTIVITY));
        startActivity(showIntent);
    }

    /**
     * True only when login is needed and the field is still set; loadThumbnailUrls uses it to
     * decide whether to preload.
     */
    private boolean isInitialized() {
        return LoginState.needsLogin(this) && this.isInitialized;
    }

    /**
     * Aims the intent at this activity. With a screen class, it flags a restore from the
     * background and stores the class for startShowActivity; without one, the intent is marked to
     * be ignored by onNewIntent unless it asks to exit. A subscription confirm waits for
     * subscription entries before starting.
     */
    private static void startAsTop(Class<?> showActivityClass, Context context, Intent intent) {
        intent.setClass(context, BookshelfViewPagerActivity.class);
        // A null class is the usual case for plain navigation back to the shelf (openShelf,
        // showSubscriptionConfirm).
        if (showActivityClass != null) {
            restoringFromBackground = true;
            intent.putExtra(INTENT_SHOW_ACTIVITY, showActivityClass);
            if (KReaderLog.enabled) {
                KReaderLog.debug("startAsTop(" + showActivityClass + AppStrings.LOG_CALL_SUFFIX);
            }
        } else {
            restoringFromBackground = false;
            // Example: openShelf passes an empty intent, so IGNORE_ON_NEW_INTENT becomes true and
            // a running shelf receives nothing to act on; the shelf name reaches it through the
            // static fields.
            intent.putExtra(IGNORE_ON_NEW_INTENT, !intent.hasExtra(EXIT_APPLICATION));
        }
        // Only showSubscriptionConfirm sets this extra among the shown callers.
        boolean isSubscriptionConfirm = intent.getBooleanExtra(INTENT_KSP_CONFIRM, false);
        if (!isSubscriptionConfirm) {
            context.startActivity(intent);
            return;
        }
        // A dialog needs an activity window, so other contexts skip the wait dialog and only wait.
        final WaitDialog dialog = (context instanceof Activity) ? new WaitDialog(context) : null;
        if (dialog != null) {
            dialog.setCancelable(false);
            dialog.show();
        }
        // Both listener methods end the wait the same way: close the dialog and start the intent.
        SubscriptionUtil.loadEntries(context, new Handler(), new CourseStatusManager.StatusListener() {
            @Override
            public void onStatesUpdated(HashMap states) {
                if (dialog != null) {
                    dialog.dismiss();
                }
                context.startActivity(intent);
            }

            @Override
            public void onResultsUpdated(HashMap results) {
                if (dialog != null) {
                    dialog.dismiss();
                }
                context.startActivity(intent);
            }
        });
    }

    /**
     * Without a required login the rating update runs with ShelfRefreshListener; with one, the
     * reading points changed since the stored revision date are registered with
     * ShelfRefreshCallback. Both listeners receive the action type.
     */
    private void showPurchaseDialog(final ShelfLoadTask.ShelfAction type, Toast notification) {
        if (!LoginState.needsLogin(this)) {
            RatingUpdateTask.startUpdate(this, true, new ShelfRefreshListener(this, type));
            return;
        }
        String latestVersion = AppPreferences.getReadProgressRevisionDate(this);
        // The stored revision date limits the update to reading points newer than the last fetch.
        LastReadingPointUpdateTask.register(this, bookRepository, latestVersion, new ShelfRefreshCallback(this, type));
    }

    /**
     * Records the shelf to open in the static fields; when called from this activity itself
     * nothing is started, since it is already showing.
     */
    public static void openShelf(Context context, String shelfName) {
        fromShelfLaunch = true;
        currentShelfName = shelfName;
        // Within this activity the static fields alone carry the request.
        if (context instanceof BookshelfViewPagerActivity) {
            return;
        }
        startTopActivity((Class<?>)null, context, new Intent());
    }

    /**
     * Registers a one-shot observer on the download's finish data before starting the download, so
     * the result cannot arrive before anyone listens.
     */
    public static void showShelfDialog(String bookId, boolean isComplete, boolean isPurchased, FontStorageType storageType, BookDownloader.DownloadListener listener, Activity activity) {
        ProductInfo entry = new BookEntry2(bookId, isComplete, isPurchased, storageType);
        DownloadStatusObserver observer = new DownloadStatusObserver(listener);
        // The activity must be a LifecycleOwner; the observer is removed when the activity's
        // lifecycle ends or when DownloadStatusObserver removes itself after the first result.
        BookDownloadManager.onFinishLiveData(entry.getProductId()).observe((LifecycleOwner) activity, observer);
        BookDownloadManager.startDownloadTask(activity, entry);
    }

    /**
     * Starts BookshelfListActivity with the same flags startTopActivity uses. The intent is new,
     * so it has no exit or subscription extra: IGNORE_ON_NEW_INTENT is true and the screen starts
     * at once.
     */
    public static void openBookshelfList(final Context context, String shelfName) {
        final Intent intent = new Intent();
        fromShelfLaunch = true;
        currentShelfName = shelfName;
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.setClass(context, BookshelfListActivity.class);
        restoringFromBackground = false;
        // With a fresh intent hasExtra(EXIT_APPLICATION) is false, so the value put is true.
        intent.putExtra(IGNORE_ON_NEW_INTENT, !intent.hasExtra(EXIT_APPLICATION));

        boolean isSubscriptionConfirm = intent.getBooleanExtra(INTENT_KSP_CONFIRM, false);
        if (!isSubscriptionConfirm) {
            context.startActivity(intent);
            return;
        }

        final WaitDialog dialog = (context instanceof Activity) ? new WaitDialog(context) : null;
        if (dialog != null) {
            dialog.setCancelable(false);
            dialog.show();
        }

        SubscriptionUtil.loadEntries(context, new Handler(), new CourseStatusManager.StatusListener() {
            @Override
            public void onStatesUpdated(HashMap states) {
                if (dialog != null) {
                    dialog.dismiss();
                }
                context.startActivity(intent);
            }

            @Override
            public void onResultsUpdated(HashMap results) {
                if (dialog != null) {
                    dialog.dismiss();
                }
                context.startActivity(intent);
            }
        });
    }

    /**
     * Posts two runnables to the UI thread in order: the listener's RunnableTask, then
     * BookshelfRunnable with the book's version, high-speed flag, completion flag and source. The
     * book must be a BookRecord for the cast to hold.
     */
    private static void showBookOnUi(Activity activity, final BookDownloader.DownloadListener listener, BookInfoSource book) {
        activity.runOnUiThread(new RunnableTask(listener));
        activity.runOnUiThread(new BookshelfRunnable(book.getVersion(), ((BookRecord) book).isHispeedMode(), book.isCompleted(), book.getEpubSource(activity), listener, activity));
    }

    /**
     * Offline, a toast ends it. Online, a confirm dialog runs; confirming shows two notices, opens
     * the purchase options, and when they finish opens the book and sets hasPendingSync for one
     * later refresh.
     */
    private void showItemOptions(final BookInfoSource item) {
        hideLoadingDialog();
        if (!NetworkUtils.isNetworkAvailable(this)) {
            Toast.makeText(this, 2131755648, Toast.LENGTH_SHORT).show();
            return;
        }

        // The dialog's flag comes from canHandleAction for the book; the callback runs only if the
        // user confirms.
        NetworkUtils.ActionCallback onConfirm = new NetworkUtils.ActionCallback() {
            @Override
            public void onAction() {
                Notifier.show(BookshelfViewPagerActivity.this, BookshelfViewPagerActivity.this.getText(2131755813), getClass().getName(), BookshelfViewPagerActivity.this.getText(2131755797));
                Notifier.show(BookshelfViewPagerActivity.this, BookshelfViewPagerActivity.this.getText(2131755822), getClass().getName(), BookshelfViewPagerActivity.this.getText(2131755885));

                showPurchaseOptions(BookshelfViewPagerActivity.this, item, new KreaderBaseActivity.ActionCallback() {
                    @Override
                    public void onFinished() {
                        new BookOpener(BookshelfViewPagerActivity.this).openBookSimple(bookRepository, item, false);
                        // onDownloadAddList reads this flag, so the page refreshes once when the
                        // book's download is queued.
                        hasPendingSync = true;
                    }
                });
            }
        };

        // canHandleAction decides the dialog's flag; deleteBooks passes false for the same dialog.
        NetworkUtils.showConfirmDialog(this, canHandleAction(item), onConfirm);
    }

    /**
     * Reads the stored old version, using the default name when none is stored. A state that needs
     * login flags the first-login auto-sync dialog whatever the version; only after that does the
     * version compare decide on the reset.
     */
    private void checkAppVersion() {
        String versionName = AppPreferences.getOldVersionNumber(getApplicationContext());
        // A null or empty stored version is replaced by the default name before parsing, so
        // VersionNumber never sees an empty string.
        if (EpubTextUtils.isNullOrEmpty(versionName)) {
            versionName = AppStrings.DEFAULT_VERSION_NAME;
        }
        VersionNumber currentVersion = new VersionNumber(versionName);

        // Set before the version check, so it applies whether or not the reset below runs.
        if (LoginState.needsLogin(this)) {
            AppPreferences.setAutoSyncFirstLoginDialog(getApplicationContext(), true);
        }

        // Settings are reset only when upgrading from a version older than 4.1.0.
        final VersionNumber thresholdVersion = new VersionNumber("4.1.0");
        if (currentVersion.compareTo(thresholdVersion) >= 0) {
            return;
        }
        // The comic viewer state returns to NORMAL along with the viewer settings reset below.
        AppPreferences.setComicViewerState(getApplicationContext(), BookFormat.NORMAL);
        getViewerSettings();
        ((ApplicationStatus) getApplicationContext()).resetViewerSettings();
    }

    /**
     * With no download record for the book's version, the book opens at once. Otherwise a download
     * task runs for that version and storage type; its results only show a toast, one for server
     * maintenance and another for every other code.
     */
    final void checkBookMaintenance(final BookInfoSource item, ProductInfo.ProductType type) {
        BookEntry download = BookDownloadManager.getBookDownload(item.getVersion());
        // No record means nothing to check, so handleBookOpen runs directly.
        if (download == null) {
            handleBookOpen(item);
            return;
        }
        // The task runs on the thread pool; onComplete is empty, so success gives no feedback
        // here.
        new BookDownloadTask(this, item.getVersion(),
                download.getStorageType(),
                new BookDownloadTask.ResultListener() {
                    @Override
                    public void onResult(ApiResultCode code) {
                        // SERVER_MAINTENANCE gets its own message; every other code shares one.
                        if (ApiResultCode.SERVER_MAINTENANCE == code) {
                            Toast.makeText(BookshelfViewPagerActivity.this, 2131756344, Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(BookshelfViewPagerActivity.this, 2131755607, Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onComplete() {
                    }
                }).executeOnThreadPool(new Void[0]);
    }

    /**
     * Shows the message dialog and closes it from a separate thread after about a second; an
     * interrupt only ends the wait early.
     */
    private void showTimedLoading() {
        final CustomDialog dialog = new CustomDialog.Builder(this)
                .setMessage(2131755533)
                .build();
        dialog.show();
        // The thread only sleeps and closes, so the caller returns at once while the dialog shows.
        new Thread() {
            @Override
            public void run() {
                try {
                    Thread.sleep(1000L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                dialog.dismiss();
            }
        }.start();
    }

    /**
     * Redraws only position 0, the page's head item that createPageView puts first; nothing
     * happens when the list has no adapter.
     */
    private void scrollToTop(ViewGroup root) {
        RecyclerView rv = (RecyclerView) root.findViewById(2131296820);
        RecyclerView.Adapter adapter = (BookshelfAdapter4) rv.getAdapter();
        if (adapter == null) {
            return;
        }
        // Only position 0 is redrawn; the list's scroll position is not changed.
        adapter.notifyItemChanged(0);
    }

    /**
     * Offline, a toast ends it. Online, the confirm dialog leads to a notice and then to
     * BookOpener's storage screen for the given books.
     */
    final void deleteBooks(final List books) {
        hideLoadingDialog();
        if (!NetworkUtils.isNetworkAvailable(this)) {
            Toast.makeText(this, 2131755648, Toast.LENGTH_SHORT).show();
            return;
        }
        NetworkUtils.ActionCallback onConfirm = new NetworkUtils.ActionCallback() {
            @Override
            public void onAction() {
                Notifier.show(BookshelfViewPagerActivity.this, BookshelfViewPagerActivity.this.getText(2131755815), getClass().getName(), BookshelfViewPagerActivity.this.getText(2131755838));
                // The books go to BookOpener's storage screen; no database row changes here.
                new BookOpener(BookshelfViewPagerActivity.this).showBookStorage(BookshelfViewPagerActivity.this, books);
            }
        };
        // false is passed where showItemOptions passes canHandleAction's result.
        NetworkUtils.showConfirmDialog(this, false, onConfirm);
    }

    /**
     * The version check of a shelf that can be shown, then the load of its books for the action.
     */
    private void checkAppVersionThenLoad(ShelfLoadTask.ShelfAction type) {
        checkAppVersion();
        showPurchaseDialog(type, null);
    }

    /**
     * The handler of the version-up task's toast (DownloadToastListener): the load goes on.
     */
    public static void showStatusToast(BookshelfViewPagerActivity activity, ShelfLoadTask.ShelfAction type, Toast toast) {
        activity.showPurchaseDialog(type, toast);
    }

    /**
     * Shows the shelf once ShelfLoadTask or the sync has stored its books for the action.
     */
    final void executeShelfAction(ShelfLoadTask.ShelfAction action, boolean synced) {
        hideLoadingDialog();
        // The page is redrawn before any follow-up dialog, so the sort sheet and the edit screen
        // open over the freshly loaded books.
        refreshView();
        // The header's sort button loads the shelf first (BOOKSHELF_DETAIL_SORT): then its sort dialog shows.
        BookshelfViewGroup page = getCurrentShelfView();
        if (action == ShelfLoadTask.ShelfAction.BOOKSHELF_DETAIL_SORT && page != null) {
            showSortDialog(page, (BookshelfAdapter4) ((RecyclerView) page.findViewById(R.id.shelf_recycler_view)).getAdapter());
        }
        // The header menu's "edit bookshelf" (BookshelfSetSelectionHandler) loads the shelf first: then its edit screen opens.
        if (action == ShelfLoadTask.ShelfAction.BOOKSHELF_SET) {
            openEditBookshelf();
        }
    }

    /**
     * Whether any book of the page is checked.
     */
    private boolean hasCheckedBooks(List<BookInfoSource> books) {
        return !flattenSelectable(books).isEmpty();
    }

    /**
     * Checks or unchecks every book of the page and redraws it.
     */
    final void setItemsChecked(boolean checked, List list, BookshelfAdapter4 adapter) {
        for (Object item : list) {
            ((BookInfoSource) item).setChecked(checked);
        }
        // The whole list is redrawn, since any row's check mark may have changed.
        adapter.notifyDataSetChanged();
    }

    /**
     * Unchecks the books of the page that is showing.
     */
    private void clearCheckedBooks() {
        BookshelfViewGroup shelfView = getCurrentShelfView();
        if (shelfView == null) {
            return;
        }
        BookshelfAdapter4 adapter = (BookshelfAdapter4) ((RecyclerView) shelfView.findViewById(R.id.shelf_recycler_view)).getAdapter();
        if (adapter != null) {
            setItemsChecked(false, adapter.getBooks(), adapter);
        }
    }

    /**
     * Before the shelf can be shown (canShowShelf false), the book list version-up task runs
     * serially, and its DownloadToastListener continues the load through showStatusToast;
     * afterwards the version check and load run directly.
     */
    final void loadBookFlow(ShelfLoadTask.ShelfAction type) {
        if (!canShowShelf()) {
            // The two true flags are passed to the task as given; serial execution keeps it from
            // overlapping other serial tasks.
            new BookListVersionUpTask(bookRepository, null, this, new DownloadToastListener(this, type), true, true).executeSerially(new Void[0]);
            return;
        }
        checkAppVersionThenLoad(type);
    }

    /**
     * The status bar height measured by setupToolbar the first time the app bar is visible; 0
     * means not yet measured.
     */
    int startIndex = 0;
    /**
     * The header's cover image, also passed as an icon view to updateShelfHeader.
     */
    ImageView coverView;

    /**
     * Set by prepareReturnToReading and startMyBookListWithFlags. checkAndOpenBook skips the
     * download dialog while it is set, and handleBookOpen passes it to startSync and clears it
     * once that call succeeds.
     */
    public static boolean recoverPending = false;
    /**
     * While true, the page's add button shows the locked dialog instead of opening the add-books
     * screen.
     */
    private static boolean sShelfLocked = false;
    /**
     * Set by onMultiWindowModeChanged; the next onConfigurationChanged after a pause reads and
     * clears it.
     */
    private boolean multiWindowMode = false;
    /**
     * Lists a shelf's books for refreshBookshelfItems; created in onCreate and rebuilt if null
     * when the configuration changes.
     */
    ShelfPlacement navigator;

    /**
     * Restarts this activity on top of its task with the extras that make it show
     * MyBookListActivity and continue the given book as a recovery; the book list's saved position
     * is cleared first.
     */
    private void restartWithBookUuid(Context ctx, String bookUuid) {
        Intent intent = new Intent();
        // Clearing the saved position makes the book list open from its start instead of where it
        // was left.
        BookListActivity.clearSavedPosition(ctx);
        intent.setClass(ctx, BookshelfViewPagerActivity.class);
        // The ShowActivity extra makes onCreate or onNewIntent start MyBookListActivity, handing
        // on the other four extras.
        intent.putExtra("jp.galnorex.kreader.android.bookshelf.BookshelfViewPagerActivity.ShowActivity",
                MyBookListActivity.class);
        intent.putExtra("ExitViewer", true);
        intent.putExtra("StartReadingBook", true);
        intent.putExtra("ContinuedBookUuid", bookUuid);
        intent.putExtra("RecoverProcess", true);
        intent.setFlags(
                Intent.FLAG_ACTIVITY_SINGLE_TOP
                        | Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        ctx.startActivity(intent);
    }

    /**
     * Shows a notice, then starts DeleteBooksTask on the thread pool; that task refreshes each
     * book from the server and redraws the page when done.
     */
    final void runBookTaskWithDialog(final List list) {
        Notifier.show(
                this,
                getText(2131755815),
                getClass().getName(),
                getText(2131755836)
        );
        // The task takes the list as given; its progress dialog shows before the background work
        // starts.
        new DeleteBooksTask(list).executeOnThreadPool(new Void[0]);
    }

    /**
     * Opens the book in the viewer by its own path (content check, expiry, then the viewer). A book
     * that cannot open has already shown why when startSync throws.
     */
    public static void openBookViewer(BookInfoSource book, BookshelfStore2 store, Activity activity, String title) {
        try {
            book.startSync(store, activity, false);
        } catch (EpubException e) {
            KReaderLog.debug("openBookViewer: " + title + " " + e.getMessage());
        }
    }

    /**
     * Refreshes the book's record first. Samples hide the wait dialog and open directly, except
     * purchased ones whose DRM unit exists on the device, which go through the loader callbacks.
     * Other books: an old, unlocked, unbookmarked book with network goes to recoverBalances; a
     * book without recovery restriction syncs and opens; a restricted one shows a dialog.
     */
    private void handleBookOpen(BookInfoSource book) {
        // The refresh reads the latest stored state, so the flags tested below are current.
        bookRepository.refreshBook(book);
        // The localized string passed below only names the call in log lines (openBookViewer's
        // title).
        if (book.isSample()) {
            hideLoadingDialog();
            final String localOriginalKey = getString(2131755416);
            if (book.isPurchased()) {
                // A purchased sample whose unit is present goes through the loader, the others
                // through openBookViewer.
                if (DrmUnitUtils.unitExists(this, book)) {
                    BookshelfLoaderCallbacks.start(getSupportLoaderManager(), this, bookRepository, book, localOriginalKey);
                } else {
                    openBookViewer(book, bookRepository, this, localOriginalKey);
                }
            } else {
                openBookViewer(book, bookRepository, this, localOriginalKey);
            }
        } else {
            // All four conditions must hold: not new, not locked, not bookmarked, and a network
            // connection.
            if (!book.isNew() && !book.isLocked() && !book.isBookmarked()
                    && NetworkUtils.isNetworkAvailable(getApplicationContext())) {
                hideLoadingDialog();
                recoverBalances(book, bookRepository, this);
                return;
            }
            // Unrestricted books open through startSync with recoverPending telling it whether
            // this open is a recovery.
            if (!book.isRecoveryRestricted()) {
                hideLoadingDialog();
                try {
                    Notifier.show(
                            this,
                            getText(2131755820),
                            getClass().getName(),
                            getText(2131755801)
                    );
                    book.startSync(bookRepository, this, recoverPending);
                    // Cleared only when startSync does not throw; after an EpubException the flag
                    // stays set for the next open.
                    recoverPending = false;
                } catch (EpubException e) {
                    // 同期を開始できなかった場合は何もしない
                }
                return;
            }
            // Restricted books only get the dialog; nothing opens.
            hideLoadingDialog();
            KreaderBaseActivity.showDialog(new AlertDialog.Builder(this)
                    .setTitle(2131755198)
                    .setMessage(2131755197)
                    .setPositiveButton(2131756185, null));
        }
    }

    /**
     * Same as startMyBookListWithFlags with startFresh false.
     */
    public static void startMyBookList(Context useContext, boolean showViewer, String bookCode, boolean previousBookDownload, boolean isRecovering) {
        startMyBookListWithFlags(useContext, showViewer, bookCode, previousBookDownload, isRecovering, false);
    }

    /**
     * The set transport screen's bookshelf sync (its import of the old bookshelf, after lockUi and
     * the network check): the shelves as the server keeps them rebuild the local layout
     * (BookshelfSyncTask2, with its wait dialog on that screen). Every result frees the busy flag
     * that lockUi set; a success has the shelves and the book list reloaded.
     */
    public static void importOldBookshelf(final Context context) {
        // The task writes through this database and shows its wait dialog on the set transport
        // screen's current activity.
        SQLiteDatabase db = DatabaseHelper.getInstance(context).getWritableDatabase();
        new BookshelfSyncTask2(BookshelfSetTransportActivity.currentActivity, db, new BookshelfSyncTask2.SyncResultListener() {
            private void finish(int messageId) {
                ((ApplicationStatus) context.getApplicationContext()).setEnabled(false);
                Toast.makeText(context, messageId, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onSuccess() {
                // A success asks for a shelf reload on the next focus and marks the book list for
                // a refresh before the toast.
                requestReload();
                MyBookListActivity.markRefreshNeeded();
                finish(R.string.message_book_sync_succeeded);
            }

            @Override
            public void onBookshelfNotFound() {
                finish(R.string.set_transport_not_found);
            }

            @Override
            public void onNetworkError() {
                finish(R.string.message_error_network);
            }

            @Override
            public void onLoginFailed() {
                finish(R.string.message_book_sync_failed);
            }

            @Override
            public void onUnexpectedError() {
                finish(R.string.message_book_sync_failed);
            }
        }).executeOnThreadPool(new Void[0]);
    }

    /** The viewer closed with nothing to reload: the shelf is shown as it was. */
    public static void markReturnFromViewer() {
        isReturnBackForAll = true;
    }

    /** The shelves are laid out again when the screen next gets the focus (onWindowFocusChanged). */
    public static void requestReload() {
        sReloadShelves = true;
    }

    /** As requestReload, for the book the viewer showed; refreshDetail also asks for its detail view. */
    public static void requestReload(String bookVersion, boolean refreshDetail) {
        bookVersionForGetBookList = bookVersion;
        refreshDetailView = refreshDetail;
        requestReload();
    }

    /**
     * Same as requestReload().
     */
    public static void refreshShelf() {
        requestReload();
    }

    /**
     * The book id is stored as bookVersionForGetBookList and the flag as refreshDetailView before
     * the reload is requested.
     */
    public static void notifyViewerClosed(String bookId, boolean refreshDetail) {
        requestReload(bookId, refreshDetail);
    }

    /**
     * The builder has a single negative button that only closes the dialog.
     */
    private void showLicenseErrorDialog() {
        createErrorDialogBuilder().show();
    }

    /**
     * Each call builds a new dialog, so repeated errors stack separate dialogs.
     */
    private AlertDialog.Builder createErrorDialogBuilder() {
        return new AlertDialog.Builder(this)
                .setTitle(2131755313)
                .setMessage(2131755312)
                .setNegativeButton(2131756185, null);
    }

    /**
     * ライセンスユニットを入れ替えて本を復元する
     */
    public static void recoverBalances(BookInfoSource targetBook, BookshelfStore2 store, Activity activity) {
        KReaderLog.debug("recovery bals : ライセンスユニットの入れ替えを行います");

        SyncCallback.DownloadSyncCallback callback = new SyncCallback.DownloadSyncCallback(activity, targetBook, store);
        // A new single-thread executor is created on each call, so the download is queued off the
        // calling thread (showBookOnUi posts it to the UI thread). Its result reaches SyncCallback.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> showBookOnUi(activity, callback, targetBook));
        executor.shutdown();
    }

    /**
     * Starts MyBookListActivity itself rather than this activity, with the ShowActivity extra
     * still set and the reading extras. The flags lack FLAG_ACTIVITY_NEW_TASK, so callerCtx has to
     * be an activity for startActivity to succeed.
     */
    public static void startMyBookListWithFlags(Context callerCtx, boolean showViewer, String bookCode, boolean downloadPrevious, boolean restoreNeeded, boolean startFresh) {
        // The static flag carries the recovery request to handleBookOpen and checkAndOpenBook.
        recoverPending = restoreNeeded;
        BookshelfViewPagerActivity.restoringFromBackground = true;
        Intent intent = new Intent();
        // The target is the book list directly, so this activity's onNewIntent is not involved.
        intent.setClass(callerCtx, MyBookListActivity.class);
        intent.putExtra("jp.galnorex.kreader.android.bookshelf.BookshelfViewPagerActivity.ShowActivity",
                MyBookListActivity.class);
        intent.putExtra("ExitViewer", true);
        intent.putExtra("StartReadingBook", showViewer);
        intent.putExtra("ContinuedBookUuid", bookCode);
        intent.putExtra("PreviousBookDownload", downloadPrevious);
        // CLEAR_TOP removes screens above an existing book list, and SINGLE_TOP reuses that list
        // instead of creating another.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The viewer's start key gets the same value as the recovery flag.
        intent.putExtra(PageViewActivity.hasStartKey, restoreNeeded);
        intent.putExtra("DirectStartReadingBook", startFresh);

        callerCtx.startActivity(intent);
    }


    /**
     * リカバリー処理を開始
     */
    public static void startRestoration(Context context) {
        // 本棚に戻るようにIntentを組み立て
        Intent intent = new Intent();
        // The Restoration extra rides along to MyBookListActivity through startShowActivity, which
        // keeps every extra except ShowActivity.
        intent.setClass(context, BookshelfViewPagerActivity.class);
        intent.putExtra("jp.galnorex.kreader.android.bookshelf.BookshelfViewPagerActivity.ShowActivity",
                MyBookListActivity.class);
        // Only the key's presence and value are set; MyBookListActivity reads it.
        intent.putExtra("Restoration", true);
        intent.setFlags(
                Intent.FLAG_ACTIVITY_SINGLE_TOP
                        | Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }

    /**
     * loadBookshelf's import chain continues through the finish listener given here.
     */
    private void startDownloadRequest(BookDownloadTask2.FinishListener listener) {
        new BookDownloadTask2(listener, this);
    }

    /**
     * ツールバーの位置に応じてスクロール位置を求めるか、ツールバーの表示を切り替える
     */
    private void setupToolbar(long currentShelfId, View rootView) {
        // Without the app bar view the page is treated as having no header to fade, and dimAlpha
        // is reset to opaque.
        View appBar = rootView.findViewById(2131297984);
        if (appBar == null) {
            dimAlpha = 255;
            return;
        }

        // The same view is looked up again for the visibility check.
        boolean appBarVisible = LayoutUtils.isViewVisible(this, rootView.findViewById(2131297984));

        if (appBarVisible) {
            // The status bar height and the distance between the two views are measured once;
            // startIndex above 0 marks them as done.
            if (startIndex <= 0) {
                this.startIndex = LayoutUtils.getStatusBarHeight(getApplicationContext());
                int[] statusLocation = new int[2];
                int[] appBarLocation = new int[2];
                rootView.findViewById(2131297984).getLocationInWindow(statusLocation);
                rootView.findViewById(2131296831).getLocationInWindow(appBarLocation);

                // pageCount holds the vertical distance in window coordinates between the two
                // measured views, and is used below when the computed offset is not positive.
                pageCount = appBarLocation[1] - statusLocation[1];
            }
            // With the app bar visible, the toolbar's children and background are removed and the
            // header icons switch to their app-bar versions.
            toolbar.removeAllViews();
            toolbar.setBackground(null);

            bookmarkView.setImageResource(2131230963);
            coverView.setImageResource(2131231013);

        } else {
            final int[] backgroundLoc = new int[2];
            rootView.findViewById(2131296831).getLocationInWindow(backgroundLoc);

            // Example: the measured view's top at 300 px, a toolbar minimum height of 56 and a
            // status bar of 24 give an offset of 220.
            int topOffset = backgroundLoc[1] - currentPosition - startIndex;

            // An offset of 0 or less falls back to the distance measured while the app bar was
            // visible.
            if (topOffset > 0) {
                this.scrollPosition = topOffset;
            } else {
                this.scrollPosition = pageCount;
            }
            // The hidden branch also recomputes the cover opacity target for the shelf.
            updateBrightness(currentShelfId, rootView);
        }
    }

    /**
     * 本棚編集画面を開く（本棚が存在しない場合は終了する）
     */
    private void openEditBookshelf() {
        // The shelf id selected in ApplicationStatus must still exist; otherwise the activity
        // finishes instead of opening the editor.
        Long timeStamp = ((ApplicationStatus) getApplication()).getTimestamp();
        boolean isExist = shelfRepository.exists(timeStamp);
        if (!isExist) {
            finish();
            return;
        }
        Intent editIntent = new Intent();
        editIntent.setClass(getApplicationContext(), EditBookshelfActivity.class);
        editIntent.putExtra("bookshelfId", String.valueOf(shelfId));
        // Request code 10001 is handled in onActivityResult: delete, cancel code 9999, or a full
        // page refresh.
        startActivityForResult(editIntent, 10001);
    }

    /**
     * A minimum app version check runs on the thread pool. Failure shows the update dialog;
     * success opens the book by one of three routes: purchase options when it is unavailable, a
     * direct open during a recovery, otherwise the download dialog check.
     */
    final void checkAndOpenBook(final BookInfoSource book) {
        new MinimumVersionCheckTask(this, new MinimumVersionCheckTask.ResultCallback() {
            @Override
            public void onFailure() {
                // A failed check stops here, so no book opens on an outdated app.
                MinimumVersionCheckTask.showUpdateDialog(BookshelfViewPagerActivity.this);
            }

            @Override
            public void onSuccess() {
                // isAvailable is tested first, so an unavailable book gets options even during a
                // recovery.
                if (!book.isAvailable(BookshelfViewPagerActivity.this)) {
                    showItemOptions(book);
                } else if (recoverPending) {
                    // A recovery skips the download dialog and opens the book directly.
                    handleBookOpen(book);
                } else {
                    // When the download dialog applies, openBook decides between the cleanup
                    // dialog, a download and a direct open.
                    if (EpubDownloadHelper.shouldShowDownloadDialog(BookshelfViewPagerActivity.this, book)) {
                        openBook(book);
                    } else {
                        handleBookOpen(book);
                    }
                }
            }
        }).executeOnThreadPool(new Void[0]);
    }

    /**
     * In NORMAL mode the page list is emptied except for its head item, the shelf's books are read
     * again through the navigator, grouped by series and put back after the head item. In every
     * mode the drag view padding, refresh state and paging are then reapplied.
     */
    private void refreshBookshelfItems(long shelfId, BookshelfAdapter4 adapter, BookshelfViewGroup parent) {
        final BookshelfItemView.DisplayMode NORMAL = BookshelfItemView.DisplayMode.NORMAL;

        // 通常モード以外では一覧を作り直さない
        final BookshelfItemView.DisplayMode adapterMode = adapter.getDisplayMode();
        if (NORMAL != adapterMode) {
            ((DragView) parent.findViewById(2131296355))
                    .setRecyclerViewPadding(NORMAL);

            updateRefreshState(parent, adapter);
            applyViewMode(adapter.getDisplayMode());
            return;
        }

        // Re-fetch book list and regroup
        List currentItems = adapter.getBooks();
        // The fresh list comes from the navigator, not from the adapter's current items.
        List freshBooks = navigator.listBooks(shelfId, bookRepository, shelfRepository);
        // clearBookItems keeps index 0 and any BookInfo entries, so the head item survives.
        clearBookItems(currentItems);

        // groupBooksBySeries consumes freshBooks: it returns a new list and leaves the input
        // empty.
        List groupedEntries = groupBooksBySeries(freshBooks, shelfId, parent);
        // Inserting at index 1 relies on the head item staying at index 0; on an empty list
        // addAll(1, ...) would throw IndexOutOfBoundsException.
        currentItems.addAll(1, groupedEntries);

        // A full redraw follows, since positions after the head item may all have changed.
        adapter.notifyDataSetChanged();
        ((DragView) parent.findViewById(2131296355))
                .setRecyclerViewPadding(NORMAL);

        updateRefreshState(parent, adapter);
        applyViewMode(adapter.getDisplayMode());
    }

    /**
     * Brings the shelf to the top with the subscription confirm extra: startAsTop loads the
     * subscription entries again before it starts the shelf.
     */
    public static void showSubscriptionConfirm(Context context) {
        Intent intent = new Intent();
        intent.putExtra(INTENT_KSP_CONFIRM, true);
        startTopActivity((Class<?>) null, context, intent);
    }

    /**
     * ストアを開く
     */
    public static void openStoreWithUuid(Context appCtx, String bookUUID, Boolean newStack) {
        showSubscriptionConfirm(appCtx);
        StoreLauncher.openStoreUrl(appCtx, bookUUID, newStack);
    }

    /** A page whose books were loaded again (LoadPagesTask): its empty view and mode follow them. */
    final void onShelfLoaded(BookshelfViewGroup group, BookshelfAdapter4 adapter) {
        updateRefreshState(group, adapter);
        applyViewMode(adapter.getDisplayMode());
    }

    /**
     * Walks from the end so removals do not shift entries not yet visited; index 0 is never
     * examined, and BookInfo entries anywhere are kept. Example: [BookInfo, a, BookInfo, b]
     * becomes [BookInfo, BookInfo].
     */
    final void clearBookItems(List items) {
        // An empty list gives -1 and a one-item list 0, so the loop body never runs for them.
        int i = items.size() - 1;
        // 先頭の要素は残す
        while (i > 0) {
            // Only non-BookInfo entries are removed.
            if (!(items.get(i) instanceof BookInfo)) {
                items.remove(i);
            }
            i--;
        }
    }

    /**
     * RecyclerViewの更新
     */
    private void updateRecyclerViews() {
        // Without a page, or with either adapter missing, only paging is reset for NORMAL.
        // Otherwise refresh follows the download state, the background and books are reloaded for
        // the shelf's skin, and the column count is applied again.
        BookshelfViewGroup currentView = getCurrentShelfView();
        if (currentView == null) {
            applyViewMode(BookshelfItemView.DisplayMode.NORMAL);
            return;
        }
        RecyclerView shelfRecycler = (RecyclerView) currentView.findViewById(2131296820);
        RecyclerView bgRecycler = (RecyclerView) currentView.findViewById(2131296821);
        ShelfBackgroundAdapter bgAdapter = (ShelfBackgroundAdapter) bgRecycler.getAdapter();
        BookshelfAdapter4 shelfAdapter = (BookshelfAdapter4) shelfRecycler.getAdapter();

        // The two adapter checks are separate, and either one missing ends the refresh the same
        // way.
        if (shelfAdapter == null) {
            applyViewMode(BookshelfItemView.DisplayMode.NORMAL);
            return;
        }
        if (bgAdapter == null) {
            applyViewMode(BookshelfItemView.DisplayMode.NORMAL);
            return;
        }
        SwipeRefreshLayout swipeLayout = (SwipeRefreshLayout) currentView.findViewById(2131297913);

        // ダウンロード中の本がある間は引っ張って更新を無効にする
        if (BookDownloadManager.getActiveAndQueued().isEmpty()) {
            swipeLayout.setEnabled(true);
        } else {
            swipeLayout.setEnabled(false);
        }
        // The current shelfId, not the page's own id, chooses the skin and the books.
        refreshGroupItems(bgAdapter,
                shelfId,
                shelfAdapter,
                shelfRepository.getNewSkinId(shelfId),
                currentView);

        // setupDragView applies the shelf's column count to the drag view, grid and board after
        // the reload.
        setupDragView(currentView, shelfRecycler, shelfAdapter);
    }

    /**
     * Set only within the sync flow; no method here reads it.
     */
    private static boolean shelfSyncPerformed;

    public static boolean isSelectionMode;

    private static boolean bookMoving;

    public static boolean isMoveBookToTop;

    /**
     * DAO for bookshelf_books rows: empty-book rows, counts per shelf, display order ranges and
     * the latest shelf of given uuids.
     */
    BookshelfDao bookCounter;

    // 本棚の並び順をDBに保存し、並び替えログを送信する
    private void saveBookOrder(List list, long shelfId) {
        // Every BookInfo entry is written with this fixed uuid as an empty-book row.
        String iReader = AppStrings.EMPTY_BOOK_UUID;
        // Old empty-book rows are deleted first, so re-inserting them below does not leave
        // duplicates.
        bookCounter.deleteEmptyBook(String.valueOf(shelfId));
        shelfRepository.updateOrderChangeTime(String.valueOf(System.currentTimeMillis()), String.valueOf(shelfId));
        // bookOrder starts at countShelfBooks(list) and each written row takes one less, so
        // display orders fall along the list. Example: three plain books and nothing else get 2, 1
        // and 0.
        int bookOrder = countShelfBooks(list);
        try {
            // All row writes and the stored id string commit together; an exception before
            // setTransactionSuccessful makes endTransaction roll everything back.
            database.beginTransaction();
            StringBuilder shelfIds = new StringBuilder("");
            // Both statements close at the end of the try block, before the id string is saved.
            try (SQLiteStatement iReaderEpubShelfBooks = database.compileStatement(" INSERT INTO bookshelf_books(_id, _uuid, _book_type, _empty_book_flag, _add_book_at, _display_order)  VALUES( ?, ?, ?, ?, ?, ? );");
                 SQLiteStatement iReaderEpusShelfBooksCmp = database.compileStatement(" UPDATE bookshelf_books SET _display_order = ?  WHERE _id = ? AND _uuid = ? ")) {

                for (final Object object : list) {
                    BookInfoSource item = (BookInfoSource) object;
                    // Drag placeholders and series placeholders exist only on screen, so they are
                    // never written.
                    if (item instanceof ShelfBook || item instanceof EmptyBookInfo) {
                        continue;
                    }
                    // order is the item's first index in the list and decides only whether a
                    // separator goes before its id.
                    int order = list.indexOf(item);
                    // BookInfo entries are inserted as new empty-book rows with the current time,
                    // the classified book type and the empty-book flag.
                    if (item instanceof BookInfo) {
                        iReaderEpubShelfBooks.bindLong(1, shelfId);
                        iReaderEpubShelfBooks.bindString(2, iReader);
                        iReaderEpubShelfBooks.bindString(3, bookCounter.classifyBook(item).code);
                        iReaderEpubShelfBooks.bindString(4, AppStrings.EMPTY_BOOK_FLAG);
                        iReaderEpubShelfBooks.bindLong(5, System.currentTimeMillis());
                        bookOrder--;
                        iReaderEpubShelfBooks.bindLong(6, bookOrder);
                        iReaderEpubShelfBooks.executeInsert();
                        // The first entry (order 0) gets no separator. Example: ids a then b give
                        // "a", the separator, then "b".
                        if (order != 0) {
                            shelfIds.append(AppStrings.ID_SEPARATOR);
                        }
                        shelfIds.append(iReader);
                    } else if (item instanceof BookshelfItem) {
                        // A group writes each member as its own row, in member order, each taking
                        // the next lower display order.
                        for (final Object child : ((BookshelfItem) item).getItems()) {
                            BookInfoSource bookInfo = (BookInfoSource) child;
                            bookOrder--;
                            iReaderEpusShelfBooksCmp.bindLong(1, bookOrder);
                            iReaderEpusShelfBooksCmp.bindLong(2, shelfId);
                            iReaderEpusShelfBooksCmp.bindString(3, bookInfo.getVersion());
                            iReaderEpusShelfBooksCmp.executeUpdateDelete();
                            // A member gets a separator unless it is the very first id written,
                            // checked both by the group's index and by the builder being empty.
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
            // The id string is saved inside the same transaction as the rows it describes.
            shelfRepository.updateBookIds(String.valueOf(shelfId), shelfIds.toString());
            database.setTransactionSuccessful();
        } finally {
            // endTransaction always runs, committing only after setTransactionSuccessful.
            database.endTransaction();
        }

        // These steps run after the commit, outside the transaction.
        bookRepository.removeAdultBooksFromShelf(this, shelfId);
        // Clearing the flag makes the next NORMAL applyViewMode take the plain redraw branch
        // instead of saving again.
        restoringFromBackground = false;

        // The manual order time written above is read back for the sync log.
        long manualOrderTime = shelfRepository.getOrderChangeTime(shelfId);
        BookshelfDao2.ShelfOrder autoO = shelfRepository.getOrderPair(shelfId);
        BookshelfSyncController.ShelfChangeLog shelfChangeLog = new BookshelfSyncController.ShelfChangeLog();
        shelfChangeLog.after.put(BookshelfSyncController.ShelfKey.SHELF_ID, String.valueOf(shelfId));
        shelfChangeLog.after.put(BookshelfSyncController.ShelfKey.AUTO_ORDER, String.valueOf(autoO.getOrder().value));
        shelfChangeLog.after.put(BookshelfSyncController.ShelfKey.AUTO_ORDER_HISTORY, String.valueOf(autoO.getOrderPrev().value));
        // The time goes out as an ISO-style timestamp with milliseconds and zone offset.
        shelfChangeLog.after.put(BookshelfSyncController.ShelfKey.MANUAL_ORDER_TIME, FormatUtils.formatEpoch(manualOrderTime, "yyyy-MM-dd'T'HH:mm:ss.SSSZZZZZ"));

        // The sync reports a manual sort for the shelf with its auto order pair and manual time.
        new BookshelfSyncController(this, BookshelfSyncController.BookshelfScreen.BOOKSHELF, BookshelfSyncController.BookshelfAction.BOOK_SORT_MANUAL, null, shelfChangeLog).syncShelf();
    }

    // 展開中のシリーズの次の行頭に空の要素を挿入する
    final int addPlaceholderItem(BookshelfItem bi, final int i, List list, final int gridSize) {
        // Example with 4 columns and a series at position 6: ((6 - 1) / 4 + 1) * 4 + 1 = 9, the
        // first cell of the next row, since rows start at position 1 after the head item.
        int insertIndex = ((i - 1) / gridSize + 1) * gridSize + 1;
        if (insertIndex < list.size()) {
            list.add(insertIndex, new EmptyBookInfo(bi));
        } else {
            list.add(new EmptyBookInfo(bi));
        }
        // The series is marked not ready; onShelfAction marks it ready again when the detail
        // closes.
        bi.setReady(false);
        // Returns the placeholder's index: the insert position, or the last index when it was
        // appended.
        return Math.min(insertIndex, list.size() - 1);
    }

    /**
     * EDIT turns refresh off, swaps the add button for the drag view, hides a footer item and
     * updates the drag count. NORMAL turns refresh on, unchecks every book, updates the header and
     * swaps the views back. In NORMAL, a restore from the background saves the order and rebuilds
     * the page; otherwise only a series shelf with an expanded series is rebuilt. The drag view's
     * padding follows the mode at the end.
     */
    final void applyViewMode(final BookshelfItemView.DisplayMode displayMode, final BookshelfViewGroup pagerView, final long shelfId, final BookshelfAdapter4 adapter, final RecyclerView recyclerView) {
        final List bookList = adapter.getBooks();
        final SwipeRefreshLayout swipeLayout = (SwipeRefreshLayout) pagerView.findViewById(2131297913);

        // The drag view shows the number of books, placeholders included, while editing.
        if (BookshelfItemView.DisplayMode.EDIT == displayMode) {
            swipeLayout.setEnabled(false);
            pagerView.findViewById(2131296349).setVisibility(View.GONE);
            pagerView.findViewById(2131296355).setVisibility(View.VISIBLE);
            this.footerView.findViewById(2131296441).setVisibility(View.GONE);
            final DragView EdithelpView = (DragView) pagerView.findViewById(2131296355);
            EdithelpView.setShelfBookCount(this.countShelfBooks(bookList));
        } else {
            // Leaving EDIT drops every check mark before the header is drawn.
            swipeLayout.setEnabled(true);
            // setItemsChecked redraws the whole list.
            this.setItemsChecked(false, bookList, adapter);

            this.updateShelfHeader(shelfId, adapter, this.titleView, this.subtitleView, this.countView, this.toolbar, this.backgroundDrawable, this.bookmarkView, this.coverView, recyclerView, bookList, pagerView);
            pagerView.findViewById(2131296349).setVisibility(View.VISIBLE);
            pagerView.findViewById(2131296355).setVisibility(View.GONE);
            this.footerView.findViewById(2131296441).setVisibility(View.VISIBLE);
            // The restore flag decides between a light rebuild and a full save-and-rebuild.
            if (!BookshelfViewPagerActivity.restoringFromBackground) {
                BookshelfDao2.GroupKind groupShelf = this.shelfRepository.getGroupKind(shelfId);
                final int lastItemOffset = pagerView.getShowingSeriesId();
                // -1 means no series is expanded; only an expanded series on a series shelf needs
                // regrouping.
                if (lastItemOffset != -1 && BookshelfDao2.GroupKind.SERIES == groupShelf) {
                    this.refreshBookshelfItems(shelfId, adapter, pagerView);
                }
            } else {
                // With the auto-assign setting on, eligible books are moved off this shelf before
                // its order is saved.
                if (AppPreferences.isKadokawaAutoAssignEnabled(this)) {
                    this.moveBooksToShelf(shelfId);
                }
                // The order is saved, the leading placeholder ranges are removed, and the page
                // rebuilds, in that order.
                this.saveBookOrder(bookList, shelfId);
                this.updateBookRanges();
                this.refreshBookshelfItems(shelfId, adapter, pagerView);
            }
        }
        ((DragView) pagerView.findViewById(2131296355)).setRecyclerViewPadding(displayMode);
    }

    /**
     * Rewrites the shelf's stored id string from its books in the shelf's current auto-order pair.
     * Example: versions a, b and c give "a", the separator, "b", the separator, "c".
     */
    private void saveBookIds(Long shelfId) {
        BookshelfDao2.ShelfOrder autoO = shelfRepository.getOrderPair(shelfId);
        // The order pair is the shelf's current and previous mode, so the string follows the same
        // order the shelf lists in.
        List bookList = bookRepository.listBooksOnShelf(shelfId, autoO.getOrder(), autoO.getOrderPrev());
        List shelfIds = new ArrayList<>();

        for (Object object : bookList) {
            BookInfoSource bookInfoSource = (BookInfoSource) object;
            shelfIds.add(bookInfoSource.getVersion());
        }

        // An empty shelf gives an empty string.
        String shelfIdList = EpubTextUtils.joinStrings((String[]) shelfIds.toArray(new String[0]), AppStrings.ID_SEPARATOR);
        shelfRepository.updateBookIds(String.valueOf(shelfId), shelfIdList);
    }

    // シリーズ表示の本棚では同じシリーズの本をひとつにまとめる
    final List groupBooksBySeries(List list, long shelfId, BookshelfViewGroup pageView) {
        // Only SERIES shelves are grouped; other kinds and empty lists come back as the same list,
        // untouched.
        BookshelfDao2.GroupKind shelfPattern = this.shelfRepository.getGroupKind(shelfId);
        // The returned list is the input list itself in that case, not a copy.
        if (BookshelfDao2.GroupKind.SERIES != shelfPattern || list.size() <= 0) {
            return list;
        }

        List result = new ArrayList<>();
        BookshelfItem bookshelfItem = null;
        // Each pass takes the first remaining book and gathers the others with the same default
        // id; single books stay as they are, larger sets become a BookshelfItem. removeAll then
        // drops the gathered books, so the input list ends empty. Example: A1 (id 5), B (id -1),
        // A2 (id 5) gives [group of A1 and A2, B].
        while (list.size() > 0) {
            List group = new ArrayList<>();
            BookInfoSource first = (BookInfoSource) list.get(0);
            group.add(first);
            for (Object object : list) {
                BookInfoSource next = (BookInfoSource) object;
                // The first book is skipped by version, so any other entry with the same version
                // is never added to its group.
                if (next.getVersion().equals(first.getVersion())) {
                    continue;
                }
                // A book joins only if it is not a ShelfBook, has a format and shares a default id
                // other than -1, so books without a series always stay single.
                if (!(next instanceof ShelfBook) && !EpubTextUtils.isNullOrEmpty(next.getFormat()) && next.getDefaultId().equals(first.getDefaultId()) && next.getDefaultId() != -1) {
                    group.add(next);
                }
            }

            // A set of one is kept as the plain book, so the page shows no one-book groups.
            if (group.size() <= 1) {
                result.add((BookInfoSource) group.get(0));
            } else {
                BookshelfItem b = new BookshelfItem(group);
                // The group takes the series' default id, which the expanded-series check below
                // compares.
                b.setPageNumber(((BookInfoSource) group.get(0)).getDefaultId());
                int last = pageView.getShowingSeriesId();
                // The group that matches the page's expanded series id is remembered for the
                // placeholder.
                if (last != -1 && last == b.getDefaultId()) {
                    bookshelfItem = b;
                }
                result.add(b);
            }
            // removeAll uses equals, so any entry equal to a gathered book is dropped with it.
            list.removeAll(group);
        }

        // 展開中のシリーズがあれば、その行の次に空の要素を入れる
        if (bookshelfItem != null) {
            int pageId = this.getPageIndex(shelfId);
            EmptyBookInfo emptyBook = new EmptyBookInfo(bookshelfItem);
            // Example with 4 columns and the expanded group at index 5 (this list has no head
            // item): (5 / 4 + 1) * 4 = 8, the start of the next row.
            int index = (result.indexOf(bookshelfItem) / pageId + 1) * pageId;
            if (index < result.size()) {
                result.add(index, emptyBook);
            } else {
                result.add(emptyBook);
            }
            // The expanded group stays marked not ready until onShelfAction collapses it.
            bookshelfItem.setReady(false);
        }
        return result;
    }

    /**
     * Returns true and switches the page back to NORMAL through sortByManualOrder when it is in
     * EDIT; returns false with no change otherwise, which lets the bookmark button close the
     * screen.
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
                // Leaving EDIT this way also saves the order when a restore is pending and syncs a
                // manual order when books were dragged.
                this.sortByManualOrder(shelfView, bookList, shelfAdapter);
                return true;
            }
        }
    }

    //本棚の段組数を変更
    private void setColumnCount(ShelfDividerDecoration shelfBoard, int shelfColumn, DragView dragView, GridLayoutManager gridLayoutManager, BookshelfAdapter4 adapter) {
        // Applies a column count everywhere it is kept: drag view, grid span (mapped for tablets),
        // board, adapter grid size, then redraw.
        dragView.setColumn(shelfColumn);
        // The span count is mapped while the other parts take the raw column count.
        gridLayoutManager.setSpanCount(this.mapSpanCount(shelfColumn));
        setupBoard(shelfBoard, shelfColumn, this.shelfRepository.getNewSkinId(this.shelfId));
        // The adapter learns the column count before the redraw, so placeholder rows are computed
        // with it.
        adapter.setGridSize(shelfColumn);
        adapter.refreshItems();
    }
	/**
	 * None of these three fields is read here.
	 */
	public static boolean sSelectionMode;
	private static boolean sRefreshPending;
    private boolean firstVisible = true;

    /**
     * ユーザー指定の選択削除（選択した本を本棚から外す）
     * 
     * @param selectedItemList ビューに選択されている表示対象
     */
    void removeBooksFromShelf(final List<BookInfoSource> selectedItemList) {
        // Removes the given books from the current shelf in one transaction: each book's
        // books_local row points to the shelf it should go to, or to MINUS_ONE with a display
        // order after the counted maximum, its bookshelf_books row for this shelf is deleted, and
        // its id leaves the stored id string.
        var sep = AppStrings.SEPARATOR;
        // Any exception inside, including the missing-row SQLException, reaches finally without
        // setTransactionSuccessful, so nothing is written.
        try {
            database.beginTransaction();
            String bookIdStr;
            // The cursor closes at the end of the block, after the id string has been read.
            try ( var bookIdCursor = database.rawQuery(
                    "SELECT _book_ids FROM bookshelves WHERE _id = ? ",
                    new String[] {String.valueOf(shelfId)}) ) {
                var count = bookIdCursor.getCount();
                // A shelf id without a bookshelves row throws inside the transaction.
                if (count == 0) {
                    throw new SQLException("not found bookshelves row");
                }
                bookIdCursor.moveToFirst();
                
                bookIdStr = bookIdCursor.getString(bookIdCursor.getColumnIndex("_book_ids"));
            }
			
            // A null or empty id string becomes "", which split turns into a list holding one
            // empty string.
            if (EpubTextUtils.isNullOrEmpty(bookIdStr)) {
            	bookIdStr = "";
            }
            
			// The stored string is split on SEPARATOR here, while ShelfChangeTask splits on
			// idDelimiter.
			var bookIdArray = bookIdStr.split(sep);
            List<String> bookIdList = new ArrayList<String>();
            Collections.addAll(bookIdList, bookIdArray);
			
			// The count query's first column is the starting point; books without a target shelf
			// are numbered after it, one each. Example: 10 with two such books gives 11 and 12.
			int maxDisplayOrder = -1;
			// The query gets no arguments, so the value covers all rows it counts.
			try ( var dispOrderCountCursor = database.rawQuery(BookDatabase.BOOKSHELF_COUNT_QUERY, null) ) {
				dispOrderCountCursor.moveToFirst();
				maxDisplayOrder = dispOrderCountCursor.getInt(0);
			}
            
            // Books are matched by their version string.
            List<String> targetIdList = new ArrayList<String>();
            for (BookInfoSource book : selectedItemList) {
                targetIdList.add(book.getVersion());
            }
            var targetIdArray = targetIdList.toArray(new String[0]);
            // The versions are joined as a quoted list for the DAO's lookup.
            var targetIdText = EpubTextUtils.joinQuoted(targetIdArray, sep);
            // Maps each book's version to the shelf id it should move to; a book missing from the
            // map is treated as unassigned.
            var bookidsJson = bookCounter.findLatestIdsByUuid(shelfId, targetIdText);
            
            // Three statements are compiled once and reused for every book; all close before the
            // id string is saved.
            try ( var bookshelfBookDeleteStatement = database.compileStatement(
                    " DELETE FROM bookshelf_books WHERE _uuid = ? AND _id = ? "
            		) ) {
            	try ( var buksLocalInsertStatement = database.compileStatement(
            			" UPDATE books_local SET _bookshelf_id = ? , _display_order = ?  WHERE _uuid = ? "
            			); 
					  var buksLocalUpdateStatement = database.compileStatement(
							  " UPDATE books_local SET _bookshelf_id = ?  WHERE _uuid = ? "
							  ); ) {
					// Each book gets its books_local update, its id removal and its row deletion
					// before the next one.
					for (BookInfoSource book : selectedItemList) {
						// 本棚から外す（更新）
						var id = book.getVersion();
						// 移動先があるかどうか
						long moveTo = BookshelfStore2.MINUS_ONE;
						// The cast relies on the map holding Long values for these keys.
						if (bookidsJson.containsKey(id)) {
							moveTo = (Long) bookidsJson.get(id);
						}
						if (moveTo == BookshelfStore2.MINUS_ONE) {
							// 移動先がないものは、表示順を末尾に振り直してbooks_localを更新（本棚IDとdisplay_order)
							maxDisplayOrder++;
							// Unassigned books also get a new display order; assigned books keep
							// theirs.
							buksLocalInsertStatement.bindLong(1, moveTo);
							buksLocalInsertStatement.bindLong(2, maxDisplayOrder);
							buksLocalInsertStatement.bindString(3, id);
							buksLocalInsertStatement.executeUpdateDelete();
						} else {
							// 移動先があるものは、books_localの本棚IDだけを更新する。
							buksLocalUpdateStatement.bindLong(1, moveTo);
							buksLocalUpdateStatement.bindString(2, id);
							buksLocalUpdateStatement.executeUpdateDelete();
						}
						// remove(Object) drops only the first equal id string.
						bookIdList.remove(id);
						// Deletes only this shelf's row for the book; rows on other shelves stay.
						bookshelfBookDeleteStatement.bindString(1, id);
						bookshelfBookDeleteStatement.bindLong(2, shelfId);
						bookshelfBookDeleteStatement.executeUpdateDelete();
					}
            	}
            }
            // The remaining ids are rejoined with the same separator they were split on.
            var sb = EpubTextUtils.joinStrings(bookIdList.toArray(new String[0]), sep);
            shelfRepository.updateBookIds(String.valueOf(shelfId), sb);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
        
        // After the commit the app is marked for a restart, a BOOK_DELETE sync is sent with the
        // same shelf id before and after, and a notice shows.
        var appStatus = (ApplicationStatus)this.getApplication();        
        appStatus.markRestartRequested();
        
        // Before and after hold the same shelf id, since the books leave this shelf and no other
        // shelf is named.
        var changedParam = new BookshelfSyncController.ShelfChangeLog();
        changedParam.before.put(BookshelfSyncController.ShelfKey.SHELF_ID, String.valueOf(this.shelfId));
        changedParam.after.put(BookshelfSyncController.ShelfKey.SHELF_ID, String.valueOf(this.shelfId));

        var controller = new BookshelfSyncController(this, 
                BookshelfSyncController.BookshelfScreen.BOOKSHELF,
                BookshelfSyncController.BookshelfAction.BOOK_DELETE,
                null,
                changedParam);
        // This runs after the transaction ended, so the sync sees the committed rows.
        controller.syncShelfAndReload();
        
        CharSequence toastText = this.getText(R.string.info_book_deleted);
        Notifier.show(this, toastText, this.getClass().getName(), this.getText(R.string.ok));
    }

    /**
     * 可視範囲にあるShelfBookの位置をアダプタに渡します。
     */
    /**
     * Keeps the page's order after a drag and redraws the drag placeholders on screen.
     */
    private void saveShelfOrder(GridLayoutManager layoutManager, List<BookInfoSource> books, BookshelfAdapter4 adapter, long shelfId) {
        // The order is saved before the redraw, so the rows redrawn afterwards show the saved
        // state.
        saveBookOrder(books, shelfId);
        // Only drag placeholders in view are redrawn, not the whole list.
        notifyVisibleItems(layoutManager, books, adapter, shelfId);
    }

    /**
     * Redraws the ShelfBook entries from the first visible position to one row past the last
     * visible one, and stops at the end of the list. Example: first 3, last 10 and 4 columns cover
     * positions 3 to 13.
     */
    private void notifyVisibleItems(GridLayoutManager layoutManager, List<BookInfoSource> bookList, BookshelfAdapter4 adapter, long shelfId) {
        var first = layoutManager.findFirstVisibleItemPosition();
        var last = layoutManager.findLastVisibleItemPosition();
        // The bound adds the column count to the last visible position, so one row below the
        // visible area is included.
        for (var pos = first; pos < getPageIndex(shelfId) + last; pos++) {
            if (pos >= bookList.size()) {
                return;
            }
            var book = bookList.get(pos);
            // Only drag placeholders are redrawn; other items keep their views.
            if (book instanceof ShelfBook) {
                adapter.notifyItemChanged(pos);
			}
        }        
    }

    /**
     * Applies the current shelf's column count (from this.shelfId) to the given page's drag view,
     * grid, board and adapter; without a decoration or a layout manager nothing changes.
     */
    private void setupDragView(BookshelfViewGroup root, final RecyclerView bookshelf, final BookshelfAdapter4 adapter) {
        // The column count comes from the current shelf id, not from an id stored in the page.
        final int currentPosition = getPageIndex(this.shelfId);
        final DragView dragView = (DragView)root.findViewById(R.id.bookshelf_view_pager_activity_id_0063);

        final GridLayoutManager layoutManager = (GridLayoutManager) bookshelf.getLayoutManager();
        final ShelfDividerDecoration lineDecoration = root.getBookshelfItemDecoration();
        // A page built by createPageView always has a decoration, so this guard matters only for
        // other views.
        if (lineDecoration == null) {
        	return;
        }
        if (layoutManager == null) {
        	return;
        }
		// The board is sized for the column count before setColumnCount applies it to the other
		// parts.
		lineDecoration.calculateSizes(this, currentPosition);
		setColumnCount(lineDecoration, currentPosition, dragView, layoutManager, adapter);
    }
    
    /**
     * For each shelf with empty-book rows, finds the display order range of the run of SKIP_UUID
     * books at the head of its list and deletes that range. Example: two leading SKIP_UUID books
     * with revisions 7 and 6, then a real book, pass min 7 and max 6; a shelf whose first book is
     * real passes -1 and -1.
     */
    private void updateBookRanges() {
    	// Only shelves that still have empty-book rows are visited.
    	List<Long> idList = bookCounter.getEmptyBookIds();
    	for(Long id: idList) {
    		int min = -1, max = -1; 
    		// The books come in the order the DAO returns them; only the leading run counts.
    		var bookList = bookRepository.getBookshelfBooks(id);
    		// 先頭から続くSKIP_UUIDの本について、表示順の範囲を求める
    		for (BookInfoSource book : bookList) {
				var bookId = book.getVersion();
				if (AppStrings.SKIP_UUID.equals(bookId)==false) {
					break;
				}
				// min is the first value of the run and max the last, so they follow list order,
				// not numeric order.
				if (min == -1) {
					min = book.getRevision();
				}
				max = book.getRevision();
    		}
    		// Every visited shelf gets this call, even when no SKIP_UUID book led its list.
    		bookCounter.deleteDisplayOrderRange(id, min, max);
    	}
    }
 
    /**
     * 本が現在のログイン状態で開けるかどうかを返します。
     * 
     * @param book 対象の本
     * @return 開ける場合はtrue
     */
    private boolean isBookOpenable(BookInfoSource book) {
    	
    	// A null book is never openable. Under the first login-only state checked, volume 2 is
    	// refused; under the second, volume 1; any other combination is openable.
    	if (book == null) return false;
    	// 種別1・3とそれ以外で同じ判定を行う
        if (book.getPageTotal() == 1 || book.getPageTotal() == 3) {
            // Both states are tested in turn, so a book can be refused by either.
            if (LoginState.isBwLoginOnly(this)) {
                int volume = book.getVolume();
                if (volume == 2) {
                	return false;
                }
            }
            if (LoginState.isNicoLoginOnly(this)) {
                int volume = book.getVolume();
                if (volume == 1) {
                	return false;
                }
            }
        } else {
            if (LoginState.isBwLoginOnly(this)) {
                int volume = book.getVolume();
                if (volume == 2) {
                	return false;
                }
            }
            if (LoginState.isNicoLoginOnly(this)) {
                int volume = book.getVolume();
                if (volume == 1) {
                	return false;
                }
            }
        }
        return true;
    }
    /**
     * The ordered shelf ids; the pager adapter is built over this list, and refreshBooks replaces
     * its contents and rebuilds the pager only when the ids change.
     */
    private List shelfIds = new ArrayList<>();
    /**
     * None of these four DAO fields are read in this class; db is the same database object as
     * database, assigned in onCreate.
     */
    BookshelfDao bookshelfDao;
    BookshelfDao2 bookshelfDao2;
    BookshelfDao bookshelfBooksDao;
    /**
     * moveBooksToShelf and loadBookshelf use this name for the database.
     */
    SQLiteDatabase db;
    /**
     * Not read in this class.
     */
    int currentPage;
    private boolean mB;

    /**
     * Moves the shelf's books that have a valid status code out of shelf vid in one transaction:
     * each one's books_local row points to its latest other shelf, or to MINUS_ONE with a new
     * display order after the counted maximum; its row on vid is deleted, and saveBookIds(vid)
     * rewrites the shelf's id string before the commit.
     */
    private void moveBooksToShelf(long vid) {
        ArrayList<BookInfoSource> moveables = new ArrayList();
        List<BookInfoSource> books = bookRepository.getBookshelfBooks2(vid);
        int idx;
        // saveBookIds runs inside this transaction, so the id string and the row changes commit or
        // roll back together.
        db.beginTransaction();
        try {
            // 本棚移動可能な書籍だけ選択する
            for (BookInfoSource book : books) {
                // Books whose description is not a valid status code are left on the shelf.
                boolean isValidStatus = StatusCodes.isValidCode(book.getDescription());
                if(!isValidStatus)
                    continue;
                String status = book.getDescription();
                if (status == null)
                    continue;
                moveables.add(book);
            }
            // The count's first column is the base for the new display orders; each unassigned
            // book takes the next number.
            try (Cursor cur = db.rawQuery(BookshelfDao.BOOKSHELF_COUNT_QUERY, null)) {
                cur.moveToFirst();
                idx = cur.getInt(0);
            }

            // 操作対象書籍のUUIDをリストアップ
            List<String> ids = new ArrayList<String>();
            for (BookInfoSource moveable : moveables) {
                ids.add(moveable.getVersion());
            }
            String[] bookIds = ids.toArray(new String[0]);

            // 移動先にすでに存在する書籍と移動書籍の関係を調べておく
            String joined = EpubTextUtils.joinQuoted(bookIds, AppStrings.SEPARATOR);
            // Each moved book's version maps to the shelf it should go to; books missing from the
            // map get MINUS_ONE.
            Map<String, Long> checksum = bookCounter.findLatestIdsByUuid(vid, joined);
            // The statements are compiled once and close before saveBookIds runs.
            try (SQLiteStatement delete_bookshelfBooks = db
                            .compileStatement(" DELETE FROM bookshelf_books WHERE _uuid = ? AND _id = ? ");
                 SQLiteStatement update_books_local = db
                            .compileStatement(" UPDATE books_local SET _bookshelf_id = ? , _display_order = ?  WHERE _uuid = ? "); // 本棚にはない本
                 SQLiteStatement update2_books_local = db
                            .compileStatement(" UPDATE books_local SET _bookshelf_id = ?  WHERE _uuid = ? ")) { // すでに本棚にある本
                for (BookInfoSource moveable : moveables) {
                    String uuid = moveable.getVersion();

                    long unassignedId = BookshelfStore2.MINUS_ONE;
                    long targetShelfId = unassignedId;
                    if (checksum.containsKey(uuid))
                        targetShelfId = checksum.get(uuid);
                    // Unassigned books get MINUS_ONE and a new display order; assigned ones only
                    // change shelf.
                    if (unassignedId == targetShelfId) {
                        ++idx;
                        update_books_local.bindLong(1, targetShelfId);
                        update_books_local.bindLong(2, idx);
                        update_books_local.bindString(3, uuid);
                        update_books_local.executeUpdateDelete();
                    } else {
                        update2_books_local.bindLong(1, targetShelfId);
                        update2_books_local.bindString(2, uuid);
                        update2_books_local.executeUpdateDelete();
                    }
                    // The row on the source shelf is removed for every moved book, assigned or
                    // not.
                    delete_bookshelfBooks.bindString(1, uuid);
                    delete_bookshelfBooks.bindLong(2, vid);
                    delete_bookshelfBooks.executeUpdateDelete();
                }
            }
            // The id string is rebuilt from what remains on the shelf, inside the transaction.
            saveBookIds(vid);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * The import task runs on the thread pool; when it finishes, the download request's finish
     * listener refreshes the page, preloads thumbnails, checks the version, runs migrations and
     * marks the activity as foreground, in that order. onCreate calls this only after a version
     * up.
     */
    private void loadBookshelf() {
        BookImportTask task = new BookImportTask(this, this.db, new BookImportTask.OnFinishListener() {
            @Override
            public void onFinish() {
                // The download request is created only after the import has finished, so it works
                // on the imported rows.
                BookshelfViewPagerActivity.this.startDownloadRequest(new BookDownloadTask2.FinishListener() {
                    @Override
                    public void onFinish() {
                        // The page redraws before the migrations, which then work on the imported
                        // shelves.
                        BookshelfViewPagerActivity.this.refreshView();
                        BookshelfViewPagerActivity.this.loadThumbnailUrls();
                        BookshelfViewPagerActivity.this.checkAppVersion();
                        BookshelfViewPagerActivity.this.runVersionMigrations();
                        // The foreground flag set false in onCreate's version-up branch is set
                        // back once the whole chain has run.
                        AppPreferences.setActivityForeground(BookshelfViewPagerActivity.this, Boolean.TRUE);
                    }
                });
            }
        });
        // The method returns at once; everything else happens in the callbacks.
        task.executeOnThreadPool(new Void[0]);
    }

    /**
     * With the skip-dialog setting on, a pending return from the finish-reading screen opens the
     * book at once, and otherwise a cleanup dialog asks first. With the comic viewer download
     * state on, the download helper starts a download. Otherwise the book opens directly.
     */
    void openBook(BookInfoSource book) {
        // Any dialog still showing is closed first, so the cleanup dialog is the only one on
        // screen.
        if(EpubDownloadHelper.isSkipDialogEnabled(this)) {
            KreaderBaseActivity.dismissCurrentDialog();
            // consumeReturnPending is read once; a true value opens the book without the dialog.
            if(FinishReadingActivity.consumeReturnPending()) {
                handleBookOpen(book);
            } else {
                // The dialog's content view comes from the download helper and holds the radio
                // group read below.
                View layout = EpubDownloadHelper.createCleanupDialogView(this);

                // 確認ダイアログ
                AlertDialog.Builder dialog = new AlertDialog.Builder(this);
                dialog.setView(layout);
                dialog.setPositiveButton(R.string.dialog_ok, null);    // Tap listener は後で設定する。 null を設定すると、ボタンを押したときに AlertDialog が dismiss されるようになる。
                dialog.setNegativeButton(R.string.dialog_cancel, null);
                // The dialog must be shown before getButton returns its buttons, so the listener
                // is attached after show.
                AlertDialog dialogInstance = dialog.create();
                dialogInstance.show();

                // Replacing the positive button's listener keeps the dialog from closing by
                // itself; CleanupDialogListener's onClick handles the rest.
                dialogInstance.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new EpubDownloadHelper.CleanupDialogListener(this, dialogInstance,
                        book, bookRepository) {
                    @Override
                    public void onClick(View v) {
                        final RadioGroup method = (RadioGroup) dialogInstance.findViewById(R.id.download_select_radio_group);
                        final int checked = method.getCheckedRadioButtonId();
                        // The close choice opens the book before the helper's own handling runs.
                        if (checked == R.id.close_btn) {
                            BookshelfViewPagerActivity.this.handleBookOpen(book);
                        }
                        super.onClick(v);
                    }
                });
            }
        } else if (AppPreferences.isComicViewerDownloadState(this)) {
            // The download helper is given the book DAO so it can record the download.
            EpubDownloadHelper.startDownload(this, book, bookRepository);
        } else {
            // With neither setting on, the book opens without a dialog or download.
            handleBookOpen(book);
        }
    }

    // ビューページャーを生成する
    private void setupPager(int position, int size) {
        // The old pager is removed first, so at most one pager sits in the layout.
        ViewGroup mainView = findViewById(R.id.book_shelf_view);
        if (pager != null) {
            mainView.removeView(pager);
        }
        // A new pager and adapter are made each time; pages are created again through
        // createPageView.
        pager = new NonSwipeViewPager(this);
        // The adapter is given the shelfIds list object itself, not a copy.
        BookPagerAdapter mAdapter = new BookPagerAdapter(this, shelfIds);
        pager.setAdapter(mAdapter);

        // 両方向にスクロールできるよう、アダプタ中央付近の同じ位置から始める
        int middle = mAdapter.getCount() / 2 / size;
        // Example: if the adapter reported 1000 pages with 4 shelves and position 2, middle = 1000
        // / 2 / 4 = 125 and the pager starts at 502, which onPageSelected maps back to shelf index
        // 2.
        pager.setCurrentItem(middle * size + position);
        // The listener is added after the first item is set, so setCurrentItem here does not go
        // through onPageSelected.
        pager.addOnPageChangeListener(this);

        RelativeLayout.LayoutParams layoutParam = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        // Index 0 puts the pager under the layout's other children, which stay on top.
        mainView.addView(pager, 0, layoutParam);
    }

    // アプリバージョンに対応する処理を行う
    private void runVersionMigrations() {
        // Without a stored old version, the current version name is used, so none of the
        // migrations below apply on that start.
        VersionNumber previousVersion = new VersionNumber(ThemeUtils.getVersionName(
                this.getApplicationContext()));
        String oldVersion = AppPreferences.getOldVersionNumber(
                this.getApplicationContext());
        // A stored old version replaces the current one as the base for comparison.
        if (!EpubTextUtils.isEmpty(oldVersion)) {
            previousVersion = new VersionNumber(
                    AppPreferences.getOldVersionNumber(this.getApplicationContext()));
        }
        // The old version is cleared at once, so these migrations run once per upgrade.
        AppPreferences.setOldVersionNumber(this.getApplicationContext(), null);
        // 4.2.1 未満からの移行処理
        if (previousVersion.compareTo(new VersionNumber("4.2.1")) < 0) {
            // Below 4.2.1, uuids are migrated and empty entries removed.
            new BookshelfDao2(db).migrateUuids(this);
            new BookshelfManager(this, db).removeEmpty();
        }
        // 4.2.2 未満からの移行処理
        if (previousVersion.compareTo(new VersionNumber("4.2.2")) < 0) {
            // Below 4.2.2, the retry flag is set before registration, so a registration that never
            // completes stays marked for a retry.
            AppPreferences.setReceiveInfoMessageRetryState(getApplicationContext(), true);
            DeviceTokenRegistrar registrar = new DeviceTokenRegistrar(this);
            registrar.showProgress();
            // Success turns info messages on and the retry off; an error turns them off and keeps
            // the retry on.
            registrar.register(true, new DeviceTokenRegistrar.RegistrationCallback() {
                @Override
                public void onError(ApiResultCode result) {
                    registrar.dismissProgress();
                    AppPreferences.setReceiveInfoMessageState(getApplicationContext(), false);
                    AppPreferences.setReceiveInfoMessageRetryState(getApplicationContext(), true);
                }

                @Override
                public void onComplete() {
                    registrar.dismissProgress();
                    AppPreferences.setReceiveInfoMessageState(getApplicationContext(), true);
                    AppPreferences.setReceiveInfoMessageRetryState(getApplicationContext(), false);
                }
            });
        }
        previousVersion.compareTo(new VersionNumber(AppStrings.CHECK_VERSION));

        // 該当する場合は通知ダイアログを出し、以降の移行処理は行わない
        if (BookStorage.hasBookFile(this.getApplicationContext(), null)) {
            BookStorage.createNoticeDialog(this,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            checkFontDownload();
                        }
                    }).show();
            // Returning here skips the 5.0.0, 5.1.0 and 6.0.0 steps for this upgrade, and the old
            // version has already been cleared.
            return;
        }
        //HACK 5.0.0用移行処理
        if(previousVersion.compareTo(new VersionNumber("5.0.0")) < 0) {
            // Below 5.0.0, a stored token means the first login-only state and a sync; otherwise a
            // stored member id means logged out and no member id means the initial state.
            TokenStore st = new TokenStore(this);
            if (st.hasToken()) {
                AppPreferences.setLoginStatus(this, AppPreferences.LoginStatus.BW_LOGIN_ONLY);
                syncAndOpen(null);
            } else if (AppPreferences.getMemberId(this) != -1)
                AppPreferences.setLoginStatus(this, AppPreferences.LoginStatus.LOGOUT);
            else
                AppPreferences.setLoginStatus(this, AppPreferences.LoginStatus.INITIAL);
        }
        //HACK 5.1.0用設定移行処理
        if(previousVersion.compareTo(new VersionNumber("5.1.0")) < 0) {
            new ViewerSettingsMigrator(this).migrate();
        }

        // Below 6.0.0, the auto-assign setting is turned off when auto sync has a stored state,
        // and the session cookie is copied when login is needed.
        if(previousVersion.compareTo(new VersionNumber("6.0.0")) < 0){
            // Only the auto-assign setting changes in this step; the auto-sync setting itself
            // stays.
            if(AppPreferences.isAutoSyncBookshelfSetState(this))
                AppPreferences.setKadokawaAutoAssignEnabled(this, false);
            if(LoginState.needsLogin(this)) {
                // Only cookies stored for the authorize URL plus COOKIE_PATH are read.
                String cookies = CookieManager.getInstance().getCookie(this.getString(R.string.authorize_url) + AppStrings.COOKIE_PATH);
                KReaderLog.warn("cookies loaded");
                String jsessionid = null;
                if(!EpubTextUtils.isEmpty(cookies)) {
                    // Example: "a=1; JSESSIONID=xyz" splits into "a=1" and " JSESSIONID=xyz"; the
                    // second key trims to JSESSIONID and yields "xyz". When the key appears twice,
                    // the later value wins.
                    String[] tmp = cookies.split(";");
                    for (int i = 0, size = tmp.length; i < size; i++) {
                        String[] tmp2 = tmp[i].split("=", 2);
                        String key = tmp2[0];
                        // Keys are trimmed because the parts after the first follow a space;
                        // values are kept as they are.
                        if (key.trim().equals("JSESSIONID")) {
                            jsessionid = tmp2[1];
                            KReaderLog.warn("JSESSIONID found");
                        }
                    }
                }
                // The session value is stored only when one was found.
                if (!TextUtils.isEmpty(jsessionid)) {
                    AppPreferences.setInternalStoreSessionCookie(this, jsessionid);
                }
            }
        }
        // The normal path ends with the font check, as the notice dialog's path does.
        checkFontDownload();
    }

    /** True when both lists hold the same shelf ids in the same order. */
    private static boolean sameIds(List ids, List<Long> latest) {
        // List.equals compares element by element, so the same ids in another order count as a
        // change and rebuild the pager.
        return ids.equals(latest);
    }

    /** The shelf board of a page: its column count is the shelf's, as the page's adapter has it. */
    private ShelfDividerDecoration createItemDecoration(List<BookInfoSource> books, long shelfId) {
        return new ShelfDividerDecoration(this, getPageIndex(shelfId), books);
    }

    /**
     * Reloads the ordered shelf ids and rebuilds the pager only when they changed, starting at the
     * current shelf's index; equal lists leave the pager and its pages alone.
     */
    private void refreshBooks() {
        List<Long> latest = loadShelfIds();
        // Unchanged ids keep the existing pages, and their scroll positions, as they are.
        if (sameIds(shelfIds, latest))
            return;
        shelfIds.clear();
        shelfIds.addAll(latest);
        // indexOf uses the boxed shelf id; a shelf id missing from the list gives -1.
        setupPager(shelfIds.indexOf(Long.valueOf(this.shelfId)), shelfIds.size());

    }
    /**
     * True while the thumbnail preload runs in the background; loadThumbnailUrls does not start a
     * second one meanwhile.
     */
    private boolean inTransition;
    /**
     * The first visible item's top offset and position, recorded on scroll while detailShowing is
     * true; onShelfAction scrolls back to them when a series closes.
     */
    private int scrollOffset;
    private int firstVisiblePosition;
    /**
     * The book dialog from showBookInfoDialog; its dismiss listener sets this back to null.
     */
    private AlertDialog confirmDialog;
    /**
     * Cleared by loadThumbnailUrls when the preload starts with isInitialized() true.
     */
    private boolean initialLoad = true;
    /**
     * Set true again when a series detail closes (onShelfAction); while true the scroll listener
     * records the position.
     */
    boolean detailShowing = true;

    /**
     * Leaves EDIT: the page returns to NORMAL, applyViewMode may save and rebuild it, the column
     * count is applied again and paging follows. If a drag moved books, the shelf's order is
     * synced as HAND with the previous mode and the manual order time.
     */
    private void sortByManualOrder(BookshelfViewGroup shelfView, RecyclerView recyclerView, BookshelfAdapter4 adapter) {
        adapter.setDisplayMode(DisplayMode.NORMAL);
        // applyViewMode runs after the mode is set, so its NORMAL branch applies.
        applyViewMode(DisplayMode.NORMAL, shelfView, this.shelfId, adapter, recyclerView);
        this.setupDragView(shelfView, recyclerView, adapter);
        adapter.notifyDataSetChanged();
        this.applyViewMode(adapter.getDisplayMode());
        // autoSortDisabled stays true after this sync; later exits from EDIT sync HAND again.
        if(autoSortDisabled) {
            ShelfChangeLog changeLog = new ShelfChangeLog();
            BookSortMode previousOrder = this.shelfRepository.getOrder(this.shelfId);
            long orderChangeTime = this.shelfRepository.getOrderChangeTime(this.shelfId);
            changeLog.after.put(ShelfKey.SHELF_ID, String.valueOf(this.shelfId));
            // HAND is reported as the new auto order, with the stored mode kept as its history.
            changeLog.after.put(ShelfKey.AUTO_ORDER, String.valueOf(BookSortMode.HAND.value));
            changeLog.after.put(ShelfKey.AUTO_ORDER_HISTORY, String.valueOf(previousOrder.value));
            changeLog.after.put(ShelfKey.MANUAL_ORDER_TIME, FormatUtils.formatEpoch(orderChangeTime, "yyyy-MM-dd\'T\'HH:mm:ss.SSSZZZZZ"));
            (new BookshelfSyncController(this, BookshelfScreen.BOOKSHELF, BookshelfAction.BOOK_SORT_MANUAL, null, changeLog)).syncShelfAndReload();
        }

    }

    /**
     * Every book-level update in this class ends in a redraw of the current page; the id does not
     * narrow what is redrawn.
     */
    private void refreshBook(String bookId) {
        // The whole current page reloads, so the change shows whatever its position.
        this.updateRecyclerViews();
    }

    /**
     * Runs only when the book count exceeds the cached image count and no preload is running. In
     * the background, it pages through thumbnail URLs and preloads images while the network and a
     * login token stay available, waiting up to 15 seconds between pages.
     */
    private void loadThumbnailUrls() {
        int bookCount = this.bookRepository.count();
        int cachedCount = BookImageCache.getCacheCount(this);
        // With at least as many cached images as books, nothing is loaded.
        if(bookCount <= cachedCount) {
            return;
        }
        // inTransition is read on the calling thread and set inside the background task, so two
        // calls in quick succession can both pass this check.
        if(!this.inTransition) {
            (new AsyncTaskWrapper<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void ... params) {
                    // The preload runs when ImageLoader is off or isInitialized() is true;
                    // otherwise the task returns at once.
                    if(!ImageLoader.enabled || BookshelfViewPagerActivity.this.isInitialized()) {
                        if(BookshelfViewPagerActivity.this.isInitialized()) {
                            BookshelfViewPagerActivity.this.initialLoad = false;
                        }

                        // The flag is set on the background thread for the duration of the loop.
                        BookshelfViewPagerActivity.this.inTransition = true;
                        HashMap urlsByUuid = new HashMap();
                        // Example: 2500 books start at 2499 remaining; after one page 1499, after
                        // two 499, after three -501, which ends the loop, with offsets 0, 999 and
                        // 1998.
                        int remaining = BookshelfViewPagerActivity.this.bookRepository.count() - 1;
                        int offset = 0;

                        // Thumbnails are loaded page by page while the network and the login token are available
                        if(remaining > 0) {
                            // The loop needs both a connection and a stored token at the start of
                            // every page.
                            while(NetworkUtils.isNetworkAvailable(BookshelfViewPagerActivity.this) && (new TokenStore(BookshelfViewPagerActivity.this)).hasToken()) {
                                // Each page's cursor is closed in finally whatever happens while
                                // reading it.
                                Cursor cursor = BookshelfViewPagerActivity.this.bookRepository.getThumbnailPage(offset);

                                String[] uuids;
                                try {
                                    uuids = new String[cursor.getCount()];

                                    while(cursor.moveToNext()) {
                                        String thumbnailUrl = cursor.getString(cursor.getColumnIndex("_thumbnail_image_url"));
                                        String uuid = cursor.getString(cursor.getColumnIndex("_uuid"));
                                        urlsByUuid.put(uuid, thumbnailUrl);
                                        // The uuid goes to the array slot of its cursor row, so
                                        // the array keeps the page's order.
                                        uuids[cursor.getPosition()] = uuid;
                                    }
                                } catch (RuntimeException e) {
                                    if(KReaderLog.enabled) {
                                        KReaderLog.debug("failed to load image urls", e);
                                    }

                                    throw e;
                                } finally {
                                    // The cursor closes even when reading fails and the exception
                                    // is rethrown.
                                    cursor.close();
                                }

                                // A rectangle of -1 values is passed as the clip for every
                                // preloaded image.
                                Rect rect = new Rect(-1, -1, -1, -1);
                                BookImageCache.preloadImages(uuids, urlsByUuid, BookshelfViewPagerActivity.this.getApplicationContext(), rect);
                                // remaining drops by 1000 per page while the offset advances by
                                // 999.
                                remaining -= 1000;
                                offset += 999;
                                boolean offline = false;

                                // Waits up to 15 seconds before the next page, noting a lost connection or token
                                for(int second = 0; second < 15; ++second) {
                                    // Once the connection or token is gone, later seconds no
                                    // longer sleep, so the wait ends almost at once and the loop
                                    // stops.
                                    if(!NetworkUtils.isNetworkAvailable(BookshelfViewPagerActivity.this) || !(new TokenStore(BookshelfViewPagerActivity.this)).hasToken()) {
                                        offline = true;
                                    } else {
                                        try {
                                            Thread.sleep(1000L);
                                        } catch (InterruptedException e) {
                                        }
                                    }
                                }

                                // The loop ends after a lost connection or token, or when no books
                                // remain.
                                if(offline || remaining <= 0) {
                                    break;
                                }
                            }
                        }

                        // Reached only when the loop ends normally; a rethrown exception leaves
                        // the flag set.
                        BookshelfViewPagerActivity.this.inTransition = false;
                        return null;
                    } else {
                        return null;
                    }
                }
            }).executeOnThreadPool(new Void[0]);
        }
    }

    /**
     * Same effect as setBookListLoaded.
     */
    public static void markBookshelfReady() {
        bookListLoaded = true;
    }

    @Override
    public void onDownloadComplete(String bookId, BookEntry entry) {
        // While downloads are queued, only the book of the open dialog is handled
        if(BookDownloadManager.getQueuedBooks().size() != 0) {
            if(this.currentBook == null || !this.currentBook.getVersion().equals(bookId)) {
                return;
            }
        }

        // The book dialog is closed and its book forgotten only when the dialog is showing.
        if(this.confirmDialog != null && this.confirmDialog.isShowing()) {
            this.confirmDialog.dismiss();
            this.confirmDialog = null;
            this.currentBook = null;
        }

        // The page is redrawn for every completion that passes the queue check.
        this.refreshBook(bookId);
    }

    @Override
    public void onDownloadFailed(String bookId, BookEntry entry) {
        super.onDownloadFailed(bookId, entry);
        // Only the dialog for the same book closes; TextUtils.equals also handles a null version.
        if(this.currentBook != null && TextUtils.equals(this.currentBook.getVersion(), bookId)) {
            if(this.confirmDialog != null && this.confirmDialog.isShowing()) {
                this.confirmDialog.dismiss();
                this.confirmDialog = null;
                this.currentBook = null;
            }
        }

        this.refreshBook(bookId);
    }

    /**
     * Collapses an expanded series on the current page: hides an image while keeping its space,
     * marks not-ready groups ready and redraws them, scrolls back to the saved position when
     * needed, removes the placeholder and resets the detail fields. synchronized keeps two calls
     * from editing the list at once.
     */
    @Override
    public synchronized void onShelfAction() {
        // Without a current page nothing changes.
        BookshelfViewGroup shelfView = this.getCurrentShelfView();
        if(shelfView != null) {
            RecyclerView recyclerView = (RecyclerView)shelfView.findViewById(2131296820);
            BookshelfAdapter4 adapter = (BookshelfAdapter4)recyclerView.getAdapter();
            boolean changed = false;
            boolean foundEmpty = false;
            if(adapter != null) {
                List books = adapter.getBooks();
                // The image is looked up on the page; a page without it skips this step.
                ImageView imageView = (ImageView)shelfView.findViewById(2131296739);
                if(imageView != null) {
                    // INVISIBLE keeps the image's space in the layout.
                    imageView.setVisibility(View.INVISIBLE);
                }

                // Positions are collected first and redrawn after the loop, so no item is redrawn
                // while the list is still being walked.
                ArrayList changedPositions = new ArrayList();
                Iterator iterator = books.iterator();
                BookInfoSource emptyItem = null;

                // Marks unready items as ready; stops once the empty item is found and something changed
                while(iterator.hasNext()) {
                    BookInfoSource book = (BookInfoSource)iterator.next();
                    // The last EmptyBookInfo seen before the loop stops is the one removed below.
                    if(book instanceof EmptyBookInfo) {
                        emptyItem = book;
                        foundEmpty = true;
                    }

                    // Only groups can be not ready; marking one ready redraws it as collapsed.
                    if(book instanceof BookshelfItem) {
                        BookshelfItem item = (BookshelfItem)book;
                        if(!item.isReady()) {
                            // indexOf finds the first equal entry, which is this group.
                            int position = books.indexOf(book);
                            changedPositions.add(Integer.valueOf(position));
                            item.setReady(true);
                            changed = true;
                        }
                    }

                    // The walk stops once both a placeholder and a changed group were seen, so
                    // groups after that point keep their state.
                    if(foundEmpty && changed) {
                        break;
                    }
                }

                // Each changed position is redrawn on its own.
                Iterator positions = changedPositions.iterator();

                while(positions.hasNext()) {
                    adapter.notifyItemChanged((Integer)positions.next());
                }

                // The scroll is restored before the placeholder is removed, using the list as it
                // still was.
                if(emptyItem != null) {
                    GridLayoutManager layoutManager = (GridLayoutManager)recyclerView.getLayoutManager();
                    // The placeholder's index is taken before removal, so notifyItemRemoved gets
                    // the right position.
                    int emptyIndex = books.indexOf(emptyItem);
                    int visiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
                    // Example: placeholder at 9 and first fully visible item 12, or no fully
                    // visible item (-1): the list returns to the position and offset the scroll
                    // listener saved. With the first fully visible item at 5, nothing scrolls.
                    if(visiblePosition == -1 || visiblePosition >= emptyIndex) {
                        layoutManager.scrollToPositionWithOffset(this.firstVisiblePosition, this.scrollOffset);
                    }

                    // The placeholder is removed from the adapter's own list, then its removal is
                    // announced.
                    books.remove(emptyItem);
                    adapter.notifyItemRemoved(emptyIndex);
                }

                // The detail position and series id are then reset to -1.
                shelfView.findViewById(2131296457).setVisibility(View.GONE);
                // Setting detailShowing again lets the scroll listener record positions for the
                // next series.
                this.detailShowing = true;
                shelfView.setDetailBookPosition(-1);
                shelfView.setShowingSeriesId(-1);
            }

        }
    }

    /**
     * Returns the same ShelfPlacement that refreshBookshelfItems uses.
     */
    public ShelfPlacement getNavigator() {
        return this.navigator;
    }

    /**
     * A change in selection redraws the header, whose count and icons depend on it.
     */
    @Override
    public void onSelectionChanged() {
        this.refreshHeader();
    }

    /** A book of the group detail view changed its finished state: the shelf rows are redrawn. */
    @Override
    public void onItemsChanged() {
        // The whole current page reloads through updateRecyclerViews.
        this.refreshView();
    }

	/**
	 * Not read in this class.
	 */
	private static boolean sFlag;

	/** Returns the bookshelf IDs sorted by the saved order setting. */
	public List loadShelfIds() {
		// The returned list holds every shelf id, the current shelf included.
		List<Long> ids = new ArrayList<>();
		final String orderByColumn;
		final SharedPreferences prefs = getSharedPreferences("bookshelvesSetting", Activity.MODE_PRIVATE);
		final int order = prefs.getInt("_order", BookshelfSortOrder.CREATE_AT.getValue());
		// Codes 0 to 3 map to the same columns as in loadBookshelves; any other code passes an
		// empty column name.
		switch (order) {
			case 0:
				orderByColumn = "_name";
				break;
			case 1:
				orderByColumn = "_create_at";
				break;
			case 2:
				orderByColumn = "_last_add_book_at";
				break;
			case 3:
				orderByColumn = "_display_order";
				break;
			default:
				orderByColumn = "";
		}

		// Unlike loadBookshelves, no shelf is left out.
		BookshelfDao2.ShelfSummary[] summaries = shelfRepository.loadShelvesBy(orderByColumn);
		final int size = summaries.length;
		for (int i = 0; i < size; i++) {
			ids.add(summaries[i].id);
		}
		return ids;
	}

	@Override
	public void onDownloadCancelComplete(String uuid, BookEntry bookEntry) {
		// Any showing book dialog closes here, whatever book it shows, and currentBook keeps its
		// value.
		if (confirmDialog != null && confirmDialog.isShowing()) {
			confirmDialog.dismiss();
			confirmDialog = null;
		}
		// The page is redrawn even when no dialog was open.
		refreshBook(uuid);
	}

	/** Returns the currently displayed shelf ID. */
	public Long getShelfId() {
		return shelfId;
	}

	/** Returns the shelf ID as an int. */
	public int getShelfIdInt() {
		// The cast keeps the low 32 bits, so an id above Integer.MAX_VALUE comes back wrapped.
		return (int) shelfId;
	}

	@Override
	public void onDownloadAddList(String uuid) {
		// Refreshes once per pending sync: the flag set by showItemOptions is consumed by the
		// first add event.
		if (!hasPendingSync) {
			return;
		}
		updateRecyclerViews();
		hasPendingSync = false;
	}

	/**
	 * Returns the book database.
	 */
	protected BookDatabase getShelfSettings() {
		// The same book DAO serves as the menu model (createMenuModel) and as the cover check in
		// showBookInfoDialog.
		return bookRepository;
	}

	/**
	 * Updates the toolbar header for the current shelf.
	 */
	public void refreshHeader() {
		// Without a current page, or without its adapter, the header stays as it is.
		BookshelfViewGroup view = getCurrentShelfView();
		if (view == null) return;
		// The page's book list supplies the header's adapter, mode and selection.
		RecyclerView dy = view.findViewById(R.id.shelf_recycler_view);
		BookshelfAdapter4 adapter = (BookshelfAdapter4) dy.getAdapter();
		if (adapter == null) return;

		// The page's own views and list are passed, so the header reflects the current page.
		updateShelfHeader(
				shelfId,
				adapter,
				titleView,
				subtitleView,
				countView,
				toolbar,
				backgroundDrawable,
				bookmarkView,
				coverView,
				dy,
				adapter.getBooks(),
				view
		);
	}

	@Override
	public void onDownloadCompleteViewReservation(BookInfoSource book) {
		// The page redraws before the base class handles the reservation.
		refreshBook(book.getVersion());
		super.onDownloadCompleteViewReservation(book);
	}

	/**
	 * Redraws the header only for the current shelf. A cover record with displayFlag 0 gets an
	 * opaque header: the selection count outside NORMAL, the title and item count in NORMAL.
	 * Without such a cover, other modes show the count; NORMAL is transparent at the top of the
	 * list or while the warning frame is visible, and otherwise shows the title with the
	 * background and icons at dimAlpha.
	 */
	public void updateShelfHeader(long headerShelfId, BookshelfAdapter4 adapter, TextView title, TextView subtitle, TextView count, Toolbar toolbar, Drawable backgroundDrawable, ImageView cover, ImageView bookmark, RecyclerView recyclerView, List selectableItems, View frameLayout) {
		// A call for another page's shelf returns at once, so hidden pages cannot overwrite the
		// header.
		if (shelfId != headerShelfId) {
			return;
		}
		
		// The content layout is shown again here, after onPageScrollStateChanged hid it while
		// dragging.
		contentLayout.setVisibility(View.VISIBLE);
		// setupToolbar runs first, so scrollPosition and the brightness target are up to date
		// before the header is drawn.
		setupToolbar(headerShelfId, recyclerView);
		// The cover record decides which of the header styles below applies.
		CoverDao.CoverRecord coverRecord = coverDao.findByBookShelfId(String.valueOf(headerShelfId));
		// The selection count and the item count come from the same list but count differently:
		// selected books versus all books with groups expanded.
		List selectableBooks = flattenSelectable(selectableItems);
		int itemCount = countShelfItems(selectableItems);
		// Only a cover record whose displayFlag is 0 takes this opaque style.
		if (coverRecord != null && coverRecord.displayFlag == 0) {
			// Outside NORMAL the header shows only the count of selected books.
			if (BookshelfItemView.DisplayMode.NORMAL != adapter.getDisplayMode()) {
				toolbar.removeAllViews();
				int selectableCount = selectableBooks.size();
				// Exactly one selected book uses the singular string; zero and more use the
				// plural.
				if (selectableCount != 1) {
					count.setText(getString(R.string.SHELF_BOOK_COUNT, new Object[] { String.valueOf(selectableCount) }));
				} else
					count.setText(getString(R.string.SHELF_BOOK_COUNT_ONE, new Object[] { String.valueOf(selectableCount) }));
				title.setVisibility(View.GONE);
				subtitle.setVisibility(View.GONE);
				count.setVisibility(View.VISIBLE);
			} else {
				// The shelf name is read from the database each time, so a rename shows at once.
				String shelfName = shelfRepository.getName(headerShelfId);
				title.setText((CharSequence)shelfName);
				// Exactly one item uses the singular string.
				if (itemCount != 1) {
					subtitle.setText(getString(R.string.SHELF_IMAGE_ROWS, new Object[] { String.valueOf(itemCount) }));
				} else {
					subtitle.setText(getString(R.string.SHELF_IMAGE_ROW, new Object[] { String.valueOf(itemCount) }));
				}
				title.setVisibility(View.VISIBLE);
				subtitle.setVisibility(View.VISIBLE);
				count.setVisibility(View.GONE);
			}
			// The opaque style shows the header and the background at full strength.
			setHeaderAlpha(1.0f);
			backgroundDrawable.setAlpha(255);
			toolbar.setBackground(backgroundDrawable);
			toolbar.setBackgroundColor(ContextCompat.getColor(ThemeUtils.createThemedContext(getApplicationContext()), R.color.shelf_toolbar_background));
			// Icons follow the mode: the delete and close icons outside NORMAL, the edit icon in
			// NORMAL.
			if (BookshelfItemView.DisplayMode.NORMAL != adapter.getDisplayMode()) {
				cover.setImageResource(R.drawable.ic_shelf_header_book_delete);
				bookmark.setImageResource(R.drawable.icn_toggle_close_white);
				return;
			}

			cover.setImageResource(R.drawable.icn_edit_booksheleves);
			bookmark.setImageResource(R.drawable.icn_toggle_close_white);
			return;
		}

		// Without that cover, every mode other than NORMAL gets an opaque header with the
		// selection count.
		if (BookshelfItemView.DisplayMode.NORMAL != adapter.getDisplayMode()) {
			toolbar.removeAllViews();
			int selectableCount = selectableBooks.size();
			if (selectableCount != 1) {
				count.setText(getString(R.string.SHELF_BOOK_COUNT, new Object[] { String.valueOf(selectableCount) }));
			} else
				count.setText(getString(R.string.SHELF_BOOK_COUNT_ONE, new Object[] { String.valueOf(selectableCount) }));
			title.setVisibility(View.GONE);
			subtitle.setVisibility(View.GONE);
			count.setVisibility(View.VISIBLE);
			setHeaderAlpha(1.0f);
			backgroundDrawable.setAlpha(255);
			toolbar.setBackground(backgroundDrawable);
			cover.setImageResource(R.drawable.ic_shelf_header_book_delete);
			bookmark.setImageResource(R.drawable.icn_toggle_close_white);
			return;
		}

		// An offset of 0 means the list is at its top.
		int scrollOffset = recyclerView.computeVerticalScrollOffset();
		// At the top the header is transparent and the empty-state icons show.
		if (0 == scrollOffset) {
			toolbar.removeAllViews();
			setHeaderAlpha(0.0f);
			toolbar.setBackground(null);
			cover.setImageResource(R.drawable.icn_shelf_empty);
			bookmark.setImageResource(R.drawable.icn_shelf_empty_bookmark);
			return;
		}

		// A visible warning frame also makes the header transparent, and hides its three texts.
		View epubWarning = frameLayout.findViewById(R.id.epub_warning_frame);
		if ((epubWarning != null) && (LayoutUtils.isViewVisible(this, frameLayout.findViewById(R.id.epub_warning_frame)))) {
			toolbar.removeAllViews();
			setHeaderAlpha(0.0f);
			toolbar.setBackground(null);
			cover.setImageResource(R.drawable.icn_shelf_empty);
			bookmark.setImageResource(R.drawable.icn_shelf_empty_bookmark);
			title.setVisibility(View.GONE);
			subtitle.setVisibility(View.GONE);
			count.setVisibility(View.GONE);
			return;
		}

		// From here on the list has scrolled and no warning shows: the title, subtitle and
		// background appear at dimAlpha.
		String shelfName = shelfRepository.getName(headerShelfId);
		title.setText((CharSequence)shelfName);
		if (itemCount != 1) {
			subtitle.setText(getString(R.string.SHELF_IMAGE_ROWS, new Object[] { String.valueOf(itemCount) }));
		} else {
			subtitle.setText(getString(R.string.SHELF_IMAGE_ROW, new Object[] { String.valueOf(itemCount) }));
		}
		title.setVisibility(View.VISIBLE);
		subtitle.setVisibility(View.VISIBLE);
		count.setVisibility(View.GONE);
		// The same dimAlpha sets the background, the icons and the text alpha below.
		backgroundDrawable.setAlpha(this.dimAlpha);
		toolbar.setBackground(backgroundDrawable);
		// The alpha is read back from the drawable after setting it.
		int alpha = backgroundDrawable.getAlpha();
		// A fully transparent background also hides the texts and uses the empty-state icons.
		if (alpha == 0) {
			toolbar.removeAllViews();
			setHeaderAlpha(0.0f);
			cover.setImageResource(R.drawable.icn_shelf_empty);
			bookmark.setImageResource(R.drawable.icn_shelf_empty_bookmark);
			return;
		}

		// The cover icon shows delete when books are selected, edit otherwise.
		if (selectableBooks.size() > 0) {
			cover.setImageResource(R.drawable.ic_shelf_header_book_delete);
		} else {
			cover.setImageResource(R.drawable.icn_edit_booksheleves);
		}

		bookmark.setImageResource(R.drawable.icn_toggle_close_white);
		// Both icons share the background's alpha so the header fades as one.
		setImageAlpha(cover, dimAlpha);
		setImageAlpha(bookmark, dimAlpha);
		// Example: dimAlpha 128 gives 128/255 = 0.50196, which rounds half-up to 0.50, so
		// the header fades in two-decimal steps; 255 gives 1.00.
		setHeaderAlpha(BigDecimal.valueOf((float)dimAlpha / 255.0f).setScale(2, BigDecimal.ROUND_HALF_UP).floatValue());
	}

	/**
	 * Shows the download status dialog for a book, with buttons to open
	 * the book or go to the download status screen.
	 */
	protected void showBookInfoDialog(final BookInfoSource book) {
		// The book is remembered first, so download callbacks arriving while the dialog is open
		// can find it.
		currentBook = book;
		// Any older dialog is closed first, so only one book dialog exists.
		if (confirmDialog != null) {
			confirmDialog.dismiss();
		}
		confirmDialog = null;
		// The numeric style resource is passed to the builder as is.
		final AlertDialog.Builder builder = new AlertDialog.Builder(this, 2131821190);
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		View customLayout = inflater.inflate(R.layout.bookshelf_book_dialog, null, false);
		final TextView title = (TextView) customLayout.findViewById(R.id.dialog_book_title);//title
		// Samples and full books are tracked as different products, so the type must match the
		// queued download.
		ProductInfo.ProductType type = book.isSample() ? ProductInfo.ProductType.PRODUCT_SAMPLE_BOOK : ProductInfo.ProductType.PRODUCT_NORMAL_BOOK;
		// An active download shows its progress bar in the dialog; a queued one shows the waiting
		// title; otherwise the layout's own title stays.
		if (BookDownloadManager.isDownloadActive(book.getVersion(), type)) {
			title.setText(R.string.DLTITLE_PROGRESSING);
			LinearLayout layout = (LinearLayout) customLayout.findViewById(R.id.progress_frame);
			layout.addView(BookDownloadManager.getProgressBar(this, book.getVersion()), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		} else if (BookDownloadManager.isQueued(book.getVersion(), type)) {
			// A queued download gets no progress bar, only the waiting title.
			title.setText(R.string.WAITING_TITLE);
		}
		// The book DAO decides whether the cover row is shown at all.
		BookDatabase shelfSettings = getShelfSettings();

		// With a DAO, the cover image loads into a clip rectangle of the view's layout size;
		// without one, the cover row is hidden.
		if (shelfSettings != null) {
			ImageView cover = (ImageView) customLayout.findViewById(R.id.book_cover_image);//cover
			cover.setAdjustViewBounds(true);
			int viewWidth = cover.getLayoutParams().width;
			int viewHeight = cover.getLayoutParams().height;
			// The rectangle uses the layout params' width and height as given in the layout.
			Rect clipRect = new Rect(0, 0, viewWidth, viewHeight);
			// The cover loads from cache or the thumbnail URL by book version.
			BookImageCache.loadPermanentWithRect(book.getVersion(), book.getThumbnailUrl(), cover, this, null, clipRect, false);
			customLayout.findViewById(R.id.book_cover_layout).setVisibility(View.VISIBLE);
		} else {
			customLayout.findViewById(R.id.book_cover_layout).setVisibility(View.GONE);
		}
		builder.setView(customLayout);
		// The negative button opens the book through openBook's routes, then cancels the dialog.
		builder.setNegativeButton(getString(R.string.BOOKSHELF_PAGE), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				openBook(book);
				dialogInterface.cancel();
			}
		});
		// The neutral button closes the dialog and opens the download status screen, naming this
		// class as the caller.
		builder.setNeutralButton(getString(R.string.DLSTATUS_PAGE), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				dialogInterface.cancel();
				Intent intent = new Intent(getApplicationContext(), DownloadStatusActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				// setFlags replaces the flags added on the line before, so the result is exactly
				// CLEAR_TOP and NO_ANIMATION.
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
				intent.putExtra("callingClass", "BookshelfViewPagerActivity");
				startActivity(intent);
			}
		});

		// The field is cleared on any dismissal, so later download callbacks do not dismiss a
		// closed dialog.
		builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialogInterface) {
				// Only the field is cleared; currentBook stays set after a manual close.
				confirmDialog = null;
			}
		});

		// Back and outside touches close the dialog, which goes through the dismiss listener.
		builder.setCancelable(true);
		confirmDialog = builder.create();
		confirmDialog.show();
		// Buttons exist only after show, so the text colours are set last.
		confirmDialog.getButton(DialogInterface.BUTTON_NEUTRAL).setTextColor(getResources().getColor(
				R.color.navigation_bar_text));
		confirmDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(getResources().getColor(
				R.color.navigation_bar_text));
	}

	/**
	 * Returns the book DAO as the menu model, the same object getShelfSettings returns.
	 */
	@Override
	protected BookshelfStore2 createMenuModel() {
		return getShelfSettings();
	}

	/**
	 * Data readiness loads the shelf detail, which ends in executeShelfAction.
	 */
	@Override
	protected void onDataReady() {
		// The false second argument reports that no sync ran for this action.
		executeShelfAction(ShelfLoadTask.ShelfAction.BOOKSHELF_DETAIL, false);
	}

	/**
	 * The slide animation must be set right after finish to replace the default transition.
	 */
	@Override
	public void finish() {
		super.finish();
		// Slides the page out to the right as the screen closes.
		overridePendingTransition(R.anim.page_slide_left_in, R.anim.page_slide_right_out);
	}
	/**
	 * Set when a long press starts a drag and cleared when the drag ends; while set, the back key
	 * and the bookmark button do nothing.
	 */
	public static boolean editModeLocked = false;
    /**
     * Measured in onCreate; pads the add button and tells the drag view how much space the footer
     * takes.
     */
    private int footHeight;

    /**
     * Builds one shelf page: a book list starting with a single BookInfo head item, which the
     * decoration, adapter, drag callbacks and drag view all share. It wires pull-to-refresh,
     * drag-and-drop reordering, long-press drags, scroll syncing of the background list and
     * header, the drag view's placeholder logic, adapter actions, the background and the add
     * button. The page's loading is left to PageLoadAttachListener, added last.
     */
    @Override
    public View createPageView(long shelfId) {
        // Each page inflates its own layout, so its views are separate from other pages'.
        final BookshelfViewGroup group = (BookshelfViewGroup) LayoutInflater.from(this)
                .inflate(R.layout.activity_bookshelf_viewpager2, null);
        final RecyclerView recyclerView = (RecyclerView) group.findViewById(R.id.shelf_recycler_view);
        final RecyclerView chipRecyclerView = (RecyclerView) group.findViewById(R.id.bookshelf_view_pager_activity_id_0235);
        // -1 means no series is expanded on the new page.
        group.setShowingSeriesId(-1);
        final List<BookInfoSource> books = new ArrayList<BookInfoSource>();
        // The head item at index 0 is what refreshBookshelfItems and clearBookItems keep, and what
        // the span lookup gives the full width.
        books.add(new BookInfo());
        // The decoration holds the same list object that the adapter shows.
        final ShelfDividerDecoration decoration = createItemDecoration(books, shelfId);
        group.setBookshelfItemDecoration(decoration);
        group.setDetailBookPosition(-1);
        final DragView dragView = (DragView) group.findViewById(R.id.bookshelf_view_pager_activity_id_0063);
        dragView.setRecyclerView(recyclerView);
        // The footer height must already be measured, which onCreate does before any page is
        // built.
        dragView.setFootHeight(footHeight);
        dragView.setColumn(getPageIndex(shelfId));
        dragView.setShelfBookCount(countShelfBooks(books));
        // The grid's spans come from the shelf id given here.
        final GridLayoutManager layoutManager = createGridLayoutManager(shelfId);
        final BookshelfAdapter4 adapter = createAdapter(books, shelfId, layoutManager);
        final ShelfBackgroundAdapter chipAdapter = new ShelfBackgroundAdapter(this);
        final BookshelfSwipeRefreshLayout swipeRefreshLayout = (BookshelfSwipeRefreshLayout) group
                .findViewById(R.id.additional_book_list_activity_id_0679);
        // The refresh marks the activity busy before it starts, which locks paging and the
        // adapter's actions.
        swipeRefreshLayout.setOnStartPreRefreshListener(new BookshelfSwipeRefreshLayout.OnStartPreRefreshListener() {
                @Override
                public void onStartPreRefresh() {
                    // isBusy is activity-wide, so a refresh on one page also blocks actions on the
                    // others.
                    isBusy = true;
                    applyViewMode(adapter.getDisplayMode());
                }
        });
        // With downloads pending, the refresh ends at once: the indicator stops and the busy flag
        // clears.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {

                // With no download running or queued, the sync is restarted and the method returns before the refresh
                // indicator and isBusy are cleared.
                final boolean needsSync = BookDownloadManager.getActiveAndQueued().isEmpty();
                if (needsSync) {
                    // 一件もなければ同期処理をやり直す。
                    loadBookFlow(ShelfLoadTask.ShelfAction.BOOKSHELF_DETAIL);
                    return;
                }
                // Reached only when a download is running or queued.
                swipeRefreshLayout.setRefreshing(false);
                isBusy = false;
                applyViewMode(adapter.getDisplayMode());
            }
            
        });

        
        // One callback per page, sharing that page's list and adapter.
        final ItemTouchHelper.Callback callback = new ItemTouchHelper.Callback() {

            // Drags start only through startDrag in the long-press listener below, so its checks
            // decide which items can be dragged.
            @Override
            public boolean isLongPressDragEnabled() {
                return false;
            }

            /**
             * 本のViewHolder、および編集モード中のグループのViewHolderはドラッグ不可。
             * それ以外はGridLayoutManagerなら上下左右、そうでなければ上下にドラッグ可能。
             */
            @Override
            public int getMovementFlags(RecyclerView parent, RecyclerView.ViewHolder viewHolder) {
            	if (viewHolder instanceof BookshelfAdapter4.BookViewHolder) {
            		return ItemTouchHelper.Callback.makeMovementFlags(0, 0);
            	}
            	if (viewHolder instanceof BookshelfAdapter4.GroupViewHolder) {
                    if (BookshelfItemView.DisplayMode.EDIT == adapter.getDisplayMode()) {
                    	return ItemTouchHelper.Callback.makeMovementFlags(0, 0);
                    }
            	}
	            if (parent.getLayoutManager() instanceof GridLayoutManager ) {
	            	return ItemTouchHelper.Callback.makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT | ItemTouchHelper.DOWN, 0);
	            }else {
	            	return ItemTouchHelper.Callback.makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0);
	            }
            }

            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source,
                    RecyclerView.ViewHolder target) {
           	
                // The positions are read before anything changes in the list.
                int sourcePosition = source.getAdapterPosition();
                int targetPosition = target.getAdapterPosition();
                // Book view holders neither move nor serve as targets; returning false leaves the
                // list as it is.
                if (source instanceof BookshelfAdapter4.BookViewHolder) {
                	return false;
                }
                if (target instanceof BookshelfAdapter4.BookViewHolder) {
                	return false;
                }

                // Adjacent swaps shift every item between the two positions by one instead of
                // swapping the ends. For source 2 and target 5, the items at 3, 4 and 5 move down
                // to 2, 3 and 4, and the dragged item lands at 5. This keeps books in the same
                // order as adapter.notifyItemMoved.
                if (sourcePosition < targetPosition) {
                    for (int i = sourcePosition; i < targetPosition; i++) {
                        Collections.swap(books, i, i + 1);
                    }
                } else {
                    for (int i = sourcePosition; i > targetPosition; i--) {
                        Collections.swap(books, i, i - 1);
                    }
                }

                // The adapter is told about the move after the list is already in its new order.
                adapter.notifyItemMoved(sourcePosition, targetPosition);
                // A hand move marks the shelf's order as manual for the next sortByManualOrder.
                autoSortDisabled = true;
                return true;
            }

            // Runs when a drag ends: both edit flags clear, the order is saved and its
            // placeholders redrawn, the header updates and the adapter's static flag turns off.
            @Override
            public void clearView(RecyclerView parent, RecyclerView.ViewHolder viewHolder) {
                super.clearView(parent, viewHolder);
                // Clearing both flags lets the back key and the bookmark button act again.
                editModeActive = false;
                editModeLocked = false;
                // The order is saved as soon as the finger lifts, so the stored order matches the
                // screen.
                saveShelfOrder(layoutManager, books, adapter, shelfId);
                updateShelfHeader(shelfId, adapter, titleView, subtitleView, countView, toolbar,
                        backgroundDrawable, bookmarkView, coverView, recyclerView, books, group);
                // The static flag is shared by every page's adapter.
                BookshelfAdapter4.sEnabled = false;
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
            	// 不使用
            }

            // In NORMAL, picking up any item except a group enters edit mode at that position and
            // locks refresh; then, for any item in NORMAL, the header and drag view switch to edit
            // mode. In EDIT the visible range is redrawn for the held item.
            @Override
            public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
                super.onSelectedChanged(viewHolder, actionState);
                KReaderLog.verbose("onSelectedChanged start");
                // A null holder or the idle state means the drag or swipe has ended; nothing
                // changes then.
                if (viewHolder != null && actionState != ItemTouchHelper.ACTION_STATE_IDLE) {
                    // The NORMAL branch returns, so the EDIT branch below runs only when the page
                    // was already editing.
                    if (adapter.getDisplayMode() == BookshelfItemView.DisplayMode.NORMAL) {
                        // Groups do not start edit mode, but the header and drag view below still
                        // switch.
                        if (!(viewHolder instanceof BookshelfAdapter4.GroupViewHolder)) {
                            int targetPosition = viewHolder.getAdapterPosition();
                        	BookshelfAdapter4.sEnabled = true;
                            adapter.enterEditMode(targetPosition, viewHolder);
                            // ドラッグ中はプルリフレッシュを無効にする
                            swipeRefreshLayout.setEnabled(false);
                           	applyViewMode(adapter.getDisplayMode());
                        }
                        // The header is drawn after the mode change, so it shows the edit style.
                        updateShelfHeader(shelfId, adapter, titleView, subtitleView, countView, toolbar, backgroundDrawable,
                                bookmarkView, coverView, recyclerView, books, group);
                        group.findViewById(R.id.bookshelf_view_pager_activity_id_005d).setVisibility(android.view.View.GONE);
                        group.findViewById(R.id.bookshelf_view_pager_activity_id_0063).setVisibility(android.view.View.VISIBLE);
                        footerView.findViewById(R.id.add_item).setVisibility(android.view.View.GONE);
                        dragView.setRecyclerViewPadding(BookshelfItemView.DisplayMode.EDIT);
                        dragView.setShelfBookCount(countShelfBooks(books));
                        KReaderLog.verbose("onSelectedChanged end");
                        return;
                    }
                    // In EDIT only the visible range is redrawn around the held item.
                    if (adapter.getDisplayMode() == BookshelfItemView.DisplayMode.EDIT) {
                        int currentFirst = layoutManager.findFirstVisibleItemPosition(), currentLast = layoutManager.findLastVisibleItemPosition();
                        int targetPosition = viewHolder.getAdapterPosition();
                        // Only the visible positions are passed, so off-screen items are not
                        // rebound.
                        adapter.refreshRange(currentFirst, currentLast, targetPosition, viewHolder);
                    }
                }
                KReaderLog.verbose("onSelectedChanged end");
            }
        };
        // One helper per page, attached to that page's list only.
        final ItemTouchHelper itemTouchHelper = new ItemTouchHelper(callback);
        
        // The helper is attached before the adapter is set on the list.
        itemTouchHelper.attachToRecyclerView(recyclerView);
        // The adapter shares the page's list with the drag callbacks.
        recyclerView.setAdapter(adapter);
        dragView.setRecyclerViewPadding(BookshelfItemView.DisplayMode.NORMAL);
        // Up to 25 item views are kept off screen for reuse.
        recyclerView.setItemViewCacheSize(25);
        recyclerView.setDrawingCacheEnabled(true);
        recyclerView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);

        // Taps are left to the item views; only long presses are handled here.
        recyclerView.addOnItemTouchListener(new GestureRecyclerListener(recyclerView) {

            @Override
            public void onItemClick(RecyclerView.ViewHolder vh) {
            }

            // Long presses do nothing while a download is active or queued.
            @Override
            public void onItemLongClick(RecyclerView.ViewHolder vh) {
                KReaderLog.verbose("onLongClick start");
                // needsSync is true when no download is active or queued; only then may a drag
                // start.
                final boolean needsSync = BookDownloadManager.getActiveAndQueued().isEmpty();
                if (!needsSync) {
                    return;
                }
                // Outside an existing edit, only holders that are neither books nor groups can be
                // dragged.
                if (!editModeActive && !(vh instanceof BookshelfAdapter4.BookViewHolder)
                        && !(vh instanceof BookshelfAdapter4.GroupViewHolder)) {
                    boolean hasChanges = hasCheckedBooks(books);
                    if (hasChanges) {
                    	clearCheckedBooks();
                    }
                    // The lock is set before the drag starts and cleared when it ends (clearView
                    // or onRelease).
                    editModeLocked = true;
                    updateShelfHeader(shelfId, adapter, titleView, subtitleView, countView, toolbar, backgroundDrawable,
                            bookmarkView, coverView, recyclerView, books, group);
                	// This is the only way a drag starts, since long-press dragging is off in the
                	// callback.
                	itemTouchHelper.startDrag(vh);
                }
                KReaderLog.verbose("onLongClick end");
            }
            
        });
        // The decoration draws the shelf board under the same list.
        recyclerView.addItemDecoration(decoration);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);
        // Old scroll listeners are removed before the page's own is added.
        recyclerView.clearOnScrollListeners();
        // Each scroll moves the background list by the same amount, records the anchor while a
        // detail can open, sets the sticker and redraws the header.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView rv, int dx, int dy) {
                super.onScrolled(rv, dx, dy);
                // The background list scrolls by the same dx and dy, so the board stays behind the
                // books.
                chipRecyclerView.scrollBy(dx, dy);
                // The anchor is recorded only while detailShowing, so a series collapse can scroll
                // back to it.
                if (detailShowing) {
                    View v = layoutManager.getChildAt(0);
                    scrollOffset = v.getTop();
                    firstVisiblePosition = layoutManager.getPosition(v);
                }
                // ツールバーが表示されておらず、チェック済みの本がある時だけステッカーを表示する
                View toolbarView = group.findViewById(R.id.toolbar);
                // The toolbar check appears twice in the condition; either test being true hides
                // the sticker.
                if ( toolbarView == null
                        || LayoutUtils.isViewBelowStatusBar(BookshelfViewPagerActivity.this, R.id.toolbar)
                        || ! hasCheckedBooks(books)
                        || LayoutUtils.isViewBelowStatusBar(BookshelfViewPagerActivity.this, R.id.toolbar)) {
                    group.findViewById(R.id.total_book_information_sticker).setVisibility(View.INVISIBLE);
                } else {
                    group.findViewById(R.id.total_book_information_sticker).setVisibility(View.VISIBLE);
                }
                // The header is redrawn on every scroll event, which lets its alpha follow the
                // scroll.
                updateShelfHeader(shelfId, adapter, titleView, subtitleView, countView, toolbar, backgroundDrawable,
                        bookmarkView, coverView, rv, books, group);
            }
        });
        // Manages a placeholder ShelfBook that follows the finger over the grid: it is added where
        // the finger rests and removed when the finger leaves every cell.
        dragView.setClickListener(new DragView.DragListener() {
            // The placeholder; a checked one is the one in use, and onMove makes a new one after
            // onRelease unchecks it.
            ShelfBook dragBook = new ShelfBook();
            // -1 means no cell under the finger.
            int currentPosition = -1;
            // -2 differs from every real position and from -1, so the first move always counts as
            // new.
            int lastPosition = -2;

            // A tap on the drag area, without a move, changes nothing on the page.
            @Override
            public void onClick() {
            }

            // Starting the drag area marks edit as active, saves the current order and clears
            // check marks.
            @Override
            public void start() {
            	// The flag blocks the back key and the bookmark button until onRelease.
            	editModeActive = true;
            	// The order is saved before anything moves, so the starting order is stored.
            	saveShelfOrder(layoutManager, books, adapter, shelfId);
                boolean hasChanges = hasCheckedBooks(books);
                if (hasChanges) {
                	clearCheckedBooks();
                }
                updateShelfHeader(shelfId, adapter, titleView, subtitleView, countView, toolbar, backgroundDrawable,
                        bookmarkView, coverView, recyclerView, books, group);
            }

            @Override
            public void onRelease() {
            	editModeActive = false;
            	editModeLocked = false;
                updateShelfHeader(shelfId, adapter, titleView, subtitleView, countView, toolbar, backgroundDrawable,
                        bookmarkView, coverView, recyclerView, books, group);
                // Unchecking marks the placeholder as used up; the next onMove makes a new one.
                dragBook.setChecked(false);
                adapter.notifyDataSetChanged();
                dragView.setShelfBookCount(countShelfBooks(books));
                // The positions go back to -1 and -2, so the next drag starts fresh.
                currentPosition = -1;
                lastPosition = -2;
            }

            @Override
            public void onMove(int x, int y) {
                // Locks on the listener object, so two move events cannot edit the list at the
                // same time.
                synchronized (this) {
                    // A fresh checked placeholder is made after each drag end, because onRelease
                    // unchecks the old one. Being checked marks it as the one in use.
                    if (!dragBook.isChecked()) {
                        dragBook = new ShelfBook();
                        dragBook.setChecked(true);
                    }
                    
                    // first and last are adapter positions of the visible range.
                    int first = layoutManager.findFirstVisibleItemPosition(), last = layoutManager.findLastVisibleItemPosition();
                    // 表示中の子Viewの領域を収集
                    List<Rect> positionList = new ArrayList<>();
					// Rectangles are gathered for child indices 0 to last; missing children are
					// skipped. Child i's rectangle stands for adapter position i + first in the
					// matching loop below.
					for (int i = 0; i <= last; i++) {
                        Rect r = new Rect();
                        View logView = recyclerView.getChildAt(i);
                        if (logView == null) continue;
                        // Global rectangles are in screen coordinates, which the finger's x and y
                        // are compared with.
                        logView.getGlobalVisibleRect(r);
                        positionList.add(r);
                    }
                    // 各Viewの領域と現在のタッチ位置を比較して合致した時、positionを記録
                    for (int i = 0, s = positionList.size(); i < s; i++) {
                        Rect rect = positionList.get(i);
                        // The comparisons are strict, so a touch exactly on a cell's edge matches
                        // no cell.
                        if (x > rect.left && x < rect.right && y > rect.top && y < rect.bottom) {
	                        // A hit on the cell already handled is ignored, so the placeholder
	                        // moves only when the finger reaches another cell.
	                        if(lastPosition != i + first) {
	                        	currentPosition = i + first;
	                        	break;
	                        }
                        }
                    }
                    //移動処理
					if (currentPosition != 0 && currentPosition != -1 && lastPosition != currentPosition) {
						KReaderLog.debug("+++++currentPosition+ :" + currentPosition);
						KReaderLog.debug("+++++lastPosition+ :" + lastPosition);
						lastPosition = currentPosition;
						// Example: the finger reaches cell 5, so the placeholder is inserted at 5.
						// Moving to cell 7 first removes it; the next event over 7 matches
						// lastPosition, falls to the branch below and inserts it at 7.
						if (!books.contains(dragBook)) {
							books.add(currentPosition, dragBook);
							autoSortDisabled = true;
						} else {
							// The placeholder is already in the list, so this event takes it out.
							books.remove(dragBook);
						}
						// Each change redraws the whole list, since every later position shifts.
						adapter.notifyDataSetChanged();
						return;
					}
					// タッチ位置がどのViewの領域にも含まれないかを判定
					boolean flag2 = false;
                    // Checks whether the finger is outside every cell; an empty rectangle list
                    // leaves the flag false.
                    for (int i = 0, s = positionList.size(); i < s; i++) {
                        Rect rect = positionList.get(i);
                        if (x > rect.left 
                        		&& x < rect.right 
                        		&& y > rect.top 
                        		&& y < rect.bottom) {
                        	break;
                        }
                        // The flag is set only when the last rectangle is reached without a hit.
                        if (i == (positionList.size()-1)) {
        	                flag2 = true;
                        }
                    }
					KReaderLog.debug("+++++currentPosition- :" + currentPosition);
					KReaderLog.debug("+++++lastPosition- :" + lastPosition);
					// Outside every cell, the placeholder is removed and both positions reset to
					// -1.
					if (flag2 && currentPosition != -1) {
						books.remove(dragBook);
						adapter.notifyDataSetChanged();
						currentPosition = -1;
						lastPosition = -1;
					} else if (currentPosition != -1 && currentPosition != 0 && !books.contains(dragBook)) {
						// Puts the placeholder back at the current cell when it is not in the
						// list.
						if (!books.contains(dragBook)) {
							books.add(currentPosition, dragBook);
							autoSortDisabled = true;
						} else {
							books.remove(dragBook);
						}
						adapter.notifyDataSetChanged();
					}
                }
            }

        });
        // Each adapter action does nothing while a refresh holds isBusy.
        adapter.setActionListener(new BookshelfAdapter4.ShelfActionListener() {
            @Override
            public void onBookOpen(String path) {
                // The cover preview is skipped during a refresh, like every action here.
                if (isBusy)
                    return;
                // The preview shows the cover at full width.
                new CoverPreviewDialog(BookshelfViewPagerActivity.this).setCoverPath(path).getSelf().showFullWidth();
            }

            @Override
            public void onModeChanged(BookshelfItemView.DisplayMode mode) {
                if (isBusy)
                    return;
                // The adapter's mode changes first, so the view updates below read the new mode.
                adapter.setDisplayMode(mode);
                // Applies the page's mode, then the pager's, then the header.
                applyViewMode(mode, group, shelfId, adapter, recyclerView);
            	applyViewMode(adapter.getDisplayMode());
                updateShelfHeader(shelfId, adapter, titleView, subtitleView, countView, toolbar, backgroundDrawable,
                        bookmarkView, coverView, recyclerView, books, group);
            }

            @Override
            public void onSelectAll() {
                if (isBusy)
                    return;
                // isDragging locks paging until the style flow's close clears it.
                isDragging = true;
            	applyViewMode(adapter.getDisplayMode());
            	boolean hasChanges = hasCheckedBooks(books);
                if (hasChanges) {
                	clearCheckedBooks();
                }
                // Both the expanded series and the detail position reset before the reload.
                group.setShowingSeriesId(-1);
                group.setDetailBookPosition(-1);
                // The style action loads the shelf through loadBookFlow, as a refresh does.
                loadBookFlow(ShelfLoadTask.ShelfAction.BOOKSHELF_DETAIL_STYLE);
            }

            @Override
            public void onDeselectAll() {
                if (isBusy)
                    return;
                isDragging = true;
            	applyViewMode(adapter.getDisplayMode());
            	boolean hasChanges = hasCheckedBooks(books);
                if (hasChanges) {
                	clearCheckedBooks();
                }
                group.setShowingSeriesId(-1);
                group.setDetailBookPosition(-1);
                // The sort action loads the shelf first; executeShelfAction then opens the sort
                // sheet.
                loadBookFlow(ShelfLoadTask.ShelfAction.BOOKSHELF_DETAIL_SORT);
            }

            @Override
            public void onSelectionChanged() {
                if (isBusy)
                    return;
                // A selection change opens the cover menu for this page's shelf.
                showCoverMenu(group, shelfId);
            }
        });

        // The background list scrolls in step with the book list through the scroll listener
        // above.
        LinearLayoutManager layoutManager2 = new LinearLayoutManager(this);
        chipRecyclerView.setLayoutManager(layoutManager2);
        chipRecyclerView.setAdapter(chipAdapter);
        // The board's colours come from the shelf's skin setting.
        applyBoardBackground(shelfId, group);
        // The background and the board come from the shelf's new skin id.
        loadShelfBackground(shelfId, chipAdapter, decoration);
        final BookshelfAddButton addButton = (BookshelfAddButton) group.findViewById(R.id.bookshelf_view_pager_activity_id_005d);
        // Bottom padding of the footer height keeps the button above the footer.
        addButton.setPadding(0, 0, 0, footHeight);
        addButton.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // checkRateLimit gates repeated taps within 500 ms; a false result drops the tap.
                if (! RateLimiter.checkRateLimit(mPeriodicTask, 500L)) {
                    return;
                }
                // 本棚画面追加巻移動
                {
                    // Two notices show before the lock check, so they appear even when the screen
                    // is locked.
                    Notifier.show(getApplicationContext(), getApplicationContext().getText(R.string.bookshelf_viewpager_start_add_book_list_title),
                    		getApplicationContext().getClass().toString(), getApplicationContext().getText(R.string.bookshelf_viewpager_start_add_book_list_long));
                    Notifier.show(getApplicationContext(),getApplicationContext().getText(R.string.bookshelf_viewpager_add_book_list_cancel_title),
                    		getApplicationContext().getClass().toString(), getApplicationContext().getText(R.string.bookshelf_viewpager_cancel_add_book_list_long));
                	// A locked shelf shows the locked dialog and does not open the add screen.
                	boolean isStart = sShelfLocked;
                	if(isStart)
                	{
                        DialogUtils.showLockedDialog(BookshelfViewPagerActivity.this);
                		return;
                	}
                    // The add screen gets the shelf id and its current book count.
                    Intent intent = new Intent();
                    intent.setClass(getApplicationContext(), AdditionalBookListActivity.class);
                    intent.putExtra("addingBookshelfId", shelfId);
                    intent.putExtra("addingBookshelfCount", bookCounter.countBooks(shelfId));
                    // Request code 30000 returns to onActivityResult, which refreshes the page and
                    // saves the id string only on RESULT_OK.
                    startActivityForResult(intent, 30000);
                }
            }
        });
        // The attach listener gets the page's adapter, shelf id, view and drag view.
        group.addOnAttachStateChangeListener(new PageLoadAttachListener(this, adapter, shelfId, group, dragView));
        return group;
    }
	/**
	 * These two are not read in this class.
	 */
	private static boolean pagerInitialized;
	private static String savedShelfName;
	/**
	 * Set by onConfigurationChanged; on the first call after a pause it decides whether
	 * focusHandled is set.
	 */
	private boolean suspended;
	/**
	 * Checked by onConfigurationChanged; when false, a size change without a rotation skips the
	 * redraw.
	 */
	boolean bookshelfHeaderInit;

	/**
	 * Compared with the cover record's displayFlag after the edit screen returns; a difference
	 * redraws the head item.
	 */
	private int displayMode = CoverDao.DisplayFlag.HIDE.value;

	/**
	 * Set by onConfigurationChanged's first call after a pause; the next call then only proceeds
	 * on a rotation.
	 */
	private boolean focusHandled = false;

	/**
	 * Same as refreshView: reloads the current page.
	 */
	public void reloadShelf() {
		this.refreshView();
	}

	/**
	 * Nothing happens here when startup completes.
	 */
	@Override
	protected void onStartupComplete() {}

	/**
	 * ViewPager reports 1 while the user drags and 0 when it is at rest; the settling state 2
	 * leaves the layout as the drag left it, so it stays hidden until the pager stops.
	 */
	@Override
	public void onPageScrollStateChanged(final int area) {
		// 1 でレイアウトを隠し、0 で再表示する
		if (1 == area) {
			this.contentLayout.setVisibility(View.INVISIBLE);
		} else if (0 == area) {
			this.contentLayout.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Reapplies the shelf's skin to the current page's board and background.
	 */
	public void refreshShelfTitle() {
		refreshShelfAdapter(this.shelfRepository.getNewSkinId(this.shelfId));
	}

	/**
	 * Redraws the current page half a second later, on the calling thread's looper.
	 */
	public void onShelfChanged(final String shelfId) {
		// The delay lets the changed shelf settle before the redraw.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				BookshelfViewPagerActivity.this.updateRecyclerViews();
			}
		}, 500);
	}

	/**
	 * First, a selected shelf that no longer exists closes the screen. Code 12 applies and syncs a
	 * new cover; 30000 handles the add-books screen; 20000 and 10000 store the shelf picked there;
	 * 10001 handles the shelf editor: delete, the cancel code 9999, or a full page refresh.
	 * Unknown codes only log.
	 */
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		// Logging only happens with KReaderLog enabled.
		if (KReaderLog.enabled) {
			KReaderLog.info("BookshelfViewPagerActivity#onActivityResult");
		}
		// 本棚の存在チェック
		if (!this.shelfRepository.exists(((ApplicationStatus)getApplication()).getTimestamp())) {
			// A removed shelf ends the activity before any request is handled.
			exitActivity();
			return;
		}
		// The switch decides on the request code; the result code matters only for 30000 and
		// 10001.
		switch (requestCode) {
            // The cover screen's result is not checked; the page always takes the stored skin
            // again.
            case 12:
                // Cover Select Activity Finished
                refreshShelfAdapter(this.shelfRepository.getNewSkinId(this.shelfId));
                // 同期する
                BookshelfSyncController.ShelfChangeLog shelfChangeLog = new BookshelfSyncController.ShelfChangeLog();
                // The cover sync sends the shelf id only.
                shelfChangeLog.after.put(BookshelfSyncController.ShelfKey.SHELF_ID, String.valueOf(this.shelfId));
                BookshelfSyncController controller = new BookshelfSyncController(this,
                        BookshelfSyncController.BookshelfScreen.COVER_EDIT,
                        BookshelfSyncController.BookshelfAction.BOOKSHELF_COVER_CHANGE,
                        null,
                        shelfChangeLog);
                controller.syncShelfAndReload();
                break;
            // The redraw and the one-second dialog depend on RESULT_OK, while the skin reload
            // below always runs.
            case 30000:
                // Only on RESULT_OK are the views, saved book ids and the one-second dialog
                // updated, while refreshShelf below runs for any result code.
                if (RESULT_OK == resultCode) {
                    updateRecyclerViews();
                    saveBookIds(this.shelfId);
                    final CustomDialog recoveredDialog = new CustomDialog.Builder(this).setMessage(2131756601).build();
                    recoveredDialog.show();
                    // 1秒後にダイアログを閉じる
                    new Thread() {
                        @Override
                        public void run() {
                            try {
                                Thread.sleep(1000);
                            } catch (final InterruptedException e) {

                            }
                            recoveredDialog.dismiss();
                        }
                    }.start();
                }
                // The skin reload runs for every result code of the add screen.
                refreshShelfAdapter(this.shelfRepository.getNewSkinId(this.shelfId));
                break;
            // Both request codes store the chosen shelf id as the app's timestamp, parsed from a
            // string extra.
            case 20000:
            case 10000:
                // 選択された本棚IDを保持する
                if (data != null && data.hasExtra("jp.galnorex.kreader.android.bookshelf.BookshelfViewPagerActivity.SelectedBookshelfId")) {
                    // Long.valueOf throws NumberFormatException if the extra is not a number.
                    ApplicationStatus status = (ApplicationStatus)getApplication();
                    status.setTimestamp(Long.valueOf(data.getStringExtra("jp.galnorex.kreader.android.bookshelf.BookshelfViewPagerActivity.SelectedBookshelfId")));
                }
                break;
            // The editor's results: delete, cancel, or a full page refresh.
            case 10001:
            {
                if (data != null) {
                    // A deletion passes the result on and finishes, so the caller learns the shelf
                    // is gone.
                    if (data.getBooleanExtra("isDelete", false)) {
                        this.setResult(RESULT_OK, data);
                        finish();
                        break;
                    }
                }
                // 9999 leaves the page as it is.
                if (9999 == resultCode) {
                    break;
                }

                // The title is set before the page refresh, so a rename shows at once.
                this.titleView.setText(shelfRepository.getName(this.shelfId));
                final BookshelfViewGroup group = getCurrentShelfView();
                if (group == null) {
                    break;
                }

                final RecyclerView bookView = (RecyclerView) group.findViewById(2131296820);
                final RecyclerView backgroundRecyclerView = (RecyclerView)group.findViewById(2131296821);
                final BookshelfAdapter4 bookAdapter = (BookshelfAdapter4)bookView.getAdapter();
                final ShelfBackgroundAdapter backgroundAdapter = (ShelfBackgroundAdapter)backgroundRecyclerView.getAdapter();
                // Missing adapters end the method here, before super.onActivityResult runs.
                if (bookAdapter == null) {
                    return;
                }
                if (backgroundAdapter == null) {
                    return;
                }

                // The decoration, column count and skin are read fresh after the edit.
                final ShelfDividerDecoration bookshelfItemDecoration = group.getBookshelfItemDecoration();
                final int pageIndex = getPageIndex(this.shelfId);
                final String skinId = this.shelfRepository.getNewSkinId(this.shelfId);
                // 種類情報を設定
                bookAdapter.setSkinSetting(this.skinSettingDao.findSetting(skinId));
                // The column count goes to the drag view and grid before the board redraws.
                this.setupDragView(group, bookView, bookAdapter);
                // The board redraws with the skin and its column count.
                refreshBoard(bookView, bookAdapter, bookshelfItemDecoration, pageIndex, skinId);
                applyBoardBackground(this.shelfId, group);
                // 本棚種類が未確定の場合
                if (BookshelfDao2.GroupKind.UNSETTLED == this.shelfRepository.getGroupKind(this.shelfId)) {
                    // An unsettled group kind collapses any expanded series.
                    group.setShowingSeriesId(-1);
                }
                // The background and the books reload last, after the board and the skin are set.
                refreshGroupItems(backgroundAdapter, this.shelfId, bookAdapter, skinId, group);

                // A changed cover display flag redraws the head item, whose content depends on it.
                final CoverDao.CoverRecord record = coverDao.findByBookShelfId(String.valueOf(this.shelfId));
                // The inner check repeats the outer one; the head item is redrawn when the
                // record's flag differs from displayMode.
                if (record != null && displayMode != record.displayFlag) {
                    if (this.displayMode != record.displayFlag) {
                        scrollToTop(group);
                    }
                }
                // The header is redrawn last with the page's current list.
                this.updateShelfHeader(this.shelfId, bookAdapter, titleView, subtitleView, countView, toolbar,
                        backgroundDrawable, bookmarkView, coverView, bookView, bookAdapter.getBooks(), group);
                break;
            }
            // Unknown codes only log, with logging enabled.
            default:
                if (KReaderLog.enabled) {
                    KReaderLog.warn("BookshelfViewPagerActivity#onActivityResult() called with unknown requestCode=" + requestCode);
                }
                break;
		}
		// super runs after the shelf's own handling.
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Also called by onWindowFocusChanged. It redraws the current page 10 ms later after a
	 * rotation, or after a size change when the header has been set up. The first call after a
	 * pause sets focusHandled unless the window was in multi-window mode or already suspended;
	 * with focusHandled, only a rotation goes on.
	 */
	@Override
	public void onConfigurationChanged(final Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// firstVisible is set again in onPause, so this block runs once after each pause.
		if (this.firstVisible) {
			if (!this.multiWindowMode && !this.suspended) {
				focusHandled = true;
			} else {
				focusHandled = false;
				this.multiWindowMode = false;
			}
			this.firstVisible = false;
		}

		// suspended is set on every call and never cleared here.
		this.suspended = true;
		// Without focusHandled, a rotation goes straight to the redraw, and a size change needs
		// bookshelfHeaderInit.
		if (!focusHandled) {
			// The orientation flag is read and cleared in the branch below.
			updateOrientationFlag();
			if (orientationChanged) {
				orientationChanged = false;
			} else {
				// The size is only recorded; whether it changed does not change the decision
				// below.
				updateScreenSize();
				// Without the header set up, a size-only change stops here.
				if (!bookshelfHeaderInit) {
					return;
				}
			}
		} else {
			// With focusHandled, the flag is cleared and only a rotation goes on.
			focusHandled = false;
			if (!orientationChanged) {
				return;
			}
			orientationChanged = false;
		}
		// 少し遅らせて本棚の表示を更新する
		Handler handler = new Handler();
		// The redraw runs on the main looper 10 ms later, after the new configuration has been
		// laid out.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// These checks guard the delayed run, which can happen after the activity finished
				// or the database closed.
				if (isFinishing()) {
					return;
				}
				if (database == null) {
					return;
				}
				if (!database.isOpen()) {
					return;
				}
				// The navigator is created if missing, then its placement info is read again for
				// the new configuration.
				if (navigator == null) {
					navigator = new ShelfPlacement();
				}
				// Placement info is read with the shelf and skin DAOs.
				navigator.refreshPlacingInfo(getApplicationContext(), shelfRepository, skinDao);
				final BookshelfViewGroup group = getCurrentShelfView();
				if (group == null) {
					return;
				}
				final RecyclerView bookView = (RecyclerView)group.findViewById(2131296820);

				final BookshelfAdapter4 bookAdapter = (BookshelfAdapter4)bookView.getAdapter();
				if (bookAdapter == null) {
					return;
				}
				final ShelfDividerDecoration bookshelfItemDecoration = group.getBookshelfItemDecoration();
				final int pageIndex = getPageIndex(shelfId);
				final String skinId = shelfRepository.getNewSkinId(shelfId);

				// The header redraws before the board.
				updateShelfHeader(shelfId, bookAdapter, titleView, subtitleView, countView, toolbar,
						backgroundDrawable, bookmarkView, coverView, bookView, bookAdapter.getBooks(), group);
				// The board is sized for the new configuration and redrawn.
				refreshBoard(bookView, bookAdapter, bookshelfItemDecoration, pageIndex, skinId);
			}
		}, 10);
	}

	/**
	 * A subscription change can change which books are available, so the page reloads.
	 */
	@Override
	public void onSubscriptionStatusUpdated() {
		super.onSubscriptionStatusUpdated();

		// The page reloads after the base class handles the update.
		this.updateRecyclerViews();
	}

	/**
	 * A local cover whose small image file exists, or a V1 cover whose image file exists, opens
	 * the action sheet to change or delete it; otherwise the cover selection screen opens
	 * directly. Request 12 brings the result back to onActivityResult.
	 */
	public void showCoverMenu(final ViewGroup viewGroup, final long shelfId) {
		// The small cover path is built from the shelf id.
		String ss = BookshelfSkin.getSmallCoverPath(
				String.valueOf(shelfId), this);
		ReflectFile coverImageFile = new ReflectFile(ss);
		int bookType = CoverDao.CoverType.BOOK.value;
		int v1Type = CoverDao.CoverType.V1.value;
		int v2Type = CoverDao.CoverType.V2.value;
		int localType = CoverDao.CoverType.LOCAL.value;
		// Without a record, both flags stay false and the selection screen opens.
		CoverDao.CoverRecord cdd = this.coverDao.findByBookShelfId(String.valueOf(shelfId));
		boolean hasSmallCoverImage = false;
		boolean hasNormalCoverImage = false;
		if (cdd != null) {
			String filePath = BookshelfSkin.getCoverPath(cdd.originalId, this);
			ReflectFile covImageFile = new ReflectFile(filePath);

			// Local covers are checked by their small image, built from the shelf id.
			if (cdd.coverType == localType) {
				boolean smallCoverExists = coverImageFile.exists();
				if (smallCoverExists) {
					hasSmallCoverImage = true;
				}
			}
			// V1 covers are checked by the image at the original id's path.
			if (cdd.coverType == v1Type) {
				boolean normalCoverExists = covImageFile.exists();
				if (normalCoverExists) {
					hasNormalCoverImage = true;
				}
			}
		}
		// Either image existing is enough for the action sheet.
		if (hasSmallCoverImage || hasNormalCoverImage) {
			ItemActionDialog iar = new ItemActionDialog(this, getSupportFragmentManager());	//アクションAlertダイアログ呼び出し
			iar.setListener(new ItemActionDialog.ActionListener() {
				@Override
				public void onAction(ServerAction action) {
					// CHANGE opens the selection screen exactly as the no-image path does.
					if (action == ServerAction.CHANGE) {
						Intent editIntent = new Intent();
						editIntent.setClass(getApplicationContext(),
								CoverSelectImageActivity.class);
						editIntent.putExtra("BookshelfId", shelfId);
						// Request code 12 brings the choice back to onActivityResult.
						startActivityForResult(editIntent, 12);
						overridePendingTransition(2130772005, 2130772020);
					} else if (action == ServerAction.DELETE) {
						// DELETE resets the cover type, redraws the head item and syncs the
						// change.
						coverDao.resetCoverType(shelfId);
						// The head item is redrawn because its look depends on the cover.
						scrollToTop(viewGroup);
						// 同期する
						BookshelfSyncController.ShelfChangeLog shelfChangeLog = new BookshelfSyncController.ShelfChangeLog();
						shelfChangeLog.after.put(BookshelfSyncController.ShelfKey.SHELF_ID, String.valueOf(shelfId));
						BookshelfSyncController controller = new BookshelfSyncController(BookshelfViewPagerActivity.this,
								BookshelfSyncController.BookshelfScreen.COVER_EDIT,
								BookshelfSyncController.BookshelfAction.BOOKSHELF_COVER_CHANGE,
								null,
								shelfChangeLog);
						controller.syncShelfAndReload();
					}
				}
			});
			iar.showSheet();
		} else {
			// 本棚カバー編集activity遷移
			Intent editIntent = new Intent();
			// The selection screen gets the shelf id as a long extra.
			editIntent.setClass(getApplicationContext(),
					CoverSelectImageActivity.class);
			editIntent.putExtra("BookshelfId", shelfId);
			startActivityForResult(editIntent, 12);
			overridePendingTransition(2130772005, 2130772020);
		}
	}

    /**
     * The BootFromShare extra of the launching or newest intent; when it is set, crash recovery is
     * skipped and the stored uuid cleared.
     */
    private String bootFromShare;


    /**
     * Sets up the database and DAOs, handles launcher shortcuts, decides on crash recovery, builds
     * the header and footer, and after a version up reimports the shelves. Recovery runs after the
     * DAOs exist because recoverBookUuid reads bookRepository.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (KReaderLog.enabled) {
            KReaderLog.debug(AppStrings.LOG_STR_START + this.getClass().getName() + AppStrings.LOG_STR_FINISH);
        }

        // mOptionDone is true from creation until onPause; onResume reads it.
        mOptionDone = true;
        inTransition = false;

        // データベースのセットアップ
        database = DatabaseHelper.getInstance(getApplicationContext()).getWritableDatabase();
        // Every DAO wraps the same database, so they share its transactions.
        shelfRepository = new BookshelfDao2(database);
        bookRepository = new BookDatabase(this, database);
        // db and database name the same object.
        db = database;
        skinDao = new SkinDao2(database);
        skinSettingDao = new SkinSettingDao(database);

        // The navigator reads its placement info once here and again after configuration changes.
        navigator = new ShelfPlacement();
        navigator.refreshPlacingInfo(getApplicationContext(), shelfRepository, skinDao);

        coverDao = new CoverDao(database);
        bookCounter = new BookshelfDao(database);
        autoOrderStore = new BookShelfSortDao(database);

        // The VersionUp flag is read here for the shortcut and recovery checks, and again below to
        // decide on the rebuild.
        boolean versionUp = this.getApplicationContext().getSharedPreferences("VersionUp", Context.MODE_PRIVATE)
                .getBoolean("versionUp", false);

        boolean openBooklist = false;
        boolean openStore = false;

        // Shortcut extras act only while KreaderBaseActivity.sLocked is set.
        String shortcut = getIntent().getStringExtra("shortcut");
        // A shortcut launch clears every stored stop and sends two broadcasts before deciding
        // where to go.
        if (!EpubTextUtils.isNullOrEmpty(shortcut) && KreaderBaseActivity.sLocked) {
            AppPreferences.clearAllUncaughtException(this);

            Intent intent = null;
            // The two broadcasts go out before any shortcut target opens.
            sendBroadcast(new Intent(DownloadActionReceiver.ACTION_GPP_DISCONNECT));
            intent = new Intent(DownloadActionReceiver.ACTION_STORE_FINISH);
            sendBroadcast(intent);
            // version upの時は処理を行わない
            if (!versionUp) {
                // The shortcut opens the book list for "booklist" or the store for "store"; other
                // values do nothing.
                if (!LoginDialogUtil.isUsableStatus(currentShelfName)) {
                    openBooklist = shortcut.equals("booklist");
                    if (openBooklist) {
                        BookListActivity.openMyBooks(this.getApplicationContext(), false, null);
                    } else {
                        // shortcutがstoreの場合はstoreをopenする
                        openStore = shortcut.equals("store");
                        if (openStore) {
                            StoreLauncher.transitToStore(this);
                        }
                    }
                }
            }
        }
        // The lock is reset on every create, so a shortcut acts once.
        KreaderBaseActivity.sLocked = false;

        // Read before the recovery decision, which needs it empty.
        bootFromShare = getIntent().getStringExtra("BootFromShare");
        String uncaughtExceptionClass = AppPreferences.getUncaughtExceptionClass(this);

        KReaderLog.verbose("BookshelfViewPagerActivity -- versionUp : " + versionUp + AppStrings.VERSION_LOG_EXCEPTION_CLASS
                + uncaughtExceptionClass + AppStrings.VERSION_LOG_SHELF_NAME
                + currentShelfName + AppStrings.VERSION_LOG_BOOT_FROM_SHARE + bootFromShare + AppStrings.VERSION_LOG_FLAG
                + KreaderBaseActivity.sFlagX);
        // Recovery runs only on a plain start: no version up, an unusable status for the current
        // shelf name, no share boot and sFlagX false; otherwise the stored uuid is dropped.
        if (!versionUp
                && !LoginDialogUtil.isUsableStatus(currentShelfName)
                && EpubTextUtils.isNullOrEmpty(bootFromShare)
                && !KreaderBaseActivity.sFlagX) {

            // recoverBookUuid runs before setContentView, so its dialogs and restarts happen
            // before this screen's views exist.
            recoverBookUuid();
        } else {
            // Any other start drops the stored uuid, so a later start does not recover it.
            AppPreferences.clearUncaughtExceptionUuid(this);
        }

        // Views are looked up only after the layout is set.
        setContentView(R.layout.activity_bookshelf);

        // The shelf chosen last comes from ApplicationStatus; Long.MIN_VALUE means none.
        shelfId = ((ApplicationStatus) getApplication()).getTimestamp();
        // Without a stored shelf the first shelf from the database is used.
        if (Long.MIN_VALUE == shelfId) {
            shelfId = shelfRepository.getFirstId();
        }
        toolbar = (Toolbar)findViewById(R.id.toolBar);
        titleView = (TextView) findViewById(R.id.titleView);
        subtitleView = (TextView) findViewById(R.id.subtitleView);
        countView = (TextView) findViewById(R.id.countView);

        // The toolbar's minimum height is read before any layout, as setupToolbar's offset.
        currentPosition = toolbar.getMinimumHeight();

        setSupportActionBar(toolbar);
        androidx.appcompat.app.ActionBar appToolBar = getSupportActionBar();
        // The support action bar must exist, or requireNonNull throws.
        Objects.requireNonNull(appToolBar);
        appToolBar.setDisplayShowTitleEnabled(false);
        bookmarkView = (ImageView)findViewById(R.id.manageView);
        coverView = (ImageView)findViewById(R.id.imageView);
        contentLayout=(RelativeLayout)findViewById(R.id.contentLayout);

        footerView=(FooterView)findViewById(R.id.bookshelf_footer);
        Button button = (Button)footerView.findViewById(R.id.footer_close); //footer close button
        button.setSelected(true);
        button.setTextColor(getResources().getColor(R.color.footer_close_text));
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                exitActivity();
            }
        });

        // Measuring with UNSPECIFIED gives the footer's natural height before the first layout.
        int widthSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        footerView.measure(widthSpec, heightSpec);
        // Pages use this height for the add button padding and the drag view.
        footHeight=footerView.getMeasuredHeight(); //fetch footer height

        // The shadow drawable becomes the toolbar background in updateShelfHeader.
        backgroundDrawable= ContextCompat.getDrawable(this, R.drawable.toolbar_shadow);
        ContextCompat.getColor(getApplicationContext(), R.color.toolbackground);

        int color;
        if(!ThemeUtils.isDarkMode(this)){
            color = Color.parseColor(AppStrings.LIGHT_THEME_COLOR);
        }else {
            color = Color.parseColor(AppStrings.DARK_THEME_COLOR);
        }
        // SRC_IN paints the theme colour where the drawable has pixels, keeping its shape and
        // transparency.
        backgroundDrawable.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
        // The drawable starts fully transparent; scrolling raises its alpha.
        backgroundDrawable.setAlpha(0);

        // The toolbar starts with no background until the header is drawn.
        toolbar.setBackground(null);

        coverView.setOnClickListener(itemClickListener);

        // The bookmark button does nothing during a drag, leaves EDIT when the page is in it, and
        // otherwise closes the screen.
        bookmarkView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both flags are checked, so neither an active drag nor a held item lets the
                // screen close.
                if (editModeActive) {
                    return;
                }
                if (editModeLocked) {
                    return;
                }

                // A page in EDIT returns to NORMAL instead of closing.
                if (BookshelfViewPagerActivity.this.tryEnterEditMode()) {
                    return;
                }
                // Closing goes through exitActivity, which clears the stored stop class.
                BookshelfViewPagerActivity.this.exitActivity();
            }
        });

        // VersionUpフラグが立っている場合は、本棚を再構築する
        SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences("VersionUp", Context.MODE_PRIVATE);
        // The same VersionUp preferences were read at the top of onCreate.
        boolean versionUpFlg = sharedPreferences.getBoolean("versionUp", false);
        // After a version up, the stored book list version and the flag are cleared, the first run
        // is marked pending, and the shelves are reimported.
        if (versionUpFlg) {
            AppPreferences.setActivityForeground(this, Boolean.FALSE);
            ApplicationStatus application = (ApplicationStatus) getApplicationContext();
            application.setEnabled(true);
            // 本棚のバージョンをクリアする
            SharedPreferences.Editor editor = getApplicationContext().getSharedPreferences("BookListVersion", Context.MODE_PRIVATE).edit();
            // An empty stored version makes the book list load again from the start.
            editor.putString("version", "");
            editor.commit();
            // versionUpフラグをクリアしておく
            SharedPreferences.Editor versionUpEditor = sharedPreferences.edit();
            versionUpEditor.putBoolean("versionUp", false);
            versionUpEditor.apply();

            // canShowShelf returns false while this is set, so loads take the version-up route.
            firstRunPending = true;

            // 本棚ファイルの読み込み
            loadBookshelf();

            // The task has only been started; setEnabled(false) runs at once, not when the import
            // ends.
            application.setEnabled(false);
        }

        // A new page acts on the screen to show as onNewIntent does for a running one.
        if (savedInstanceState == null && getIntent().hasExtra(INTENT_SHOW_ACTIVITY)) {
            // The requested screen starts only on a fresh create; a recreated activity with saved
            // state does not start it again.
            startShowActivity(getIntent());
            fromShelfLaunch = true;
        }
        // The orientation is recorded at the end of creation, after lastOrientation started at its
        // initial value.
        updateOrientationFlag();
    }

    /**
     * Nothing is released here beyond what the base class does.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Only the back key is handled. During a drag or a held item it is swallowed; otherwise the
     * stored stop class is cleared, and a page in EDIT returns to NORMAL while any other case goes
     * back as usual.
     */
    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        // Other keys go to the base class untouched.
        if (keyCode != KeyEvent.KEYCODE_BACK) {
            return super.onKeyDown(keyCode, event);
        }

        // Returning false during a drag keeps the back key from doing anything.
        if (editModeActive) {
            return false;
        }
        if (editModeLocked) {
            return false;
        }

        // The stop class is cleared before the mode check, so a back press that closes the screen
        // is not taken for a stop.
        AppPreferences.clearUncaughtExceptionClass(this,true);

        // Without a page or adapter, back works as usual.
        BookshelfViewGroup shelfGroup = getCurrentShelfView();
        if (shelfGroup == null) {
            return super.onKeyDown(keyCode, event);
        }

        final RecyclerView shelfView = (RecyclerView) shelfGroup.findViewById(R.id.shelf_recycler_view); //物理ボタンの「戻る」
        final BookshelfAdapter4 shelfAdapter = (BookshelfAdapter4) shelfView.getAdapter();
        if (shelfAdapter == null) {
            return super.onKeyDown(keyCode, event);
        }

        // Only EDIT is undone by back; any other mode goes back as usual.
        final BookshelfItemView.DisplayMode mode = shelfAdapter.getDisplayMode();
        if (BookshelfItemView.DisplayMode.EDIT != mode) {
            return super.onKeyDown(keyCode, event);
        }

        // 通常モードへ戻す
        shelfAdapter.setDisplayMode(BookshelfItemView.DisplayMode.NORMAL);
        // Leaving EDIT through applyViewMode may save the order, as the bookmark button does.
        applyViewMode(BookshelfItemView.DisplayMode.NORMAL, shelfGroup, shelfId, shelfAdapter, shelfView);
        // The items refresh before paging is set for the new mode.
        shelfAdapter.refreshItems();
        applyViewMode(shelfAdapter.getDisplayMode());
        return true;
    }

    /**
     * Entering or leaving multi-window marks multiWindowMode, which onConfigurationChanged clears,
     * and the requested orientation follows the viewer settings.
     */
    @Override
    public void onMultiWindowModeChanged(boolean isInMultiWindowMode){
        super.onMultiWindowModeChanged(isInMultiWindowMode);
        // Set on every change, whether the window enters or leaves multi-window mode.
        multiWindowMode = true;
        // An IllegalStateException from either call is ignored, and the orientation stays as it
        // was.
        try {
            if (getViewerSettings().isRotationModeOfScreen()) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            } else {
                setRequestedOrientation(getViewerSettings().getScreenMode());
            }
        }catch (IllegalStateException e){
            // ignored
        }
    }

    /**
     * Intents marked to be ignored do nothing. Otherwise the first matching extra decides: a
     * screen to show, a pending URI, an exit request, a notification message, no share boot (crash
     * recovery unless a version up is pending), or a share boot.
     */
    @Override
    protected void onNewIntent(final Intent intent) {
        if (KReaderLog.enabled) {
            KReaderLog.debug("onNewIntent()");
        }
        // startAsTop sets this marker; an intent without it defaults to false and is handled.
        final boolean ignoreOnNewIntent = intent.getBooleanExtra(
                "jp.galnorex.kreader.android.bookshelf.BookshelfViewPagerActivity.IgnoreOnNewIntent", false);

        // Ignored intents also skip super.onNewIntent.
        if (!ignoreOnNewIntent) {
            // A requested screen is started on top, handing on the other extras.
            if (intent.hasExtra("jp.galnorex.kreader.android.bookshelf.BookshelfViewPagerActivity.ShowActivity")) {
                startShowActivity(intent);

                fromShelfLaunch = true;
            } else if (intent.hasExtra("intent_key_galnorex3")) {
                // The shelf reloads and the URI is kept until onPause clears it.
                reloadShelf();
                // checkStartupAuth reads this URI's host.
                pendingUri = intent.getParcelableExtra("intent_key_galnorex3");
            } else if (intent.hasExtra("jp.galnorex.kreader.android.bookshelf.BookshelfViewPagerActivity.ExitApplication")) {

                // Only a true exit value finishes; a false one does nothing.
                if (intent.getBooleanExtra("jp.galnorex.kreader.android.bookshelf.BookshelfViewPagerActivity.ExitApplication", false) == true) {

                    // With the store flag set, the app's market details page opens before the
                    // activity finishes.
                    boolean storeFlag = intent.getBooleanExtra(
                            "jp.galnorex.kreader.android.bookshelf.BookshelfViewPagerActivity.StoreFlag", false);
                    if (storeFlag == true) {
                        // The URI names this app's package, whatever build is running.
                        Uri uri = Uri.parse("market://details?id=" + this.getPackageName());
                        Intent it = new Intent(Intent.ACTION_VIEW, uri);
                        startActivity(it);
                    }

                    // finish runs after the store page was started, so that page stays in front.
                    this.finish();
                }
            }else if(intent.getBooleanExtra("jp.galnorex.kreader.android.epub.FROM_NOTIFICATION_MESSAGE", false)){
                // A notification message opens its URL in the store screen, when it has one.
                String openUrl = intent.getStringExtra("jp.galnorex.kreader.android.epub.OPEN_URL");
                if(!EpubTextUtils.isNullOrEmpty(openUrl)) {
                    StoreLauncher.launchStorePage(this,openUrl,BaseStoreActivity.StoreKind.NORMAL);
                    AppPreferences.clearUncaughtExceptionUuid(this);
                }
                // Extras are removed from getIntent(), the activity's first intent, which
                // onNewIntent does not replace, so a later read of that intent does not act on the
                // message again.
                getIntent().removeExtra("jp.galnorex.kreader.android.epub.FROM_NOTIFICATION_MESSAGE");
                getIntent().removeExtra("jp.galnorex.kreader.android.epub.OPEN_URL");
                // sFlagX is cleared, so the next create can run crash recovery.
                KreaderBaseActivity.sFlagX = false;
            }else if(EpubTextUtils.isNullOrEmpty(intent.getStringExtra("BootFromShare"))){
                // Recovery is skipped while a version up is pending, as in onCreate.
                if (!getApplicationContext().getSharedPreferences("VersionUp", Context.MODE_PRIVATE).getBoolean("versionUp", false)) {
                    recoverBookUuid();
                }
            }else{
                // A share boot keeps the new share value and drops the stored uuid, so recovery
                // does not run.
                bootFromShare = intent.getStringExtra("BootFromShare");
                AppPreferences.clearUncaughtExceptionUuid(this);
            }
            // super runs only for handled intents.
            super.onNewIntent(intent);
        }
    }

    /**
     * Clears the per-visit state, closes dialogs, unregisters the receiver registered in onResume
     * and records the orientation for the next configuration change.
     */
    @Override
    protected void onPause() {
        // mOptionDone false makes the next onResume show the notification prompt when the state is
        // initial.
        mOptionDone = false;
        // A pending URI does not survive leaving the screen.
        pendingUri = null;
        // ダイアログの即時消去
        dismissAlertDialog();
        // firstVisible makes the next onConfigurationChanged redo its first-call decision.
        firstVisible = true;

        if (KReaderLog.enabled) {
            KReaderLog.debug("BookshelfViewPagerActivity#onPause");
        }

        // The static move flag is cleared on every pause.
        bookMoving = false;
        // Paired with registerReceiver in onResume.
        unregisterReceiver(downloadReceiver);
        updateOrientationFlag();
        super.onPause();
    }

    /**
     * When the shelf was removed while the screen was hidden, it closes; otherwise the page
     * reloads.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        // The check uses shelfId, the shelf the screen showed.
        final boolean existence = shelfRepository.exists(shelfId);
        if (existence) {
            updateRecyclerViews();
        } else {
            exitActivity();
        }
    }

    /**
     * Set by requestReload from any screen; onWindowFocusChanged consumes it and lays out the
     * shelves again.
     */
    private static boolean sReloadShelves = false;
    /**
     * When set, onWindowFocusChanged reloads the page and relays out the shelves, then clears it.
     */
    private static boolean sShowCaseIfNeeded = false;
    private static boolean mIsOnGuide = false;
    private static boolean mIsFirstTime = false;
    private static boolean mIsOnGuideForPopup = false;
    /**
     * onStart skips its guide and thumbnail work once while this is set, then clears it.
     */
    public static boolean mIsStarting = false;
    private static String mGuideKey;
    private static boolean mNeedsMigration = false;
    /**
     * The instruction code cleared after the login message shows.
     */
    private static String mInstructionCode;
    /**
     * Reset to false in onStop whatever the mode.
     */
    public static boolean mLockSelectionMode = false;
    public static boolean mIsSearching = false;
    /**
     * When set, onStop saves the order of a page left in EDIT.
     */
    public static boolean mIsOrderChanged;
    /**
     * The dialog onWindowFocusChanged closes once no unfinished downloads remain.
     */
    private AlertDialog alertDialog;
    private Toolbar mToolbar;
    private TextView mShelfTitle;
    private TextView mShelfSubtitle;
    TextView mBookCounter;
    int mCurrentPosition;
    private FooterView mFooter;
    ImageView mCoverImage;
    private ImageView mCoverShadowBackground;
    private Drawable mShelfBackground;
    /**
     * The shelf id set by onPageSelected; onStart stores it, and onStop saves an edited page's
     * order under it.
     */
    long mCurrentItemId;
    private SkinSettingDao mSkinSettingDao;
    private CoverDao mCoverOpacityHelper;
    /**
     * Cleared in onStop; when set, onWindowFocusChanged reruns the configuration handling.
     */
    private boolean mIsPaused;
    /**
     * Cleared in onStop; while false, onStart clears the blank screen when no guide shows.
     */
    private boolean mConfirmOnReload;
    /**
     * Cleared in onStop, so the next focus gain runs the reload checks once.
     */
    private boolean mInitialized = false;
    private BookshelfDao2.GroupKind mBookshelfType = BookshelfDao2.GroupKind.UNSETTLED;
    private List mBookshelfIds = new ArrayList<>();
    /**
     * mCurrentPosition and mTotalPages give updateBrightness its ratio; with a single page the
     * target is 0.
     */
    int mTotalPages = 1;

    /**
     * The cover opacity target computed by updateBrightness, from 0 to 255.
     */
    private int mCoverOpacityTarget = 255;
    private DownloadActionReceiver mBooksMover = new DownloadActionReceiver(this);
    final LinkedList mBooks = new LinkedList<>();
    /**
     * Cleared in the first onResume.
     */
    private boolean mIsFirstRun = true;

    /**
     * Registers the receiver, clears the busy flag, records the orientation, then loads the
     * shelves and the pager. An initial login state before onPause shows the notification prompt;
     * any other state starts a quiet background sync whose end may show the login message.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Cleared on every resume.
        mIsFirstRun = false;
        IntentFilter filter = new IntentFilter();
        filter.addAction(DownloadActionReceiver.ACTION_GALNOREX);
        // RECEIVER_NOT_EXPORTED limits the receiver to broadcasts from this app.
        registerReceiver(downloadReceiver, filter, Context.RECEIVER_NOT_EXPORTED);

        ApplicationStatus app = (ApplicationStatus) this.getApplicationContext();
        // The app-wide busy flag is cleared on each resume.
        app.setEnabled(false);

        this.updateOrientationFlag();
        //ログイン状態の取得
        boolean logouted = LoginState.isInitialState(this);
        // The prompt shows only when the state is initial and mOptionDone is false, that is, after
        // a pause rather than right after creation.
        if (logouted && !mOptionDone) {
            this.showNotificationPrompt();
            this.loadBookshelves();
            this.refreshBooks();
        } else {
            // The quiet sync runs in the background while the shelves load below.
            BackgroundSyncTask.startQuiet(this, new BackgroundSyncTask.SimpleCallback() {
                @Override
                public void onDone() {
                    // The message is posted 10 ms after the sync ends, so it shows after any
                    // pending layout.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Only a state past the initial one shows the message.
                            if (!LoginState.isNotInitial(BookshelfViewPagerActivity.this))
                                return;
                            KReaderLog.warn("instructionCode : " + mInstructionCode);
                            KreaderBaseActivity.dismissCurrentDialog();
                            DialogUtils.dismissCurrent();
                            LoginDialogUtil.showMessageDialog(BookshelfViewPagerActivity.this, null);
                            // The instruction code is cleared after the message shows.
                            if (!EpubTextUtils.isNullOrEmpty(mInstructionCode)) {
                                mInstructionCode = null;
                            }
                        }
                    }, 10);
                }
            }, true);
            // Both branches load the other-shelves list and then the pager.
            this.loadBookshelves();
            this.refreshBooks();
        }
    }

    /**
     * Stores the current shelf id, reloads the page in NORMAL when the app is in the foreground,
     * and, unless mIsStarting is set, preloads thumbnails, decides on the guide and the blank
     * screen, opens the guide book on the first run and broadcasts a service stop.
     */
    @Override
    protected void onStart() {
        super.onStart();
        //現在の書棚を保管
        AppPreferences.setCurrentBookshelfIdDate(this, mCurrentItemId);
        // Only a page in NORMAL reloads; a page in EDIT keeps its unsaved order.
        if(ActivityTracker.isInForeground()) {
            BookshelfViewGroup view = this.getCurrentShelfView();
            if (view != null) {
                RecyclerView recyclerView = view.findViewById(R.id.shelf_recycler_view);
                BookshelfAdapter4 adapter = (BookshelfAdapter4) recyclerView.getAdapter();
                if (adapter == null) {
                    return;
                }
                // The reload goes through loadBookFlow, with version-up handling.
                if (BookshelfItemView.DisplayMode.NORMAL == adapter.getDisplayMode()){
                    loadBookFlow(ShelfLoadTask.ShelfAction.BOOKSHELF_DETAIL);
                }
            }
        }
        // mIsStarting skips this block once and is cleared in the else branch.
        if(!BookshelfViewPagerActivity.mIsStarting) {
            // Thumbnails are not preloaded while a version up is pending.
            if(!this.getApplicationContext().getSharedPreferences("VersionUp", MODE_PRIVATE).getBoolean("versionUp", false))
                //表紙画像取得
                this.loadThumbnailUrls();
            // Only cleared here.
            if(BookshelfViewPagerActivity.mNeedsMigration) {
                BookshelfViewPagerActivity.mNeedsMigration = false;
            }
            // The guide book is found by mGuideKey; a null book turns the guide off.
            BookInfoSource book = this.bookRepository.findBook(mGuideKey);
            //ガイド表示判定
            boolean showGuide = BookshelfViewPagerActivity.mIsFirstTime && book != null
                    && !EpubDownloadHelper.shouldShowDownloadDialog(this, book);
            // The guide flag accumulates with |=, so once set it stays until the guide thread
            // clears it.
            BookshelfViewPagerActivity.mIsOnGuide |= (BookshelfViewPagerActivity.mIsOnGuideForPopup || showGuide);
            // The handler belongs to the main looper, where the blank screen is set.
            final Handler handler = new Handler();
            // The thread only posts to the main thread, which sets the blank screen and clears the
            // guide flag.
            final Thread guideThread = new Thread(){
                @Override
                public void run() {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            BlankScreenHelper.setBlankScreen(BookshelfViewPagerActivity.this, true);
                            BookshelfViewPagerActivity.mIsOnGuide = false;
                        }
                    });
                }
            };
            // join waits only for the post, not for the blank screen, which is set later on the
            // main thread.
            if (showGuide && book.isAvailable(this)) {
                try {
                    guideThread.start();
                    // join returns as soon as the thread has posted, so onStart is not held up.
                    guideThread.join();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            } else if(BookshelfViewPagerActivity.mIsOnGuide) {
                // An active guide posts without waiting.
                guideThread.start();
            } else if(!this.mConfirmOnReload) {
                // Without a guide or a confirm-on-reload, the blank screen is cleared on the main
                // thread.
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        BlankScreenHelper.setBlankScreen(BookshelfViewPagerActivity.this, false);
                    }
                });
            }
            // The guide book is opened once and the first-run markers are cleared.
            if(BookshelfViewPagerActivity.mIsFirstTime) {
                // checkAndOpenBook runs its version check before opening the book.
                checkAndOpenBook(this.bookRepository.findBook(mGuideKey));
                BookshelfViewPagerActivity.mIsFirstTime = false;
                mGuideKey = "";
            }
            //サービスの停止
            Intent intent = new Intent();
            // The stop broadcast goes out on every onStart that passes the mIsStarting check.
            intent.setAction("jp.galnorex.kreader.android.epub.SEND_STOP_SERVICE");
            this.sendBroadcast(intent);
        } else {
            BookshelfViewPagerActivity.mIsStarting = false;
        }
    }

    /**
     * Clears the visit flags, marks a restart and dirty state, pushes the shelves to the server,
     * and for a page in EDIT saves the order when it changed and collects the checked items; the
     * selection and search flags reset in every case.
     */
    @Override
    protected void onStop() {
        if(KReaderLog.enabled)
            KReaderLog.debug("BookshelfViewPagerActivity#onStop");
        // Clearing mInitialized makes the next focus gain run the reload checks.
        this.mIsPaused = false;
        this.mInitialized = false;
        this.mConfirmOnReload = false;
        super.onStop();
        ApplicationStatus app = (ApplicationStatus) this.getApplication();
        // The app status is marked before the shelves are pushed.
        app.markRestartRequested();
        app.markDirty();

        // The push has no screen, action or change log.
        BookshelfSyncController syncer = new BookshelfSyncController(this, null,null, null, null);
        // pushShelves sends the stored shelves; it runs before the edited order below is saved.
        syncer.pushShelves();

        BookshelfViewGroup view = this.getCurrentShelfView();
        if (view != null) {
            RecyclerView booksView = view.findViewById(R.id.shelf_recycler_view);
            BookshelfAdapter4 adapter = (BookshelfAdapter4) booksView.getAdapter();
            if (adapter == null){
                return;
            }
            // Only EDIT needs saving; other modes just reset the flags.
            if (BookshelfItemView.DisplayMode.EDIT == adapter.getDisplayMode()) {
                // The order is saved under mCurrentItemId, the shelf id last set by
                // onPageSelected.
                if (BookshelfViewPagerActivity.mIsOrderChanged) {
                    saveBookOrder(adapter.getBooks(), this.mCurrentItemId);
                }
                // The adapter is left holding only the checked items.
                updateCheckedItems(adapter.getBooks(), adapter);
                BookshelfViewPagerActivity.mLockSelectionMode = false;
                BookshelfViewPagerActivity.mIsSearching = false;
            } else {
                BookshelfViewPagerActivity.mLockSelectionMode = false;
                BookshelfViewPagerActivity.mIsSearching = false;
            }
        } else {
            BookshelfViewPagerActivity.mLockSelectionMode = false;
            BookshelfViewPagerActivity.mIsSearching = false;
        }
    }


    /**
     * On the first focus gain after onStop, one of three reload paths runs; when none applies,
     * mInitialized goes back to false so a later focus gain checks again. The status bar height is
     * stored once, and the alert dialog closes when no downloads are unfinished.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Losing focus does nothing.
        if (!hasFocus) {
            return;
        }
        // mInitialized is set first, so the checks run once per gain.
        if (!mInitialized) {
            mInitialized = true;

            // The three paths are exclusive; each reruns the configuration handling.
            if (mIsPaused) {
                this.onConfigurationChanged(this.getResources().getConfiguration());
            } else if (BookshelfViewPagerActivity.sReloadShelves) {
                this.onConfigurationChanged(this.getResources().getConfiguration());
                BookshelfViewPagerActivity.sReloadShelves = false;
            } else if (BookshelfViewPagerActivity.sShowCaseIfNeeded) {
                this.updateRecyclerViews();
                this.onConfigurationChanged(this.getResources().getConfiguration());
                BookshelfViewPagerActivity.sShowCaseIfNeeded = false;
            } else {
                // Nothing applied, so the next gain tries again.
                mInitialized = false;
            }
        }
        //ステータスバーの高さ取得
        if (0 == AppPreferences.getStatusbarHeight(this.getApplicationContext()))
        {
            // A stored height of 0 means it has not been measured; the window's inset height is
            // stored then.
            AppPreferences.setStatusbarHeight(this.getApplicationContext(), DisplayCutoutHelper.getStatusBarHeight(this.getWindow()));
        }

        // The alert stays while any book is unfinished.
        if (BookDownloadManager.hasUnfinishedBooks()) return;
        if (alertDialog == null) {
            return;
        }
        if (!alertDialog.isShowing()) {
            return;
        }
        alertDialog.dismiss();
    }

    /**
     * Maps the pager's index to a shelf, stores it as the app's current shelf, redraws the header,
     * reloads the other-shelves list and reloads the page.
     */
    @Override
    public void onPageSelected(int position) {
        // Any book open in progress is cancelled when the page changes.
        BookOpenViewerState.getInstance().cancelOpen();
        //書棚IDとインデックスの取得
        position = position % shelfIds.size();
        // The pager index is virtual (setupPager starts near the adapter's middle), so the
        // remainder picks the shelf; with 4 shelves, index 502 gives shelf index 2.
        mCurrentItemId = (Long) shelfIds.get(position);
        ApplicationStatus status = (ApplicationStatus) getApplication();
        // The app-wide current shelf follows the visible page.
        status.setTimestamp(mCurrentItemId);

        // The shelf id is stored in preferences as well.
        AppPreferences.setCurrentBookshelfIdDate(this, mCurrentItemId);

        //タイトル更新
        this.refreshHeader();

        // The other-shelves list is rebuilt from the new current shelf id.
        this.loadBookshelves();

        //リスト更新
        updateRecyclerViews();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    public void onShelfNameChanged(String name) {

    }

    /**
     * Same as reloadShelf: reloads the current page.
     */
    public void refreshView() {
        this.updateRecyclerViews();
    }

    /**
     * Switches the current page from NORMAL to EDIT, redraws it and its header, swaps the search
     * view for the selection view, hides the footer's mode button, and turns paging and refresh
     * off.
     */
    public void onEditModeStarted() {
        final BookshelfViewGroup view = this.getCurrentShelfView();
        if (view == null) {
            return;
        }
        RecyclerView books = view.findViewById(R.id.shelf_recycler_view);
        SwipeRefreshLayout pager = view.findViewById(R.id.swipe_layout);
        final BookshelfAdapter4 items = (BookshelfAdapter4) books.getAdapter();
        if (items == null) {
            return;
        }

        // Only NORMAL can switch; any other mode leaves the page as it is.
        if (BookshelfItemView.DisplayMode.NORMAL != items.getDisplayMode()) {
            return;
        }
        // The mode is set before the redraw, so items draw in edit style.
        items.setDisplayMode(BookshelfItemView.DisplayMode.EDIT);
        items.notifyDataSetChanged();
        this.updateShelfHeader(shelfId, items, titleView, subtitleView, countView, toolbar, backgroundDrawable, bookmarkView, coverView, books, items.getBooks(), view);

        view.findViewById(R.id.book_search).setVisibility(View.GONE);
        view.findViewById(R.id.book_select_mode).setVisibility(View.VISIBLE);
        footerView.findViewById(R.id.change_view_mode).setVisibility(View.GONE);

        applyViewMode(items.getDisplayMode());
        // Refresh stays off until the page leaves EDIT.
        pager.setEnabled(false);
    }

    /**
     * Passes the completion to the base class, then redraws the page.
     */
    public void onBookUpdated(String bookId, BookEntry bookmark) {
        // The base class's completion handling runs before the redraw.
        super.onDownloadComplete(bookId, bookmark);
        this.refreshBook(bookId);
    }

    /**
     * Computes the cover opacity target from the position ratio. Example: 1 of 3 gives 0.333,
     * rounded to 0.33, and (1 - 0.33) * 255 = 170.85, kept as 170. A cover record with displayFlag
     * 0 leaves the target unchanged.
     */
    public void updateBrightness(long shelfId, View currentView) {
        CoverDao.CoverRecord coverRecord = this.coverDao.findByBookShelfId(String.valueOf(shelfId));
        // The opaque cover style keeps its target.
        if (coverRecord != null && coverRecord.displayFlag == 0) {
            return;
        }
        //カバー画像不透明度の取得
        float opacity = (float) mCurrentPosition / mTotalPages;
        //小数第2位に四捨五入
        BigDecimal val = new BigDecimal(opacity);
        // ROUND_HALF_UP makes 0.335 0.34. The BigDecimal takes the float's exact binary value, so
        // a float that sits just under a .xx5 boundary rounds down.
        double rounded = val.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();

        // The cast drops the fraction, so 170.85 becomes 170.
        mCoverOpacityTarget = (int) ((1.0 - rounded) * 255.0);
        // A single page gives 0, and a negative target is raised to 0.
        if (mTotalPages == 1) {
            mCoverOpacityTarget = 0;
        } else if (mCoverOpacityTarget < 0) {
            mCoverOpacityTarget = 0;
        } else if (mTotalPages <= mCurrentPosition) {
            // At or past the last page, a visible today's book view gives 0; otherwise 255.
            View todayBook = currentView.findViewById(R.id.todays_book);
            if (todayBook == null) {
                mCoverOpacityTarget = 255;
            } else if (LayoutUtils.isViewVisible(BookshelfViewPagerActivity.this, currentView.findViewById(R.id.todays_book))) {
                mCoverOpacityTarget = 0;
            } else {
                mCoverOpacityTarget = 255;
            }
        }
    }
    /**
     * Set when a page-size marker removes its book; not read in this class.
     */
    public static boolean shelfChanged;
    private static boolean photoBook;
    public static boolean isRestoringFromBackground;
    BookDatabase bookDatabase;
    ImageView coverCacheListener;
    /**
     * Not read in this class.
     */
    private int backgroundAlpha = 255;

    /**
     * Wires each item view by its kind: page views toggle the header or open shared books, size
     * markers remove their book, shelf page views expand series, group details retry opens, and
     * book views open books.
     */
    @Override
    public void bindItem(BookshelfItemView view, List list, long id, GridLayoutManager gridLayoutManager, BookshelfAdapter4 bookshelfAdapter4) {
        // This kind is wired without a current page, unlike those below.
        if (view instanceof BookshelfPageView2) {
            view.setOnBookClickListener(new BookshelfItemView.BookClickListener() {
                @Override
                public void onBookToggled() {
                    BookshelfViewPagerActivity.this.refreshHeader();
                }

                @Override
                public void onBookOpened(BookInfoSource book) {
                    if (book instanceof ShelfBook) {
                        ShareHelper.openExternalApp(BookshelfViewPagerActivity.this, book);
                    }
                }
            });
            return;
        }
        // The other kinds need the current page.
        BookshelfViewGroup currentShelfView = getCurrentShelfView();
        if (currentShelfView == null) {
            return;
        }
        // A marker click closes an expanded series first, then removes its book from the page.
        if (view instanceof PageSizeMarker) {
            ((PageSizeMarker) view).setOnMarkerClickListener(new PageSizeMarker.OnMarkerClickListener() {
                @Override
                public void onMarkerClick(BookInfoSource book) {
                    // With a series placeholder in the list, onShelfAction closes that series
                    // before the book goes.
                    if (BookshelfViewPagerActivity.this.hasTypedItem(list)) {
                        BookshelfViewPagerActivity.this.onShelfAction();
                    }
                    // The expanded series id resets even when no placeholder was found.
                    currentShelfView.setShowingSeriesId(-1);
                    BookshelfViewPagerActivity.shelfChanged = true;
                    BookshelfAdapter4 adapter = (BookshelfAdapter4) ((RecyclerView) currentShelfView.findViewById(R.id.shelf_recycler_view)).getAdapter();
                    if (adapter != null) {
                        List bookItems = adapter.getBooks();
                        // The index is read before removal so the adapter gets the right position.
                        int index = bookItems.indexOf(book);
                        bookItems.remove(book);
                        adapter.notifyItemRemoved(index);
                        ((DragView) currentShelfView.findViewById(R.id.bookshelf_view_pager_activity_id_0063)).setShelfBookCount(BookshelfViewPagerActivity.this.countShelfBooks(bookItems));
                    }
                }
            });
            return;
        }
        // Shelf page views get a callback that handles series loading with the page's grid and
        // adapter.
        if (view instanceof BookshelfPageView) {
            view.setOnBookClickListener(new SeriesLoadCallback(this, list, currentShelfView, gridLayoutManager, id, bookshelfAdapter4));
            return;
        }
        // Group detail views retry the open through their own handler.
        if (view instanceof GroupDetailShelfView) {
            view.setOnBookClickListener(new BookshelfBookOpenRetryHandler(this, bookshelfAdapter4, list));
            return;
        }
        // Book views get the ordinary open handler.
        if (view instanceof BookshelfBookView) {
            view.setOnBookClickListener(new BookshelfBookOpenHandler(this, bookshelfAdapter4, list));
        }
    }

    /**
     * Refreshes each given book from the server in the background behind a wait dialog, then shows
     * a short notice and reloads the page.
     */
    class DeleteBooksTask extends AsyncTaskWrapper {
        Dialog progressDialog;
        private List books;

        DeleteBooksTask(List books2) {
            this.books = books2;
        }

        /**
         * Waits 100 ms before the updates; failures of single books are ignored and the rest go
         * on.
         */
        protected Void deleteBooks(Void... params) {
            try {
                // The short sleep comes before any update.
                Thread.sleep(100L);
            } catch (InterruptedException ignored) {
            }
            Iterator it = this.books.iterator();
            while (it.hasNext()) {
                BookInfoSource book = (BookInfoSource) it.next();
                try {
                    // A failing book does not stop the others.
                    book.updateFromServer(BookshelfViewPagerActivity.this.getApplicationContext(), BookshelfViewPagerActivity.this.bookRepository);
                } catch (Exception ignored) {
                }
            }
            return null;
        }

        /**
         * The wait dialog closes, a notice shows for about a second, and the page reloads.
         */
        protected void onBooksDeleted(Void result) {
            if (this.progressDialog != null && this.progressDialog.isShowing()) {
                this.progressDialog.dismiss();
            }
            // The notice closes from a separate thread after a second.
            final CustomDialog dialog = new CustomDialog.Builder(BookshelfViewPagerActivity.this).setMessage(2131755432).build();
            dialog.show();
            new Thread() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(1000L);
                    } catch (InterruptedException ignored) {
                    }
                    dialog.dismiss();
                }
            }.start();
            // The page reloads right away, while the notice still shows.
            BookshelfViewPagerActivity.this.updateRecyclerViews();
        }

        /**
         * The raw parameters are cast to Void[] for deleteBooks.
         */
        @Override
        protected Object doInBackground(Object[] params) {
            return deleteBooks((Void[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            onBooksDeleted((Void) result);
        }

        /**
         * The wait dialog is created once per task and shown again on reuse.
         */
        @Override
        protected void onPreExecute() {
            // A dialog kept from an earlier run is shown again.
            if (this.progressDialog != null) {
                this.progressDialog.show();
                return;
            }
            this.progressDialog = new WaitDialog(BookshelfViewPagerActivity.this);
            this.progressDialog.setCancelable(false);
            this.progressDialog.show();
        }
    }

    /**
     * A one-shot observer: on the first change it stops listening, drops the status data and
     * passes the download result to the listener.
     */
    private static class DownloadStatusObserver implements Observer {
        private final BookDownloader.DownloadListener callback;

        DownloadStatusObserver(BookDownloader.DownloadListener callback) {
            this.callback = callback;
        }

        @Override
        public void onChanged(Object obj) {
            dispatchState((SyncTarget) obj);
        }

        /**
         * The change must carry a SyncTarget, since the cast throws otherwise.
         */
        public void dispatchState(SyncTarget syncTarget) {
            // Removing itself first means later changes for this product never reach it.
            BookDownloadManager.onFinishLiveData(syncTarget.getUrl()).removeObserver(this);
            BookDownloadManager.removeStatusLiveData(syncTarget.getUrl());
            // Dispatches on the ordinal of the download state.
            switch (syncTarget.getHandler().ordinal()) {
                // The mapping follows the declaration order of the handler's enum, so reordering
                // its constants changes which callback runs. Ordinal 2 completes, 6 cancels, 4
                // reports a status, 3 reports progress, and any other ordinal is an error.
                case 2:
                    this.callback.onComplete();
                    return;
                case 6:
                    this.callback.onCancel();
                    return;
                case 4:
                    this.callback.onStatus(syncTarget.getHandler());
                    return;
                case 3:
                    this.callback.onProgress();
                    return;
                default:
                    // Every unlisted ordinal goes to onError.
                    this.callback.onError();
                    return;
            }
        }
    }

    /**
     * Removes the given books from the current shelf in the background behind a wait dialog, then
     * returns the page to NORMAL, clears placeholder ranges, reloads it and shows a notice for a
     * second.
     */
    class BookshelfBulkLoader extends AsyncTaskWrapper {
        Dialog progressDialog;
        private List books;
        private BookshelfAdapter4 shelfAdapter;

        BookshelfBulkLoader(List books2, BookshelfAdapter4 adapter) {
            this.books = books2;
            this.shelfAdapter = adapter;
        }

        /**
         * removeBooksFromShelf runs entirely in the background thread.
         */
        protected Void loadShelfBooks(String... params) {
            BookshelfViewPagerActivity.this.removeBooksFromShelf(this.books);
            return null;
        }

        /**
         * Runs on the main thread after the removal.
         */
        protected void onShelfLoaded(Void result) {
            // super.onPostExecute runs before the page updates.
            super.onPostExecute(result);
            BookshelfAdapter4 adapter = this.shelfAdapter;
            BookshelfItemView.DisplayMode mode = BookshelfItemView.DisplayMode.NORMAL;
            adapter.setDisplayMode(mode);
            // The leading placeholder ranges are cleared before the reload.
            BookshelfViewPagerActivity.this.updateBookRanges();
            BookshelfViewPagerActivity.this.updateRecyclerViews();
            BookshelfViewPagerActivity.this.applyViewMode(mode);
            if (this.progressDialog != null && this.progressDialog.isShowing()) {
                this.progressDialog.dismiss();
            }
            final CustomDialog dialog = new CustomDialog.Builder(BookshelfViewPagerActivity.this).setMessage(2131755535).build();
            dialog.show();
            // The notice closes one second later through the main handler.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    dialog.dismiss();
                }
            }, 1000L);
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return loadShelfBooks((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            onShelfLoaded((Void) result);
        }

        /**
         * As in DeleteBooksTask, the dialog is created once and shown again on reuse.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (this.progressDialog != null) {
                this.progressDialog.show();
                return;
            }
            this.progressDialog = new WaitDialog(BookshelfViewPagerActivity.this);
            this.progressDialog.setCancelable(false);
            this.progressDialog.show();
        }
    }

    /**
     * Copies the books to the target shelf (the shelf detail sheet's add): as ShelfChangeTask, but
     * the books stay on the current shelf.
     */
    final void addBooksToShelf(long targetShelfId, List books) {
        // Set when at least one new row is written, which updates the target's last-add time.
        boolean booksInserted = false;
        database.beginTransaction();
        try {
            // A book already on the target shelf is skipped, so repeated adds leave one row. New
            // rows get book type 0, empty-book flag '2', the current time and display order 0.
            try (SQLiteStatement rowCountStmt = database.compileStatement(" SELECT COUNT(1) FROM bookshelf_books WHERE _uuid =  ? AND _id = ? ");
                 SQLiteStatement shelfBookInsertStmt = database.compileStatement(" INSERT INTO bookshelf_books (_id, _uuid, _book_type,_empty_book_flag,_add_book_at, _display_order)  VALUES( ?, ?, 0, '2', ?, 0 );")) {
                for (Object book : books) {
                    String bookId = ((BookInfoSource) book).getVersion();
                    rowCountStmt.bindString(1, bookId);
                    rowCountStmt.bindLong(2, targetShelfId);
                    // A count of 0 means the book is not on the target shelf yet.
                    if (rowCountStmt.simpleQueryForLong() == 0) {
                        shelfBookInsertStmt.bindLong(1, targetShelfId);
                        shelfBookInsertStmt.bindString(2, bookId);
                        shelfBookInsertStmt.bindLong(3, System.currentTimeMillis());
                        shelfBookInsertStmt.executeInsert();
                        booksInserted = true;
                    }
                }
            }
            // The last-add time changes only when something was inserted.
            if (booksInserted) {
                shelfRepository.touchLastAddBookAt(targetShelfId);
            }
            // The target's id string is rebuilt inside the transaction.
            saveBookIds(targetShelfId);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
        ((ApplicationStatus) getApplication()).markRestartRequested();
        // The sync names the target shelf before and after, since only it changed.
        BookshelfSyncController.ShelfChangeLog changeLog = new BookshelfSyncController.ShelfChangeLog();
        changeLog.before.put(BookshelfSyncController.ShelfKey.SHELF_ID, String.valueOf(targetShelfId));
        changeLog.after.put(BookshelfSyncController.ShelfKey.SHELF_ID, String.valueOf(targetShelfId));
        new BookshelfSyncController(this, BookshelfSyncController.BookshelfScreen.BOOK_LIST, BookshelfSyncController.BookshelfAction.BOOK_LINK_BOOKSHELF, null, changeLog).syncShelfAndReload();
    }

    /** After the books went to a shelf of the detail sheet: tells how many. */
    final void showProgressDialog(List books, Map shelf, List shelves) {
        // The count is the number of books passed, whether or not each one was already on the
        // shelf.
        Toast.makeText(this, getString(R.string.BOOKSHELF_UPDATED_NUM, String.valueOf(books.size())), Toast.LENGTH_SHORT).show();
    }

    /** Moves the given books from the current shelf to the target shelf. */
    class ShelfChangeTask extends AsyncTaskWrapper<Void, Void, Void> {

        /**
         * The books to move, despite the field's name; their versions are read in doInBackground.
         */
        private List bookUuids;
        private Long targetShelfId;
        private Map extras;
        private List pendingBooks;
        Dialog progressDialog;

        /**
         * The target id is boxed and the other two values are kept only for the final notice.
         */
        ShelfChangeTask(long targetShelfId, List bookUuids, Map extras, List pendingBooks) {
            this.bookUuids = bookUuids;
            this.targetShelfId = targetShelfId;
            this.extras = extras;
            this.pendingBooks = pendingBooks;
        }

        /** Moves the books on the thread pool (the shelf detail sheet's callback starts it so). */
        final void start(Void... params) {
            // The thread pool runs the move, and onPreExecute shows the wait dialog first.
            executeOnThreadPool(params);
        }

        /**
         * In one transaction, each book is added to the target if it is not there yet, points its
         * books_local row at the target, and loses its row and id on the current shelf; then both
         * id strings are saved and a sync is sent.
         */
        @Override
        protected Void doInBackground(Void... params) {
            boolean booksInserted = false;
            try {
                // A short pause comes before the transaction.
                Thread.sleep(100);
            }
            catch(InterruptedException e) {
            }
            try {
                // A missing bookshelves row for the current shelf throws, and endTransaction then
                // rolls back.
                database.beginTransaction();
                String storedIds;
                try (Cursor bookIdsCursor = database.rawQuery("SELECT _book_ids FROM bookshelves WHERE _id = ? ",
                        new String[] { String.valueOf(BookshelfViewPagerActivity.this.shelfId) })) {
                    if(bookIdsCursor.getCount() == 0) {
                        throw new SQLException("not found bookshelves row");
                    }
                    bookIdsCursor.moveToFirst();
                    int columnIndex = bookIdsCursor.getColumnIndex("_book_ids");
                    storedIds = bookIdsCursor.getString(columnIndex);
                }
                if(EpubTextUtils.isNullOrEmpty(storedIds)) {
                    storedIds = "";
                }
                List<String> updatedIds = new ArrayList<>();
                Collections.addAll(updatedIds, storedIds.split(AppStrings.idDelimiter));

                try (SQLiteStatement rowCountStmt = database.compileStatement(" SELECT COUNT(1) FROM bookshelf_books WHERE _uuid =  ? AND _id = ? ");
                     SQLiteStatement shelfBookInsertStmt = database.compileStatement(" INSERT INTO bookshelf_books (_id, _uuid, _book_type,_empty_book_flag,_add_book_at, _display_order)  VALUES( ?, ?, 0, '2', ?, 0 );");
                     SQLiteStatement shelfBookDeleteStmt = database.compileStatement(" DELETE FROM bookshelf_books WHERE _uuid = ? AND _id = ? ");
                     SQLiteStatement bookshelfTrackerUpdateStmt = database.compileStatement(" UPDATE books_local SET _bookshelf_id = ?  WHERE _uuid = ? ")) {

                    for(Iterator it = bookUuids.iterator(); it.hasNext();) {
                        String bookId = ((BookInfoSource)it.next()).getVersion();
                        rowCountStmt.bindString(1, bookId);
                        rowCountStmt.bindLong(2, targetShelfId);
                        long rowCount = rowCountStmt.simpleQueryForLong();
                        // add the book to the target shelf unless it is already there
                        if (rowCount == 0) {
                            shelfBookInsertStmt.bindLong(1, targetShelfId);
                            shelfBookInsertStmt.bindString(2, bookId);
                            long insertTimestamp = System.currentTimeMillis();
                            shelfBookInsertStmt.bindLong(3, insertTimestamp);
                            shelfBookInsertStmt.executeInsert();
                            booksInserted = true;
                        }
                        bookshelfTrackerUpdateStmt.bindLong(1, targetShelfId);
                        bookshelfTrackerUpdateStmt.bindString(2, bookId);
                        bookshelfTrackerUpdateStmt.executeUpdateDelete();
                        updatedIds.remove(bookId);
                        shelfBookDeleteStmt.bindString(1, bookId);
                        shelfBookDeleteStmt.bindLong(2, BookshelfViewPagerActivity.this.shelfId);
                        shelfBookDeleteStmt.executeUpdateDelete();
                    }
                }

                if(booksInserted) {
                    shelfRepository.touchLastAddBookAt(targetShelfId);
                }
                saveBookIds(targetShelfId);
                shelfRepository.updateBookIds(String.valueOf(BookshelfViewPagerActivity.this.shelfId),
                        EpubTextUtils.joinStrings(updatedIds.toArray(new String[0]), AppStrings.idDelimiter));
                database.setTransactionSuccessful();
            } finally {
                database.endTransaction();
            }
            ApplicationStatus status = (ApplicationStatus) getApplication();
            status.markRestartRequested();
            StringBuilder moveLog = new StringBuilder();
            moveLog.append(targetShelfId);
            moveLog.append(AppStrings.idDelimiter);
            moveLog.append(BookshelfViewPagerActivity.this.shelfId);
            BookshelfSyncController.ShelfChangeLog changeLog = new BookshelfSyncController.ShelfChangeLog();
            HashMap beforeMap = changeLog.before;
            BookshelfSyncController.ShelfKey shelfKey = BookshelfSyncController.ShelfKey.SHELF_ID;
            beforeMap.put(shelfKey, moveLog.toString());
            changeLog.after.put(shelfKey, moveLog.toString());
            BookshelfSyncController listener = new BookshelfSyncController(BookshelfViewPagerActivity.this, BookshelfSyncController.BookshelfScreen.BOOK_LIST, BookshelfSyncController.BookshelfAction.BOOK_LINK_BOOKSHELF, null, changeLog);
            listener.syncShelfAndReload();
            Notifier.show(BookshelfViewPagerActivity.this, BookshelfViewPagerActivity.this.getText(0x7f100327), getClass().getName(), BookshelfViewPagerActivity.this.getText(0x7f10033f));
            return null;
        }

        @Override
        protected void onPostExecute(Void param) {
            if(progressDialog == null || !progressDialog.isShowing()) {
                updateBookRanges();
                updateRecyclerViews();
                showProgressDialog(bookUuids, extras, pendingBooks);
                return ;
            } else {
                progressDialog.dismiss();
                updateBookRanges();
                updateRecyclerViews();
                showProgressDialog(bookUuids, extras, pendingBooks);
            }
            return ;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if(progressDialog != null) {
                progressDialog.show();
                return ;
            } else {
                progressDialog = new WaitDialog(BookshelfViewPagerActivity.this);
                progressDialog.setCancelable(false);
                progressDialog.show();
                return ;
            }
        }
    }
}
