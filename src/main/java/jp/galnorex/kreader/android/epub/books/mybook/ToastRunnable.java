/*
 * Shows a long error toast on the host activity. It reads the activity through the
 * LoginResultCallback that created it, which posts this runnable with runOnUiThread.
 */
package jp.galnorex.kreader.android.epub.books.mybook;

import android.widget.Toast;

import jp.galnorex.kreader.android.epub.R;

class ToastRunnable implements Runnable {
    final LoginResultCallback callback;

    ToastRunnable(LoginResultCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        Toast.makeText(callback.activity.hostActivity, callback.activity.getString(R.string.errorMsg_H024), Toast.LENGTH_LONG).show();
    }
}
