/*
 * Relays a compound button's checked-state changes, along with the activity and SharedPreferences
 * captured at construction, to the static BookInfoServerManagementActivity.onAutoUpdateToggled
 * handler.
 */
package app.bookshelf.ui;

import android.content.SharedPreferences;
import android.widget.CompoundButton;

import jp.galnorex.kreader.android.epub.bookshelf.BookInfoServerManagementActivity;

public final class ServerCheckChangeListener implements CompoundButton.OnCheckedChangeListener {
    public final BookInfoServerManagementActivity activity;
    public final SharedPreferences prefs;

    public ServerCheckChangeListener(BookInfoServerManagementActivity activity, SharedPreferences prefs) {
        this.activity = activity;
        this.prefs = prefs;
    }

    @Override
    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Both captured references are passed on each toggle, along with the button and its new
        // state; the listener itself never reads or changes prefs.
        BookInfoServerManagementActivity.onAutoUpdateToggled(this.activity, this.prefs, buttonView, isChecked);
    }
}
