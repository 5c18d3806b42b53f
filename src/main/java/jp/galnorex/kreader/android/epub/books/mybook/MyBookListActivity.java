/*
 * Runs the "my books" list screen: it gates which books may open, checks the app's minimum version
 * before opening, refreshes webtoon data and the bookshelf, watches for a swapped removable SD
 * card, and saves the chosen display type. Opening goes through checkAndOpenBook, which runs
 * MinimumVersionCheckTask and then picks openBookAfterAuth, openBookDirectly or openBookWithChoice
 * from the book's availability, the static openedFromViewer flag and the download helper.
 * Refreshing goes from refreshWebtoonAndBookshelf into refreshBookshelf, which reloads the list
 * once a reading-point update finishes, whatever its outcome. Static fields are shared by every
 * instance in the process, and the static helpers only forward to instance methods.
 */
package jp.galnorex.kreader.android.epub.books.mybook;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.loader.app.LoaderManager;

import com.google.android.material.appbar.AppBarLayout;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import jp.galnorex.kreader.android.epub.widget.CustomDialog;
import app.dialog.WaitDialog;
import app.bookshelf.ui.BookInfoSource;
import app.bookshelf.ui.BookRecord;
import app.subscription.SubscriptionUtil;
import app.sync.ApiResultCode;
import app.sync.BookshelfSync;
import app.sync.LastReadingPointUpdateTask;
import app.sync.ExclusiveTask;
import jp.galnorex.kreader.android.epub.books.BookListVersionUpTask;
import jp.galnorex.kreader.android.epub.bookshelf.ShelfPlacement;
import jp.galnorex.kreader.android.epub.support.ApplicationStatus;
import jp.galnorex.kreader.android.epub.support.AppPreferences;
import jp.galnorex.kreader.android.epub.support.BuildVariant;
import jp.galnorex.kreader.android.epub.support.DownloadActionReceiver;
import jp.galnorex.kreader.android.epub.support.EpubDownloadHelper;
import jp.galnorex.kreader.android.epub.support.EpubTextUtils;
import jp.galnorex.kreader.android.epub.support.KReaderLog;
import jp.galnorex.kreader.android.epub.support.MinimumVersionCheckTask;
import jp.galnorex.kreader.android.epub.support.SdCardUtil;
import jp.galnorex.kreader.android.epub.widget.ItemListSheet;
import android.content.IntentFilter;
import java.util.Iterator;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import jp.galnorex.kreader.android.epub.auth.AdditionalLoginActivity;
import jp.galnorex.kreader.android.epub.auth.AuthHelper;
import jp.galnorex.kreader.android.epub.support.AsyncTaskWrapper;
import jp.galnorex.kreader.android.epub.support.BookOpenViewerState;
import jp.galnorex.kreader.android.epub.support.LoginState;
import jp.galnorex.kreader.android.epub.support.NetworkUtils;
import jp.galnorex.kreader.android.epub.support.StatusCodes;
import jp.galnorex.kreader.android.epub.viewer.epub.finishreading.FinishReadingActivity;
import jp.galnorex.kreader.android.epub.widget.KreaderBaseActivity;
import jp.galnorex.kreader.android.epub.widget.Notifier;
import app.sync.AppStartupController;
import app.sync.CheckExpiryTask;
import app.sync.LoginCheckTask;
import android.os.Build;
import android.os.Bundle;
import android.widget.ImageButton;
import app.db.BookshelfDao2;
import jp.galnorex.kreader.android.epub.support.AutoSyncBookshelfReceiverUtil;
import app.db.CoverDao;
import app.db.FailedSendStore;
import app.db.SkinSettingDao;
import app.dialog.LayoutModes;
import app.dialog.WebViewManager;
import app.subscription.CourseStatusManager;
import app.sync.BookSyncTask;
import java.util.Date;
import java.util.HashMap;
import jp.galnorex.kreader.android.epub.bookshelf.BookshelfListActivity;
import jp.galnorex.kreader.android.epub.support.DispatcherPool;
import jp.galnorex.kreader.android.epub.support.FormatUtils;
import jp.galnorex.kreader.android.epub.support.LayoutUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import util001.framework.init.AppStrings;
import android.database.sqlite.SQLiteDatabase;
import com.google.android.gms.tasks.Task;
import app.bookshelf.ui.BookEntry;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import app.db.DatabaseHelper;
import app.db.ExternalLinkStore;
import java.util.Calendar;
import jp.galnorex.kreader.android.epub.books.BookDetailViewActivity;
import jp.galnorex.kreader.android.epub.bookshelf.ShelfBook;
import jp.galnorex.kreader.android.epub.support.ChapterNavigator;
import app.sync.BookDownloadTask;
import app.sync.ProductInfo;
import app.db.BookDatabase;
import app.db.UpdateBooksTask;
import app.net.EpubException;
import jp.galnorex.kreader.android.epub.bookshelf.BookshelfViewPagerActivity;
import jp.galnorex.kreader.android.epub.support.BookDownloadManager;
import jp.galnorex.kreader.android.epub.support.FontStorageType;
import app.license.DrmUnitUtils;
import app.bookshelf.ui.BookshelfLoaderCallbacks;
import app.sync.ResultTask;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.inputmethod.InputMethodManager;
import jp.galnorex.kreader.android.epub.auth.AppInitializer;
import jp.galnorex.kreader.android.epub.bookshelf.BookshelfItem;
import jp.galnorex.kreader.android.epub.bookshelf.EmptyBookInfo;
import jp.galnorex.kreader.android.epub.support.BookshelfSyncController;
import android.database.sqlite.SQLiteStatement;
import android.text.InputFilter;
import android.text.InputType;
import app.db.BookInfoDao;
import jp.galnorex.kreader.android.epub.bookshelf.MakeBookshelfActivity;
import jp.galnorex.kreader.android.epub.store.BaseStoreActivity;
import jp.galnorex.kreader.android.epub.support.BlankScreenHelper;
import jp.galnorex.kreader.android.epub.widget.BookFilterDialog;
import util001.framework.init.CA;
import androidx.loader.content.Loader;
import app.sync.FileDeleteTask;
import app.sync.SyncBookshelfTask;
import app.db.MarkDao;
import app.db.StickyPageStore;
import jp.galnorex.kreader.android.epub.support.BookStorage;
import jp.galnorex.kreader.android.epub.support.LoginPrompts;
import jp.galnorex.kreader.android.epub.widget.InputDialog;
import app.dialog.BookMenuPopup;
import app.sync.BookDownloadTask2;
import app.sync.ServerTimeLoader;
import app.auth.token.TokenStore;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.widget.AbsListView;
import android.widget.CheckBox;
import app.db.BookshelfStore2;
import app.db.SkinDao2;
import app.db.UnpurchasedBookDao;
import jp.galnorex.kreader.android.epub.store.StoreLauncher;
import android.os.Parcelable;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import app.book.storage.BookVersionChecker;
import app.sync.MyBookSyncTask;
import app.bookshelf.ui.GestureRecyclerListener;
import jp.galnorex.kreader.android.epub.R;
import jp.galnorex.kreader.android.epub.books.BookVersionLoader;
import jp.galnorex.kreader.android.epub.support.AutoSyncBookshelfManager;
import jp.galnorex.kreader.android.epub.support.PendingUriStore;
import jp.galnorex.kreader.android.epub.viewer.epub.epubviewer.PageViewActivity;
import jp.galnorex.kreader.android.epub.widget.LaunchState;
import jp.galnorex.kreader.android.epub.widget.SingleLineFlowLayout;
import jp.galnorex.kreader.android.epub.support.DeepLinkMatcher;
import jp.galnorex.kreader.android.epub.support.PushNotificationDownloadService;
import jp.galnorex.kreader.android.epub.support.PushNotificationSubscDownloadService;
import app.db.BookshelfSetDao;
import jp.galnorex.kreader.android.epub.store.InnerStoreActivity;
import jp.galnorex.kreader.android.epub.support.ActivityTracker;
import jp.galnorex.kreader.android.epub.support.BookOpener;
import jp.galnorex.kreader.android.epub.support.LoginDialogUtil;
import jp.galnorex.kreader.android.epub.widget.BookSortDialog;
import jp.galnorex.kreader.android.epub.widget.FooterView;
import app.sync.BookshelfSyncTask4;
import app.sync.BookshelfUpdateTask;
import app.sync.RatingUpdateTask;
import jp.galnorex.kreader.android.epub.support.ShareHelper;
import android.database.Cursor;

/**
 * List screen for the user's own books; it serves as its own loader callback and keeps its session
 * flags in static fields, so they outlive any single instance of the screen.
 */
