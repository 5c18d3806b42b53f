/*
 * Fetches the purchased books changed since the last recorded revision, page by page, and stores
 * them in the local book database. sync writes the context, DAOs and both lookup maps onto one
 * shared instance under a class lock, then calls requestBookList. processResponse parses each 200
 * response and passes it to handleBookPage. handleBookPage saves that page's books and calls
 * requestBookList again while the response carries a non-empty nextUrl. The final page saves the
 * check time and the server's nextRevisionDate, so the next sync asks only for later changes.
 */
package app.sync;

import android.content.Context;
import android.database.sqlite.SQLiteConstraintException;
import android.text.format.Time;

import app.bookshelf.ui.BookRecord;
import app.books.api.ProductInfo;
import app.books.api.PurchasedBook;
import app.db.BookshelfStore2;
import app.db.ShelfDataStore;
import app.db.SkinRepository;
import okhttp3.Response;
import app.net.EpubException;
import jp.galnorex.kreader.android.epub.support.AppPreferences;
import jp.galnorex.kreader.android.epub.support.BookImageCache;
import jp.galnorex.kreader.android.epub.support.EpubDownloadHelper;
import jp.galnorex.kreader.android.epub.support.EpubTextUtils;
import jp.galnorex.kreader.android.epub.support.JsonUtils;
import jp.galnorex.kreader.android.epub.support.KReaderLog;
import util001.framework.init.AppStrings;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 更新のあった蔵書を取得するAPIクライアント
 *
 */
public class BookSyncRequest extends AuthenticatedApiRequest {

    /** インスタンス */
    private static BookSyncRequest instance = new BookSyncRequest();

    /** コンテキスト */
    private Context context;

    /** 書籍DAO */
    private BookshelfStore2 bookDao;

    /** ブックマークDAO */
    private ShelfDataStore bookmarkDao;

    /** 付箋DAO */
    private SkinRepository stickyDao;

    /**
     * Maps a book UUID to its previously stored comic flag; values are cast to Boolean, and a UUID
     * with no entry skips the flag comparison.
     */
    private Map bookFlags;

    /**
     * Maps a book UUID to the image URL passed to BookImageCache.hasCachedImage.
     */
    private Map bookUrls;

    /**
     * 次のページのURL
     */
    private String nextUrl;


    /**
     * 更新のあった蔵書を取得します
     * @return 処理結果
     * @throws EpubException
     */
    private ApiResultCode requestBookList() throws EpubException {

        // A non-null nextUrl means a page chain is in progress; it is a full URL taken from the
        // previous response, so it is fetched without parameters.
        String url = nextUrl;

        // 次のページのURLがある場合
        if (url != null) {
            return get(url, null, context);
        }

        url = ApiClient.withBaseUrl(ApiPaths.bookUpdatesPath);

        Map<String, String> parameterMap = new HashMap<String, String>();
        String revisionDate;

        // 保存済みのリビジョン日時がある場合
        revisionDate = AppPreferences.getBookVersionRevisionDate(context);
        // The revisionDate comes from the value saved by the last finished sync, else the server
        // time, else AppStrings.DEFAULT_REVISION_DATE.
        if (revisionDate != null) {
            parameterMap.put("revisionDate", revisionDate);
            return get(url, parameterMap, context);
        }

        // サーバー時間を取得する
        Time time = SystemTimeRequest.getSystemTime(context);
        if (time != null) {
            // サーバー時間（秒）をリビジョン日時とする
            String revDate = String.valueOf(time.toMillis(false) / 1000L);
            // toMillis(false) divided by 1000 drops the milliseconds, e.g. 1234567890999 becomes
            // 1234567890 seconds.
            parameterMap.put("revisionDate", revDate);
            return get(url, parameterMap, context);
        } else {
            // サーバー時間が取得できなかった場合
            revisionDate = AppStrings.DEFAULT_REVISION_DATE;
            parameterMap.put("revisionDate", revisionDate);
            return get(url, parameterMap, context);
        }

    }

    /**
     * レスポンスの本文を取得して、JSONオブジェクトを返します。
     * @param response HTTP/HTTPSレスポンス
     * @return レスポンスの本文
     * @throws EpubException
     */
    private static JSONObject parseResponseBody(Response response) throws EpubException {
        return JsonUtils
                .readJsonObject(response.body().byteStream());
    }

    /**
     * 蔵書一覧のレスポンスを処理します
     * @param json レスポンスのJSON
     * @throws EpubException
     */
    private ApiResultCode handleBookPage(JSONObject json)throws EpubException {
        // A JSONException from any getString here, such as a missing nextRevisionDate, is rethrown
        // as EpubException.
        try {
            if (json.has("books")) {
                JSONArray books = json.getJSONArray("books");

                // Books are saved before the paging decision, so each page is stored even if a
                // later page fails.
                processIncompleteBooks(books);

            }

            // isNull is true both for a JSON null and for an absent key, and either case ends the
            // chain.
            if (json.isNull("nextUrl")) {

                // The revision date is written only after the final page, so an interrupted chain
                // leaves the old date and the next sync repeats from it.
                AppPreferences.setBookVersionCheckTime(context, System.currentTimeMillis());

                String revDate = json.getString("nextRevisionDate");

                AppPreferences.setBookVersionRevisionDate(context, revDate);

                // The instance is shared across sync calls, so a leftover nextUrl would make the
                // next requestBookList resume a finished chain instead of starting fresh.
                nextUrl = null;
                return ApiResultCode.SUCCESS;

            } else {

                String url = json.getString("nextUrl");

                if (!EpubTextUtils.isNullOrEmpty(url)) {
                    nextUrl = json.getString("nextUrl");
                    // Paging recurses: each further page is requested from inside the handling of
                    // the previous one, so N pages nest N requests.
                    return requestBookList();

                } else {

                    // An empty-string nextUrl finishes the sync exactly like null.
                    AppPreferences.setBookVersionCheckTime(context, System.currentTimeMillis());

                    String revDate = json.getString("nextRevisionDate");

                    AppPreferences.setBookVersionRevisionDate(context, revDate);

                    nextUrl = null;
                    return ApiResultCode.SUCCESS;
                }

            }

        } catch (JSONException e) {
            throw new EpubException(e);
        }
    }

