/*
 * Synchronizes one book's last reading point and bookmarks with a server as a background task,
 * then reports each outcome through an UpdateCallback. start() lets only one task exist at a time
 * through static fields, and the task's constructor opens one writable database that the book
 * lookup and both sync objects share. doInBackground hands off to fetchResults, which fills a map
 * from MarkType to ApiResultCode. onPostExecute passes that map to applyResults, which closes the
 * database, turns each code into a callback and clears the static state through finish();
 * cancelUpdate() is the other path that clears it.
 */
package jp.galnorex.kreader.android.epub.viewer.epub.epubviewer;

import app.auth.token.TokenStore;
import app.bookshelf.ui.BookInfoSource;
import app.db.BookDatabase;
import app.db.DatabaseHelper;
import app.db.BookshelfStore2;
import app.db.StickyPageStore;
import app.net.EpubException;
import app.sync.ApiResultCode;
import app.sync.BookmarkUpdateRequest;
import app.sync.ReadingPointUpdateTask;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.util.HashMap;
import java.util.Map;

import jp.galnorex.kreader.android.epub.support.AsyncTaskWrapper;
import jp.galnorex.kreader.android.epub.support.KReaderLog;

public class BookInfoUpdateTask
        extends AsyncTaskWrapper
{
    /**
     * Keys of the result map; fetchResults only ever puts LastReadingPoint and Bookmark.
     */
    public enum MarkType
    {
        LastReadingPoint,
        Bookmark,
        MarkMemo,
        ReadingNotes;
    }
    
    /**
     * The needs methods decide which syncs fetchResults runs, and applyResults picks one show
     * method, or onMaintenance, from each result code.
     */
    public interface UpdateCallback
    {
        boolean needsLastReadingPoint();
        void showReadingPoint();
        void showReadingPointError();
        void showReadingPointPage();
        
        boolean needsBookmark();
        void showBookmarkList();
        void showBookmarkPage();
        void showBookmarkError();
        void showBookmarkMemo();
        
        void onMaintenance();
    }

    /**
     * Each start() that launches a task resets this to false.
     */
    public static boolean ready = false;

    /**
     * Static state shared by start(), cancelUpdate() and finish(): running blocks a second
     * start(), bookId is the id that fetchResults looks up, and runningTask is the handle that
     * cancelUpdate() cancels.
     */
    private static boolean running = false;
    private static String bookId;
    private static BookInfoUpdateTask runningTask;

    public static void cancelUpdate(String bookId)
    {
        if (KReaderLog.enabled) {
            KReaderLog.debug("BookInfoUpdate.cancel()");
        }
        final BookInfoUpdateTask task = runningTask;
        // With no task in flight, a leftover running flag is simply cleared.
        if (task == null) {
            running = false;
            return;
        }

        // Cancels only when the running task belongs to the given book, and only then clears
        // running, so start() may run again.
        if (task != null && BookInfoUpdateTask.bookId.equals(bookId)) {
            runningTask.cancel(true);
            runningTask = null;
            running = false;
        }
    }

    private final BookshelfStore2 bookInfoStore;
    private final ReadingPointUpdateTask readingPointSync;
    private final BookmarkUpdateRequest bookmarkSync;
    private final DatabaseHelper dbHelper;
    private boolean skipReadingPoint;
    private final UpdateCallback callback;

    /**
     * applyResults calls this on both of its return paths, which frees the slot for the next
     * start(); onCancelled does not call it, so cancelUpdate() clears the same fields itself.
     */
    private static void finish()
    {
        if (KReaderLog.enabled) {
            KReaderLog.debug("BookInfoUpdate.finish()");
        }
        BookInfoUpdateTask.runningTask = null;
        running = false;
    }

    public static boolean isRunning()
    {
        return running;
    }

    public static void start(
            Context context, String bookId, UpdateCallback callback)
    {
        if (BookInfoUpdateTask.running) {
            if (KReaderLog.enabled) {
                KReaderLog.debug("BookInfoUpdate.start() : already running");
            }
            return;
        }

        // Without a stored token no task starts, and the callback is never invoked.
        final TokenStore tokens = new TokenStore(context);
        if (!tokens.hasToken()) {
            if (KReaderLog.enabled) {
                KReaderLog.debug("BookInfoUpdate.start() : already running");
            }
            return;
        }

        if (KReaderLog.enabled) {
            KReaderLog.debug("BookInfoUpdate.start() : new task");
        }
        // This is set before the task executes, so another start() in the meantime returns early
        // instead of creating a second task.
        BookInfoUpdateTask.running = true;
        BookInfoUpdateTask.bookId = bookId;
        ready = false;
        runningTask = new BookInfoUpdateTask(
                context, bookId, callback);
        runningTask.executeSerially(new Void[0]);
    }

    public BookInfoUpdateTask(Context context, String bookId, UpdateCallback callback)
    {
        dbHelper = new DatabaseHelper(context);
        // This one handle backs the book store and both sync objects, and it stays open until
        // applyResults or onCancelled closes dbHelper.
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        bookInfoStore = new BookDatabase(db);
        readingPointSync = new ReadingPointUpdateTask(context,
                new BookDatabase(db), bookId);

        bookmarkSync = new BookmarkUpdateRequest(
                context, new StickyPageStore(db), bookId);
        this.callback = callback;
    }

    protected Map<MarkType, ApiResultCode> fetchResults(Void... params)
    {
        // The flag is set by start() before the task runs, set again here, and is cleared by
        // finish() or cancelUpdate().
        BookInfoUpdateTask.running = true;

        final Map<MarkType, ApiResultCode> result =
                new HashMap<MarkType, ApiResultCode>();
        // This uses the static bookId set by start(), not the constructor's argument. An unknown
        // book gives an empty map, and applyResults then only calls finish().
        final BookInfoSource book = this.bookInfoStore.findBook(BookInfoUpdateTask.bookId);
        if (book == null) {
            return result;
        }

        skipReadingPoint = book.isCompleted();
        // Completed books are not synchronized at all.
        if (skipReadingPoint) {
            return result;
        }

        if (callback.needsLastReadingPoint()) {
            ApiResultCode rcode;
            try {
                // A thrown EpubException is recorded as NETWORK_ERROR, so the bookmark sync below
                // still runs.
                rcode = this.readingPointSync.fetchBookmark();
            }
            catch (EpubException e) {
                rcode = ApiResultCode.NETWORK_ERROR;
            }
            result.put(MarkType.LastReadingPoint, rcode);
        }

        if (callback.needsBookmark()) {
            ApiResultCode rcode;
            try {
                rcode = this.bookmarkSync.execute();
            }
            catch (EpubException e) {
                rcode = ApiResultCode.NETWORK_ERROR;
            }

            result.put(MarkType.Bookmark, rcode);
        }
        return result;
    }

    protected void applyResults(Map<MarkType, ApiResultCode> result)
    {
        super.onPostExecute(result);
        // The database is closed before any callback fires, because no store is used after
        // fetchResults.
        dbHelper.close();

        final ApiResultCode rpRes = result.get(MarkType.LastReadingPoint);
        if (rpRes != null) {
            // PRODUCT_NOT_FOUND shows the reading point just as SUCCESS does, while NETWORK_ERROR
            // from a caught EpubException falls to default and shows the error.
            switch (rpRes)
            {
                case SUCCESS:
                    callback.showReadingPoint();
                    break;
                case LOGIN_FAILED:
                    callback.showReadingPointPage();
                    break;
                case SERVER_MAINTENANCE:
                    callback.onMaintenance();
                    break;
                case PRODUCT_NOT_FOUND:
                    callback.showReadingPoint();
                    break;
                default:
                    callback.showReadingPointError();
                    break;
            }
        }

        // The two results are dispatched independently, so if both are SERVER_MAINTENANCE,
        // onMaintenance is called twice. When there is no bookmark entry, the method only
        // finishes.
        final ApiResultCode bkRes = result.get(MarkType.Bookmark);
        if (bkRes == null) {
            BookInfoUpdateTask.finish();
            return;
        }
        switch (bkRes)
        {
            case SUCCESS:
                callback.showBookmarkPage();
                break;
            case LOGIN_FAILED:
                callback.showBookmarkList();
                break;
            case SERVER_MAINTENANCE:
                callback.onMaintenance();
                break;
            case PRODUCT_NOT_FOUND:
                callback.showBookmarkPage();
                break;
            // Only the bookmark result handles STICKY_CONFLICT; for the reading point, that code
            // would fall to default.
            case STICKY_CONFLICT:
                callback.showBookmarkMemo();
                break;
            default:
                callback.showBookmarkError();
                break;
        }

        BookInfoUpdateTask.finish();
    }

    @Override
    protected void onCancelled()
    {
        super.onCancelled();
        // On cancellation the handle is closed here, and the static fields are left for
        // cancelUpdate() to clear.
        dbHelper.close();
    }

    @Override
    protected Object doInBackground(Object[] params) {
        // These casts connect the wrapper's untyped hooks to the typed fetchResults and
        // applyResults.
        return  fetchResults((Void[]) params);
    }

    @Override
    protected void onPostExecute(Object o) {
        applyResults((Map) o);
    }
}
