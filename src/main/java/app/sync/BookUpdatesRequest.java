/*
 * Fetches updated EPUB books from the server and writes each one into the local bookshelf store.
 * requestUpdates builds the query and passes the stores, flag map and thumbnail map to the
 * inherited get, and parseStream reads them back by position. When a book's comic flag differs
 * from the known one, its bookmark, shelf and skin data are cleared and a server sync is started.
 * Hidden, unavailable books are collected and cleaned up in one call after the loop.
 */
package app.sync;

import android.content.Context;
import android.database.sqlite.SQLiteConstraintException;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

import app.books.api.ProductInfo;
import app.books.api.PurchasedBook;
import app.bookshelf.ui.BookInfoSource;
import app.bookshelf.ui.BookRecord;
import app.db.BookshelfStore2;
import app.db.ShelfDataStore;
import app.db.SkinRepository;
import app.net.EpubException;
import jp.galnorex.kreader.android.epub.support.BookImageCache;
import jp.galnorex.kreader.android.epub.support.EpubDownloadHelper;
import jp.galnorex.kreader.android.epub.support.JsonUtils;
import jp.galnorex.kreader.android.epub.support.KReaderLog;

public class BookUpdatesRequest extends ApiClient {
    /**
     * One shared instance serves every call, and requestUpdates is synchronized on the class, so
     * only one request uses it at a time.
     */
    private static BookUpdatesRequest instance = new BookUpdatesRequest();

    private static String endpointUrl;

    static {
        endpointUrl = ApiClient.withBaseUrl("/epubapi/books/updates?");
    }

    private BookUpdatesRequest() {
    }

    /**
     * Every key and value in queryParams must be a String, since each is cast, and they are
     * appended as they are. For example, a map of since to 5 gives a URL ending in
     * updates?fileType=EPUB&since=5.
     */
    public static synchronized ApiResultCode requestUpdates(Context context,
                                                             BookshelfStore2 bookshelfStore, ShelfDataStore shelfDataStore,
                                                             SkinRepository skinRepository, Map queryParams, Map comicFlags,
                                                             Map thumbnailUrls)
            throws EpubException {
        StringBuilder builder = new StringBuilder();
        builder.append("fileType=EPUB");
        for (Object hit : queryParams.keySet()) {
            String key = (String) hit;
            builder.append("&");
            builder.append(key).append("=").append((String) queryParams.get(key));
        }

        // The last six arguments are in the order parseStream reads params 0 to 5: bookshelfStore,
        // shelfDataStore, skinRepository, comicFlags, context, thumbnailUrls.
        return instance.get(endpointUrl + builder, null, context, bookshelfStore,
                                shelfDataStore, skinRepository, comicFlags, context, thumbnailUrls);
    }

    @Override
    protected int getTimeout() {
        return 3000;
    }

    @Override
    protected int getEffectiveTimeout() {
        // getTimeout returns 3000, which is not above the 3000 threshold, so this returns 3000 and
        // not the inherited value.
        int timeout = getTimeout();
        int threshold = 3000;
        if (timeout > threshold) {
            return super.getEffectiveTimeout();
        } else {
            return threshold;
        }
    }

    @Override
    public ApiResultCode parseStream(InputStream stream, Object... params)
            throws EpubException {
        JSONArray books = JsonUtils.readJsonArray(stream);
        // An empty array returns SUCCESS before any store, cache or cleanup is touched.
        if (books.length() == 0) {
            return ApiResultCode.SUCCESS;
        }

        BookshelfStore2 bookshelfStore = (BookshelfStore2) params[0];
        ShelfDataStore shelfDataStore = (ShelfDataStore) params[1];
        SkinRepository skinRepository = (SkinRepository) params[2];
        Map comicFlags = (Map) params[3];
        Context context = (Context) params[4];
        Map thumbnailUrls = (Map) params[5];

        // 修復対象のBook.versionを保持するリスト
        List<String> incompleteBooks = new ArrayList<>();
        for (PurchasedBook purchasedBook : PurchasedBook.parseBookArray(books)) {
            ProductInfo product = purchasedBook.getProduct();
            String thumbnailUrl = (String) thumbnailUrls.get(product.getUuid());
            BookImageCache.hasCachedImage(product.getUuid(),
                    thumbnailUrl, context);

            BookInfoSource bookInfoSource;
            try {
                // A SQLiteConstraintException from this insert or the store calls after it skips
                // the rest of this book and logs its product id, and the loop goes on with the
                // next book.
                bookshelfStore.insertProduct(purchasedBook);

                ProductInfo oldProduct = purchasedBook.getProduct();

                boolean comicFlag = oldProduct.getComicFlag();
                // comicFlags needs a Boolean for every uuid in the response, because a missing
                // entry cannot be unboxed and that exception is not caught here.
                boolean knownComicFlag = (Boolean) comicFlags.get(oldProduct.getUuid());
                if (comicFlag != knownComicFlag) { // コミックフラグが変わった場合
                    bookshelfStore.resetBookmark(oldProduct.getUuid());
                    shelfDataStore.deleteOne(oldProduct.getUuid());
                    skinRepository.deleteOne(oldProduct.getUuid());

                    // The outcome of this server sync is only logged. It does not change the local
                    // deletes above or the value this method returns.
                    SyncTask syncTask = new SyncTask(
                            context,
                            oldProduct.getUuid(),
                            true,
                            new SyncTask.SyncCallback() {
                                @Override
                                public void onSuccess() {
                                    if (KReaderLog.enabled) KReaderLog.info(
                                            "change comicFlag : complete bookmark and sticky delete server");
                                }

                                @Override
                                public void onFailure() {
                                    if (KReaderLog.enabled) KReaderLog.info(
                                            "change comicFlag : failed bookmark and sticky delete server");
                                }
                            });
                    syncTask.executeSerially(new Void[0]);
                }

                bookInfoSource = bookshelfStore.getBook(purchasedBook.getProduct().getUuid());
                // Only a BookRecord that is both hidden and not available counts as incomplete,
                // and its version is added to the cleanup list.
                if (bookInfoSource instanceof BookRecord && !bookInfoSource.isAvailable(context)
                        && bookInfoSource.isHidden()) {
                    incompleteBooks.add(bookInfoSource.getVersion());
                }
            } catch (SQLiteConstraintException e) {
                KReaderLog.error("Unique Constraint Error [ProductId=" +
                        purchasedBook.getProduct().getProductId() + "]");
            }
        }

        // 修復
        if (!incompleteBooks.isEmpty()) {
            // 不完全な書籍のデータを削除する
            KReaderLog.warn(
                    "delete incompleteHispeedBooks : " + incompleteBooks);
            // All collected versions go to a single cleanup call, made only after every book in
            // the response has been processed.
            EpubDownloadHelper.cleanupIncompleteBooks(context,
                    incompleteBooks.toArray(new String[0]));
        }

        // SUCCESS is returned even when books were skipped by the constraint handler.
        return ApiResultCode.SUCCESS;
    }
}
