/*
 * Filter listener that forwards BookFilterDialog's filter map, search word and label list
 * unchanged to MyBookListActivity.forwardUpdateEntries for the activity it was built with.
 */
package jp.galnorex.kreader.android.epub.books.mybook;

import java.util.List;
import java.util.Map;

import jp.galnorex.kreader.android.epub.widget.BookFilterDialog;

public final class MyBookListMapCallback implements BookFilterDialog.FilterListener {
    public final MyBookListActivity activity;

    @Override
    public final void onFilterApplied(Map filterBits, String searchWord, List labels) {
        MyBookListActivity.forwardUpdateEntries(this.activity, filterBits, searchWord, labels);
    }

    public MyBookListMapCallback(MyBookListActivity myBookListActivity) {
        this.activity = myBookListActivity;
    }
}
