/*
 * Screen listing the book downloads that are running or queued, with per-row and cancel-all
 * actions. onCreate opens the writable database and binds a DownloadStatusAdapter backed by an
 * EntryCache to the list. onStart first runs any book action and refresh that other screens left
 * in static fields, then reloads the cache with a wait dialog. The download callbacks inherited
 * from the base activity reload the list while keeping the scroll position, and prune cache
 * entries that were removed or cancelled. A DownloadActionReceiver is registered only between
 * onResume and onPause, and the wait dialog field is shared by list loading and the single-row
 * cancel task.
 */
package jp.galnorex.kreader.android.epub.widget;

import app.dialog.DownloadStatusClickListener;
import jp.galnorex.kreader.android.epub.R;

import app.sync.ApiResultCode;
import app.sync.BookDownloadTask;
import app.sync.BookEntry;
import app.sync.DownloadBookTask;
import app.sync.ProductInfo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import java.util.Iterator;
import java.util.LinkedList;

import org.json.JSONObject;

import app.bookshelf.ui.BookInfoSource;
import app.bookshelf.ui.BookRecord;
import app.bookshelf.ui.BookshelfLoaderCallbacks;
import app.db.BookDatabase;
import app.db.BookshelfStore2;
import app.db.DatabaseHelper;
import app.dialog.DialogUtils;
import app.dialog.FinishedItemFilter;
import app.dialog.ReadOptionDialog;
import app.dialog.WaitDialog;
import app.valvizo.ReflectFile;
import app.license.DrmUnitUtils;
import app.license.EpubContent;
import app.net.EpubException;

import jp.galnorex.kreader.android.epub.books.mybook.MyBookListActivity;
import jp.galnorex.kreader.android.epub.bookshelf.BookshelfViewPagerActivity;
import jp.galnorex.kreader.android.epub.support.AppPreferences;
import jp.galnorex.kreader.android.epub.support.AsyncTaskWrapper;
import jp.galnorex.kreader.android.epub.support.BookDownloadManager;
import jp.galnorex.kreader.android.epub.support.BookFormat;
import jp.galnorex.kreader.android.epub.support.BookOpener;
import jp.galnorex.kreader.android.epub.support.ChapterNavigator;
import jp.galnorex.kreader.android.epub.support.DownloadActionReceiver;
import jp.galnorex.kreader.android.epub.support.FileUtil;
import jp.galnorex.kreader.android.epub.support.FontStorageType;
import jp.galnorex.kreader.android.epub.support.NetworkUtils;
import jp.galnorex.kreader.android.epub.support.DownloadError;

import util001.framework.init.AppStrings;

public class DownloadStatusActivity extends KreaderBaseActivity {
    /**
     * Package-visible because ItemClickListener reads the tapped entry through this adapter.
     */
    DownloadStatusAdapter adapter;
    private DatabaseHelper databaseHelper;
    private SQLiteDatabase database;
    private BookDatabase bookStore;
    private ListView listView;
    /**
     * Assigned by ItemClickListener; while it is showing, further row taps are ignored.
     */
    AlertDialog currentDialog;

    /**
     * Shared by setLoading and the background cancel task in onCancelButton; whichever finishes
     * first dismisses it and sets it to null, and null means no dialog is up.
     */
    private WaitDialog progressDialog;

    private DownloadActionReceiver bookStatusReceiver = new DownloadActionReceiver(this);
    /**
     * Entry cache behind the adapter; the cancel and failure callbacks remove items from it before
     * the list is redrawn.
     */
    private final EntryCache downloadManager = new EntryCache();

    /**
     * The pending fields are static so another screen can set them through setPendingAction before
     * this activity exists; onStart consumes them once and resets them.
     */
    private static String pendingKey;
    private static boolean pendingFlag;
    private static boolean hasPendingAction;
    /**
     * Set by requestRefresh and cleared in onStart, even when no adapter exists yet.
     */
    private static boolean needsRefresh;

