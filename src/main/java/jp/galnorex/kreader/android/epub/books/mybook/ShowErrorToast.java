/*
 * Runnable that, when run, shows a long toast with a fixed string resource in its OpenBookCallback
 * owner's activity.
 */
package jp.galnorex.kreader.android.epub.books.mybook;

import android.content.Context;
import android.widget.Toast;

class ShowErrorToast implements Runnable {
    private final MyBookListActivity.OpenBookCallback owner;

    ShowErrorToast(MyBookListActivity.OpenBookCallback owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        // The owner's activity serves as the context for both the string lookup and the toast.
        Context context = owner.activity;
        Toast.makeText(context, context.getString(2131756001), Toast.LENGTH_LONG).show();
    }
}
