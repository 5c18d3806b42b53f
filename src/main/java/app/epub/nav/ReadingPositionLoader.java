/*
 * Loads the current book's position data on a worker thread and hands it to a LoadCallback on the
 * main thread. load() first asks the server through PositionRequest. It falls back to a window of
 * series books from BookDatabase when that request returns without SUCCESS or with no items, or
 * when the network is down, and then fetches related items through RelatedItemsRequest. The inner
 * request classes write bookInfo, currentPage, nextPage, items and relatedItems directly, and
 * resolveEntries then adds local book details and derives currentPosition and nextPage from items.
 * onStart is posted before the work and onLoaded after it, reading the fields as they then stand.
 */
package app.epub.nav;

import app.bookshelf.ui.BookInfoSource;

import app.db.BookDatabase;
import app.db.BookshelfStore2;

import app.sync.ApiResultCode;
import app.sync.UrlBuilder;

import app.net.EpubException;

import app.sync.AuthenticatedApiRequest;

import app.reader.glue.BaseActivity;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

import jp.galnorex.kreader.android.epub.support.AppPreferences;
import jp.galnorex.kreader.android.epub.support.JsonUtils;
import jp.galnorex.kreader.android.epub.support.KReaderLog;
import jp.galnorex.kreader.android.epub.support.NetworkUtils;
import jp.galnorex.kreader.android.epub.viewer.epub.finishreading.ProductInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import okhttp3.Response;

public class ReadingPositionLoader {

    /**
     * Only the context is static. The results below are each loader's own, and its inner request
     * classes write them.
     */
    private static Context appContext;

    /**
     * Id of the book being read; each entry's uuid is compared with it to find the current place,
     * and both requests look up their book by it.
     */
    private String currentId;
    private BookshelfStore2 repository;
    private LoadCallback listener;

    /**
     * Built from the whole position response; stays null unless a position response was parsed.
     */
    protected BaseActivity bookInfo;
    private ProductInfo currentPage;
    /**
     * Set from the response's "next" object or, failing that, from the entry right after the
     * current book in resolveEntries.
     */
    private ProductInfo nextPage;
    /**
     * resolveEntries casts every entry to ProductInfo, so any list stored here must hold only
     * ProductInfo.
     */
    protected List items;
    protected List relatedItems;
    /**
     * Index into items reported to onLoaded; stays 0 when the current book is not found in the
     * list.
     */
    protected int currentPosition;

    /**
     * Starts this loader's results empty.
     */
    public ReadingPositionLoader(Context context, BookshelfStore2 repository, String currentId, LoadCallback listener) {
        // Every new loader replaces the shared static context, so all loaders use the most
        // recently passed one.
        appContext = context;
        this.currentId = currentId;
        this.repository = repository;
        this.listener = listener;
        items = new ArrayList();
        relatedItems = new ArrayList();
        bookInfo = null;
        currentPage = null;
        nextPage = null;
    }

