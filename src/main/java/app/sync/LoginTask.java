/*
 * Runs a login in the background and reports the outcome to a LoginCallback on the UI thread. On
 * one build variant it first requests member status and the store count, and any EpubException
 * there ends the login as NETWORK_ERROR. It then checks for a stored token, fetches a posting flag
 * and a string from the session request, and keeps both in fields. onPreExecute shows a
 * non-cancelable wait dialog. handleResult dismisses that dialog and passes the fields to the
 * callback only when the code is SUCCESS.
 */
package app.sync;

import android.app.Dialog;
import android.content.Context;

import app.auth.token.TokenStore;
import app.dialog.LayoutModes;
import app.dialog.WaitDialog;
import app.net.EpubException;
import jp.galnorex.kreader.android.epub.support.AsyncTaskWrapper;
import jp.galnorex.kreader.android.epub.support.BuildVariant;

/**
 * Background login. Any EpubException inside login() is turned into a ApiResultCode, so handleResult
 * never receives null.
 */
public class LoginTask extends AsyncTaskWrapper {
    private final Context context;
    /**
     * Null until onPreExecute creates it, which is why handleResult checks it before dismissing.
     */
    private Dialog progressDialog;
    /**
     * Written by login on the background thread and read in handleResult; meaningful only for a
     * SUCCESS result.
     */
    private boolean loginFlag;
    private String sessionToken;
    private final SnsPostStatusRequest session;
    private final LoginCallback callback;

    public LoginTask(Context context, String sessionKey, LoginCallback callback) {
        this.context = context;
        this.session = new SnsPostStatusRequest(sessionKey, context);
        this.callback = callback;
    }

    private Dialog createDialog() {
        return new WaitDialog(context);
    }

    protected ApiResultCode login(Void... params) {
        if (BuildVariant.isBwBuild()) {
            try {
                int layoutMode = LayoutModes.getLayoutMode(context);
                // A status result other than SUCCESS does not stop the login; it only skips the
                // count request, and the token check still runs.
                if (-1 == layoutMode) {
                    // the store count is only requested once the member status is known
                    NicoMemberIdRequest task = new NicoMemberIdRequest(context, false);
                    ApiResultCode result = task.requestStatus();
                    if (ApiResultCode.SUCCESS == result) {
                        new MessageCountRequest(context).requestStoreCount();
                    }
                } else {
                    new MessageCountRequest(context).requestStoreCount();
                }
            } catch (EpubException e) {
                // Failing here returns before the token check, so no session fetch is attempted.
                return ApiResultCode.NETWORK_ERROR;
            }
        }
        try {
            boolean hasToken = new TokenStore(context).hasToken();
            // Without a stored token the task reports LOGIN_FAILED and makes no session request.
            if (!hasToken) {
                return ApiResultCode.LOGIN_FAILED;
            }
            // If the second call throws, loginFlag is already set but the result is not SUCCESS,
            // so the callback never reads it.
            loginFlag = session.fetchCanPost();
            sessionToken = session.getCopyRightString();
            return ApiResultCode.SUCCESS;
        } catch (EpubException exception) {
            ApiResultCode result = exception.getStatus();
            // An exception that carries no status code becomes UNEXPECTED_ERROR.
            if (result == null) {
                return ApiResultCode.UNEXPECTED_ERROR;
            }
            return result;
        }
    }

    @Override
    protected Object doInBackground(Object[] params) {
        // The cast adapts the wrapper's Object-typed signature to login's parameter.
        return login((Void[]) params);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        progressDialog = createDialog();
        // Not cancelable, so the user cannot close the dialog before a result arrives.
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    @Override
    protected void onPostExecute(Object result) {
        handleResult((ApiResultCode) result);
    }

    protected void handleResult(ApiResultCode errorCode) {
        // The base post-execute step runs before the dialog is dismissed and before any callback.
        super.onPostExecute(errorCode);
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        switch (errorCode) {
            case LOGIN_FAILED: {
                callback.onLoginFailed();
                break;
            }
            case NETWORK_ERROR: {
                callback.onNetworkError();
                break;
            }
            case SERVER_MAINTENANCE: {
                callback.onServerMaintenance();
                break;
            }
            case SUCCESS: {
                callback.onSuccess(context, loginFlag, sessionToken);
                break;
            }
            // Every code not matched above, including UNEXPECTED_ERROR and other statuses taken
            // from the exception, goes to onUnexpectedError.
            default: {
                callback.onUnexpectedError();
                break;
            }
        }
    }

    /**
     * Each finished run calls exactly one of these methods, chosen by the switch in handleResult.
     */
    public interface LoginCallback {

        void onLoginFailed();

        void onNetworkError();

        void onServerMaintenance();

        void onSuccess(Context context, boolean loginFlag, String sessionToken);

        void onUnexpectedError();
    }
}
