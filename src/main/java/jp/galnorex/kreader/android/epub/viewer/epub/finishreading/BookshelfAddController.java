/*
 * Adds, moves and removes books on bookshelves in the local SQLite database, running database work
 * on the supplied executor and posting each ShelfResult back through a main-looper Handler. Public
 * entry points hand work to runnables on the executor, and the static relay methods let outside
 * code run the private steps on a given controller. When a new shelf must be made first,
 * requestItems stores the books and callback in the pending fields, the make-shelf screen is
 * launched through the launcher registered in the constructor, and handleForwardedResult later
 * consumes and clears those fields. There are two insert paths: one only adds links to the target
 * shelf, the other also deletes each book's links to other shelves; both rewrite the stored
 * book-id lists inside one transaction and then send a shelf-link change log.
 */
package jp.galnorex.kreader.android.epub.viewer.epub.finishreading;

import app.bookshelf.ui.BookInfoSource;
import app.db.BookDatabase;
import app.db.BookshelfDao;
import app.db.BookshelfDao2;
import app.db.DatabaseHelper;
import app.reader.glue.ActivityResultForwarder;
import app.reader.glue.ContextCallbackRunnable;
import app.reader.glue.ErrorRunnable;
import app.reader.glue.IntentRunnable;
import app.reader.glue.ReadingStateRunnable;
import app.reader.glue.LoadItemsRunnable;
import app.reader.glue.RefreshItemsRunnable;
import app.reader.glue.SetupRunnable;
import app.resultcontracts.StartActivityForResult;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.os.Handler;
import android.os.Looper;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

import jp.galnorex.kreader.android.epub.R;
import jp.galnorex.kreader.android.epub.bookshelf.MakeBookshelfActivity;
import jp.galnorex.kreader.android.epub.support.BookshelfSyncController;
import jp.galnorex.kreader.android.epub.support.AppPreferences;
import jp.galnorex.kreader.android.epub.support.ApplicationStatus;
import jp.galnorex.kreader.android.epub.support.EpubTextUtils;
import jp.galnorex.kreader.android.epub.widget.KreaderBaseActivity;

import util001.framework.init.AppStrings;

/**
 * 読了画面から本を本棚へ追加する処理を executor 上で実行し、
 * 結果をメインスレッドで {@link ResultCallback} へ通知するコントローラー。
 */
public class BookshelfAddController {

    /**
     * Counts the link rows for one uuid and shelf id; a count of 0 is what lets a link be
     * inserted, so a book is never linked to the same shelf twice.
     */
    private static final String SQL_BOOK_SHELF_QUERY_SINGLE =
            " SELECT COUNT(1) FROM bookshelf_books WHERE _uuid =  ? AND _id = ? ";
    /**
     * Binds shelf id, uuid and the current time in milliseconds; book type, the quoted flag and
     * display order are fixed literals in the statement.
     */
    private static final String SQL_BOOK_SHELF_INSERT_SINGLE =
            " INSERT INTO bookshelf_books (_id, _uuid, _book_type,_empty_book_flag,_add_book_at, _display_order)  VALUES( ?, ?, 0, '2', ?, 0 );";
    /**
     * Removes every link of the uuid except the one to the given shelf; only the move path uses
     * it, so the book ends up on exactly that shelf.
     */
    private static final String SQL_BOOK_SHELF_DELETE_OTHERS =
            " DELETE FROM bookshelf_books WHERE _uuid = ? AND _id != ? ";
    /**
     * Writes the shelf id onto the books_local row for the uuid; it runs for each book whether or
     * not a new link was inserted.
     */
    private static final String SQL_BOOK_LOCAL_UPDATE_SINGLE =
            " UPDATE books_local SET _bookshelf_id = ?  WHERE _uuid = ? ";

    /* ===== ResultCallback ===== */
    /**
     * 完了通知コールバック。結果は次のいずれか:
     * <ul>
     *   <li>{@link ShelfResult.SuccessResult}: 結果値を data で返す</li>
     *   <li>{@link ShelfResult.ErrorResult}: 例外を exception で返す</li>
     * </ul>
     */
    public interface ResultCallback {
        void onResult(ShelfResult result);
    }