    public void load() {
        // A fresh single-thread executor per call; shutdown() below still lets this one task run
        // to the end, after which the thread exits.
        ExecutorService executorService = Executors.newSingleThreadExecutor();
        executorService.execute(new Runnable() {
            @Override
            public void run() {

                // リスナーのスタート
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    // Posted to the main looper before onLoaded is, so the callback always gets
                    // onStart first.
                    public void run() {
                        listener.onStart();
                    }
                });
                if (NetworkUtils.isNetworkAvailable(appContext)) {
                    // ネットワークが利用可能な場合の処理
                    try {
                        // If findBook returns null, fetch returns UNEXPECTED_ERROR without sending
                        // a request, and the database fallback below runs.
                        ApiResultCode posResult = new PositionRequest().fetch(appContext, repository.findBook(currentId));
                        if (posResult == ApiResultCode.SUCCESS) {
                            // ネットワークから表示用データ取得成功
                            if (!items.isEmpty()) {

                                // 取得したデータからパース処理
                                resolveEntries(items, true);
                            } else {
                                // 取得データに問題があるとき

                                // DBが使用可能な時
                                if (repository instanceof BookDatabase && currentId != null) {
                                    // 現在位置
                                    items = nearbyItems((BookDatabase) repository, currentId, 100);

                                    // 取得したデータからパース処理
                                    resolveEntries(items, true);
                                }
                            }
                        } else {
                            // 通信に成功するがデータなしの時や通信エラーの時
                            // DBが使用可能な時
                            if (repository instanceof BookDatabase && currentId != null) {
                                // 現在位置
                                items = nearbyItems((BookDatabase) repository, currentId, 100);

                                // 取得したデータからパース処理
                                resolveEntries(items, true);
                            }

                        }
                    } catch (EpubException e) {
                        // An exception skips the database fallback entirely, but the related-items
                        // request below still runs.
                        KReaderLog.error(e.getClass().getSimpleName(), e);
                    }

                    // relation は共通処理
                    try {
                        // Runs in every online case, whatever the position request returned.
                        ApiResultCode result = new RelatedItemsRequest().fetch(appContext, repository.findBook(currentId));
                        if (result == ApiResultCode.SUCCESS) {
                            // ネットワークから relation 表示用データ取得成功
                            if (!relatedItems.isEmpty()) {

                                // 取得したデータからパース処理
                                resolveEntries(relatedItems, false);
                            }
                        }
                    } catch (EpubException e) {
                        // Statuses other than 200 and 404 arrive here as exceptions, leaving
                        // relatedItems unchanged.
                        KReaderLog.error(e.getClass().getSimpleName(), e);
                    }

                } else {
                    // ネットワークが利用不可能な場合の処理
                    // DBが使用可能な時
                    if (repository instanceof BookDatabase && currentId != null) {
                        // 現在位置
                        items = nearbyItems((BookDatabase) repository, currentId, 100);

                        // 取得したデータからパース処理
                        resolveEntries(items, true);
                    }

                }

                // リスナー設定とUI更新
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    public void run() {
                        KReaderLog.debug("currentBookPosition : " + currentPosition);
                        // Runs after every field write on the worker thread; the lists are passed
                        // as they are, without copying.
                        listener.onLoaded(bookInfo,  currentPage, nextPage, items, relatedItems, currentPosition);
                    }
                });
            }
        });
        executorService.shutdown();
    }

    // Item リストをItemDetailに変換
    private void resolveEntries(List entries, boolean lookupPosition) {

        // Set on the current book's entry so that the next iteration treats its successor as the
        // next page.
        boolean setCurrentBook = false;
        // Starts at -1 because it is incremented before use, giving the first entry index 0.
        int idx = -1;
        Iterator entriesIter = entries.iterator();

        while(entriesIter.hasNext()) {
            ProductInfo record = (ProductInfo)entriesIter.next();
            idx++;
            // Entries with no local book keep their server-supplied title and thumbnail.
            BookInfoSource info = repository.findBook(record.getUuid());
            if (info != null) {
                record.setDetail(info);
                record.setSelected(info.isAvailable(appContext));
                record.setTitle(info.getTitle());
                record.setThumbnailUrl(info.getThumbnailUrl());


            }

            // Calls equals on currentId, so it must be non-null here; for related items
            // lookupPosition is false, so the loop never changes currentPosition or nextPage.
            if (currentId.equals(record.getUuid()) && lookupPosition) {
                currentPosition = idx;
                setCurrentBook = true;
                // 次の要素で nextPage と位置を設定する
                continue;
            }

            // Example with entries A, B, C, D and current B: B sets currentPosition to 1, then C
            // becomes nextPage and, not being last, moves currentPosition to 3. With current C, D
            // is last, so currentPosition becomes 3. If the current book is last, this block never
            // runs and currentPosition stays at its own index.
            if (setCurrentBook) {
                // A nextPage taken from the server's "next" object takes priority over the list
                // successor.
                if (nextPage == null) {
                    nextPage = record;
                }

                // 対象書籍が最後以外のとき
                if (idx != entries.size()-1) {
                    currentPosition = idx + 1;
                } else {
                    currentPosition = idx;
                }

                setCurrentBook = false;
            }
        }
        // Refreshes nextPage's title and thumbnail from the local database whichever source it
        // came from; this also runs when resolving related items.
        if (nextPage == null) {
            return;
        }

        BookInfoSource info = repository.findBook(nextPage.getUuid());
        if (info == null) {
            return;
        }

        nextPage.setTitle(info.getTitle());
        nextPage.setThumbnailUrl(info.getThumbnailUrl());

    }

    /**
     * Returns up to range series books around currentId, with the window shifted inward at either
     * end so it stays full when enough books exist.
     */
    private List nearbyItems(BookDatabase db, String currentId, int range) {
        List items = new ArrayList();

        List bookInfoSources = db.getSeriesBooks2(currentId);
        if (bookInfoSources == null) {
            return items;
        } else if (bookInfoSources.isEmpty()) {
            return items;
        }

        // Each book is mapped with FinishReadingMapper and currentId is looked up in the result;
        // when it is not found, the index is -1 and the clamping below yields a window starting at
        // 0.
        List ids = (List) bookInfoSources.stream().map(new FinishReadingMapper()).collect(Collectors.toList());
        int currentIdx = ids.indexOf(currentId);
        // With range 100 and 250 books, current at 120 gives idx 71 then 171, so books 71 to 170
        // with the current one 49 places in; current at 240 gives 191, capped at 250, so books 150
        // to 249; with 30 books the whole list is returned.
        int idx = Math.max(currentIdx - (range - 1) / 2, 0);
        idx = Math.min(idx + range, bookInfoSources.size());
        int start = Math.max(idx - range, 0);
        int end = idx;

        List src = bookInfoSources.subList(start, end);
        // Copying out of the subList gives a list that does not depend on the database result.
        items.addAll(src);
        return items;
    }


    /**
     * Fetches the reading position and writes the results straight into its loader's fields.
     */
    class PositionRequest extends AuthenticatedApiRequest {

        @Override
        protected int getTimeout() {
            // Both requests use the same timeout value, which AuthenticatedApiRequest applies.
            return 70000;
        }

        @Override
        public String buildUrl(String baseUrl, String userId, Context context) {
            return baseUrl;
        }


        @Override
        protected ApiResultCode processJson(JSONObject json, Object... args) throws JSONException {
            if (json == null) {
                return ApiResultCode.UNEXPECTED_ERROR;
            }

            // Built from the whole object before the optional "current" and "next" are read, so it
            // is set even when they are absent.
            bookInfo = new BaseActivity(json);

            JSONObject currentObject = json.optJSONObject("current");
            if (currentObject != null) {
                currentPage = new ProductInfo(currentObject);
            }

            JSONObject nextObject = json.optJSONObject("next");
            if (nextObject != null) {
                nextPage = new ProductInfo(nextObject);
            }

            // Reset before "items" is read, so a response without that array leaves items empty
            // and load() falls back to the database.
            items = new ArrayList();

            JSONArray itemArray = JsonUtils.optJSONArray("items", json);
            if (itemArray == null) {
                return ApiResultCode.SUCCESS;
            }

            for(int i = 0; i < itemArray.length(); ++i) {
                ProductInfo record = new ProductInfo(itemArray.getJSONObject(i));
                // With safe search on, adult records are dropped; the preference is read again for
                // each record.
                boolean safeSearch = AppPreferences.isSafeSearchModeState(appContext);
                if (!safeSearch || !record.isAdult()) {
                    items.add(record);
                }
            }

            return ApiResultCode.SUCCESS;
        }

        @Override
        protected ApiResultCode processResponse(Response response, Object... args) throws EpubException {
            switch(response.code()) {
                case 200:
                case 404:
                    // The varargs become {args, status}, which is the layout parseStream relies on
                    // when it reads the status from args[1].
                    return super.processResponse(response, args, response.code());
                default:
                    return ApiResultCode.UNEXPECTED_ERROR;
            }
        }

        @Override
        public ApiResultCode parseStream(InputStream stream, Object... args) throws EpubException {
            JSONObject result = null;
            try {
                Integer code = (Integer) args[1];
                switch(code) {
                    case 200:
                    case 404:
                        // A 404 body is parsed as JSON just like a 200 body.
                        result = JsonUtils.readJsonObject(stream);
                        break;
                    default:
                        return ApiResultCode.UNEXPECTED_ERROR;
                }

                // The return value of processJson is not used, so every pass through here without
                // a JSONException reports SUCCESS.
                processJson(result, args);
            } catch (JSONException e) {
                KReaderLog.debug("JSON parse error.", e);
                return ApiResultCode.UNEXPECTED_ERROR;
            }
            return ApiResultCode.SUCCESS;
        }

        public ApiResultCode fetch(Context context, BookInfoSource book) throws EpubException {

            HashMap headers = new HashMap();
            if (book != null) {
                // Sends a GET to the continue URL built from the book's version, with an empty
                // header map.
                return get(UrlBuilder.getContinueUrl(context, book.getVersion()), null, context, headers);
            } else {
                return ApiResultCode.UNEXPECTED_ERROR;
            }
        }
    }

    /**
     * Fetches related items into its loader's relatedItems list. Unlike the position request, other
     * statuses throw instead of returning an error code.
     */
    class RelatedItemsRequest extends AuthenticatedApiRequest {

        @Override
        protected int getTimeout() {
            return 70000;
        }

        @Override
        public String buildUrl(String baseUrl, String userId, Context context) {
            return baseUrl;
        }


        @Override
        public ApiResultCode processJson(JSONObject json, Object... args) throws JSONException {
            // Unlike the position request, a null object counts as success and leaves relatedItems
            // as it was.
            if (json == null) {
                return ApiResultCode.SUCCESS;
            }

            JSONArray itemArray = JsonUtils.optJSONArray("items", json);
            // Reset only once a response object exists; an object without "items" leaves the list
            // empty.
            relatedItems = new ArrayList();
            if (itemArray == null) {
                return ApiResultCode.SUCCESS;
            }

            for(int i = 0; i < itemArray.length(); ++i) {
                ProductInfo record = new ProductInfo(itemArray.getJSONObject(i));
                boolean safeSearch = AppPreferences.isSafeSearchModeState(appContext);
                if (!safeSearch || !record.isAdult()) {
                    relatedItems.add(record);
                }
            }
            return ApiResultCode.SUCCESS;
        }

        @Override
        protected ApiResultCode processResponse(Response response, Object... args) throws EpubException {
            switch(response.code()) {
                case 200:
                case 404:
                    // Only the original args are passed on, since this parseStream does not read
                    // the status.
                    return super.processResponse(response, args);
                default:
                    if (KReaderLog.enabled) {
                        KReaderLog.error("failed to load related items");
                    }

                    throw new EpubException("failed to load related items", response.code());
            }
        }

        @Override
        public ApiResultCode parseStream(InputStream stream, Object... args) throws EpubException {
            JSONObject result = JsonUtils.readJsonObject(stream);

            try {
                return processJson(result, args);
            } catch (JSONException e) {
                if (KReaderLog.enabled) {
                    KReaderLog.debug("JSON parse error.", e);
                }

                // JSON errors are rethrown as EpubException, which load() catches and logs.
                throw new EpubException(e);
            }
        }

        public ApiResultCode fetch(Context context, BookInfoSource book) throws EpubException {
            HashMap headers = new HashMap();
            // A null book returns UNEXPECTED_ERROR without sending a request; otherwise a GET goes
            // to the relation URL for the book's version.
            return book == null ? ApiResultCode.UNEXPECTED_ERROR : get(UrlBuilder.getRelationUrl(context, book.getVersion()), null, context, headers);
        }
    }

    /**
     * For each load() call, both methods run on the main thread, onStart once before the work and
     * onLoaded once after it.
     */
    public interface LoadCallback {

        void onStart();

        /**
         * currentPosition indexes into items; bookInfo and currentPage come only from the server
         * and stay null unless a position response was parsed.
         */
        void onLoaded(BaseActivity bookInfo, ProductInfo currentPage, ProductInfo nexPage, List items, List relatedItems, int currentPosition);
    }
}
