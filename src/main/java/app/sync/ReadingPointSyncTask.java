/*
 * Uploads a list through SnsCountRequest on a background thread and reports the outcome to a
 * ReadingPointListener. doInBackground checks for a stored token and then calls submit.
 * onPostExecute routes the result code to one listener callback and passes it the uuids the
 * uploader reports.
 */
package app.sync;

import android.app.Activity;

import java.util.List;

import app.auth.token.TokenStore;
import app.net.EpubException;
import jp.galnorex.kreader.android.epub.support.AsyncTaskWrapper;

/**
 * SNSカウント同期用タスク
 *
 */
public class ReadingPointSyncTask extends AsyncTaskWrapper {

    private final Activity activity;
    private final SnsCountRequest uploader;
    private final ReadingPointListener listener;

    public interface ReadingPointListener {

        void onError(List list);
        void onSynced(List list);
        void onUpdated(List list);
        void onConflict(List list);
        void onLoginRequired(Activity activity);
    }

    /**
     * コンストラクタ
     *
     * @param activity
     * @param list
     * @param listener
     */
    public ReadingPointSyncTask(final Activity activity, final List list,
                             final ReadingPointListener listener) {
        this.activity = activity;
        this.uploader = new SnsCountRequest(list, activity);
        this.listener = listener;
    }

    /**
     * The mapping is fixed: SUCCESS calls onLoginRequired, NETWORK_ERROR calls onSynced,
     * LOGIN_FAILED calls onConflict, SERVER_MAINTENANCE calls onUpdated, and every other code
     * calls onError.
     */
    protected void notifyResult(ApiResultCode result) {
        super.onPostExecute(result);
        switch (result) {
            case SUCCESS:
                this.listener.onLoginRequired(activity);
                break;
            case NETWORK_ERROR:
                this.listener.onSynced(uploader.getUuids());
                break;
            case LOGIN_FAILED:
                this.listener.onConflict(uploader.getUuids());
                break;
            case SERVER_MAINTENANCE:
                this.listener.onUpdated(uploader.getUuids());
                break;
            default:
                this.listener.onError(uploader.getUuids());
        }
    }

    protected ApiResultCode uploadInBackground(Void... params) {

        try {
            // With no token, submit is never called and the result is LOGIN_FAILED, which reaches
            // onConflict.
            final TokenStore tokenStore = new TokenStore(activity);
            if (!tokenStore.hasToken()) {
                return ApiResultCode.LOGIN_FAILED;
            }

            return this.uploader.submit();
        } catch (EpubException e) {
            return ApiResultCode.NETWORK_ERROR;
        }
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return uploadInBackground((Void[]) params);
    }

    @Override
    protected void onPostExecute(Object result) {
        notifyResult((ApiResultCode) result);
    }

}
