/*
 * Runnable that AuthCallback posts to the UI thread; it shows a long toast with a fixed string
 * resource on the owner's activity.
 */
package jp.galnorex.kreader.android.epub.books.mybook;

import android.widget.Toast;

class ShowToastTask implements Runnable {
    final AuthCallback owner;

    ShowToastTask(AuthCallback owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        Toast.makeText(owner.listActivity, owner.listActivity.getString(2131756001), Toast.LENGTH_LONG).show();
    }
}
