/*
 * Uploads a book's locally kept reading data (reading notes, marker memos, the last reading point
 * and bookmarks) to the server on a background task, then turns each upload's result code into
 * calls on a caller-supplied callback set. A static lock and instance field let only one sync run
 * at a time, and a start is skipped when no login token is stored. The background step first
 * resends notes queued in the subscription store, then looks up the book and, unless in retry-only
 * mode, registers the current note and runs each upload the callbacks ask for. It fills a map from
 * mark type to result code, which handleResult reads to pick a callback per entry before releasing
 * the running instance.
 */
package app.sync;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.auth.token.TokenStore;
import app.bookshelf.ui.BookInfoSource;
import app.books.api.ReadingRecord;
import app.db.BookDatabase;
import app.db.ShelfDataStore;
import app.db.BookshelfStore2;
import app.db.DatabaseHelper;
import app.db.MarkDao;
import app.db.ReadingNotesDao;
import app.db.ShelfModeStore;
import app.db.SkinRepository;
import app.db.SqliteReadingNoteDao;
import app.db.StickyPageStore;
import app.net.EpubException;

import jp.galnorex.kreader.android.epub.support.AsyncTaskWrapper;
import jp.galnorex.kreader.android.epub.support.KReaderLog;
import jp.galnorex.kreader.android.epub.viewer.epub.epubviewer.BookInfoUpdateTask.MarkType;

import util001.framework.init.AppStrings;

/**
 * Each start method builds its task through startInternal, and each task clears the static
 * instance when it finishes, so a later start can run again.
 */
public class ReadingNotesSyncTask extends AsyncTaskWrapper {

    /**
     * Called from the background step, and only for books whose isCompleted() is true, once their
     * reading note has been registered.
     */
    public interface CompleteListener {
        void onComplete();
    }

    /**
     * The needs and isSyncReadingInfo methods are asked during the background step to choose which
     * uploads run; the on methods are called afterwards in handleResult, one per result entry,
     * with onServerMaintenance shared by all four kinds.
     */
    public interface SyncCallbacks {

        boolean isSyncReadingInfo();

        void onReadingNotesSuccess();

        void onReadingNotesError();

        void onReadingNotesLoginFailed();

        boolean needsMarkMemo();

        void onMarkMemoSuccess();

        void onMarkMemoError();

        void onMarkMemoLoginFailed();

        boolean needsLastReadingPoint();

        void onLastReadingPointSuccess();

        void onLastReadingPointError();

        void onLastReadingPointLoginFailed();

        boolean needsBookmark();

        void onBookmarkSuccess();

        void onBookmarkError();

        void onBookmarkLoginFailed();

        void onBookmarkInputError();

        void onServerMaintenance();
    }

    /**
     * Guards instance so that the check for a running task and the creation of a new one happen as
     * one step.
     */
    private static final Object LOCK = new Object();
    private static ReadingNotesSyncTask instance = null;
    /**
     * Set to false each time a new task is created.
     */
    public static boolean taskIdle = false;

    public static void start(Context context,
                             String bookId,
                             ReadingRecord bookInfo,
                             SyncCallbacks callbacks) {
        startInternal(context, bookId, bookInfo, callbacks, null, false);
    }

    public static void startWithListener(Context context,
                                         String bookId,
                                         ReadingRecord bookInfo,
                                         SyncCallbacks callbacks,
                                         CompleteListener listener) {
        startInternal(context, bookId, bookInfo, callbacks, listener, false);
    }

    /**
     * Passes null for the book, record, callbacks and listener, so only the queued notes are
     * resent; the result map stays empty, so handleResult makes no callback calls.
     */
    public static void startRetryAll(Context context) {
        startInternal(context, null, null, null, null, true);
    }

