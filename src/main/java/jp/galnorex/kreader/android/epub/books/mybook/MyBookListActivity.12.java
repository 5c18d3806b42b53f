/*
 * Lists the user's books and routes each intent the activity receives. onNewIntent first reloads
 * the display, then checks for a URI in the "intent_key_galnorex3" extra. If one is present, it
 * is sent down a viewer, subscription-read or subscription-download path, each gated by a login
 * check and, for subscriptions, a course-status lookup. Without a URI, boolean extras choose
 * between a store start, continued reading and a reservation download. Static fields carry the
 * book tree and flags across instances. onPause saves or caches the tree, and onDestroy cancels
 * loading and drops the book lists.
 */
package jp.galnorex.kreader.android.epub.books.mybook;

import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.widget.Toast;
import androidx.loader.app.LoaderManager;
import app.subscription.CourseStatusManager;
import app.subscription.SubscriptionUtil;
import java.util.HashMap;
import jp.galnorex.kreader.android.epub.auth.AppInitializer;
import jp.galnorex.kreader.android.epub.books.BookListVersionUpTask;
import jp.galnorex.kreader.android.epub.bookshelf.BookshelfViewPagerActivity;
import jp.galnorex.kreader.android.epub.support.AppPreferences;
import jp.galnorex.kreader.android.epub.support.BookshelfSyncController;
import jp.galnorex.kreader.android.epub.support.DeepLinkMatcher;
import jp.galnorex.kreader.android.epub.support.DownloadActionReceiver;
import jp.galnorex.kreader.android.epub.support.EpubTextUtils;
import jp.galnorex.kreader.android.epub.support.FontStorageType;
import jp.galnorex.kreader.android.epub.support.KReaderLog;
import jp.galnorex.kreader.android.epub.support.NetworkUtils;
import jp.galnorex.kreader.android.epub.support.PushNotificationDownloadService;
import jp.galnorex.kreader.android.epub.support.PushNotificationSubscDownloadService;
import jp.galnorex.kreader.android.epub.support.SdCardUtil;

import util001.framework.init.AppStrings;