    /**
     * The private constructor means only classes nested in this controller can extend it, so a
     * callback can tell the outcome apart with instanceof.
     */
    public static abstract class ShelfResult {
        private ShelfResult() { }

        public static final class ErrorResult extends ShelfResult {
            public final Exception exception;

            public ErrorResult(Exception exception) {
                this.exception = exception;
            }
        }

        public static final class SuccessResult extends ShelfResult {
            /**
             * null after insert or remove; the shelf map built in loadBookMapAndInsert otherwise.
             */
            public final Object data;

            public SuccessResult(Object data) {
                this.data = data;
            }
        }
    }

    // 本棚作成画面の結果を待っている間の追加対象の本とコールバック
    private List pendingBooks;
    private ResultCallback pendingCallback;
    /**
     * All database work runs on this executor; its threading is chosen by the caller.
     */
    private final Executor executor;
    /**
     * Bound to the main looper, so deliver and launchMakeShelf queue their runnables on the main
     * thread.
     */
    private final Handler mainHandler;
    private final ActivityResultLauncher<Intent> activityLauncher;

    /**
     * registerForActivityResult is called here, so androidx requires the controller to be built
     * before the activity reaches STARTED.
     */
    public BookshelfAddController(KreaderBaseActivity activity, Executor executor) {
        this.executor = executor;
        this.mainHandler = new Handler(Looper.getMainLooper());
        this.activityLauncher = activity.registerForActivityResult(
                new StartActivityForResult(),
                new ActivityResultForwarder(BookshelfAddController.this, activity));
    }

    // =====================================================================
    // 外部から呼ばれる中継メソッド
    // =====================================================================

    public static void invokeCallbackFor(ResultCallback callback, ShelfResult result) {
        invokeCallback(callback, result);
    }

    /**
     * Like the other static relays here, it only forwards its arguments to the private step of the
     * given controller, so other classes can drive those steps.
     */
    public static void loadBookMapAndInsertFor(BookshelfAddController controller, Context context, long shelfId,
                                               String shelfName, List books, ResultCallback callback) {
        controller.loadBookMapAndInsert(context, shelfId, shelfName, books, callback);
    }

    public static void insertIntoShelvesAndDeliverFor(BookshelfAddController controller, Context context,
                                                      List books, long shelfId, ResultCallback callback) {
        controller.insertIntoShelvesAndDeliver(context, books, shelfId, callback);
    }

    public static void launchIntentFor(BookshelfAddController controller, Intent intent) {
        controller.launchIntent(intent);
    }

    public static void insertIntoSingleShelfAndDeliverFor(BookshelfAddController controller, Context context,
                                                          List books, long shelfId, ResultCallback callback) {
        controller.insertIntoSingleShelfAndDeliver(context, books, shelfId, callback);
    }

    public static void launchMakeShelfFor(BookshelfAddController controller, Context context,
                                          ResultCallback callback) {
        controller.launchMakeShelf(context, callback);
    }

    public static void invokeErrorCallbackFor(ResultCallback callback, Exception e) {
        invokeErrorCallback(callback, e);
    }

    public static void handleForwardedResultFor(BookshelfAddController controller, KreaderBaseActivity activity,
                                                ActivityResult result) {
        controller.handleForwardedResult(activity, result);
    }

    // =====================================================================
    // ActivityResult
    // =====================================================================

    private void launchIntent(Intent intent) {
        activityLauncher.launch(intent);
    }

    /**
     * 本棚作成画面の結果を受け取り、保持していた本とコールバックで処理した後、保持分をクリアする。
     * どちらかが保持されていなければ何もしない。
     */
    private void handleForwardedResult(KreaderBaseActivity activity, ActivityResult result) {
        // Both pending fields are cleared on every path, so a result that arrives without a prior
        // requestItems, or a second time, does nothing.
        List books = pendingBooks;
        if (books == null) {
            pendingBooks = null;
            pendingCallback = null;
            return;
        }
        ResultCallback callback = pendingCallback;
        if (callback == null) {
            pendingBooks = null;
            pendingCallback = null;
            return;
        }
        // The books and callback are passed as arguments, so clearing the fields right after only
        // queues work and does not affect it.
        handleActivityResult(result, activity, books, callback);
        pendingBooks = null;
        pendingCallback = null;
    }

