/*
 * Runs on the UI thread to reset the bookshelf and show the reload dialog. It reads a saved
 * timestamp and a saved sort value from the activity's preferences, clears the selection,
 * reapplies the sort and refreshes the adapter. It then shows a ReloadDialog whose store and sort
 * buttons lead to OpenStoreAction and SortChangeListener.
 */
package jp.galnorex.kreader.android.epub.bookshelf;

import android.content.SharedPreferences;


import java.util.Date;

import jp.galnorex.kreader.android.epub.widget.ReloadDialog;

import model.PrefDefaults;

import util.StringDecoder;

class ReloadRunnable implements Runnable {
    final BookshelfActionCallbacks callbacks;

    ReloadRunnable(BookshelfActionCallbacks bookshelfActionCallbacks) {
        this.callbacks = bookshelfActionCallbacks;
    }

    @Override
    public void run() {
        Date date;
        SharedPreferences sharedPreferences = this.callbacks.activity.prefs;
        int seed = StringDecoder.seed();
        String key;
        // The key passed to decode depends on whether seed*5 divides evenly by seed. A seed of
        // zero would throw ArithmeticException here.
        if (seed * 5 % seed != 0) {
            key = StringDecoder.decode(22, "");
        } else {
            key = "";
        }
        long savedTime = sharedPreferences.getLong(StringDecoder.decode(190, key), 0L);
        // A stored 0 is treated as no timestamp, and so is a missing entry, since 0 is also the
        // default. Either way the dialog gets a null date.
        if (savedTime == 0L) {
            date = null;
        } else {
            date = new Date(savedTime);
        }
        SharedPreferences sharedPreferences2 = this.callbacks.activity.prefs;
        int seed2 = StringDecoder.seed();
        String sortKey;
        if (seed2 * 5 % seed2 != 0) {
            sortKey = StringDecoder.decode(124, "");
        } else {
            sortKey = "";
        }
        // Falls back to PrefDefaults.DEFAULT when nothing is stored. The same value drives
        // applySort and the dialog's initial choice.
        int sortValue = sharedPreferences2.getInt(StringDecoder.decode(5, sortKey), PrefDefaults.DEFAULT.getValue());
        // The selection is cleared before applySort and refresh, in the same order
        // SortChangeListener uses.
        this.callbacks.activity.selectedIds.clear();
        this.callbacks.activity.applySort(sortValue);
        this.callbacks.activity.bookshelfAdapter.refresh();
        ReloadDialog reloadDialog = new ReloadDialog(this.callbacks.activity, this.callbacks.activity.getSupportFragmentManager(), date, PrefDefaults.fromValue(sortValue));
        reloadDialog.setOnStoreListener(new OpenStoreAction(this));
        reloadDialog.setOnSortListener(new SortChangeListener(this));
        reloadDialog.show();
    }
}