    @Override
    protected BookshelfStore2 createMenuModel() {
        // This screen supplies no menu model to the base activity.
        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        databaseHelper = DatabaseHelper.getInstance(this);
        // The same writable database serves both the adapter and the BookDatabase used for book
        // lookups.
        database = this.databaseHelper.getWritableDatabase();
        this.bookStore = new BookDatabase(this, database);

        setContentView(R.layout.book_downloads);
        setTitle(R.string.LABEL_INFO_DOWNLOADS);
        ((ImageView) findViewById(R.id.imgMenu)).setOnClickListener(new DownloadStatusClickListener(this));

        Intent callingIntent = getIntent();
        // The caller's class name arrives as a plain string extra and is compared exactly; a
        // missing extra leaves the footer visible.
        String callingClass = callingIntent.getStringExtra("callingClass");
        // The footer is hidden when opened from the bookshelf pager
        if (callingClass != null && callingClass.equals("BookshelfViewPagerActivity")) {
            FooterView footerView = (FooterView) findViewById(R.id.footer);
            footerView.setVisibility(View.GONE);
        } else {
            FooterView footerView = (FooterView) findViewById(R.id.footer);
            footerView.setVisibility(View.VISIBLE);
        }

        adapter = new DownloadStatusAdapter(this, downloadManager, database);
        listView = (ListView) findViewById(R.id.downloadslist);
        // A cache color hint of 0 is transparent, so the list background shows through while
        // scrolling.
        listView.setCacheColorHint(0);
        listView.setScrollingCacheEnabled(false);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new ItemClickListener(this));

