/*
 * Activity that shows the user's owned-book list and opens books from it. A chosen book is first
 * refreshed in the local database; then it is sent down one of four paths: license recovery, sync,
 * a blocking dialog, or opening (through a loader or the viewer). A safe-search password dialog
 * controls leaving safe-search mode. UUIDs from the "SubscDownloadUuids" intent extra are queued
 * in pendingBookIds and drained one at a time into downloads, with a cap of 150 on local adult
 * books. Listener classes reach private members through the static invoke* forwarders, and
 * asynchronous callbacks are posted with handler2.
 */
package jp.galnorex.kreader.android.epub.books.mybook;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;
import androidx.loader.app.LoaderManager;
import app.db.BookDatabase;
import app.db.UpdateBooksTask;
import exceptions.SyncException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import jp.galnorex.kreader.android.epub.bookshelf.BookshelfViewPagerActivity;
import jp.galnorex.kreader.android.epub.bookshelf.ShelfPlacement;
import jp.galnorex.kreader.android.epub.books.BookListVersionUpTask;
import jp.galnorex.kreader.android.epub.support.AppPreferences;
import jp.galnorex.kreader.android.epub.support.ApplicationStatus;
import jp.galnorex.kreader.android.epub.support.BookDownloadManager;
import jp.galnorex.kreader.android.epub.support.EpubDownloadHelper;
import jp.galnorex.kreader.android.epub.support.EpubTextUtils;
import jp.galnorex.kreader.android.epub.support.FontStorageType;
import jp.galnorex.kreader.android.epub.support.KReaderLog;
import jp.galnorex.kreader.android.epub.support.NetworkUtils;
import jp.galnorex.kreader.android.epub.support.SdCardUtil;
import jp.galnorex.kreader.android.epub.support.StatusCodes;
import app.license.DrmUnitUtils;
import app.bookshelf.ui.BookInfoSource;
import model.LoaderKey;
import result.ResultEvent;
import app.subscription.CourseStatusManager;
import app.subscription.SubscriptionUtil;
import app.sync.BookEntry;
import app.sync.ProductInfo;
import app.sync.ResultTask;

import util001.framework.init.AppStrings;

public class MyBookListActivity extends BookListBase implements LoaderManager.LoaderCallbacks {
    /**
     * Static, so the value is shared by every instance; openBook passes it to startSync.
     */
    static boolean openedFromViewer;
    static boolean initialized;
    private static boolean initialized2;
    int itemPosition;
    MyBookListActivity hostActivity;
    private ShelfPlacement bookshelf;
    /**
     * Every exit of openBook sets this back to false; it is only read at the sample-book step,
     * where a false value triggers an adapter refresh.
     */
    private boolean busy = false;
    /**
     * Passed to every SubscriptionUtil call here so their callbacks can be posted back through it.
     */
    public Handler handler2 = new Handler();
    /**
     * Synchronized because callbacks and the activity both touch it. addBookUuids appends to the
     * tail and processPendingBooks removes from the head, so UUIDs are handled in arrival order.
     */
    List pendingBookIds = Collections.synchronizedList(new ArrayList<>());
    boolean downloadRunning = false;

    private void openBook(BookInfoSource booksetInfoSource) {
        clearTable();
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
                } catch (SyncException e) {
                    if (!booksetInfoSource.isNew()) {
                        booksetInfoSource.updateFromServer(this, this.itemDao);
                        adapter.refresh();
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
            adapter.refresh();
        }
        busy = false;
        ((ApplicationStatus) getApplication()).markRestartRequested();
        String string = getString(2131755416);
        // A purchased book whose DRM unit exists locally opens through the loader manager; any
        // other book goes straight to the viewer. Both paths get the same string resource.
        if (booksetInfoSource.isPurchased() && DrmUnitUtils.unitExists(this, booksetInfoSource)) {
            LoaderKey.start(getSupportLoaderManager(), this, this.itemDao, booksetInfoSource, string);
        } else {
            BookshelfViewPagerActivity.openBookViewer(booksetInfoSource, this.itemDao, this, string);
        }
    }