    private static void startInternal(Context context,
                                      String bookId,
                                      ReadingRecord bookInfo,
                                      SyncCallbacks callbacks,
                                      CompleteListener listener,
                                      boolean retryAll) {
        TokenStore tokenStore = new TokenStore(context);
        // Without a stored token nothing is created or run, and no callback or listener is called.
        if (!tokenStore.hasToken()) {
            KReaderLog.debug("BookInfoRegist.start() : no token");
            return;
        }
        synchronized (LOCK) {
            // A second start while a task is held here is dropped, not queued, so its callbacks
            // and listener never fire.
            if (instance != null) {
                KReaderLog.debug("BookInfoRegist.start() : already running");
                return;
            }
            KReaderLog.debug("BookInfoRegist.start() : new task");
            taskIdle = false;
            instance = new ReadingNotesSyncTask(context, bookId, bookInfo, callbacks);
            // The listener and mode are set before executeSerially, since the background step
            // reads both fields.
            instance.setCompleteListener(listener);
            instance.setRetryOnly(retryAll);
            instance.executeSerially(new Void[0]);
        }
    }

    /**
     * Called either from the background step (retry-only path) or from handleResult; taking LOCK
     * keeps the reset ordered with startInternal's check.
     */
    private static void clearInstance() {
        if (KReaderLog.enabled) {
            KReaderLog.debug("BookInfoRegist.finish()");
        }
        synchronized (LOCK) {
            instance = null;
        }
    }

    private final Context context;
    private final String bookId;
    private final ReadingRecord bookInfo;
    private final SyncCallbacks callbacks;
    /**
     * Created over the same writable database as the DAOs built in the background step.
     */
    private final BookshelfStore2 store;
    private final DatabaseHelper databaseHelper;
    private final SQLiteDatabase database;
    private CompleteListener completeListener;
    private boolean retryOnly = false;

    private ReadingNotesSyncTask(Context context,
                                 String bookId,
                                 ReadingRecord bookInfo,
                                 SyncCallbacks callbacks) {
        databaseHelper = DatabaseHelper.getInstance(context);
        database = databaseHelper.getWritableDatabase();
        this.context = context;
        this.bookId = bookId;
        // Stores the result of copy() rather than the caller's record, so the note that is sent
        // and later saved for retry is the one captured at start.
        this.bookInfo = (bookInfo != null ? bookInfo.copy() : null);
        this.callbacks = callbacks;
        this.store = new BookDatabase(database);
        this.completeListener = null;
    }

    private void setCompleteListener(CompleteListener l) {
        completeListener = l;
    }

    private void setRetryOnly(boolean retryAll) {
        this.retryOnly = retryAll;
    }