public class MyBookListActivity extends BookListBase implements LoaderManager.LoaderCallbacks {
    private static BookTreeNode savedShelfPosition;
    public static ArrayList sharedBookList;
    /**
     * When true, a book that is already available opens directly, and checkAndOpenBook skips the
     * download-dialog check.
     */
    static boolean openedFromViewer;
    static boolean listChanged;
    private static boolean initialized;
    private static boolean autoOpenEnabled;
    static boolean restartRequested;
    /**
     * Set to true as soon as a version check is started in checkAndOpenBook, before its result
     * comes back.
     */
    private boolean busy;
    public Dialog dialog;
    private View emptyView;
    private BookTreeNode selectedItem;
    private ImageView searchButton;
    private ImageView sortButton;
    private ImageView filterButton;
    private ImageView editButton;
    private CoordinatorLayout coordinatorLayout;
    private boolean editing;
    BookshelfSync bookshelfSync;
    BookListVersionUpTask loadTask;
    ItemListSheet itemListSheet;
    WaitDialog progressDialog;
    int itemPosition;
    public BookInfoSource currentBook;
    public MyBookListActivity hostActivity;
    private ShelfPlacement shelfPlacement;
    private boolean isLoading = false;
    private int sortType = 1;
    Uri pendingUri = null;
    private boolean processingAutoSync = false;
    private boolean reservationDownload = false;
    /**
     * Handler passed to the SubscriptionUtil calls, which use it for their callbacks.
     */
    public Handler handler2 = new Handler();
    private final DownloadActionReceiver downloadActionReceiver = new DownloadActionReceiver(this);
    final LinkedList pendingBooks = new LinkedList<>();
    private boolean restored = false;
    /**
     * Wrapped as a synchronized list, so single add, remove and get calls are guarded by one lock
     * when the list is reached from more than one thread.
     */
    List pendingBookIds = Collections.synchronizedList(new ArrayList<>());
    boolean autoSyncDone = false;
    /**
     * Finishes this screen on request; broadcasts that carry any other action extra are ignored.
     */
    private final BroadcastReceiver finishReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Comparing from the constant side means a missing extra (null) simply yields false
            // instead of throwing.
            boolean isAppFinish = "MY_BOOK_LIST_ACTIVITY_FINISH"
                    .equals(intent.getStringExtra("MY_BOOK_LIST_ACTIVITY_KEY_ACTION"));
            if (!isAppFinish) {
                return;
            }
            MyBookListActivity.this.finish();
        }
    };

    /**
     * Static forwarder so outside code can reach the private layout reset.
     */
    public static void requestLayoutReset(MyBookListActivity activity) {
        activity.resetViews();
    }

    /**
     * Returns true when the current login status allows the book to open; otherwise it shows an
     * explanatory dialog and returns false. For example, status ordinal 2 with volume 2 blocks the
     * book, while status ordinal 2 with volume 1 lets it through.
     */
    private boolean checkBookStatus(BookInfoSource entry) {
        AppPreferences.LoginStatus loginStatus = AppPreferences.getLoginStatus(this);
        int statusOrdinal = loginStatus.ordinal();
        int message = -1;

        // Some login states forbid opening books of a particular volume type
        switch (statusOrdinal) {
            case 2:
                if (2 == entry.getVolume()) {
                    message = 2131755481;
                }
                break;
            case 1:
                if (1 == entry.getVolume()) {
                    message = 2131755480;
                }
                break;
            default:
                break;
        }

        // -1 means no rule matched, so the book may open without any dialog.
        if (-1 == message) {
            return true;
        }

        // The positive button hands control to BookListDialogClickListener; the negative button
        // has no listener, so the AlertDialog just closes.
        new AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(2131756185, new BookListDialogClickListener(this))
                .setNegativeButton(2131755423, null).show();
        return false;
    }

    /**
     * Hands the book's version to SubscriptionUtil.confirmEntry; EntryLookupCallback holds this
     * screen and the book for the follow-up step.
     */
    private void startBookDownload(BookInfoSource entry, Toast toast) {
        SubscriptionUtil.confirmEntry(hostActivity, entry.getVersion(), handler2,
                new EntryLookupCallback(this, entry));
    }

    /**
     * Without page view the list reloads right away; with it, reading progress is first sent
     * through LastReadingPointUpdateTask.
     */
    private void refreshBookshelf() {
        ApplicationStatus app = (ApplicationStatus) getApplicationContext();
        boolean pageViewEnabled = app.getViewerSettings().isSyncBookmark();
        if (!pageViewEnabled) {
            loadBookList();
            return;
        }

        // Both callbacks reload the list, so a failed progress update never leaves the shelf
        // stale. The revision string from AppPreferences goes along with the request.
        LastReadingPointUpdateTask.register(
                this,
                itemDao,
                AppPreferences.getReadProgressRevisionDate(this),
                new LastReadingPointUpdateTask.Callback() {
                    @Override
                    public void onSuccess(ApiResultCode result) {
                        MyBookListActivity.this.loadBookList();
                    }

                    @Override
                    public void onError() {
                        MyBookListActivity.this.loadBookList();
                    }
                });
    }

    public static void refreshAppBarLayout(MyBookListActivity activity, AppBarLayout appBar, int verticalOffset) {
        activity.onAppBarOffset(appBar, verticalOffset);
    }

    /**
     * The book opens only after the minimum-version check passes; a failure shows the update
     * dialog and opens nothing.
     */
    final void checkAndOpenBook(BookInfoSource entry) {
        new MinimumVersionCheckTask(this, new MinimumVersionCheckTask.ResultCallback() {
            @Override
            public void onFailure() {
                MinimumVersionCheckTask.showUpdateDialog(MyBookListActivity.this.hostActivity);
            }

            @Override
            public void onSuccess() {
                boolean available = entry.isAvailable(MyBookListActivity.this.hostActivity);
                // A book that is not yet available is downloaded (after the login check) before it can
                // open.
                if (!available) {
                    MyBookListActivity.this.startBookDownload(entry.getUuid(), true);
                    return;
                }
                if (MyBookListActivity.openedFromViewer) {
                    MyBookListActivity.this.openBook(entry);
                    return;
                }

                // Asks the download helper whether the user must choose first; when it says no,
                // the book opens directly.
                boolean needsDownload = EpubDownloadHelper.shouldShowDownloadDialog(MyBookListActivity.this.hostActivity, entry);
                if (!needsDownload) {
                    MyBookListActivity.this.openBook(entry);
                    return;
                }
                MyBookListActivity.this.openBookWithChoice(entry);
            }
        }).executeOnThreadPool(new Void[0]);
        busy = true;
    }

    private void showMessage(String message, Toast toast) {
        // Passes the message on to SubscriptionUtil.addEntry with the shared handler, and
        // LoginResultCallback receives the result.
        SubscriptionUtil.addEntry(hostActivity, message, true, handler2, new LoginResultCallback(this, message));
    }

    private void refreshWebtoonAndBookshelf() {
        // The webtoon refresh starts every time, even when the bookshelf sync below is skipped.
        ExclusiveTask.start(this, true, new ExclusiveTask.ResultListener() {
            @Override
            public void onResult(ApiResultCode result) {
                // The matched ordinals are the result codes named in each log line. Toasts appear
                // only in debug builds, ordinal 49 only logs, and any unlisted code is ignored
                // silently.
                switch (result.ordinal()) {
                    case 0:
                        KReaderLog.debug("WebtoonListRefreshService SUCCESS");
                        if (BuildVariant.isDebugBuild()) {
                            Toast.makeText(MyBookListActivity.this,
                                    "webtoon\u60c5\u5831\u66f4\u65b0\u306b\u6210\u529f\u3057\u307e\u3057\u305f",
                                    Toast.LENGTH_SHORT).show();
                        }
                        return;
                    case 58:
                        KReaderLog.debug("WebtoonListRefreshService NETWORK_ERROR");
                        if (BuildVariant.isDebugBuild()) {
                            Toast.makeText(MyBookListActivity.this,
                                    "webtoon\u60c5\u5831\u66f4\u65b0\u306b\u5931\u6557\u3057\u307e\u3057\u305f(\u30aa\u30d5\u30e9\u30a4\u30f3)",
                                    Toast.LENGTH_SHORT).show();
                        }
                        return;
                    case 49:
                        KReaderLog.debug("WebtoonListRefreshService ALREADY_REGISTERED");
                        return;
                    case 59:
                        KReaderLog.debug("WebtoonListRefreshService UNEXPECTED_ERROR");
                        if (BuildVariant.isDebugBuild()) {
                            Toast.makeText(MyBookListActivity.this,
                                    "webtoon\u60c5\u5831\u66f4\u65b0\u306b\u5931\u6557\u3057\u307e\u3057\u305f",
                                    Toast.LENGTH_SHORT).show();
                        }
                        return;
                    default:
                        return;
                }
            }
        });
        // When sync is not available, refreshData runs in place of the bookshelf refresh.
        if (!canSyncBooks()) {
            refreshData();
            return;
        }
        refreshBookshelf();
    }

    /**
     * Static forwarder to the instance click handler for the clear action.
     */
    public static void onViewClicked(MyBookListActivity activity, View view) {
        activity.onClearClicked(view);
    }

    /**
     * Shows the error dialog only when books are kept on removable storage and the card now
     * present is neither the original card nor the one already recorded as exchanged.
     */
    private void checkSdCardChange() {
        Context context = getApplicationContext();
        String spName = context.getPackageName();
        boolean needsChange = false;
        // A missing stored path defaults to the empty string, and any storage type of 0 or below
        // ends the check early.
        int cardType = SdCardUtil.storageTypeOf(context.getSharedPreferences(spName, Context.MODE_PRIVATE).getString("filePath", ""));
        if (cardType <= 0) {
            return;
        }

        String originalUuid = AppPreferences.getOriginalRemovableSdCard(context);
        String newUuid = SdCardUtil.loadSdCardUuid(context);

        // Without a recorded original card there is nothing to compare, so no dialog is shown.
        if (EpubTextUtils.isNullOrEmpty(originalUuid)) {
            return;
        }

        // UUIDs are compared ignoring case, so the same card in a different letter case still
        // counts as unchanged.
        if (originalUuid.equalsIgnoreCase(newUuid)) {
            return;
        }

        String exchangedUuid = AppPreferences.getExchangeRemovableSdCard(context);
        // The card counts as changed unless it was merely removed or is the already exchanged one
        if (EpubTextUtils.isNullOrEmpty(newUuid)) {
            if (!"REMOVED_ONLY".equalsIgnoreCase(exchangedUuid)) {
                needsChange = true;
            }
        } else if (!newUuid.equalsIgnoreCase(exchangedUuid)) {
            needsChange = true;
        }

        if (KReaderLog.enabled) {
            KReaderLog.debug("newExchangedSDCardUuid:" + newUuid);
            KReaderLog.debug("exchangedSDCardUuid:" + exchangedUuid);
        }

        if (needsChange) {
            showErrorDialog();
        }
    }

    private static void ignoreDialogClick(DialogInterface thisDialogInterface, int which) {
    }

    /**
     * Static forwarder to clearToast for helper classes.
     */
    public static void showToastFromHelper(MyBookListActivity activity, Toast toast) {
        activity.clearToast(toast);
    }

    /**
     * Copies eight values from source into target, pairing each getter with the setter exactly as
     * written on its line, then returns the same target object.
     */
    private BookInfoSource copyBookInfo(BookInfoSource source, BookInfoSource target) {
        target.setFormat(source.getCoverUrl());
        target.setLastPage(source.getPageNumber());
        target.setPageTotal(source.getChapterCount());
        target.setIsbn(source.getCoverPath());
        target.setSyncState(source.getSyncState());
        target.setPurchaseDate(source.getDeletedDate());
        target.setSample(source.isDownloadComplete());
        target.setAuthorKana(source.getStatusText());

        // The three record-only fields are copied only when both objects are BookRecord; otherwise
        // the target keeps its existing values.
        boolean targetIsBookRecord = target instanceof BookRecord;
        if (!targetIsBookRecord) {
            return target;
        }

        boolean sourceIsBookRecord = source instanceof BookRecord;
        if (!sourceIsBookRecord) {
            return target;
        }

        BookRecord targetRecord = (BookRecord) target;
        BookRecord sourceRecord = (BookRecord) source;

        targetRecord.setViewMode(sourceRecord.getViewMode());
        targetRecord.setMinVersion(sourceRecord.getMinVersion());
        targetRecord.setSubLevel(sourceRecord.getSubLevel());
        return target;
    }

    /**
     * As a dialog key listener, returning true consumes the key; so every key except Back is
     * swallowed, and Back is left to the dialog's default handling.
     */
    private static boolean shouldBlockBackKey(DialogInterface thisDialogInterface, int keyCode, KeyEvent keyEvent) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return false;
        }
        return true;
    }

    /**
     * Applies the chosen display type, saves it, and bolds the checked button. If the layout
     * manager or adapter has not been built yet, it stops after saving, and the new type takes
     * effect when the list is built.
     */
    private void onDisplayTypeChanged(RadioGroup group, int checkedId) {
        changeViewMode(checkedId);
        // apply() writes the preference asynchronously, so it does not block the UI thread.
        SharedPreferences.Editor editor = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE).edit();
        editor.putString("MyBookListActivityDisplayType", coverMode.toString());
        editor.apply();
        TextView checkedButton = (RadioButton) findViewById(checkedId);
        if (checkedButton != null) {
            checkedButton.setTypeface(Typeface.DEFAULT_BOLD);
        }
        StickyLayoutManager manager = stickyLayoutManager;
        if (manager == null) {
            return;
        }
        BookListAdapter adapter = this.adapter;
        if (adapter == null) {
            return;
        }
        // The manager and layout type are set before setAdapter so the rows are rebuilt with the
        // new layout when the adapter is attached again.
        adapter.configureLayoutManager(manager);
        BookListAdapter currentAdapter = this.adapter;
        currentAdapter.resetDetail(coverMode);
        recyclerView.setAdapter(currentAdapter);
        // Keep the list at the position that was visible before the switch
        int position = stickyLayoutManager.findFirstVisibleItemPosition();
        recyclerView.scrollToPosition(position);
    }

    public static void onEditConfirmed(MyBookListActivity activity, Button retryBtn, Button cancelBtn, EditText editText,
            AlertDialog dialog, View view) {
        // Static forwarder to onPasswordConfirm, passing on the dialog and its controls unchanged.
        activity.onPasswordConfirm(retryBtn, cancelBtn, editText, dialog, view);
    }

    /**
     * Shows a short-lived dialog naming the selected item and the collection list.
     */
    final void showSelectedCountDialog(List currentData, Map selectedItemObject, List collectionData) {
        final app.dialog.CustomDialog dialog;

        // Exactly one item picks the first title format; any other count, zero included, picks the
        // second. Both receive the count, so three items give the second format filled with 3.
        int count = currentData.size();
        if (count == 1) {
            dialog = new app.dialog.CustomDialog.CustomDialogBuilder(this)
                    .setTitle(String.format(getResources().getString(2131755296), Integer.valueOf(currentData.size())))
                    .bindList(selectedItemObject, collectionData)
                    .setMessage((String) selectedItemObject.get("name"))
                    .create();
            dialog.show();
        } else {
            dialog = new app.dialog.CustomDialog.CustomDialogBuilder(this)
                    .setTitle(String.format(getResources().getString(2131755297), Integer.valueOf(currentData.size())))
                    .bindList(selectedItemObject, collectionData)
                    .setMessage((String) selectedItemObject.get("name"))
                    .create();
            dialog.show();
        }

        // Closes the dialog about one second after it opens; an interrupt ends the wait early, but
        // the dismiss still runs.
        new Thread() {
            @Override
            public void run() {
                try {
                    Thread.sleep(1000L);
                } catch (InterruptedException ignore) {
                }
                dialog.dismiss();
            }
        }.start();
    }
    // UUIDs of books to be reloaded from the repository by restorePendingBooks()
    public static ArrayList pendingBookUuids;
    static boolean reloadRequested;
    /**
     * Holds the ReservationInfo built in startReservation for the book chosen last. It is replaced
     * on every confirmed reservation.
     */
    ReservationInfo reservationInfo;
    /**
     * May be null; most flows check for that before calling execute on it.
     */
    LoginCheckTask bookDownloadTask;
    private ShelfPlacement bookshelf;
    private boolean reloadNeeded = false;

    // region Note: BW 本の表示設定
    // 最後に選択されていた本のソート順を表すための SharedPreferences Key
    private static final String KEY_ORDER_BY = "orderBy";

    /**
     * The startup controller is finished on both paths. With nothing to sync, the download task
     * runs before finish; otherwise finish runs first and the sync registration follows.
     */
    private void startBookSync(final Toast toast) {
        if (toast != null) {
            this.setToast(toast);
        }
        final AppStartupController appStartupController = new AppStartupController(this.hostActivity);
        boolean syncRequired = new AutoSyncBookshelfReceiverUtil(this.hostActivity, null).hasPendingSync();
        if (!syncRequired) {
            AsyncTaskWrapper wrapper = this.bookDownloadTask;
            if (wrapper != null) {
                wrapper.execute(new Void[0]);
            }
            appStartupController.finish();
            return;
        }
        appStartupController.finish();
        MyBookListActivity activity = this.hostActivity;
        LastReadingPointUpdateTask.register(activity, this.itemDao, AppPreferences.getReadProgressRevisionDate(activity),
                new TaskSimpleCallback(this));
    }

    /**
     * Static forwarders like this one let code outside an instance reach private behaviour by
     * passing the activity in explicitly.
     */
    public static void onResetClick(MyBookListActivity activity, View view) {
        activity.handleResetClick(view);
    }

    private static void ignoreToast(Toast toast) {}

    /**
     * Chooses allBooks in stages. visibleBooks is the baseline and ORDER_BY_BOOKSHELF swaps in
     * filteredBooks. ORDER_BY_SERIES has an effect only while series mode is also enabled in
     * preferences. Each later assignment overrides the earlier ones, so if the GalnoRex-only and
     * Nico-only checks were both true, the Nico list would be the one kept.
     */
    private void applySortOrder(SortOrder sortOrder) {
        this.allBooks = this.visibleBooks;
        if (SortOrder.ORDER_BY_BOOKSHELF == sortOrder) {
            this.allBooks = this.filteredBooks;
        }
        if (SortOrder.ORDER_BY_SERIES == sortOrder && AppPreferences.isSeriesExpanded(this)) {
            if (LoginState.isBwLoginAll(this)) {
                // The inner assignment first stores the ungrouped repository list in filteredBooks;
                // the outer one then overwrites it with the grouped result.
                this.filteredBooks = filterBooks(this.filteredBooks = this.itemDao.getAllBooks(), true);
            }
            this.allBooks = this.filteredBooks;
            if (LoginState.isBwLoginOnly(this)) {
                this.allBooks = filterBooks(this.allBooks = this.itemDao.getBooks(null,
                        AppPreferences.LoginStatus.BW_LOGIN_ONLY), true);
            }
            if (LoginState.isNicoLoginOnly(this)) {
                this.allBooks = filterBooks(this.allBooks = this.itemDao.getBooks(null,
                        AppPreferences.LoginStatus.NICO_LOGIN_ONLY), true);
            }
        }
        // sortedBooks is rebuilt from collectDisplayEntries; the check below only replaces a non-null,
        // zero-length result, while a null result stays null.
        this.sortedBooks = collectDisplayEntries();
        // An empty (but not missing) list falls back to the sorted source list
        if (!hasFilterText() && !hasItems()) {
            BookInfoSource[] books = this.sortedBooks;
            if (books != null && books.length == 0) {
                this.sortedBooks = this.allBooks;
            }
        }
        // Showing the books is posted through runOnUiThread, so this method may be called from a
        // background thread.
        runOnUiThread(new MyBookActivityRunnable(this));
    }

    public static void onPasswordDialogClick(MyBookListActivity activity, DialogInterface dialog, int which) {
        activity.showPasswordDialog(dialog, which);
    }

    /**
     * Decides how a tap opens a book. With the choice dialog off, it opens at once unless download
     * confirmation is enabled, in which case confirmation is delegated. With the choice dialog on,
     * it still opens directly while FinishReadingActivity reports itself open.
     */
    private void openBookWithChoice(final BookInfoSource book) {
        boolean choiceEnabled = EpubDownloadHelper.isSkipDialogEnabled(this);
        if (!choiceEnabled) {
            boolean confirmDownload = AppPreferences.isComicViewerDownloadState(this);
            if (!confirmDownload) {
                openBook(book);
                return;
            }
            EpubDownloadHelper.startDownload(this, book, this.itemDao);
            return;
        }
        boolean finishReadingOpen = FinishReadingActivity.isOpen();
        if (!finishReadingOpen) {
            View view = EpubDownloadHelper.createCleanupDialogView(this);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setView(view);
            builder.setPositiveButton(2131756185, null);
            builder.setNegativeButton(2131755423, null);
            final AlertDialog dialog = builder.create();
            dialog.show();
            // Setting the listener on the button after
            // show() replaces the builder's default handler, so the dialog is not dismissed
            // automatically by the tap.
            dialog.getButton(DialogInterface.BUTTON_POSITIVE)
                    .setOnClickListener(new EpubDownloadHelper.CleanupDialogListener(this, dialog, book, this.itemDao) {
                @Override
                public void onClick(View clickedView) {
                    // The book is opened only when the specific radio button is checked;
                    // super.onClick always runs afterwards, whichever option was chosen.
                    int checkedRadioButtonId = ((RadioGroup) dialog.findViewById(2131297193)).getCheckedRadioButtonId();
                    if (checkedRadioButtonId == 2131297892) {
                        MyBookListActivity.this.openBook(book);
                    }
                    super.onClick(clickedView);
                }
            });
            return;
        }
        openBook(book);
    }

    /**
     * When nothing is pending, refreshPending is cleared and the list is reloaded before the
     * download task starts. When a sync is pending, both steps are left to
     * TaskResetCallback.
     */
    private void refreshAfterLogin(final Toast toast) {
        if (toast != null) {
            this.setToast(toast);
        }
        boolean syncRequired = new AutoSyncBookshelfReceiverUtil(this.hostActivity, null).hasPendingSync();
        if (!syncRequired) {
            KreaderBaseActivity.sRefreshRequested = false;
            loadBookList();
            AsyncTaskWrapper wrapper = this.bookDownloadTask;
            if (wrapper != null) {
                wrapper.execute(new Void[0]);
            }
            return;
        }
        MyBookListActivity activity = this.hostActivity;
        LastReadingPointUpdateTask.register(activity, this.itemDao, AppPreferences.getReadProgressRevisionDate(activity),
                new TaskResetCallback(this));
    }

    /**
     * Handles each stored UUID only when the repository knows it and findEntry returns an entry.
     * That entry is written back with updateBook and swapped into the list. The adapter refreshes
     * once after the loop, and the shared list is set to null so the same UUIDs are not processed
     * twice.
     */
    private void restorePendingBooks() {
        ArrayList uuids = MyBookListActivity.pendingBookUuids;
        if (uuids == null || uuids.isEmpty()) {
            return;
        }
        Iterator iterator = MyBookListActivity.pendingBookUuids.iterator();
        while (iterator.hasNext()) {
            String uuid = (String) iterator.next();
            BookInfoSource stored = this.itemDao.findBook(uuid);
            if (stored != null) {
                BookInfoSource entry = findEntry(uuid);
                if (entry != null) {
                    this.itemDao.updateBook(entry, this);
                    replaceBookEntry(entry);
                }
            }
        }
        this.adapter.notifyDataSetChanged();
        MyBookListActivity.pendingBookUuids = null;
    }

    public static void onRefreshAfterLogin(MyBookListActivity activity, Toast toast) {
        activity.refreshAfterLogin(toast);
    }

    private void openAdditionalLogin(final Context context) {
        context.startActivity(new Intent(context, AdditionalLoginActivity.class));
    }

    /**
     * Same gate as startBookSync, but without an AppStartupController.
     */
    private void executeTaskAfterSync(final Toast toast) {
        if (toast != null) {
            this.setToast(toast);
        }
        boolean syncRequired = new AutoSyncBookshelfReceiverUtil(this.hostActivity, null).hasPendingSync();
        if (!syncRequired) {
            AsyncTaskWrapper wrapper = this.bookDownloadTask;
            if (wrapper != null) {
                wrapper.execute(new Void[0]);
            }
            return;
        }
        MyBookListActivity activity = this.hostActivity;
        LastReadingPointUpdateTask.register(activity, this.itemDao, AppPreferences.getReadProgressRevisionDate(activity),
                new TaskSimpleCallback(this));
    }

    public static void onShowSyncResult(MyBookListActivity activity, Toast toast) {
        activity.showSyncResult(toast);
    }

    /**
     * Overwrites the stored account name, token, session key and cookie, then runs a
     * BookListVersionUpTask with both trailing flags true. Any toast it returns is shown directly
     * rather than stored through setToast.
     */
    private void resetLoginAndUpdate() {
        AppPreferences.setAccountName(getApplicationContext(), "");
        AppPreferences.setAccountToken(getApplicationContext(), "");
        AppPreferences.setSessionKey(getApplicationContext(), "");
        AppPreferences.setSessionCookie(getApplicationContext(), "");
        new BookListVersionUpTask(this.itemDao, null, this,
                new BookListVersionUpTask.ToastListener() {
            @Override
            public void onToast(Toast toast) {
                if (toast != null) {
                    toast.show();
                }
            }
        }, true, true).execute(new Void[0]);
    }

    /**
     * The adapter refreshes on both paths. On the sync path it refreshes right after registration,
     * without waiting for SyncAndRefreshCallback.
     */
    private void syncAndRefresh(final Toast toast) {
        if (toast != null) {
            this.setToast(toast);
        }
        boolean syncRequired = new AutoSyncBookshelfReceiverUtil(this.hostActivity, null).hasPendingSync();
        if (!syncRequired) {
            this.bookDownloadTask.execute(new Void[0]);
            this.adapter.notifyDataSetChanged();
            return;
        }
        MyBookListActivity activity = this.hostActivity;
        LastReadingPointUpdateTask.register(activity, this.itemDao, AppPreferences.getReadProgressRevisionDate(activity),
                new TaskSimpleCallback(this));
        this.adapter.notifyDataSetChanged();
    }

    public static void onReloadAllClick(MyBookListActivity activity, View view) {
        activity.reloadAll(view);
    }

    /**
     * When logged in, it runs a version-up task with false where resetLoginAndUpdate passes true.
     * The caller's fullSync and reopen choices travel to LoadBookCallback together with the
     * UUID. When not logged in, only the login launcher starts.
     */
    final void checkLoginAndUpdate(String uuid, boolean fullSync, boolean reopen) {
        boolean loggedIn = LoginState.needsLogin(this);
        if (loggedIn) {
            new BookListVersionUpTask(this.itemDao, null, this, new LoadBookCallback(this, uuid, reopen),
                    false, fullSync).execute(new Void[0]);
            return;
        }
        AuthHelper.startLogin(this);
    }

    /**
     * Order matters: the view state is reset before loadContent, and
     * refreshUi runs last, against the freshly loaded content.
     */
    private void resetAndLoadContent() {
        resetViews();
        loadContent();
        refreshUi();
    }

    public static void onIgnoredClick(final View view) {
        ignoreClick(view);
    }

    /**
     * Without a network it only shows a toast. Otherwise nothing happens until the user confirms
     * the dialog, and canHandleAction(book) is passed to that dialog.
     */
    private void startReservation(final BookInfoSource book) {
        boolean networkAvailable = NetworkUtils.isNetworkAvailable(this);
        if (networkAvailable) {
            NetworkUtils.ActionCallback actionCallback = new NetworkUtils.ActionCallback() {
                @Override
                public void onAction() {
                    Context context = MyBookListActivity.this;
                    Notifier.show(context, context.getText(2131755819),
                            getClass().getName(), MyBookListActivity.this.getText(2131755876));
                    MyBookListActivity activity = MyBookListActivity.this;
                    // A chained assignment: currentBook and the local selected both point to book.
                    BookInfoSource selected = activity.currentBook = book;
                    activity.reservationInfo = activity.new ReservationInfo(selected, false);
                    String uuid = book.getUuid();
                    // A book already in the repository is selected on the shelf instead; only
                    // books not in the repository start the reservation.
                    boolean contained = MyBookListActivity.this.itemDao.hasItem(uuid);
                    if (!contained) {
                        MyBookListActivity.this.reservationInfo.showReservation();
                        return;
                    }
                    MyBookListActivity.this.moveBookToShelf(uuid, null);
                }
            };
            NetworkUtils.showConfirmDialog(this, canHandleAction(book), actionCallback);
            return;
        }
        Toast.makeText(this, 2131755648, Toast.LENGTH_SHORT).show();
    }

    /**
     * Clears search state, filters and the stored search word, and updates the toolbar.
     * MyBookListReloadRunnable is then posted to run 100 ms later on the handler rather than inline.
     */
    private void handleResetClick(View view) {
        hideKeyboard();
        resetViews();
        AppPreferences.clearSearchWord(this);
        setSearchVisibility(View.GONE);
        loadContent();
        this.handler.postDelayed(new MyBookListReloadRunnable(this), 100L);
    }

    public static void onApplyShelfResult(MyBookListActivity activity, LoginCheckTask task, Toast toast) {
        activity.loginAndReload(task, toast);
    }

    /**
     * Returns false only when the UUID is not in the repository. True means the request was
     * handled in some way. Checks run in order: safe-search status, checkBookStatus, then
     * availability. An unavailable book is passed to CheckExpiryTask and is not opened here; only
     * a book passing all three checks marks busy and is opened.
     */
    final boolean findBookById(final String uuid, final boolean resume) {
        final BookInfoSource book = this.itemDao.findBook(uuid);
        if (book == null) {
            return false;
        }
        if (AppPreferences.isSafeSearchModeState(this.hostActivity) && StatusCodes.isValidCode(book.getDescription())) {
            this.showConfirmDialog();
            return true;
        }
        if (!this.checkBookStatus(book)) {
            return true;
        }
        if (!book.isAvailable(this.getApplicationContext())) {
            new CheckExpiryTask(book, this.itemDao, this.hostActivity,
                    new ExpiryCheckCallback(this, book)).execute(new Void[0]);
            return true;
        }
        this.busy = true;
        this.checkAndOpenBook(book);
        return true;
    }

    private void showSortDialog(View view) {
        // Shared viewer-open state is cleared before the sort dialog appears.
        BookOpenViewerState.getInstance().cancelOpen();
        BookSortDialog dialog = new BookSortDialog(this.hostActivity, getSupportFragmentManager(), getSortOrder());
        dialog.setListener(new MyBookListSelectCallback(this));
        dialog.showSheet();
    }

    private void registerLocalReceiver() {
        // Local broadcasts carrying this action string reach finishReceiver; LocalBroadcastManager
        // delivers only within the app's own process.
        LocalBroadcastManager.getInstance(this).registerReceiver(this.finishReceiver,
                new IntentFilter("MY_BOOK_LIST_ACTIVITY_LOCAL_RECEIVER_INTENT"));
    }

    public static void onRefreshBookList(MyBookListActivity activity) {
        activity.refreshBookList();
    }

    /**
     * The parameters match View.OnLayoutChangeListener. Each child of categoryFilterLayout is cast to
     * TextView, and the flow layout is rebuilt at the source's measured width. With no children
     * the method returns early and the flow layout keeps its old tags.
     */
    private void onTagLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop,
            int oldRight, int oldBottom) {
        if (this.categoryFilterLayout.getChildCount() <= 0) {
            return;
        }
        List list = new ArrayList<>();
        for (int index = 0; index < this.categoryFilterLayout.getChildCount(); index++) {
            list.add((TextView) this.categoryFilterLayout.getChildAt(index));
        }
        int measuredWidth = this.categoryFilterLayout.getMeasuredWidth();
        this.primaryFlowLayout.removeAllViewsInLayout();
        this.primaryFlowLayout.trimToWidth(list, measuredWidth);
    }

    /**
     * Only sets the shared static flag and touches no instance.
     */
    public static void requestReload() {
        reloadRequested = true;
    }

    public static void onPerformUpdate(MyBookListActivity activity) {
        activity.runVersionUpWithSync();
    }

    /**
     * 最後に選択されていた本のソート順を取り出すメソッド
     *
     * @param preferences 取り出し先の SharedPreferences
     * @return 最後に選択されていた本のソート順。まだ設定されたものが無い場合、{@link #defaultSortOrder} の値。
     */
    private String loadSortOrder(final SharedPreferences preferences) {
        try {
            return preferences.getString(KEY_ORDER_BY, defaultSortOrder().toString());
        } catch (final ClassCastException e) {
            return defaultSortOrder().toString();
        }
    }

    /**
     * Runs the same three steps in the same order as resetAndLoadContent.
     */
    private void resetAndLoadContentOnReturn() {
        resetViews();
        loadContent();
        refreshUi();
    }
   /**
    * Static, so it outlives this activity instance; savePreferences stores the current rootNode
    * here.
    */
   private static BookTreeNode cachedBookListTree;
   private SkinSettingDao bookDataSource;
   private CoverDao shelfDataSource;
   private SkinDao2 readingDataSource;

   /**
    * Reads the saved tab with a default of 1. Tab 3 is kept only while CourseStatusManager reports
    * a saved course; for example, a stored 3 with no saved course gives sortType 1.
    */
   private void restoreSavedTab() {
      KReaderLog.verbose("restoreBookListActivityState");
      int tab = this.getSharedPreferences(this.getPackageName(), Context.MODE_PRIVATE).getInt("nicoBwTabBwTabSelected", 1);
      this.sortType = tab;
      if (3 == tab) {
         boolean loaded = (new CourseStatusManager()).hasSavedCourse(this);
         if (!loaded) {
            this.sortType = 1;
         }
      }
   }

   public static void forwardHideToast(MyBookListActivity activity, Toast toast) {
      activity.hideToast(toast);
   }

   /**
    * A missing key gives null. If a ClassCastException reaches the catch, the name of the buy-time
    * default order is returned instead.
    */
   private String getStatusType(Bundle bundle) {
      try {
         return bundle.getString("MyBookListActivity.orderBy");
      } catch (ClassCastException cast) {
         return this.defaultSortOrder().toString();
      }
   }

   /**
    * Saves the filter state before recomputing sortedBooks. The view update is posted through
    * runOnUiThread, so callers on other threads can use this method.
    */
   private void refreshSortedBooks() {
      this.saveListState();
      super.sortedBooks = this.collectDisplayEntries();
      this.runOnUiThread(new MyBookActivityRunnable(this));
   }

   /**
    * When the flag is clear, only refreshData runs. Otherwise the flag is cleared first and the
    * version-up task is started with a toast notifier.
    */
   final void checkVersionAndSync() {
      boolean tempInitState = initialized;
      if (!tempInitState) {
         this.refreshData();
      } else {
         initialized = false;
         BookListVersionUpTask bookListVersionUpTask = new BookListVersionUpTask(this.itemDao, null, this, new MyBookListToastNotifier(this));
         bookListVersionUpTask.execute(new Void[0]);
      }

   }

   public static void forwardDialogCancel(MyBookListActivity activity, DialogInterface dialog, int which) {
      activity.handleDialogCancel(dialog, which);
   }

   /**
    * Maps the saved shelf order to a column name: 0 gives _name, 1 gives _create_at, 2 gives
    * _last_add_book_at and 3 gives _display_order. For example, a stored 2 makes listBookshelves
    * sort by _last_add_book_at. Any other value leaves the column as the empty string.
    */
   final void loadShelfSummaries() {
      this.pendingBooks.clear();
      SharedPreferences shelvesPrefs = this.getSharedPreferences("bookshelvesSetting", Context.MODE_PRIVATE);
      int sittingValue = shelvesPrefs.getInt("_order", app.bookshelf.ui.BookshelfSortOrder.CREATE_AT.getValue());
      String orderColumnValue = "";
      switch(sittingValue) {
      case 0:
         orderColumnValue = "_name";
         break;
      case 1:
         orderColumnValue = "_create_at";
         break;
      case 2:
         orderColumnValue = "_last_add_book_at";
         break;
      case 3:
         orderColumnValue = "_display_order";
      }

      BookshelfDao2.ShelfSummary[] arr = this.bookDao.loadShelvesBy(orderColumnValue);

      for(int i = 0; i < arr.length; ++i) {
         BookshelfDao2.ShelfSummary segment = arr[i];
         // The count covers books on this shelf, looked up through itemDao.
         int showCount = this.bookDao.countVisibleBooks(this, this.itemDao, segment.id);
         String skinId = this.bookDao.getSkinId(segment.id);
         CoverDao.CoverRecord coverObj = this.shelfDataSource.findByBookShelfId(String.valueOf(segment.id));
         Map map = new HashMap();
         map.put("name", segment.name);
         map.put("id", String.valueOf(segment.id));
         // Shelves with no skin get no skinId or thumbnailImageUrl keys. The thumbnail URL comes
         // from the SkinRecord that the DAO fills in for this skinId.
         if (skinId != null) {
            map.put("skinId", skinId);
            SkinDao2.SkinDetail bookMeta = new SkinDao2.SkinDetail();
            bookMeta.skinId = skinId;
            this.readingDataSource.loadDetails(bookMeta);
            SkinDao2.SkinRecord subBookMeta = new SkinDao2.SkinRecord();
            subBookMeta.skinId = skinId;
            this.readingDataSource.load(subBookMeta);
            map.put("thumbnailImageUrl", subBookMeta.thumbnailImageUrl);
         }

         // Exactly one book uses the first string resource; every other count, including 0, uses
         // the second.
         if (showCount == 1) {
            map.put("count", this.getString(2131755484, new Object[]{showCount}));
         } else {
            map.put("count", this.getString(2131755485, new Object[]{showCount}));
         }

         String newSkinId = this.bookDao.getNewSkinId(segment.id);
         // newSkinId is stored even when no setting is found for it; background is added only when
         // a setting exists.
         if (newSkinId != null) {
            SkinSettingDao.SkinSetting newSkinBookMeta = this.bookDataSource.findSetting(newSkinId);
            map.put("newSkinId", newSkinId);
            if (newSkinBookMeta != null) {
               map.put("background", newSkinBookMeta.background);
            }
         }

         // The cover fields are stored as strings and are left out entirely for shelves without a
         // cover record.
         if (coverObj != null) {
            map.put("coverType", String.valueOf(coverObj.coverType));
            map.put("coverOriginalId", coverObj.originalId);
            map.put("displayFlg", String.valueOf(coverObj.displayFlag));
         }

         this.pendingBooks.add(map);
      }

   }

   /**
    * Replaces the contents of extraMap and bookList in place rather than swapping the objects, so
    * other holders of these collections see the new values. The state is saved and the tags
    * rebuilt before shutdown is called on DispatcherPool and FilterReloadTask is queued.
    */
   private void applyFilterState(Map filterBits, String searchWord, List labels) {
      this.showProgressDialog();
      super.extraMap.clear();
      super.extraMap.putAll(filterBits);
      super.bookList.clear();
      super.bookList.addAll(labels);
      this.currentQuery = searchWord;
      this.updateSearchHeader();
      this.saveExtras(searchWord);
      this.buildFilterTags(super.filterGroupLayout);
      this.updatePanelPadding();
      DispatcherPool.getInstance().shutdown();
      DispatcherPool.getInstance().execute(new MyBookListUpdateRunnable(this));
   }

   /**
    * Runs only while LoginState.isNotInitial is false. It stores the default sort mode name and
    * the layout manager's position, and hands rootNode and items to BookshelfListActivity's static
    * setters. The edits are written with apply, which does not wait for the disk write.
    */
   private void savePreferences() {
      boolean isInited = LoginState.isNotInitial(this);
      if (!isInited) {
         SharedPreferences prefs = this.getSharedPreferences(this.getPackageName(), Context.MODE_PRIVATE);
         SharedPreferences.Editor editor = prefs.edit();
         editor.putString("orderBy", BookListBase.defaultSortMode.toString());
         BookshelfListActivity.setMyBookGroup(super.rootNode);
         BookshelfListActivity.setBookList(super.items);
         int position = super.stickyLayoutManager.findFirstVisibleItemPosition();
         editor.putInt("MyBookListActivityPosition", position);
         MyBookListActivity.cachedBookListTree = super.rootNode;
         editor.apply();
      }

   }

   public static void forwardStartBookSync(MyBookListActivity activity, Toast toast) {
      activity.startBookSync(toast);
   }

   private BookListBase.SortOrder defaultSortOrder() {
      return BookListBase.SortOrder.ORDER_BY_BUY_TIME;
   }

   private static void cancelDialogQuietly(DialogInterface dialog, int which) {
      dialog.cancel();
   }

   /**
    * Stores the selected labels as a JSON array string in list order, the query as editString, and
    * extraMap as a JSON object string under conditionMap. Every call overwrites all three keys.
    */
   private void saveListState() {
      SharedPreferences prefs = this.getSharedPreferences(this.getPackageName(), Context.MODE_PRIVATE);
      SharedPreferences.Editor editor = prefs.edit();
      JSONArray array = new JSONArray();

      for(int i = 0; i < super.bookList.size(); ++i) {
         array.put(super.bookList.get(i));
      }

      editor.putString("selectLabelList", array.toString());
      editor.putString("editString", this.currentQuery);
      JSONObject jObject = new JSONObject(super.extraMap);
      editor.putString("conditionMap", jObject.toString());
      editor.apply();
   }

   public static void forwardResetLayout(MyBookListActivity activity) {
      activity.resetViews();
   }

   /**
    * A null allBooks gives an empty list. A single KeywordMatcher built from currentQuery is
    * reused for every book, and matching books keep their original order.
    */
   private List buildFilteredList() {
      BookInfoSource[] books = this.allBooks;
      List out = new ArrayList();
      BookListBase.KeywordMatcher matcher = new BookListBase.KeywordMatcher(this.currentQuery);
      if (books != null) {
         for(BookInfoSource book : books) {
            boolean passes = this.passesFilter(book, matcher);
            if (passes) {
               out.add(book);
            }
         }
      }

      return out;
   }

   /** Whether the book passes the current search (as buildFilteredList). */
   public boolean showBookOptions(BookInfoSource book) {
      return this.passesFilter(book, new BookListBase.KeywordMatcher(this.currentQuery));
   }

   /** A book that is neither downloaded nor downloading: the download choice. */
   public void showBookDialog(BookInfoSource book) {
      openBookWithChoice(book);
   }

   public void onBookDeleted(BookInfoSource book) {
      deleteSelected(Collections.singletonList(book));
   }

   /** A long press selects the book and enters edit mode, as on the list's own rows. */
   public void onBookSelected(BookInfoSource book) {
      updateBookSelection(book, true);
      enterEditMode();
   }

   private static void cancelDialogSilently(DialogInterface dialog, int which) {
      dialog.cancel();
   }

   /**
    * Builds one SendRecord with fixed category, action and label strings, plus the layout mode,
    * the device model and the current time. The user agent is the system http.agent property
    * followed by the separator and the WebViewManager suffix. The callbacks only log, and only
    * while KReaderLog.enabled is set.
    */
   private void sendReviewData() {
      List reviewDatas = new ArrayList();
      FailedSendStore.SendRecord reviewData = new FailedSendStore.SendRecord();
      reviewData.action1 = "アプリ評価-android";
      reviewData.action2 = "評価ダイアログ";
      reviewData.action3 = "表示";
      reviewData.member = String.valueOf(LayoutModes.getLayoutMode(this.hostActivity));
      String appVersionName = WebViewManager.getInstance().buildUserAgentSuffix(this.hostActivity);
      reviewData.ua = System.getProperty("http.agent") + AppStrings.SEPARATOR + appVersionName;
      reviewData.device = Build.MODEL;
      reviewData.at = FormatUtils.formatIsoDateAlt(new Date());
      reviewDatas.add(reviewData);
      BookSyncTask task = new BookSyncTask(this.hostActivity, reviewDatas, new BookSyncTask.SyncCallback() {
         @Override
         public void onPending(List<?> review) {
            if (KReaderLog.enabled) {
               KReaderLog.debug("review data send failed!re-send data size:" + (review != null ? review.size() : 0));
            }

         }

         @Override
         public void onCurrent(Context contexts, FailedSendStore.SendRecord review) {
            if (KReaderLog.enabled) {
               KReaderLog.debug("review data send completed!posted data:" + review.toString());
            }

         }
      });
      task.executeOnThreadPool(new Void[0]);
   }

   public static void forwardToggleEditMode(MyBookListActivity activity, ImageButton button, View view) {
      activity.toggleEditMode(button, view);
   }

   /**
    * When filter text exists, the keyword matches are passed into filterBooks, so the item filter
    * narrows them; without filter text, filterBooks receives null. When neither path produces a
    * list, an empty array is returned.
    */
   private BookInfoSource[] collectDisplayEntries() {
      List out = new ArrayList();
      List filtered = null;
      if (this.hasFilterText()) {
         filtered = this.buildFilteredList();
      }

      List all = null;
      if (this.hasItems()) {
         all = this.filterBooks(filtered);
      }

      // The item filter's result wins; keyword matches are used only without it.
      if (all != null) {
         out.addAll(all);
      } else if (filtered != null) {
         out.addAll(filtered);
      }

      return (BookInfoSource[])out.toArray(new BookInfoSource[0]);
   }

   /**
    * When logged out, the login check runs directly. When logged in, a reading-point update is
    * registered first and its ReloadCallback carries the check task. adapter.notifyDataSetChanged() runs on both
    * branches, right after that work is started.
    */
   private void loginAndReload(LoginCheckTask loginCheckTask, Toast toast) {
      if (toast != null) {
         this.setToast(toast);
      }

      ApplicationStatus status = (ApplicationStatus)this.getApplicationContext();
      boolean isLoggedIn = LoginState.needsLogin(this);
      if (!isLoggedIn) {
         loginCheckTask.execute(new Void[0]);
         super.adapter.notifyDataSetChanged();
      } else {
         MyBookListActivity ctx = this.hostActivity;
         LastReadingPointUpdateTask.register(ctx, this.itemDao, AppPreferences.getReadProgressRevisionDate(ctx), new ReloadCallback(this, loginCheckTask));
         super.adapter.notifyDataSetChanged();
      }

   }

   /**
    * Only tablet layouts are resized, to 0.618 of the screen width; for example, 1000 px gives 618
    * px. The value is truncated by the int cast.
    */
   private void updateEmptyViewWidth() {
      if (isTabletLayout()) {
         this.emptyView.getLayoutParams().width = (int)(LayoutUtils.getScreenWidth(this) * 0.618);
      }

   }

   public static void forwardResetAndReload(MyBookListActivity activity) {
      activity.resetAndReload();
   }

   public static BookListBase.SortOrder getDefaultSortOrder() {
      return BookListBase.defaultSortMode;
   }

   /**
    * Follows the same login branching as loginAndReload, but uses RefreshCallback and makes
    * no adapter call.
    */
   private void loginAndRefresh(LoginCheckTask loginCheckTask, Toast toast) {
      if (toast != null) {
         this.setToast(toast);
      }

      ApplicationStatus status = (ApplicationStatus)this.getApplicationContext();
      boolean baseIntent = LoginState.needsLogin(this);
      if (!baseIntent) {
         loginCheckTask.execute(new Void[0]);
      } else {
         MyBookListActivity diff = this.hostActivity;
         LastReadingPointUpdateTask.register(diff, this.itemDao, AppPreferences.getReadProgressRevisionDate(diff), new RefreshCallback(this, loginCheckTask));
      }

   }

   /**
    * A null display array triggers reloadBookLists, and the array is read again afterwards, so
    * itemCount reflects the reload and stays 0 if the result is still null.
    */
   private void updateCountsAndButtons() {
      BookInfoSource[] displayedBooks = this.getDisplayBooks();
      if (displayedBooks == null) {
         this.reloadBookLists();
      }

      int itemCount = 0;
      BookInfoSource[] segmentBooks = this.getDisplayBooks();
      if (segmentBooks != null) {
         itemCount = this.getDisplayBooks().length;
      }

      BookInfoSource[] books = this.allBooks;
      // There are three states. With no books at all, the header is shown and the divider hidden.
      // With books but none displayed, the header and divider are shown. Otherwise the list is
      // shown.
      if (books != null && books.length != 0) {
         if (itemCount > 0) {
            this.recyclerView.setVisibility(View.VISIBLE);
            this.emptyView.setVisibility(View.VISIBLE);
            this.headerText.setVisibility(View.GONE);
            this.dividerView.setVisibility(View.VISIBLE);
            super.swipeRefresh.setEnabled(true);
            // The filter bars are shown only while editing.
            if (this.displayMode == BaseBookView.ListMode.EDIT) {
               this.searchFilterCell.filterBar.setVisibility(View.VISIBLE);
               this.searchFilterCell2.filterBar.setVisibility(View.VISIBLE);
            } else {
               this.searchFilterCell.filterBar.setVisibility(View.GONE);
               this.searchFilterCell2.filterBar.setVisibility(View.GONE);
            }
         } else {
            this.recyclerView.setVisibility(View.GONE);
            this.emptyView.setVisibility(View.GONE);
            this.headerText.setVisibility(View.VISIBLE);
            this.headerText.setCompoundDrawablesWithIntrinsicBounds(0, 2131231016, 0, 0);
            this.dividerView.setVisibility(View.VISIBLE);
            super.swipeRefresh.setEnabled(true);
            this.updateTopPadding();
            this.searchFilterCell.filterBar.setVisibility(View.GONE);
            this.searchFilterCell2.filterBar.setVisibility(View.GONE);
         }
      } else {
         this.recyclerView.setVisibility(View.GONE);
         this.emptyView.setVisibility(View.GONE);
         this.headerText.setVisibility(View.VISIBLE);
         this.headerText.setCompoundDrawablesWithIntrinsicBounds(0, 2131231016, 0, 0);
         this.dividerView.setVisibility(View.GONE);
         super.swipeRefresh.setEnabled(true);
         this.updateTopPadding();
      }

      // Both filter cells, and the main and sub labels of each, always show the same count.
      this.searchFilterCell.countText.setText(String.valueOf(itemCount));
      this.searchFilterCell.countTextSub.setText(String.valueOf(itemCount));
      this.searchFilterCell2.countText.setText(String.valueOf(itemCount));
      this.searchFilterCell2.countTextSub.setText(String.valueOf(itemCount));
      // The unit text uses the singular resource only for exactly one book; 0 and larger counts
      // use the other resource.
      if (itemCount == 1) {
         this.searchFilterCell.unitText.setText(2131756616);
         this.searchFilterCell.unitTextSub.setText(2131756616);
         this.searchFilterCell2.unitText.setText(2131756616);
         this.searchFilterCell2.unitTextSub.setText(2131756616);
      } else {
         this.searchFilterCell.unitText.setText(2131756619);
         this.searchFilterCell.unitTextSub.setText(2131756619);
         this.searchFilterCell2.unitText.setText(2131756619);
         this.searchFilterCell2.unitTextSub.setText(2131756619);
      }

   }

   public static void forwardCancelDialog(DialogInterface dialog, int which) {
      MyBookListActivity.cancelDialog(dialog, which);
   }

   final void showLoading() {
      this.updateLoadingState(true);
   }

   /**
    * The tags and padding are rebuilt before the counts and visibility are updated.
    */
   private void refreshUi() {
      this.buildFilterTags(super.filterGroupLayout);
      this.updatePanelPadding();
      this.updateCountsAndButtons();
   }

    /**
     * Sets reloadMarked, not initialized; the three mark methods each set a different static flag.
     */
    /** The sort order that every my-books list shares (defaultSortMode, which setOrderBy stores). */
    public static SortOrder getSortOrder() {
        return defaultSortMode;
    }

    public static void markReloadNeeded() {
        MyBookListActivity.reloadMarked = true;
    }

    public static void markRefreshNeeded() {
        MyBookListActivity.initialized = true;
    }

    public static void markResyncNeeded() {
        MyBookListActivity.autoOpenEnabled = true;
    }

    /** The list's initialized flag: set by markRefreshNeeded, cleared when its version-up runs or a viewer link opens. */
    public static boolean isInitialized() {
        return MyBookListActivity.initialized;
    }

    boolean downloadRunning = false;

    /**
     * Set to true by markReloadNeeded.
     */
    private static boolean reloadMarked;

    /**
     * The static access methods from here to accessStartBookDownload only forward to a private or
     * instance member, so listener classes outside the instance can call them with an explicit
     * activity.
     */
    public static void accessShowMessage(MyBookListActivity activity, String message, Toast toast) {
        activity.showMessage(message, toast);
    }

    /**
     * Forwards to isNotBackKey; onDialogKeyEvent below forwards to shouldBlockBackKey instead, so
     * the two are not interchangeable.
     */
    public static boolean onDialogKeyDown(DialogInterface dialog, int keyCode, KeyEvent event) {
        return MyBookListActivity.isNotBackKey(dialog, keyCode, event);
    }

    public static void accessOnDisplayModeButtonClick(MyBookListActivity activity, View view) {
        activity.showSortMenu(view);
    }

    public static void accessOnFilterButtonClick(MyBookListActivity activity, View view) {
        activity.showFilterDialog(view);
    }

    public static void accessOpenBookDetail(MyBookListActivity activity, BookInfoSource book, DialogInterface dialog, int which) {
        activity.openBookDetail(book, dialog, which);
    }

    public static void accessOnSortButtonClick(MyBookListActivity activity, View view) {
        activity.showSortDialog(view);
    }

    public static void accessIgnoreDialogClick(DialogInterface dialog, int which) {
        MyBookListActivity.ignoreDialogClick(dialog, which);
    }

    public static boolean onDialogKeyEvent(DialogInterface dialog, int keyCode, KeyEvent event) {
        return MyBookListActivity.shouldBlockBackKey(dialog, keyCode, event);
    }

    public static void accessShowToast(MyBookListActivity activity, Toast toast) {
        activity.displayToast(toast);
    }

    public static void accessOnSearchButtonClick(MyBookListActivity activity, View view) {
        activity.showFilterDialog(view);
    }

    public static void accessConfirmAction(DialogInterface dialog, int which) {
        MyBookListActivity.ignoreDialogClick(dialog, which);
    }

    public static void accessOnEditButtonClick(MyBookListActivity activity, View view) {
        activity.onClearClicked(view);
    }

    public static void accessStartBookDownload(MyBookListActivity activity, BookInfoSource book, Toast toast) {
        activity.startBookDownload(book, toast);
    }

    // Checks the days counted from the start of the current month.
    private boolean hasElapsedFiveDays() {
        long localEpoch;
        Calendar calendar = Calendar.getInstance();
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        int h = calendar.get(Calendar.HOUR_OF_DAY);
        int min = calendar.get(Calendar.MINUTE);
        int sec = calendar.get(Calendar.SECOND);
        // This gives the milliseconds elapsed since the month began, for example day 3 at 2:10:05
        // is (2*86400 + 2*3600 + 600 + 5) = 180405 s, or 180405000 ms. The sum is built in int and
        // cast afterwards; even a full month of seconds stays well within int range.
        localEpoch = (long)(((day - 1) * 86400) + (h * 3600) + (min * 60) + sec) * 1000L;
        // Subtracting from now gives the epoch time of the start of the month, which daysSince
        // then measures against.
        localEpoch = System.currentTimeMillis() - localEpoch;
        int dayDelta = this.itemDao.countBooksSince(localEpoch);
        // Returns true once daysSince reports 5 or more; a result of 0 to 4 means false.
        if (dayDelta < 5) {
            return false;
        }
        return true;
    }

    private boolean isEligibleForPrompt() {
        // Counts stored files for the current login status, then adds external links unless
        // isNicoLoginOnly holds.
        int count = this.itemDao.countBooksForLogin(AppPreferences.getLoginStatus(this));
        if (!LoginState.isNicoLoginOnly(this)) {
            DatabaseHelper dbHelper = DatabaseHelper.getInstance(this);
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            ExternalLinkStore store = new ExternalLinkStore(db);
            count += store.count();
        }
        long lastPromptTime = AppPreferences.getReviewShowTime(this);
        // All three checks must pass: a total of at least 500, the day rule, and the elapsed-time
        // threshold since the stored prompt time. Any single failure returns false at once.
        if (count < 500) {
            return false;
        }
        if (!this.hasElapsedFiveDays()) {
            return false;
        }
        long elapsed = System.currentTimeMillis() - lastPromptTime;
        // A stored time of 0 makes elapsed equal to the current epoch time, which passes this
        // check.
        if (elapsed < 120L * 24 * 60 * 60 * 1000) {
            return false;
        }
        return true;
    }

    private boolean passesFilter(BookInfoSource book, KeywordMatcher matcher) {
        boolean matched;
        // With no filter text every book passes. Otherwise the three matchers run in order and
        // stop at the first hit.
        if (this.hasFilterText()) {
            matched = this.matchesSearchText(book, matcher);
            if (matched) {
                return true;
            }
            matched = this.matchesFilterValues(book, matcher);
            if (matched) {
                return true;
            }
            matched = this.matchesNameFilter(book, matcher);
            if (matched) {
                return true;
            }
            return false;
        }
        return true;
    }

    private boolean matchesSearchText(BookInfoSource book, KeywordMatcher matcher) {
        boolean matched = matcher.matchesKeyword(book.getTitle());
        if (matched) {
            return true;
        }
        // On the TW build only the title's reading is tried after the keyword check, and the
        // summary is ignored.
        boolean chineseRegion = BuildVariant.isTwBuild();
        if (chineseRegion) {
            return matcher.matchesReading(book.getTitle(), false);
        }
        String abstractText = book.getSummary();
        // A ShelfBook with no summary stops here. Other books with a null summary go on to
        // matchesReading.
        if ((abstractText == null) && (book instanceof ShelfBook)) {
            return false;
        }
        // The summary is checked with the flag true and the title with false; the order matters
        // only in that the first hit returns.
        matched = matcher.matchesReading(book.getSummary(), true);
        if (matched) {
            return true;
        }
        matched = matcher.matchesReading(book.getTitle(), false);
        if (matched) {
            return true;
        }
        return false;
    }

    private boolean matchesFilterValues(BookInfoSource book, KeywordMatcher matcher) {
        boolean matched;
        int limit = book.getTags().length;
        // Books with fewer than 3 tags are skipped outright, because splitTriples groups the tags
        // in threes.
        if (limit < 3) {
            return false;
        }
        for (BookListBase.KeyTriple element : BookListBase.KeyTriple.splitTriples(book)) {
            // For each triple, the second value is tried as a keyword and then as a reading with
            // false, and the third value as a reading with true.
            matched = matcher.matchesKeyword(element.second);
            if (matched) {
                return true;
            }
            matched = matcher.matchesReading(element.second, false);
            if (matched) {
                return true;
            }
            matched = matcher.matchesReading(element.third, true);
            if (matched) {
                return true;
            }
        }
        return false;
    }

    private boolean matchesNameFilter(BookInfoSource book, KeywordMatcher matcher) {
        String sortKey = book.getSortKey();
        // Same guard as for the summary: a ShelfBook without a sort key never matches by name.
        if ((sortKey == null) && (book instanceof ShelfBook)) {
            return false;
        }
        boolean matched = matcher.matchesKeyword(book.getSortKey());
        if (matched) {
            return true;
        }
        matched = matcher.matchesReading(book.getSortKey(), false);
        if (matched) {
            return true;
        }
        return false;
    }

    final void showConfirmDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.hostActivity);
        builder = builder.setMessage(2131756198);
        // The positive button hands the click to MyBookListDialogClickListener2 with this activity.
        // The negative button has a null listener, so AlertDialog just dismisses the dialog.
        builder = builder.setPositiveButton(2131756185, new MyBookListDialogClickListener2(this));
        builder = builder.setNegativeButton(2131755423, null);
        builder.setOnKeyListener(new MyBookListKeyListener()).show();
    }

    static void relayStaticResult(Task result) {
    }

    private void onPurchaseResult(ReviewManager bookSource, Task task) {
        ReviewInfo result;
        boolean successful = task.isSuccessful();
        // Failed tasks and null results are dropped silently, so registration only starts when the
        // load produced a ReviewInfo.
        if (!successful) {
            return;
        }
        result = (ReviewInfo)task.getResult();
        if (result == null) {
            return;
        }
        Task registerTask =
            bookSource.launchReviewFlow(this.hostActivity, result);
        registerTask.addOnCompleteListener(new MyBookListLoadCallback());
    }

    private void fetchSubscriptionStatus() {
        ReviewManager bookSource = ReviewManagerFactory.create(this);
        Task bookTask = bookSource.requestReviewFlow();
        // The callback gets both the activity and the source that was loaded, so later steps can
        // keep using that same source.
        bookTask.addOnCompleteListener(new ActivityResultCallback(this, bookSource));
    }

    /** As refreshBookList, for a silent version-up that showed no progress dialog. */
    public void refreshBookListSilently() {
        this.reloadBookLists();
        this.sortedBooks = this.collectDisplayEntries();
        this.runOnUiThread(() -> { this.setOrderBy(defaultSortMode); this.refreshUi(); });
    }

    public void refreshBookList() {
        // The lists are read again before sortedBooks is rebuilt, so the new array comes from current
        // data. The view update is then posted through runOnUiThread, which runs it at once when
        // already on the main thread.
        this.reloadBookLists();
        this.sortedBooks = this.collectDisplayEntries();
        this.runOnUiThread(new MyBookActivityRunnable(this));
    }

    private void enterEditMode() {
        // Cancels any pending viewer open so a tap during the switch does not open a book in edit
        // mode.
        BookOpenViewerState.getInstance().cancelOpen();
        this.displayMode = BaseBookView.ListMode.EDIT;
        // The adapter keeps its own copy of the mode, so both must be set before loadContent and
        // refresh.
        this.adapter.displayMode = this.displayMode;
        this.loadContent();
        int size = 0;
        BookInfoSource[] books = this.getDisplayBooks();
        if (books != null) {
            size = this.getDisplayBooks().length;
        }
        // A null or empty display list hides both filter cells; otherwise both are shown.
        if (size == 0) {
            searchFilterCell.root.setVisibility(View.GONE);
            searchFilterCell2.root.setVisibility(View.GONE);
        } else {
            searchFilterCell.root.setVisibility(View.VISIBLE);
            searchFilterCell2.root.setVisibility(View.VISIBLE);
        }
        this.setSearchVisibility(View.VISIBLE);
        this.updatePanelPadding();
        searchFilterCell.icon.setImageResource(2131230811);
        searchFilterCell.label.setText(2131755325);
        searchFilterCell2.icon.setImageResource(2131230811);
        searchFilterCell2.label.setText(2131755325);
        this.adapter.notifyDataSetChanged();
    }

    private void updateLoadingState(boolean refresh) {
        this.resetToNormalMode();
        // Normal mode is always restored; the adapter is redrawn only when refresh is true.
        if (!refresh) {
            return;
        }
        this.adapter.notifyDataSetChanged();
    }

    private void resetAndReload() {
        this.groupedBooks.clear();
        // The order is defaultSortMode before loadContent, so the reload is already sorted; the
        // dialog closes last.
        this.setOrderBy(BookListBase.defaultSortMode);
        this.loadContent();
        this.dismissDialog();
    }

    private void openBookDetail(BookInfoSource book, DialogInterface dialog, int index) {
        Intent intent =
            new Intent(this.hostActivity, BookDetailViewActivity.class);
        boolean locked = book.isLocked();
        // The extra's type depends on the lock state. An unlocked book must be a BookRecord and a
        // locked one a BookEntry, or the cast throws ClassCastException. The dialog and index
        // parameters are not read.
        if (!locked) {
            intent.putExtra("IBook", (BookRecord) book);
        } else {
            intent.putExtra("IBook", (BookEntry) book);
        }
        // Request code 14 identifies this detail launch when its result comes back.
        startActivityForResult(intent, 14);
    }

    private static void cancelDialog(DialogInterface dialog, int which) {
        dialog.cancel();
    }

    private void showSyncResult(Toast toast) {
        // A null toast keeps the current toast; the selected books are processed either way.
        if (toast != null) {
            this.setToast(toast);
        }
        this.restorePendingBooks();
        // The reading-point task is registered only when sync is enabled, and ListRefreshCallback
        // handles its result.
        boolean syncEnabled = ((ApplicationStatus) this.getApplicationContext()).getViewerSettings().isSyncBookmark();
        if (syncEnabled) {
            LastReadingPointUpdateTask.register(this, this.itemDao,
                AppPreferences.getReadProgressRevisionDate(this), new ListRefreshCallback(this));
        }
    }

    private void clearToast(Toast toast) {
        // Null leaves the current toast unchanged, as in hideToast below.
        if (toast != null) {
            this.setToast(toast);
        }
    }

    private void hideToast(Toast toast) {
        if (toast != null) {
            this.setToast(toast);
        }
    }

    final void ensureBookAvailable(BookInfoSource book, ProductInfo.ProductType productType) {
        app.sync.BookEntry storedBook = BookDownloadManager.getBookDownload(book.getVersion());
        // With no stored record there is nothing to download from, so the open is retried
        // directly.
        if (storedBook == null) {
            this.retryOpenBook(book);
            return;
        }
        BookDownloadTask bookDownloadTblTask = new BookDownloadTask(this,
            book.getVersion(), storedBook.getStorageType(), new BookDownloadTask.ResultListener() {

            @Override
            public void onComplete() {
            }

            @Override
            public void onResult(ApiResultCode resultCode) {
                // After the download finishes, availability is checked again. If the book is
                // available the open is retried; otherwise a toast is shown, with a separate
                // message for SERVER_MAINTENANCE.
                boolean available = book.isAvailable(MyBookListActivity.this);
                if (available) {
                    MyBookListActivity.this.retryOpenBook(book);
                    return;
                }
                int message = 2131755607;
                if (resultCode == ApiResultCode.SERVER_MAINTENANCE) {
                    message = 2131756344;
                }
                Toast.makeText(MyBookListActivity.this.hostActivity, message, Toast.LENGTH_SHORT).show();
            }
        });
        // executeSerially runs this download in order with other serially executed tasks rather
        // than in parallel.
        bookDownloadTblTask.executeSerially(new Void[0]);
    }

    final void fetchBookIfAllowed(String fetchKey, Context context, BookInfoSource book) {
        boolean restricted = book.isSelected();
        // Unrestricted books are fetched, with DownloadCallback getting the book and context.
        // Restricted ones only get a one-button dialog, and no fetch starts.
        if (!restricted) {
            ChapterNavigator.fetchPage(fetchKey, context, new BookDownloadCallback(this, book, context));
            return;
        }
        new AlertDialog.Builder(context).setMessage(2131755281).setPositiveButton(2131756185, new CancelDialogClickListener())
                .setOnKeyListener(new BookListKeyListener()).show();
    }

    public static void openMyBooks(Context context, boolean newTask, Uri uri) {
        Intent intent = new Intent();
        // A null uri adds a boolean confirmation extra. Otherwise the uri itself is passed, so the
        // target receives exactly one of the two.
        if (uri == null) {
            intent.putExtra("jp.galnorex.kreader.android.bookshelf.BookshelfViewPagerActivity.KsubscriptionConfirm", true);
        } else {
            intent.putExtra("intent_key_galnorex3", uri);
        }
        int flags = (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.setFlags(flags);
        // The same flags are set in both branches; newTask only picks which BookshelfListActivity
        // launcher starts this activity.
        if (!newTask) {
            BookshelfListActivity.startWithFlags(MyBookListActivity.class, context, intent);
            return;
        }
        BookshelfListActivity.startNewTask(MyBookListActivity.class, context, intent);
    }

    protected void openBook(BookInfoSource booksetInfoSource) {
        // An incomplete book gets three single-entry maps keyed by its version (rank as a string,
        // chapters, thumbnail URL) for UpdateBooksTask.
        if (!booksetInfoSource.isCompleted()) {
            HashMap volumes = new HashMap<>();
            volumes.put(booksetInfoSource.getVersion(), booksetInfoSource.getRank().toString());
            HashMap chapters = new HashMap<>();
            chapters.put(booksetInfoSource.getVersion(), booksetInfoSource.getChapters());
            HashMap thumbnails = new HashMap<>();
            thumbnails.put(booksetInfoSource.getVersion(), booksetInfoSource.getThumbnailUrl());
            UpdateBooksTask.start(true, false, this, false, volumes, chapters, thumbnails);
        }
        ((ApplicationStatus) getApplication()).markRestartRequested();
        // Reopens a writable database when the handle has been closed, and rebuilds itemDao on top
        // of it so the DAO calls below never use a stale handle.
        if (!this.database.isOpen()) {
            this.database = this.bookRepository.getWritableDatabase();
            this.itemDao = new BookDatabase(this, this.database);
        }
        BookDatabase bookDatabase = this.itemDao;
        if (bookDatabase == null) {
            booksetInfoSource = this.itemDao.getBook(booksetInfoSource.getVersion());
            replaceBookEntry(booksetInfoSource);
        } else {
            // Reloads the entry's fields from the database, then swaps the refreshed object into
            // the list.
            this.itemDao.refreshBook(booksetInfoSource);
            replaceBookEntry(booksetInfoSource);
        }
        if (!booksetInfoSource.isSample()) {
            // A non-sample book that is not new, locked or bookmarked, with a network available,
            // goes to balance recovery instead of being opened; the debug dialog appears only when
            // logging is enabled.
            if (!booksetInfoSource.isNew() && !booksetInfoSource.isLocked() && !booksetInfoSource.isBookmarked()
                    && NetworkUtils.isNetworkAvailable(getApplicationContext())) {
                if (KReaderLog.enabled) {
                    new AlertDialog.Builder(this).setTitle("古いライセンスユニット").show();
                }
                busy = false;
                BookshelfViewPagerActivity.recoverBalances(booksetInfoSource, this.itemDao, hostActivity);
                return;
            }
            // An unselected book is synced. If the sync throws and the book is not new, its state
            // is pulled from the server and the list is redrawn instead.
            if (!booksetInfoSource.isSelected()) {
                busy = false;
                try {
                    booksetInfoSource.startSync(this.itemDao, this, openedFromViewer);
                } catch (EpubException e) {
                    if (!booksetInfoSource.isNew()) {
                        booksetInfoSource.updateFromServer(this, this.itemDao);
                        adapter.notifyDataSetChanged();
                        ((ApplicationStatus) getApplication()).markRestartRequested();
                    }
                }
                return;
            }
            busy = false;
            // A selected book is never opened here; only this dialog is shown, with a positive
            // button and a key listener.
            AlertDialog.Builder message = new AlertDialog.Builder(this).setTitle(2131755198).setMessage(2131755197);
            message.setPositiveButton(2131756185, new MyBookDialogClickListener());
            message.setOnKeyListener(new MyBookKeyListener());
            message.show();
            return;
        }
        // Only sample books reach this point.
        if (!busy) {
            adapter.notifyDataSetChanged();
        }
        busy = false;
        ((ApplicationStatus) getApplication()).markRestartRequested();
        String string = getString(2131755416);
        // A purchased book whose DRM unit exists locally opens through the loader manager; any
        // other book goes straight to the viewer. Both paths get the same string resource.
        if (booksetInfoSource.isPurchased() && DrmUnitUtils.unitExists(this, booksetInfoSource)) {
            BookshelfLoaderCallbacks.start(getSupportLoaderManager(), this, this.itemDao, booksetInfoSource, string);
        } else {
            BookshelfViewPagerActivity.openBookViewer(booksetInfoSource, this.itemDao, this, string);
        }
    }

    // Static bridges that let listener classes reach private members.
    public static void invokeRunLoadTaskWithToast(MyBookListActivity activity, Toast toast) {
        activity.executeTaskAfterSync(toast);
    }

    private static void ignoreClick(View view) {
    }

    /**
     * Both buttons are disabled first so the check cannot be submitted twice while it runs.
     */
    private void onPasswordConfirm(Button button, Button button2, EditText editText, AlertDialog alertDialog, View view) {
        button.setEnabled(false);
        button2.setEnabled(false);
        String input = editText.getText().toString();
        String safeSearchPassword = AppPreferences.getSafeSearchPassword(this.hostActivity);
        // Empty input does not compare against the stored password; it hands the dialog and both
        // buttons to SyncCompleteCallback through a ResultTask.
        if (EpubTextUtils.isNullOrEmpty(input)) {
            new ResultTask(this.hostActivity, new SyncCompleteCallback(this, alertDialog, button, button2)).executeSerially(new Void[0]);
            return;
        }
        // On a mismatch the buttons are re-enabled and an error message is shown; the password
        // dialog stays open and safe-search mode is unchanged.
        if (!input.equals(safeSearchPassword)) {
            button.setEnabled(true);
            button2.setEnabled(true);
            new AlertDialog.Builder(this.hostActivity).setMessage(2131756283).setPositiveButton(2131756185, null).show();
            return;
        }
        // On a match the list is refreshed one of two ways. After that the stored password is
        // cleared and safe-search mode is switched off, and the dialog is cancelled.
        if (!canSyncBooks()) {
            new BookListVersionUpTask(this.itemDao, null, this.hostActivity, new ActivityToastCallback(this)).executeSerially(new Void[0]);
        } else {
            loadBookList();
        }
        AppPreferences.clearSafeSearchPassword(this.hostActivity);
        AppPreferences.setSafeSearchModeState(false, this.hostActivity);
        alertDialog.cancel();
    }

    final void addBookUuids(String uuids) {
        onRefreshRequested(true);
        // A string without the separator yields one element, so a single UUID is queued as-is.
        String[] split = uuids.split(AppStrings.LIST_SEPARATOR);
        for (String uuid : split) {
            this.pendingBookIds.add(uuid);
        }
        if (this.pendingBookIds.isEmpty()) {
            return;
        }
        // The count is also kept in itemPosition. For example, 149 local adult books still get the
        // download confirmation, while 150 or more gets the message dialog instead.
        int count = this.itemDao.countLocalAdultBooks();
        this.itemPosition = count;
        if (150 > count) {
            NetworkUtils.showConfirmDialogWithCallback(this, false, null, new StorageDialogHandler(this));
            return;
        }
        new AlertDialog.Builder(this).setMessage(2131755998).setCancelable(false)
                .setPositiveButton(2131756185, new MyBookListDialogClickListener(this)).show();
    }

    /** The 150-adult-books message's OK: the queued books are not downloaded. */
    public static void relayDialogClick(MyBookListActivity activity, DialogInterface dialogInterface, int which) {
        activity.onConfirmClick(dialogInterface, which);
    }

    private void onConfirmClick(DialogInterface dialogInterface, int which) {
        this.pendingBookIds.clear();
    }

    public static void invokeConfirmClick(MyBookListActivity activity, DialogInterface dialogInterface, int which) {
        activity.onConfirmClick(dialogInterface, which);
    }

    private void onResetClick(View view) {
        resetLoginAndUpdate();
    }

    private void showPasswordDialog(DialogInterface dialogInterface, int i) {
        // The password prompt is shown only when a password is stored; otherwise safe-search mode
        // is switched off directly and the list is refreshed.
        if (!EpubTextUtils.isNullOrEmpty(AppPreferences.getSafeSearchPassword(this.hostActivity))) {
            EditText editText = new EditText(this.hostActivity);
            editText.setHint(2131756274);
            editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            AlertDialog.Builder builder = new AlertDialog.Builder(this.hostActivity);
            builder.setView(editText);
            builder.setPositiveButton(2131756185, null);
            builder.setNegativeButton(2131755423, new MyBookListDialogClickListener3());
            AlertDialog dialog = builder.create();
            dialog.setTitle(2131756281);
            dialog.setCancelable(false);
            dialog.show();
            // The click listener is attached after show() through getButton(BUTTON_POSITIVE). An
            // AlertDialog dismisses itself when a builder-set listener handles the click;
            // attaching it this way lets onPasswordConfirm keep the dialog open on a wrong
            // password. getButton returns the buttons only once the dialog has been shown.
            Button button = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
            Button button2 = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
            button.setOnClickListener(new RenameDialogClickListener(this, button, button2, editText, dialog));
        } else if (!canSyncBooks()) {
            new BookListVersionUpTask(this.itemDao, null, this.hostActivity, new MyBookListToastCallback2(this)).executeSerially(new Void[0]);
            AppPreferences.setSafeSearchModeState(false, this.hostActivity);
        } else {
            loadBookList();
            AppPreferences.setSafeSearchModeState(false, this.hostActivity);
        }
    }

    final void loadSubscribedBooks() {
        if (!NetworkUtils.isNetworkAvailable(this)) {
            Toast.makeText(this, 2131755648, Toast.LENGTH_SHORT).show();
        } else {
            // Before any queuing, the stored exception data and the download state are cleared.
            AppPreferences.clearUncaughtExceptionStorage(this.hostActivity);
            this.pendingBookIds.clear();
            FontStorageType storageType = AppPreferences.getUncaughtExceptionStorage(getApplicationContext());
            // With custom storage, work stops when a custom path is set and it does not match the
            // saved SD card UUID (ignoring case).
            if (FontStorageType.CUSTOM_STORAGE == storageType) {
                String customStoragePath = AppPreferences.getFilePath(getApplicationContext());
                String sdCardUuid = SdCardUtil.loadSdCardUuid(getApplicationContext());
                if (!EpubTextUtils.isNullOrEmpty(customStoragePath) && !customStoragePath.equalsIgnoreCase(sdCardUuid)) {
                    return;
                }
            }
            final String uuids = getIntent().getStringExtra("SubscDownloadUuids");
            if (EpubTextUtils.isNullOrEmpty(uuids)) {
                return;
            }
            // A single UUID is confirmed asynchronously first and queued only when that succeeds;
            // a failure drops it without notice. A list of UUIDs is queued directly.
            if (!uuids.contains(AppStrings.LIST_SEPARATOR)) {
                SubscriptionUtil.confirmEntryAsync(this.hostActivity, uuids, this.handler2, true, new CourseStatusManager.StatusListener() {
                    @Override
                    public void onResultsUpdated(HashMap map) {
                    }

                    @Override
                    public void onStatesUpdated(HashMap map) {
                        MyBookListActivity.this.addBookUuids(uuids);
                    }
                });
                return;
            }
            addBookUuids(uuids);
        }
    }

    public static void invokeHandleRefresh(MyBookListActivity activity) {
        activity.refreshData();
    }

    public static void invokeViewClicked(MyBookListActivity activity, View view) {
        activity.refresh(view);
    }

    private void handleDialogCancel(DialogInterface dialogInterface, int i) {
        openAdditionalLogin(this.hostActivity);
    }

    /**
     * Returns false only for KeyEvent.KEYCODE_BACK.
     */
    private static boolean isNotBackKey(DialogInterface dialogInterface, int keyCode, KeyEvent keyEvent) {
        return keyCode != KeyEvent.KEYCODE_BACK;
    }

    /**
     * Drains the queue one UUID per call, recursing for each entry it skips or starts. Draining
     * stops when the queue empties, the network drops, the activity is finishing, or local adult
     * books exceed 150. For example, 150 still passes and 151 stops.
     */
    final void processPendingBooks(FontStorageType fontStorageType) {
        if (!this.pendingBookIds.isEmpty() && NetworkUtils.isNetworkAvailable(this) && !isFinishing()
                && 150 >= itemDao.countLocalAdultBooks()) {
            String uuid = (String) pendingBookIds.get(0);
            pendingBookIds.remove(0);
            // A UUID not yet in the database is handed to confirmEntryAsync with
            // ItemDownloadCallback, and this call returns without recursing.
            if (!itemDao.hasItem(uuid)) {
                SubscriptionUtil.confirmEntryAsync(this, uuid, handler2, false, new ItemDownloadCallback(this, uuid, fontStorageType));
                return;
            }
            BookInfoSource entry = itemDao.findBook(uuid);
            // Entries already available, or entries with a valid status code while safe-search
            // mode is on, are skipped and the next UUID is taken.
            if (entry.isAvailable(this)) {
                processPendingBooks(fontStorageType);
                return;
            }
            if (AppPreferences.isSafeSearchModeState(hostActivity) && StatusCodes.isValidCode(entry.getDescription())) {
                processPendingBooks(fontStorageType);
                return;
            }
            BookDownloadManager.startDownload(new app.sync.BookEntry(entry.getVersion(), entry.getTitle(), null, null,
                    ProductInfo.ProductType.PRODUCT_NORMAL_BOOK, false, false, fontStorageType,
                    EpubDownloadHelper.getPlanType(hostActivity, entry), entry.isCompleted()), hostActivity);
            // Each consecutive skipped or started entry adds a stack frame, so the recursion depth
            // grows with the run of locally known UUIDs.
            processPendingBooks(fontStorageType);
            return;
        }
        // Every way out of the drain ends here; a toast is shown only when offline, and
        // RestoreStateTask runs in all cases.
        if (!NetworkUtils.isNetworkAvailable(this)) {
            Toast.makeText(this, 2131755648, Toast.LENGTH_SHORT).show();
        }
        new RestoreStateTask(true).executeOnThreadPool(new Void[0]);
    }

    public static void invokeHandleUpdate(MyBookListActivity activity) {
        activity.checkVersionAndSync();
    }

    private void restartLoader(Toast toast) {
        // initLoader reuses an existing loader with id 99 if one exists; forceLoad then makes it
        // load again either way.
        getSupportLoaderManager().initLoader(99, null, this.hostActivity).forceLoad();
    }

    private static void onDialogNoOp(DialogInterface dialogInterface, int i) {
    }

    public static void invokeButtonClicked(MyBookListActivity activity, View view) {
        activity.refreshFromMenu(view);
    }

    public static boolean invokeIsNotBackKeyEvent(DialogInterface dialogInterface, int keyCode, KeyEvent keyEvent) {
        return isNotBackKeyEvent(dialogInterface, keyCode, keyEvent);
    }

    private void fetchBookInfo(BookInfoSource entry, Toast toast) {
        // Looks the book up by its version; BookSyncCallback receives the entry.
        SubscriptionUtil.confirmEntry(hostActivity, entry.getVersion(), handler2, new BookSyncCallback(this, entry));
    }

    private static boolean isNotBackKeyEvent(DialogInterface dialogInterface, int keyCode, KeyEvent keyEvent) {
        return keyCode != KeyEvent.KEYCODE_BACK;
    }

    final void resetToNormalMode() {
        // The mode is copied to the adapter so the list and the adapter agree.
        displayMode = BaseBookView.ListMode.NORMAL;
        adapter.displayMode = displayMode;
        filterExpanded = false;
        loadContent();
        groupedBooks.clear();
        searchFilterCell.container.setVisibility(View.GONE);
        this.searchFilterCell2.container.setVisibility(View.GONE);
        // The search bar is hidden too only when the query is blank and the list is empty; padding
        // is recalculated in both cases.
        if (!EpubTextUtils.isBlank(currentQuery) || bookList.size() != 0) {
            updatePanelPadding();
        } else {
            setSearchVisibility(View.GONE);
            updatePanelPadding();
        }
    }

    public static void invokeDismissDialog(DialogInterface dialogInterface, int i) {
        dismissDialog(dialogInterface, i);
    }

    private void openBookWithIntent(String uuid, Intent intent, Toast toast) {
        // The true flag goes to addEntry; AuthCallback receives the UUID and the intent to
        // use afterwards.
        SubscriptionUtil.addEntry(this.hostActivity, uuid, true, this.handler2, new AuthCallback(this, uuid, intent));
    }

    private static void dismissDialog(DialogInterface dialogInterface, int i) {
        dialogInterface.dismiss();
    }

    private void clearPendingReset() {
        // A one-shot reset driven by a static flag: the first call after the flag is set scrolls
        // to the top and clears pendingBookId, and later calls do nothing until the flag is set
        // again.
        if (MyBookListActivity.reloadMarked) {
            MyBookListActivity.reloadMarked = false;
            recyclerView.scrollToPosition(0);
            pendingUri = null;
        }
    }

    private void postDelayedLoad(SortOrder order) {
    	showProgressDialog();
    	MyBookListRefreshRunnable2 runnable = new MyBookListRefreshRunnable2(MyBookListActivity.this, order);
    	// The runnable runs on the UI thread 100 ms after the progress dialog has been shown.
    	coordinatorLayout.postDelayed(runnable, 100);
    }

    public static void relayLoaderResult(MyBookListActivity activity, SortOrder order) {
        activity.showResultMessage(order);
    }

    /**
     * 並び順を変更
     * @param order 変更後の並び順
     */
    private void showResultMessage(SortOrder order) {
        applySortOrder(order);
        setOrderBy(order);
        // Re-sorting resets the expansion of every item to the editing flag and scrolls back to
        // the first position.
        adapter.setAllExpanded(editing);
        recyclerView.scrollToPosition(0);
        // The format resource is filled with the label of the order returned by getSortOrder after
        // setOrderBy has stored the new one.
        String message = String.format(getResources().getString(2131756093), getResources().getString(getSortOrder().getLabelResId()));
        showSnackbar(coordinatorLayout, message, false, null, null);

        // Closes the progress dialog opened by postDelayedLoad.
        dismissDialog();
    }

    /**
     * Key filter for a dialog. It returns false only for the back key, so the dialog's own back
     * handling still runs, and true for every other key, which marks that key as consumed.
     */
    @SuppressWarnings("UnusedParameters")
    private static boolean handleBackKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        boolean ret = true;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            ret = false;
        }
        return ret;
    }

    /**
     * 共通ダイアログ終了処理
     */
    private void onDialogClosed(DialogInterface dialog, int buyButton) {
        // Both arguments are ignored. Any button only closes the common dialog.
        dismissDialog();
    }

    private void reloadBookshelf() {
        // 選択書棚を設定
        restoreSavedTab();
        // デフォルトの並び順で再読み込み
        setOrderBy(defaultSortMode);
        // Runs after the selected shelf is restored and the default sort order is set, then closes
        // any dialog.
        loadContent();
        dismissDialog();
    }

    /**
     * リスト位置情報をクリアして一覧を再読み込みする
     */
    private void clearListPosition(){

        // While any download is active or queued, the pull-to-refresh spinner is stopped and
        // nothing is reloaded.
        if(BookDownloadManager.getActiveAndQueued().isEmpty() == false){
            swipeRefresh.setRefreshing(false);
            // ダウンロード中は処理しない
            return;
        }
       // Dates are reset through UnpurchasedBookDao only in cover display with the cache enabled.
       if(cacheEnabled && coverMode == BookListAdapter.DisplayStyle.COVER){
           UnpurchasedBookDao filter = new UnpurchasedBookDao(database);
           filter.resetDates();
       }

        // リスト位置情報クリア
        SharedPreferences prefs = getApplication().getSharedPreferences(getApplication().getPackageName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // Without the stored position key, the reloaded list does not return to the previous
        // scroll position.
        editor.remove("MyBookListActivityPosition");
        editor.apply();

        refreshData();
    }

    private void unregisterLocalReceiver() {
        LocalBroadcastManager bm = LocalBroadcastManager.getInstance(this);
        // Unregisters from the same LocalBroadcastManager instance that finishReceiver must have
        // been registered with.
        bm.unregisterReceiver(finishReceiver);
    }

    /**
     * 特定の書籍のみを再構築
     * @param uuid
     */
    private void updateBookByUuid(String uuid){
        // Passes false, so replaceBookEntry is skipped and only the copies held in the list are
        // swapped.
        updateBookInList(uuid, false);
    }

    /**
     * 指定したuuidの書籍を一覧内で最新の情報に差し替える
     */
    private void updateBookInList(String uuid, boolean v) {
        KReaderLog.debug("updateBook start uuid " + uuid);
        // A uuid that the DAO cannot find leaves the list unchanged.
        BookInfoSource entry = itemDao.getBook(uuid);
        if(entry==null){
            return;
        }
        if(v) {
            replaceBookEntry(entry);
        }

		// Visits one level of children under each top-level node. Shelf items and empty-book
		// placeholders hold lists of entries, and any other node holds a single BookInfoSource.
		for(BookTreeNode item : items) {
			for(BookTreeNode node : item.getChildren()) {
				if (node.getData() instanceof BookshelfItem) {
					List<BookInfoSource> bookList = ((BookshelfItem) node.getData()).getItems();
					if(bookList == null){
						continue;
					}
					if(bookList.size() <= 0){
						continue;
					}

					// Only the first entry with a matching uuid is replaced in each list. The
					// other lists are still searched.
					int index = -1;
					for(int i = 0; i < bookList.size(); i++) {
						BookInfoSource tmpEntry = bookList.get(i);
						if(tmpEntry.getUuid().equals(uuid)) {
							index = bookList.indexOf(tmpEntry);
							break;
						}
					}
					if(index == -1) {
						continue;
					}
					// The entry is swapped inside the list in place. The adapter is not told about
					// this change.
					bookList.set(index, entry);
                } else {
                    if (node.getData() instanceof EmptyBookInfo) {
                        List<BookInfoSource> bookList = ((EmptyBookInfo) node.getData()).getBookList();
						if(bookList == null){
							continue;
						}
						if(bookList.size() <= 0){
							continue;
						}

						int index = -1;
						for(int i = 0; i < bookList.size(); i++) {
							BookInfoSource tmpEntry = bookList.get(i);
							if(tmpEntry.getUuid().equals(uuid)) {
								index = bookList.indexOf(tmpEntry);
								break;
							}
						}
						if(index == -1) {
							continue;
						}
						bookList.set(index, entry);
                    } else {
                        if (((BookInfoSource) node.getData()).getUuid().equals(uuid)) {
                            node.setData(entry);
                            // The adapter position passed here comes from looking the node up in
                            // items.
                            int i = items.indexOf(node);
                            adapter.replaceItem(i, node);
                        }
                    }
                }
			}
        }

        KReaderLog.debug("updateBook end");
    }

    /**
     * 書籍を開く前にダウンロード処理
     *
     * @param uuid
     */
    final void startBookDownload(String uuid, boolean isRead) {
       // ログイン確認
        if (!LoginState.needsLogin(this)) {
            // ログイン画面に移動する
            AppInitializer.startLoginActivity(this);
            // Without a login the login screen opens and no download starts.
            return;
        }

        // A book that the list holds is downloaded at once, as DownloadStarter downloads one (to
        // open it again, as openBookById does, asks here again without end). Otherwise a version-up
        // task runs serially with a DownloadStarter for this uuid as its listener.
        if (itemDao.findBook(uuid) != null) {
            new DownloadStarter(this, uuid, isRead).onToast(null);
            return;
        }

        BookListVersionUpTask task = new BookListVersionUpTask(itemDao, null, hostActivity,
                new DownloadStarter(this, uuid, isRead));
        task.executeSerially();
    }

    /**
     * ログイン状態と書籍の提供元から、ダウンロードが必要かを判定する
     *
     * @param entry
     * @return
     */
    private boolean isDownloadRequired(BookInfoSource entry) {

        // Traced cases: a null entry gives false, store-only login with source 2 gives false, and
        // any login that is not partner-only gives true. With partner-only login, source 1 gives
        // false and any other source gives true.
        if (entry == null) {
            return false;
        }

        if (LoginState.isBwLoginOnly(this) && entry.getSource() == 2) {
            return false;
        }

        if (!LoginState.isNicoLoginOnly(this)) {
            return true;
        }

        return entry.getSource() != 1;
    }

    private void startRefreshTask() {
        // A serial version-up whose results are reported through BookListToastListener.
        BookListVersionUpTask task = new BookListVersionUpTask(itemDao, null, hostActivity,
                new BookListToastListener(this), true, true);
        task.executeSerially();
    }

    /**
     * 一覧を更新し、設定に応じて読書位置の同期を行う
     */
    private void runVersionUpWithSync() {
        // Same task shape as startRefreshTask, but the listener decides about reading-point sync
        // when the task finishes.
        new BookListVersionUpTask(itemDao, null, this, new BookListVersionUpTask.ToastListener() {
            @Override
            public void onToast(Toast toast) {
                if (toast != null) {
                    MyBookListActivity.this.setToast(toast);
                }
                boolean syncEnabled = ((ApplicationStatus) MyBookListActivity.this.getApplicationContext()).getViewerSettings().isSyncBookmark();
                if (!syncEnabled) {
                    return;
                }
                BookListBase activity = MyBookListActivity.this;
                // The reading points are synced as at the end of a login; ListRefreshCallback
                // decides when the list is refreshed.
                LastReadingPointUpdateTask.register(activity, activity.itemDao, AppPreferences.getReadProgressRevisionDate(activity), new ListRefreshCallback(MyBookListActivity.this));
            }
        }, true, true).executeSerially();
    }

    /**
     * Opens the listed book with this uuid as a tap on it would, when isRead; otherwise the list
     * that holds it stays as it is. False when the list does not hold the book, so that the
     * caller refreshes the list and tries again.
     */
    public boolean openBookById(String uuid, boolean isRead) {
        BookInfoSource book = itemDao.findBook(uuid);
        if (book == null) {
            return false;
        }
        if (isRead) {
            openBook2(book);
        }
        return true;
    }

    /**
     * Static forwarders like this one let other classes call private or inherited handlers on a
     * given activity.
     */
    /** Shows the books that sortedBooks now holds, on the UI thread, and ends the wait. */
    public static void runPendingTask(MyBookListActivity activity) {
        activity.setOrderBy(defaultSortMode);
        activity.refreshUi();
        activity.dismissDialog();
    }

    /** Rebuilds sortedBooks off the UI thread after a filter or reset changed what is shown. */
    public static void handleListRefresh(MyBookListActivity activity) {
        activity.refreshSortedBooks();
    }

    public static void relayNavigate(MyBookListActivity activity) {
        activity.refreshSortedBooks();
    }

    /** Each of these hands a version-up's toast to the step that follows it. */
    public static void relayToast(MyBookListActivity activity, Toast toast) {
        activity.startBookSync(toast);
    }

    public static void handleToastMessage(MyBookListActivity activity, Toast toast) {
        activity.refreshAfterLogin(toast);
    }

    /** The toast is shown directly, as resetLoginAndUpdate shows its own. */
    private void displayToast(Toast toast) {
        if (toast != null) {
            toast.show();
        }
    }

    public static void forwardShowUpdateToast(MyBookListActivity activity, String uuid, boolean isRead, Toast toast) {
        activity.showUpdateToast(uuid, isRead, toast);
    }

    private void showUpdateToast(String uuid, boolean isRead, Toast toast) {
        // If openBookById returns false, the radio choice dialog is shown and any toast is kept
        // through setToast.
        boolean positive = openBookById(uuid, isRead);
        if(positive){
            return;
        }
        showRadioChoiceDialog(true);
        if(toast != null) {
            setToast(toast);
        }
    }

    public static void dispatchBookResult(MyBookListActivity activity, ReviewManager source, Task result) {
        activity.onPurchaseResult(source, result);
    }

    public static void dispatchViewClick(MyBookListActivity activity, View v) {
        activity.onCancelClick(v);
    }

    /**
     * The SD-card-changed dialog's button: the card now present is recorded as the exchanged one
     * ("REMOVED_ONLY" when none is), so checkSdCardChange does not show the dialog again for it.
     */
    private void onCancelClick(View v) {
        Context context = getApplicationContext();
        String newUuid = SdCardUtil.loadSdCardUuid(context);
        AppPreferences.setExchangeRemovableSdCard(context, EpubTextUtils.isNullOrEmpty(newUuid) ? "REMOVED_ONLY" : newUuid);
    }

    public static void dispatchDialogClick(DialogInterface dialog, int buyButton) {
        onDialogNoOp(dialog, buyButton);
    }

    public static void dispatchToast(Toast toast) {
        ignoreToast(toast);
    }

    public static void forwardUpdateEntries(MyBookListActivity activity, Map filterBits, String searchWord, List labels) {
        activity.applyFilterState(filterBits, searchWord, labels);
    }

    private void hideKeyboard() {
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
    }

    private void toggleKeyboard() {
        InputMethodManager inputMethodManager = (InputMethodManager) hostActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // With no show flags and HIDE_NOT_ALWAYS, this shows the keyboard when it is hidden and
        // hides it when shown, unless it was forced open.
        inputMethodManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
    }

    /**
     * 書籍を指定した本棚へ移動し、結果を送信する
     *
     * @param uuid 書籍のuuid
     * @param shelfId 移動先の本棚ID
     */
    private void moveBookToShelf(String uuid, String shelfId) {
        // An empty or null shelf id ends the selection without moving the book or sending a sync.
        if (TextUtils.isEmpty(shelfId)) {
            reservationInfo.showReservation();
            return;
        }
        // Long.valueOf throws NumberFormatException if the shelf id is not numeric.
        Long id = Long.valueOf(shelfId);
        long idValue = id;
        BookInfoSource entry = itemDao.findBook(uuid);
        if (entry != null) {
            itemDao.moveToShelf(this, entry, id);
            itemDao.updateBookIndex(entry.getVersion());
            // The shelf name comes from the first option with a matching id. If no option matches,
            // the name is left as it was.
            for (BookshelfDao2.ShelfSummary option : fieldValues) {
                if (option.id == idValue) {
                    entry.setShelfName(option.name);
                    break;
                }
            }
        }
        // The selection ends and the sync is sent even when no book matched the uuid.
        reservationInfo.showReservation();
        BookshelfSyncController.ShelfChangeLog params = new BookshelfSyncController.ShelfChangeLog();
        BookshelfSyncController.ShelfKey key = BookshelfSyncController.ShelfKey.SHELF_ID;
        // The same shelf id is placed under SHELF_ID in both the before and the after
        // parameters.
        params.before.put(key, shelfId);
        params.after.put(key, shelfId);
        new BookshelfSyncController(this,
                BookshelfSyncController.BookshelfScreen.DOWNLOAD_BOOKSHELF_SELECT_A,
                BookshelfSyncController.BookshelfAction.BOOKSHELF_SELECT, null, params).syncShelfAndReload();
    }

    /** Runs on its own thread after the filter sheet opens. */
    public static void relayPause(MyBookListActivity activity) {
        activity.runDelayedUiTask();
    }

    public static void reloadList(MyBookListActivity activity) {
        activity.refreshBookList();
    }

    public static void relayRefresh(MyBookListActivity activity) {
        activity.refreshSortedBooks();
    }

    public static void refreshContent(MyBookListActivity activity) {
        activity.refreshUi();
    }

    private void runDelayedUiTask() {
        // Blocks the calling thread for 300 ms before posting BookListRunnable to the UI thread,
        // so this must not be called on the UI thread.
        SystemClock.sleep(300);
        runOnUiThread(new BookListRunnable(this));
    }
    static boolean listBusy;
    /** Set where a blank screen must cover the list until the next load finishes; LoadingThread applies it once. */
    static boolean blankScreenPending;

    /** 1 while the list is busy with a download-list or viewer return, else 0 (LoadingThread). */
    static void updateBusyState(int state) {
        listBusy = state != 0;
    }

    /**
     * Takes the uuid from SubscDownloadUuids only when StoreKind is SUBSCRIPTION and that extra is
     * non-empty. For example, SUBSCRIPTION with an empty SubscDownloadUuids falls back to
     * ContinuedBookUuid.
     */
    private void handleStartIntent(Intent intent) {
        BaseStoreActivity.StoreKind storeKind = (BaseStoreActivity.StoreKind) intent.getSerializableExtra("StoreKind");
        boolean isSubscription = BaseStoreActivity.StoreKind.SUBSCRIPTION == storeKind;
        String string;
        if (isSubscription && !EpubTextUtils.isNullOrEmpty(intent.getStringExtra("SubscDownloadUuids"))) {
            string = intent.getStringExtra("SubscDownloadUuids");
        } else {
            string = intent.getStringExtra("ContinuedBookUuid");
        }
        // A null result means the book has no local record yet, so it must be fetched instead of
        // downloaded from an existing entry.
        BookInfoSource book = this.itemDao.findBook(string);
        if (book == null) {
            if (isSubscription) {
                if (new CourseStatusManager().hasSavedCourse(this)) {
                    // A string containing CA.UUID_CHECK_TOKEN goes whole to
                    // addBookUuids. Any other string first triggers a book-list
                    // version update, and MyBookListFileCallback gets the uuid and the intent to
                    // finish the job.
                    if (string.contains(CA.UUID_CHECK_TOKEN)) {
                        this.addBookUuids(string);
                        return;
                    }
                    MyBookListFileCallback myBookListFileCallback = new MyBookListFileCallback(this, string, intent);
                    BookListVersionUpTask bookListVersionUpTask = new BookListVersionUpTask(this.itemDao, null, this, myBookListFileCallback, false, true);
                    bookListVersionUpTask.execute(new Void[0]);
                    return;
                }
                // With no available course, the user only sees a long toast and nothing is
                // fetched.
                Toast toast = Toast.makeText(this, this.getString(2131756001), Toast.LENGTH_LONG);
                toast.show();
                return;
            }
            // An unknown book from a non-subscription store goes to startBookDownload, to be
            // read once downloaded.
            this.startBookDownload(string, true);
            return;
        }
        // A known book opened from the subscription store is not downloaded here. The blank screen
        // is lifted and the list is version-updated, with MyBookListTitleCallback taking over
        // afterwards.
        if (isSubscription) {
            BlankScreenHelper.setBlankScreen(this.hostActivity, false);
            MyBookListTitleCallback titleCallback = new MyBookListTitleCallback(this, book);
            BookListVersionUpTask bookListVersionUpTask = new BookListVersionUpTask(this.itemDao, null, this, titleCallback, false, true);
            bookListVersionUpTask.execute(new Void[0]);
            return;
        }
        // A subscription book reached from another store has its status and download status set to
        // 1 and its BookInfoDao row deleted before the download starts again.
        if (book.isSubscription()) {
            book.setStatus(1);
            book.setDownloadStatus(1);
            this.itemDao.updateBook(book, null);
            BookInfoDao bookInfoDao = new BookInfoDao(this.database);
            bookInfoDao.deleteByUuid(book.getUuid());
        }
        this.startBookDownload(book.getUuid(), true);
    }

    public static void reload(MyBookListActivity myBookListActivity) {
        myBookListActivity.clearListPosition();
    }

    /**
     * Runs every link step inside one transaction. endTransaction in finally rolls everything back
     * if an exception occurs before setTransactionSuccessful. Example: with three books, one
     * already on shelf shelfId, there are two inserts, three updates and one markBookshelfUpdated call.
     */
    final void addBooksToBookshelf(long shelfId, List books) {
        try {
            this.database.beginTransaction();
            boolean inserted = false;
            // The three statements are compiled once, reused for each book, and closed by
            // try-with-resources before the commit.
            try (SQLiteStatement countStatement = this.database.compileStatement(" SELECT COUNT(1) FROM bookshelf_books WHERE _uuid =  ? AND _id = ? ");
                 SQLiteStatement insertStatement = this.database.compileStatement(" INSERT INTO bookshelf_books (_id, _uuid, _book_type,_empty_book_flag,_add_book_at, _display_order)  VALUES( ?, ?, 0, '2', ?, 0 );");
                 SQLiteStatement updateStatement = this.database.compileStatement(" UPDATE books_local SET _bookshelf_id = ?  WHERE _uuid = ? ")) {
                Iterator iterator = books.iterator();
                while (iterator.hasNext()) {
                    String uuid = ((BookInfoSource) iterator.next()).getUuid();
                    countStatement.bindString(1, uuid);
                    countStatement.bindLong(2, shelfId);
                    // only link the book when it is not on this bookshelf yet
                    if (countStatement.simpleQueryForLong() == 0L) {
                        insertStatement.bindLong(1, shelfId);
                        insertStatement.bindString(2, uuid);
                        insertStatement.bindLong(3, System.currentTimeMillis());
                        insertStatement.executeInsert();
                        inserted = true;
                    }
                    // The update runs even when the link already existed, so books_local always
                    // points at shelf shelfId afterwards.
                    updateStatement.bindLong(1, shelfId);
                    updateStatement.bindString(2, uuid);
                    updateStatement.executeUpdateDelete();
                }
            }
            // Shelf update marking happens only when at least one row was inserted, but
            // saveItemOrder runs on every call.
            if (inserted) {
                this.bookDao.touchLastAddBookAt(shelfId);
            }
            this.saveItemOrder(shelfId);
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
        }
        ((ApplicationStatus) this.getApplication()).markRestartRequested();
        BookshelfSyncController.ShelfChangeLog shelfChangeLog = new BookshelfSyncController.ShelfChangeLog();
        HashMap before = shelfChangeLog.before;
        BookshelfSyncController.ShelfKey shelfKey = BookshelfSyncController.ShelfKey.SHELF_ID;
        // Before and after hold the same shelf id because a book link does not change the shelf
        // itself.
        before.put(shelfKey, String.valueOf(shelfId));
        shelfChangeLog.after.put(shelfKey, String.valueOf(shelfId));
        BookshelfSyncController bookshelfSyncController = new BookshelfSyncController(this, BookshelfSyncController.BookshelfScreen.BOOK_LIST, BookshelfSyncController.BookshelfAction.BOOK_LINK_BOOKSHELF, null, shelfChangeLog);
        bookshelfSyncController.syncShelfAndReload();
    }

    /**
     * Cancels any pending open and then shows the filter dialog over the current list and query.
     */
    private void showFilterDialog(View view) {
        BookOpenViewerState.getInstance().cancelOpen();
        BookFilterDialog bookFilterDialog = new BookFilterDialog(this, getSupportFragmentManager(), this.extraMap, this.currentQuery);
        bookFilterDialog.setFilterCondition(this.sectionAdapter);
        bookFilterDialog.setFilterListener(new MyBookListMapCallback(this));
        bookFilterDialog.showSheet();
        boolean bl2 = EpubTextUtils.isBlank(this.currentQuery);
        // The background MyBookListRunnable starts only when the query is non-blank or the list is
        // empty.
        if (bl2 && this.bookList.size() > 0) {
            return;
        }
        new Thread(new MyBookListRunnable(this)).start();
    }

    /**
     * Does nothing unless the StartReadingBook extra is true. A non-subscription book is
     * downloaded at once; a subscription book waits for a status request first.
     */
    private void handleContinueReading(Intent intent) {
        boolean bl2 = intent.getBooleanExtra("StartReadingBook", false);
        if (!bl2) {
            return;
        }
        this.busy = true;
        BookInfoSource book = this.itemDao.findBook(intent.getStringExtra("ContinuedBookUuid"));
        if (book == null) {
            this.startBookDownload(intent.getStringExtra("ContinuedBookUuid"), true);
            return;
        }
        bl2 = book.isSubscription();
        if (!bl2) {
            this.startBookDownload(book.getUuid(), true);
            return;
        }
        SubscriptionUtil.confirmEntry(this.hostActivity, book.getUuid(), this.handler2, new CourseStatusManager.StatusListener() {
            @Override
            public void onResultsUpdated(HashMap hashMap) {
                CourseStatusManager courseStatusManager = new CourseStatusManager();
                // NO_ENTRY for every result is checked first, so such a map leads to a refresh
                // rather than the login screen. Any LOGIN_FAILED opens login, and every other mix
                // reloads the data.
                boolean bl2 = courseStatusManager.allResultsAre(hashMap, CourseStatusManager.EntryResult.NO_ENTRY);
                if (bl2) {
                    MyBookListActivity.this.onRefreshRequested(false);
                    return;
                }
                if (courseStatusManager.anyResultIs(hashMap, CourseStatusManager.EntryResult.LOGIN_FAILED)) {
                    AppInitializer.startLoginActivity(MyBookListActivity.this.hostActivity);
                    return;
                }
                MyBookListActivity.this.refreshData();
            }

            @Override
            public void onStatesUpdated(HashMap hashMap) {
                // The download starts whenever states arrive, without looking at their contents.
                MyBookListActivity.this.startBookDownload(book.getUuid(), true);
            }
        });
    }

    /**
     * Forwards its arguments unchanged to openBookWithIntent.
     */
    public static void showBookDownloadToast(MyBookListActivity myBookListActivity, String string, Intent intent, Toast toast) {
        myBookListActivity.openBookWithIntent(string, intent, toast);
    }

    /**
     * Creates the shared list on first use. Repeated uuids are kept as separate entries.
     */
    public static void queueBookUuid(String string) {
        if (pendingBookUuids == null) {
            pendingBookUuids = new ArrayList<>();
        }
        pendingBookUuids.add(string);
    }

    /**
     * The offset value is ignored; only the layout is passed on.
     */
    private void onAppBarOffset(AppBarLayout appBarLayout, int n) {
        this.onAppBarOffsetChanged(appBarLayout);
    }

    /**
     * Hands the sort order to postDelayedLoad.
     */
    public static void handleBookResult(MyBookListActivity myBookListActivity, BookListBase.SortOrder sortOrder) {
        myBookListActivity.postDelayedLoad(sortOrder);
    }

    /**
     * A background thread closes the dialog after about one second. If that thread is interrupted,
     * the trace is printed and the dialog closes at once.
     */
    private void showLoadingDialog() {
        final CustomDialog customDialog = new CustomDialog.Builder(this).setMessage(2131755533).build();
        customDialog.show();
        new Thread() {
            @Override
            public void run() {
                try {
                    Thread.sleep(1000L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                customDialog.dismiss();
            }
        }.start();
    }

    private void onReloadClicked(View view) {
        this.refreshData();
    }

    /**
     * The shelf limit is read from a string resource as an int. Example: with a limit of 5 and 5
     * shelves, only the limit message is shown.
     */
    final void showCreateBookshelfDialog(List list) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.hostActivity);
        int shelfLimit = Integer.parseInt(this.getResources().getString(2131755418));
        int shelfCount = this.bookDao.countShelves();
        if (shelfLimit <= shelfCount) {
            builder.setMessage(this.getString(2131755420, String.valueOf(shelfLimit)));
            builder.setPositiveButton(2131756185, new MyBookDialogClickListener());
            builder.setCancelable(false);
            builder.show();
            return;
        }
        builder.setTitle(2131755421);
        builder.setMessage(2131755419);
        EditText editText = new EditText(this.hostActivity);
        editText.setSingleLine();
        editText.setMaxLines(1);
        // The maximum name length also comes from a string resource parsed as an int.
        editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(Integer.parseInt(this.getString(2131756631)))});
        int length = this.bookDao.loadAllShelves().length;
        // Example: with 3 shelves and a highest display order of 7, the default name is formatted
        // with "4" and display_order becomes 8.
        int displayOrder = this.bookDao.maxDisplayOrder() + 1;
        editText.setText(this.getString(2131755517, String.valueOf(length + 1)));
        builder.setView(editText);
        builder.setNegativeButton(2131755423, new DialogClickRelay());
        Intent intent = new Intent();
        intent.setClass(this, MakeBookshelfActivity.class);
        // The default name is read right after setText, so the activity receives the generated
        // default.
        intent.putExtra("default_bookshelf_name", editText.getText().toString());
        intent.putExtra("display_order", displayOrder);
        intent.putExtra("default_bookshelf_skin_id", CA.DEFAULT_SHELF_SKIN);
        intent.putExtra("intent_activity_class_name", "MyBookListActivity");
        // Request code 13 identifies this result when it comes back to the activity.
        this.startActivityForResult(intent, 13);
    }

    /**
     * Forwards the book and toast to fetchBookInfo.
     */
    public static void showBookOpenToast(MyBookListActivity myBookListActivity, BookInfoSource book, Toast toast) {
        myBookListActivity.fetchBookInfo(book, toast);
    }

    private void handleDownloadedBooks(Intent intent) {
        boolean bl3 = this.reservationDownload;
        if (!bl3) {
            return;
        }
        // Uuids are matched in the order of the intent array, taking the first local book with
        // that uuid. Example: extras [a, x, b] with local books a and b give [a, b], and x is
        // skipped.
        BookInfoSource[] collection = this.itemDao.getAllBooks();
        String[] stringArray = intent.getStringArrayExtra("downloadBookUuidListId");
        List arrayList = new ArrayList<>();
        for (int i = 0; i < stringArray.length; ++i) {
            String uuid = stringArray[i];
            for (int j = 0; j < collection.length; ++j) {
                BookInfoSource book = collection[j];
                if (!uuid.equals(book.getUuid())) continue;
                arrayList.add(book);
                break;
            }
        }
        int matchCount = arrayList.size();
        // When nothing matches, an alert is shown instead of passing an empty list to
        // onBooksSelected.
        if (matchCount <= 0) {
            new AlertDialog.Builder(this.hostActivity).setMessage(2131755576).setPositiveButton(2131756185, null).show();
            this.reservationDownload = false;
            return;
        }
        this.onBooksSelected(arrayList);
        this.reservationDownload = false;
    }

    private void onRegisterClicked(View view) {
        // Cancels any pending book open before the order dialog appears.
        BookOpenViewerState.getInstance().cancelOpen();
        this.showOrderDialog();
    }

    public final void showRadioChoiceDialog(boolean bl2) {
        boolean isTw = BuildVariant.isTwBuild();
        // Builds where BuildVariant.isTwBuild is true get only a message with an OK button.
        if (isTw) {
            new AlertDialog.Builder(this.hostActivity).setMessage(2131755508).setPositiveButton(2131756185, null).show();
            return;
        }
        View view = View.inflate(this, 2131493021, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(view);
        builder.setCancelable(false);
        builder.setPositiveButton(2131756185, null);
        builder.setNegativeButton(2131755423, null);
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
        ((RadioGroup) alertDialog.findViewById(2131296408)).clearCheck();
        Button button = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
        button.setTextColor(this.getResources().getColor(2131099949));
        alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(this.getResources().getColor(2131099949));
        // Setting the positive button's listener after show replaces the default handler, so the
        // dialog stays open. RadioClickListener receives the dialog so that it can handle closing.
        button.setOnClickListener(new RadioClickListener(this, alertDialog));
    }

    /**
     * Forwards the task and toast to loginAndRefresh.
     */
    public static void showBookTransferToast(MyBookListActivity myBookListActivity, LoginCheckTask loginCheckTask, Toast toast) {
        myBookListActivity.loginAndRefresh(loginCheckTask, toast);
    }

    /**
     * Switches the list into edit mode.
     */
    private void onClearClicked(View view) {
        this.enterEditMode();
    }
	/**
	 * Passes the layout-change arguments unchanged to layoutTagViews on the given instance.
	 */
	public static void applyLayout(MyBookListActivity instance, View v, int left, int top, int right,
                                   int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom)
	{
		instance.onTagLayoutChange(v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom);
	}

	/**
	 * Returns handleBackKey's result as the key-handled flag.
	 */
	public static boolean onDialogKey(DialogInterface dialogInterface, int keyCode, KeyEvent event)
	{
		return MyBookListActivity.handleBackKey(dialogInterface, keyCode, event);
	}

	public static void onDialogClick(DialogInterface dialogInterface, int which)
	{
		MyBookListActivity.onDialogNoOp(dialogInterface, which);
	}

	/**
	 * Only calls toggleKeyboard on the instance.
	 */
	public static void refreshBookList(MyBookListActivity instance)
	{
		instance.toggleKeyboard();
	}

	public static void showToast(MyBookListActivity instance, Toast toast)
	{
		instance.displayToast(toast);
	}

	static boolean sStateFlag;

	/**
	 * The base class applies the data first; filter tags and panel padding are then rebuilt, and
	 * follow-up work goes to MyBookListUpdateRunnable on the shared DispatcherPool.
	 */
	@Override
	public void applyFilterState(MyBookListData data)
	{
		super.applyFilterState(data);
		buildFilterTags(filterGroupLayout);
		updatePanelPadding();
		DispatcherPool.getInstance().shutdown();
		DispatcherPool.getInstance().execute(new MyBookListUpdateRunnable(this));
	}

	/**
	 * The adapter always receives the current edit flag. In edit mode position 0 is passed to scrollToPosition;
	 * otherwise the root node's index is used, or else the header cell's tree.
	 */
	private void selectCurrentTree()
	{
		adapter.setAllExpanded(editing);
		if (editing)
		{
			recyclerView.scrollToPosition(0);
			return;
		}
		BookTreeNode node = getRootNode();
		int checkedId;
		if (node != null)
		{
			// indexOf yields -1 when the root node is not in items, and that -1 is passed on
			// unchanged.
			int position = items.indexOf(getRootNode());
			recyclerView.scrollToPosition(position);
			return;
		}
		// The cast assumes the view found in contentContainer is a SecondaryHeaderBookListCell; if
		// its tree is null, nothing is passed to scrollToPosition.
		SecondaryHeaderBookListCell cell = (SecondaryHeaderBookListCell) contentContainer.findViewById(
			2131297755);
		BookTreeNode bookTree = cell.getBookListTree();
		if (bookTree != null)
		{
			checkedId = items.indexOf(bookTree);
			recyclerView.scrollToPosition(checkedId);
		}
	}

	/**
	 * Shows the notice, then starts BookDeleteTask on the thread pool, so this method returns before
	 * the removal finishes.
	 */
	final void deleteSelected(List<BookInfoSource> removeItems)
	{
		Notifier.show(this, getText(2131755818), getClass().getName(),
			getText(2131755865));
		new BookDeleteTask(removeItems).executeOnThreadPool(new Void[0]);
	}

	/**
	 * 書籍が選択された時の処理.
	 *
	 * @param selected
	 * 選択された BookInfo のリスト.
	 */
	final void checkSelectedBooks(List<BookInfoSource> selected)
	{
		List<BookInfoSource> availableBooks = new ArrayList<>();
		boolean dialogShown = false;
		for (BookInfoSource kv : selected)
		{
			// Each book is re-read by getVersion, so the flags checked below come from the stored
			// record rather than from the passed object.
			BookInfoSource latestBook = itemDao.findBook(kv.getVersion());
			// A book that is new, locked and completed is left out of availableBooks whenever
			// LoginPrompts returns a builder for it.
			if (latestBook.isNew() && latestBook.isLocked() && latestBook.isCompleted())
			{
				AlertDialog.Builder loginDialog = LoginPrompts.buildLoginDialog(this, latestBook);
				if (loginDialog != null)
				{
					continue;
				}
			}
			availableBooks.add(latestBook);
			// Set once any kept book already has a stored file; once it is true, later books are
			// not checked.
			if (!dialogShown
				&& BookStorage.hasBookFile(this, latestBook.getVersion()))
			{
				dialogShown = true;
			}
		}

		// For example, with three kept books where one has a stored file, processing runs only
		// from the notice dialog's click callback.
		boolean noItems = availableBooks.size() == 0;
		if (!noItems)
		{
			Notifier.show(this, getText(2131755818), getClass().getName(),
				getText(2131755863));
			if (!dialogShown)
			{
				processBooks(availableBooks, true);
			}
			else
			{
				BookStorage.createNoticeDialog(this,
					(dialog, which) -> processBooks(availableBooks, true));
			}
			return;
		}

		// Reached only when selected was empty or every book in it was skipped.
		AlertDialog.Builder dialog = createConfirmDialog();
		dialog.show();
	}

	/**
	 * The negative button has a null listener, so pressing it only closes the dialog.
	 */
	private AlertDialog.Builder createConfirmDialog()
	{
		return new AlertDialog.Builder(this)
			.setTitle(2131755313)
			.setMessage(2131755312)
			.setNegativeButton(2131756185, null);
	}

	private void processBooks(List<BookInfoSource> availableBooks, boolean shouldCount)
	{
		List<BookInfoSource> filtered = new ArrayList<>();
		for (BookInfoSource kv : availableBooks)
		{
			// New books are removed from itemDao and take no further part.
			if (kv.isNew())
			{
				itemDao.removeBook(getApplicationContext(), kv);
				continue;
			}
			// Locked books are updated in itemDao, and any finished sample-book download entry for
			// them is removed; they are not processed further.
			if (kv.isLocked())
			{
				itemDao.updateBook(kv, this);
				if (BookDownloadManager
					.isFinished(kv.getVersion(), ProductInfo.ProductType.PRODUCT_SAMPLE_BOOK))
				{
					BookDownloadManager
						.removeFinishedEntry(kv.getVersion(), ProductInfo.ProductType.PRODUCT_SAMPLE_BOOK);
				}
				continue;
			}
			if (kv.isCompleted())
			{
				filtered.add(kv);
				continue;
			}
			// shouldCount is true at the only call shown, so an incomplete book that is neither
			// new nor locked is kept only if isDownloadRequired says so.
			if (shouldCount)
			{
				if (isDownloadRequired(kv))
				{
					filtered.add(kv);
				}
			}
			else if (!(kv instanceof ShelfBook))
			{
				filtered.add(kv);
			}
		}

		// Shown before the optional asynchronous delete so that it covers both paths; the loader
		// callback dismisses it.
		showProgressDialog();
		List<String> paths = new ArrayList<>();
		for (BookInfoSource kv : filtered)
		{
			// Only files of filtered books that are not available and are not ShelfBook instances
			// are queued for deletion.
			if (!kv.isAvailable(this)
				&& !(kv instanceof ShelfBook))
			{
				paths.add(kv.getVersion());
			}
		}
		// On both paths startBookLoader gets the full availableBooks for the sync and filtered
		// only for the shelf ids.
		if (!paths.isEmpty())
		{
			(new FileDeleteTask(
				this,
				paths.toArray(new String[0]),
				new FileDeleteTask.FileDeleteListener()
				{
					@Override
					public void onDeleteComplete()
					{
						MyBookListActivity.this.startBookLoader(availableBooks, filtered);
					}
				}
			)).executeOnThreadPool(new Void[0]);
		}
		else
		{
			startBookLoader(availableBooks, filtered);
		}
	}

	private void startBookLoader(List<BookInfoSource> availableBooks, List<BookInfoSource> process)
	{
		// Computed before the loader starts so that the callback below can use it after the result
		// arrives.
		List<Long> shelfIds = readingStatusFilter.findBookIdsByUuids(process);
		getSupportLoaderManager().restartLoader(1, null,
			new LoaderManager.LoaderCallbacks()
			{
				// Set only after a successful result, and it decides whether showLoadingDialog
				// runs at the end; it is never reset.
				boolean initialized = false;
				/**
				 * Callback for delivering the result of the load request.  Will
				 * be called when the data is loaded so the UI can be updated.
				 * This function will be called for you on the main thread,
				 * however you should not perform heavy (or blocking) work here to
				 * avoid stalling the application; dispatch such operations to a
				 * background thread.
				 *
				 * @param loader The loaded data.
				 * @param data   The result of the load.
				 */
				@Override
				public void onLoadFinished(Loader loader, Object data)
				{
					// The cast assumes the loader delivers an ApiResultCode.
					onSyncResult(loader, (ApiResultCode) data);
				}

				public void onSyncResult(Loader loader, ApiResultCode data)
				{

					MyBookListActivity.this.dismissDialog();
					// LOGIN_FAILED gets its own message; any other non-success result gets a
					// general one. Both dialogs offer only an OK-style button.
					if (ApiResultCode.SUCCESS != data)
					{
						if (ApiResultCode.LOGIN_FAILED != data)
						{
							AlertDialog dialog = new AlertDialog.Builder(
								MyBookListActivity.this)
								.setMessage(2131755303)
								.setPositiveButton(2131756185, null)
								.show();
						}
						else
						{
							AlertDialog dialog = new AlertDialog.Builder(
								MyBookListActivity.this)
								.setMessage(2131755304)
								.setPositiveButton(2131756185, null)
								.show();
						}
					}
					else
					{
						// Item order is saved for every shelf before any shelf sync begins.
						for (Long value : shelfIds)
						{
							MyBookListActivity.this.saveItemOrder(value);
						}

						for (Long pa : shelfIds)
						{
							BookshelfSyncController.ShelfChangeLog changeLog = new BookshelfSyncController.ShelfChangeLog();
							// Before and after hold the same id string, for example shelf 42 gives
							// "42" in both.
							changeLog.before
								.put(BookshelfSyncController.ShelfKey.SHELF_ID, String.valueOf(pa));
							changeLog.after
								.put(BookshelfSyncController.ShelfKey.SHELF_ID, String.valueOf(pa));
							BookshelfSyncController syncController = new BookshelfSyncController(
								MyBookListActivity.this,
								BookshelfSyncController.BookshelfScreen.BOOK_LIST,
								BookshelfSyncController.BookshelfAction.BOOK_LIST_ARCHIVE,
								null,
								changeLog
							);
							syncController.syncShelfAndReload();
						}

						this.initialized = true;
					}

					// Runs after both success and failure.
					MyBookListActivity.this.dismissDialog();
					MyBookListActivity.this.refreshBooks();
					MyBookListActivity.this.updateLoadingState(false);
					if (!this.initialized)
					{
						return;
					}
					MyBookListActivity.this.showLoadingDialog();
				}

				@Override
				public Loader onCreateLoader(int id, Bundle args)
				{
					// Sorts availableBooks into three de-duplicated lists: versions of non-shelf
					// books, versions of shelf books, and the product ids of shelf books with a
					// leading E or e removed, for example "E123" becomes "123".
					List<String> sqlSelectPlaceholders = new ArrayList<>();
					List<String> sqlLessonIdPlaceholders = new ArrayList<>();
					List<String> sqlBookIdPlaceholders = new ArrayList<>();
					for (BookInfoSource kv : availableBooks)
					{
						// The do/while(false) lets break skip the non-shelf branch once a shelf
						// book is handled.
						do
						{
							if (kv instanceof ShelfBook)
							{
								if (!sqlLessonIdPlaceholders
									.contains(kv.getVersion()))
								{
									sqlLessonIdPlaceholders
										.add(kv.getVersion());
								}
								String version = MyBookListActivity.this.itemDao.findProductId(kv
									.getVersion());
								if (version.startsWith("E")
									|| version.startsWith("e"))
								{
									version = version.substring(1);
								}
								if (!sqlBookIdPlaceholders.contains(version))
								{
									sqlBookIdPlaceholders.add(version);
								}
								break;
							}
							if (!sqlSelectPlaceholders
								.contains(kv.getVersion()))
							{
								sqlSelectPlaceholders.add(kv
									.getVersion());
							}
						}
						while (false);
					}
					// SyncBookshelfTask receives the three arrays by position, so this order must
					// be kept.
					String[][] bookIds = {
						sqlSelectPlaceholders.toArray(new String[0]),
						sqlLessonIdPlaceholders.toArray(new String[0]),
						sqlBookIdPlaceholders.toArray(new String[0])
					};
					// Both stores share the activity's database.
					StickyPageStore stickyPageDao = new StickyPageStore(MyBookListActivity.this.database);
					MarkDao markDao = new MarkDao(MyBookListActivity.this.database);
					return new SyncBookshelfTask(MyBookListActivity.this, bookIds, MyBookListActivity.this.itemDao,
						markDao, stickyPageDao);
				}

				@Override
				public void onLoaderReset(Loader loader)
				{
					// Repeats the final clean-up of onSyncResult, including showLoadingDialog if a
					// success was already seen.
					MyBookListActivity.this.dismissDialog();
					MyBookListActivity.this.refreshBooks();
					MyBookListActivity.this.updateLoadingState(false);
					if (!this.initialized)
					{
						return;
					}
					MyBookListActivity.this.showLoadingDialog();
				}
			}).forceLoad();
	}

	/**
	 * 編集状態を切り替え.
	 */
	private void toggleEditMode(ImageButton button, View scrollView)
	{
		// The flag flips before the icon change and selectCurrentTree, which reads it.
		editing = !editing;
		if (editing)
		{
			button.setImageResource(2131231334);
		}
		else
		{
			button.setImageResource(2131231325);
		}
		selectCurrentTree();
	}

	private void showSortMenu(View view)
	{
		int headerHeight = LayoutUtils.getStatusBarHeight(getApplicationContext());
		// The popup acts on the books chosen in edit mode, and MenuActionHandler receives the same
		// list.
		ArrayList sortModes = new ArrayList<>(groupedBooks.values());
		BookMenuPopup popup = new BookMenuPopup(this, sortModes);
		popup.setListener(new MenuActionHandler(this, sortModes));
		// Offset by the status bar height so the popup sits below it.
		popup.showAt(findViewById(2131297402), headerHeight);
	}

	private void showErrorDialog()
	{
		Dialog dialog = new InputDialog.Builder(this).setTitleVisible(false).setMessage(2131755384)
			.setPositiveVisible(true).setPositiveButton(2131755423, new StaticClickListener())
			.setNegativeButton(2131756185, new MyBookListMenuClickListener(this)).create();
		// Not cancelable, so the dialog closes only through one of its two buttons.
		dialog.setCancelable(false);
		dialog.show();
	}

	/**
	 * Only toggles the filter panel; the view is not used.
	 */
	private void refresh(View view)
	{
		toggleFilterPanel();
	}

	private void reloadAll(View v)
	{
		showProgressDialog();
		resetViews();
		// Clears the saved list state before the tags are rebuilt, so they start from defaults.
		AppPreferences.clearBookListState(this);
		buildFilterTags(filterGroupLayout);
		updatePanelPadding();
		// The reload runs 100 ms later through the RecyclerView's message queue, after the views
		// have been reset.
		recyclerView.postDelayed(new MyBookListReloadRunnable(this), 100L);
	}

	/**
	 * Same as refresh: it only toggles the filter panel.
	 */
	private void refreshFromMenu(View v)
	{
		toggleFilterPanel();
	}

    public void syncBookStatus(BookInfoSource entry) {
        SubscriptionUtil.addEntry(this, entry.getUuid(), true, handler2, new CourseStatusManager.StatusListener() {
            @Override
            public void onResultsUpdated(HashMap map) {
                CourseStatusManager checker = new CourseStatusManager();
                if (checker.allResultsAre(map, CourseStatusManager.EntryResult.NO_ENTRY)) {
                    dismissDialog();
                    return;
                }
                if (checker.anyResultIs(map, CourseStatusManager.EntryResult.LOGIN_FAILED)) {
                    AppInitializer.startLoginActivity(hostActivity);
                    return;
                }
                refreshData();
            }

            @Override
            public void onStatesUpdated(HashMap map) {
                // The lists are rebuilt from the repository first, so the refresh and item update
                // that follow read the current arrays.
                reloadBookLists();
                refreshData();
                updateBookInList(entry.getUuid(), false);
            }
        });
    }

    public void refreshBooks() {
        // In a non-initial login state, the swipe spinner and dialog are cleared so the screen is
        // not left waiting, and no restore runs.
        if(LoginState.isNotInitial(this)) {
            swipeRefresh.setRefreshing(false);
            dismissDialog();

            return;
        }

        if(downloadRunning) return;

        new RestoreStateTask().executeOnThreadPool(new Void[0]);
    }

    /**
     * Ends the automatic sync that loadBookList started: the list is loaded under id 99, and that
     * load's finish (onSyncFinished) clears processingAutoSync.
     */
    private void finishSync() {
        runOnUiThread(() -> getSupportLoaderManager().initLoader(99, null, hostActivity).forceLoad());
    }

    public void refreshData() {
        if(processingAutoSync) {
            KReaderLog.warn("### refreshData skip - isProcessingAutoSync");
            return;
        }

        // Posting to the UI thread keeps the loader call on the main thread whichever thread the
        // caller, such as a response callback, runs on.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getSupportLoaderManager().initLoader(0, null, hostActivity).forceLoad();
            }
        });
    }

    /**
     * Linear scan that returns the first entry with an equal uuid, or null when allBooks is unset
     * or nothing matches.
     */
    protected BookInfoSource findEntry(String uuid) {
        if(allBooks == null) return null;

        for(int i = 0; i < allBooks.length; ++i) {
            if (allBooks[i].getUuid().equals(uuid)) {
                return allBooks[i];
            }
        }

        return null;
    }

    // Merges the entry into each book list; lists are compared by reference.
    public void replaceBookEntry(BookInfoSource entry) {
        if(entry == null) return;
        if(allBooks == null) return;

        for(int i=0; i<allBooks.length; ++i) {
            if (allBooks[i].getUuid().equals(entry.getUuid())) {
                allBooks[i] = copyBookInfo(entry, allBooks[i]);
            }
        }

        // Arrays compare by reference here. If visibleBooks is the very array allBooks, the first
        // loop already updated it, so filteredBooks is patched instead.
        if (!allBooks.equals(visibleBooks)) {
            if (visibleBooks == null) return;
            for(int i=0; i<visibleBooks.length; ++i) {
                if (visibleBooks[i] == null) {
                    continue;
                }
                if (visibleBooks[i].getUuid().equals(entry.getUuid())) {
                    visibleBooks[i] = copyBookInfo(entry, visibleBooks[i]);
                }
            }
        } else {
            if (filteredBooks == null) return;
            for(int i=0; i<filteredBooks.length; ++i) {
                if (filteredBooks[i] == null) {
                    continue;
                }
                if (filteredBooks[i].getUuid().equals(entry.getUuid())) {
                    filteredBooks[i] = copyBookInfo(entry, filteredBooks[i]);
                }
            }
        }

        // When the entry has a last page above 1 and visibleBooks is allBooks, matching visible
        // entries are copied again.
        if (entry.getLastPage() > 1 && allBooks.equals(visibleBooks)) {
            if (visibleBooks == null) return;
            for(int i=0; i<visibleBooks.length; ++i) {
                if (visibleBooks[i] == null) {
                    continue;
                }
                if (visibleBooks[i].getUuid().equals(entry.getUuid())) {
                    visibleBooks[i] = copyBookInfo(entry, visibleBooks[i]);
                }
            }
        }

        // filteredBooks gets a further pass only when the last page is above 1 and filteredBooks
        // is the same array as allBooks.
        if (entry.getLastPage() <= 1) return;
        if (!allBooks.equals(filteredBooks)) return;
        if (filteredBooks == null) return;
        for(int i=0; i<filteredBooks.length; ++i) {
            if (filteredBooks[i] == null) {
                continue;
            }
            if (filteredBooks[i].getUuid().equals(entry.getUuid())) {
                filteredBooks[i] = copyBookInfo(entry, filteredBooks[i]);
            }
        }
    }

    @Override
    public Loader onCreateLoader(int id, Bundle args) {
        // The dialog is shown for every id, including ids that return null; onLoaderReset
        // dismisses it.
        showProgressDialog();

        switch(id) {
            case 0:
            case 99:
                // Ids 0 and 99 both produce a ServerTimeLoader, so refreshData's id 0 lands here.
                KReaderLog.warn(AppStrings.LOADER_LOG_PREFIX + id);
                return new ServerTimeLoader(this);
        }
        return null;
    }

    protected void checkPendingAutoSync() {
        // When the flag is set, handling the intent waits for the download task to finish.
        // Clearing the flag means only the first call waits.
        if (autoOpenEnabled) {
            new BookDownloadTask2(new BookDownloadTask2.FinishListener() {
                @Override
                public void onFinish() {
                    handleDownloadedBooks(getIntent());
                }
            }, this);
            autoOpenEnabled = false;
        } else {
            handleDownloadedBooks(getIntent());
        }
    }

    @Override
    public void onDownloadCancelComplete(String bookUuid, app.sync.BookEntry book) {
        updateBookByUuid(bookUuid);
    }

    @Override
    public void onDownloadComplete(String bookUuid, app.sync.BookEntry book) {
        // The base class handles completion before the list row for this uuid is updated.
        super.onDownloadComplete(bookUuid, book);
        updateBookInList(bookUuid, true);
    }

    protected void reloadBookLists() {
        // filteredBooks comes from every stored entry (filter flag false). visibleBooks comes from
        // loadVisible under the current login status (filter flag true). The sort is applied to
        // the result.
        filteredBooks = itemDao.getAllBooks();
        filteredBooks = filterBooks(filteredBooks, false);
        visibleBooks = itemDao.getBooks(null, AppPreferences.getLoginStatus(this));
        visibleBooks = filterBooks(visibleBooks, true);

        applySortOrder(getDefaultSortOrder());
    }

    @Override
    public void onDownloadAddList(String bookUuid) {
        updateBookByUuid(bookUuid);
    }

    @Override
    public void onDownloadFailed(String bookUuid, app.sync.BookEntry book) {
        super.onDownloadFailed(bookUuid, book);
        updateBookByUuid(bookUuid);
    }

    @Override
    public void onDownloadCompleteViewReservation(BookInfoSource entry) {
        // An entry already held in allBooks with the same uuid is saved and passed on in place of
        // the incoming object.
        BookInfoSource fillEntry = findEntry(entry.getUuid());
        if(fillEntry != null) {
            itemDao.saveBook(fillEntry, null);
            updateBookInList(entry.getUuid(), true);
            super.onDownloadCompleteViewReservation(fillEntry);
            return;
        }

        itemDao.saveBook(entry, null);
        updateBookInList(entry.getUuid(), true);
        super.onDownloadCompleteViewReservation(entry);
    }

    @Override
    protected void updateLayout() {
        boolean cacheEnabled;
        TokenStore store2 = new TokenStore(this);
        // cacheEnabled is true only when all hold: unpurchased display on, series order, no filter
        // text, no items, and a stored token. Any one failing, for example a non-empty list, gives
        // false.
        if (!AppPreferences.isUnpurchaseBookDisplayStatus(this) || SortOrder.ORDER_BY_SERIES != getBookListType() || hasFilterText() || hasItems() || !store2.hasToken()) {
            cacheEnabled = false;
        } else {
            cacheEnabled = true;
        }
        this.cacheEnabled = cacheEnabled;
    }

    @Override
    public void onLoaderReset(Loader loader) {
        dismissDialog();
    }
    private TextView editHeaderText;
    ItemListSheet progressDialog3;
    private SkinSettingDao skinRepository;
    private CoverDao coverRepository;
    private SkinDao2 thumbnailRepository;

    /**
     * Sends a book to BookDetailViewActivity under request 14, first routing it through a login
     * prompt or a shelf-move confirmation when those apply.
     */
    public void showBookMenu(BookInfoSource book) {
        // Shelf entries open nothing from here.
        if (book instanceof ShelfBook) {
            return;
        }
        final String count = AppStrings.Xa;
        AlertDialog.Builder loginBuilder = LoginPrompts.buildLoginDialog(hostActivity, book);
        // A login prompt is shown only for books that are not new; a new book skips it even when a
        // prompt could be built.
        if (loginBuilder != null) {
            if (!book.isNew()) {
                loginBuilder.show();
                return;
            }
        }
        // The version and revision are placed between AppStrings fragments, and the result goes
        // between "CASE _uuid" and "END" in the update below, so the version is matched against
        // the _uuid column.
        StringBuilder builder = new StringBuilder();
        builder.append(AppStrings.UA);
        builder.append(book.getVersion());
        builder.append(AppStrings.Ya);
        builder.append(book.getRevision());
        builder.append(count);
        final String caseClause = builder.toString();
        // The version is wrapped in the same fragment on both sides, then used as the single entry
        // of the IN list that AppStrings.ba closes.
        StringBuilder idList = new StringBuilder();
        String str = AppStrings.Wa;
        idList.append(str);
        idList.append(book.getVersion());
        idList.append(str);
        final String idList2 = idList.toString();
        final long bookshelfId = BookshelfStore2.MINUS_TWO;
        // Offers to move the book onto a bookshelf that does not exist before opening its details.
        AlertDialog.Builder alert = new AlertDialog.Builder(hostActivity);
        alert.setTitle("#5035読み放題の雑誌を削除できない問題の仕掛け");
        alert.setMessage("該当書籍を存在しない本棚に追加しますか？");
        alert.setPositiveButton(2131756185, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String ARRAY_DELIMITER = AppStrings.ba;
                // Moves the matching books_local row to the nonexistent shelf id and rewrites its
                // display order in a single statement.
                database.execSQL(" UPDATE books_local SET _display_order =  CASE _uuid" + caseClause + " END " + " , _bookshelf_id = " + bookshelfId + " WHERE _uuid IN (" + idList2 + ARRAY_DELIMITER);
                final String ARRAY_PREFIX = AppStrings.ha;
                // The three REPLACE passes remove the id from every shelf's _book_ids: first "id
                // plus separator", then "separator plus id", then the bare id. For a list
                // A,S,X,S,B (S being the separator), the first pass leaves A,S,B. For X at the
                // end, only the second pass matches. For X as the sole entry, only the third
                // matches.
                database.execSQL(" UPDATE bookshelves SET _book_ids =  REPLACE( _book_ids , ? , '' ) " + " WHERE _book_ids LIKE '%' || ? || '%' ", new String[]{book.getVersion() + ARRAY_PREFIX, book.getVersion()});
                database.execSQL(" UPDATE bookshelves SET _book_ids =  REPLACE( _book_ids , ? , '' ) " + " WHERE _book_ids LIKE '%' || ? || '%' ", new String[]{ARRAY_PREFIX + book.getVersion(), book.getVersion()});
                database.execSQL(" UPDATE bookshelves SET _book_ids =  REPLACE( _book_ids , ? , '' ) " + " WHERE _book_ids LIKE '%' || ? || '%' ", new String[]{book.getVersion(), book.getVersion()});
                Intent intent = new Intent(hostActivity, BookDetailViewActivity.class);
                // Locked books are passed as BookEntry and others as BookRecord; the cast throws
                // if the object is not of that type.
                if (book.isLocked()) {
                    intent.putExtra("IBook", (BookEntry) book);
                } else {
                    intent.putExtra("IBook", (BookRecord) book);
                }

                // Request 14 makes onActivityResult set isLoading when the detail screen returns.
                startActivityForResult(intent, 14);
            }
        });
        alert.setNegativeButton(2131755423, new BookDialogClickListener(this, book));

        // The confirmation appears only for completed books while the invalid-bookshelf preference
        // is on; every other book goes straight to the details.
        if (book.isCompleted()) {
            boolean hasInvalidBookshelf = AppPreferences.isInvalidBookshelfEnabled(hostActivity);
            if (hasInvalidBookshelf) {
                alert.show();
                return;
            }
        }
        Intent intent = new Intent(hostActivity, BookDetailViewActivity.class);
        if (book.isLocked()) {
            intent.putExtra("IBook", (BookEntry) book);
        } else {
            intent.putExtra("IBook", (BookRecord) book);
        }
        startActivityForResult(intent, 14);
    }
    /**
     * Normal mode hides sort and edit and shows a fixed label. Other modes show the number of
     * selected items instead, with one string for a count of exactly 1 and another for 0, 2 or
     * more.
     */
    @Override
    protected void loadContent() {
        if (BaseBookView.ListMode.NORMAL == displayMode) {
            sortButton.setVisibility(View.GONE);
            editHeaderText.setText(getString(2131756101));
            filterButton.setVisibility(View.VISIBLE);
            searchButton.setVisibility(View.VISIBLE);
            editButton.setVisibility(View.GONE);
            return;
        }
        sortButton.setVisibility(View.VISIBLE);
        filterButton.setVisibility(View.GONE);
        searchButton.setVisibility(View.VISIBLE);
        editButton.setVisibility(View.VISIBLE);
        int count = getItemMap().size();
        if (count == 1) {
            editHeaderText.setText(getString(2131756084, count));
            return;
        }
        editHeaderText.setText(getString(2131756085, count));
    }

    /**
     * Allows sync only when auto-sync is on, the runtime class is exactly MyBookListActivity
     * (subclasses are excluded), no subscription check is pending, and no auto sync is running.
     */
    protected boolean canSyncBooks() {
        boolean isAutoSyncMode = AppPreferences.isAutoSyncBookshelfSetState(hostActivity);
        boolean isMyBookList = getClass().getName().equals(MyBookListActivity.class.getName());
        if (!isAutoSyncMode || !isMyBookList) {
            return false;
        }
        if (KreaderBaseActivity.sPendingSubscriptionCheck) {
            return false;
        }
        if (processingAutoSync) {
            return false;
        }
        return true;
    }

    public boolean isEditMode() {
        return displayMode == BaseBookView.ListMode.EDIT;
    }
    /**
     * Chooses how to send an unpurchased book to the store, depending on its delivery type, any
     * saved course and the warning preference.
     */
    @Override
    protected void goToStore(final BookInfoSource book) {
        SQLiteDatabase db = DatabaseHelper.getInstance(hostActivity).getWritableDatabase();
        UnpurchasedBookDao dao = new UnpurchasedBookDao(db);
        // Bit 0x2 of the delivery service type marks books that can also be read through a course.
        if ((dao.getDeliveryServiceType(book.getVersion()) & 0x2) != 0) {
            CourseStatusManager courseStatusManager = new CourseStatusManager();
            // Without a saved course, course-capable books fall through to the ordinary store path
            // below.
            if (courseStatusManager.hasSavedCourse(this)) {
                Resources resources = hostActivity.getResources();
                CharSequence colors[] = new CharSequence[]
                        {resources.getString(2131756483)
                        , resources.getString(2131756482)};
                AlertDialog.Builder builder = new AlertDialog.Builder(hostActivity);
                builder.setCancelable(false);
                // No option is preselected (-1) and selecting one does nothing by itself; the
                // choice is read only when the positive button is pressed.
                builder.setSingleChoiceItems(colors, -1, null);
                builder.setPositiveButton(2131756185, null);
                builder.setNegativeButton(2131755423, null);
                final AlertDialog dialog = builder.create();
                dialog.show();
                // The button only exists once the dialog is shown. Replacing its view click
                // listener removes the dialog's automatic dismiss, so the handler below decides
                // when to close.
                Button button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AbsListView listView = dialog.getListView();
                        KReaderLog.warn("getCheckedItemPosition : " + listView.getCheckedItemPosition());
                        int pos = listView.getCheckedItemPosition();
                        // Without a selection the dialog stays open.
                        switch (pos) {
                            case 0:
                                // Keeps the current tree in the static cache before the
                                // unpurchased book is deleted (as BookListAdapter2's same dialog).
                                cachedBookListTree = rootNode;
                                onBookDeleted(book);
                                dialog.dismiss();
                                break;
                            case 1:
                                // A rating of 201 opens the store with the flag set to true; a
                                // null rating or any other value uses false. The null check comes
                                // first so unboxing cannot fail.
                                Integer unibookflg = book.getRating();
                                if (unibookflg != null) {
                                    int intvalue = book.getRating();
                                    if (201 == intvalue) {
                                        StoreLauncher.openStoreUrl(hostActivity, book.getVersion(), true);
                                        dialog.dismiss();
                                        break;
                                    }
                                }
                                StoreLauncher.openStoreUrl(hostActivity, book.getVersion(), false);
                                dialog.dismiss();
                                break;
                        }
                    }
                });
                return;
            }
        }
        // When the warning preference is off the store opens at once; otherwise a dialog with a
        // "don't show again" checkbox is shown first, and its negative button does nothing.
        boolean showWarning = AppPreferences.isUnpurchaseStoreStatus(hostActivity);
        if (!showWarning) {
            StoreLauncher.openStoreUrl(hostActivity, book.getVersion(), false);
        } else {
            LayoutInflater inflater = (LayoutInflater) hostActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            View layout = inflater.inflate(2131493038,
                    null);
            final CheckBox check = (CheckBox) layout.findViewById(2131297152);
            TextView txtCheck = (TextView) layout.findViewById(2131297153);
            txtCheck.setText(2131755988);
            check.setChecked(false);
            new AlertDialog.Builder(hostActivity)
                    .setMessage(2131756481)
                    .setView(layout)
                    .setCancelable(false)
                    .setPositiveButton(2131756482, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Integer unibookflg = book.getRating();
                            boolean isOfficial = false;
                            if (unibookflg != null) {
                                int intvalue = book.getRating();
                                if (201 == intvalue) {
                                    isOfficial = true;
                                }
                            }
                            StoreLauncher.openStoreUrl(hostActivity, book.getVersion(), isOfficial);
                            // The checkbox is read after the store has opened; if it is checked,
                            // the preference is cleared so later calls skip the dialog.
                            boolean isChecked = check.isChecked();
                            if (!isChecked) {
                                return;
                            }
                            AppPreferences.setUnpurchaseStoreStatus(hostActivity, false);
                        }
                    })
                    .setNegativeButton(2131755423, null)
                    .show();
        }
    }
    @Override
    protected boolean matchesFilter(String bookId) {
        return false;
    }

    /**
     * The cache argument is ignored; every request performs a full refreshData.
     */
    public void onRefreshRequested(boolean cache) {
        refreshData();
    }
    @Override
    public void onLoadFinished(Loader loader, Object data) {
        // The payload is cast to Time, so any other type throws ClassCastException.
        onSyncFinished(loader, (Time) data);
    }
    @Override
    public void onDownloadStart(String eventName) {
        // The event name is passed on as the uuid of the book to update.
        updateBookByUuid(eventName);
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 13 is the bookshelf chooser; 14 and 15 only mark the list as loading. Every path
        // ends in the superclass handler.
        switch (requestCode) {
            case 13:
                // A non-OK result skips everything below, including hiding the progress sheet.
                if (resultCode != RESULT_OK) {
                    if (resultCode == RESULT_CANCELED) {
                        reloadNeeded = true;
                    }
                    super.onActivityResult(requestCode, resultCode, data);
                    return;
                }
                // Long.MIN_VALUE stands for a missing shelf id; in that case nothing is added, but
                // the progress sheet is still hidden.
                long value = data.getLongExtra("bookshelfId", Long.MIN_VALUE);
                if (value != Long.MIN_VALUE) {
                    String shelfName = data.getStringExtra("inserted_bookshelf_name");
                    // The selected items are copied into a separate list, so the steps below work
                    // on a fixed snapshot.
                    final List items = new ArrayList(getItemMap().values());

                    List selectMap = bookshelf.collectPlacingItems(value, itemDao, bookDao, hostActivity, 2);

                    int bookCount = bookDao.countVisibleBooks(this, itemDao, value);

                    String originalID = bookDao.getSkinId(value);
                    CoverDao.CoverRecord cover = coverRepository.findByBookShelfId(String.valueOf(value));

                    // Describes the target shelf for the summary. The keys name, id and count are
                    // always present; the skin, thumbnail, background and cover keys are added
                    // only when their sources are found.
                    final Map map = new HashMap();
                    String strID = String.valueOf(value);
                    map.put("name", shelfName);
                    map.put("id", strID);
                    if (originalID != null) {
                        map.put("skinId", originalID);
                        // Both skin lookups fill objects that are keyed by the shelf's skin id;
                        // only the record's thumbnail URL goes into the map.
                        SkinDao2.SkinDetail skinDetail = new SkinDao2.SkinDetail();
                        skinDetail.skinId = originalID;
                        thumbnailRepository.loadDetails(skinDetail);
                        SkinDao2.SkinRecord skin = new SkinDao2.SkinRecord();
                        skin.skinId = originalID;
                        thumbnailRepository.load(skin);
                        map.put("thumbnailImageUrl", skin.thumbnailImageUrl);
                    }

                    String bookCountString;
                    // One book uses the singular string; 0 or 2 or more use the other one.
                    if (bookCount == 1) {
                        bookCountString = getString(2131755484, Integer.valueOf(bookCount));
                    } else {
                        bookCountString = getString(2131755485, Integer.valueOf(bookCount));
                    }

                    map.put("count", bookCountString);

                    String bookNewSkinId = bookDao.getNewSkinId(value);
                    if (bookNewSkinId != null) {
                        SkinSettingDao.SkinSetting skin = skinRepository.findSetting(bookNewSkinId);
                        map.put("newSkinId", bookNewSkinId);
                        if (skin != null) {
                            map.put("background", skin.background);
                        }
                    }
                    if (cover != null) {
                        map.put("coverType", String.valueOf(cover.coverType));
                        map.put("coverOriginalId", cover.originalId);
                        map.put("displayFlg", String.valueOf(cover.displayFlag));
                    }

                    // In dialog mode the same data goes to a background task. Otherwise the work
                    // runs inline in this order: add books, leave edit mode, refresh, then show
                    // the summary.
                    boolean isDialogType = AppPreferences.isBookListAddDialogType(hostActivity);
                    if (isDialogType) {
                        new BookshelfLinkTask(value, items, map, selectMap).executeOnThreadPool(new Void[0]);
                    } else {
                        addBooksToBookshelf(value, items);
                        resetToNormalMode();
                        refreshBooks();
                        showSelectedCountDialog(items, map, selectMap);
                    }
                }
                if (progressDialog3 != null) {
                    progressDialog3.hideSheet();
                }
                break;
            case 14:
            case 15:
                isLoading = true;
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    @Override
    public void onBackPressed() {
        if (displayMode == BaseBookView.ListMode.EDIT) {
            resetToNormalMode();
            return;
        }
        super.onBackPressed();
    }
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The tablet flag is recomputed because a configuration change can alter the layout class.
        isTablet = isTabletLayout();
        boolean bHeader = headerText.getVisibility() == View.VISIBLE;
        if (bHeader) {
            // The refresh runs 100 ms later and only while the header text is visible.
            fastScrollBar.postDelayed(new ActivityRefreshRunnable(this), 100L);
        }
        calculateLayout();
        // The column count is taken from index 2 of columnCounts once the layout settings have
        // been applied again.
        stickyLayoutManager.setSpanCount(columnCounts[2]);
        adapter.resetDetail(coverMode);
        adapter.notifyDataSetChanged();
    }
    private static boolean pendingReload;
    public BookInfoSource selectedEntry;
    /**
     * The deep link taken from the "intent_key_galnorex3" extra; null when the extra is absent.
     */
    public Uri intentUri = null;

    /**
     * Order matters: super.onCreate must run before setContentView, setContentView before every
     * findViewById, and the DAOs and views must exist before any task or listener that uses them
     * is started.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        hostActivity = this;
        AutoSyncBookshelfManager.attach(this);
        setTitle(ApplicationStatus.appTitle);
        setContentView(R.layout.activity_my_book_list);

        // All three DAOs wrap the same inherited database object.
        readingDataSource = new SkinDao2(database);
        bookDataSource = new SkinSettingDao(database);
        shelfDataSource = new CoverDao(database);
        coverRepository = shelfDataSource;
        thumbnailRepository = readingDataSource;
        skinRepository = bookDataSource;
        bookshelf = new ShelfPlacement();

        // These lookups depend on setContentView above; run earlier, findViewById would return
        // null and the listener calls would throw.
        swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.swipe_list_layout);
        swipeRefresh.setOnRefreshListener(new RefreshListener(this));
        contentLayout = (LinearLayout) findViewById(R.id.contents_layout);
        dividerView = findViewById(R.id.divider);
        searchLayout = (RelativeLayout) findViewById(R.id.search_layout);
        searchFilterCell2 = (SuspendedSearchFilterCell) findViewById(R.id.cell_filter_layout_two);
        searchFilterCell2.actionView.setOnClickListener(new ActivityInfoClickListener(this));
        searchFilterCell = (SuspendedSearchFilterCell) findViewById(R.id.cell_filter_layout);
        searchFilterCell.actionView.setOnClickListener(new ActivityViewClickListener(this));
        listLayout = (LinearLayout) findViewById(R.id.list_layout);
        headerTextView = (TextView) findViewById(R.id.txt_header);
        countText = (TextView) findViewById(R.id.book_num);
        primaryFlowLayout = (SingleLineFlowLayout) findViewById(R.id.flow_layout);
        filterLayout = (LinearLayout) findViewById(R.id.filter_view);
        filterLayout.setOnClickListener(new ActivityClickListener3(this));
        filterGroupLayout = (LinearLayout) findViewById(R.id.filter_group_layout);
        countTextView = (TextView) findViewById(R.id.filter_num);
        filterButtonView = (TextView) findViewById(R.id.filter_label);
        categoryFilterLayout = (SingleLineFlowLayout) findViewById(R.id.filter_flow_layout);
        emptyTitleView = (TextView) findViewById(R.id.txt_empty_title);
        emptyMessageView = (TextView) findViewById(R.id.txt_empty_message);
        categoryFilterLayout.addOnLayoutChangeListener(new ActivityLayoutChangeListener(this));
        listLayout.setOnClickListener(new ActivityDetailClickListener(this));
        contentContainer = (ViewGroup) findViewById(R.id.content_layout);
        appBarLayout = (AppBarLayout) findViewById(R.id.app_bar_layout);
        appBarLayout.addOnOffsetChangedListener(new AppBarOffsetListener(this));
        headerText = (TextView) findViewById(R.id.txt_chosen_header);
        selectedSortIndex = measureViewHeight(headerText);
        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);

        fastScrollBar = (FastScrollBar) findViewById(R.id.fast_scroller);
        // The scroll bar can only attach after recyclerView has been looked up on the line above.
        fastScrollBar.setRecyclerView(recyclerView);
        stickyLayoutManager.setStickyContainer(contentContainer);

        // The adapter and the BookListItemDecoration below receive the same items list, so both
        // see the same data.
        adapter = new MyBookLagerGridAdapter(this,items);
        adapter.configureLayoutManager(stickyLayoutManager);
        // Fixed size and a cache of 15 item views let the list scroll without resizing itself or
        // rebinding every row that returns to view.
        recyclerView.setHasFixedSize(true);
        recyclerView.setItemViewCacheSize(15);
        recyclerView.setLayoutManager(stickyLayoutManager);
        recyclerView.addItemDecoration(new BookListItemDecoration(this, items));
        recyclerView.setAdapter(adapter);
        recyclerView.addOnItemTouchListener(new GestureRecyclerListener(recyclerView){
            @Override
            public void onItemClick(RecyclerView.ViewHolder viewHolder) {

            }

            // A long press outside edit mode selects the pressed item and switches to edit mode.
            @Override
            public void onItemLongClick(RecyclerView.ViewHolder viewHolder) {
                // A long press does nothing while the list is already in EDIT mode.
                if (MyBookListActivity.this.displayMode == BaseBookView.ListMode.EDIT) {
                    return;
                }
                BookTreeNode bookTreeNode;
                bookTreeNode = ((BaseBookView) viewHolder.itemView).getBookListTree();
                // Both record kinds are cast to BookInfoSource, so each must be one for the cast to
                // work. Expired entries are ignored and start no selection.
                if (bookTreeNode.getData() instanceof BookRecord || bookTreeNode.getData() instanceof ShelfBook) {
                    BookInfoSource entry = (BookInfoSource) bookTreeNode.getData();
                    if (entry.isExpired()) {
                        return;
                    }
                    MyBookListActivity.this.updateBookSelection(entry, true);
                    MyBookListActivity.this.enterEditMode();
                    return;
                }
                // A shelf node is set invisible and passed to setSelectedRecursive with false
                // before edit mode is entered.
                if(bookTreeNode.getData() instanceof BookshelfItem){
                    bookTreeNode.setVisible(false);
                    MyBookListActivity.this.setSelectedRecursive(bookTreeNode, false);
                    MyBookListActivity.this.enterEditMode();
                }
            }
        });
        recyclerView.addOnScrollListener(scrollListener);
        emptyView = findViewById(R.id.empty_list_view);
        updateEmptyViewWidth();
        editHeaderText = (TextView) findViewById(R.id.txt_edit_header);
        coordinatorLayout = (CoordinatorLayout) findViewById(R.id.coordinator_layout);
        sortButton = (ImageView) findViewById(R.id.btn_sort);
        sortButton.setOnClickListener(new ActivitySortClickListener(this));
        searchButton = (ImageView) findViewById(R.id.btn_search);
        searchButton.setOnClickListener(new ActivityViewClickListener2(this));
        filterButton = (ImageView) findViewById(R.id.btn_filter);
        filterButton.setOnClickListener(new ActivityFilterClickListener(this));
        editButton = (ImageView) findViewById(R.id.btn_edit);
        editButton.setOnClickListener(new ActivityClickListener(this));
        ImageButton gridToggle = (ImageButton) findViewById(R.id.grid_view_toggle);
        gridToggle.setOnClickListener(new ItemButtonClickListener(this, gridToggle));
        RadioGroup radioGroup = (RadioGroup) findViewById(R.id.radio_group);
        // The filter buttons are added to the group before the individual radio buttons are looked
        // up and before the saved style is checked.
        addFilterButtons(radioGroup);
        titleRadio = (RadioButton) findViewById(R.id.radio_button_category);
        sortRadioButton = (RadioButton) findViewById(R.id.radio_button_sort);
        authorSortRadio = (RadioButton) findViewById(R.id.radio_button_author);
        filterRadioTwo = (RadioButton) findViewById(R.id.radio_button_locally_purchased);
        // The listener is registered before the saved style is applied below. RadioGroup.check
        // fires it when the checked id changes, so the restored style goes through
        // onDisplayTypeChanged just as a user tap would.
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                MyBookListActivity.this.onDisplayTypeChanged(group, checkedId);
            }
        });
        searchFilterCell.contentLayout.setOnClickListener(new ActivityClickListener2(this));
        searchFilterCell2.contentLayout.setOnClickListener(new ActivityMenuClickListener(this));
        headerLayout = (RelativeLayout) findViewById(R.id.search_view);
        applyCellPadding();
        // The preferences file is named after the package; mode 0 is private. When nothing is
        // stored, TILE_COVER is the default and selects radio_button_author.
        SharedPreferences sharedPreferences = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
        String displayType = sharedPreferences.getString("MyBookListActivityDisplayType", BookListAdapter.DisplayStyle.TILE_COVER.toString());
        // Each style is mapped to a radio id as written: TITLE to category, TILE_COVER to author,
        // TILE_COVER_LIST to sort, COVER to locally_purchased. A stored string that matches none
        // of them leaves the group unchecked.
        if (BookListAdapter.DisplayStyle.TITLE.toString().equals(displayType)) {
            radioGroup.check(R.id.radio_button_category);
        } else if (BookListAdapter.DisplayStyle.TILE_COVER.toString().equals(displayType)) {
            radioGroup.check(R.id.radio_button_author);
        } else if (BookListAdapter.DisplayStyle.TILE_COVER_LIST.toString().equals(displayType)) {
            radioGroup.check(R.id.radio_button_sort);
        } else if (BookListAdapter.DisplayStyle.COVER.toString().equals(displayType)) {
            radioGroup.check(R.id.radio_button_locally_purchased);
        }
        // The static cache is tried first, then the tree saved by BookshelfListActivity. If both
        // are null, rootNode keeps its current value. The saved tree is cleared afterwards, so it
        // is used only once.
        BookTreeNode root = cachedBookListTree;
        if (root == null) {
            root = BookshelfListActivity.getSavedBookListTree();
        }
        if (root != null) {
            rootNode = root;
        }
        BookshelfListActivity.setSavedBookListTree(null);
        defaultSortMode = defaultSortOrder();
        // The sort order from the saved instance state is used only when it holds the
        // "MyBookListActivity.orderBy" key; otherwise the order stored in preferences is used.
        if (savedInstanceState == null || !savedInstanceState.containsKey("MyBookListActivity.orderBy")) {
            defaultSortMode = SortOrder.findByLabel(loadSortOrder(sharedPreferences));
        } else {
            defaultSortMode = SortOrder.findByLabel(getStatusType(savedInstanceState));
        }
        registerLocalReceiver();
        markResyncNeeded();

        Intent activityIntent = getIntent();
        Parcelable uriParcel = null;
        // The null check covers only this read; later lines call activityIntent directly.
        if (activityIntent != null && activityIntent.hasExtra("intent_key_galnorex3")) {
            uriParcel = activityIntent.getParcelableExtra("intent_key_galnorex3");
        }
        // The assignment happens inside the call, so the stored pending uri and intentUri get the same value,
        // which may be null.
        PendingUriStore.savePendingUri(this, intentUri = (Uri) uriParcel);
        if(KReaderLog.enabled) {
            KReaderLog.debug("MyBookListActivity onCreate uri:" + intentUri);
        }
        openedFromViewer = activityIntent.getBooleanExtra(PageViewActivity.hasStartKey, false);
        // From the internal store only a subscription store counts; otherwise the deep link decides.
        boolean isFromBookstore = getIntent().getBooleanExtra("FromInternalStore", false)
                ? activityIntent.getSerializableExtra("StoreKind") == BaseStoreActivity.StoreKind.SUBSCRIPTION
                : (intentUri != null && DeepLinkMatcher.isBookStoreUri(intentUri));
        // Reset here so that, at the end of onCreate, its value reflects only this intent's deep
        // link.
        bookDownloadTask = null;
        String shortcutAction = getIntent().getStringExtra("shortcut");
        // A shortcut action is honoured only when LaunchState.launchedFromShortcut is also set.
        // Any running download is cancelled first. For "bookshelf" or "store" the matching screen
        // is opened; any other action clears the flag.
        if (!EpubTextUtils.isEmpty(shortcutAction) && LaunchState.launchedFromShortcut) {
            AppPreferences.clearUncaughtExceptionUuid(this);
            if (BookDownloadManager.hasUnfinishedBooks()) {
                KReaderLog.info("BookshelfListActivity CancelDownload");
                BookDownloadManager.cancelActiveDownloads(hostActivity);
            }
            if (shortcutAction.equals("bookshelf")) {
                BookshelfListActivity.startWithFlags(BookshelfListActivity.class, this, activityIntent);
            } else if (shortcutAction.equals("store")) {
                StoreLauncher.transitToStore(this);
            } else {
                LaunchState.launchedFromShortcut = false;
            }
        }
        AppPreferences.clearPendingState(this);
        // Example: host "viewer" builds a DeepLinkCallback, sets skipStartupCheck and clears
        // initialized. Host "book_list" builds the callback but sets those flags only if
        // DeepLinkMatcher.isSubscriptionReadUri accepts the Uri. Any other host builds no callback.
        if (activityIntent.hasExtra("intent_key_galnorex3")) {

            String contentId = intentUri.getQueryParameter("id");
            String targetUuid = intentUri.getQueryParameter("uuid");
            OpenBookCallback statusResult = null;
            if (intentUri.getHost().equals("book_list")
                    || intentUri.getHost().equals("viewer")
                    || intentUri.getHost().equals("viewer_sample")
                    || DeepLinkMatcher.isBookStoreUri(intentUri)) {
                if (intentUri.getHost().equals("viewer")
                        || intentUri.getHost().equals("viewer_sample")
                        || DeepLinkMatcher.isBookStoreUri(intentUri)
                        || DeepLinkMatcher.isSubscriptionReadUri(intentUri)) {
                    LaunchState.skipStartupCheck = true;
                    initialized = false;
                }
                statusResult = new OpenBookCallback(this, targetUuid);
            }
            // The login-check task needs a callback plus a non-empty uuid and id; if any of them
            // is missing, bookDownloadTask stays null.
            if (statusResult != null && !EpubTextUtils.isEmpty(targetUuid) && !EpubTextUtils.isEmpty(contentId)) {
                autoOpenEnabled = false;
                bookDownloadTask = new LoginCheckTask(this, contentId, statusResult, new Handler());
            }
        }
        // After removal, later reads of getIntent() in this instance no longer see the deep link.
        activityIntent.removeExtra("intent_key_galnorex3");
        // Three paths: if reloadMarked is set, only loadTask is cleared; after leaving the viewer,
        // follow-up work runs; otherwise an update task is chosen and run.
        if (reloadMarked) {
            loadTask = null;
        } else if (getIntent().getBooleanExtra("ExitViewer", false)) {
            LaunchState.skipStartupCheck = true;
            KReaderLog.debug("zzz EXIT_VIEWER");
            if (getIntent().getBooleanExtra("StartReadingBook", false)) {
                autoOpenEnabled = false;
            }
            if (getIntent().getBooleanExtra("DownloadNotice", false)) {
                LaunchState.skipStartupCheck = false;
                AppPreferences.setDownloadNotice(this, Boolean.TRUE);
            }
            // refreshData is posted 300 ms later on handler2, so it runs after onCreate has
            // returned, while the progress dialog is showing.
            showProgressDialog();
            handler2.postDelayed(new Runnable() {
                @Override
                public void run() {
                    MyBookListActivity.this.refreshData();
                }
            }, 300L);
            // Each follow-up extra is removed before it is acted on, so the same intent does not
            // repeat the work. Only the first matching flag in this chain is handled.
            if (getIntent().getBooleanExtra("StartSubscDownload", false)) {
                getIntent().removeExtra("StartSubscDownload");
                // With no connection, a short toast (duration 0) is shown and onCreate returns at
                // once, so the reset of initialized at the end is not reached.
                if (!NetworkUtils.isNetworkAvailable(hostActivity)) {
                    Toast.makeText(hostActivity, R.string.sr_Not_Connection, Toast.LENGTH_SHORT).show();
                    return;
                } else if (intentUri != null) {
                    String id = intentUri.getQueryParameter("id");
                    String uuid = intentUri.getQueryParameter("uuid");
                    // A deep link without an id starts nothing here; with an id, a login check
                    // runs with SubscDownloadCallback and the uuid, which may be null.
                    if (!TextUtils.isEmpty(id)) {
                        new LoginCheckTask(this, id, new OpenBookCallback(this, uuid), new Handler(), false).executeSerially(new Void[0]);
                    }
                } else {
                    // With no Uri, all courses are checked. If any result is SUCCESS_ENTRY, the
                    // subscribed books are loaded; otherwise a long toast (duration 1) is shown.
                    // The entry results are shown in both cases.
                    SubscriptionUtil.syncAllEntries(hostActivity, new Handler(), new CourseStatusManager.StatusListener() {
                        @Override
                        public void onResultsUpdated(HashMap results) {
                            SubscriptionUtil.showEntryErrors(MyBookListActivity.this.hostActivity, results);
                        }

                        @Override
                        public void onStatesUpdated(HashMap results) {
                            CourseStatusManager statusManager = new CourseStatusManager();
                            boolean success = statusManager.anyResultIs(results, CourseStatusManager.EntryResult.SUCCESS_ENTRY);
                            if (success) {
                                MyBookListActivity.this.loadSubscribedBooks();
                                SubscriptionUtil.showEntryResults(MyBookListActivity.this.hostActivity, results);
                                return;
                            }
                            Toast.makeText(MyBookListActivity.this.hostActivity, R.string.sr_Subscription_Already_Downloaded_NORegister, Toast.LENGTH_LONG).show();
                            SubscriptionUtil.showEntryResults(MyBookListActivity.this.hostActivity, results);
                        }
                    });
                }
            } else if (getIntent().getBooleanExtra("StartReadingBook", false)) {
                getIntent().removeExtra("StartReadingBook");
                busy = true;
                String bookUuid = getIntent().getStringExtra("ContinuedBookUuid");
                BookInfoSource entry = itemDao.findBook(bookUuid);
                // In recovery after a crash or restart, a missing entry leads to no action here.
                if (getIntent().getBooleanExtra("RecoverProcess", false)) {
                    if (entry != null) {
                        BookDownloadManager.clearCurrentDownload();
                        if (FontStorageType.CUSTOM_STORAGE == AppPreferences.getUncaughtExceptionStorage(getApplicationContext())) {
                            String lastStoragePath = AppPreferences.getOldDirectoryFilePath(getApplicationContext());
                            String currentStoragePath = AppPreferences.getFilePath(getApplicationContext());
                            // The custom storage location changed since the book was opened.
                            if (!EpubTextUtils.isEmpty(lastStoragePath) && !lastStoragePath.equalsIgnoreCase(currentStoragePath)) {
                                // The book is downloaded again only if its file is not available
                                // at the current location. The storage-changed notice is always
                                // shown, and onCreate returns.
                                if (!entry.isFileAvailable(hostActivity) && AppPreferences.getUncaughtExceptionStorage(hostActivity) != null) {
                                    BookDownloadManager.startDownloadTask(hostActivity, new ProductInfo(entry.getVersion(), ProductInfo.ProductType.PRODUCT_NORMAL_BOOK.value));
                                }
                                showErrorDialog();
                                return;
                            }
                        }
                        AppPreferences.clearPendingState(hostActivity);
                        // The loader is created before the subscription check because the
                        // anonymous listener captures it and runs it on success. It must be
                        // effectively final to be captured.
                        BookVersionLoader versionLoader = new BookVersionLoader(hostActivity, new BookActionCallback(this, entry));
                        // Subscription books need their course confirmed first. All NO_ENTRY
                        // results mark the subscription as lapsed, any LOGIN_FAILED starts login,
                        // and any other failure just refreshes the list.
                        if (entry.isSubscription()) {
                            SubscriptionUtil.confirmEntry(hostActivity, entry.getVersion(), handler2, new CourseStatusManager.StatusListener() {
                                @Override
                                public void onResultsUpdated(HashMap results) {
                                    CourseStatusManager statusManager = new CourseStatusManager();
                                    if (statusManager.allResultsAre(results, CourseStatusManager.EntryResult.NO_ENTRY)) {
                                        MyBookListActivity.this.dismissDialog();
                                    } else if (statusManager.anyResultIs(results, CourseStatusManager.EntryResult.LOGIN_FAILED)) {
                                        AppInitializer.startLoginActivity(MyBookListActivity.this.hostActivity);
                                    } else {
                                        MyBookListActivity.this.refreshData();
                                    }
                                }

                                @Override
                                public void onStatesUpdated(HashMap results) {
                                    versionLoader.executeSerially(new Void[0]);
                                }
                            });
                        } else {
                            versionLoader.executeSerially(new Void[0]);
                        }
                    }
                } else {
                    String bookUuid2 = getIntent().getStringExtra("ContinuedBookUuid");
                    BookInfoSource entry2 = itemDao.findBook(bookUuid2);
                    boolean fromStore = getIntent().getBooleanExtra("FromInternalStore", false);
                    if (entry2 != null) {
                        // From the subscription store, a version-up task runs first and
                        // ActivityBookToastCallback opens the entry. From another in-app store, a
                        // subscription entry gets rating and page total set to 1 and is saved, its
                        // BookInfoDao row is deleted, and then it opens.
                        if (fromStore) {
                            if (isFromBookstore) {
                                BlankScreenHelper.setBlankScreen(hostActivity, false);
                                new BookListVersionUpTask(itemDao, null, this, new ActivityBookToastCallback(this, entry2), false, true).executeSerially(new Void[0]);
                            } else {
                                if (entry2.isSubscription()) {
                                    entry2.setRating(1);
                                    entry2.setPageTotal(1);
                                    itemDao.saveBook(entry2, null);
                                    new BookInfoDao(database).deleteByUuid(entry2.getVersion());
                                }
                                openBookById(entry2.getVersion(), true);
                            }
                        } else if (entry2.isSubscription()) {

                            SubscriptionUtil.confirmEntry(hostActivity, entry2.getVersion(), handler2, new CourseStatusManager.StatusListener() {
                                @Override
                                public void onResultsUpdated(HashMap results) {
                                    CourseStatusManager statusManager = new CourseStatusManager();
                                    if (statusManager.allResultsAre(results, CourseStatusManager.EntryResult.NO_ENTRY)) {
                                        MyBookListActivity.this.dismissDialog();
                                    } else if (statusManager.anyResultIs(results, CourseStatusManager.EntryResult.LOGIN_FAILED)) {
                                        AppInitializer.startLoginActivity(MyBookListActivity.this.hostActivity);
                                    } else {
                                        MyBookListActivity.this.refreshData();
                                    }
                                }

                                @Override
                                public void onStatesUpdated(HashMap results) {
                                    MyBookListActivity.this.openBookById(entry2.getVersion(), true);
                                }
                            });

                        } else {
                            openBookById(entry2.getVersion(), true);
                        }
                    } else if (fromStore) {
                        if (isFromBookstore) {
                            new BookListVersionUpTask(itemDao, null, this, new NamedToastCallback(this, bookUuid2), false, true).executeSerially(new Void[0]);
                        } else {
                            openBookById(bookUuid2, true);
                        }
                    }
                }
            } else if (getIntent().getBooleanExtra("jp.galnorex.kreader.android.epub.FROM_NOTIFICATION", false)) {
                getIntent().removeExtra("jp.galnorex.kreader.android.epub.FROM_NOTIFICATION");
                // The broadcast action asks the download service to stop. The startup check is
                // skipped and the download notice is turned on.
                Intent stopService = new Intent();
                stopService.setAction("jp.galnorex.kreader.android.epub.SEND_STOP_SERVICE");
                sendBroadcast(stopService);
                LaunchState.skipStartupCheck = true;
                AppPreferences.setDownloadNotice(this, Boolean.TRUE);
            } else if (getIntent().getBooleanExtra("PreviousBookDownload", false)) {
                getIntent().removeExtra("PreviousBookDownload");
                String contentUuid = getIntent().getStringExtra("ContinuedBookUuid");
                BookInfoSource entry = itemDao.findBook(contentUuid);
                // For a book already downloaded, a course out of period shows a dialog and
                // returns; a readable BookRecord is made available at once; any other entry goes
                // through checkAndOpenBook's availability check first. A book not yet downloaded starts a
                // ReservationInfo.
                if (BookDownloadManager.isFinished(contentUuid, ProductInfo.ProductType.PRODUCT_NORMAL_BOOK)) {
                    if (entry.isOutOfCoursePeriod()) {
                        new AlertDialog.Builder(this).setMessage(R.string.sub_course_period).setPositiveButton(R.string.button_yes, new DialogClickForwarder()).setOnKeyListener(new DialogKeyForwarder()).show();
                        return;
                    } else {
                        if ((entry instanceof BookRecord) && ((BookRecord) entry).isReadable(hostActivity)) {
                            ensureBookAvailable(entry, ProductInfo.ProductType.PRODUCT_NORMAL_BOOK);
                        } else {
                            checkAndOpenBook(entry);
                        }
                    }
                } else {
                    reservationInfo = new ReservationInfo(entry, true);
                    reservationInfo.showReservation();
                }
            } else if (getIntent().getBooleanExtra("RecoverProcess", false)) {
                getIntent().removeExtra("RecoverProcess");
                // The "bookListAutoUpdate" preference defaults to true, so the update runs unless
                // it was turned off.
                boolean isAutoUpdate = getApplicationContext().getSharedPreferences("bookListAutoUpdate", Context.MODE_PRIVATE).getBoolean("bookListAutoUpdate", true);
                if (isAutoUpdate) {
                    new BookListVersionUpTask(itemDao, null, this, new ToastCallbackListener(this)).executeSerially(new Void[0]);
                }
            }
        } else {
            loadTask = null;
            // Priority is Restoration, then Reservation, then a retry when initialized is still
            // set, then the auto-update preference. Example: an intent with both Restoration and
            // Reservation set gets only MyBookSyncTask.
            if (getIntent().getBooleanExtra("Restoration", false)) {
                KReaderLog.debug("zzz BOOKSHELF_RESTORATION");
                LaunchState.skipStartupCheck = true;
                loadTask = new MyBookSyncTask(itemDao, readingDataSource, this);
            } else if (getIntent().getBooleanExtra("Reservation", false)) {
                KReaderLog.debug("zzz RESERVATION_DOWNLOAD");
                reservationDownload = true;
                LaunchState.skipStartupCheck = true;
                loadTask = new BookListVersionUpTask(itemDao, null, this, new ToastDisplayListener());
            } else if (initialized) {
                KReaderLog.debug("zzz retry");
                LaunchState.skipStartupCheck = true;
                loadTask = new BookListVersionUpTask(itemDao, null, this, new ActivityToastDismissListener(this));
            } else {
                boolean isAutoUpdate = getApplicationContext().getSharedPreferences("bookListAutoUpdate", Context.MODE_PRIVATE).getBoolean("bookListAutoUpdate", true);
                if (isAutoUpdate) {
                    loadTask = new BookListVersionUpTask(itemDao, null, this, new ActivityToastShowListener(this));
                }
                if (getIntent().getBooleanExtra("BookshelfSetRestoration", false)) {
                    // The null click listener means the button only closes the dialog.
                    new AlertDialog.Builder(this).setMessage(R.string.sr_First_Launch_bookshelf).setPositiveButton(R.string.button_yes, null).show();
                }
            }
            if (loadTask != null) {
                if (intentUri != null) {
                    boolean isContentNotDownloaded;
                    String uuid2 = intentUri.getQueryParameter("uuid");
                    BookInfoSource entry3 = itemDao.findBook(uuid2);
                    // isContentNotDownloaded is false for a known non-subscription entry and
                    // otherwise copies isFromBookstore. Example: an unknown uuid opened from the
                    // subscription store gives true, so the course check runs before the update.
                    if (entry3 != null && !entry3.isSubscription()) {
                        isContentNotDownloaded = false;
                    } else {
                        isContentNotDownloaded = isFromBookstore;
                    }
                    // Guest or suspended accounts, and links that need no check, run the update at
                    // once.
                    if (LoginState.isInitialState(this) || LoginState.isNotInitial(this) || !isContentNotDownloaded) {
                        loadTask.executeSerially(new Void[0]);
                    } else {
                        // On failure, a long toast is posted through runOnUiThread only when every
                        // result is NO_ENTRY, and the list is refreshed in every failure case. On
                        // success, loadTask is read from the field and run.
                        CourseStatusManager.StatusListener listener = new CourseStatusManager.StatusListener() {
                            @Override
                            public void onResultsUpdated(HashMap results) {
                                CourseStatusManager statusManager = new CourseStatusManager();
                                if (statusManager.allResultsAre(results, CourseStatusManager.EntryResult.NO_ENTRY)) {
                                    MyBookListActivity.this.hostActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            Toast.makeText(MyBookListActivity.this.hostActivity, MyBookListActivity.this.getString(R.string.sr_Subscription_Already_Downloaded_NORegister), Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                                MyBookListActivity.this.refreshData();
                            }

                            @Override
                            public void onStatesUpdated(HashMap results) {
                                MyBookListActivity.this.loadTask.executeSerially(new Void[0]);
                            }
                        };
                        // The list is refreshed before the check. This branch is reached only when
                        // entry3 is null or is a subscription, so exactly one of the two checks
                        // below starts.
                        refreshBooks();
                        if (entry3 == null) {
                            SubscriptionUtil.addEntry(this, uuid2, true, handler2, listener);
                        } else if (entry3.isSubscription()) {
                            SubscriptionUtil.confirmEntry(this, uuid2, handler2, listener);
                        }
                    }
                } else {
                    loadTask.executeSerially(new Void[0]);
                }
            } else {
                // No update task was chosen, so the auto-update preference is off. A pending deep
                // link still gets an update that runs executeTaskAfterSync; otherwise a
                // background version check starts and the list is refreshed.
                KReaderLog.debug("zzz service null");
                if (bookDownloadTask != null) {
                    loadTask = new BookListVersionUpTask(itemDao, null, this, this::executeTaskAfterSync);
                    loadTask.executeSerially(new Void[0]);
                } else {
                    BookVersionChecker.startCheck(this.getApplicationContext(), true, false);
                    refreshData();
                }
            }
        }
        // Cleared on every path that reaches the end of onCreate, so the retry branch applies only
        // to a later instance created while the flag was still set.
        initialized = false;
    }

    /**
     * Built with this activity and unregistered in onPause.
     */
    private final DownloadActionReceiver downloadReceiver = new DownloadActionReceiver(this);

    @Override
    protected void onDestroy() {
        // Cancels any list-load task before the activity is torn down.
        if (loadTask != null) {
            loadTask.cancel(true);
        }
        super.onDestroy();
        unregisterLocalReceiver();

        // Drops the references to the book lists so they are not held after destruction.
        filteredBooks = null;
        visibleBooks  = null;
        allBooks      = null;
        sortedBooks   = null;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        KReaderLog.debug(AppStrings.LOG_PREFIX + getClass().getName() + AppStrings.LOG_SUFFIX);
        // Runs for every new intent, even one that carries no recognised extra.
        reloadDisplay();
        super.onNewIntent(intent);
        // Cleared first so a URI from an earlier intent is never reused.
        intentUri = null;
        if (intent != null && intent.hasExtra("intent_key_galnorex3")) {
            intentUri = (Uri) intent.getParcelableExtra("intent_key_galnorex3");
        }
        if (intentUri != null) {
            OpenBookCallback openBookCallback;
            boolean isViewerUri;
            boolean isSubsUri;
            boolean isSubsDownloadUri;
            // Every route requires both id and uuid; if either is empty, all three flags are false
            // and the method returns without acting.
            String bookId = intentUri.getQueryParameter("id");
            String bookUuid = intentUri.getQueryParameter("uuid");
            // Only viewer or viewer_sample hosts or subscription URIs are processed; any other URI
            // returns at the end of this block without the boolean extras being checked.
            if (intentUri.getHost().equals("viewer") || intentUri.getHost().equals("viewer_sample")
                    || DeepLinkMatcher.isSubscriptionReadUri(intentUri)
                    || DeepLinkMatcher.isSubscriptionDownloadUri(intentUri)) {
                openBookCallback = new OpenBookCallback(this, bookUuid);
                // The flags are tested in order: viewer, then subscription read, then subscription
                // download. For example, host "viewer" with id=1 and uuid=abc sets only
                // isViewerUri.
                isViewerUri = (intentUri.getHost().equals("viewer")
                        || intentUri.getHost().equals("viewer_sample"))
                        && !EpubTextUtils.isEmpty(bookUuid) && !EpubTextUtils.isEmpty(bookId);
                isSubsUri = (DeepLinkMatcher.isSubscriptionReadUri(intentUri)) && !EpubTextUtils.isEmpty(bookUuid)
                        && !EpubTextUtils.isEmpty(bookId);
                isSubsDownloadUri = (DeepLinkMatcher.isSubscriptionDownloadUri(intentUri)) && !EpubTextUtils.isEmpty(bookUuid)
                        && !EpubTextUtils.isEmpty(bookId);
                if (isViewerUri) {
                    // Disables auto-open, then runs the version-up task serially, handing it a
                    // callback that wraps the login check and the OpenBookCallback.
                    autoOpenEnabled = false;
                    app.sync.LoginCheckTask loginCheckTask = new app.sync.LoginCheckTask(this, bookId, openBookCallback, new Handler());
                    new BookListVersionUpTask(this.itemDao, null, this, new ActivityToastCallback2(this, loginCheckTask)).executeSerially(new Void[0]);
                    return;
                } else if (isSubsUri) {
                    app.sync.LoginCheckTask loginCheckTask = new app.sync.LoginCheckTask(this, bookId, openBookCallback, new Handler());
                    loadTask = new BookListVersionUpTask(this.itemDao, null, this, new ActivitySourceToastCallback(this, loginCheckTask));
                    // A local record looked up by uuid decides the path taken: completed records
                    // check course status for their stored version and then download it.
                    final BookInfoSource bookInfoSource = this.itemDao.findBook(bookUuid);
                    if (bookInfoSource != null && bookInfoSource.isCompleted()) {
                        SubscriptionUtil.confirmEntry(this.hostActivity, bookInfoSource.getVersion(), this.handler2, new CourseStatusManager.StatusListener() {
                            @Override
                            public void onResultsUpdated(HashMap hashMap) {
                                CourseStatusManager statusManager = new CourseStatusManager();
                                // If every entry is NO_ENTRY, it refreshes with false. If any
                                // entry is LOGIN_FAILED, it opens login. Otherwise it reloads the
                                // data.
                                if (statusManager.allResultsAre(hashMap, CourseStatusManager.EntryResult.NO_ENTRY)) {
                                    MyBookListActivity.this.onRefreshRequested(false);
                                } else if (statusManager.anyResultIs(hashMap, CourseStatusManager.EntryResult.LOGIN_FAILED)) {
                                    AppInitializer.startLoginActivity(MyBookListActivity.this.hostActivity);
                                } else {
                                    MyBookListActivity.this.refreshData();
                                }
                            }

                            @Override
                            public void onStatesUpdated(HashMap hashMap) {
                                MyBookListActivity.this.startBookDownload(bookInfoSource.getVersion(), true);
                            }
                        });
                        return;
                    }
                    // On failure it shows the entry errors and reloads. On success it runs the
                    // stored loadTask serially.
                    CourseStatusManager.StatusListener statusListener = new CourseStatusManager.StatusListener() {
                        @Override
                        public void onResultsUpdated(HashMap hashMap) {
                            SubscriptionUtil.showEntryErrors(MyBookListActivity.this.hostActivity, hashMap);
                            MyBookListActivity.this.refreshData();
                        }

                        @Override
                        public void onStatesUpdated(HashMap hashMap) {
                            MyBookListActivity.this.loadTask.executeSerially(new Void[0]);
                        }
                    };
                    // Completed records have already returned above, so a non-null record here is
                    // incomplete and stops at the next check. An unknown uuid is resolved with
                    // fetchCourseStatus.
                    if (bookInfoSource != null) {
                        if (!bookInfoSource.isCompleted()) {
                            return;
                        }
                        SubscriptionUtil.confirmEntry(this, bookUuid, this.handler2, statusListener);
                        return;
                    }
                    SubscriptionUtil.addEntry(this, bookUuid, true, this.handler2, statusListener);
                    return;
                } else if (isSubsDownloadUri) {
                    // A failed login does nothing. A successful one syncs all subscription entries
                    // before any download is queued.
                    new app.sync.LoginCheckTask(this, bookId, new app.sync.LoginCheckTask.LoginCallback() {
                        @Override
                        public void onLoginFailed() {
                        }

                        @Override
                        public void onProceed() {
                            SubscriptionUtil.syncAllEntries(MyBookListActivity.this.hostActivity, new Handler(), new CourseStatusManager.StatusListener() {
                                @Override
                                public void onResultsUpdated(HashMap hashMap) {
                                    SubscriptionUtil.showEntryErrors(MyBookListActivity.this.hostActivity, hashMap);
                                    MyBookListActivity.this.refreshData();
                                }

                                @Override
                                public void onStatesUpdated(HashMap hashMap) {
                                    SubscriptionUtil.showEntryResults(MyBookListActivity.this.hostActivity, hashMap);
                                    // With no network, it stops after showing the toast and before
                                    // any stored setting is changed.
                                    if (!NetworkUtils.isNetworkAvailable(MyBookListActivity.this.hostActivity)) {
                                        // network unavailable message
                                        Toast.makeText(MyBookListActivity.this.hostActivity, 2131755648, Toast.LENGTH_SHORT).show();
                                        return;
                                    }
                                    // These resets run before the uuid extra is read, so they
                                    // happen even when that extra turns out to be empty.
                                    AppPreferences.clearUncaughtExceptionStorage(MyBookListActivity.this.hostActivity);
                                    MyBookListActivity.this.pendingBookIds.clear();
                                    // The intent is the onNewIntent parameter, captured by this
                                    // callback.
                                    String stringExtra = intent.getStringExtra("SubscDownloadUuids");
                                    if (EpubTextUtils.isEmpty(stringExtra)) {
                                        return;
                                    }
                                    // On custom storage, only continue while the original SD card is the one mounted
                                    if (FontStorageType.CUSTOM_STORAGE == AppPreferences.getUncaughtExceptionStorage(MyBookListActivity.this.getApplicationContext())) {
                                        String originalRemovableSdCard = AppPreferences.getOriginalRemovableSdCard(MyBookListActivity.this.getApplicationContext());
                                        String loadSdCardUuid = SdCardUtil.loadSdCardUuid(MyBookListActivity.this.getApplicationContext());
                                        // An empty stored card id skips the comparison. Otherwise,
                                        // the stored id and the loaded card uuid must match
                                        // ignoring case.
                                        if (!EpubTextUtils.isEmpty(originalRemovableSdCard) && !originalRemovableSdCard.equalsIgnoreCase(loadSdCardUuid)) {
                                            return;
                                        }
                                    }
                                    if (EpubTextUtils.isEmpty(stringExtra)) {
                                        return;
                                    }
                                    // The whole extra string is passed to addBookUuids unchanged.
                                    MyBookListActivity.this.addBookUuids(stringExtra);
                                }
                            });
                        }
                    }, new Handler(), false).executeSerially(new Void[0]);
                    return;
                } else {
                    return;
                }
            }
            return;
        }
        // Only intents without a URI reach here. The extras are tested in fixed order,
        // FromInternalStore, then StartReadingBook, then Reservation, and the first true one wins.
        boolean fromInternalStore = intent.getBooleanExtra("FromInternalStore", false);
        if (fromInternalStore) {
            handleStartIntent(intent);
            return;
        }
        boolean startReading = intent.getBooleanExtra("StartReadingBook", false);
        if (startReading) {
            handleContinueReading(intent);
            return;
        }
        boolean reservation = intent.getBooleanExtra("Reservation", false);
        if (!reservation) {
            return;
        }
        KReaderLog.info("zzz RESERVATION_DOWNLOAD");
        // Set before handleDownloadedBooks is called.
        this.reservationDownload = true;
        handleDownloadedBooks(intent);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops any running book version checks while the screen is not visible.
        BookVersionChecker.cancel();
        // After a viewer opening, the live tree is cached statically instead of being saved.
        // Clearing the flag makes later pauses save state normally.
        if (openedFromViewer) {
            cachedBookListTree = this.rootNode;
            openedFromViewer = false;
        } else {
            saveListState();
        }
        // The download receiver stays unregistered while paused.
        unregisterReceiver(this.downloadReceiver);
        // Resets a static flag owned by BookshelfViewPagerActivity.
        BookshelfViewPagerActivity.restoringFromBackground = false;
        // Clears notifications from both download services.
        PushNotificationDownloadService.clearNotifications(this);
        PushNotificationSubscDownloadService.cancelAllNotifications(this);
        // Shelves are pushed with BookshelfSyncController only when the pause happens in edit
        // mode.
        if (!isEditMode()) {
            return;
        }
        new BookshelfSyncController(this, null, null, null, null).pushShelves();
    }

    @Override
    protected void onResume() {
        super.onResume();

        ((ApplicationStatus) getApplication()).setEnabled(false);

        // These launch flags are read again from the current intent on every resume.
        boolean startReading = getIntent().getBooleanExtra(
                "StartReadingBook", false);
        boolean recoverProcess = getIntent().getBooleanExtra("RecoverProcess",
                false);
        boolean dbg = getIntent().getBooleanExtra(
                "jp.galnorex.kreader.android.epub.FROM_NOTIFICATION", false);
        boolean needManageDownloadList = false;
        String continuedBookUuid = getIntent().getStringExtra(
                "ContinuedBookUuid");
        // b is null when no book matches the continued UUID; every later branch checks it before
        // use.
        BookInfoSource b = itemDao.findBook(continuedBookUuid);
        // needManageDownloadList becomes true only on the last path: startReading is set, neither
        // the recover nor the notification flag is set, the book exists and is available, no
        // download dialog is needed and InnerStoreActivity.resumed is true. For example, with
        // startReading true but recoverProcess true, it stays false.
        if (b != null && AppPreferences.isSafeSearchModeState(this) && StatusCodes.isValidCode(b.getDescription())) {
            // なにもしない
        } else if (!startReading) {
            needManageDownloadList = false;
        } else if (recoverProcess || dbg) {
            needManageDownloadList = false;
        } else if (b != null) {
            boolean available = b.isAvailable(this);
            if (available) {
                if (!EpubDownloadHelper.shouldShowDownloadDialog(hostActivity, b)) {
                    if (InnerStoreActivity.resumed) {
                        needManageDownloadList = true;
                    }
                }
            }
        }
        Handler handler = new Handler();
        // The Handler is created here on the thread running onResume, so the loading thread can
        // post results back to that thread.
        Thread t = new LoadingThread(this, handler, needManageDownloadList);
        try {
            // 未開始のスレッドに対する join() はすぐに戻るため、この場合スレッドは動かない
            if (needManageDownloadList && b.isSample()) {
                t.join();
            } else {
                t.start();
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // Zero animation resources remove the transition animation when this screen appears.
        overridePendingTransition(0, 0);
        ((FooterView) this.findViewById(R.id.button_bottom_menu)).setEnabledForBookListButton(false);

        // ダウンロード関連のブロードキャストを受信する
        IntentFilter downloadFilter = new IntentFilter(DownloadActionReceiver.ACTION_GALNOREX);
        registerReceiver(downloadReceiver, downloadFilter, Context.RECEIVER_NOT_EXPORTED);

        if (intentUri != null) {
            BookshelfViewPagerActivity.setSelectionMode(false);
        }
        if (LoginState.isNotInitial(this)) {
            // メッセージダイアログ表示
            LoginDialogUtil.showMessageDialog(this, null);
        }

        // The saved display style is reapplied only when this preference flag is set; if no style
        // has been saved, TILE_COVER is used.
        boolean showProgressDialog = AppPreferences.isUnpurchaseBookDisplayStatus(hostActivity);
        if (showProgressDialog) {
            // 表示形態を取得
            final String style = getSharedPreferences(getPackageName(), MODE_PRIVATE).getString(
                    "MyBookListActivityDisplayType", BookListAdapter.DisplayStyle.TILE_COVER.toString());
            final RadioGroup radioGroup = (RadioGroup) findViewById(R.id.display_radio_group);

            // Only the COVER style changes the radio group; any other stored value leaves the
            // current check as it is.
            boolean cover = BookListAdapter.DisplayStyle.COVER.toString().equals(style);
            // 表示形態を反映
            if (cover) {
                radioGroup.check(R.id.cover_radio_button);
            }
        }

        boolean inForeground = ActivityTracker.isInForeground();
        // isLoading ends up false after every resume.
        if (isLoading) {
            isLoading = false;
        }
        // The list is reloaded only when the app is not in the foreground, the list is in EDIT
        // mode and no reload is already pending.
        if (!inForeground
                && displayMode == BaseBookView.ListMode.EDIT && !reloadNeeded) {
            refreshData();
        }
        refreshUi();
        cachedBookListTree = null;
        reloadNeeded = false;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The sort mode is saved under the key "MyBookListActivity.orderBy".
        outState.putString("MyBookListActivity" + ".orderBy", defaultSortMode.toString());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onStart() {
        // These steps run before super.onStart, so the wait dialog and sync availability are set
        // before the base class starts.
        clearPendingReset();
        boolean restorationStatus = getIntent().getBooleanExtra("Restoration", false);
        if (restorationStatus) {
            dialog = new WaitDialog(this);
            dialog.setCancelable(false);
            dialog.show();
            // Removing the extra means a later onStart with the same intent does not show the wait
            // dialog again.
            getIntent().removeExtra("Restoration");
        }
        super.onStart();

        loadBookList();

        KreaderBaseActivity.sPendingSubscriptionCheck = false;

        // リストの自動更新確認
        final android.content.SharedPreferences pref = getApplicationContext()
                .getSharedPreferences("bookListAutoUpdate", MODE_PRIVATE);
        // The preference defaults to true, so a refresh is marked as needed until the user turns
        // auto update off.
        final boolean autoUpdate = pref.getBoolean("bookListAutoUpdate", true);
        if (autoUpdate) {
            markRefreshNeeded();
        }
        updateSearchHeader();

        // The SD card is checked only while no book download is unfinished.
        if (!BookDownloadManager.hasUnfinishedBooks()) {
            checkSdCardChange();
        }
        // サービス停止を通知
        Intent intent = new Intent();
        intent.setAction("jp.galnorex.kreader.android.epub.SEND_STOP_SERVICE");
        sendBroadcast(intent);

        // The default sort mode is restored from the stored label on every start, after
        // loadBookList has run.
        BookListBase.defaultSortMode = BookListBase.SortOrder
                .findByLabel(loadSortOrder(this.getSharedPreferences(getPackageName(),
                        MODE_PRIVATE)));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Losing focus does nothing; selected books are processed each time the window regains
        // focus.
        if (!hasFocus) {
            return;
        }
        restorePendingBooks();

    }

    /**
     * @param bookUuid 対象bookのUUID
     */
    @Override
    public void onDownloadCancel(String bookUuid) {
        updateBookByUuid(bookUuid);
    }

    /**
     * 選択ダイアログ
     */
    public void showOrderDialog() {
        // The dialog gets both the current and the default order, and the selection is passed to
        // MyBookListSelectCallback.
        final BookSortDialog dialog = new BookSortDialog(this, getSupportFragmentManager(),
                getSortOrder());
        dialog.setListener(new MyBookListSelectCallback(this));
        dialog.showSheet();
    }

    public void loadBookList() {
        if (canSyncBooks()) {
            // Records the tree node of the first visible item, so the position is known after the
            // sync rebuilds the list.
            int visibleIndex = stickyLayoutManager.findFirstVisibleItemPosition();
            BaseBookView bookView = (BaseBookView) stickyLayoutManager.findViewByPosition(visibleIndex);
            if (bookView != null) {
                selectedItem = bookView.getBookListTree();
            }
            // 本棚の同期処理を行う
            KReaderLog.warn(AppStrings.SYNC_START_MESSAGE);
            processingAutoSync = true;

            showProgressDialog();
            // UUID発行フラグを取得
            boolean isAutoSyncCreated = AppPreferences.isAutoSyncUuidCreated(getApplicationContext());
            // If the UUID flag is not set, only BookshelfUpdateTask runs; otherwise the whole set
            // is synced first and the update runs only after a successful sync.
            if (!isAutoSyncCreated) {
                new BookshelfUpdateTask(this, new BookshelfUpdateTask.UpdateListener() {

                    @Override
                    public void onResult(ApiResultCode result) {
                        startRefreshTask();
                        ((ApplicationStatus) getApplication()).setEnabled(false);
                        finishSync();
                    }

                    @Override
                    public void onComplete() {
                        startRefreshTask();
                        ((ApplicationStatus) getApplication()).setEnabled(false);
                        finishSync();
                    }

                }).executeSerially(new Void[0]);
            } else {
                // The set id and name come from the local database and identify the bookshelf set
                // to sync.
                BookshelfSetDao dao = new BookshelfSetDao(database);
                String setId = dao.getBookshelfSetId();
                String setName = dao.loadSet().getSetName();
                new BookshelfSyncTask4(hostActivity, setId, setName, database, new BookshelfSyncTask4.SyncListener() {

                    @Override
                    public void onFailure(ApiResultCode result) {
                        // A failed or cancelled sync still refreshes and finishes, so the progress
                        // state never stays open, but the update task is skipped.
                        startRefreshTask();
                        finishSync();
                    }

                    @Override
                    public void onCancelled() {
                        startRefreshTask();
                        finishSync();
                    }

                    @Override
                    public void onSuccess(ApiResultCode result) {
                        // The flag is cleared only on success, so after a failure or cancel the
                        // next load takes the full sync path again.
                        AppPreferences.setAutoSyncUuidCreated(hostActivity, false);
                        new BookshelfUpdateTask(hostActivity, new BookshelfUpdateTask.UpdateListener() {

                            @Override
                            public void onResult(ApiResultCode result) {
                                startRefreshTask();
                                finishSync();
                            }

                            @Override
                            public void onComplete() {
                                startRefreshTask();
                                finishSync();
                            }

                        }).executeSerially(new Void[0]);
                    }
                }).executeSerially(new Void[0]);
            }
        } else {
            // With sync unavailable, nothing is loaded and the remembered position is dropped.
            selectedItem = null;
        }
    }

    @Override
    public void onDownloadFailedForMaintenance(String bookUuid, app.sync.BookEntry item) {
        super.onDownloadFailedForMaintenance(bookUuid, item);
        updateBookByUuid(bookUuid);
    }

    public void onSyncFinished(final Loader loaderKey,
                               final Time lastSyncTime) {
        int id = loaderKey.getId();
        // Only loader ids 0 and 99 are handled; for example, id 5 returns before the sync time is
        // saved.
        if (id != 0 && id != 99) {
            return;
        }
        itemDao.stampTime(this, lastSyncTime);
        // Ratings are fetched without blocking, and the book list is refreshed whether that fetch
        // succeeds or fails.
        RatingUpdateTask.startUpdate(hostActivity, false, new RatingUpdateTask.RatingUpdateCallback() {
            @Override
            public void onSuccess() {
                refreshBooks();
            }

            @Override
            public void onFailure(ApiResultCode code) {
                refreshBooks();
            }
        });

        // Id 99 marks the end of the automatic sync that loadBookList started.
        if (loaderKey.getId() == 99) {
            processingAutoSync = false;
            KReaderLog.warn(AppStrings.SYNC_DONE_MESSAGE);
        }

        // A pending toast is shown once and then cleared, so a later sync does not show it again.
        if (getToast() != null) {
            getToast().show();
            setToast(null);
        }

        KReaderLog.warn(AppStrings.LOAD_FINISHED_PREFIX + loaderKey.getId());
    }

    public void onBooksSelected(final List books) {

        // When offline, only a short toast is shown and no download is started.
        if (NetworkUtils.isNetworkAvailable(this) == false) {
            Toast.makeText(this, R.string.bookshelf_offline, Toast.LENGTH_SHORT).show();
        } else {
            NetworkUtils.showConfirmDialog(this, false, new NetworkUtils.ActionCallback() {
                @Override
                public void onAction() {
                    // Once the user confirms, a notification is posted and the selected books are
                    // passed to BookOpener to choose their storage.
                    Context context = MyBookListActivity.this;
                    Notifier.show(context, context.getText(R.string.store_download_message),
                            getClass().getName(), MyBookListActivity.this.getText(R.string.app_name));
                    BookOpener opener = new BookOpener(MyBookListActivity.this);
                    opener.showBookStorage(MyBookListActivity.this, books);
                }
            });
        }
    }

    /**
     * Every early return here ends the tap with nothing done, so the order of the checks decides
     * which case wins.
     */
    public void openBook2(BookInfoSource book) {
        if (book instanceof ShelfBook) {
            ShareHelper.openExternalApp(this, book);
            return;
        }
        // Locked books are looked up as samples, so a locked book with version v is checked with
        // isDownloaded(v, PRODUCT_SAMPLE_BOOK) and an unlocked one with PRODUCT_NORMAL_BOOK.
        ProductInfo.ProductType productType;
        if (book.isLocked()) {
            productType = ProductInfo.ProductType.PRODUCT_SAMPLE_BOOK;
        } else {
            productType = ProductInfo.ProductType.PRODUCT_NORMAL_BOOK;
        }
        // The queue check ignores the product type, so a queued download of either kind for this
        // version blocks the tap.
        if (BookDownloadManager.isQueued(book.getVersion(), productType)) {
            return;
        }
        if (BookDownloadManager.isCurrent(book.getVersion(), productType)) {
            return;
        }
        // In this branch expired books stop at once, and the login dialog takes priority unless
        // the book skips prompts. Only new books go through subscription entry; the others open
        // directly.
        if (!BookDownloadManager.isFinished(book.getVersion(), productType)) {
            if (book.isExpired()) {
                return;
            }
            AlertDialog.Builder loginDialog = LoginPrompts.buildLoginDialog(this, book);
            if (loginDialog != null && !book.skipsPrompt()) {
                loginDialog.show();
                return;
            }
            if (!book.isNew()) {
                checkAndOpenBook(book);
                return;
            }
            // Any LOGIN_FAILED result sends the user to login and any other result set refreshes
            // the data, while a state update always retries the open.
            SubscriptionUtil.confirmEntry(this, book.getVersion(), this.handler2, new CourseStatusManager.StatusListener() {
                @Override
                public void onResultsUpdated(HashMap results) {
                    if (new CourseStatusManager().anyResultIs(results, CourseStatusManager.EntryResult.LOGIN_FAILED)) {
                        AppInitializer.startLoginActivity(MyBookListActivity.this.hostActivity);
                    } else {
                        MyBookListActivity.this.refreshData();
                    }
                }

                @Override
                public void onStatesUpdated(HashMap states) {
                    MyBookListActivity.this.checkAndOpenBook(book);
                }
            });
            return;
        }
        // Already downloaded: fetch what is still missing when online
        if (isDownloadRequired(book)
                && NetworkUtils.isNetworkAvailable(this)) {
            ensureBookAvailable(book, productType);
            return;
        }
        // Downloaded books that need no fetch, or that need one while offline, reach these checks;
        // only unlocked, completed books with a connection get to confirmBookAction.
        if (book.isLocked()) {
            return;
        }
        if (!book.isCompleted()) {
            return;
        }
        if (!NetworkUtils.isNetworkAvailable(this)) {
            return;
        }
        fetchBookIfAllowed(book.getVersion(), this, book);
    }

    /**
     * Unlike openBook2 this skips the download and expiry checks, and it builds the login dialog
     * from hostActivity instead of this activity.
     */
    public void retryOpenBook(BookInfoSource book) {
        Notifier.show(this, getText(2131755819), getClass().getName(), getText(2131755877));
        AlertDialog.Builder loginDialog = LoginPrompts.buildLoginDialog(this.hostActivity, book);
        if (loginDialog != null && !book.skipsPrompt()) {
            loginDialog.show();
            return;
        }
        if (!book.isNew()) {
            checkAndOpenBook(book);
            return;
        }
        SubscriptionUtil.confirmEntry(this, book.getVersion(), this.handler2, new CourseStatusManager.StatusListener() {
            @Override
            public void onResultsUpdated(HashMap results) {
                CourseStatusManager mgr = new CourseStatusManager();
                // All-NO_ENTRY is tested first, so only a set made entirely of NO_ENTRY requests a
                // refresh; a mix with any LOGIN_FAILED opens login, and any other mix calls
                // refreshData.
                if (mgr.allResultsAre(results, CourseStatusManager.EntryResult.NO_ENTRY)) {
                    MyBookListActivity.this.onRefreshRequested(false);
                } else if (mgr.anyResultIs(results, CourseStatusManager.EntryResult.LOGIN_FAILED)) {
                    AppInitializer.startLoginActivity(MyBookListActivity.this.hostActivity);
                } else {
                    MyBookListActivity.this.refreshData();
                }
            }

            @Override
            public void onStatesUpdated(HashMap states) {
                MyBookListActivity.this.checkAndOpenBook(book);
            }
        });
    }

    /**
     * Keeps a book and its viewReservation flag together so that both can reach
     * BookOpener.openBookSimple after the purchase options finish.
     */
    class ReservationInfo {
        private final BookInfoSource book;
        private final boolean viewReservation;

        public ReservationInfo(BookInfoSource book, boolean viewReservation) {
            this.book = book;
            this.viewReservation = viewReservation;
        }

        public BookInfoSource getBook() {
            return this.book;
        }

        public boolean isViewReservation() {
            return this.viewReservation;
        }

        /**
         * The book opens only from onFinished, so nothing opens until showPurchaseOptions calls
         * the callback back.
         */
        public void showReservation() {
            KReaderLog.warn("*************** isViewReservation() : " + isViewReservation());
            KreaderBaseActivity myBookListActivity = MyBookListActivity.this;
            myBookListActivity.showPurchaseOptions(myBookListActivity, this.book, new KreaderBaseActivity.ActionCallback() {
                @Override
                public void onFinished() {
                    new BookOpener(MyBookListActivity.this.hostActivity).openBookSimple(MyBookListActivity.this.itemDao, ReservationInfo.this.getBook(), ReservationInfo.this.isViewReservation());
                }
            });
        }
    }

    /**
     * onPreExecute shows the progress dialog, and doInBackground and onPostExecute forward to
     * refreshBooks and finishRefresh through casts because AsyncTaskWrapper works on Object.
     */
    class BookDeleteTask extends AsyncTaskWrapper {
        private final List<? extends BookInfoSource> books;

        BookDeleteTask(List<? extends BookInfoSource> books2) {
            this.books = books2;
        }

        /**
         * An interrupt only shortens the 100 ms wait. Each book is updated with the application
         * context and itemDao, and an exception from one book is dropped so the remaining books
         * are still updated. The result is always null.
         */
        protected Void refreshBooks(Void... params) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
            }
            Iterator<? extends BookInfoSource> it = this.books.iterator();
            while (it.hasNext()) {
                BookInfoSource book = it.next();
                try {
                    book.updateFromServer(MyBookListActivity.this.getApplicationContext(), MyBookListActivity.this.itemDao);
                } catch (Exception e2) {
                }
            }
            return null;
        }

        /**
         * The progress dialog is closed before the new dialog opens, and the list reloads at once
         * without waiting for the one-second thread.
         */
        protected void finishRefresh(Void result) {
            MyBookListActivity.this.dismissDialog();
            final CustomDialog serverFailureDialog = new CustomDialog.Builder(MyBookListActivity.this).setMessage(2131755432).build();
            serverFailureDialog.show();
            // Hide the message again after one second
            new Thread() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                    }
                    serverFailureDialog.dismiss();
                }
            }.start();
            MyBookListActivity.this.refreshData();
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return refreshBooks((Void[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            finishRefresh((Void) result);
        }

        @Override
        protected void onPreExecute() {
            MyBookListActivity.this.showProgressDialog();
        }
    }

    WaitDialog progressDialog2;

    /**
     * 本棚に本を登録するタスク.
     */
    class BookshelfLinkTask extends AsyncTaskWrapper<Void, Void, Void> {

        /**
         * Each element is cast to BookInfoSource in the loop, so any other element type throws
         * ClassCastException inside the transaction. The same list also feeds toBookIds and the
         * final count dialog.
         */
        private final List bookUuids;
        private final Long shelfId;
        private final Map filterMap;
        private final List bookIds;

        BookshelfLinkTask(long shelfId, List bookUuids, Map filterMap, List bookIds) {
            this.bookUuids = bookUuids;
            this.shelfId = shelfId;
            this.filterMap = filterMap;
            this.bookIds = bookIds;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // A short pause before the database work; an interrupt only cuts the pause short and
            // the task carries on.
            try {
                Thread.sleep(100);
            } catch (InterruptedException ex) {
                // ignore
            }
            List<Long> uniqBookIds;
            boolean isItemOrderAdded = false;
            try {
                // Every per-book statement and item-order save commits together. If any step
                // throws, setTransactionSuccessful is never reached and endTransaction rolls
                // everything back. The exception also leaves doInBackground, so the restart flag
                // and the sync are skipped.
                MyBookListActivity.this.database.beginTransaction();
                uniqBookIds = MyBookListActivity.this.readingStatusFilter.findBookIdsByUuids(bookUuids);
                // The four statements are compiled once and rebound for each book.
                // Try-with-resources closes them before the item-order saves run.
                try (SQLiteStatement c = MyBookListActivity.this.database.compileStatement(
                        " SELECT COUNT(1) FROM bookshelf_books WHERE _uuid =  ? AND _id = ? ");
                     SQLiteStatement sI = MyBookListActivity.this.database.compileStatement(""
                             + " INSERT INTO bookshelf_books (_id, _uuid, _book_type,_empty_book_flag,_add_book_at, _display_order) "
                             + " VALUES( ?, ?, 0, '2', ?, 0 );");
                     SQLiteStatement sD = MyBookListActivity.this.database.compileStatement(
                             " DELETE FROM bookshelf_books WHERE _uuid = ? AND _id != ? ");
                     SQLiteStatement sU = MyBookListActivity.this.database.compileStatement(
                             " UPDATE books_local SET _bookshelf_id = ?  WHERE _uuid = ? ")) {
                    for (Object book : this.bookUuids) {
                        String uuid = ((BookInfoSource) book).getUuid();
                        c.bindString(1, uuid);
                        c.bindLong(2, this.shelfId);
                        // A count of zero means this book has no row for the target shelf yet, so
                        // exactly one row is inserted. A book already on the shelf is never
                        // inserted twice.
                        long bookshelfCount = c.simpleQueryForLong();
                        if (bookshelfCount == 0) {
                            // New links get display order 0 and the current time in milliseconds.
                            // The flag records that at least one row was added.
                            sI.bindLong(1, this.shelfId);
                            sI.bindString(2, uuid);
                            sI.bindLong(3, System.currentTimeMillis());
                            sI.executeInsert();
                            isItemOrderAdded = true;
                        }

                        // books_local is pointed at the target shelf whether or not a row was just
                        // inserted.
                        sU.bindLong(1, this.shelfId);
                        sU.bindString(2, uuid);
                        sU.executeUpdateDelete();

                        //移動の場合、元のBookShelfは外す

                        sD.bindString(1, uuid);
                        // Deletes every link of this book to any other shelf, which turns the link
                        // into a move. Example: a book on shelf 3 linked to shelf 7 gets a (7,
                        // uuid) row inserted, books_local set to 7, and the shelf-3 row deleted.
                        sD.bindLong(2, this.shelfId);
                        sD.executeUpdateDelete();

                    }
                }
                // removeShelf runs only when something was inserted. saveItemOrder then runs for
                // the target shelf and for every id from toBookIds, all still inside the
                // transaction.
                if (isItemOrderAdded) {
                    MyBookListActivity.this.bookDao.touchLastAddBookAt(this.shelfId);
                }
                MyBookListActivity.this.saveItemOrder(this.shelfId);
                for (Long bookId : uniqBookIds) {
                    MyBookListActivity.this.saveItemOrder(bookId);
                }
                MyBookListActivity.this.database.setTransactionSuccessful();
            } finally {
                MyBookListActivity.this.database.endTransaction();
            }
            ((ApplicationStatus)MyBookListActivity.this.getApplication()).markRestartRequested();

            List<String> arrayOfString = new ArrayList<String>();
            for (Long uniqBookId : uniqBookIds) {
                arrayOfString.add(String.valueOf(uniqBookId));
            }
            // Example: ids 5 and 9 join to "5", separator, "9". The log value then appends a
            // separator and the shelf id, and the same string goes into both before and after.
            String location = EpubTextUtils.joinStrings(arrayOfString.toArray(new String[0]), AppStrings.separator);

            BookshelfSyncController.ShelfChangeLog activityParam = new BookshelfSyncController.ShelfChangeLog();
            activityParam.before.put(BookshelfSyncController.ShelfKey.SHELF_ID, location
                    + AppStrings.separator + this.shelfId);
            activityParam.after.put(BookshelfSyncController.ShelfKey.SHELF_ID, location
                    + AppStrings.separator + this.shelfId);
            // The screen is BOOK_LIST and the action is BOOK_LINK_BOOKSHELF. syncShelfAndReload is
            // called from this background thread.
            BookshelfSyncController controller
                    = new BookshelfSyncController(MyBookListActivity.this,
                    BookshelfSyncController.BookshelfScreen.BOOK_LIST
                    , BookshelfSyncController.BookshelfAction.BOOK_LINK_BOOKSHELF
                    ,null
                    , activityParam);
            controller.syncShelfAndReload();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            MyBookListActivity.this.reloadBookLists();
            MyBookListActivity.this.resetToNormalMode();
            MyBookListActivity.this.refreshBooks();
            // Receives the same lists the task was built with.
            MyBookListActivity.this.showSelectedCountDialog(this.bookUuids, this.filterMap, this.bookIds);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgressDialog();
        }

    }

    /** The shelf sheet's task (MenuActionHandler): BookshelfLinkTask on the same lists. */
    class BookUncheckTask extends BookshelfLinkTask {
        BookUncheckTask(long shelfId, List checked, Map map, List kept) {
            super(shelfId, checked, map, kept);
        }
    }

    /** The summary after the shelf sheet added books (as showSelectedCountDialog after addBooksToBookshelf). */
    final void applyCheckedItems(List checked, Map map, List kept) {
        showSelectedCountDialog(checked, map, kept);
    }

    /** Rebuilds items in the current order before the shelf sheet reads them. */
    final void prepareItems() {
        setOrderBy(defaultSortMode);
    }

    /** Queues the books confirmed in the collect sheet and downloads them one after another. */
    final void applySelection(List books) {
        for (Object book : books) {
            this.pendingBookIds.add(((BookInfoSource) book).getVersion());
        }
        processPendingBooks(AppPreferences.getUncaughtExceptionStorage(getApplicationContext()));
    }

    final void refreshSelection() {
        this.adapter.notifyDataSetChanged();
    }

    /**
     * dismissProgress decides whether progressDialog2 is dismissed at the end; the no-argument
     * constructor leaves it false.
     */
    class RestoreStateTask extends AsyncTaskWrapper<Void, Void, Void> {

        boolean dismissProgress;

        RestoreStateTask() {
            dismissProgress = false;
        }

        RestoreStateTask(boolean dialog) {
            dismissProgress = dialog;
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                MyBookListActivity.this.reloadBookLists();
                MyBookListActivity.this.loadShelves();
                MyBookListActivity.this.applyFieldValues();
            } catch (IllegalStateException e) {
                this.cancel(true);
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            MyBookListActivity.this.showProgressDialog();
            MyBookListActivity.this.downloadRunning = true;
        }

        @Override
        protected void onPostExecute(Void result) {
            MyBookListActivity.this.downloadRunning = false;
            MyBookListActivity.this.checkPendingAutoSync();
            // 保存した状態に戻す
            SharedPreferences pref = MyBookListActivity.this.getSharedPreferences(
                    getPackageName(), Context.MODE_PRIVATE);
            // A missing key gives position 0 and an empty label string, so no label is restored.
            int position = pref.getInt("MyBookListActivityPosition", 0);
            String selectString = pref.getString("selectLabelList", "");
            // bookList is always cleared. A parse failure part way through leaves only the labels
            // read before the failure.
            MyBookListActivity.this.bookList.clear();
            if (!"".equals(selectString)) {
                try {
                    JSONArray jArray = new JSONArray(selectString);
                    for (int j = 0; j < jArray.length(); j++) {
                        MyBookListActivity.this.bookList.add(jArray.getString(j));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            MyBookListActivity.this.currentQuery = pref.getString("editString", "");
            try {
                // The default is an empty JSON object, so with no saved map extraMap ends up
                // empty. Each value is cast to Integer; a non-integer value throws, the exception
                // is caught, and extraMap keeps only the keys copied before it.
                String conditionString = pref.getString(
                        "conditionMap", (new JSONObject()).toString());
                if (conditionString != null) {
                    JSONObject conditionJson = new JSONObject(conditionString);
                    Iterator<String> iterator = conditionJson.keys();
                    MyBookListActivity.this.extraMap.clear();
                    while (iterator.hasNext()) {
                        String key = iterator.next();
                        Integer value = (Integer) conditionJson.get(key);
                        MyBookListActivity.this.extraMap.put(key, value);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            MyBookListActivity.this.updateSearchHeader();
            MyBookListActivity.this.buildFilterTags(MyBookListActivity.this.filterGroupLayout);
            MyBookListActivity.this.updatePanelPadding();

            // The sort is rebuilt and applied, then the order is reset to defaultSortMode, and
            // only then is the saved position scrolled to.
            MyBookListActivity.this.sortedBooks = MyBookListActivity.this.collectDisplayEntries();
            MyBookListActivity.this.updateCountsAndButtons();

            MyBookListActivity.this.setOrderBy(BookListBase.defaultSortMode);

            MyBookListActivity.this.recyclerView.scrollToPosition(position);

            MyBookListActivity.this.dismissDialog();
            // A pending toast is shown once and then cleared so it does not repeat.
            if (MyBookListActivity.this.getToast() != null) {
                MyBookListActivity.this.getToast().show();
                MyBookListActivity.this.setToast(null);
            }
            if (dismissProgress && MyBookListActivity.this.progressDialog2 != null) {
                MyBookListActivity.this.progressDialog2.dismiss();
            }
            MyBookListActivity.this.loadContent();

            //レビューダイアログが出るかの判定基準
            boolean isEligibleForPrompt = MyBookListActivity.this.isEligibleForPrompt();

            // On staging builds a toast marks that the prompt path ran. The current time in
            // milliseconds is then saved as the review-shown time.
            if (isEligibleForPrompt) {

                if(BuildVariant.isStgConfig()) {
                    Toast.makeText(MyBookListActivity.this, "アプリ評価ダイアログを表示しました", Toast.LENGTH_SHORT).show();
                }

                MyBookListActivity.this.fetchSubscriptionStatus();
                MyBookListActivity.this.sendReviewData();
                //Reviewを出した時刻を保存する
                AppPreferences.setReviewShowTime(MyBookListActivity.this.hostActivity
                        , System.currentTimeMillis());
            }

            // The scroll to the top happens only when syncing is allowed and a selected item
            // exists but is missing from items. In that case it replaces the restored position.
            if (!MyBookListActivity.this.canSyncBooks()) {
                return;
            }

            if (MyBookListActivity.this.selectedItem == null) {
                return;
            }
            if (MyBookListActivity.this.items.contains(MyBookListActivity.this.selectedItem)) {
                return;
            }
            MyBookListActivity.this.recyclerView.scrollToPosition(0);
        }

    }

    // Removes the given books from the bookshelf in one transaction, then syncs the affected shelves.
    class DeleteShelfBooksTask extends AsyncTaskWrapper {
        /**
         * These are the entries to move; each one's getVersion() value is the uuid key in both
         * tables.
         */
        private final List<BookInfoSource> bookUuids;

        DeleteShelfBooksTask(final List<BookInfoSource> bookUuids) {
            this.bookUuids = bookUuids;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgressDialog();
        }

        /**
         * Runs off the UI thread. If any query throws, endTransaction runs without
         * setTransactionSuccessful, so every delete and update rolls back, and the exception also
         * skips the restart flag and the syncs.
         */
        protected Void deleteBooksInBackground(final Void... params) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
            }
            final List<Long> trashedShelfIds;
            try {
                database.beginTransaction();
                int order = 0;
                // order starts at the count that BOOKSHELF_COUNT_QUERY returns, so moved books are
                // numbered after it. With a count of 5 and three selected books, two of them on
                // the shelf, those two get display orders 6 and 7.
                try (final Cursor orderCursor = database.rawQuery(BookDatabase.BOOKSHELF_COUNT_QUERY, null)) {
                    orderCursor.moveToFirst();
                    order = orderCursor.getInt(0);
                }
                // Shelf ids are resolved before any row is deleted, inside the same transaction.
                trashedShelfIds = readingStatusFilter.findBookIdsByUuids(bookUuids);
                // The three statements are compiled once and rebound on each pass; binding index 1
                // again replaces the previous uuid.
                try (final SQLiteStatement checkStmt = database.compileStatement(" SELECT COUNT(1) FROM bookshelf_books WHERE _uuid =  ? ");
                     final SQLiteStatement delStmt = database.compileStatement(" DELETE FROM bookshelf_books WHERE _uuid = ? ");
                     final SQLiteStatement insStmt = database.compileStatement(" UPDATE books_local SET _bookshelf_id = ? , _display_order = ?  WHERE _uuid = ? ")) {
                    for (BookInfoSource bookUuid : bookUuids) {
                        final String uuid = bookUuid.getVersion();
                        long shelfId = BookshelfStore2.MINUS_ONE;
                        checkStmt.bindString(1, uuid);
                        long checkCount = checkStmt.simpleQueryForLong();
                        // A book with no bookshelf_books row is skipped and uses up no order
                        // number.
                        if (checkCount == 0) {
                            continue;
                        }
                        delStmt.bindString(1, uuid);
                        delStmt.executeUpdateDelete();
                        order++;
                        // shelfId stays MINUS_ONE for every book, so all moved books get the same
                        // _bookshelf_id.
                        insStmt.bindLong(1, shelfId);
                        insStmt.bindLong(2, order);
                        insStmt.bindString(3, uuid);
                        insStmt.executeUpdateDelete();
                    }
                }
                // Each affected shelf's item order is saved before the commit, so it is part of
                // the same transaction.
                for (Long demotedShelfId : trashedShelfIds) {
                    saveItemOrder(demotedShelfId);
                }
                database.setTransactionSuccessful();
            } finally {
                database.endTransaction();
            }
            ((ApplicationStatus) getApplication()).markRestartRequested();
            // After the commit, each affected shelf gets its own sync, with its id under SHELF_ID
            // in both parameter maps.
            for (Long bookshelfId : trashedShelfIds) {
                BookshelfSyncController.ShelfChangeLog changeLog = new BookshelfSyncController.ShelfChangeLog();
                HashMap primaryParams = changeLog.before;
                BookshelfSyncController.ShelfKey key = BookshelfSyncController.ShelfKey.SHELF_ID;
                primaryParams.put(key, String.valueOf(bookshelfId));
                changeLog.after.put(key, String.valueOf(bookshelfId));
                new BookshelfSyncController(
                        MyBookListActivity.this,
                        BookshelfSyncController.BookshelfScreen.BOOKSHELF,
                        BookshelfSyncController.BookshelfAction.BOOK_DELETE,
                        null, changeLog).syncShelfAndReload();
            }
            return null;
        }

        /**
         * Runs on the UI thread through onPostExecute, after the background work returns.
         */
        protected void onDeleteFinished(final Void result) {
            // 削除完了後リストを更新する
            resetToNormalMode();
            refreshBooks();
            // Shows the completion message for one second
            final CustomDialog dialog = new CustomDialog.Builder(MyBookListActivity.this).setMessage(2131755535).build();
            dialog.show();
            // A separate thread waits the one second, so the UI thread is not blocked while the
            // message is shown.
            new Thread() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                    }
                    dialog.dismiss();
                }
            }.start();
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return deleteBooksInBackground((Void[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            onDeleteFinished((Void) result);
        }
    }

    /**
     * When the login check fails, syncs all subscription entries and hands the results to
     * PurchaseCheckCallback; success does nothing.
     */
    static class CheckPurchaseCallback implements app.sync.LoginCheckTask.LoginCallback {
    	final MyBookListActivity activity;
    	final String bookId;

    	CheckPurchaseCallback(MyBookListActivity activity, String bookId) {
    		this.activity = activity;
    		this.bookId = bookId;
    	}

    	@Override
    	public void onLoginFailed() {
    	}

    	@Override
    	public void onProceed() {
    		// 定期講読確認
    		SubscriptionUtil.syncAllEntries(activity.hostActivity, new Handler(), new MyBookListActivity.CheckPurchaseCallback.PurchaseCheckCallback(this));
    	}

        static class PurchaseCheckCallback implements CourseStatusManager.StatusListener {
        	final MyBookListActivity.CheckPurchaseCallback owner;

        	PurchaseCheckCallback(MyBookListActivity.CheckPurchaseCallback owner) {
        		this.owner = owner;
        	}
	
        	@Override
        	public void onResultsUpdated(HashMap hashMap) {
        		SubscriptionUtil.showEntryErrors(owner.activity.hostActivity, hashMap);
        	}

        	@Override
        	public void onStatesUpdated(HashMap hashMap) {
        		SubscriptionUtil.showEntryResults(owner.activity.hostActivity, hashMap);
        		// One SUCCESS_ENTRY in the map is enough; otherwise a not-purchased toast is shown and
        		// nothing is loaded.
        		boolean success = new CourseStatusManager().anyResultIs(hashMap, CourseStatusManager.EntryResult.SUCCESS_ENTRY);
        		if (!success) {
        			Toast.makeText(owner.activity.hostActivity, R.string.subscription_label_sync_not_purchased, Toast.LENGTH_LONG).show();
                    return;
                }
        		// 定期講読自動追加処理
        		if (!owner.bookId.contains(AppStrings.ENTRY_MARKER)) {
        			SubscriptionUtil.confirmEntryAsync(owner.activity.hostActivity, owner.bookId, owner.activity.handler2, true, new MyBookListActivity.CheckPurchaseCallback.PurchaseCheckCallback.DownloadDoneCallback(this));
        			return;
                }
        		owner.activity.loadSubscribedBooks();
        	}

            /**
             * Reloads subscribed books once confirmation reports states; onResultsUpdated does nothing, so
             * only a states update reloads the list.
             */
            static class DownloadDoneCallback implements CourseStatusManager.StatusListener {
            	final MyBookListActivity.CheckPurchaseCallback.PurchaseCheckCallback owner;

            	DownloadDoneCallback(MyBookListActivity.CheckPurchaseCallback.PurchaseCheckCallback owner) {
            		this.owner = owner;
            	}
	
            	@Override
            	public void onResultsUpdated(HashMap hashMap) {
            	}

            	@Override
            	public void onStatesUpdated(HashMap hashMap) {
            		owner.owner.activity.loadSubscribedBooks();
            	}
            }
        }
    }

    /**
     * Does no work on its own thread; it only posts finishLoad to the handler.
     */
    static class LoadingThread extends Thread {
    	final MyBookListActivity activity;
    	final Handler handler;
    	final boolean flag;
	
    	LoadingThread(MyBookListActivity activity, Handler handler, boolean flag) {
    		this.activity = activity;
    		this.handler = handler;
    		this.flag = flag;
    	}

    	@Override
    	public void run() {
    		handler.post(() -> finishLoad(flag));
    	}
	
    	void finishLoad(boolean flag) {
    		// Busy state is 1 when opened from the viewer, otherwise it follows flag.
    		MyBookListActivity.updateBusyState(MyBookListActivity.openedFromViewer ? 1 : flag ? 1 : 0);
    		BlankScreenHelper.setBlankScreen(activity.hostActivity, MyBookListActivity.blankScreenPending);
    		// Reset after use so a pending blank screen is applied only once.
    		MyBookListActivity.blankScreenPending = false;
    	}
    }

    static class BookActionCallback implements BookVersionLoader.Listener {
    	final MyBookListActivity activity;
    	final BookInfoSource book;
	
    	BookActionCallback(MyBookListActivity activity, BookInfoSource book) {
    		this.activity = activity;
    		this.book = book;
    	}

    	/**
    	 * An available book opens at once; otherwise offline gets a short toast and online asks for
    	 * confirmation before OpenAfterLoginCallback runs.
    	 */
    	@Override
    	public void onLoaded() {
    		boolean ready = book.isAvailable(activity.hostActivity);
    		if (ready) {
    			activity.openBook(book);
    			return;
    		}
    		boolean available = NetworkUtils.isNetworkAvailable(activity.hostActivity);
    		if (!available) {
    			Toast.makeText(activity.hostActivity, 2131755648, Toast.LENGTH_SHORT).show();
    			return;
    		}
    		NetworkUtils.ActionCallback cb = new MyBookListActivity.BookActionCallback.OpenAfterLoginCallback(this);
    		NetworkUtils.showConfirmDialog(activity, activity.canHandleAction(book), cb);
    	}

        static class OpenAfterLoginCallback implements NetworkUtils.ActionCallback {
        	final MyBookListActivity.BookActionCallback owner;
	
        	OpenAfterLoginCallback(MyBookListActivity.BookActionCallback owner) {
        		this.owner = owner;
        	}

        	@Override
        	public void onAction() {
        		// A stored storage type means reading starts straight away with it; null skips this step.
        		FontStorageType downloadStorageType = AppPreferences.getUncaughtExceptionStorage(owner.activity.hostActivity);
        		if (downloadStorageType != null) {
        			BookOpener reader = new BookOpener(owner.activity.hostActivity);
        			reader.startReading(owner.activity, owner.activity.itemDao, owner.book, downloadStorageType, false);
        		}
        		// ensureBookAvailable is skipped while progressive start is on.
        		if (!AppPreferences.isProgressiveStartState(owner.activity.hostActivity))
        			owner.activity.ensureBookAvailable(owner.book, app.sync.ProductInfo.ProductType.PRODUCT_NORMAL_BOOK);
        		// Cleared on every path, so a stored storage type serves one action only.
        		AppPreferences.clearUncaughtExceptionStorage(owner.activity.hostActivity);
        	}
        }
    }

    /**
     * Runs the login check after the reading-point update whether it succeeds or fails, so a failed
     * update never blocks it.
     */
    static class ReloadCallback implements app.sync.LastReadingPointUpdateTask.Callback {
    	final MyBookListActivity activity;
    	final app.sync.LoginCheckTask loginCheck;
	
    	ReloadCallback(MyBookListActivity activity, app.sync.LoginCheckTask loginCheck) {
    		this.activity = activity;
    		this.loginCheck = loginCheck;
    	}

    	@Override
    	public void onSuccess(app.sync.ApiResultCode resultCode) {
    		loginCheck.execute(new Void[0]);
    	}

    	@Override
    	public void onError() {
    		loginCheck.execute(new Void[0]);
    	}
    }

    /** ログイン確認後、指定された本を開くコールバック。開けない場合は本の一覧を更新してから再度開く。 */
    static class OpenBookCallback implements app.sync.LoginCheckTask.LoginCallback {
    	final MyBookListActivity activity;
    	final String bookId;

    	OpenBookCallback(MyBookListActivity activity, String bookId) {
    		this.activity = activity;
    		this.bookId = bookId;
    	}

    	@Override
    	public void onLoginFailed() {}

    	@Override
    	public void onProceed() {
    		// A null or empty id ends here, so neither the open attempt nor the list refresh runs.
    		if (EpubTextUtils.isNullOrEmpty(bookId)) {
    		    return;
            }
		
    		// Opened from the viewer means the launch URI has host "viewer" or matches a deep link; a
    		// null URI never counts.
    		boolean isFromViewer = 
    				activity.intentUri != null &&
    				("viewer".equals(activity.intentUri.getHost()) ||
    						DeepLinkMatcher.isSubscriptionReadUri(activity.intentUri));
    		if (isFromViewer) {
    			BookDownloadManager.clearCurrentDownload();
    		}
    		boolean opened = activity.openBookById(bookId, isFromViewer);
    		if (opened) {
                return;
            }
		
    		// Refreshes the book list and retries once; this runs only when the first open fails.
    		new BookListVersionUpTask(activity.itemDao, null, activity.hostActivity, toast -> finishOpen(bookId, isFromViewer, toast)).execute(new Void[0]);
    	}

    	/**
    	 * Last attempt: if it still fails, show the choice dialog and keep the refresh's toast unless
    	 * it is null.
    	 */
    	private void finishOpen(String bookId, boolean isFromViewer, Toast toast) {
    		boolean opened = activity.openBookById(bookId, isFromViewer);
    		if (opened) {
                return;
            }
		
    		activity.showRadioChoiceDialog(false);
    		if (toast == null) {
                return;
            }
    		activity.setToast(toast);
    	}
    }

    /**
     * Runs the login check after the reading-point update whether it succeeds or fails, so a failed
     * update never blocks it.
     */
    static class RefreshCallback implements app.sync.LastReadingPointUpdateTask.Callback {
    	final MyBookListActivity activity;
    	final app.sync.LoginCheckTask loginCheck;
	
    	RefreshCallback(MyBookListActivity activity, app.sync.LoginCheckTask loginCheck) {
    		this.activity = activity;
    		this.loginCheck = loginCheck;
    	}

    	@Override
    	public void onSuccess(app.sync.ApiResultCode resultCode) {
    		loginCheck.execute(new Void[0]);
    	}

    	@Override
    	public void onError() {
    		loginCheck.execute(new Void[0]);
    	}
    }

    /**
     * CheckExpiryTask's answer: onSuccess means the book's period is over, which is told and the
     * book stays closed; onFailure means it is still valid, and it opens as findBookById opens one.
     */
    static class ExpiryCheckCallback implements CheckExpiryTask.Callback {
    	final MyBookListActivity activity;
    	final BookInfoSource book;

    	ExpiryCheckCallback(MyBookListActivity activity, BookInfoSource book) {
    		this.activity = activity;
    		this.book = book;
    	}

    	@Override
    	public void onSuccess() {
    		new AlertDialog.Builder(activity).setMessage(2131755282).setPositiveButton(2131756185, null).show();
    	}

    	@Override
    	public void onFailure() {
    		activity.busy = true;
    		activity.checkAndOpenBook(book);
    	}
    }
}