    // Static bridges that let listener classes reach private members.
    public static void invokeApplyEntry(MyBookListActivity activity, BookListBase.ListEntry entry) {
        activity.applyEntry(entry);
    }

    public static void invokeRunLoadTaskWithToast(MyBookListActivity activity, Toast toast) {
        activity.runLoadTaskWithToast(toast);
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

    final void addBookUuids(String str) {
        onRefreshRequested(true);
        // A string without the separator yields one element, so a single UUID is queued as-is.
        String[] split = str.split(AppStrings.LIST_SEPARATOR);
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
            NetworkUtils.showConfirmDialogWithCallback(this, false, null, new SubscriptionDownloadDelegate(this));
            return;
        }
        new AlertDialog.Builder(this).setMessage(2131755998).setCancelable(false)
                .setPositiveButton(2131756185, new MyBookListDialogClickListener(this)).show();
    }

    public static void invokeConfirmClick(MyBookListActivity activity, DialogInterface dialogInterface, int which) {
        activity.onConfirmClick(dialogInterface, which);
    }

    public static void invokeHandleCallback(MyBookListActivity activity) {
        activity.handleCallback();
    }

    private void onResetClick(View view) {
        resetAuthPreferences();
    }

    private void showPasswordDialog(DialogInterface dialogInterface, int i) {
        // The password prompt is shown only when a password is stored; otherwise safe-search mode
        // is switched off directly and the list is refreshed.
        if (!EpubTextUtils.isNullOrEmpty(AppPreferences.getSafeSearchPassword(this.hostActivity))) {
            EditText editText = new EditText(this.hostActivity);
            editText.setHint(2131756274);
            editText.setInputType(129);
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
            Button button = dialog.getButton(-1);
            Button button2 = dialog.getButton(-2);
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
            Toast.makeText(this, 2131755648, 0).show();
        } else {
            // Before any queuing, the stored exception data and the download state are cleared.
            AppPreferences.clearUncaughtExceptionStorage(this.hostActivity);
            clearDownloadState();
            FontStorageType storageType = AppPreferences.getStorageType(getApplicationContext());
            // With custom storage, work stops when a custom path is set and it does not match the
            // saved SD card UUID (ignoring case).
            if (FontStorageType.CUSTOM_STORAGE == storageType) {
                String customStoragePath = AppPreferences.getCustomStoragePath(getApplicationContext());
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
                    public void onFailure(HashMap map) {
                    }

                    @Override
                    public void onSuccess(HashMap map) {
                        MyBookListActivity.this.addBookUuids(uuids);
                    }
                });
                return;
            }
            addBookUuids(uuids);
        }
    }

    public static void invokeHandleRefresh(MyBookListActivity activity) {
        activity.handleRefresh();
    }

    public static void invokeViewClicked(MyBookListActivity activity, View view) {
        activity.onViewClicked(view);
    }

    private void handleDialogCancel(DialogInterface dialogInterface, int i) {
        openAdditionalLogin(this.hostActivity);
    }

    /**
     * Returns false only for key code 4, KeyEvent.KEYCODE_BACK.
     */
    private static boolean isNotBackKey(DialogInterface dialogInterface, int i, KeyEvent keyEvent) {
        return i != 4;
    }

    /**
     * Drains the queue one UUID per call, recursing for each entry it skips or starts. Draining
     * stops when the queue empties, the network drops, the activity is finishing, or local adult
     * books exceed 150. For example, 150 still passes and 151 stops.
     */
    final void processPendingBooks(FontStorageType fontStorageType) {
        if (!this.pendingBookIds.isEmpty() && NetworkUtils.isNetworkAvailable(this) && !isFinishing()
                && 150 >= itemDao.countLocalAdultBooks()) {
            String str = (String) pendingBookIds.get(0);
            pendingBookIds.remove(0);
            // A UUID not yet in the database is handed to confirmEntryAsync with
            // ItemDownloadCallback, and this call returns without recursing.
            if (!itemDao.hasItem(str)) {
                SubscriptionUtil.confirmEntryAsync(this, str, handler2, false, new ItemDownloadCallback(this, str, fontStorageType));
                return;
            }
            BookInfoSource entry = itemDao.findBook(str);
            // Entries already available, or entries with a valid status code while safe-search
            // mode is on, are skipped and the next UUID is taken.
            if (entry.isAvailable(this)) {
                processPendingBooks(fontStorageType);
                return;
            }
            if (AppPreferences.isSafeSearchModeState(hostActivity) && StatusCodes.isValidCode(entry.getStatusCode())) {
                processPendingBooks(fontStorageType);
                return;
            }
            BookDownloadManager.startDownload(new BookEntry(entry.getVersion(), entry.getTitle(), null, null,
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
            Toast.makeText(this, 2131755648, 0).show();
        }
        new RestoreStateTask(true).executeOnThreadPool(new Void[0]);
    }

    public static void invokeHandleUpdate(MyBookListActivity activity) {
        activity.handleUpdate();
    }

    public static void invokeHandleResultEvent(ResultEvent event) {
        handleResultEvent(event);
    }

    private void restartLoader(Toast toast) {
        // initLoader reuses an existing loader with id 99 if one exists; forceLoad then makes it
        // load again either way.
        getSupportLoaderManager().initLoader(99, null, this.hostActivity).forceLoad();
    }

    private static void onDialogNoOp(DialogInterface dialogInterface, int i) {
    }

    public static void invokeButtonClicked(MyBookListActivity activity, View view) {
        activity.onButtonClicked(view);
    }

    public static boolean invokeIsNotBackKeyEvent(DialogInterface dialogInterface, int i, KeyEvent keyEvent) {
        return isNotBackKeyEvent(dialogInterface, i, keyEvent);
    }

    private void fetchBookInfo(BookInfoSource entry, Toast toast) {
        // Looks the book up by its version; BookInfoCallback receives the entry.
        SubscriptionUtil.confirmEntry(hostActivity, entry.getVersion(), handler2, new BookInfoCallback(this, entry));
    }

    private static boolean isNotBackKeyEvent(DialogInterface dialogInterface, int i, KeyEvent keyEvent) {
        return i != 4;
    }

    final void resetToNormalMode() {
        // The mode is copied to the adapter so the list and the adapter agree.
        displayMode = BaseBookView.ListMode.NORMAL;
        adapter.listMode = displayMode;
        filterExpanded = false;
        loadContent();
        groupedBooks.clear();
        // Value 8 is View.GONE, which hides both filter cells.
        searchFilterCell.container.setVisibility(8);
        this.searchFilterCell2.container.setVisibility(8);
        // The search bar is hidden too only when the query is blank and the list is empty; padding
        // is recalculated in both cases.
        if (!EpubTextUtils.isBlank(currentQuery) || bookList.size() != 0) {
            updatePanelPadding();
        } else {
            setSearchVisibility(8);
            updatePanelPadding();
        }
    }

    public static void invokeDismissDialog(DialogInterface dialogInterface, int i) {
        dismissDialog(dialogInterface, i);
    }

    private void openBookWithIntent(String str, Intent intent, Toast toast) {
        // The true flag goes to addEntry; EntryAddedCallback receives the UUID and the intent to
        // use afterwards.
        SubscriptionUtil.addEntry(this.hostActivity, str, true, this.handler2, new EntryAddedCallback(this, str, intent));
    }

    private static void dismissDialog(DialogInterface dialogInterface, int i) {
        dialogInterface.dismiss();
    }

    private void clearPendingReset() {
        // A one-shot reset driven by a static flag: the first call after the flag is set scrolls
        // to the top and clears pendingBookId, and later calls do nothing until the flag is set
        // again.
        if (MyBookListActivity.initialized2) {
            MyBookListActivity.initialized2 = false;
            bookListView.scrollToItem(0);
            pendingBookId = null;
        }
    }
}
