package jp.galnorex.kreader.android.epub.bookshelf;
import app.bookshelf.ui.BookInfoSource;
import app.bookshelf.ui.BookRecord;
import app.bookshelf.ui.BookSortMode;
import app.bookshelf.ui.BookshelfRunnable;
import app.bookshelf.ui.DownloadToastListener;
import app.bookshelf.ui.RunnableTask;

import app.sync.AccountCheckTask;
import app.sync.ApiResultCode;
import app.sync.BookDownloadTask;
import app.sync.BookEntry;
import app.sync.BookEntry2;
import app.sync.DownloadDisplay;
import app.sync.LastReadingPointUpdateTask;
import app.sync.ProductInfo;
import app.sync.ShelfLoadTask;

import app.db.AutoOrderStore;
import app.db.BookDatabase;
import app.db.BookshelfDao2;
import app.dialog.WaitDialog;
import app.subscription.CourseStatusManager;
import app.subscription.SubscriptionUtil;
import app.version.VersionNumber;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;
import androidx.lifecycle.LifecycleOwner;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import jp.galnorex.kreader.android.epub.books.BookListVersionUpTask;
import jp.galnorex.kreader.android.epub.store.StoreLauncher;
import jp.galnorex.kreader.android.epub.support.ActivityHelper;
import jp.galnorex.kreader.android.epub.support.ApplicationStatus;
import jp.galnorex.kreader.android.epub.support.AppPreferences;
import jp.galnorex.kreader.android.epub.support.BookDownloadManager;
import jp.galnorex.kreader.android.epub.support.BookOpener;
import jp.galnorex.kreader.android.epub.support.BookshelfSyncController;
import jp.galnorex.kreader.android.epub.support.FontStorageType;
import jp.galnorex.kreader.android.epub.support.EpubTextUtils;
import jp.galnorex.kreader.android.epub.support.BookFormat;
import jp.galnorex.kreader.android.epub.support.KReaderLog;
import jp.galnorex.kreader.android.epub.support.LoginState;
import jp.galnorex.kreader.android.epub.support.NetworkUtils;
import jp.galnorex.kreader.android.epub.widget.BookFilterDialog3;
import jp.galnorex.kreader.android.epub.widget.CustomDialog;
import jp.galnorex.kreader.android.epub.widget.KreaderBaseActivity;
import jp.galnorex.kreader.android.epub.widget.Notifier;

import util001.framework.init.AppStrings;

public class BookshelfViewPagerActivity extends KreaderBaseActivity implements BookshelfAdapter4.ItemBinder, GroupDetailShelfView.ShelfActionListener, BookPagerAdapter.PageViewProvider, ViewPager.OnPageChangeListener {
    public static final String IGNORE_ON_NEW_INTENT = "jp.galnorex.kreader.android.bookshelf.BookshelfViewPagerActivity.IgnoreOnNewIntent";
    private static final String INTENT_SHOW_ACTIVITY = "jp.galnorex.kreader.android.bookshelf.BookshelfViewPagerActivity.ShowActivity";
    private static final String INTENT_KSP_CONFIRM = "jp.galnorex.kreader.android.bookshelf.BookshelfViewPagerActivity.KsubscriptionConfirm";
    public static final String EXIT_APPLICATION = "jp.galnorex.kreader.android.bookshelf.BookshelfViewPagerActivity.ExitApplication";

    private static boolean fromShelfLaunch;
    private static boolean bookListLoaded;
    public static boolean restoringFromBackground;
    private static boolean firstRunPending;
    private static String currentShelfName;
    private boolean isLoading;
    private boolean isDragging;
    long shelfId;
    SQLiteDatabase database;
    BookshelfDao2 shelfRepository;
    BookDatabase bookRepository;
    private AutoOrderStore autoOrderStore;
    /**
     * This starts true, so the login check alone decides until the flag is cleared.
     */
    private boolean isInitialized = true;
    private boolean hasPendingSync = false;
    private ActivityHelper activityHelper = new ActivityHelper(this);
    private View.OnClickListener selectionClickListener = new SelectionActionClickListener(this);

