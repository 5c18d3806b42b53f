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
import db.BookDao;
import db.CollectionDao;
import db.ShelfDao;
import app.dialog.CustomDialog;
import app.dialog.WaitDialog;
import app.bookshelf.ui.BookInfoSource;
import app.bookshelf.ui.BookRecord;
import app.subscription.SubscriptionUtil;
import app.sync.ApiResultCode;
import sync.BookshelfSync;
import app.sync.LastReadingPointUpdateTask;
import sync.WebtoonListRefreshService;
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
    BookListHandler listHandler;
    /**
     * Set to true as soon as a version check is started in checkAndOpenBook, before its result
     * comes back.
     */
    private boolean busy;
    public Dialog dialog;
    private View emptyView;
    private BookTreeNode selectedItem;
    private TextView countText;
    private ImageView searchButton;
    private ImageView sortButton;
    private ImageView filterButton;
    private ImageView editButton;
    private CoordinatorLayout coordinatorLayout;
    private boolean editing;
    BookshelfSync bookshelfSync;
    private BookListVersionUpTask loadTask;
    ItemListSheet itemListSheet;
    WaitDialog progressDialog;
    int itemPosition;
    public BookInfoSource currentBook;
    MyBookListActivity hostActivity;
    private BookDao bookDao;
    private ShelfDao shelfDao;
    private CollectionDao collectionDao;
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
        activity.resetLayoutAfterUpdate();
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
        boolean pageViewEnabled = app.getViewerSettings().isPageViewEnabled();
        if (!pageViewEnabled) {
            loadBookList();
            return;
        }

        // Both callbacks reload the list, so a failed progress update never leaves the shelf
        // stale. The revision string from AppPreferences goes along with the request.
        LastReadingPointUpdateTask.register(
                this,
                bookRepository,
                AppPreferences.getReadProgressRevisionFormatted(this),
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
                // A book that is not yet available goes through openBookAfterAuth before it can
                // open.
                if (!available) {
                    MyBookListActivity.this.openBookAfterAuth(entry);
                    return;
                }
                if (MyBookListActivity.openedFromViewer) {
                    MyBookListActivity.this.openBookDirectly(entry);
                    return;
                }

                // Asks the download helper whether the user must choose first; when it says no,
                // the book opens directly.
                boolean needsDownload = EpubDownloadHelper.shouldShowDownloadDialog(MyBookListActivity.this.hostActivity, entry);
                if (!needsDownload) {
                    MyBookListActivity.this.openBookDirectly(entry);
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
        WebtoonListRefreshService.start(this, true, new WebtoonListRefreshService.Callback() {
            @Override
            public void onResult(ApiResultCode result) {
                // The matched ordinals are the result codes named in each log line. Toasts appear
                // only in debug builds, ordinal 49 only logs, and any unlisted code is ignored
                // silently.
                switch (result.ordinal()) {
                    case 0:
                        KReaderLog.debug("WebtoonListRefreshService SUCCESS");
                        if (BuildVariant.isDebug()) {
                            Toast.makeText(MyBookListActivity.this,
                                    "webtoon\u60c5\u5831\u66f4\u65b0\u306b\u6210\u529f\u3057\u307e\u3057\u305f",
                                    0).show();
                        }
                        return;
                    case 58:
                        KReaderLog.debug("WebtoonListRefreshService NETWORK_ERROR");
                        if (BuildVariant.isDebug()) {
                            Toast.makeText(MyBookListActivity.this,
                                    "webtoon\u60c5\u5831\u66f4\u65b0\u306b\u5931\u6557\u3057\u307e\u3057\u305f(\u30aa\u30d5\u30e9\u30a4\u30f3)",
                                    0).show();
                        }
                        return;
                    case 49:
                        KReaderLog.debug("WebtoonListRefreshService ALREADY_REGISTERED");
                        return;
                    case 59:
                        KReaderLog.debug("WebtoonListRefreshService UNEXPECTED_ERROR");
                        if (BuildVariant.isDebug()) {
                            Toast.makeText(MyBookListActivity.this,
                                    "webtoon\u60c5\u5831\u66f4\u65b0\u306b\u5931\u6557\u3057\u307e\u3057\u305f",
                                    0).show();
                        }
                        return;
                    default:
                        return;
                }
            }
        });
        // When sync is not available, onSyncSkipped runs in place of the bookshelf refresh.
        if (!isSyncAvailable()) {
            onSyncSkipped();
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
        int cardType = SdCardUtil.storageTypeOf(context.getSharedPreferences(spName, 0).getString("filePath", ""));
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
        applyDisplayType(checkedId);
        // apply() writes the preference asynchronously, so it does not block the UI thread.
        SharedPreferences.Editor editor = getSharedPreferences(getPackageName(), 0).edit();
        editor.putString("MyBookListActivityDisplayType", displayType.toString());
        editor.apply();
        TextView checkedButton = (RadioButton) findViewById(checkedId);
        if (checkedButton != null) {
            checkedButton.setTypeface(Typeface.DEFAULT_BOLD);
        }
        StickyLayoutManager manager = stickyLayoutManager;
        if (manager == null) {
            return;
        }
        BookListAdapter adapter = listAdapter;
        if (adapter == null) {
            return;
        }
        // The manager and layout type are set before setAdapter so the rows are rebuilt with the
        // new layout when the adapter is attached again.
        adapter.setLayoutManager(manager);
        BookListAdapter currentAdapter = listAdapter;
        currentAdapter.layoutType = layoutType;
        recyclerView.setAdapter(currentAdapter);
        // Keep the list at the position that was visible before the switch
        int position = stickyLayoutManager.V1();
        recyclerView.l1(position);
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
        final CustomDialog dialog;

        // Exactly one item picks the first title format; any other count, zero included, picks the
        // second. Both receive the count, so three items give the second format filled with 3.
        int count = currentData.size();
        if (count == 1) {
            dialog = new CustomDialog.CustomDialogBuilder(this)
                    .setTitle(String.format(getResources().getString(2131755296), Integer.valueOf(currentData.size())))
                    .bindList(selectedItemObject, collectionData)
                    .setMessage((String) selectedItemObject.get("name"))
                    .create();
            dialog.show();
        } else {
            dialog = new CustomDialog.CustomDialogBuilder(this)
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
}
