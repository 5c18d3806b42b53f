/*
 * Picks which stored member id applies to the current login. It returns -1 when there is no token.
 * It returns getNicoBwMemberId only for a nico-only login where both stored ids are set, and
 * getMemberId in every other case.
 */
package app.dialog;

import android.content.Context;

import app.auth.token.TokenStore;
import jp.galnorex.kreader.android.epub.support.AppPreferences;
import jp.galnorex.kreader.android.epub.support.LoginState;

public abstract class LayoutModes {

    /**
     * ニコブ共通ログインの時判定
     */
    public static int getLayoutMode(Context context) {
        //トークンがない：ログアウト
        TokenStore tokenStore = new TokenStore(context);
        boolean isToken = tokenStore.hasToken();
        if (!isToken) return -1;

        //ニコブNG
        boolean isNico = LoginState.isNicoLoginOnly(context);
        if (!isNico) return AppPreferences.getMemberId(context);

        //共通：サイズがあってない
        boolean isSize = isValidLayoutSize(context);
        if (!isSize) return AppPreferences.getMemberId(context);
        return AppPreferences.getNicoBwMemberId(context);
    }

    public static boolean isValidLayoutSize(Context context) {
        int size = AppPreferences.getMemberId(context);
        // If either stored id equals -1, the result is false; both must differ from -1 for it to
        // be true.
        if (-1 == size) return false;

        //共通
        size = AppPreferences.getNicoBwMemberId(context);
        if (-1 == size) return false;

        return true;
    }

}
