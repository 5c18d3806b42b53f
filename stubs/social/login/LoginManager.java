/*
 * Stand-in for the Facebook SDK's LoginManager (a sign-in service, not rebuilt). No Facebook app or
 * server is reached: a login fails as not authorised, since nobody can sign in here, unless a test
 * has named the user who signs in; logging out forgets the current token.
 */
package social.login;

import android.app.Activity;

import java.util.Collection;

import social.core.AccessToken;
import social.core.CallbackManager;
import social.core.FacebookAuthorizationException;
import social.core.FacebookCallback;

public final class LoginManager {
    private static final LoginManager INSTANCE = new LoginManager();

    /** The user a login signs in; only tests set it. */
    static AccessToken signingIn;

    private FacebookCallback<LoginResult> callback;

    private LoginManager() {
    }

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        AccessToken accessToken = signingIn;
        if (accessToken == null) {
            if (callback != null) {
                callback.onError(new FacebookAuthorizationException("Nobody is signed in: Facebook login is not available."));
            }
            return;
        }
        AccessToken.setCurrentAccessToken(accessToken);
        if (callback != null) {
            callback.onSuccess(new LoginResult(accessToken));
        }
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }
}
