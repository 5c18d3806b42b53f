/*
 * Refreshes one book's data through UnpurchasedBookListService on a background thread, then
 * notifies a listener. The book is given either as a numeric id or as an adapter node. The result
 * code goes to the superclass's onPostExecute but not to the listener, which only learns that the
 * work has finished.
 */
package app.sync;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import app.bookshelf.ui.BookInfoSource;
import jp.galnorex.kreader.android.epub.books.BookListAdapter2;
import jp.galnorex.kreader.android.epub.support.AsyncTaskWrapper;

public class ChapterLoadTask extends AsyncTaskWrapper {
    public interface CompletionListener {
        void onComplete();
    }

    private Context context;
    private SQLiteDatabase database;
    private int bookId;
    private CompletionListener listener;

    public ChapterLoadTask(Context context, SQLiteDatabase database, int bookId, CompletionListener listener) {
        this.context = context;
        this.database = database;
        this.bookId = bookId;
        this.listener = listener;
    }

    public ChapterLoadTask(Context context, SQLiteDatabase database, BookListAdapter2.AdapterNode node, CompletionListener listener) {
        this.context = context;
        this.database = database;
        // The node's content is cast to a BookInfoSource array and its first element supplies the
        // id. The node must therefore hold a non-empty array of that type, or this constructor
        // throws.
        BookInfoSource[] sources = (BookInfoSource[]) node.getContent();
        this.bookId = sources[0].getDefaultId();
        this.listener = listener;
    }

    public ApiResultCode fetchInBackground(Void... _unused) {
        UnpurchasedBookListService apiClient = new UnpurchasedBookListService(context, database, bookId);
        return apiClient.refresh();
    }

    protected void handleResult(ApiResultCode result) {
        super.onPostExecute(result);
        // The listener is called whatever the refresh returned, so it cannot tell success from
        // failure.
        listener.onComplete();
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return fetchInBackground((Void[]) params);
    }

    @Override
    protected void onPostExecute(Object result) {
        handleResult((ApiResultCode) result);
    }
}
