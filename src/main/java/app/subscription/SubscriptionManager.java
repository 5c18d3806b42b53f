/*
 * Queries subscription endpoints for course membership, per-book read rights, delivered books and
 * version updates, records the results in the instance's CourseStatusManager and the local
 * database, and removes subscription books from disk and database. Each request goes through the
 * nested SubscriptionApiClient, which turns HTTP statuses and thrown exceptions into an
 * ApiResultCode and holds the parsed body for the caller. Encrypted fields in responses are hex
 * strings that decryptResponse turns into bytes, using a key and IV built from the stored member
 * id. The deletion methods share the static deleting flag and deletedCount, so a deletion started
 * while another runs returns the running count instead of deleting again.
 */
package app.subscription;

import app.bookshelf.ui.BookInfoSource;
import app.bookshelf.ui.BookRecord;
import app.books.api.PurchasedBook;
import app.db.BookDatabase;
import app.db.BookInfoDao;
import app.db.BookshelfDao;
import app.db.BookshelfDao2;
import app.db.DatabaseHelper;
import app.db.DownloadNoticeDao;
import app.db.MarkDao;
import app.db.SkinRepository;
import app.db.StickyPageStore;
import app.dialog.LayoutModes;
import app.valvizo.ReflectFile;
import okhttp3.Response;
import app.license.CryptoUtil;
import app.net.EpubException;
import app.net.EpubMessageException;
import app.sync.ApiClient;
import app.sync.ApiResultCode;
import app.sync.AuthenticatedApiRequest;
import app.sync.ProductInfo;
import app.sync.RatingUpdateTask2;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import jp.galnorex.kreader.android.epub.support.AppPreferences;
import jp.galnorex.kreader.android.epub.support.BookDownloadManager;
import jp.galnorex.kreader.android.epub.support.BookshelfSyncController;
import jp.galnorex.kreader.android.epub.support.BuildVariant;
import jp.galnorex.kreader.android.epub.support.EpubTextUtils;
import jp.galnorex.kreader.android.epub.support.FileUtil;
import jp.galnorex.kreader.android.epub.support.FormatUtils;
import jp.galnorex.kreader.android.epub.support.JsonUtils;
import jp.galnorex.kreader.android.epub.support.KReaderLog;
import jp.galnorex.kreader.prod.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import util001.framework.init.AppStrings;

public class SubscriptionManager {

    /**
     * Endpoint URLs are built once in the static initializer from ApiClient.withBaseUrl; the rest
     * of the class appends query strings to them.
     */
    private static final String courseStatusUrl;
    private static final String productCourseStatusUrl;
    private static final String bookDeliveryUrl;
    private static final String bookUpdatesUrl;
    /**
     * Holds a single %s placeholder, so it needs exactly one argument when passed to
     * String.format.
     */
    private static final String readRightsUrlFormat;

    /**
     * Static, so it is shared by every SubscriptionManager instance and by both deleteAllBooks and
     * deleteCourseBooks; each of them sets it on entry and clears it in a finally block.
     */
    private static boolean deleting;
    /**
     * Number of books in the deletion that is running, returned to any caller that arrives while
     * deleting is true; reset to 0 when that deletion ends.
     */
    private static int deletedCount;

    /**
     * Per-instance course states and per-book rules; checkSubscription and fetchReadRights write
     * to it, and the constructor creates a fresh one.
     */
    CourseStatusManager courseStatuses;

    /**
     * Turns a hex response field into plaintext bytes; every checked crypto failure is rethrown as
     * a message-less EpubException, which callers log and skip.
     */
    private static byte[] decryptResponse(String keyData, String encryptedData, Context context) throws EpubException {
        byte[] decrypted;
        try {
            KReaderLog.debug("decryptData[encryptedData]: " + encryptedData);
            // key = first 3 chars of keyData + zero-padded member id + next 3 chars
            StringBuilder stringbuilder = (new StringBuilder()).append(keyData.substring(0, 3));
            // With member id 42 the key string is the first three characters, then "0000000042",
            // then characters four to six, 16 characters in all; keyData shorter than six
            // characters throws StringIndexOutOfBoundsException before any decryption.
            int memberId = AppPreferences.getMemberId(context);
            Object[] keyArgs = new Object[1];
            keyArgs[0] = Integer.valueOf(memberId);
            String key = stringbuilder.append(String.format("%010d", keyArgs)).append(keyData.substring(3, 6)).toString();
            String ivFormat = AppStrings.ivFormat;
            Object[] ivArgs = new Object[1];
            ivArgs[0] = Integer.valueOf(memberId);
            // The IV is also derived from the member id alone, so a response only decrypts for the
            // member currently stored in preferences.
            String iv = String.format(ivFormat, ivArgs);
            // hex string -> bytes
            int i = encryptedData.length() / 2;
            byte[] data = new byte[i];
            int j = 0;
            while (j < i) {
                data[j] = (byte)Integer.parseInt(encryptedData.substring(2 * j, 2 * (j + 1)), 16);
                j++;
            }
            decrypted = CryptoUtil.decryptAesCbc(data, key.getBytes(), iv.getBytes());
        } catch (InvalidKeyException invalidkeyexception) {
            throw new EpubException();
        } catch (InvalidAlgorithmParameterException invalidalgorithmparameterexception) {
            throw new EpubException();
        } catch (BadPaddingException badpaddingexception) {
            throw new EpubException();
        } catch (IllegalBlockSizeException illegalblocksizeexception) {
            throw new EpubException();
        } catch (NoSuchAlgorithmException nosuchalgorithmexception) {
            throw new EpubException();
        } catch (NoSuchPaddingException nosuchpaddingexception) {
            throw new EpubException();
        }
        return decrypted;
    }

