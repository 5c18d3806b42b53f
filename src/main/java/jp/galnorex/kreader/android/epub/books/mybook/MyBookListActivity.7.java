/*
 * Runs the owned-book list screen. It routes an incoming intent to a local download, a
 * subscription status check or a book-list refresh. It links chosen books to a bookshelf in one
 * database transaction and then starts a shelf sync. It also opens the filter, loading,
 * radio-choice and new-bookshelf flows. Static helpers forward to instance methods so that outside
 * callback classes can reach them, and static fields outlive any single instance. The busy and
 * reservationDownload flags carry state between steps; handleDownloadedBooks acts only while
 * reservationDownload is true and clears it after one pass.
 */
package jp.galnorex.kreader.android.epub.books.mybook;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.sqlite.SQLiteStatement;
import android.os.Handler;
import android.text.InputFilter;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Toast;

import androidx.loader.app.LoaderManager;
import com.google.android.material.appbar.AppBarLayout;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import app.db.BookInfoDao;
import entity.BookEntry2;
import jp.galnorex.kreader.android.epub.auth.AppInitializer;
import jp.galnorex.kreader.android.epub.bookshelf.MakeBookshelfActivity;
import jp.galnorex.kreader.android.epub.books.BookListVersionUpTask;
import jp.galnorex.kreader.android.epub.store.BaseStoreActivity;
import jp.galnorex.kreader.android.epub.support.ApplicationStatus;
import jp.galnorex.kreader.android.epub.support.BlankScreenHelper;
import jp.galnorex.kreader.android.epub.support.BookOpenViewerState;
import jp.galnorex.kreader.android.epub.support.BookshelfSyncController;
import jp.galnorex.kreader.android.epub.support.BuildVariant;
import jp.galnorex.kreader.android.epub.support.EpubTextUtils;
import jp.galnorex.kreader.android.epub.widget.BookFilterDialog;
import jp.galnorex.kreader.android.epub.widget.CustomDialog;
import app.subscription.CourseStatusManager;
import app.subscription.SubscriptionUtil;
import app.sync.LoginCheckTask;

import util001.framework.init.CA;

