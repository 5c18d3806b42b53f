/*
 * Fetches bookshelf lists in the background and reports the outcome to a listener. The first
 * constructor fetches both lists. The second fetches one: the primary list (BookshelfListRequest
 * built with true) when forceRefresh is set, the secondary list otherwise. doInBackground runs
 * fetchInBackground, and onPostExecute passes its result code to dispatchResult. dispatchResult
 * checks the fetched lists for null and then picks the listener callback from the code.
 */
package app.sync;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import app.net.EpubException;
import jp.galnorex.kreader.android.epub.support.AsyncTaskWrapper;

public class BookshelfSyncTask extends AsyncTaskWrapper {
    private boolean forceRefresh;
    private Context context;
    private SQLiteDatabase database;
    private boolean fetchAll;
    private final BookshelfSyncListener listener;
    /**
     * Both lists start empty, so a list not fetched in this run reaches onSuccess empty rather
     * than null.
     */
    private List primaryItems;
    private List secondaryItems;

    public BookshelfSyncTask(Context context, SQLiteDatabase database, BookshelfSyncListener listener) {
        this.forceRefresh = false;
        this.context = context;
        this.database = database;
        this.fetchAll = true;
        this.listener = listener;
        this.primaryItems = new ArrayList();
        this.secondaryItems = new ArrayList();
    }

    public BookshelfSyncTask(Context context, SQLiteDatabase database, boolean forceRefresh,
                             BookshelfSyncListener listener) {
        this.context = context;
        this.database = database;
        this.fetchAll = false;
        this.forceRefresh = forceRefresh;
        this.listener = listener;
        this.primaryItems = new ArrayList();
        this.secondaryItems = new ArrayList();
    }

    /**
     * Any EpubException becomes NETWORK_ERROR, otherwise the result is SUCCESS; when both lists
     * are fetched and the second request throws, primaryItems already holds the first result.
     */
    protected ApiResultCode fetchInBackground(Void... voids) {
        try {
            if (!this.fetchAll) {
                if (!this.forceRefresh) {
                    this.secondaryItems = (new BookshelfListRequest(this.context, this.database, false)).fetchBookshelves();
                    return ApiResultCode.SUCCESS;
                }

                this.primaryItems = (new BookshelfListRequest(this.context, this.database, true)).fetchBookshelves();
                return ApiResultCode.SUCCESS;
            }

            this.primaryItems = (new BookshelfListRequest(this.context, this.database, true)).fetchBookshelves();
            this.secondaryItems = (new BookshelfListRequest(this.context, this.database, false)).fetchBookshelves();
            return ApiResultCode.SUCCESS;
        } catch (EpubException e) {
            return ApiResultCode.NETWORK_ERROR;
        }
    }

    protected void dispatchResult(ApiResultCode result) {
        // Calls the wrapper's onPostExecute directly, because this class overrides that method to
        // get here.
        super.onPostExecute(result);
        // A list is null only if a fetch returned null, since the fields start non-null. With the
        // first constructor forceRefresh is false, so the third check also applies to
        // secondaryItems.
        if (this.fetchAll && (this.primaryItems == null || this.secondaryItems == null)) {
            this.listener.onFailure();
            return;
        }

        if (this.forceRefresh && this.primaryItems == null) {
            this.listener.onFailure();
            return;
        }

        if (!this.forceRefresh && this.secondaryItems == null) {
            this.listener.onFailure();
            return;
        }

        // A thrown EpubException leaves the unassigned lists at their initial empty values, so
        // NETWORK_ERROR passes the null checks and reaches onNetworkError.
        switch (result) {
            case SUCCESS:
                // Lists are passed secondary first, matching the listener's parameter order.
                this.listener.onSuccess(this.secondaryItems, this.primaryItems);
                return;
            case BOOKSHELF_NOT_FOUND:
                this.listener.onNotFound();
                return;
            case NETWORK_ERROR:
                this.listener.onNetworkError();
                return;
            case RESPONSE_PARSE_ERROR:
                this.listener.onParseError();
                return;
            default:
                this.listener.onFailure();
        }
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return fetchInBackground((Void[]) params);
    }

    @Override
    protected void onPostExecute(Object result) {
        dispatchResult((ApiResultCode) result);
    }

    public interface BookshelfSyncListener {
        void onNetworkError();

        void onParseError();

        void onNotFound();

        void onSuccess(List secondaryItems, List primaryItems);

        void onFailure();
    }
}
