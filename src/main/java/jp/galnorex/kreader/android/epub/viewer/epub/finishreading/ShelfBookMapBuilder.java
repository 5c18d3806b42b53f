/*
 * Reads bookshelf data from the app's SQLite database into string maps and bundles it, with DAOs
 * and the caller's books, into a ShelfAddContext for a result callback. runInBackground hands the
 * work to a one-thread executor, while loadAndPost builds the context on the calling thread and
 * posts a success or an error result to the given handler, so the callback runs on that handler's
 * looper. Each shelf becomes a map keyed by id, name and count, plus cover, skin and background
 * fields when those rows exist. Shelves are listed in the order the saved sort preference selects.
 */
package jp.galnorex.kreader.android.epub.viewer.epub.finishreading;

import app.bookshelf.ui.BookshelfSortOrder;

import app.db.BookDatabase;
import app.db.BookshelfDao;
import app.db.BookshelfDao2;
import app.db.CoverDao;
import app.db.DatabaseHelper;
import app.db.SkinDao2;
import app.db.SkinSettingDao;

import app.reader.glue.LoadListRunnable;
import app.reader.glue.ResultCompleteRunnable;
import app.reader.glue.ResultDispatchRunnable;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import jp.galnorex.kreader.android.epub.support.AppPreferences;

/**
 * Declared abstract and holds only static methods plus a nested holder, so it is used without
 * instances.
 */
public abstract class ShelfBookMapBuilder {

    /**
     * Public entry to loadAndPost; the database reads run on the calling thread, and only the
     * callback is moved to the handler's thread.
     */
    public static void dispatchLoad(Context context, List<?> books, Handler mainHandler, BookshelfAddController.ResultCallback callback) {
        loadAndPost(context, books, mainHandler, callback);
    }

    /**
     * Both public notifiers end in the same onResult call, so the receiver tells success from
     * failure by the result subtype alone.
     */
    public static void notifySuccess(BookshelfAddController.ResultCallback callback, BookshelfAddController.ShelfResult result) {
        invokeSuccess(callback, result);
    }

    public static void notifyFailure(BookshelfAddController.ResultCallback callback, BookshelfAddController.ShelfResult result) {
        invokeFailure(callback, result);
    }

    /**
     * The context must be an AppCompatActivity to supply a fragment manager; any other Context
     * throws ClassCastException, which loadAndPost turns into an ErrorResult.
     */
    private static ShelfAddContext createAddContext(Context context, List<?> books) {
        FragmentManager fragmentManager = ((AppCompatActivity) context).getSupportFragmentManager();
        SQLiteDatabase database = DatabaseHelper.getInstance(context).getWritableDatabase();
        BookDatabase bookDatabase = new BookDatabase(database);
        BookshelfDao bookshelfDao = new BookshelfDao(database);
        BookshelfDao2 shelfDao = new BookshelfDao2(database);
        // Every shelf map is built here eagerly, so all shelves are read from the database before
        // any result is posted.
        List<Map<String, String>> shelves = buildAllShelfMaps(context);
        return new ShelfAddContext(context, fragmentManager, bookDatabase, bookshelfDao, shelfDao, books, shelves);
    }

    public static void runInBackground(Context context, List<?> books, final BookshelfAddController.ResultCallback callback) {
        // A new single-thread executor per call keeps loads from different calls off each other's
        // queue.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        // The handler targets the main looper, so anything posted to it runs on the UI thread.
        final Handler mainHandler = new Handler(Looper.getMainLooper());

        executor.execute(new LoadListRunnable(context, books, mainHandler, callback));
        // Shutting down right after execute still lets the queued task finish, then ends the
        // thread, so no executor outlives its one task.
        executor.shutdown();
    }

    /**
     * Opens its own DAOs for a single shelf; buildAllShelfMaps instead reuses one set across its
     * whole loop.
     */
    public static Map<String, String> buildShelfMap(Context context, long shelfId, String shelfName) {
        SQLiteDatabase database = DatabaseHelper.getInstance(context).getWritableDatabase();
        BookshelfDao2 shelfDao = new BookshelfDao2(database);
        BookDatabase bookDao = new BookDatabase(database);
        CoverDao coverDao = new CoverDao(database);
        SkinDao2 skinDao = new SkinDao2(database);
        SkinSettingDao skinSettingDao = new SkinSettingDao(database);
        return buildShelfMapWith(context, shelfId, shelfName, shelfDao, bookDao, coverDao, skinDao, skinSettingDao);
    }