    /**
     * Removes the "/book_<uuid>" directory from three roots in turn: the "filePath" preference,
     * the external file area, and the app's internal files directory; a root without that
     * directory is skipped.
     */
    private static void deleteBookFiles(Context context, String uuid) {
        String filePath = context.getSharedPreferences(context.getPackageName(), 0).getString("filePath", "");
        String bookDir = (new StringBuilder()).append("/book_").append(uuid).toString();
        // An empty or missing "filePath" preference skips only this root; the other two are still
        // checked.
        if (!EpubTextUtils.isNullOrEmpty(filePath)) {
            ReflectFile file = new ReflectFile(filePath, bookDir);
            if (file.exists()) {
                FileUtil.deleteRecursively(file);
            }
        }
        ReflectFile reflectfile1 = FileUtil.getExternalFile(context, bookDir);
        if (reflectfile1.exists()) {
            FileUtil.deleteRecursively(reflectfile1);
        }
        ReflectFile reflectfile2 = new ReflectFile(ReflectFile.fromFile(context.getFilesDir()), bookDir);
        if (reflectfile2.exists()) {
            FileUtil.deleteRecursively(reflectfile2);
        }
    }

    /**
     * Cancels downloads and removes files for every external-store book, but leaves all database
     * rows in place; deleteAllBooks does the same file work and also clears the rows.
     */
    public static void deleteAllBookFiles(Context context) {
        SQLiteDatabase database = DatabaseHelper.getInstance(context).getWritableDatabase();
        BookRecord[] books = (new BookDatabase(context, database)).getExternalStoreBooks();
        if (books == null)
            return;
        int i = books.length;
        int j = 0;
        while (j < i) {
            BookInfoSource bookinfosource = books[j];
            BookDownloadManager.cancelWithListener(bookinfosource.getVersion(), ProductInfo.ProductType.PRODUCT_NORMAL_BOOK, context);
            // Files are deleted only for books whose cover URL is empty; the download is cancelled
            // either way.
            if (EpubTextUtils.isNullOrEmpty(bookinfosource.getCoverUrl()))
                deleteBookFiles(context, bookinfosource.getVersion());
            j++;
        }
    }

    /**
     * Returns the uuids that findUuidsConfirmedBefore reports for a cutoff exactly 24 hours before
     * now, or null when the query throws.
     */
    public List getRecentBooks(Context context) {
        Date date = new Date(System.currentTimeMillis());
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // At 12:00 today the cutoff becomes 12:00 yesterday; the cutoff goes to the DAO as epoch
        // milliseconds.
        calendar.add(Calendar.HOUR, -24);
        List result;
        try {
            result = (new BookInfoDao(DatabaseHelper.getInstance(
                    context).getWritableDatabase())).findUuidsConfirmedBefore(
                            calendar.getTime().getTime());
        } catch (SQLException e) {
            KReaderLog.error(e.toString());
            result = null;
        }

        return result;
    }

