/*
 * Drives a screen that lists the user's books: it picks which book array to show for a sort order,
 * opens, reserves or re-checks a selected book, and runs login and sync work before refreshing the
 * list. Several flows share one shape: they first ask the application's sync manager whether a
 * sync is pending. If none is, they run bookDownloadTask straight away. If one is, they register a
 * LastReadingPointUpdateTask and pass it a callback object that holds this activity. The static
 * on* methods take the activity as an argument and forward to private methods. The static fields
 * pendingBookUuids and reloadRequested are shared by every instance, so they can be set before any
 * instance is reached.
 */
package jp.galnorex.kreader.android.epub.books.mybook;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import androidx.loader.app.LoaderManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.bookshelf.ui.BookInfoSource;
import jp.galnorex.kreader.android.epub.auth.AdditionalLoginActivity;
import jp.galnorex.kreader.android.epub.auth.LoginLauncher;
import jp.galnorex.kreader.android.epub.books.BookListVersionUpTask;
import jp.galnorex.kreader.android.epub.bookshelf.ShelfPlacement;
import jp.galnorex.kreader.android.epub.support.AppPreferences;
import jp.galnorex.kreader.android.epub.support.ApplicationStatus;
import jp.galnorex.kreader.android.epub.support.AsyncTaskWrapper;
import jp.galnorex.kreader.android.epub.support.BookOpenViewerState;
import jp.galnorex.kreader.android.epub.support.EpubDownloadHelper;
import jp.galnorex.kreader.android.epub.support.LoginState;
import jp.galnorex.kreader.android.epub.support.NetworkUtils;
import jp.galnorex.kreader.android.epub.support.StatusCodes;
import jp.galnorex.kreader.android.epub.viewer.epub.finishreading.FinishReadingActivity;
import jp.galnorex.kreader.android.epub.widget.BookListDialog;
import jp.galnorex.kreader.android.epub.widget.KreaderBaseActivity;
import jp.galnorex.kreader.android.epub.widget.Notifier;
import app.sync.AppStartupController;
import app.sync.CheckExpiryTask;
import app.sync.LastReadingPointUpdateTask;
import app.sync.LoginCheckTask;