    /**
     * RESULT_OK で作成された本棚のIDと名前が返っていれば、その本棚へ本を追加する。
     * それ以外はエラーとして通知する。
     */
    private void handleActivityResult(ActivityResult result, Context context, List books, ResultCallback callback) {
        // RESULT_OK with both extras goes on to the insert; RESULT_OK with no data or a missing
        // extra reports Cancelled; any other code, including RESULT_CANCELED, reports Timeout.
        int resultCode = result.getResultCode();
        switch (resultCode) {
        case android.app.Activity.RESULT_OK:
            Intent data = result.getData();
            if (data != null) {
                // Long.MIN_VALUE marks a missing extra, so any real id, including 0, still counts
                // as present.
                long intent_bookshelf_id = data.getLongExtra("inserted_id", Long.MIN_VALUE);
                String intent_bookshelf_name = data.getStringExtra("inserted_bookshelf_name");

                if (intent_bookshelf_id != Long.MIN_VALUE && intent_bookshelf_name != null) {
                    executor.execute(new ReadingStateRunnable(
                            BookshelfAddController.this, context, intent_bookshelf_id, intent_bookshelf_name, books, callback));
                } else {
                    deliver(new ShelfResult.ErrorResult(new ApiException.Cancelled()), callback);
                }
            } else {
                deliver(new ShelfResult.ErrorResult(new ApiException.Cancelled()), callback);
            }
            break;
        default:
            deliver(new ShelfResult.ErrorResult(new ApiException.Timeout()), callback);
            break;
        }
    }

    // =====================================================================
    // public API
    // =====================================================================

    public void addBooks(final Context context, final List books, final long shelfId,
                         final ResultCallback callback) {
        // The whole add runs inside a RefreshItemsRunnable on the executor; nothing touches the
        // database on the calling thread.
        executor.execute(new RefreshItemsRunnable(BookshelfAddController.this,
                context, books, shelfId, callback));
    }

    /**
     * 追加対象の本とコールバックを保持し、本棚作成画面の起動準備を executor 上で行う。
     * 保持分は本棚作成画面の結果を受け取ったときに使われる。
     */
    public void requestItems(Context context, List books, ResultCallback callback) {
        // The fields are set before the task is queued, so they are in place before any make-shelf
        // result can be forwarded.
        this.pendingCallback = callback;
        this.pendingBooks = books;
        executor.execute(new ContextCallbackRunnable(BookshelfAddController.this,
                context, callback));
    }

    /**
     * Takes the books (by uuid) off the shelf on the executor and delivers SuccessResult(null), or
     * ErrorResult with the exception.
     */
    public void removeFromShelf(final Context context, final List books, final long shelfId,
                                final ResultCallback callback) {
        executor.execute(() -> {
            try {
                // Books are matched by the value from getVersion; an element that is not a
                // BookInfoSource throws ClassCastException, which is reported as ErrorResult.
                List<String> uuids = new ArrayList<>();
                for (Object book : books) {
                    uuids.add(((BookInfoSource) book).getVersion());
                }
                SQLiteDatabase db = DatabaseHelper.getInstance(context).getWritableDatabase();
                BookshelfDao2 daoBookshelf2 = new BookshelfDao2(db);
                daoBookshelf2.removeBooksFromShelf(uuids, shelfId);
                // The shelf's stored id list is rebuilt after removal so it no longer lists the
                // removed books.
                resetBookidsList(shelfId, daoBookshelf2, new BookDatabase(db));
                deliver(new ShelfResult.SuccessResult(null), callback);
            } catch (Exception e) {
                deliver(new ShelfResult.ErrorResult(e), callback);
            }
        });
    }

