/*
 * Applies a sort order picked in the SortDialog opened by BookshelfActionCallbacks. It stores the
 * order's code on the activity, passes a number derived from that code to the grid manager's Z2,
 * and gives the code to the adapter. It then saves the code to preferences.
 */
package jp.galnorex.kreader.android.epub.bookshelf;

import android.content.SharedPreferences;

import jp.galnorex.kreader.android.epub.widget.SortDialog;

import model.SortOrder;

import util.StringDecoder;

class SortOrderListener implements SortDialog.Listener {
    final BookshelfActionCallbacks callbacks;

    SortOrderListener(BookshelfActionCallbacks bookshelfActionCallbacks) {
        this.callbacks = bookshelfActionCallbacks;
    }

    @Override
    public void onSortSelected(SortOrder sortOrder) {
        this.callbacks.activity.sortOrder = SortOrder.code(sortOrder);
        // Code 3 sends 50 to Z2, and every other code is passed unchanged, so code 2 sends 2.
        if (this.callbacks.activity.sortOrder == 3) {
            this.callbacks.manager.Z2(50);
        } else {
            this.callbacks.manager.Z2(this.callbacks.activity.sortOrder);
        }
        this.callbacks.activity.bookshelfAdapter.setSortOrder(this.callbacks.activity.sortOrder);
        // The code is saved with apply(), which writes to disk in the background. The activity
        // field and the adapter already hold the new value.
        SharedPreferences.Editor edit = this.callbacks.activity.prefs.edit();
        int seed = StringDecoder.seed();
        String key;
        if (seed * 3 % seed != 0) {
            key = StringDecoder.decode(12, "");
        } else {
            key = "";
        }
        edit.putInt(StringDecoder.decode(88, key), this.callbacks.activity.sortOrder);
        edit.apply();
    }
}