public class MyBookListActivity extends BaseActivity
        implements LoaderManager.LoaderCallbacks {
    // UUIDs of books to be reloaded from the repository by restorePendingBooks()
    public static ArrayList pendingBookUuids;
    static boolean initialized;
    static boolean reloadRequested;
    /**
     * Holds the ReservationInfo built in startReservation for the book chosen last. It is replaced
     * on every confirmed reservation.
     */
    ReservationInfo adapter2;
    /**
     * May be null; most flows check for that before calling execute on it.
     */
    LoginCheckTask bookDownloadTask;
    public BookInfoSource currentBook;
    /**
     * Passed as the Context or owner to startup, sync, expiry and dialog helpers instead of this.
     */
    MyBookListActivity hostActivity;
    private ShelfPlacement bookshelf;
    /**
     * Set to true just before checkAndOpenBook in findBookById.
     */
    private boolean busy = false;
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
        boolean syncRequired = ((ApplicationStatus) this.getApplicationContext()).getSyncManager().hasPendingSync();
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
        LastReadingPointUpdateTask.register(activity, this.bookRepository, AppPreferences.getAccountId(activity),
                new StartBookSyncCallback(this));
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
     * Chooses sourceBooks in stages. defaultBooks is the baseline and ORDER_BY_BOOKSHELF swaps in
     * groupedBooks. ORDER_BY_SERIES has an effect only while series mode is also enabled in
     * preferences. Each later assignment overrides the earlier ones, so if the GalnoRex-only and
     * Nico-only checks were both true, the Nico list would be the one kept.
     */
    private void applySortOrder(BaseActivity.SortOrder sortOrder) {
        this.sourceBooks = this.defaultBooks;
        if (BaseActivity.SortOrder.ORDER_BY_BOOKSHELF == sortOrder) {
            this.sourceBooks = this.groupedBooks;
        }
        if (BaseActivity.SortOrder.ORDER_BY_SERIES == sortOrder && AppPreferences.isSeriesMode(this)) {
            if (LoginState.hasMultipleLogins(this)) {
                // The inner assignment first stores the ungrouped repository list in groupedBooks;
                // the outer one then overwrites it with the grouped result.
                this.groupedBooks = groupBooks(this.groupedBooks = this.bookRepository.getBooks(), true);
            }
            this.sourceBooks = this.groupedBooks;
            if (LoginState.isGalnoRexLoginOnly(this)) {
                this.sourceBooks = groupBooks(this.sourceBooks = this.bookRepository.getBooksFor(null,
                        AppPreferences.LoginType.BW_LOGIN_ONLY), true);
            }
            if (LoginState.isNicoLoginOnly(this)) {
                this.sourceBooks = groupBooks(this.sourceBooks = this.bookRepository.getBooksFor(null,
                        AppPreferences.LoginType.NICO_LOGIN_ONLY), true);
            }
        }
        // displayedBooks is rebuilt from toBookArray; the check below only replaces a non-null,
        // zero-length result, while a null result stays null.
        this.displayedBooks = toBookArray();
        // An empty (but not missing) list falls back to the sorted source list
        if (!isSearching() && !isFiltering()) {
            BookInfoSource[] books = this.displayedBooks;
            if (books != null && books.length == 0) {
                this.displayedBooks = this.sourceBooks;
            }
        }
        // Showing the books is posted through runOnUiThread, so this method may be called from a
        // background thread.
        runOnUiThread(new ShowBooksRunnable(this));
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
        boolean choiceEnabled = EpubDownloadHelper.isChoiceDialogEnabled(this);
        if (!choiceEnabled) {
            boolean confirmDownload = AppPreferences.shouldConfirmDownload(this);
            if (!confirmDownload) {
                openBook(book);
                return;
            }
            EpubDownloadHelper.confirmDownload(this, book, this.bookRepository);
            return;
        }
        boolean finishReadingOpen = FinishReadingActivity.isOpen();
        if (!finishReadingOpen) {
            View view = EpubDownloadHelper.createChoiceView(this);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setView(view);
            builder.setPositiveButton(2131756185, null);
            builder.setNegativeButton(2131755423, null);
            final AlertDialog dialog = builder.create();
            dialog.show();
            // -1 is DialogInterface.BUTTON_POSITIVE. Setting the listener on the button after
            // show() replaces the builder's default handler, so the dialog is not dismissed
            // automatically by the tap.
            dialog.getButton(-1)
                    .setOnClickListener(new EpubDownloadHelper.DownloadClickListener(this, dialog, book, this.bookRepository) {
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
     * RefreshAfterLoginCallback.
     */
    private void refreshAfterLogin(final Toast toast) {
        if (toast != null) {
            this.setToast(toast);
        }
        boolean syncRequired = ((ApplicationStatus) this.getApplicationContext()).getSyncManager().hasPendingSync();
        if (!syncRequired) {
            KreaderBaseActivity.refreshPending = false;
            loadBookList();
            AsyncTaskWrapper wrapper = this.bookDownloadTask;
            if (wrapper != null) {
                wrapper.execute(new Void[0]);
            }
            return;
        }
        MyBookListActivity activity = this.hostActivity;
        LastReadingPointUpdateTask.register(activity, this.bookRepository, AppPreferences.getAccountId(activity),
                new RefreshAfterLoginCallback(this));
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
            BookInfoSource stored = this.bookRepository.findBook(uuid);
            if (stored != null) {
                BookInfoSource entry = findEntry(uuid);
                if (entry != null) {
                    this.bookRepository.updateBook(entry);
                    replaceBookEntry(entry);
                }
            }
        }
        this.adapter.refresh();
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
        boolean syncRequired = ((ApplicationStatus) this.getApplicationContext()).getSyncManager().hasPendingSync();
        if (!syncRequired) {
            AsyncTaskWrapper wrapper = this.bookDownloadTask;
            if (wrapper != null) {
                wrapper.execute(new Void[0]);
            }
            return;
        }
        MyBookListActivity activity = this.hostActivity;
        LastReadingPointUpdateTask.register(activity, this.bookRepository, AppPreferences.getAccountId(activity),
                new ExecuteTaskCallback(this));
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
        new BookListVersionUpTask(this.bookRepository, null, this,
                new BookListVersionUpTask.ResultListener() {
            @Override
            public void onResult(Toast toast) {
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
        boolean syncRequired = ((ApplicationStatus) this.getApplicationContext()).getSyncManager().hasPendingSync();
        if (!syncRequired) {
            this.bookDownloadTask.execute(new Void[0]);
            this.adapter.refresh();
            return;
        }
        MyBookListActivity activity = this.hostActivity;
        LastReadingPointUpdateTask.register(activity, this.bookRepository, AppPreferences.getAccountId(activity),
                new SyncAndRefreshCallback(this));
        this.adapter.refresh();
    }

    public static void onReloadAllClick(MyBookListActivity activity, View view) {
        activity.reloadAll(view);
    }

    /**
     * When logged in, it runs a version-up task with false where resetLoginAndUpdate passes true.
     * The caller's fullSync and reopen choices travel to VersionUpResultListener together with the
     * UUID. When not logged in, only the login launcher starts.
     */
    final void checkLoginAndUpdate(String uuid, boolean fullSync, boolean reopen) {
        boolean loggedIn = LoginState.isLoggedIn(this);
        if (loggedIn) {
            new BookListVersionUpTask(this.bookRepository, null, this, new VersionUpResultListener(this, uuid, reopen),
                    false, fullSync).execute(new Void[0]);
            return;
        }
        LoginLauncher.start(this);
    }

    /**
     * Order matters: the view state and screen state are reset before loadContent, and
     * refreshScreen runs last, against the freshly loaded content.
     */
    private void resetAndLoadContent() {
        resetViewState();
        setScreenState(BaseActivity.STATE_DEFAULT);
        loadContent();
        refreshScreen();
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
                    activity.adapter2 = activity.new ReservationInfo(selected, false);
                    String uuid = book.getUuid();
                    // A book already in the repository is selected on the shelf instead; only
                    // books not in the repository start the reservation.
                    boolean contained = MyBookListActivity.this.bookRepository.containsBook(uuid);
                    if (!contained) {
                        MyBookListActivity.this.adapter2.start();
                        return;
                    }
                    MyBookListActivity.this.selectShelfBook(uuid, null);
                }
            };
            NetworkUtils.showConfirmDialog(this, canHandleAction(book), actionCallback);
            return;
        }
        Toast.makeText(this, 2131755648, 0).show();
    }

    /**
     * Clears search state, filters and the stored search word, and updates the toolbar.
     * ResetRunnable is then posted to run 100 ms later on the handler rather than inline.
     */
    private void handleResetClick(View view) {
        hideKeyboard();
        resetFilters();
        AppPreferences.clearSearchWord(this);
        hideView(this.searchPanel);
        updateToolbar();
        this.handler.postDelayed(new ResetRunnable(this), 100L);
    }

    public static void onApplyShelfResult(MyBookListActivity activity, LoginCheckTask task, Toast toast) {
        activity.applyShelfResult(task, toast);
    }

    /**
     * Returns false only when the UUID is not in the repository. True means the request was
     * handled in some way. Checks run in order: safe-search status, checkBookStatus, then
     * availability. An unavailable book is passed to CheckExpiryTask and is not opened here; only
     * a book passing all three checks marks busy and is opened.
     */
    final boolean findBookById(final String uuid, final boolean resume) {
        final BookInfoSource book = this.bookRepository.findBook(uuid);
        if (book == null) {
            return false;
        }
        if (AppPreferences.isSafeSearchModeState(this.hostActivity) && StatusCodes.isValidCode(book.getStatusCode())) {
            this.showConfirmDialog();
            return true;
        }
        if (!this.checkBookStatus(book)) {
            return true;
        }
        if (!book.isAvailable(this.getApplicationContext())) {
            new CheckExpiryTask(book, this.bookRepository, this.hostActivity,
                    new ExpiryCheckCallback(this, book, uuid, resume, resume)).execute(new Void[0]);
            return true;
        }
        this.busy = true;
        this.checkAndOpenBook(book);
        return true;
    }

    private void showSortDialog(View view) {
        // Shared viewer-open state is cleared before the sort dialog appears.
        BookOpenViewerState.getInstance().clear();
        BookListDialog dialog = new BookListDialog(this.hostActivity, getSelectedSort(), this.sortSettings);
        dialog.setOnSelectedListener(new SortSelectedListener(this));
        dialog.show();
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
     * The parameters match View.OnLayoutChangeListener. Each child of tagSourceLayout is cast to
     * TextView, and the flow layout is rebuilt at the source's measured width. With no children
     * the method returns early and the flow layout keeps its old tags.
     */
    private void onTagLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop,
            int oldRight, int oldBottom) {
        if (this.tagSourceLayout.getChildCount() <= 0) {
            return;
        }
        List list = new ArrayList<>();
        for (int index = 0; index < this.tagSourceLayout.getChildCount(); index++) {
            list.add((TextView) this.tagSourceLayout.getChildAt(index));
        }
        int measuredWidth = this.tagSourceLayout.getMeasuredWidth();
        this.tagFlowLayout.removeAllViewsInLayout();
        this.tagFlowLayout.setTags(list, measuredWidth);
    }

    /**
     * Only sets the shared static flag and touches no instance.
     */
    public static void requestReload() {
        reloadRequested = true;
    }

    public static void onPerformUpdate(MyBookListActivity activity) {
        activity.performUpdate();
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
     * Runs the same four steps in the same order as resetAndLoadContent.
     */
    private void resetAndLoadContentOnReturn() {
        resetViewState();
        setScreenState(BaseActivity.STATE_DEFAULT);
        loadContent();
        refreshScreen();
    }
    // endregion
}
