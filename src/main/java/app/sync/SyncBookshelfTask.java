/*
 * A loader that pushes bookshelf deletions and book ids to the server and then clears the matching
 * local data. The constructor splits a nested id array into book, add and delete ids. sync, run
 * from loadInBackground, needs a stored token; it sends the delete request first and the UUID
 * status request second, and stops at the first code that is not SUCCESS. After a successful
 * request, updateLocalBookshelf removes the add and book ids from the book store, the book ids
 * from the other two stores, and any finished download entry for those ids.
 */
package app.sync;

import android.content.Context;

import app.auth.token.TokenStore;
import app.db.BookshelfStore2;
import app.db.ShelfDataStore;
import app.db.SkinRepository;
import androidx.loader.content.AsyncTaskLoader;
import jp.galnorex.kreader.android.epub.support.BookDownloadManager;

public class SyncBookshelfTask extends AsyncTaskLoader {
    private String[] addIds;
    private String[] bookIds;
    private String[] deleteIds;
    private Context context;
    private BookshelfStore2 bookStore;
    private SkinRepository markingStore;
    private ShelfDataStore bookmarkStore;

    public SyncBookshelfTask(Context context, String[][] bookIds, BookshelfStore2 bookStore, SkinRepository markingStore, ShelfDataStore bookmarkStore) {
        super(context);
        this.context = context;
        // Indexes 1 and 2 are read only when the outer array has more than two entries. For a
        // one-element array only bookIds is set, and addIds and deleteIds stay null.
        if (!(bookIds == null || bookIds.length <= 0 || bookIds == null || bookIds.length <= 2)) {
            this.addIds = bookIds[1];
            this.deleteIds = bookIds[2];
        }
        if (!(bookIds == null || bookIds.length <= 0 || bookIds == null)) {
            this.bookIds = bookIds[0];
        }
        this.bookStore = bookStore;
        this.markingStore = markingStore;
        this.bookmarkStore = bookmarkStore;
    }

    @Override
    public Object loadInBackground() {
        // AsyncTaskLoader calls this on a worker thread. The ApiResultCode from sync is returned
        // as an Object.
        return sync();
    }

    public ApiResultCode sync() {
        try {
            TokenStore tokenStore = new TokenStore(this.context);
            if (tokenStore.hasToken()) {
                // Deletion is skipped when there are no delete ids. A delete result that is not
                // SUCCESS is returned at once, and nothing local changes.
                if (this.deleteIds != null && this.deleteIds.length > 0) {
                    ExternalLinkDeleteRequest deleteRequest = new ExternalLinkDeleteRequest(
                            this.deleteIds,
                            this.context);
                    ApiResultCode result = deleteRequest.deleteProducts();
                    if (ApiResultCode.SUCCESS != result) {
                        return result;
                    }
                    // No book ids follow, so the local bookshelf is updated right after the deletion
                    if (this.bookIds == null || this.bookIds.length <= 0) {
                        updateLocalBookshelf();
                    }
                }
                if (this.bookIds != null) {
                    // An empty bookIds array ends with SUCCESS and no status request, after any
                    // local update the deletion branch has already made.
                    if (this.bookIds == null || this.bookIds.length <= 0) {
                        return ApiResultCode.SUCCESS;
                    }
                    UuidStatusRequest statusRequest = new UuidStatusRequest(this.bookIds, this.context);
                    ApiResultCode result = statusRequest.sendUuidRequest();
                    if (ApiResultCode.SUCCESS != result) {
                        return result;
                    }
                    updateLocalBookshelf();
                    return result;
                }
                // A null bookIds array ends here.
                return ApiResultCode.INPUT_VALIDATION_ERRORS;
            }
            return ApiResultCode.LOGIN_FAILED;
        } catch (Exception e) {
            return ApiResultCode.NETWORK_ERROR;
        }
    }

    private void updateLocalBookshelf() {
        // addIds are removed even when bookIds is null, because this runs before the early return
        // below.
        this.bookStore.removeAll(this.addIds, this.context);
        String[] ids = this.bookIds;
        if (ids == null) {
            return;
        }
        this.bookStore.removeAll(this.bookIds, this.context);
        this.bookmarkStore.deleteNames(this.bookIds);
        this.markingStore.deleteNames(this.bookIds);
        // Only entries whose download is finished for the normal-book type are removed; the other
        // ids are left as they are.
        for (String bookId : ids) {
            boolean isFinished = BookDownloadManager.isFinished(bookId, ProductInfo.ProductType.PRODUCT_NORMAL_BOOK);
            if (isFinished) {
                BookDownloadManager.removeFinishedEntry(bookId, ProductInfo.ProductType.PRODUCT_NORMAL_BOOK);
            }
        }
    }
}
