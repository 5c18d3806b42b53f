/*
 * Hosts the My Book list screen and keeps it in step with the server bookshelf and local
 * downloads. onStart shows a wait dialog when restoring, restores the sort order and calls
 * loadBookList. loadBookList either runs a bookshelf update alone or a full set sync followed by
 * that update, and every outcome ends in startRefreshTask and finishSync. onSyncFinished then
 * saves the sync time, refreshes ratings and reports the loader id to the load observer. onResume
 * decides whether the loading thread should manage the download list, listens for download
 * broadcasts and reapplies the display style, while processingAutoSync and selectedItem are shared
 * between the sync start and its completion.
 */
package jp.galnorex.kreader.android.epub.books.mybook;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.Time;
import android.widget.RadioGroup;
import android.widget.Toast;
import androidx.core.content.ContextCompat;
import app.db.BookshelfSetDao;
import app.dialog.WaitDialog;
import java.util.List;
import jp.galnorex.kreader.android.epub.R;
import jp.galnorex.kreader.android.epub.bookshelf.BookshelfViewPagerActivity;
import jp.galnorex.kreader.android.epub.store.InnerStoreActivity;
import jp.galnorex.kreader.android.epub.support.ActivityTracker;
import jp.galnorex.kreader.android.epub.support.AppPreferences;
import jp.galnorex.kreader.android.epub.support.ApplicationStatus;
import jp.galnorex.kreader.android.epub.support.BookDownloadManager;
import jp.galnorex.kreader.android.epub.support.BookOpener;
import jp.galnorex.kreader.android.epub.support.DownloadActionReceiver;
import jp.galnorex.kreader.android.epub.support.EpubDownloadHelper;
import jp.galnorex.kreader.android.epub.support.KReaderLog;
import jp.galnorex.kreader.android.epub.support.LoginDialogUtil;
import jp.galnorex.kreader.android.epub.support.LoginState;
import jp.galnorex.kreader.android.epub.support.NetworkUtils;
import jp.galnorex.kreader.android.epub.support.StatusCodes;
import jp.galnorex.kreader.android.epub.widget.BookSortDialog;
import jp.galnorex.kreader.android.epub.widget.FooterView;
import jp.galnorex.kreader.android.epub.widget.ItemListSheet;
import jp.galnorex.kreader.android.epub.widget.KreaderBaseActivity;
import jp.galnorex.kreader.android.epub.widget.Notifier;
import loader.LoaderKey;
import app.bookshelf.ui.BookInfoSource;
import app.sync.ApiResultCode;
import app.sync.BookEntry;
import app.sync.BookshelfSyncTask4;
import app.sync.BookshelfUpdateTask;
import app.sync.RatingUpdateTask;
import util001.framework.init.AppStrings;

/**
 * マイブック画面
 */
public class MyBookListActivity extends BookListBase implements androidx.loader.app.a_2.a_3 {
    /**
     * Static, so it is shared by every instance of this screen; onResume always sets it back to
     * null at its end.
     */
    private static BookTreeNode cachedBookListTree;
    private boolean isLoading;
    /**
     * Set to true when loadBookList starts a sync, and set back to false only when onSyncFinished
     * receives loader id 99.
     */
    private boolean processingAutoSync = false;

    /**
     * While true, onResume skips the edit-mode reload; onResume always resets it to false at its
     * end.
     */
    private boolean reloadNeeded = false;

    /**
     * One receiver per activity, registered in onResume as not exported, so other apps cannot
     * deliver broadcasts to it.
     */
    private final DownloadActionReceiver downloadReceiver = new DownloadActionReceiver(this);

    static boolean initialized;
    static boolean busy2;
    ItemListSheet progressDialog3;
    MyBookListActivity hostActivity;
    private BookTreeNode selectedItem;
    public Dialog dialog;

    /**
     * When non-null, onResume turns off the bookshelf selection mode.
     */
    Uri intentUri = null;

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
        BookInfoSource b = BookRepository.findByUuid(continuedBookUuid);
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
        ContextCompat.registerReceiver(this, downloadReceiver, downloadFilter, ContextCompat.RECEIVER_NOT_EXPORTED);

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
            reloadBookList();
        }
        updateViewState();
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
            dialog = new WaitDialog(this, R.style.WaitDialog);
            dialog.setCancelable(false);
            dialog.show();
            // Removing the extra means a later onStart with the same intent does not show the wait
            // dialog again.
            getIntent().removeExtra("Restoration");
        }
        setSyncAvailable(isSyncAvailable());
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
        updateHeader();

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
        processSelectedBooks();

    }

    /**
     * @param bookUuid 対象bookのUUID
     */
    @Override
    public void onBookUpdated(String bookUuid) {
        updateBookByUuid(bookUuid);
    }

    /**
     * 選択ダイアログ
     */
    public void showOrderDialog() {
        // The dialog gets both the current and the default order, and the selection is passed to
        // MyBookListSelectCallback.
        final BookSortDialog dialog = new BookSortDialog(this, getCurrentSortOrder(),
                getDefaultSortOrder());
        dialog.setListener(new MyBookListSelectCallback(this));
        dialog.showDialog();
    }

    public void loadBookList() {
        if (isSyncAvailable()) {
            // Records the tree node of the first visible item, so the position is known after the
            // sync rebuilds the list.
            int visibleIndex = stickyLayoutManager.V1();
            BaseBookView bookView = (BaseBookView) stickyLayoutManager.C(visibleIndex);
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

                }).runUpdate(new Void[0]);
            } else {
                // The set id and name come from the local database and identify the bookshelf set
                // to sync.
                BookshelfSetDao dao = new BookshelfSetDao(database);
                String setId = dao.getBookshelfSetId();
                String setName = dao.loadSet().getName();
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

                        }).runUpdate(new Void[0]);
                    }
                }).syncAll(new Void[0]);
            }
        } else {
            // With sync unavailable, nothing is loaded and the remembered position is dropped.
            selectedItem = null;
        }
    }

    @Override
    public void onBookStatusChanged(String bookUuid, BookEntry item) {
        super.onBookStatusChanged(bookUuid, item);
        updateBookByUuid(bookUuid);
    }

    public void onSyncFinished(final LoaderKey loaderKey,
                               final Time lastSyncTime) {
        int id = loaderKey.getId();
        // Only loader ids 0 and 99 are handled; for example, id 5 returns before the sync time is
        // saved.
        if (id != 0 && id != 99) {
            return;
        }
        BookRepository.saveLastSyncTime(this, lastSyncTime);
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
        // The load observer is notified last, after the time has been saved and the ratings fetch
        // started.
        getLoadObserver().onLoadFinished(loaderKey.getId());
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
}