    @SuppressWarnings("unchecked")
    protected Map syncInBackground(Void... unused) {
        Map<MarkType, ApiResultCode> result = new HashMap<>();
        ReadingNotesDao readingNotesDao = new ReadingNotesDao(database);
        SqliteReadingNoteDao kdIdReadingNotesDao = new SqliteReadingNoteDao(database);
        // The book is looked up before any upload; the subscription-store resend below runs even
        // when no book is found.
        BookInfoSource book = store.findBook(bookId);
        /**
         * サブスクリプション用の保存先に残っている読書メモを再送信する。
         * */
        KReaderLog.warn("************** retrySendReadingNotes subacription");
        // Runs on every task, including retry-only ones, before any check on the book or the mode.
        retrySendNotes(kdIdReadingNotesDao);
        KReaderLog.warn("************** reading book : " + book);
        // With no matching book the empty map is returned, so handleResult fires no callbacks and
        // only releases the instance.
        if (book == null) {
            return result;
        }

        KReaderLog.warn("************** isRetryOnly : " + retryOnly);
        if (!retryOnly) {
            KReaderLog.warn("************** isSyncReadingInfo : " + callbacks.isSyncReadingInfo());
            if (callbacks.isSyncReadingInfo()) {
                // Queued notes for regular books are resent only when reading info sync is
                // switched on, before the current note is registered.
                retrySendNotes(readingNotesDao);
            }
            // Books where isCompleted() is true always register to the subscription store,
            // whatever isSyncReadingInfo returns; other books register only when it is on.
            boolean isSubscriptionBook = book.isCompleted();
            if (isSubscriptionBook) {
                ApiResultCode notesResult = registerNotes(kdIdReadingNotesDao);
                result.put(MarkType.ReadingNotes, notesResult);
            } else if (callbacks.isSyncReadingInfo()) {
                ApiResultCode notesResult = registerNotes(readingNotesDao);
                result.put(MarkType.ReadingNotes, notesResult);
            }

            // サブスクリプション本は読書メモだけ登録して完了を通知する
            boolean isSubscriptionOnly = book.isCompleted();
            // Books where isCompleted() is false go on to the marker memo, reading point and
            // bookmark uploads and return here without calling the complete listener.
            if (!isSubscriptionOnly) {
                if (callbacks.needsMarkMemo()) {
                    SkinRepository markMemoDao = new MarkDao(database);
                    int count = markMemoDao.countFor(bookId);
                    ApiResultCode markMemoResult;
                    // With local memos the full set is uploaded; with none, a delete request is
                    // sent so the server also holds none.
                    if (count > 0) {
                        try {
                            MarkingUploadRequest markingUploadRequest = new MarkingUploadRequest(context, markMemoDao, bookId);
                            markMemoResult = markingUploadRequest.uploadMarkings();
                        }
                        catch (EpubException e) {
                            markMemoResult = ApiResultCode.NETWORK_ERROR;
                        }
                        // A failed upload is recorded as true under the book id in the error
                        // history preferences, and a later success sets it back to false; the
                        // delete path leaves this history unchanged.
                        boolean success = (ApiResultCode.SUCCESS == markMemoResult);
                        SharedPreferences errorPrefs = context.getSharedPreferences("MarkRegisterErrorHistory", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = errorPrefs.edit();
                        editor.putBoolean(bookId, !success);
                        editor.apply();
                    } else {
                        try {
                            MarkingDeleteRequest markingDeleteRequest = new MarkingDeleteRequest(context, bookId);
                            markMemoResult = markingDeleteRequest.deleteMarkings();
                        } catch (EpubException e) {
                            markMemoResult = ApiResultCode.NETWORK_ERROR;
                        }
                    }
                    result.put(MarkType.MarkMemo, markMemoResult);
                }

                if (callbacks.needsLastReadingPoint()) {
                    BookDatabase bookDatabase = new BookDatabase(database);
                    // If the shared connection has been closed by this point, a new writable
                    // database is fetched so the reading point can still be read and its failure
                    // history kept.
                    if (database != null && !database.isOpen()) {
                        SQLiteDatabase writableDatabase = databaseHelper.getWritableDatabase();
                        bookDatabase = new BookDatabase(writableDatabase);
                    }
                    ApiResultCode readingStatResult;
                    try {
                      UpdateReadingStat updateReadingStat = new UpdateReadingStat(context, bookDatabase, bookId, false);
                      readingStatResult = updateReadingStat.updateReadingStat();
                    }
                    catch (EpubException e) {
                        readingStatResult = ApiResultCode.NETWORK_ERROR;
                    }
                    // A success clears this book's send-failure history; any other code, including
                    // NETWORK_ERROR from an exception, records a failure for the book.
                    if (ApiResultCode.SUCCESS == readingStatResult) {
                        bookDatabase.deleteSendFailedHistory(bookId);
                    }else {
                        bookDatabase.recordSendFailure(bookId);
                    }
                    result.put(MarkType.LastReadingPoint, readingStatResult);
                }
                if (callbacks.needsBookmark()) {
                    ApiResultCode bookmarkResult;
                    ShelfDataStore itemStore = new StickyPageStore(database);
                    int itemCount = itemStore.countFor(bookId);
                    // Works like the marker memo branch: upload when local bookmarks exist,
                    // otherwise delete them on the server, and keep the error history only for
                    // uploads.
                    if (itemCount > 0) {
                        try {
                            BookmarkUploadRequest bookmarkUploadRequest = new BookmarkUploadRequest(context, itemStore, bookId);
                            bookmarkResult = bookmarkUploadRequest.uploadBookmarks();
                        } catch (EpubException e) {
                            bookmarkResult = ApiResultCode.NETWORK_ERROR;
                        }
                        boolean success = (ApiResultCode.SUCCESS == bookmarkResult);
                        SharedPreferences prefs = context.getSharedPreferences("BookmarkRegisterErrorHistory", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putBoolean(bookId, !success);
                        editor.apply();
                    } else {
                        try {
                            BookmarkDeleteRequest bookmarkDeleteRequest = new BookmarkDeleteRequest(context, bookId);
                            bookmarkResult = bookmarkDeleteRequest.deleteBookmarks();
                        } catch (EpubException e) {
                            bookmarkResult = ApiResultCode.NETWORK_ERROR;
                        }
                    }
                    result.put(MarkType.Bookmark, bookmarkResult);
                }
                return result;
            }

            // Reached only for books where isCompleted() is true, after their note registration,
            // so the listener runs from the background step before handleResult.
            CompleteListener l = completeListener;
            if (l != null) {
                l.onComplete();
            }

            return result;
        }

        // Only the retry-only path clears the instance here. handleResult clears it again only
        // while it still refers to this task.
        clearInstance();
        return result;
    }

    /**
     * 保存先に残っている読書メモを再送信する。
     * @param modeStore 保存先
     */
    private void retrySendNotes(ShelfModeStore modeStore) {
        // Every stored entry is sent once per pass; entries from the subscription store use
        // putReadRecordWithHost and all others use putReadRecord.
        for (ReadingRecord readingRecord : (List<ReadingRecord>) modeStore.listEntries()) {
            ApiResultCode notesResult;
            ReadRecordRequest readRecordRequest = new ReadRecordRequest(readingRecord, context);
            try {
                if (modeStore instanceof SqliteReadingNoteDao) {
                    KReaderLog.debug("************** retrySendReadingNotes registerContosoSubscription");
                    notesResult = readRecordRequest.putReadRecordWithHost();

                } else {
                    KReaderLog.debug("************** retrySendReadingNotes register");
                    notesResult = readRecordRequest.putReadRecord();
                }

            } catch (EpubException e) {
                // An exception sets a fixed error code on the request, so the error report below
                // has a code to send.
                readRecordRequest.setErrorCode("Ev9999");
                notesResult = ApiResultCode.NETWORK_ERROR;
            }
            // SUCCESS, INPUT_VALIDATION_ERRORS and PRODUCT_NOT_FOUND are treated as final and the
            // entry is passed to setMode; other codes, such as NETWORK_ERROR, leave the entry as
            // it was.
            if (notesResult == ApiResultCode.SUCCESS || notesResult == ApiResultCode.INPUT_VALIDATION_ERRORS || notesResult == ApiResultCode.PRODUCT_NOT_FOUND) {
                modeStore.setMode(readingRecord.getId());
            }
            // Every result other than SUCCESS, including the two final error codes, sends an error
            // report with the request's error code and the record's UUID.
            if (notesResult != ApiResultCode.SUCCESS) {
                ReadingNotesRequest notesRequest = new ReadingNotesRequest(readRecordRequest.getErrorCode(), readingRecord.getUuid());
                notesRequest.sendRequest();
            }
        }
    }

    /**
     * 読み終わったメモを登録する。再送が必要な失敗は保存先に保存する。
     *
     * @param modeStore 保存先
     * @return 結果
     */
    private ApiResultCode registerNotes(ShelfModeStore modeStore) {
        // In retry-only mode no record is held, so this reports success without sending anything.
        if (bookInfo == null) {
            return ApiResultCode.SUCCESS;
        }
        ReadRecordRequest readRecordRequest = new ReadRecordRequest(bookInfo, context);
        ApiResultCode result;
        try {
            if (modeStore instanceof SqliteReadingNoteDao) {
                KReaderLog.debug("************** registerReadingNotes registerContosoSubscription");
                result = readRecordRequest.putReadRecordWithHost();
            } else {
                KReaderLog.debug("************** registerReadingNotes register");
                result = readRecordRequest.putReadRecord();
            }
        } catch (EpubException e) {
            readRecordRequest.setErrorCode("Ev9999");
            result = ApiResultCode.NETWORK_ERROR;
        }
        // Only failures that a resend might fix are saved for retrySendNotes; for example
        // NETWORK_ERROR is saved, while PRODUCT_NOT_FOUND is reported but not saved.
        if (result != ApiResultCode.SUCCESS && result != ApiResultCode.INPUT_VALIDATION_ERRORS && result != ApiResultCode.PRODUCT_NOT_FOUND) {
            modeStore.saveItem(bookInfo);
        }
        if (result != ApiResultCode.SUCCESS) {
            ReadingNotesRequest notesRequest = new ReadingNotesRequest(readRecordRequest.getErrorCode(), bookInfo.getUuid());
            notesRequest.sendRequest();
        }
        return result;
    }

    /**
     * Sends one error report with a GET request to an app URL built from the error code and the
     * note's UUID.
     */
    class ReadingNotesRequest extends AuthenticatedApiRequest{

        String errorCode;
        String uuid;

        ReadingNotesRequest(String errorCode, String uuid) {
            this.errorCode = errorCode;
            this.uuid = uuid;
        }

        void sendRequest() {
            // The path is separator, error code, separator, UUID, and UrlBuilder turns it into the
            // full URL.
            String params = AppStrings.separator + errorCode + AppStrings.separator + uuid;
            String url = UrlBuilder.getAppUrl(params, ReadingNotesSyncTask.this.context);
            try {
                get(url, null, ReadingNotesSyncTask.this.context);
            } catch (EpubException e) {
            }
        }
    }

    /**
     * Passes the wrapper's argument array on to syncInBackground and hands its map back as the
     * task result.
     */
    @Override
    protected Object doInBackground(Object[] objects) {
        Map<MarkType, ApiResultCode> result = (Map<MarkType, ApiResultCode>) this.syncInBackground((Void[]) objects);
        return result;
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void onPostExecute(Object result) {
        handleResult((Map<MarkType, ApiResultCode>) result);
    }

    /**
     * Each of the four kinds is handled on its own, so one map can fire several callbacks, and
     * SERVER_MAINTENANCE may call onServerMaintenance once for each entry that has it.
     */
    protected void handleResult(Map<MarkType, ApiResultCode> map) {
        super.onPostExecute(map);
        // ----- ReadingNotes -----
        ApiResultCode notesResult = map.get(MarkType.ReadingNotes);
        if(notesResult != null) {
            switch (notesResult) {
                case SUCCESS:
                    callbacks.onReadingNotesSuccess();
                    break;
                case LOGIN_FAILED:
                    callbacks.onReadingNotesLoginFailed();
                    break;
                // An input validation failure on a reading note fires no callback, since
                // registerNotes has already treated it as final.
                case INPUT_VALIDATION_ERRORS:
                    break;
                case SERVER_MAINTENANCE:
                    callbacks.onServerMaintenance();
                    break;
                default:
                    callbacks.onReadingNotesError();
                    break;
            }
        }
        // ----- MarkMemo -----
        ApiResultCode markMemoResult = map.get(MarkType.MarkMemo);
        if(markMemoResult != null) {
            switch (markMemoResult) {
                case SUCCESS:
                    callbacks.onMarkMemoSuccess();
                    break;
                case LOGIN_FAILED:
                    callbacks.onMarkMemoLoginFailed();
                    break;
                case SERVER_MAINTENANCE:
                    callbacks.onServerMaintenance();
                    break;
                // Marker memo and reading point results have no input validation case, so
                // INPUT_VALIDATION_ERRORS falls through to their error callbacks.
                default:
                    callbacks.onMarkMemoError();
                    break;
            }
        }
        // ----- LastReadingPoint -----
        ApiResultCode lastResult = map.get(MarkType.LastReadingPoint);
        if(lastResult != null) {
            switch (lastResult) {
                case SUCCESS:
                    callbacks.onLastReadingPointSuccess();
                    break;
                case LOGIN_FAILED:
                    callbacks.onLastReadingPointLoginFailed();
                    break;
                case SERVER_MAINTENANCE:
                    callbacks.onServerMaintenance();
                    break;
                default:
                    callbacks.onLastReadingPointError();
                    break;
            }
        }
        // ----- Bookmark -----
        ApiResultCode bookmarkResult = map.get(MarkType.Bookmark);
        if(bookmarkResult != null) {
            switch (bookmarkResult) {
                case SUCCESS:
                    callbacks.onBookmarkSuccess();
                    break;
                case LOGIN_FAILED:
                    callbacks.onBookmarkLoginFailed();
                    break;
                // Only bookmarks report input validation failures through their own callback.
                case INPUT_VALIDATION_ERRORS:
                    callbacks.onBookmarkInputError();
                    break;
                case SERVER_MAINTENANCE:
                    callbacks.onServerMaintenance();
                    break;
                default:
                    callbacks.onBookmarkError();
                    break;
            }
        }
        synchronized (LOCK) {
            // The instance is cleared only while it is still this task; after a retry-only run it
            // is already null, so nothing is cleared twice.
            if (instance == this) {
                clearInstance();
            }
        }
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
    }
}