    /**
     * 更新のあった蔵書を取得します
     * @return 処理結果
     * @throws EpubException
     */
    public static ApiResultCode sync(Context context, BookshelfStore2 bookDao,
            ShelfDataStore bookmarkDao, SkinRepository stickyDao,
            Map bookFlags, Map bookUrls) throws EpubException{
        ApiResultCode result;
        // The class lock serializes sync calls, because every call overwrites the same singleton's
        // fields before requesting.
        synchronized (BookSyncRequest.class) {
            instance.context = context;
            instance.bookDao = bookDao;
            instance.bookmarkDao = bookmarkDao;
            instance.stickyDao = stickyDao;
            instance.bookFlags = bookFlags;
            instance.bookUrls = bookUrls;
            result = instance.requestBookList();
        }
        return result;
    }

    /**
     * 取得した蔵書をDBに保存し、未完了の書籍を削除します
     * @param books 蔵書のJSON配列
     */
    private void processIncompleteBooks(JSONArray books) {

        // これ以上処理が続くのはforループが1回以上必要なとき
        if (books.length() == 0) {
            return;
        }

        List<String> incompleteIds = new ArrayList<String>();
        // A null list from parseBookArray ends processing with nothing saved.
        List<PurchasedBook> bookList = PurchasedBook.parseBookArray(books);

        if (bookList == null)  {
            return;
        }

        for (PurchasedBook book : bookList) {

            ProductInfo p = book.getProduct();

            String url = (String) bookUrls.get(p.getUuid());
            BookImageCache.hasCachedImage(p.getUuid(), url, context);
            try {
                // If the insert throws, the flag check and the completeness check for this book
                // are skipped too.
                bookDao.insertProduct(book);

                ProductInfo product = book.getProduct();

                // コミックフラグが変わった場合はブックマーク・付箋を削除する
                if (bookFlags.get(product.getUuid()) != null
                        && product.getComicFlag() != (Boolean)(bookFlags.get(product.getUuid()))) {

                    // The stored Boolean is unboxed, so values are compared, not references. The
                    // local resets and deletes run before SyncTask asks the server to delete, and
                    // its callbacks only log the outcome.
                    bookDao.resetBookmark(product.getUuid());

                    bookmarkDao.deleteOne(product.getUuid());
                    stickyDao.deleteOne(product.getUuid());

                    new SyncTask(context, product.getUuid(), true, new SyncTask.SyncCallback() {

                        @Override
                        public void onSuccess() {
                            if(KReaderLog.enabled)
                                KReaderLog.info("change comicFlag : complete bookmark and sticky delete server");
                        }

                        @Override
                        public void onFailure() {
                            if(KReaderLog.enabled)
                                KReaderLog.info("change comicFlag : failed bookmark and sticky delete server");
                        }
                    }).executeSerially(new Void[0]);

                }

                // Read after the insert, so the record reflects the product just stored.
                BookRecord record = (BookRecord) bookDao.getBook(book.getProduct()
                        .getUuid());

                // The versions of existing records that do not report isAvailable are collected and
                // passed to cleanupIncompleteBooks after the loop.
                if (record != null && !record.isAvailable(context)) {
                    incompleteIds.add(record.getVersion());
                }

            } catch (SQLiteConstraintException | IllegalArgumentException e) {
                // Only the failing book is skipped; the loop continues with the rest of the page.
                KReaderLog.error("Unique Constraint Error [ProductId="
                                         + book.getProduct().getProductId() + "]");
            }
        }

        if (incompleteIds.isEmpty()) {
            return;
        }

        KReaderLog.warn("delete incompleteHispeedBooks : " + incompleteIds);

        // One cleanup call covers every incomplete version from this page, after all of its books
        // are stored.
        EpubDownloadHelper.cleanupIncompleteBooks(context, incompleteIds.toArray(new String[0]));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected int getTimeout() {
        return 3000;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected int getEffectiveTimeout() {
        // With getTimeout returning 3000, the else branch gives 3000; super's value is used only
        // if getTimeout returns more than 3000.
        int requestTimeout = getTimeout();

        if (requestTimeout > 3000) {
            return super.getEffectiveTimeout();
        } else {
            return 3000;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected ApiResultCode processResponse(Response response, Object... params)throws EpubException {

        int statusCode = response.code();

        if (statusCode == HttpURLConnection.HTTP_OK) {

            JSONObject json = parseResponseBody(response);

            // 次ページの取得結果に関わらず成功として扱う
            handleBookPage(json);

            // handleBookPage's own result is ignored, so a 200 page reports SUCCESS even when a
            // later page returned an error code; exceptions still propagate.
            return ApiResultCode.SUCCESS;

        } else if (statusCode == HttpURLConnection.HTTP_BAD_REQUEST) {

            // A 400 status gives INPUT_VALIDATION_ERRORS, and any other non-200 status gives
            // UNEXPECTED_ERROR.
            return ApiResultCode.INPUT_VALIDATION_ERRORS;

        } else {

            return ApiResultCode.UNEXPECTED_ERROR;

        }

    }

}
