/*
 * Runs a bookshelf sync request as an async task and maps its result code to one method of a
 * callback supplied by the caller. The constructor builds a BookshelfSyncRequest from the items,
 * the context and the web-API flag. doInBackground forwards to runSync, which needs a stored token
 * before it sends anything, and onPostExecute forwards the returned code to dispatchResult. Every
 * branch except success hands the callback the list from the worker's getPendingItems.
 */
package app.sync;

import android.content.Context;

import java.util.List;

import app.auth.token.TokenStore;
import app.net.EpubException;
import jp.galnorex.kreader.android.epub.support.AsyncTaskWrapper;

public class BookshelfActionTask extends AsyncTaskWrapper {
    private final Context context;
    private final BookshelfSyncRequest worker;
    private final SyncCallback callback;

    public BookshelfActionTask(Context context, List items, boolean useWebapi, SyncCallback callback) {
        this.context = context;
        this.worker = new BookshelfSyncRequest(items, context, useWebapi);
        this.callback = callback;
    }

    /**
     * Without a stored token the request is skipped and LOGIN_FAILED is returned. An EpubException
     * thrown by sendRequest becomes NETWORK_ERROR instead of propagating.
     */
    protected ApiResultCode runSync(Void... params) {
        try {
            if (new TokenStore(this.context).hasToken()) {
                return this.worker.sendRequest();
            }
            return ApiResultCode.LOGIN_FAILED;
        } catch (EpubException e) {
            return ApiResultCode.NETWORK_ERROR;
        }
    }

    protected void dispatchResult(ApiResultCode result) {
        super.onPostExecute(result);
        switch (result) {
            case SUCCESS:
                // Only the success branch reads getUpdateVersion and passes the context along;
                // every other branch passes the worker's pending items.
                this.callback.onSyncSuccess(this.context, this.worker.getUpdateVersion());
                return;
            case NETWORK_ERROR:
                this.callback.onNetworkError(this.worker.getPendingItems());
                return;
            case SERVER_MAINTENANCE:
                this.callback.onMaintenance(this.worker.getPendingItems());
                return;
            case LOGIN_FAILED:
                this.callback.onLoginFailed(this.worker.getPendingItems());
                return;
            case PRODUCT_NOT_FOUND:
                this.callback.onProductNotFound(this.worker.getPendingItems());
                return;
            case E00196_AUTO_SYNC_BOOKSHELF_CONFLICT:
                this.callback.onBookshelfConflict(this.worker.getPendingItems());
                return;
            case E99002_DIFFERENT_ID_PAIR:
                this.callback.onIdPairMismatch(this.worker.getPendingItems());
                return;
            case CREATE_PARAMETER_ERROR:
                this.callback.onParameterError(this.worker.getPendingItems());
                return;
            // Any code not listed above, for example UNEXPECTED_ERROR, is reported the same way as
            // CREATE_PARAMETER_ERROR.
            default:
                this.callback.onParameterError(this.worker.getPendingItems());
                return;
        }
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return runSync((Void[]) params);
    }

    @Override
    protected void onPostExecute(Object result) {
        dispatchResult((ApiResultCode) result);
    }

    /**
     * dispatchResult calls exactly one of these methods for each result code it receives.
     */
    public interface SyncCallback {
        void onBookshelfConflict(List list);

        void onIdPairMismatch(List list);

        void onLoginFailed(List list);

        void onMaintenance(List list);

        void onNetworkError(List list);

        void onParameterError(List list);

        void onProductNotFound(List list);

        void onSyncSuccess(Context context, Long updateVersion);
    }
}