    /**
     * Requests read rights for the given uuids in batches, decrypts each response, and records
     * course states and per-book rules in courseStatuses; the return value is the result code of
     * the last request made.
     */
    public ApiResultCode fetchReadRights(Context context, List uuids) {
        // A null or empty list returns E08021_INVALID_PARAMETER before any request is made.
        if (uuids == null || uuids.isEmpty())
            return ApiResultCode.E08021_INVALID_PARAMETER;

        ApiResultCode resultCode;
        JSONObject json;
        JSONArray array;
        StringBuilder stringbuilder = new StringBuilder();
        int nextIndex = 0;
        // The do-while sends at least one request, so resultCode is always assigned before it is
        // read after the loop.
        do {
            stringbuilder.setLength(0);
            stringbuilder.append("?");
            String batch = "uuid=";
            // 取100个一组
            for (int j = 0; j < 100 && nextIndex < uuids.size();) {
                stringbuilder.append(batch).append(uuids.get(nextIndex)).append(
                        "&");
                nextIndex++;
                j++;
            }
            // Drops the final "&"; the batch is never empty here because the list is non-empty and
            // the loop only runs while ids remain.
            stringbuilder.setLength(stringbuilder.length() - 1);
            // Each batch uses a fresh client, so a body left over from an earlier batch is never
            // read again.
            SubscriptionApiClient subscriptionApiClient = new SubscriptionApiClient(
                    context, false);

            resultCode = subscriptionApiClient.execGet(productCourseStatusUrl + stringbuilder);

            // The first failing batch ends the loop, and the batches after it are never requested.
            if (ApiResultCode.SUCCESS != resultCode) {
                break;
            }
            json = subscriptionApiClient.getResponseObject();
            // A successful call with an empty body leaves the response object null, and the method
            // returns at once without the timeout fallback below.
            if (json == null) {
                return ApiResultCode.UNEXPECTED_ERROR;
            }
            // ///////////////解析返回信息///////////////
            byte[] decrypted;
            try {
                // Decrypt and JSON failures in this block are only logged; resultCode stays
                // SUCCESS and the loop moves on to the next batch.
                decrypted = decryptResponse(json.getString("readTypeCode"), json.getString("results"), context);

                String decryptedJson = new String(decrypted,
                        StandardCharsets.UTF_8);
                KReaderLog.debug("Decrypted Data : " + decryptedJson);
                try {
                    array = new JSONArray(decryptedJson);
                } catch (JSONException e) {
                    // 不是json array，只有一条数据
                    array = new JSONArray();
                    JSONObject json1 = new JSONObject(decryptedJson);
                    array.put(json1);
                }
                // //////////////////// 处理会员课程////////////////////
                for (int k = 0; k < array.length(); k++) {
                    json = array.getJSONObject(k);

                    // Both ids arrive as strings; a non-numeric value throws
                    // NumberFormatException, which is not caught and ends the method.
                    int courseCode = Integer.parseInt(json.getString("courseId"));
                    int status = Integer.parseInt(json.getString("memberStatus"));

                    // 设置状态
                    this.courseStatuses.setState(courseCode,
                            status);

                    JSONArray bookResults;
                    try {
                        bookResults = json.getJSONArray("bookResults");
                    } catch (JSONException e) {
                        bookResults = new JSONArray();
                    }

                    // 处理图书级状态
                    for (int l = 0; l < bookResults.length(); l++) {
                        json = bookResults.getJSONObject(l);
                        String bookId = json.getString("uuid");

                        // getString throws JSONException when the key is absent, which ends the
                        // rest of this batch; parseBoolean yields true only for "true" in any
                        // case.
                        String isTarget = json.getString("isTargetBook");
                        boolean targetStatus = (isTarget != null && Boolean.parseBoolean(isTarget));
                        String hasView = json.getString("hasViewRight");
                        boolean viewStatus = (hasView != null && Boolean.parseBoolean(hasView));

                        this.courseStatuses.addRule(bookId,
                                this.courseStatuses.courseByCode(courseCode),
                                targetStatus,
                                viewStatus);
                    } // end of books
                } // end of courses
            } catch (EpubException e) {
                KReaderLog.error(e.toString());
            } catch (JSONException e) {
                KReaderLog.error(e.toString());
            }
        } while (nextIndex < uuids.size());

        // 网络错误或超时时, 所有课程下的书都视为可阅读
        if (ApiResultCode.NETWORK_ERROR == resultCode
                || ApiResultCode.SUBSCRIPTION_TIMEOUT == resultCode) {
            Iterator<CourseStatusManager.CourseKind> crs = this.courseStatuses.getCourseList().iterator();
            while (crs.hasNext()) {
                CourseStatusManager.CourseKind courseKind = crs.next();
                Iterator<String> uuid = uuids.iterator();
                while (uuid.hasNext()) {
                    String bookId = uuid.next();
                    courseStatuses.addRule(bookId, courseKind, true,
                            true);
                }
            }
        }

        return resultCode;
    }

    /**
     * Fills courseStatuses with the member's state for each course, then checks that every course
     * kind received one; on failure it sets states to NOT_PARSE and may store a one-time error
     * log.
     */
    public ApiResultCode checkSubscription(Context context) {
        KReaderLog.warn("######## checkSubscriptionEntry : "
                + context.getClass().getSimpleName());
        ApiResultCode resultCode;
        SubscriptionApiClient subscriptionApiClient;
        JSONObject json;
        // Builds without subscriptions skip the network entirely and mark every course NOT_ENTRY
        // with a SUCCESS result.
        if (!BuildVariant.isSubscriptionBuild()) {
            this.courseStatuses.setAllStates(CourseStatusManager.EntryState.NOT_ENTRY);
            resultCode = ApiResultCode.SUCCESS;
        } else {
            subscriptionApiClient = new SubscriptionApiClient(context, false);
            resultCode = subscriptionApiClient.execGet(courseStatusUrl);
            json = subscriptionApiClient.getResponseObject();
            if (ApiResultCode.SUCCESS == resultCode && json != null) {
                try {
                    byte decryptedData[] = decryptResponse(
                            json.getString("readTypeCode"),
                            json.getString("courseStatuses"), context);
                    String decryptedJson = new String(decryptedData,
                            StandardCharsets.UTF_8);
                    KReaderLog.debug((new StringBuilder()).append(
                            "Decrypted Data : ").append(decryptedJson).toString());

                    // 获取并设置会员课程Id和会员状态
                    JSONArray jsonArray = new JSONArray(decryptedJson);
                    for (int i = 0; i < jsonArray.length(); i++) {
                        json = jsonArray.getJSONObject(i);
                        // Entries without courseId are skipped; a non-numeric status throws
                        // NumberFormatException, which the catch below turns into NOT_PARSE for
                        // all courses.
                        if (json.has("courseId")) {
                            int course = json.getInt("courseId");
                            String status = json.getString("status");
                            this.courseStatuses.setState(course,
                                    Integer.parseInt(status));
                        }
                    }

                    // Any course kind the response did not cover leaves a null state, and that
                    // case marks every course NOT_PARSE and returns UNEXPECTED_ERROR.
                    for (CourseStatusManager.CourseKind courseKind
                            : this.courseStatuses.courseKinds()) {
                        CourseStatusManager.EntryState state = this.courseStatuses.stateByCode(courseKind.getId());
                        if (state == null) {
                            this.courseStatuses.setAllStates(CourseStatusManager.EntryState.NOT_PARSE);
                            return ApiResultCode.UNEXPECTED_ERROR;
                        }
                    }
                } catch (JSONException jsonexception) {
                    KReaderLog.error(jsonexception.toString());
                } catch (EpubException epubexception) {
                    KReaderLog.error(epubexception.toString());
                } catch (NumberFormatException numberformatexception) {
                    KReaderLog.error(numberformatexception.toString());
                    this.courseStatuses.setAllStates(CourseStatusManager.EntryState.NOT_PARSE);
                }
                // On this path the error log below is never written.
                return resultCode;
            }

            // Reached only when the request failed or returned no body; a fresh client has a null
            // body unless processJson stored one, so most failures take this branch.
            if (json == null) {
                this.courseStatuses.setAllStates(CourseStatusManager.EntryState.NOT_PARSE);
                resultCode = ApiResultCode.UNEXPECTED_ERROR;
            }

            // 失败时只保存一次错误日志
            if (AppPreferences.getSubscriptionTimeoutLog(context) == null) {
                Map log = new HashMap();
                Map msg = new HashMap();
                // The "memberId" entry is filled from LayoutModes.getLayoutMode.
                msg.put("memberId", String.valueOf(LayoutModes.getLayoutMode(context)));
                msg.put("status", resultCode.name());
                msg.put("datetime", FormatUtils.formatIsoDateAlt(new Date()));
                msg.put("class", context.getClass().getSimpleName());
                for (CourseStatusManager.CourseKind courseKind
                        : this.courseStatuses.courseKinds()) {
                    // Only course ids 1, 2 and 3 get an entry, each as "<state name>:<setting
                    // flag>" under its own key.
                    switch (courseKind.getId()) {
                        case 1:
                            msg.put("max", courseStatuses.stateByCode(1).name() + ":" + AppPreferences.isSettingEnabledForCode(context, 1));
                            break;
                        case 2:
                            msg.put("magazine", courseStatuses.stateByCode(2).name() + ":" + AppPreferences.isSettingEnabledForCode(context, 2));
                            break;
                        case 3:
                            msg.put("dwango", courseStatuses.stateByCode(3).name() + ":" + AppPreferences.isSettingEnabledForCode(context, 3));
                            break;
                    }
                }
                log.put("error", msg);
                KReaderLog.warn("######## errLog : " + msg);
                // The stored text is HashMap.toString output such as "{error={status=...}}", not
                // JSON.
                AppPreferences.setSubscriptionTimeoutLog(context, log.toString());
            }
        }

        return resultCode;
    }

