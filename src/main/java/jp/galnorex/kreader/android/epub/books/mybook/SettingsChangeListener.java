/*
 * Forwards shortcut adapter events to the activity. A data change sets whether a filter is active
 * from hasFilter, and a selected item's data goes to applyFilterState.
 */
package jp.galnorex.kreader.android.epub.books.mybook;

import jp.galnorex.kreader.android.epub.widget.ShortcutAdapter;

class SettingsChangeListener implements ShortcutAdapter.ActionListener {
    final MyBookListActivity activity;

    SettingsChangeListener(MyBookListActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onDataChanged(boolean hasFilter, boolean enabled) {
        activity.setFilterActive(hasFilter);
    }

    @Override
    public void onItemSelected(MyBookListData data) {
        activity.applyFilterState(data);
    }
}
