package jp.galnorex.kreader.android.epub.auth;

import android.content.Context;

import jp.galnorex.kreader.android.epub.support.LoginState;

/**
 * Login checks of the screens that need a logged-in user.
 */
public abstract class AuthHelper {

    /**
     * True when no user is logged in, so account pages such as my page are not available.
     */
    public static boolean isRestricted(Context context) {
        return !LoginState.needsLogin(context);
    }

    public static void startLogin(Context context) {
        AppInitializer.startLoginActivity(context);
    }
}