    /**
     * Removes every external-store book from disk and from the marks, sticky-page, book-info,
     * notice and shelf tables, and returns how many it processed.
     */
    public int deleteAllBooks(Context context) {
        // A call made while a deletion is running returns that deletion's total, or 0 when the
        // guard is set but deletedCount is not yet.
        if (deleting)
            return deletedCount;

        try {
            deleting = true;
            KReaderLog.debug("★★★ 読み放題書籍削除...開始...deleteAllBook()");
            SQLiteDatabase database = DatabaseHelper.getInstance(context).getWritableDatabase();
            BookDatabase bookDatabase = new BookDatabase(context, database);
            SkinRepository markDatabase = new MarkDao(database);
            StickyPageStore pageDatabase = new StickyPageStore(database);
            BookshelfDao dao = new BookshelfDao(database);
            BookRecord[] books = bookDatabase.getExternalStoreBooks();
            // The early return still runs the finally block, so the guard is always cleared.
            if (books == null) {
                return 0;
            }
            deletedCount = books.length;
            int deletingCount = 0;

            BookInfoDao bookInfoDao2 = new BookInfoDao(database);
            DownloadNoticeDao noticeDao = new DownloadNoticeDao(database);
            int i = books.length;
            int j = 0;
            while (j < i) {
                BookInfoSource book = books[j];
                BookDownloadManager.cancelWithListener(book.getVersion(),
                        ProductInfo.ProductType.PRODUCT_NORMAL_BOOK, context);
                // As in deleteAllBookFiles, files are removed only when the cover URL is empty,
                // while the database rows are cleared for every book.
                if (EpubTextUtils.isNullOrEmpty(book.getCoverUrl())) {
                    deleteBookFiles(context, book.getVersion());
                }
                markDatabase.deleteOne(book.getVersion());
                pageDatabase.deleteOne(book.getVersion());
                bookInfoDao2.deleteByUuid(book.getVersion());
                noticeDao.deleteByUuid(book.getVersion());
                // saveBook runs before deleteLocalBook and the shelf delete for each book, so the
                // book record is written just before its local and shelf rows are removed.
                bookDatabase.saveBook(book, context);
                bookDatabase.deleteLocalBook(book.getVersion());
                dao.deleteBookByUuid(book.getVersion());
                deletingCount++;
                j++;
            }

            return deletingCount;
        } finally {
            deleting = false;
            deletedCount = 0;
            KReaderLog.debug("★★★ 読み放題書籍削除...終了...deleteAllBook()");
        }
    }