    public void insert(final Context context, final List books, final long shelfId,
                       final ResultCallback callback) {
        executor.execute(new LoadItemsRunnable(BookshelfAddController.this,
                context, books, shelfId, callback));
    }

    // =====================================================================
    // 内部処理
    // =====================================================================

    private static void invokeCallback(ResultCallback callback, ShelfResult result) {
        // Calls the callback on the current thread at once, unlike deliver, which posts to the
        // main thread.
        callback.onResult(result);
    }

    private static void invokeErrorCallback(ResultCallback callback, Exception e) {
        callback.onResult(new ShelfResult.ErrorResult(e));
    }

    /**
     * The intent is built on the calling thread, which reads the database, and only the launch is
     * posted to the main thread.
     */
    private void launchMakeShelf(final Context context, final ResultCallback callback) {
        try {
            Intent intent = buildMakeShelfIntent(context);
            mainHandler.post(new IntentRunnable(BookshelfAddController.this, intent));
        } catch (final Exception e) {
            // Pending fields are cleared before the error is posted, so no later forwarded result
            // can reuse books of a failed request.
            pendingCallback = null;
            pendingBooks = null;
            mainHandler.post(new ErrorRunnable(callback, e));
        }
    }

    /**
     * 本棚作成画面の起動 Intent を組み立てる。本棚数が上限に達していれば例外を投げる。
     */
    private Intent buildMakeShelfIntent(Context context) throws ApiException.ServerError {
        // Throws ServerError when the stored count has reached the limit read from a string
        // resource; for example, a limit of 10 with 10 shelves throws ServerError(10, 10). A
        // non-numeric resource throws NumberFormatException, which launchMakeShelf also reports as
        // an error.
        String shelf_max_count_str = null;
        String default_bookshelf_name_fmt_str = null;
        int shelf_max_count = 0;
        int default_bookshelf_name_fmt_max = 0;
        int shelf_count = 0;
        int add_shlef_order = 0;

        SQLiteDatabase db = DatabaseHelper.getInstance(context).getWritableDatabase();
        BookshelfDao2 daoBookshelf = new BookshelfDao2(db);
        shelf_max_count_str = context.getString(R.string.book_shelf_max);
        shelf_max_count = Integer.parseInt(shelf_max_count_str);
        shelf_count = daoBookshelf.countShelves();
        if (shelf_max_count <= shelf_count) {
            throw new ApiException.ServerError(shelf_max_count, shelf_count);
        }

        Intent intent = new Intent();
        intent.setClass(context, MakeBookshelfActivity.class);
        // The default name uses all loaded shelves plus one, so with 3 shelves the format argument
        // is "4"; this count is separate from the countShelves value used for the limit.
        int shelf_count_total = daoBookshelf.loadAllShelves().length;
        default_bookshelf_name_fmt_str = context.getString(R.string.default_bookshelf_name_len);
        default_bookshelf_name_fmt_max = Integer.parseInt(default_bookshelf_name_fmt_str);
        String bwmj = context.getString(R.string.default_bookshelf_name, (String.valueOf(shelf_count_total+1)));
        String default_bookshelf_name = null;
        // 既定の本棚名は上限文字数で切り詰める
        if (default_bookshelf_name_fmt_max > bwmj.length()) {
            default_bookshelf_name = bwmj;
        } else {
            default_bookshelf_name = bwmj.substring(0, default_bookshelf_name_fmt_max);
        }
        intent.putExtra("default_bookshelf_name", default_bookshelf_name);

        // Places the new shelf after all others: a current maximum display order of 7 gives 8.
        add_shlef_order = daoBookshelf.maxDisplayOrder()+1;
        intent.putExtra("display_order", add_shlef_order);
        intent.putExtra("default_bookshelf_skin_id", AppStrings.DEFAULT_SKIN_ID);
        intent.putExtra("is_add_books_after", true);
        return intent;
    }

