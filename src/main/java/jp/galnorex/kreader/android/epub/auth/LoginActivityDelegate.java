/*
 * Makes a LoginActivity.BaseLoginActions whose enclosing instance is the given activity, and keeps
 * that activity.
 */
package jp.galnorex.kreader.android.epub.auth;

class LoginActivityDelegate extends LoginActivity.BaseLoginActions {

    final LoginActivity activity;

    LoginActivityDelegate(LoginActivity loginActivity) {
        loginActivity.super();
        activity = loginActivity;
    }
}
