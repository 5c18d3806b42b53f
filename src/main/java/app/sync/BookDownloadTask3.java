/*
 * Inserts one book record into the bookshelf store as a background task and reports whether the
 * insert succeeded. The constructor captures every argument that db.insertBook needs.
 * doInBackground goes through run, which makes that single call. onPostExecute then casts the
 * result back to Boolean for reportResult, which runs the base onPostExecute before notifying the
 * callback.
 */
package app.sync;

import android.content.Context;

import app.bookshelf.ui.BookInfoSource;
import app.db.BookshelfStore2;
import jp.galnorex.kreader.android.epub.support.AsyncTaskWrapper;

public class BookDownloadTask3 extends AsyncTaskWrapper {
    private Context context;
    private final BookshelfStore2 db;
    private BookInfoSource bookInfo;
    private final ResultCallback listener;
    private String downloadId;
    private long errorMessageCount;
    private int invalidBookCode;
    private boolean downloadComplete;
    private long contentLength;

    public BookDownloadTask3(Context context, BookshelfStore2 db, BookInfoSource bookInfo, String downloadId, long errorMessageCount, int invalidBookCode, boolean downloadComplete, long contentLength, ResultCallback resultCallback) {
        this.context = context;
        this.db = db;
        this.bookInfo = bookInfo;
        this.downloadId = downloadId;
        this.errorMessageCount = errorMessageCount;
        this.invalidBookCode = invalidBookCode;
        this.downloadComplete = downloadComplete;
        this.contentLength = contentLength;
        this.listener = resultCallback;
    }

    /**
     * Returns insertBook's result unchanged. The params array is not read, because every input
     * comes from the constructor.
     */
    protected Boolean run(Void... params) {
        return this.db.insertBook(this.bookInfo, this.downloadId, this.errorMessageCount, this.invalidBookCode, this.downloadComplete, this.contentLength);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    protected void reportResult(Boolean result) {
        super.onPostExecute(result);
        this.listener.onResult(result);
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return run((Void[]) params);
    }

    @Override
    protected void onPostExecute(Object result) {
        reportResult((Boolean) result);
    }

    /**
     * Called once per task with the outcome of the insert.
     */
    public interface ResultCallback {
        void onResult(boolean result);
    }
}