    private void insertIntoShelvesAndDeliver(Context context, List books, long shelfId, ResultCallback callback) {
        try {
            // insertIntoShelves already turns its own failures into ErrorResult; the catch here
            // covers anything thrown outside it.
            deliver(insertIntoShelves(context, books, shelfId), callback);
        } catch (Exception e) {
            deliver(new ShelfResult.ErrorResult(e), callback);
        }
    }

    private void insertIntoSingleShelfAndDeliver(Context context, List books, long shelfId, ResultCallback callback) {
        try {
            deliver(insertIntoSingleShelf(context, books, shelfId), callback);
        } catch (Exception e) {
            deliver(new ShelfResult.ErrorResult(e), callback);
        }
    }

    private void loadBookMapAndInsert(Context context, long shelfId, String shelfName,
                                      List books, ResultCallback callback) {
        try {
            // The map is built before the books are inserted, and on success it is what the
            // callback receives as data.
            Map bookMap = ShelfBookMapBuilder.buildShelfMap(context, shelfId, shelfName);
            // The preference picks the path: true moves the books off their other shelves, false
            // only adds links to this shelf.
            boolean adapter_on_holder_flag = AppPreferences.isBookListAddDialogType(context);
            ShelfResult insertResult;
            if (adapter_on_holder_flag) {
                insertResult = insertIntoShelves(context, books, shelfId);
            } else {
                insertResult = insertIntoSingleShelf(context, books, shelfId);
            }
            // An insert failure is delivered alone, and the map is dropped.
            if (insertResult instanceof ShelfResult.ErrorResult) {
                deliver(insertResult, callback);
                return;
            }
            deliver(new ShelfResult.SuccessResult(bookMap), callback);
        } catch (Exception e) {
            deliver(new ShelfResult.ErrorResult(e), callback);
        }
    }

    /**
     * 本を指定の本棚へ追加する（他の本棚との紐付けはそのまま）。
     */
    private ShelfResult insertIntoSingleShelf(Context context, List books, long shelfId) {
        // Every link insert, the last-add stamp and the id-list rebuild share one transaction; if
        // any step throws, endTransaction runs without setTransactionSuccessful and all of them
        // roll back.
        try {
            SQLiteDatabase db = DatabaseHelper.getInstance(context).getWritableDatabase();
            BookshelfDao2 daoBookshelf2 = new BookshelfDao2(db);
            BookDatabase daoBook = new BookDatabase(db);
            try {
                db.beginTransaction();
                boolean updateFlg = false;
                // The three statements are compiled once and rebound for each book, and
                // try-with-resources closes them before the stamp and rebuild run.
                try (SQLiteStatement qSql = db.compileStatement(SQL_BOOK_SHELF_QUERY_SINGLE);
                     SQLiteStatement insSql = db.compileStatement(SQL_BOOK_SHELF_INSERT_SINGLE);
                     SQLiteStatement updBookidSql = db.compileStatement(SQL_BOOK_LOCAL_UPDATE_SINGLE)) {
                    for (Object book : books) {
                        // The flag turns true if at least one new link was made; a uuid that
                        // appears twice in the list is linked once, because the second query sees
                        // the row the first insert made.
                        boolean insRet = insertBookLink((BookInfoSource) book, shelfId, qSql, insSql, updBookidSql);
                        if (insRet) {
                            updateFlg = true;
                        }
                    }
                }

                if (updateFlg) {
                    daoBookshelf2.touchLastAddBookAt(shelfId);
                }
                // The id list is rebuilt even when no link was new, so the stored list always
                // matches the shelf's current order.
                resetBookidsList(shelfId, daoBookshelf2, daoBook);
                db.setTransactionSuccessful();
            } catch (Throwable e) {
                db.endTransaction();
                throw e;
            }
            db.endTransaction();
            // Only an Activity context gives access to the application to mark it dirty; other
            // contexts skip that step.
            if (context instanceof Activity) {
                ((ApplicationStatus) ((Activity) context).getApplication()).markDirty();
            }
            // The change log is sent only after the commit, so a rolled-back insert never sends
            // it.
            logLinkedShelves(context, shelfId);
            return new ShelfResult.SuccessResult(null);
        } catch (Exception e) {
            return new ShelfResult.ErrorResult(e);
        }
    }

