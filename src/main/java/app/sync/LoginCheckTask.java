/*
 * Checks the login state on a background thread and returns a Runnable. onPostExecute posts that
 * Runnable to the supplied Handler, so dialogs, activity launches and callbacks run there. With no
 * stored token and authentication not activated, the Runnable shows a dialog that leads to the
 * login activity. When offline it proceeds directly. Otherwise the ordinal of the user data check
 * picks proceed, logout with relaunch, or failure. A null result, from other ordinals or an
 * EpubException, posts nothing.
 */
package app.sync;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;

import app.auth.token.TokenStore;
import app.net.EpubException;
import jp.galnorex.kreader.android.epub.R;
import jp.galnorex.kreader.android.epub.auth.AppInitializer;
import jp.galnorex.kreader.android.epub.auth.LoginActivity;
import jp.galnorex.kreader.android.epub.support.AppPreferences;
import jp.galnorex.kreader.android.epub.support.AsyncTaskWrapper;
import jp.galnorex.kreader.android.epub.support.NetworkUtils;

public class LoginCheckTask extends AsyncTaskWrapper<Void, Void, Runnable> {

    public static interface LoginCallback {
        void onLoginFailed();

        void onProceed();
    }

    private final Context context;
    private final LoginCallback callback;
    private final String userId;
    private final Handler handler;
    /**
     * True with the first constructor. When false, ordinal 4 calls onLoginFailed instead of
     * logging out and opening the login screen.
     */
    private boolean loginPrompt;

    public LoginCheckTask(Context context, String userId, LoginCallback loginCallback, Handler handler) {
        this.loginPrompt = true;
        this.context = context;
        this.userId = userId;
        this.callback = loginCallback;
        this.handler = handler;
    }

    public LoginCheckTask(Context context, String userId, LoginCallback loginCallback, Handler handler, boolean loginPrompt) {
        this.context = context;
        this.userId = userId;
        this.callback = loginCallback;
        this.handler = handler;
        this.loginPrompt = loginPrompt;
    }

    @Override
    protected Runnable doInBackground(Void... voids) {
        try {
            // A missing token alone does not stop the check. It stops only when authentication is
            // also not activated.
            if (!new TokenStore(this.context).hasToken()) {
                if (!AppPreferences.isAuthenticationActivated(this.context.getApplicationContext())) {
                    return new Runnable() {
                        public void run() {
                            // Neither callback runs on this path. The OK button only starts the
                            // login activity.
                            new AlertDialog.Builder(LoginCheckTask.this.context).setMessage(R.string.login_auth_inactivated).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    AppInitializer.startLoginActivity(LoginCheckTask.this.context);
                                }
                            }).show();
                        }
                    };
                }
            }
            // Offline users proceed without the user data request.
            boolean isNetworkAvailable = NetworkUtils.isNetworkAvailable(this.context);
            if (!isNetworkAvailable) {
                return new Runnable() {
                    public void run() {
                        LoginCheckTask.this.callback.onProceed();
                    }
                };
            }
            // switch on the ordinal of the user data check result
            switch (new UserDataFetcher().fetchUserData(this.context, this.userId).ordinal()) {
                // Ordinal 0 proceeds, 4 depends on loginPrompt and 48 fails.
                case 0:
                    return new Runnable() {
                        public void run() {
                            LoginCheckTask.this.callback.onProceed();
                        }
                    };
                case 4:
                    if (!this.loginPrompt) {
                        return new Runnable() {
                            public void run() {
                                LoginCheckTask.this.callback.onLoginFailed();
                            }
                        };
                    }
                    return new Runnable() {
                        public void run() {
                            AppInitializer.logout(LoginCheckTask.this.context);
                            LoginActivity.launchWithMessage(LoginCheckTask.this.context, R.string.auth_login_error);
                        }
                    };
                case 48:
                    return new Runnable() {
                        public void run() {
                            LoginCheckTask.this.callback.onLoginFailed();
                        }
                    };
                // Any other ordinal returns null, so nothing is posted and neither callback runs.
                default:
                    return null;
            }
        } catch (EpubException e) {
            // A failed fetch also yields null and is silently dropped.
            return null;
        }
    }

    /**
     * Posts instead of running directly, so the work runs on the Handler's thread. It is skipped
     * when the task was cancelled or the result is null.
     */
    protected void postResult(Runnable runnable) {
        super.onPostExecute(runnable);
        if (!isCancelled() && runnable != null) {
            handler.post(runnable);
        }
    }

    @Override
    protected void onPostExecute(Runnable result) {
        // All result handling goes through postResult.
        postResult(result);
    }
}