        FooterView footer = (FooterView) findViewById(R.id.footer);
        Button downloadsButton = (Button) footer.findViewById(R.id.footer_btndownloads);
        // Marks the downloads tab of the footer as the current one.
        downloadsButton.setSelected(true);
    }

    @Override
    protected void onDataReady() {

    }

    @Override
    protected void onStartupComplete() {

    }

    // Removes the files of a high-speed download from the storage it was saved to
    private void deleteBookFiles(BookEntry entry) {
        // Only high-speed downloads have files to delete here; entries from any other source
        // return at once.
        if (BookFormat.HISPEED != entry.getSource()) {
            return;
        }

        String bookId = entry.getProductId();
        FontStorageType storageType = entry.getStorageType();
        String settingFilePath;
        // For bookId "42" this is "book_42", a separator, then "book_42" plus the book file
        // suffix.
        String subFolder = "book_" + bookId + AppStrings.DIR_SEPARATOR + "book_" + bookId + AppStrings.BOOK_FILE_SUFFIX;
        if (storageType.equals(FontStorageType.INTERNAL_STORAGE)) {
            // INTERNAL_STORAGE resolves under FileUtil's external files path, not under the app
            // data directory.
            settingFilePath = FileUtil.getExternalFilesPath(DownloadStatusActivity.this) + AppStrings.DIR_SEPARATOR + subFolder;
        } else if (storageType.equals(FontStorageType.CUSTOM_STORAGE)) {
            SharedPreferences customSharedPrefs = getApplicationContext().getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
            // The custom root comes from the "filePath" preference in the package-named
            // preferences file, and is empty when unset.
            String rootPath = customSharedPrefs.getString("filePath", "");
            // A root that does not already end in "files" gets the external data prefix, the
            // package name and the files suffix appended, so a bare volume root becomes this app's
            // files folder on it.
            if (!rootPath.endsWith("files")) {
                rootPath = rootPath + AppStrings.EXTERNAL_DATA_PREFIX + getPackageName() + AppStrings.EXTERNAL_FILES_SUFFIX;
            }
            settingFilePath = rootPath + AppStrings.DIR_SEPARATOR + subFolder;
        } else {
            // Every other storage type resolves under the app's private data directory plus the
            // books folder.
            settingFilePath = getApplicationInfo().dataDir + AppStrings.INTERNAL_BOOKS_DIR + subFolder;
        }

        ReflectFile bookFolder = new ReflectFile(settingFilePath);
        // A path that is missing or is not a directory leaves everything untouched.
        if (!bookFolder.exists()) {
            return;
        } else if (!bookFolder.isDirectory()) {
            return;
        }

        ReflectFile bookFile = new ReflectFile(settingFilePath);
        // The parent of the resolved path is deleted recursively, which removes the enclosing book
        // folder and everything in it.
        ReflectFile booksDeleteFolder = bookFile.getParentFile();
        FileUtil.deleteRecursively(booksDeleteFolder);

    }

    private String getBookId(View dialogView) {
        // The view is a button inside a list row; its parent row must hold the R.id.ID TextView
        // with the book id.
        View view = (View) dialogView.getParent();
        TextView txtView = (TextView) view.findViewById(R.id.ID);
        return (String) txtView.getText();
    }

    private ProductInfo.ProductType getProductType(View dialogView) {
        View view = (View) dialogView.getParent();
        TextView txtType = (TextView) view.findViewById(R.id.booktype);
        String type = txtType.getText().toString();
        // Maps the row's localized type label back to a product type by exact text match; any
        // label other than subscription or sample counts as a normal book.
        if (type.equals(getString(R.string.booktype_subscription))) {
            return ProductInfo.ProductType.PRODUCT_SUBSCRIPTION_BOOK;
        } else if (type.equals(getString(R.string.booktype_sample))) {
            return ProductInfo.ProductType.PRODUCT_SAMPLE_BOOK;
        }
        return ProductInfo.ProductType.PRODUCT_NORMAL_BOOK;
    }

    private void finishFromView(View view) {
        finish();
    }

    public static void startBookAction(final BookInfoSource book, final BookshelfStore2 bookStore, final Activity activity, String title) {
        ReadOptionDialog.showConfirmDialog(activity, title, book, bookStore);
    }

    private void onBookAction(final BookInfoSource book) {
        // A book not yet available locally needs the network: with a connection the user is asked
        // to confirm before opening, and without one only a toast is shown.
        if (!book.isAvailable(this)) {
            if (NetworkUtils.isNetworkAvailable(this)) {
                NetworkUtils.ActionCallback listener = new NetworkUtils.ActionCallback() {
                    @Override
                    public void onAction() {
                        Notifier.show(DownloadStatusActivity.this,
                                DownloadStatusActivity.this.getText(R.string.web2momomessage09013),
                                getClass().getName(),
                                DownloadStatusActivity.this.getText(R.string.web2momomessage09011));
                        BookOpener bookOpener = new BookOpener(DownloadStatusActivity.this);
                        bookOpener.openBookSimple(DownloadStatusActivity.this.bookStore, book, false);
                    }
                };
                NetworkUtils.showConfirmDialog(this, canHandleAction(book), listener);
            } else {
                Toast.makeText(this, R.string.no_network_connection, Toast.LENGTH_SHORT).show();
            }
            return;
        }
        // Samples that are not purchased, or purchased but lacking a DRM unit, get the read-option
        // dialog; a purchased sample with a unit goes through the bookshelf loader.
        if (book.isSample()) {
            String value = getString(R.string.web2momocommon0013);
            if (!book.isPurchased()) {
                startBookAction(book, bookStore, this, value);
            } else if (DrmUnitUtils.unitExists(this, book)) {
                BookshelfLoaderCallbacks.start(getSupportLoaderManager(), this, bookStore, book, value);
            } else {
                startBookAction(book, bookStore, this, value);
            }
        } else if (!book.isNew() && !book.isLocked() && !book.isBookmarked()
                && NetworkUtils.isNetworkAvailable(getApplicationContext())) {
            BookshelfViewPagerActivity.openBookViewer(book, bookStore, this, null);
        } else if (book.isSelected()) {
            new AlertDialog.Builder(DownloadStatusActivity.this)
                    .setMessage(R.string.book_sync_connection_failed)
                    .setPositiveButton(R.string.alert_dialog_ok, null)
                    .show();
        } else {
            try {
                Notifier.show(DownloadStatusActivity.this,
                        DownloadStatusActivity.this.getText(R.string.web2momomessage09020),
                        getClass().getName(),
                        DownloadStatusActivity.this.getText(R.string.web2momomessage09014));
                // pendingFlag still holds the value from setPendingAction here, because onStart
                // resets it only after onBookAction returns.
                book.startSync(bookStore, DownloadStatusActivity.this, pendingFlag);
            } catch (EpubException e) {
            }
        }
    }

    private void refreshListPreservingPosition() {
        if (listView == null) {
            return;
        }
        // Saves the first visible row and its pixel offset, for example row 5 scrolled up by 20 px
        // gives index 5 and top -20.
        int index = listView.getFirstVisiblePosition();
        int top = 0;
        View firstView = listView.getChildAt(0);
        if (firstView != null) {
            top = listView.getChildAt(0).getTop();
        }

        // Reloads the list without a wait dialog, so background refreshes do not block the screen.
        setLoading(false);

        // Restores the saved scroll, for example setSelectionFromTop(5, -20), so the user keeps
        // their place.
        listView.setSelectionFromTop(index, top);
    }

    // Reloads the download list; shows a wait dialog while loading when enabled
    private void setLoading(boolean enabled) {
        if (enabled) {
            // The dialog is created only once and kept in the shared field.
            if (progressDialog == null) {
                progressDialog = new WaitDialog(this);
                progressDialog.setCancelable(false);
                progressDialog.show();
            }

            // Covers a dialog that exists but was hidden, so it is shown again.
            if (!progressDialog.isShowing()) {
                progressDialog.show();
            }
        }
        downloadManager.load(this, enabled, new EntryCache.ListenerCallback() {
            @Override
            public void onComplete() {
                // The count covers running and queued downloads minus those FinishedItemFilter
                // removes; for example 4 listed with 1 finished shows 3.
                LinkedList<BookEntry> downloadStatusList = BookDownloadManager.getActiveAndQueued();
                downloadStatusList.removeIf(new FinishedItemFilter());
                int downloadCount = downloadStatusList.size();

                findViewById(R.id.downloadcount).setVisibility(View.VISIBLE);
                TextView downloadcount = (TextView) findViewById(R.id.downloadcount);
                downloadcount.setText(getString(R.string.download_count, String.valueOf(downloadCount)));

                adapter.notifyDataSetChanged();
                listView.invalidateViews();
            }

            @Override
            public void onFinish() {
                // Dismisses only a dialog that is showing; clearing the field lets the next
                // setLoading(true) build a fresh one.
                if (progressDialog == null) {
                    return;
                } else if (!progressDialog.isShowing()) {
                    return;
                }

                progressDialog.dismiss();
                progressDialog = null;
            }
        });
    }

    /**
     * Queues a single book action for the next onStart; a second call before then replaces the
     * first.
     */
    public static void setPendingAction(String fileName, boolean force) {
        hasPendingAction = true;
        pendingKey = fileName;
        pendingFlag = force;
    }

    /**
     * Asks the next onStart to redraw the list before it reloads.
     */
    public static void requestRefresh() {
        needsRefresh = true;
    }

    private void showDownloadDialog(String runningDownload, Context context) {
        BookInfoSource bookInfoSource = bookStore.getBook(runningDownload);
        // A selected book gets only an "already finished" message instead of a new fetch.
        if (bookInfoSource.isSelected()) {
            new AlertDialog.Builder(context).setMessage(R.string.download_allready_end).setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            }).setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    // Back returns false so the dialog handles it and closes; every other key is
                    // consumed and does nothing.
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        return false;
                    }
                    return true;
                }
            }).show();
        } else {
            // Fetches the book info, then fills in the book's details from the returned JSON and
            // content.
            ChapterNavigator.fetchPage(runningDownload, context, new DownloadBookTask.DownloadListener() {
                @Override
                public void onDownloaded(JSONObject bookInfo, EpubContent epubContent) {
                    try {
                        BookInfoSource bookInfoSource = bookStore.getBook(runningDownload);
                        bookInfoSource.fetchDetails(null, bookInfo, DownloadStatusActivity.this, epubContent);
                    } catch (EpubException e) {
                        e.printStackTrace();
                        // A detail-parsing error is routed to the same failure dialog as a failed
                        // fetch.
                        onDownloadFailed();
                    }
                }

                @Override
                public void onDownloadFailed() {
                    AlertDialog alertDialog = new AlertDialog.Builder(context).setMessage(context.getString(R.string.book_download_failed)).setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                        }
                    }).create();
                    // Not cancelable, so only the OK button closes the failure message.
                    alertDialog.setCancelable(false);
                    alertDialog.show();
                }
            });
        }
    }

    private void startDownloadAndNotify(BookInfoSource book, ProductInfo.ProductType productType) {
        // The download entry is looked up by the book's version, not by its product id.
        final BookEntry de = BookDownloadManager.getBookDownload(book.getVersion());
        if (de == null) {
            try {
                // With no entry, the book record is refreshed and a sync is started without
                // forcing.
                bookStore.refreshBook(book);
                book.startSync(bookStore, this, false);
            } catch (EpubException e) {
            }
            return;
        }
        // Restarts the download into the same storage type the existing entry uses.
        new BookDownloadTask(this, book.getVersion(), de.getStorageType(),
                new BookDownloadTask.ResultListener() {
                    @Override
                    public void onComplete() {
                    }

                    @Override
                    public void onResult(ApiResultCode code) {
                        // SERVER_MAINTENANCE shows the maintenance message; every other result
                        // code shows the generic one.
                        int maintenance = ApiResultCode.SERVER_MAINTENANCE == code ? R.string.webcommon0204 : R.string.webcommon0205;
                        Toast.makeText(DownloadStatusActivity.this, maintenance, Toast.LENGTH_SHORT).show();
                    }
                }).executeOnThreadPool(new Void[0]);
    }

    @Override
    public void onDownloadAddList(String downloadInfo) {

    }

    @Override
    public void onDownloadStart(String downloadInfo) {
        refreshListPreservingPosition();
    }

    @Override
    public void onDownloadFailedForMaintenance(String downloadInfo, BookEntry entry) {
        super.onDownloadFailedForMaintenance(downloadInfo, entry);
        refreshListPreservingPosition();
    }

    @Override
    public void onDownloadFailed(String downloadInfo, BookEntry entry) {
        super.onDownloadFailed(downloadInfo, entry);
        // With no entry, or any error other than NOT_FOUND, the cached row stays and only the list
        // is redrawn.
        if (entry == null) {
            refreshListPreservingPosition();
            return;
        }
        DownloadError downloadError = entry.getFileFormat();
        if (downloadError != DownloadError.NOT_FOUND) {
            refreshListPreservingPosition();
            return;
        }
        // A NOT_FOUND failure drops the entry from the cache, since the book cannot be downloaded.
        downloadManager.removeItem(entry);
        refreshListPreservingPosition();
    }

    @Override
    public void onDownloadCancel(String downloadInfo) {
        super.onDownloadCancel(downloadInfo);
    }

    @Override
    public void onDownloadCancelComplete(String downloadInfo, BookEntry entry) {
        super.onDownloadCancelComplete(downloadInfo, entry);
        // The cached entry is matched by the broadcast name, and is removed only when it exists
        // and agrees with the callback's entry in both product id and product type.
        BookEntry e = downloadManager.findByName(downloadInfo);
        if (entry == null) {
            refreshListPreservingPosition();
            return;
        } else if (e == null) {
            refreshListPreservingPosition();
            return;
        } else if (!e.getProductId().equals(entry.getProductId())) {
            refreshListPreservingPosition();
            return;
        } else if (e.getProductType() != entry.getProductType()) {
            refreshListPreservingPosition();
            return;
        }

        downloadManager.remove(e);
        refreshListPreservingPosition();
    }

    @Override
    public void onDownloadComplete(String downloadInfo, BookEntry entry) {
        super.onDownloadComplete(downloadInfo, entry);
        refreshListPreservingPosition();
    }

    @Override
    public void onDownloadCompleteViewReservation(BookInfoSource book) {
        refreshListPreservingPosition();
        super.onDownloadCompleteViewReservation(book);
    }

    public void onCancelAllButton(View view) {
        // removeFiltered hands back the entries it removed, and each one's files are deleted; only
        // high-speed entries actually have files removed.
        Iterator iterator = downloadManager.removeFiltered().iterator();
        while (iterator.hasNext()) {
            deleteBookFiles((BookEntry) iterator.next());
        }
        // The pending queue is cleared too, so nothing queued starts after the cancel-all.
        BookDownloadManager.clearPendingQueue();
        refreshListPreservingPosition();
        if (adapter == null) {
            return;
        } else if (adapter != null) {
            adapter.notifyDataSetChanged();
            return;
        }
    }

    public void onCancelButton(View view) {
        final String bookId = getBookId(view);
        final ProductInfo.ProductType type = getProductType(view);
        // A running download goes through confirmation dialogs; an entry that is only queued is
        // cancelled in the background without asking.
        if (BookDownloadManager.isActive(bookId)) {
            BookInfoSource bookSource = bookStore.getBook(bookId);
            if (bookSource instanceof BookRecord) {
                BookRecord book = ((BookRecord) bookSource);
                // A running book that can already be opened, while progressive start is on, may be
                // cancelled or left to continue downloading.
                if (book.isReadyToOpen(DownloadStatusActivity.this)) {
                    if (AppPreferences.isProgressiveStartState(DownloadStatusActivity.this)) {
                        final BookInfoSource finalBook = bookSource;
                        CancelDownloadDialog.show(DownloadStatusActivity.this, new CancelDownloadDialog.Listener() {
                            @Override
                            public void onCancel() {
                                BookDownloadManager.cancelWithListener(bookId, type, DownloadStatusActivity.this);
                            }

                            @Override
                            public void onContinue() {
                                startDownloadAndNotify(finalBook, type);
                            }
                        });
                        return;
                    }

                }
            }
            // A book that is not locked but is hidden is treated as a login error and gets its own
            // cancel-or-continue dialog.
            boolean loginError = (!bookSource.isLocked() && bookSource.isHidden());
            if (loginError) {
                if (AppPreferences.isProgressiveStartState(DownloadStatusActivity.this)) {
                    CancelDownloadDialog.show(DownloadStatusActivity.this, new CancelDownloadDialog.Listener() {
                        @Override
                        public void onCancel() {
                            BookDownloadManager.cancelWithListener(bookId, type, DownloadStatusActivity.this);
                            refreshListPreservingPosition();
                            if (adapter == null) {
                                return;
                            }
                            adapter.notifyDataSetChanged();
                        }

                        @Override
                        public void onContinue() {
                            // Continuing re-fetches the book info through showDownloadDialog.
                            showDownloadDialog(bookId, DownloadStatusActivity.this);
                        }
                    });
                    return;
                }
            }

            // Every other running download gets a plain yes/no cancel confirmation.
            DialogUtils.showPositiveNegative(DownloadStatusActivity.this, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    BookDownloadManager.cancelWithListener(bookId, type, DownloadStatusActivity.this);
                    refreshListPreservingPosition();
                    if (adapter == null) {
                        return;
                    }
                    adapter.notifyDataSetChanged();
                }
            });
        } else {
            new AsyncTaskWrapper<Void, Void, BookEntry>() {
                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                    // A wait dialog already up, for example from list loading, is reused rather
                    // than stacked.
                    if (progressDialog != null) {
                        return;
                    } else if (progressDialog == null) {
                        progressDialog = new WaitDialog(DownloadStatusActivity.this);
                        progressDialog.setCancelable(false);
                        progressDialog.show();
                    }
                }

                @Override
                protected BookEntry doInBackground(Void... voids) {
                    if (bookId == null) {
                        return null;
                    }
                    // The cancel is sent only when the cache holds an entry for this id with the
                    // same product type as the row; otherwise nothing is cancelled.
                    BookEntry entry = downloadManager.findByName(bookId);
                    if (entry == null) {
                        return null;
                    } else if (type != entry.getProductType()) {
                        return null;
                    }
                    BookDownloadManager.cancelWithListener(bookId, type, DownloadStatusActivity.this);

                    return entry;
                }

                @Override
                protected void onPostExecute(BookEntry entry) {
                    super.onPostExecute(entry);
                    // Without an adapter or a cancelled entry the cache is left as is, but the
                    // wait dialog is still dismissed.
                    if (adapter == null) {

                    } else if (entry == null) {

                    } else if (entry != null) {
                        downloadManager.remove(entry);
                        adapter.notifyDataSetChanged();
                    }

                    if (progressDialog == null) {
                        return;
                    } else if (!progressDialog.isShowing()) {
                        return;
                    }
                    progressDialog.dismiss();
                    progressDialog = null;
                }
            }.executeOnThreadPool(new Void[0]);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The pending action runs before the reload at the end of onStart, and is then reset so it
        // runs only once.
        if (hasPendingAction) {
            BookInfoSource book = bookStore.getBook(pendingKey);
            onBookAction(book);
            hasPendingAction = false;
            pendingKey = "";
            pendingFlag = false;
        }
        if (needsRefresh) {
            // A redraw is requested by another screen; without an adapter the flag is simply
            // cleared.
            if (adapter == null) {
                needsRefresh = false;
            } else if (adapter != null) {
                adapter.notifyDataSetChanged();
                listView.invalidateViews();
                needsRefresh = false;
            }
        }
        // Every start reloads the download list behind a blocking wait dialog.
        setLoading(true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Stops any load in progress so its callbacks do not touch the list while the screen is
        // stopped.
        downloadManager.cancelLoad();
    }

    @Override
    protected void onResume() {
        super.onResume();
        IntentFilter filter = new IntentFilter(DownloadActionReceiver.ACTION_GALNOREX);
        // Registered with RECEIVER_NOT_EXPORTED, so only broadcasts from this app reach the
        // screen, and only while it is resumed.
        this.registerReceiver(bookStatusReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Unregistered in onPause to pair with the registration in onResume.
        unregisterReceiver(bookStatusReceiver);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Leaving with back tells the my-book list to refresh, then back is handled normally.
            MyBookListActivity.markRefreshNeeded();
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Static entry point that lets a layout handler close the given activity.
     */
    public static void onBackClick(DownloadStatusActivity activity, View view) {
        activity.finishFromView(view);
    }
}