    /**
     * 本棚の本一覧を表示順で取得し直し、本棚の本ID一覧を更新する。
     */
    private void resetBookidsList(long shelfId, BookshelfDao2 daoBookshelf2, BookDatabase daoBook) {
        // Reads the shelf's sort settings, lists its books in that order, joins their getVersion
        // values with LIST_SEPARATOR and stores the string under the shelf id; for books A, B and
        // C the stored value is A, B and C joined by that separator.
        BookshelfDao2.ShelfOrder shelfOrderInfo = daoBookshelf2.getOrderPair(shelfId);
        List<BookInfoSource> maxBookList = daoBook.listBooksOnShelf(
                shelfId,
                shelfOrderInfo.getOrder(),
                shelfOrderInfo.getOrderPrev(),
                false);
        List<String> bookids_list_tmp = new ArrayList<String>();
        for (BookInfoSource maxbook : maxBookList) {
            bookids_list_tmp.add(maxbook.getVersion());
        }
        String bookids_list_tmp_str = EpubTextUtils.joinStrings(bookids_list_tmp.toArray(new String[0]), AppStrings.LIST_SEPARATOR);
        daoBookshelf2.updateBookIds(String.valueOf(shelfId), bookids_list_tmp_str);
    }

    /**
     * 本を本棚へ紐付ける。未登録なら登録して true を返す。
     */
    private boolean insertBookLink(BookInfoSource book, long shelfId, SQLiteStatement qSql, SQLiteStatement insSql,
                                   SQLiteStatement updBookidSql) {
        // Each call rebinds every parameter index, overwriting the previous book's values on the
        // reused statements.
        String uuid = book.getVersion();
        qSql.bindString(1, uuid);
        qSql.bindLong(2, shelfId);
        long cnt = qSql.simpleQueryForLong();
        boolean inserted;
        // For uuid "u1" on shelf 7, a count of 0 inserts (7, "u1", now) and returns true; a count
        // of 1 inserts nothing and returns false, but the books_local update still runs.
        if (cnt == 0) {
            insSql.bindLong(1, shelfId);
            insSql.bindString(2, uuid);
            insSql.bindLong(3, System.currentTimeMillis());
            insSql.executeInsert();
            inserted = true;
        } else {
            inserted = false;
        }
        updBookidSql.bindLong(1, shelfId);
        updBookidSql.bindString(2, uuid);
        updBookidSql.executeUpdateDelete();
        return inserted;
    }

    /**
     * 本を本棚へ紐付け、他の本棚との紐付けを外す。未登録なら登録して true を返す。
     */
    private boolean insertBookIntoShelves(BookInfoSource book, long shelfId, SQLiteStatement qSql, SQLiteStatement insSql,
                                          SQLiteStatement delSql,
                                          SQLiteStatement updBookidSql) {
        String uuid = book.getVersion();
        qSql.bindString(1, uuid);
        qSql.bindLong(2, shelfId);
        long cnt = qSql.simpleQueryForLong();
        boolean inserted;
        if (cnt == 0) {
            insSql.bindLong(1, shelfId);
            insSql.bindString(2, uuid);
            insSql.bindLong(3, System.currentTimeMillis());
            insSql.executeInsert();
            inserted = true;
        } else {
            inserted = false;
        }
        updBookidSql.bindLong(1, shelfId);
        updBookidSql.bindString(2, uuid);
        updBookidSql.executeUpdateDelete();
        // The delete runs after the insert and skips the target shelf, so the link just made
        // survives while links to all other shelves go.
        delSql.bindString(1, uuid);
        delSql.bindLong(2, shelfId);
        delSql.executeUpdateDelete();
        return inserted;
    }