    /**
     * The shelf is shown only once the auto-sync state has been set and the first-run step is no
     * longer pending.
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

    private void showSortDialog(final BookshelfViewGroup root, final BookshelfAdapter4 adapter) {
        final Date changeDate;
        long changeTime = shelfRepository.getOrderChangeTime(shelfId);
        // A stored time of 0 means the order was never changed, and the dialog receives a null
        // date.
        if (changeTime == 0) {
            changeDate = null;
        } else {
            changeDate = new Date(changeTime);
        }
        final BookSortMode prevSortMode = shelfRepository.getOrder(shelfId);
        BookFilterDialog3 dialog = new BookFilterDialog3(this, getShelfSettings(), changeDate, prevSortMode);
        dialog.setFilterListener(new BookFilterDialog3.FilterListener() {
            @Override
            public void onFilterSelected(BookSortMode sortMode) {
                // The arguments are new mode, previous mode, then shelf id, all as strings. Keep
                // this order.
                autoOrderStore.updateShelfOrder(String.valueOf(sortMode.value), String.valueOf(prevSortMode.value), String.valueOf(shelfId));
                // Book ranges are updated before the items are refreshed. The ids are saved from
                // the refreshed order before the sync runs.
                updateBookRanges();
                refreshBookshelfItems(shelfId, adapter, root);
                saveBookIds(shelfId);
                BookshelfSyncController.ShelfChangeLog changeLog = new BookshelfSyncController.ShelfChangeLog();
                changeLog.after.put(BookshelfSyncController.ShelfKey.SHELF_ID, String.valueOf(shelfId));
                changeLog.after.put(BookshelfSyncController.ShelfKey.AUTO_ORDER, String.valueOf(sortMode.value));
                // The history key records the mode that was active before this selection.
                changeLog.after.put(BookshelfSyncController.ShelfKey.AUTO_ORDER_HISTORY, String.valueOf(prevSortMode.value));
                new BookshelfSyncController(BookshelfViewPagerActivity.this, BookshelfSyncController.BookshelfScreen.BOOKSHELF_DETAIL_SORT_DIALOG, BookshelfSyncController.BookshelfAction.BOOK_SORT, null, changeLog).syncShelfAndReload();
            }

            @Override
            public void close() {
                // Closing ends any drag and reapplies the adapter's current display mode.
                isDragging = false;
                applyViewMode(adapter.getDisplayMode());
            }
        });
        dialog.setResetListener(new BookFilterDialog3.ResetListener() {
            @Override
            public void onReset() {
                Notifier.show(getApplicationContext(), getText(2131755807), getClass().getName(), getText(2131755803));
                StoreLauncher.openPrivacyPage(BookshelfViewPagerActivity.this);
            }
        });
        dialog.show();
    }

    private boolean hasTypedItem(List filteredList) {
        Iterator it = filteredList.iterator();
        while (it.hasNext()) {
            // Every element is cast to BookInfoSource, so other element types throw. The method
            // returns true at the first EmptyBookInfo, and false for an empty list.
            if (((BookInfoSource)it.next()) instanceof EmptyBookInfo) {
                return true;
            }
        }
        return false;
    }

    public static void startTopActivity(Class<?> activityClass, Context context, Intent intent) {
        // CLEAR_TOP with SINGLE_TOP brings an existing shelf instance to the front through
        // onNewIntent instead of stacking a new one. NEW_TASK lets callers start it from a
        // non-Activity context.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startAsTop(activityClass, context, intent);
    }

    private boolean isInitialized() {
        // True only when login is still needed and this instance's flag, which starts true, has
        // not been cleared.
        return LoginState.needsLogin(this) && this.isInitialized;
    }

    private static void startAsTop(Class<?> showActivityClass, Context context, Intent intent) {
        intent.setClass(context, BookshelfViewPagerActivity.class);
        if (showActivityClass != null) {
            // This static flag is set on every launch, true only when a screen to show is passed,
            // so a value from an earlier launch never carries over.
            restoringFromBackground = true;
            intent.putExtra(INTENT_SHOW_ACTIVITY, showActivityClass);
            if (KReaderLog.enabled) {
                KReaderLog.debug("startAsTop(" + showActivityClass + AppStrings.LOG_CALL_SUFFIX);
            }
        } else {
            restoringFromBackground = false;
            // An exit request must reach the running instance, so the ignore flag is true only
            // when EXIT_APPLICATION is absent.
            intent.putExtra(IGNORE_ON_NEW_INTENT, !intent.hasExtra(EXIT_APPLICATION));
        }
        boolean isSubscriptionConfirm = intent.getBooleanExtra(INTENT_KSP_CONFIRM, false);
        // Without the subscription-confirm extra the activity starts at once. With it, the start
        // waits for subscription entries to load.
        if (!isSubscriptionConfirm) {
            context.startActivity(intent);
            return;
        }
        // The wait dialog is shown only for an Activity context. Otherwise it stays null, and
        // every dismiss below checks for that.
        final WaitDialog dialog = (context instanceof Activity) ? new WaitDialog(context) : null;
        if (dialog != null) {
            // It cannot be cancelled, so the user cannot dismiss it while the subscription entries
            // are still loading.
            dialog.setCancelable(false);
            dialog.show();
        }
        // Either callback dismisses the dialog and starts the activity, so the launch happens
        // whichever result arrives.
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

    private void showPurchaseDialog(final ShelfLoadTask.ShelfAction type, Toast notification) {
        // A logged-out user goes through the account check first. Only a logged-in user registers
        // the reading-point update.
        if (!((ApplicationStatus) getApplicationContext()).getViewerSettings().isLoggedIn()) {
            AccountCheckTask.start(this, true, new ShelfRefreshListener(this, type));
            return;
        }
        String latestVersion = AppPreferences.getReadProgressRevisionFormatted(this);
        LastReadingPointUpdateTask.register(this, bookRepository, latestVersion, new ShelfRefreshCallback(this, type));
    }

    public static void openShelf(Context context, String shelfName) {
        // The static shelf fields are set before the instanceof check, so an instance that is
        // already showing picks up the new shelf name without a restart.
        fromShelfLaunch = true;
        currentShelfName = shelfName;
        if (context instanceof BookshelfViewPagerActivity) {
            return;
        }
        startTopActivity((Class<?>)null, context, new Intent());
    }

    private static void openBookWithObserver(String bookId, boolean isComplete, boolean isPurchased, FontStorageType storageType, DownloadDisplay.DownloadListener listener, Activity activity) {
        ProductInfo entry = new BookEntry2(bookId, isComplete, isPurchased, storageType);
        ShelfStateObserver observer = new ShelfStateObserver(listener);
        // The observer is bound to the activity's lifecycle and attached before the download task
        // starts.
        BookDownloadManager.getStatusLiveData(entry.getProductId()).h((LifecycleOwner) activity, observer);
        BookDownloadManager.startDownloadTask(activity, entry);
    }

    public static void openBookshelfList(final Context context, String shelfName) {
        final Intent intent = new Intent();
        fromShelfLaunch = true;
        currentShelfName = shelfName;
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.setClass(context, BookshelfListActivity.class);
        restoringFromBackground = false;
        // The intent is new here, so EXIT_APPLICATION is absent and the ignore flag is true.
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

    private static void showBookOnUi(Activity activity, final DownloadDisplay.DownloadListener listener, BookInfoSource book) {
        // Both runnables go through runOnUiThread in this order, so the listener task runs before
        // the book is shown.
        activity.runOnUiThread(new RunnableTask(listener));
        // The book must be a BookRecord, or the cast throws.
        activity.runOnUiThread(new BookshelfRunnable(book.getVersion(), ((BookRecord) book).isHispeedMode(), book.isCompleted(), book.getEpubSource(activity), listener, activity));
    }

    private void showItemOptions(final BookInfoSource item) {
        // The loading dialog is hidden before the network check, so it is gone even when the
        // method stops offline.
        hideLoadingDialog();
        if (!NetworkUtils.isNetworkAvailable(this)) {
            Toast.makeText(this, 2131755648, 0).show();
            return;
        }

        NetworkUtils.ActionCallback onConfirm = new NetworkUtils.ActionCallback() {
            @Override
            public void onAction() {
                Notifier.show(BookshelfViewPagerActivity.this, BookshelfViewPagerActivity.this.getText(2131755813), getClass().getName(), BookshelfViewPagerActivity.this.getText(2131755797));
                Notifier.show(BookshelfViewPagerActivity.this, BookshelfViewPagerActivity.this.getText(2131755822), getClass().getName(), BookshelfViewPagerActivity.this.getText(2131755885));

                showPurchaseOptions(BookshelfViewPagerActivity.this, item, new KreaderBaseActivity.ActionCallback() {
                    @Override
                    public void onFinished() {
                        new BookOpener(BookshelfViewPagerActivity.this).openBookSimple(bookRepository, item, false);
                        // This is set only after the book has been opened from the purchase
                        // options.
                        hasPendingSync = true;
                    }
                });
            }
        };

        NetworkUtils.showConfirmDialog(this, canHandleAction(item), onConfirm);
    }

    private void checkAppVersion() {
        String versionName = AppPreferences.getOldVersionNumber(getApplicationContext());
        // If no previous version is stored, the default version name is used for the comparison.
        if (EpubTextUtils.isNullOrEmpty(versionName)) {
            versionName = AppStrings.DEFAULT_VERSION_NAME;
        }
        VersionNumber currentVersion = new VersionNumber(versionName);

        // This applies whatever the stored version is, before the upgrade check can return early.
        if (LoginState.needsLogin(this)) {
            AppPreferences.setAutoSyncFirstLoginDialog(getApplicationContext(), true);
        }

        // Settings are reset only when upgrading from a version older than 4.1.0.
        final VersionNumber thresholdVersion = new VersionNumber("4.1.0");
        // For example, a stored "4.0.9" falls through to the reset, while "4.1.0" or later returns
        // here.
        if (currentVersion.compareTo(thresholdVersion) >= 0) {
            return;
        }
        AppPreferences.setComicViewerState(getApplicationContext(), BookFormat.NORMAL);
        getViewerSettings().applySettings(
                getViewerSettings().buildSettings(false, false), false, true);
    }

    final void checkBookMaintenance(final BookInfoSource item, ProductInfo.ProductType type) {
        BookEntry download = BookDownloadManager.getBookDownload(item.getVersion());
        // With no download record the book is opened directly, without a server round trip.
        if (download == null) {
            handleBookOpen(item);
            return;
        }
        new BookDownloadTask(this, item.getVersion(),
                download.getStorageType(),
                new BookDownloadTask.ResultListener() {
                    @Override
                    public void onResult(ApiResultCode code) {
                        // Server maintenance gets its own message. Every other result code shows
                        // the same generic toast.
                        if (ApiResultCode.SERVER_MAINTENANCE == code) {
                            Toast.makeText(BookshelfViewPagerActivity.this, 2131756344, Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(BookshelfViewPagerActivity.this, 2131755607, Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onComplete() {
                    }
                }).download(new Void[0]);
    }

    private void showTimedLoading() {
        final CustomDialog dialog = new CustomDialog.Builder(this)
                .setMessage(2131755533)
                .build();
        dialog.show();
        new Thread() {
            @Override
            public void run() {
                try {
                    // The dialog closes about one second later, or sooner if the sleep is
                    // interrupted.
                    Thread.sleep(1000L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                dialog.dismiss();
            }
        }.start();
    }

    private void scrollToTop(ViewGroup root) {
        RecyclerView rv = (RecyclerView) root.findViewById(2131296820);
        RecyclerView.Adapter adapter = (BookshelfAdapter4) rv.getAdapter();
        // The adapter is null until one has been attached, and then there is nothing to scroll.
        if (adapter == null) {
            return;
        }
        adapter.h(0);
    }

    final void deleteBooks(final List books) {
        hideLoadingDialog();
        // When offline, only a toast is shown and no confirmation dialog opens.
        if (!NetworkUtils.isNetworkAvailable(this)) {
            Toast.makeText(this, 2131755648, Toast.LENGTH_SHORT).show();
            return;
        }
        NetworkUtils.ActionCallback onConfirm = new NetworkUtils.ActionCallback() {
            @Override
            public void onAction() {
                Notifier.show(BookshelfViewPagerActivity.this, BookshelfViewPagerActivity.this.getText(2131755815), getClass().getName(), BookshelfViewPagerActivity.this.getText(2131755838));
                new BookOpener(BookshelfViewPagerActivity.this).showBookStorage(BookshelfViewPagerActivity.this, books);
            }
        };
        NetworkUtils.showConfirmDialog(this, false, onConfirm);
    }

    final void loadBookFlow(ShelfLoadTask.ShelfAction type) {
        // When the shelf cannot be shown yet, the version-up task runs serially in place of the
        // normal version check and load.
        if (!canShowShelf()) {
            new BookListVersionUpTask(bookRepository, null, this, new DownloadToastListener(this, type), true, true).executeSerially(new Void[0]);
            return;
        }
        checkAppVersionThenLoad(type);
    }
}
