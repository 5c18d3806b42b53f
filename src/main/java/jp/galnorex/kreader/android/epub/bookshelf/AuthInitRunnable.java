/*
 * Signs out of Google once the client built at logout has connected, reading the client from the
 * activity's authRequest field at run time.
 */
package jp.galnorex.kreader.android.epub.bookshelf;

import jp.galnorex.kreader.android.epub.auth.GoogleSignInHelper;

class AuthInitRunnable implements Runnable {
    final ApplicationPreferenceActivity activity;

    public AuthInitRunnable(ApplicationPreferenceActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        GoogleSignInHelper.signOut(this.activity.authRequest);
    }
}