    /**
     * 本を指定の本棚へ移す。元の本棚の本ID一覧も更新する。
     */
    private ShelfResult insertIntoShelves(Context context, List books, long shelfId) {
        // Moves the books: the same transaction adds the target links, deletes the old ones and
        // rebuilds the id lists of the target and every former shelf.
        try {
            SQLiteDatabase db = DatabaseHelper.getInstance(context).getWritableDatabase();
            BookshelfDao daoBookshelf = new BookshelfDao(db);
            BookshelfDao2 daoBookshelf2 = new BookshelfDao2(db);
            BookDatabase daoBook = new BookDatabase(db);

            // 本が現在属している本棚のID
            List<Long> formerShelfIdList = daoBookshelf.findBookIdsByUuids(books);
            try {
                db.beginTransaction();
                boolean updateFlg = false;
                try (SQLiteStatement qSql = db.compileStatement(SQL_BOOK_SHELF_QUERY_SINGLE);
                     SQLiteStatement insSql = db.compileStatement(SQL_BOOK_SHELF_INSERT_SINGLE);
                     SQLiteStatement delSql = db.compileStatement(SQL_BOOK_SHELF_DELETE_OTHERS);
                     SQLiteStatement updBookidSql = db.compileStatement(SQL_BOOK_LOCAL_UPDATE_SINGLE)) {
                    for (Object book : books) {
                        boolean insRet = insertBookIntoShelves((BookInfoSource) book, shelfId, qSql, insSql,
                                delSql,
                                updBookidSql);
                        if (insRet) {
                            updateFlg = true;
                        }
                    }
                }

                if (updateFlg) {
                    daoBookshelf2.touchLastAddBookAt(shelfId);
                }
                resetBookidsList(shelfId, daoBookshelf2, daoBook);
                // Each former shelf's list is rebuilt so it drops the moved books; if the target
                // was among them, it is simply rebuilt again.
                for (Long formerShelfId : formerShelfIdList) {
                    resetBookidsList(formerShelfId, daoBookshelf2, daoBook);
                }
                db.setTransactionSuccessful();
            } catch (Throwable e) {
                db.endTransaction();
                throw e;
            }
            db.endTransaction();
            if (context instanceof Activity) {
                ((ApplicationStatus) ((Activity) context).getApplication()).markDirty();
            }
            // The log array holds the former shelf ids and then the target: former [3, 5] and
            // target 7 give [3, 5, 7], length size plus one.
            int size = formerShelfIdList.size();
            long[] shelfIds = new long[size + 1];
            for (int i = 0; i < formerShelfIdList.size(); i++) {
                shelfIds[i] = formerShelfIdList.get(i);
            }
            shelfIds[size] = shelfId;
            logLinkedShelves(context, shelfIds);
            return new ShelfResult.SuccessResult(null);
        } catch (Exception e) {
            return new ShelfResult.ErrorResult(e);
        }
    }

    private void logLinkedShelves(Context context, long... shelfIds) {
        // Converts the ids to decimal strings in their given order for joining.
        String[] shelfIdStrings = new String[shelfIds.length];
        for (int i = 0; i < shelfIds.length; i++) {
            shelfIdStrings[i] = String.valueOf(shelfIds[i]);
        }
        logLinkedShelfIds(context, shelfIdStrings);
    }

    // 本棚への紐付けを操作ログとして送る
    private void logLinkedShelfIds(Context context, String[] shelfIds) {
        // The same joined ids go into both the before and after entries under the SHELF_ID key.
        String joinedIds = EpubTextUtils.joinStrings(shelfIds, AppStrings.LIST_SEPARATOR);
        BookshelfSyncController.ShelfChangeLog params = new BookshelfSyncController.ShelfChangeLog();
        BookshelfSyncController.ShelfKey key = BookshelfSyncController.ShelfKey.SHELF_ID;
        params.before.put(key, joinedIds);
        params.after.put(key, joinedIds);
        new BookshelfSyncController(context, BookshelfSyncController.BookshelfScreen.BOOK_LIST, BookshelfSyncController.BookshelfAction.BOOK_LINK_BOOKSHELF, null, params).syncShelf();
    }

    private void deliver(ShelfResult result, ResultCallback callback) {
        // Results are never passed to the callback directly here; they are always posted to the
        // main thread through a SetupRunnable.
        mainHandler.post(new SetupRunnable(callback, result));
    }
}