    private static Map<String, String> buildShelfMapWith(Context context, long shelfId, String shelfName,
                                                         BookshelfDao2 shelfDao, BookDatabase bookDao,
                                                         CoverDao coverDao, SkinDao2 skinDao, SkinSettingDao skinSettingDao) {
        Map<String, String> result = new HashMap<>();
        result.put("id", String.valueOf(shelfId));
        result.put("name", shelfName);

        // Only a count of exactly 1 takes the first resource; 0 and 2 alike take the second, each
        // formatted with the count.
        int bookCount = shelfDao.countVisibleBooks(context, bookDao, shelfId);
        // Singular and plural book-count string resources
        if (bookCount == 1)
            result.put("count", context.getString(2131755484, bookCount));
        else
            result.put("count", context.getString(2131755485, bookCount));

        // The cover is looked up by the shelf id as a string; with no cover row the three cover
        // keys are absent rather than null.
        CoverDao.CoverRecord cover = coverDao.findByBookShelfId(String.valueOf(shelfId));
        if (cover != null) {
            result.put("coverType", String.valueOf(cover.coverType));
            result.put("coverOriginalId", cover.originalId);
            result.put("displayFlg", String.valueOf(cover.displayFlag));
        }

        // Both skin lookups are keyed by the shelf's skin id, and the thumbnail URL comes from the
        // SkinRecord that load fills in.
        String skinId = shelfDao.getSkinId(shelfId);
        if (skinId != null) {
            result.put("skinId", skinId);
            SkinDao2.SkinDetail skinInfo = new SkinDao2.SkinDetail();
            skinInfo.skinId = skinId;
            skinDao.loadDetails(skinInfo);
            SkinDao2.SkinRecord skinInfoRecord = new SkinDao2.SkinRecord();
            skinInfoRecord.skinId = skinId;
            skinDao.load(skinInfoRecord);
            result.put("thumbnailImageUrl", skinInfoRecord.thumbnailImageUrl);
        }

        // newSkinId is stored even when no setting row matches it; background is added only when
        // one does.
        String newSkinId = shelfDao.getNewSkinId(shelfId);
        if (newSkinId != null) {
            SkinSettingDao.SkinSetting skinSetting = skinSettingDao.findSetting(newSkinId);
            result.put("newSkinId", newSkinId);
            if (skinSetting != null) {
                result.put("background", skinSetting.background);
            }
        }
        return result;
    }

    /**
     * One database handle and one set of DAOs serve every shelf; the LinkedList keeps the order
     * loadShelvesBy returns, and an empty shelf array gives an empty list.
     */
    public static List<Map<String, String>> buildAllShelfMaps(Context context) {
        SQLiteDatabase database = DatabaseHelper.getInstance(context).getWritableDatabase();
        BookshelfDao2 shelfDao = new BookshelfDao2(database);
        BookDatabase bookDao = new BookDatabase(database);
        CoverDao coverDao = new CoverDao(database);
        SkinDao2 skinDao = new SkinDao2(database);
        SkinSettingDao skinSettingDao = new SkinSettingDao(database);
        String sortColumn = getShelfOrderColumn(context);
        BookshelfDao2.ShelfSummary[] allShelves = shelfDao.loadShelvesBy(sortColumn);
        List<Map<String, String>> result = new LinkedList<>();
        for (BookshelfDao2.ShelfSummary shelf : allShelves) {
            Map<String, String> map = buildShelfMapWith(context, shelf.id, shelf.name, shelfDao, bookDao, coverDao, skinDao, skinSettingDao);
            result.add(map);
        }
        return result;
    }

    /**
     * Maps the saved order by enum ordinal, so reordering BookshelfSortOrder constants changes
     * which column is chosen; for example ordinal 2 gives "_last_add_book_at". A null preference
     * or an ordinal past 3 gives the empty string, which is passed to loadShelvesBy unchanged.
     */
    private static String getShelfOrderColumn(Context context) {
        BookshelfSortOrder order = AppPreferences.getBookshelvesOrder(context);
        if (order == null) {
            return "";
        }

        switch (order.ordinal()) {
            case 0:
                return "_name";

            case 1:
                return "_create_at";

            case 2:
                return "_last_add_book_at";

            case 3:
                return "_display_order";

        }

        return "";
    }

    /**
     * Both invokers call onResult directly on the current thread, with no thread switch and no
     * null check on the callback.
     */
    private static void invokeSuccess(BookshelfAddController.ResultCallback callback, BookshelfAddController.ShelfResult result) {
        callback.onResult(result);
    }

    private static void invokeFailure(BookshelfAddController.ResultCallback callback, BookshelfAddController.ShelfResult result) {
        callback.onResult(result);
    }

    /**
     * Runs the database work on the calling thread; any Exception, such as a database error or the
     * ClassCastException from createAddContext, becomes an ErrorResult so the callback learns of
     * it, though Errors that are not Exceptions still escape.
     */
    private static void loadAndPost(Context context, List<?> books, Handler mainHandler, BookshelfAddController.ResultCallback callback) {
        try {
            ShelfAddContext addContext = createAddContext(context, books);
            BookshelfAddController.ShelfResult.SuccessResult success = new BookshelfAddController.ShelfResult.SuccessResult(addContext);
            mainHandler.post(new ResultDispatchRunnable(callback, success));
        } catch (Exception e) {
            BookshelfAddController.ShelfResult.ErrorResult error = new BookshelfAddController.ShelfResult.ErrorResult(e);
            mainHandler.post(new ResultCompleteRunnable(callback, error));
        }
    }

    /**
     * Bundle of what the add-to-shelf step needs: the activity context, its fragment manager, DAOs
     * sharing one writable database, the caller's books and the prebuilt shelf maps. Its
     * references are final but package-private, so only code in this package reads them.
     */
    public static class ShelfAddContext {
        final Context context;

        final FragmentManager fragmentManager;

        final BookDatabase bookDatabase;

        final BookshelfDao bookshelfDao;

        final BookshelfDao2 shelfDao;

        /**
         * Keeps the caller's list reference exactly as passed; this constructor makes no copy.
         */
        final List<?> books;

        final List<Map<String, String>> shelves;

        public ShelfAddContext(Context context, FragmentManager fragmentManager,
                               BookDatabase bookDatabase, BookshelfDao bookshelfDao,
                               BookshelfDao2 shelfDao, List<?> books,
                               List<Map<String, String>> shelves) {
            this.context = context;
            this.fragmentManager = fragmentManager;
            this.bookDatabase = bookDatabase;
            this.bookshelfDao = bookshelfDao;
            this.shelfDao = shelfDao;
            this.books = books;
            this.shelves = shelves;
        }
    }
}
