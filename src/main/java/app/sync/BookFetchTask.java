/*
 * Fetches a bookshelf entry, imports its shelves into the local store, and reports the outcome to
 * a listener. fetchBooks runs as the background step and turns every outcome into an
 * ApiResultCode, storing the fetched entry and the imported list in fields. reportResult then
 * reads those fields and routes the code to one of three listener methods.
 */
package app.sync;

import android.app.Dialog;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import app.books.api.BookshelfEntry;
import app.db.BookshelfStore2;
import app.net.EpubException;
import app.net.EpubMessageException;
import jp.galnorex.kreader.android.epub.support.AsyncTaskWrapper;

class BookFetchTask extends AsyncTaskWrapper {
    private Context context;
    private BookshelfEntry book;
    private String bookId;
    private List books = new ArrayList();
    private FetchListener listener;
    private boolean forceReload;
    private Dialog progressDialog;
    private final BookshelfStore2 repository;

    BookFetchTask(Context context, String bookId, BookshelfStore2 repository, boolean forceReload, FetchListener fetchListener) {
        this.context = context;
        this.bookId = bookId;
        this.repository = repository;
        this.listener = fetchListener;
        this.forceReload = forceReload;
    }

    /**
     * A null entry from the request gives UNEXPECTED_ERROR, and so does a null list from the
     * importer. The list is assigned to books before its null check, so books holds null in that
     * case.
     */
    protected ApiResultCode fetchBooks(Void... params) {
        List list;
        try {
            BookshelfRequest request = new BookshelfRequest(this.context, this.bookId, this.forceReload);
            this.book = request.fetch();
            if (this.book == null) {
                return ApiResultCode.UNEXPECTED_ERROR;
            }
            list = new BookshelfSetImporter(this.context, this.repository, this.book, this.forceReload).importBookshelves();
            this.books = list;
        } catch (EpubMessageException e) {
            return ApiResultCode.NETWORK_ERROR;
        } catch (EpubException e) {
            return e.getStatus() == null ? ApiResultCode.UNEXPECTED_ERROR : e.getStatus();
        }
        if (list == null) {
            return ApiResultCode.UNEXPECTED_ERROR;
        }
        return ApiResultCode.SUCCESS;
    }


    /**
     * Dismisses the progress dialog if one is set, then routes by code. SUCCESS calls onLoaded
     * with the stored entry and list, NETWORK_ERROR calls onNetworkError, and every other code
     * goes to onError with the code itself.
     */
    protected void reportResult(ApiResultCode apiResultCode) {
        super.onPostExecute(apiResultCode);
        Dialog dialog = this.progressDialog;
        if (dialog != null) {
            dialog.dismiss();
        }
        int ordinal = apiResultCode.ordinal();
        if (ordinal != ApiResultCode.SUCCESS.ordinal()) {
            if (ordinal == ApiResultCode.NETWORK_ERROR.ordinal()) {
                this.listener.onNetworkError();
                return;
            }
            this.listener.onError(apiResultCode);
            return;
        }
        this.listener.onLoaded(this.book, this.books);
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return fetchBooks((Void[]) params);
    }

    @Override
    protected void onPostExecute(Object result) {
        reportResult((ApiResultCode) result);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }


    public interface FetchListener {
        void onNetworkError();

        void onError(ApiResultCode apiResultCode);

        void onLoaded(BookshelfEntry bookshelfEntry, List list);
    }
}