public class MyBookListActivity extends BookListBase
implements LoaderManager.LoaderCallbacks {
    private static BookTreeNode cachedBookListTree;
    /**
     * Stays null until queueBookUuid first adds a uuid, and is shared by every instance.
     */
    public static ArrayList pendingBookUuids;
    private static boolean initialized2;
    static boolean busy2;
    /**
     * Context for dialogs, the blank-screen helper, login and subscription status requests.
     */
    MyBookListActivity hostActivity;
    /**
     * Set to true once a start-reading request passes its extra check in handleContinueReading.
     */
    private boolean busy = false;
    /**
     * Gates handleDownloadedBooks, which resets it to false on both of its exits.
     */
    private boolean reservationDownload = false;
    /**
     * Created with the no-argument constructor, so it posts to the looper of the thread that built
     * the activity; subscription status results are delivered through it.
     */
    public Handler handler2 = new Handler();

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
        BookEntry2 book = this.itemDao.findByUuid(string);
        if (book == null) {
            if (isSubscription) {
                if (new CourseStatusManager().isAvailable(this)) {
                    // A string containing CA.UUID_CHECK_TOKEN goes whole to
                    // downloadSubscriptionBooks. Any other string first triggers a book-list
                    // version update, and MyBookListFileCallback gets the uuid and the intent to
                    // finish the job.
                    if (string.contains(CA.UUID_CHECK_TOKEN)) {
                        this.downloadSubscriptionBooks(string);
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
            // An unknown book from a non-subscription store goes to downloadBookOrLogin with both
            // flags set.
            this.downloadBookOrLogin(string, true, true);
            return;
        }
        // A known book opened from the subscription store is not downloaded here. The blank screen
        // is lifted and the list is version-updated, with MyBookListTitleCallback taking over
        // afterwards.
        if (isSubscription) {
            BlankScreenHelper.setBlankScreen(this.hostActivity, false);
            MyBookListTitleCallback myBookListTitleCallback2 = new MyBookListTitleCallback(this, book);
            BookListVersionUpTask bookListVersionUpTask = new BookListVersionUpTask(this.itemDao, null, this, myBookListTitleCallback2, false, true);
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
     * already on shelf l2, there are two inserts, three updates and one markBookshelfUpdated call.
     */
    final void addBooksToBookshelf(long l2, List list) {
        try {
            this.database.beginTransaction();
            boolean inserted = false;
            // The three statements are compiled once, reused for each book, and closed by
            // try-with-resources before the commit.
            try (SQLiteStatement countStatement = this.database.compileStatement(" SELECT COUNT(1) FROM bookshelf_books WHERE _uuid =  ? AND _id = ? ");
                 SQLiteStatement insertStatement = this.database.compileStatement(" INSERT INTO bookshelf_books (_id, _uuid, _book_type,_empty_book_flag,_add_book_at, _display_order)  VALUES( ?, ?, 0, '2', ?, 0 );");
                 SQLiteStatement updateStatement = this.database.compileStatement(" UPDATE books_local SET _bookshelf_id = ?  WHERE _uuid = ? ")) {
                Iterator iterator = list.iterator();
                while (iterator.hasNext()) {
                    String string4 = ((BookEntry2) iterator.next()).getUuid();
                    countStatement.bindString(1, string4);
                    countStatement.bindLong(2, l2);
                    // only link the book when it is not on this bookshelf yet
                    if (countStatement.simpleQueryForLong() == 0L) {
                        insertStatement.bindLong(1, l2);
                        insertStatement.bindString(2, string4);
                        insertStatement.bindLong(3, System.currentTimeMillis());
                        insertStatement.executeInsert();
                        inserted = true;
                    }
                    // The update runs even when the link already existed, so books_local always
                    // points at shelf l2 afterwards.
                    updateStatement.bindLong(1, l2);
                    updateStatement.bindString(2, string4);
                    updateStatement.executeUpdateDelete();
                }
            }
            // Shelf update marking happens only when at least one row was inserted, but
            // saveItemOrder runs on every call.
            if (inserted) {
                this.bookDao.markBookshelfUpdated(l2);
            }
            this.saveItemOrder(l2);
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
        before.put(shelfKey, String.valueOf(l2));
        shelfChangeLog.after.put(shelfKey, String.valueOf(l2));
        BookshelfSyncController bookshelfSyncController = new BookshelfSyncController(this, BookshelfSyncController.BookshelfScreen.BOOK_LIST, BookshelfSyncController.BookshelfAction.BOOK_LINK_BOOKSHELF, null, shelfChangeLog);
        bookshelfSyncController.syncShelfAndReload();
    }

    /**
     * Cancels any pending open and then shows the filter dialog over the current list and query.
     */
    private void showBookMenu2(View view) {
        BookOpenViewerState.getInstance().cancelOpen();
        BookFilterDialog bookFilterDialog = new BookFilterDialog(this, this.getFilterSource(), this.bookList, this.currentQuery);
        bookFilterDialog.setFilterCondition(this.filterLayout);
        bookFilterDialog.setFilterListener(new MyBookListMapCallback(this));
        bookFilterDialog.showDialog();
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
        BookEntry2 bookEntry2 = this.itemDao.findByUuid(intent.getStringExtra("ContinuedBookUuid"));
        bl2 = bookEntry2.isSubscription();
        if (!bl2) {
            this.startBookDownload(bookEntry2.getUuid(), true);
            return;
        }
        SubscriptionUtil.requestStatus(this.hostActivity, bookEntry2.getUuid(), this.handler2, new CourseStatusManager.StatusListener() {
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
                    AppInitializer.openLoginActivity(MyBookListActivity.this.hostActivity);
                    return;
                }
                MyBookListActivity.this.refreshData();
            }

            @Override
            public void onStatesUpdated(HashMap hashMap) {
                // The download starts whenever states arrive, without looking at their contents.
                MyBookListActivity.this.startBookDownload(bookEntry2.getUuid(), true);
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
        this.reloadBooks();
    }

    /**
     * The shelf limit is read from a string resource as an int. Example: with a limit of 5 and 5
     * shelves, only the limit message is shown.
     */
    final void showCreateBookshelfDialog(List list) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.hostActivity);
        int n = Integer.parseInt(this.getResources().getString(2131755418));
        int n2 = this.bookDao.getBookshelfCount();
        if (n <= n2) {
            builder.setMessage(this.getString(2131755420, String.valueOf(n)));
            builder.setPositiveButton(2131756185, new ShelfLimitClickListener());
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
        int length = this.bookDao.getBookshelves().length;
        // Example: with 3 shelves and a highest display order of 7, the default name is formatted
        // with "4" and display_order becomes 8.
        int n9 = this.bookDao.getMaxDisplayOrder() + 1;
        editText.setText(this.getString(2131755517, String.valueOf(length + 1)));
        builder.setView(editText);
        builder.setNegativeButton(2131755423, new DialogClickRelay());
        Intent intent = new Intent();
        intent.setClass(this, MakeBookshelfActivity.class);
        // The default name is read right after setText, so the activity receives the generated
        // default.
        intent.putExtra("default_bookshelf_name", editText.getText().toString());
        intent.putExtra("display_order", n9);
        intent.putExtra("default_bookshelf_skin_id", CA.DEFAULT_SHELF_SKIN);
        intent.putExtra("intent_activity_class_name", "MyBookListActivity");
        // Request code 13 identifies this result when it comes back to the activity.
        this.startActivityForResult(intent, 13);
    }

    /**
     * Forwards the book and toast to fetchBookInfo.
     */
    public static void showBookOpenToast(MyBookListActivity myBookListActivity, BookEntry2 bookEntry2, Toast toast) {
        myBookListActivity.fetchBookInfo(bookEntry2, toast);
    }

    private void handleDownloadedBooks(Intent intent) {
        boolean bl3 = this.reservationDownload;
        if (!bl3) {
            return;
        }
        // Uuids are matched in the order of the intent array, taking the first local book with
        // that uuid. Example: extras [a, x, b] with local books a and b give [a, b], and x is
        // skipped.
        BookEntry2[] collection = this.itemDao.getAllBooks();
        String[] stringArray = intent.getStringArrayExtra("downloadBookUuidListId");
        List arrayList = new ArrayList<>();
        for (int i = 0; i < stringArray.length; ++i) {
            String string3 = stringArray[i];
            for (int j = 0; j < collection.length; ++j) {
                BookEntry2 object2 = collection[j];
                if (!string3.equals(object2.getUuid())) continue;
                arrayList.add(object2);
                break;
            }
        }
        int n2 = arrayList.size();
        // When nothing matches, an alert is shown instead of passing an empty list to
        // onBooksSelected.
        if (n2 <= 0) {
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

    final void showRadioChoiceDialog(boolean bl2) {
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
        Button button = alertDialog.getButton(-1);
        button.setTextColor(this.getResources().getColor(2131099949));
        alertDialog.getButton(-2).setTextColor(this.getResources().getColor(2131099949));
        // Setting the positive button's listener after show replaces the default handler, so the
        // dialog stays open. radioClickListener receives the dialog so that it can handle closing.
        button.setOnClickListener(new radioClickListener(this, alertDialog));
    }

    /**
     * Forwards the task and toast to handleTransferResult.
     */
    public static void showBookTransferToast(MyBookListActivity myBookListActivity, LoginCheckTask loginCheckTask, Toast toast) {
        myBookListActivity.handleTransferResult(loginCheckTask, toast);
    }

    /**
     * Switches the list into edit mode.
     */
    private void onClearClicked(View view) {
        this.enterEditMode();
    }
}
