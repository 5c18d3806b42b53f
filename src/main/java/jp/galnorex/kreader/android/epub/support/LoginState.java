/*
 * Answers login questions by combining two stored values: whether TokenStore holds a token, and
 * the LoginStatus saved in AppPreferences. Every method builds a fresh TokenStore from the
 * context, so each answer reflects what is stored at call time. The saved status is read only on
 * the branch the token check allows. The bw, nico and combined checks need a token, while the two
 * initial checks read the status only when no token exists.
 */
package jp.galnorex.kreader.android.epub.support;

import android.content.Context;

import app.subscription.CourseStatusManager;
import app.auth.token.TokenStore;

public abstract class LoginState {

    /**
     * True only when there is no token and the saved status is INITIAL. A token makes it false
     * whatever the status.
     */
    public static boolean isInitialState(Context context) {
        TokenStore tokenStore = new TokenStore(context);
        boolean hasToken = tokenStore.hasToken();
        if (!hasToken) {
            AppPreferences.LoginStatus loginStatus = AppPreferences.getLoginStatus(context);
            if (loginStatus == AppPreferences.LoginStatus.INITIAL) {
                return true;
            }
        }
        return false;
    }

    public static boolean isBwLoginOnly(Context context) {
        TokenStore tokenStore = new TokenStore(context);
        boolean hasToken = tokenStore.hasToken();
        if (hasToken) {
            AppPreferences.LoginStatus loginStatus = AppPreferences.getLoginStatus(context);
            return (loginStatus == AppPreferences.LoginStatus.BW_LOGIN_ONLY);
        }
        return false;
    }

    public static boolean isNicoLoginOnly(Context context) {
        TokenStore tokenStore = new TokenStore(context);
        boolean hasToken = tokenStore.hasToken();
        if (hasToken) {
            AppPreferences.LoginStatus loginStatus = AppPreferences.getLoginStatus(context);
            return (loginStatus == AppPreferences.LoginStatus.NICO_LOGIN_ONLY);
        }
        return false;
    }

    /**
     * Matches the combined NICO_BW_LOGIN_ALL status, not a bw-only one.
     */
    public static boolean isBwLoginAll(Context context) {
        TokenStore tokenStore = new TokenStore(context);
        boolean hasToken = tokenStore.hasToken();
        if (hasToken) {
            AppPreferences.LoginStatus loginStatus = AppPreferences.getLoginStatus(context);
            return (loginStatus == AppPreferences.LoginStatus.NICO_BW_LOGIN_ALL);
        }
        return false;
    }

    /**
     * Not the negation of isInitialState. With a token both methods return false. Without a token
     * this returns true for any status except INITIAL.
     */
    public static boolean isNotInitial(Context context) {
        TokenStore tokenStore = new TokenStore(context);
        boolean hasToken = tokenStore.hasToken();
        if (hasToken) {
            return false;
        }
        else {
            AppPreferences.LoginStatus loginStatus = AppPreferences.getLoginStatus(context);
            if (loginStatus == AppPreferences.LoginStatus.INITIAL) {
                return false;
            }
            else {
                return true;
            }
        }
    }

    /**
     * True when a token exists and the status is BW_LOGIN_ONLY, NICO_LOGIN_ONLY or
     * NICO_BW_LOGIN_ALL. Each of the three checks reads the token store again.
     */
    public static boolean needsLogin(Context context) {
        return (isBwLoginOnly(context)
                || isNicoLoginOnly(context)
                || isBwLoginAll(context));
    }

    /**
     * Asks a new CourseStatusManager about a saved course only after a token is found.
     */
    public static boolean hasMemberSession(Context context) {
        TokenStore tokenStore = new TokenStore(context);
        boolean hasToken = tokenStore.hasToken();
        if (hasToken) {
            CourseStatusManager courseManager =
                new CourseStatusManager();
            return courseManager.hasSavedCourse(context);
        }
        return false;
    }
}
