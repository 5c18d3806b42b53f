/*
 * Shows a long toast (duration 1) with a fixed string from the owner, when LoadResultCallback
 * posts it.
 */
package jp.galnorex.kreader.android.epub.books.mybook;

import android.widget.Toast;

class ShowToastRunnable implements Runnable {
    final LoadResultCallback parent;

    ShowToastRunnable(LoadResultCallback d1) {
        this.parent = d1;
    }

    @Override // java.lang.Runnable
    public void run() {
        Toast.makeText(this.parent.owner.hostActivity, this.parent.owner.getString(2131756001), Toast.LENGTH_LONG).show();
    }
}
