/*
 * Checks for a stored token in the background and, if one exists, runs the skin update before
 * reporting success. fetchLogin produces a result code, and onPostExecute hands it to
 * handleLoginResult, which picks one of the callback methods. The credentials only go to the
 * SkinDepotUpdate and back out through onLoggedIn; the check itself reads TokenStore.
 */
package app.sync;

import android.content.Context;

import app.auth.token.TokenStore;
import app.net.EpubException;
import jp.galnorex.kreader.android.epub.support.AsyncTaskWrapper;

public class LoginTask2 extends AsyncTaskWrapper {
    public interface LoginCallback {
        void onLoggedIn(Context context, String[] credentials);

        void onLoginFailed();

        void onNetworkError();

        void onFailed();
    }

    private final Context context;
    private final String[] credentials;
    private final SkinDepotUpdate sessionManager;
    private final LoginCallback callback;

    public LoginTask2(Context context, String[] credentials, LoginCallback callback) {
        this.context = context;
        this.credentials = credentials;
        this.sessionManager = new SkinDepotUpdate(credentials, context);
        this.callback = callback;
    }

    protected ApiResultCode fetchLogin(Void... _unused) {
        try {
            TokenStore tokenStore = new TokenStore(this.context);
            boolean tokenValid = tokenStore.hasToken();
            // With no stored token there is no network call and the result is LOGIN_FAILED. An
            // EpubException from updateSkins becomes NETWORK_ERROR.
            if (tokenValid) {
                sessionManager.updateSkins();
                return ApiResultCode.SUCCESS;
            }
            return ApiResultCode.LOGIN_FAILED;
        } catch (EpubException e) {
            return ApiResultCode.NETWORK_ERROR;
        }
    }

    protected void handleLoginResult(ApiResultCode result) {
        super.onPostExecute(result);
        switch (result) {
            case SUCCESS -> callback.onLoggedIn(context, credentials);
            case NETWORK_ERROR -> callback.onNetworkError();
            case LOGIN_FAILED -> callback.onLoginFailed();
            // fetchLogin only returns the three codes named above, so onFailed is reached only
            // when some other code comes in through onPostExecute.
            default -> callback.onFailed();
        }
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return fetchLogin((Void[]) params);
    }

    @Override
    protected void onPostExecute(Object result) {
        handleLoginResult((ApiResultCode) result);
    }
}
