/*
 * Handles the store button of the ReloadDialog built in ReloadRunnable. It shows a message made
 * from two of the activity's string resources, tagged with this class's name, and then opens the
 * store through StoreNavigator.
 */
package jp.galnorex.kreader.android.epub.bookshelf;

import android.content.Context;

import jp.galnorex.kreader.android.epub.store.StoreNavigator;
import jp.galnorex.kreader.android.epub.widget.MessageDialogs;
import jp.galnorex.kreader.android.epub.widget.ReloadDialog;

class OpenStoreAction implements ReloadDialog.StoreListener {
    final ReloadRunnable reload;

    OpenStoreAction(ReloadRunnable reloadRunnable) {
        this.reload = reloadRunnable;
    }

    @Override
    public void onOpenStore() {
        Context applicationContext = this.reload.callbacks.activity.getApplicationContext();
        MessageDialogs.show(applicationContext, this.reload.callbacks.activity.getText(2131755824), getClass().getName(), this.reload.callbacks.activity.getText(2131755887));
        StoreNavigator.open(this.reload.callbacks.activity);
    }
}
