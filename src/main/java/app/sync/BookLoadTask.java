/*
 * Fetches a single bookshelf entry in the background and reports a success, a network error, or a
 * generic error to a listener. loadBook stores the fetched entry in a field, and reportResult
 * later passes it to onSuccess.
 */
package app.sync;

import android.content.Context;

import app.books.api.BookshelfEntry;
import app.net.EpubException;
import jp.galnorex.kreader.android.epub.support.AsyncTaskWrapper;

public class BookLoadTask extends AsyncTaskWrapper {
    private final BookshelfRequest loader;
    private final BookLoadListener listener;
    private BookshelfEntry book;

    /**
     * The request is built with its reload flag off, and book starts as an empty entry until
     * loadBook replaces it.
     */
    public BookLoadTask(Context context, String shelfSetId, BookLoadListener listener) {
        this.loader = new BookshelfRequest(context, shelfSetId, false);
        this.listener = listener;
        this.book = new BookshelfEntry();
    }

    protected ApiResultCode loadBook(Void... params) {
        try {
            book = loader.fetch();
            return ApiResultCode.SUCCESS;
        } catch (EpubException e) {
            return ApiResultCode.NETWORK_ERROR;
        }
    }

    protected void reportResult(ApiResultCode result) {
        super.onPostExecute(result);
        switch (result) {
            case SUCCESS:
                listener.onSuccess(book);
                break;
            case NETWORK_ERROR:
                listener.onNetworkError();
                break;
            default:
                listener.onError();
                break;
        }
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return loadBook((Void[]) params);
    }

    @Override
    protected void onPostExecute(Object result) {
        reportResult((ApiResultCode) result);
    }

    public interface BookLoadListener {
        void onSuccess(BookshelfEntry book);

        void onNetworkError();

        void onError();
    }
}