    /**
     * Removes one book by uuid from downloads, marks, sticky pages, files, local book tables, book
     * info, every shelf's id list, notices and shelf links.
     */
    public void deleteBook(Context context, String bookId) {
        SQLiteDatabase database = DatabaseHelper.getInstance(context).getWritableDatabase();
        BookDatabase bookDatabase = new BookDatabase(context, database);
        SkinRepository mdb = new MarkDao(database);
        StickyPageStore sdb = new StickyPageStore(database);
        BookInfoSource bookInfoSource = bookDatabase.getBook(bookId);
        // Collects the ids of shelves holding the book into a new list; the label only tags the
        // log output.
        List local = bookDatabase.addShelfIdsContainingBook("★★★本棚から書籍を削除する前 ★★★", bookId, new ArrayList<String>());
        // Each shelf id is parsed as a long and set as the book's timestamp, so after the loop the
        // timestamp holds the last id in the list, and a non-numeric id throws
        // NumberFormatException.
        for (Iterator iterator = local.iterator(); iterator.hasNext(); ) {
            String id = (String) iterator.next();
            if (bookInfoSource != null)
                bookInfoSource.setTimestamp(Long.parseLong(id));
        }
        BookDownloadManager.cancelWithListener(bookId, ProductInfo.ProductType.PRODUCT_NORMAL_BOOK, context);
        mdb.deleteOne(bookId);
        sdb.deleteOne(bookId);
        // A uuid with no stored record skips the file and saveBook steps, but every table delete
        // below still runs.
        if (bookInfoSource != null) {
            if (EpubTextUtils.isNullOrEmpty(bookInfoSource.getCoverUrl())) {
                deleteBookFiles(context, bookInfoSource.getVersion());
            }
            bookDatabase.saveBook(bookInfoSource, context);
        }
        bookDatabase.deleteLocalBook(bookId);
        new BookInfoDao(database).deleteByUuid(bookId);

        // Remove the id from every shelf's _book_ids: with the separator after it, before it, or alone
        database.execSQL(" UPDATE bookshelves SET _book_ids = "
                        + " REPLACE( _book_ids , ? , '' ) "
                        + " WHERE _book_ids LIKE '%' || ? || '%' ",
                new String[] {
                        (new StringBuilder()).append(bookId).append(AppStrings.bookIdSeparator).toString(),
                        bookId
                });
        // With separator S, "x S B" matches no "B S" in the first update, so this second update
        // strips "S B" and leaves "x".
        database.execSQL(" UPDATE bookshelves SET _book_ids = "
                        + " REPLACE( _book_ids , ? , '' ) "
                        + " WHERE _book_ids LIKE '%' || ? || '%' ",
                new String[] {
                        (new StringBuilder()).append(AppStrings.bookIdSeparator).append(bookId).toString(),
                        bookId
                });
        // Catches an id that stands alone; "B" becomes an empty string.
        database.execSQL(" UPDATE bookshelves SET _book_ids = "
                        + " REPLACE( _book_ids , ? , '' ) "
                        + " WHERE _book_ids LIKE '%' || ? || '%' ",
                new String[] {
                        bookId,
                        bookId
                });
        // Called again after the shelf updates, passing the earlier list so the result is added to
        // it.
        bookDatabase.addShelfIdsContainingBook("★★★本棚から書籍を削除した後 ★★★", bookId, local);

        new DownloadNoticeDao(database).deleteByUuid(bookId);
        new BookshelfDao(database).deleteBookByUuid(bookId);
    }

    /**
     * Deletes the books of each course that is not pending, using the same steps per book as
     * deleteAllBooks and the same static guard, and returns the total across courses.
     */
    public synchronized int deleteCourseBooks(Context context,
                                              CourseStatusManager courseStatuses) {
        if (deleting) {
            KReaderLog.debug("★★★ 読み放題書籍削除中...deleteCourseBook()");
            return deletedCount;
        }

        // A null argument returns the current deletedCount, which is 0 when no deletion is
        // running.
        if (courseStatuses == null) {
            KReaderLog.debug("★★★ 読み放題書籍削除中...deleteCourseBook()");
            return deletedCount;
        }

        try {
            deleting = true;
            KReaderLog.debug("★★★ 読み放題書籍削除...開始...deleteCourseBook()");
            SQLiteDatabase database = DatabaseHelper.getInstance(context).getWritableDatabase();
            BookDatabase bookDatabase = new BookDatabase(context, database);
            SkinRepository markDatabase = new MarkDao(database);
            StickyPageStore pageDatabase = new StickyPageStore(database);
            BookshelfDao dao = new BookshelfDao(database);
            List<String> courseIds = new ArrayList<String>();
            BookRecord[] books;

            // 添加需要删除的书籍对应的课程id
            // 按照最大->雑誌->学参的顺序
            if (!courseStatuses.isPending(CourseStatusManager.CourseKind.MAX)) {
                courseIds.add(CourseStatusManager.CourseKind.MAX.code);
                if (!courseStatuses.isPending(CourseStatusManager.CourseKind.MAGAZINE))
                    courseIds.add(CourseStatusManager.CourseKind.MAGAZINE.code);

                if (!courseStatuses.isPending(CourseStatusManager.CourseKind.SCHOOL))
                    courseIds.add(CourseStatusManager.CourseKind.SCHOOL.code);
            }

            // These two checks add a code only when it is already in the list.
            if (!courseStatuses.isPending(CourseStatusManager.CourseKind.MAGAZINE)
                    && !courseStatuses.isPending(CourseStatusManager.CourseKind.MAX)
                    && courseIds.contains(CourseStatusManager.CourseKind.MAGAZINE.code)) {
                courseIds.add(CourseStatusManager.CourseKind.MAGAZINE.code);
            }

            if (!courseStatuses.isPending(CourseStatusManager.CourseKind.SCHOOL)
                    && !courseStatuses.isPending(CourseStatusManager.CourseKind.MAX)
                    && courseIds.contains(CourseStatusManager.CourseKind.SCHOOL.code)) {
                courseIds.add(CourseStatusManager.CourseKind.SCHOOL.code);
            }

            int i = 0;
            Iterator<String> test = courseIds.iterator();
            while (test.hasNext()) {

                // 根据course获取所有的书籍
                books = bookDatabase.getBooksByStore(test.next());
                if (books == null) {
                    continue;
                }

                // deletedCount is replaced with each course's book count, so a caller during the
                // run sees the size of the course now being processed, not the total.
                deletedCount = books.length;
                BookInfoDao bookInfoDao2 = new BookInfoDao(database);
                DownloadNoticeDao noticeDao = new DownloadNoticeDao(database);
                int ix = 0;
                int iy = books.length;
                while (ix < iy) {
                    BookInfoSource book = books[ix];
                    BookDownloadManager.cancelWithListener(book.getVersion(),
                            ProductInfo.ProductType.PRODUCT_NORMAL_BOOK, context);

                    if (EpubTextUtils.isNullOrEmpty(book.getCoverUrl())) {
                        deleteBookFiles(context, book.getVersion());
                    }
                    markDatabase.deleteOne(book.getVersion());
                    pageDatabase.deleteOne(book.getVersion());
                    bookInfoDao2.deleteByUuid(book.getVersion());
                    noticeDao.deleteByUuid(book.getVersion());
                    bookDatabase.saveBook(book, context);
                    bookDatabase.deleteLocalBook(book.getVersion());
                    dao.deleteBookByUuid(book.getVersion());

                    // Counts books across all courses; a course listed twice has its books looked
                    // up and processed a second time.
                    i++;
                    ix++;
                }
            }

            return i;
        } finally {
            deleting = false;
            deletedCount = 0;
            KReaderLog.debug("★★★ 読み放題書籍削除...終了...deleteCourseBook()");
        }
    }