public class MyBookListActivity extends BaseActivity
        implements LoaderManager.LoaderCallbacks {

    /**
     * Set to true only in the Reservation branch of onNewIntent, just before
     * handleDownloadedBooks; nothing shown resets it.
     */
    private boolean reservationDownload = false;

    /**
     * Static, so it outlives this instance; onPause stores the current root node here only when
     * openedFromViewer is set.
     */
    private static BookTreeNode cachedBookListTree;
    private Uri intentUri = null;
    /**
     * Package-private and static; onPause reads it once and clears it, so it affects a single
     * pause.
     */
    static boolean openedFromViewer;

    private static boolean initialized2;
    /**
     * Cleared when a viewer deep link is handled.
     */
    private static boolean autoOpenEnabled;

    /**
     * The no-argument Handler binds to the looper of the thread constructing the activity; it is
     * passed to the SubscriptionUtil course-status calls.
     */
    public Handler handler2 = new Handler();

    /**
     * Built with this activity and unregistered in onPause.
     */
    private final DownloadActionReceiver downloadReceiver = new DownloadActionReceiver(this);
    private BookListVersionUpTask loadTask;
    /**
     * Used as the context argument in the subscription callbacks below.
     */
    MyBookListActivity hostActivity;
    int itemPosition;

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
                    app.sync.LoginCheckTask loginCheckTask2 = new app.sync.LoginCheckTask(this, bookId, openBookCallback, new Handler());
                    new BookListVersionUpTask(this.itemDao, null, this, new ActivityToastCallback2(this, loginCheckTask2)).executeSerially(new Void[0]);
                    return;
                } else if (isSubsUri) {
                    app.sync.LoginCheckTask loginCheckTask = new app.sync.LoginCheckTask(this, bookId, openBookCallback, new Handler());
                    new BookListVersionUpTask(this.itemDao, null, this, new ActivitySourceToastCallback(this, loginCheckTask));
                    // A local record looked up by uuid decides the path taken: completed records
                    // check course status for their stored version and then download it.
                    final BookModels.BookInfoSource bookInfoSource = this.itemDao.findByUuid(bookUuid);
                    if (bookInfoSource != null && bookInfoSource.isCompleted()) {
                        SubscriptionUtil.checkCourseStatus(this.hostActivity, bookInfoSource.getVersion(), this.handler2, new CourseStatusManager.StatusListener() {
                            @Override
                            public void requestFailed(HashMap hashMap) {
                                CourseStatusManager statusManager = new CourseStatusManager();
                                // If every entry is NO_ENTRY, it refreshes with false. If any
                                // entry is LOGIN_FAILED, it opens login. Otherwise it reloads the
                                // data.
                                if (statusManager.allResultsAre(hashMap, CourseStatusManager.EntryResult.NO_ENTRY)) {
                                    MyBookListActivity.this.onRefreshRequested(false);
                                } else if (statusManager.anyResultIs(hashMap, CourseStatusManager.EntryResult.LOGIN_FAILED)) {
                                    AppInitializer.openLoginActivity(MyBookListActivity.this.hostActivity);
                                } else {
                                    MyBookListActivity.this.refreshData();
                                }
                            }

                            @Override
                            public void showResults(HashMap hashMap) {
                                MyBookListActivity.this.startBookDownload(bookInfoSource.getVersion(), true);
                            }
                        });
                        return;
                    }
                    // On failure it shows the entry errors and reloads. On success it runs the
                    // stored loadTask serially.
                    CourseStatusManager.StatusListener statusListener = new CourseStatusManager.StatusListener() {
                        @Override
                        public void requestFailed(HashMap hashMap) {
                            SubscriptionUtil.showEntryErrors(MyBookListActivity.this.hostActivity, hashMap);
                            MyBookListActivity.this.refreshData();
                        }

                        @Override
                        public void showResults(HashMap hashMap) {
                            MyBookListActivity.this.loadTask.executeSerially(new Void[0]);
                        }
                    };
                    // Completed records have already returned above, so a non-null record here is
                    // incomplete and stops at the next check. An unknown uuid is resolved with
                    // fetchCourseStatus.
                    beginRefresh();
                    if (bookInfoSource != null) {
                        if (!bookInfoSource.isCompleted()) {
                            return;
                        }
                        SubscriptionUtil.checkCourseStatus(this, bookUuid, this.handler2, statusListener);
                        return;
                    }
                    SubscriptionUtil.fetchCourseStatus(this, bookUuid, true, this.handler2, statusListener);
                    return;
                } else if (isSubsDownloadUri) {
                    // A failed login does nothing. A successful one syncs all subscription entries
                    // before any download is queued.
                    new app.sync.LoginCheckTask(this, bookId, new app.sync.LoginCheckTask.LoginCallback() {
                        @Override
                        public void onFailure() {
                        }

                        @Override
                        public void onSuccess() {
                            SubscriptionUtil.syncAllEntries(MyBookListActivity.this.hostActivity, new Handler(), new CourseStatusManager.StatusListener() {
                                @Override
                                public void requestFailed(HashMap hashMap) {
                                    SubscriptionUtil.showEntryErrors(MyBookListActivity.this.hostActivity, hashMap);
                                    MyBookListActivity.this.refreshData();
                                }

                                @Override
                                public void showResults(HashMap hashMap) {
                                    SubscriptionUtil.showEntryResults(MyBookListActivity.this.hostActivity, hashMap);
                                    // With no network, it stops after showing the toast and before
                                    // any stored setting is changed.
                                    if (!NetworkUtils.isNetworkAvailable(MyBookListActivity.this.hostActivity)) {
                                        // network unavailable message
                                        Toast.makeText(MyBookListActivity.this.hostActivity, 2131755648, 0).show();
                                        return;
                                    }
                                    // These resets run before the uuid extra is read, so they
                                    // happen even when that extra turns out to be empty.
                                    AppPreferences.clearUncaughtExceptionStorage(MyBookListActivity.this.hostActivity);
                                    MyBookListActivity.this.resetSubscriptionFlags();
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
        boolean booleanExtra = intent.getBooleanExtra("FromInternalStore", false);
        if (booleanExtra) {
            handleStartIntent(intent);
            return;
        }
        boolean booleanExtra1 = intent.getBooleanExtra("StartReadingBook", false);
        if (booleanExtra1) {
            handleContinueReading(intent);
            return;
        }
        boolean booleanExtra2 = intent.getBooleanExtra("Reservation", false);
        if (!booleanExtra2) {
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
        BookItemHolder.BookVersionChecker.cancelAll();
        // After a viewer opening, the live tree is cached statically instead of being saved.
        // Clearing the flag makes later pauses save state normally.
        if (openedFromViewer) {
            cachedBookListTree = this.rootNode;
            openedFromViewer = false;
        } else {
            saveTreeState();
        }
        // The download receiver stays unregistered while paused.
        unregisterReceiver(this.downloadReceiver);
        // Resets a static flag owned by BookshelfViewPagerActivity.
        BookshelfViewPagerActivity.restoringFromBackground = false;
        // Clears notifications from both download services.
        PushNotificationDownloadService.clearNotifications(this);
        PushNotificationSubscDownloadService.clearNotifications(this);
        // Shelves are pushed with BookshelfSyncController only when the pause happens in edit
        // mode.
        if (!isEditMode()) {
            return;
        }
        new BookshelfSyncController(this, null, null, null, null).pushShelves();
    }
}
