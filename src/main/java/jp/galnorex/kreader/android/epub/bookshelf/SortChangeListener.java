/*
 * Reacts to a sort choice made in the ReloadDialog. It saves the chosen value to preferences,
 * clears the selection, reapplies the sort and refreshes the adapter. It then sends a SORT
 * BookInfoRequest carrying a sort order. That order is read back from preferences, not taken from
 * the argument.
 */
package jp.galnorex.kreader.android.epub.bookshelf;

import android.content.SharedPreferences;

import java.util.HashMap;

import jp.galnorex.kreader.android.epub.support.BookInfoRequest;
import jp.galnorex.kreader.android.epub.widget.ReloadDialog;

import model.PrefDefaults;

import util.StringDecoder;

class SortChangeListener implements ReloadDialog.SortListener {
    final ReloadRunnable reload;

    SortChangeListener(ReloadRunnable reloadRunnable) {
        this.reload = reloadRunnable;
    }

    @Override
    public void onSortChanged(PrefDefaults prefDefaults) {
        int value = prefDefaults.getValue();
        SharedPreferences.Editor edit = this.reload.callbacks.activity.prefs.edit();
        int seed = StringDecoder.seed();
        String key;
        if (seed * 2 % seed != 0) {
            key = StringDecoder.decode(105, "");
        } else {
            key = "";
        }
        edit.putInt(StringDecoder.decode(3, key), value);
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so later getInt calls on these preferences see the change.
        edit.apply();
        this.reload.callbacks.activity.selectedIds.clear();
        this.reload.callbacks.activity.applySort(value);
        this.reload.callbacks.activity.bookshelfAdapter.refresh();
        BookInfoRequest.Params params = new BookInfoRequest.Params();
        HashMap map = params.values;
        BookInfoRequest.ParamKey paramKey = BookInfoRequest.ParamKey.SORT_ORDER;
        SharedPreferences sharedPreferences = this.reload.callbacks.activity.prefs;
        int readSeed = StringDecoder.seed();
        String readKey;
        // Unlike the other checks, this one picks the empty key when the division leaves no
        // remainder.
        if (readSeed * 3 % readSeed == 0) {
            readKey = "";
        } else {
            readKey = StringDecoder.decode(95, "");
        }
        // The value is sent as a decimal string, so a stored 2 becomes "2". If the key read holds
        // nothing, the value of DEFAULT is sent instead.
        map.put(paramKey, String.valueOf(sharedPreferences.getInt(StringDecoder.decode(5, readKey), PrefDefaults.DEFAULT.getValue())));
        new BookInfoRequest(this.reload.callbacks.activity, BookInfoRequest.RequestType.SORT, BookInfoRequest.RequestKind.BOOK_INFO, params, null).execute();
    }
}