    /**
     * Fetches delivery data for one uuid, stores the book through refreshShelves, optionally
     * places it on the first shelf with room, and starts a rating update; on a failed request
     * nothing local changes.
     */
    public ApiResultCode fetchBookRightsAndSync(Context context, String uuid, boolean flag) {
        SubscriptionApiClient subscriptionApiClient;
        ApiResultCode apiresultcode;
        StringBuilder stringbuilder;
        String query;
        stringbuilder = (new StringBuilder()).append(bookDeliveryUrl).append("?");
        query = "uuid=";
        stringbuilder.append(query).append(uuid);

        subscriptionApiClient = new SubscriptionApiClient(context, false);
        apiresultcode = subscriptionApiClient.execGet(stringbuilder.toString());
        if(ApiResultCode.SUCCESS == apiresultcode) {
            JSONObject jsonobject;
            // The shelf limit comes from a string resource; a non-numeric value throws
            // NumberFormatException.
            int maxbooks = Integer.parseInt(context.getString(R.string.max_books_per_shelf));
            jsonobject = subscriptionApiClient.getResponseObject();
            if (jsonobject == null) {
                return ApiResultCode.UNEXPECTED_ERROR;
            }
            SQLiteDatabase sqlitedatabase;
            BookInfoSource bookinfosource;
            BookDatabase bookdatabase;
            List updatedBooks1;
            sqlitedatabase = DatabaseHelper.getInstance(context).getWritableDatabase();
            bookdatabase = new BookDatabase(context, sqlitedatabase);
            updatedBooks1 = new ArrayList();
            updatedBooks1.add(new PurchasedBook(jsonobject, AppStrings.deliverySource));
            // The book is stored first so that getBook can read it back for shelf placement.
            bookdatabase.refreshShelves(context, updatedBooks1, false);
            bookinfosource = bookdatabase.getBook(uuid);
            if ((AppPreferences.isBalsForce(context))) {
                // 放入第一个未满的书架
                BookshelfDao2.ShelfSummary[] shelfSummaries = (new BookshelfDao2(sqlitedatabase)).loadShelvesBySetting(context);
                int i = shelfSummaries.length;
                int j = 0;
                while(j < i) {
                    BookshelfDao2.ShelfSummary shelfsummary = shelfSummaries[j];
                    int count = (new BookshelfDao(sqlitedatabase)).countBooks(shelfsummary.id);
                    if(count < maxbooks) {
                        bookdatabase.setDate(context, bookinfosource, shelfsummary.id);
                        // Before and after carry the same shelf id.
                        BookshelfSyncController.ShelfChangeLog shelfChangeLog = new BookshelfSyncController.ShelfChangeLog();
                        shelfChangeLog.before.put(BookshelfSyncController.ShelfKey.SHELF_ID, String.valueOf(shelfsummary.id));
                        shelfChangeLog.after.put(BookshelfSyncController.ShelfKey.SHELF_ID, String.valueOf(shelfsummary.id));
                        BookshelfSyncController bookshelfSyncController = new BookshelfSyncController(context,
                                BookshelfSyncController.BookshelfScreen.BOOK_LIST, BookshelfSyncController.BookshelfAction.BOOK_LINK_BOOKSHELF,
                                null, shelfChangeLog);
                        // The flag chooses the sync call: false runs syncShelf, true runs
                        // removeBooksWithSelection.
                        if (!flag)
                            bookshelfSyncController.syncShelf();
                        else
                            bookshelfSyncController.removeBooksWithSelection();
                        break;
                    }
                    j++;
                }
            }

            // Both callbacks are empty, so the rating update's outcome does not affect the
            // returned code.
            RatingUpdateTask2.synchronizedUpdate(context, uuid, true, new RatingUpdateTask2.Callback() {
                @Override
                public void onSuccess() {
                }
                @Override
                public void onError(ApiResultCode error) {
                }
            });
        }

        return apiresultcode;
    }

    /**
     * Same as fetchBookRightsAndSync with the flag false, so a shelf placement is followed by
     * syncShelf.
     */
    public ApiResultCode fetchBookRights(Context context, String uuid) {
        return fetchBookRightsAndSync(context, uuid, false);
    }

