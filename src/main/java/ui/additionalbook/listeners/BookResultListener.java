/*
 * Adapts the filter dialog's result callback to the activity. The map, string and list from the
 * dialog are passed through unchanged to the static handler.
 */
package ui.additionalbook.listeners;

import java.util.List;
import java.util.Map;

import jp.galnorex.kreader.android.epub.books.additionalbook.AdditionalBookListActivity;
import jp.galnorex.kreader.android.epub.widget.BookFilterDialog;

public final class BookResultListener implements BookFilterDialog.FilterListener {
    public final AdditionalBookListActivity activity;

    public BookResultListener(AdditionalBookListActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onFilterApplied(Map map, String str, List list) {
        AdditionalBookListActivity.invokeApplyFilterData(this.activity, map, str, list);
    }
}
