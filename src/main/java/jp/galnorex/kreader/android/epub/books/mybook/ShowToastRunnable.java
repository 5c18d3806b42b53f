/*
 * Shows a long toast with a fixed string from the owner, when LoadResultCallback
 * posts it.
 */
package jp.galnorex.kreader.android.epub.books.mybook;

import android.widget.Toast;

class ShowToastRunnable implements Runnable {
    final LoadResultCallback parent;

    ShowToastRunnable(LoadResultCallback callback) {
        this.parent = callback;
    }

    @Override // java.lang.Runnable
    public void run() {
        Toast.makeText(this.parent.owner.hostActivity, this.parent.owner.getString(2131756001), Toast.LENGTH_LONG).show();
    }
}