    /**
     * Returns the server product records whose version differs from the local rank, querying in
     * batches of up to 100 uuids as "<uuid>=<rank>" pairs.
     */
    public List findUpdatedBooks(Context context, List uuids, BookDatabase bookDatabase) {
        SubscriptionApiClient subscriptionApiClient;
        ArrayList arraylist;
        // The array flag makes every response of this client parse as a JSON array, read back
        // through getResponseArray.
        subscriptionApiClient = new SubscriptionApiClient(context, true);
        arraylist = new ArrayList();
        StringBuilder stringbuilder;
        stringbuilder = new StringBuilder();

        int continuousNumber = 0;
        do {
            stringbuilder.setLength(0);
            int numberOfInputsInDialog = 0;
            // With 150 uuids the first batch covers 100 and the second 50; uuids with no local
            // record are left out of the query but still count toward the 100.
            while (numberOfInputsInDialog < 100 + 0 && continuousNumber < uuids.size()) {
                String myBookId = (String) uuids.get(continuousNumber);
                BookInfoSource bookData = bookDatabase.getBook(myBookId);
                if (bookData != null) {
                    stringbuilder.append(myBookId).append("=").append(bookData.getRank()).append("&");
                }
                numberOfInputsInDialog++;
                continuousNumber++;
                if (continuousNumber >= uuids.size())
                    break;
            }
            // Removes the trailing "&"; an empty list makes one pass with an empty batch, sends
            // nothing and returns an empty list.
            if (stringbuilder.length() > 0)
                stringbuilder.setLength(-1 + stringbuilder.length());
            // 获取服务器书籍信息
            // An empty batch sends no request and is skipped
            if (!EpubTextUtils.isNullOrEmpty(stringbuilder.toString())
                    && ApiResultCode.SUCCESS == subscriptionApiClient.execGet(bookUpdatesUrl
                            + "?" + stringbuilder)) {
                JSONArray jsonarray = subscriptionApiClient.getResponseArray();
                if (jsonarray != null && jsonarray.length() != 0) {
                    int innerNumber = 0;
                    do {
                        if (innerNumber >= jsonarray.length())
                            break;
                        try {
                            app.books.api.ProductInfo terminal = new app.books.api.ProductInfo(jsonarray.getJSONObject(innerNumber));
                            // The server version is parsed as an int and compared with the local
                            // rank; any difference, higher or lower, marks the book as updated.
                            int localRank = bookDatabase.getBook(terminal.getUuid()).getRank();
                            int serverRank = Integer.parseInt(terminal.getProductVersionSys());
                            if (localRank != serverRank)
                                arraylist.add(terminal);
                            innerNumber++;
                            continue;
                        } // 解析失败仍继续
                        catch (JSONException jsonexception) {
                            innerNumber++;
                            continue;
                        }

                    } while (true);
                }
            }
        } while (continuousNumber < uuids.size());

        return arraylist;
    }

    /**
     * Returns the stored date for the uuid, or null when there is no record or the query throws.
     */
    public Date getLastUpdateDate(Context context, String uuid) {
        Date date = null;
        try {
            SQLiteDatabase sqlitedatabase = DatabaseHelper.getInstance(context).getWritableDatabase();
            DatedName datedname = (new BookInfoDao(sqlitedatabase)).findByUuid(uuid);
            if (datedname != null)
                date = datedname.getDate();
        } catch (SQLException sqlexception) {
            KReaderLog.error(sqlexception.toString());
        }
        return date;
    }

    /**
     * Each instance gets its own CourseStatusManager, while the deletion guard stays shared
     * through static fields.
     */
    public SubscriptionManager() {
        courseStatuses = new CourseStatusManager();
    }

    public void saveSubscriptionRecord(Context context, BookNotice booknotice) {
        SQLiteDatabase sqlitedatabase = DatabaseHelper.getInstance(context).getWritableDatabase();
        DownloadNoticeDao noticeDao = new DownloadNoticeDao(sqlitedatabase);
        noticeDao.insert(booknotice);
    }

    /**
     * Stamps each uuid with the current time, inserting a record for new uuids and updating
     * existing ones; a uuid listed twice is inserted once and then updated.
     */
    public void saveFetchTimes(Context context, List uuids) {
        SQLiteDatabase sqlitedatabase = DatabaseHelper.getInstance(context).getWritableDatabase();
        BookInfoDao bookinfodao = new BookInfoDao(sqlitedatabase);
        String uuid;
        for (Iterator iterator = uuids.iterator(); iterator.hasNext(); ) {
            uuid = (String) iterator.next();

            DatedName datedname = new DatedName(uuid);
            // A new Date is taken per uuid, so timestamps within one call can differ slightly.
            datedname.setDate(new Date(System.currentTimeMillis()));
            if (!bookinfodao.exists(uuid)) {
                bookinfodao.insert(datedname);
                continue;
            }
            bookinfodao.update(datedname);
        }
    }

    static {
        courseStatusUrl = ApiClient.withBaseUrl("/subscription/my/course/status/v3");
        productCourseStatusUrl = ApiClient.withBaseUrl("/subscription/my/products/course/status/v3");
        bookDeliveryUrl = ApiClient.withBaseUrl("/subscription/books/delivery/v3");
        bookUpdatesUrl = ApiClient.withBaseUrl("/subscription/books/updates");
        readRightsUrlFormat = ApiClient.withBaseUrl("/subscription/books/%s/read_rights");

        // The deletion guard starts cleared.
        deleting = false;
        deletedCount = 0;
    }

    /**
     * Per-request client: each execGet fills either responseObject or responseArray, chosen by
     * arrayFlag, and the caller reads it only after a SUCCESS result.
     */
    private static class SubscriptionApiClient extends AuthenticatedApiRequest {

