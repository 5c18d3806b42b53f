/*
 * Makes a LoginActivity.BaseLoginHandler whose enclosing instance is the given activity, and keeps
 * that activity.
 */
package jp.galnorex.kreader.android.epub.auth;

class LoginActivityDelegate extends LoginActivity.BaseLoginHandler {

    final LoginActivity activity;

    LoginActivityDelegate(LoginActivity loginActivity) {
        loginActivity.super();
        activity = loginActivity;
    }
}