        private JSONObject responseObject;
        private JSONArray responseArray;
        private final Context context;
        private boolean arrayFlag;

        SubscriptionApiClient(Context context, boolean arrayFlag) {
            responseObject = null;
            responseArray = null;
            this.context = context;
            this.arrayFlag = arrayFlag;
        }

        /**
         * Runs the authenticated GET and turns exceptions into result codes: EpubMessageException
         * gives NETWORK_ERROR, and an EpubException gives SUBSCRIPTION_TIMEOUT only when its
         * message is exactly "SocketTimeout", otherwise UNEXPECTED_ERROR.
         */
        private ApiResultCode execGet(String url) {
            ApiResultCode apiresultcode;
            try {
                Object[] args = new Object[1];
                args[0] = context;
                // The context is passed as the only vararg, so the response callbacks receive it
                // in args.
                apiresultcode = super.get(url, null, context, args);
                if (ApiResultCode.SUCCESS != apiresultcode) {
                    KReaderLog.debug((new StringBuilder()).append("execGetApi: failed[").append(apiresultcode).append("]").toString());
                } else {
                    KReaderLog.debug((new StringBuilder()).append("execGetApi: success[").append(apiresultcode).append("]").toString());
                }
            } catch (EpubMessageException epubmessageexception) {
                KReaderLog.debug(epubmessageexception.toString());
                apiresultcode = ApiResultCode.NETWORK_ERROR;
            } catch (EpubException epubexception) {
                KReaderLog.debug((new StringBuilder()).append("ex").append(epubexception).toString());
                KReaderLog.debug(epubexception.getMessage());
                // The NETWORK_ERROR and SUBSCRIPTION_TIMEOUT codes produced here are the ones that
                // make fetchReadRights fall back to granting read rights.
                if ("SocketTimeout".equals(epubexception.getMessage())) {
                    apiresultcode = ApiResultCode.SUBSCRIPTION_TIMEOUT;
                } else {
                    apiresultcode = ApiResultCode.UNEXPECTED_ERROR;
                }
            }
            KReaderLog.warn(apiresultcode.name());
            return apiresultcode;
        }

        private JSONObject getResponseObject() {
            return responseObject;
        }

        private JSONArray getResponseArray() {
            return responseArray;
        }

        @Override
        protected int getTimeout() {
            return 1000;
        }

        @Override
        protected int getEffectiveTimeout() {
            // getTimeout returns 1000 here, which is below 3000, so this always returns 3000; the
            // super value is used only when getTimeout is 3000 or more.
            int timeout = getTimeout();
            int res = 3000;
            if (timeout >= res) {
                return super.getEffectiveTimeout();
            }
            return res;
        }

        @Override
        public String buildUrl(String path, String query, Context context) {
            // Path "/x" with query "?a=1" gives "<resource URL>/api/x?a=1"; a null query would
            // append "null".
            return context.getString(R.string.epub_api_url) + "/api" + path + query;
        }

        @Override
        public ApiResultCode processJson(JSONObject json, Object... args) {
            int i = json.length();
            // An empty object leaves responseObject null and returns UNEXPECTED_ERROR, so callers
            // reading getResponseObject see null.
            if (i != 0) {
                KReaderLog.debug((new StringBuilder()).append("json : ").append(json).toString());
                responseObject = json;
            } else {
                return ApiResultCode.UNEXPECTED_ERROR;
            }

            return ApiResultCode.SUCCESS;
        }

        @Override
        protected ApiResultCode processResponse(Response response,
                                                Object... args) throws EpubException {
            // 核心: 请求API之后的响应
            ApiResultCode apiresultcode;
            int i;
            i = getResponseCode(response, context);
            // Only 200, 403 and 404 go on to read the body; 400, 503 and every other status return
            // a fixed code without reading it.
            if (200 == i) {
                return super.processResponse(response, args);
            } else if (i == 400) {
                return ApiResultCode.E08021_INVALID_PARAMETER;
            } else if (i == 503) {
                return ApiResultCode.UNEXPECTED_ERROR;
            } else if (i == 404) {
                apiresultcode = ApiResultCode.E16002_KSUBSCRIPTION_INVALID_UUID_ERROR;
            } else if (i == 403) {
                apiresultcode = ApiResultCode.E16001_KSUBSCRIPTION_NOT_ENTRY_ERROR;
            } else {
                return ApiResultCode.UNEXPECTED_ERROR;
            }

            // 403/404: a body that parses to a non-success result replaces the status-based code
            try {
                // A body that parses to SUCCESS keeps the status-based code, so a 403 still
                // returns E16001; a parse exception is ignored the same way.
                ApiResultCode result = super.processResponse(response, args);
                if (ApiResultCode.SUCCESS != result) {
                    apiresultcode = result;
                }
            } catch (EpubException ee) {
            }
            return apiresultcode;
        }

        @Override
        public ApiResultCode parseStream(InputStream inputstream,
                                         Object... args) throws EpubException {
            // In array mode the array is stored and SUCCESS is returned without checking the
            // length; findUpdatedBooks handles an empty or null array itself.
            if (arrayFlag) {
                responseArray = JsonUtils.readJsonArray(inputstream);
                responseObject = null;
                return ApiResultCode.SUCCESS;
            }
            try {
                // Clearing the array here keeps the two response fields from both holding data at
                // once.
                responseArray = null;
                return super.parseStream(inputstream, args);
            } catch (EpubException e) {
                // The rethrown exception carries no message from the original failure.
                throw new EpubException();
            }
        }
    }
}
