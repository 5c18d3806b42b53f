/*
 * Applies a sort order picked in the sort dialog. It stores the code in preferences and resets the
 * bookshelf list and adapter cache for the new order. It then syncs the change through
 * BookshelfSyncController.
 */
package jp.galnorex.kreader.android.epub.bookshelf;

import android.content.SharedPreferences;

import app.bookshelf.ui.BookshelfSortOrder;

import jp.galnorex.kreader.android.epub.support.BookshelfSyncController;
import jp.galnorex.kreader.android.epub.widget.BookSortDialog2;

class SortOrderSelectListener implements BookSortDialog2.SortOrderListener {

    final ShowSortDialogTask task;

    SortOrderSelectListener(ShowSortDialogTask task) {
        this.task = task;
    }

    @Override
    public void onSortSelected(BookshelfSortOrder orderKey) {
        int order = orderKey.getValue();

        // 選択した並び順をPreferencesに保持
        SharedPreferences.Editor editor = this.task.menu.activity.preferences.edit();
        // apply() updates the in-memory preferences at once, so the read-back in the change log
        // below already sees this order.
        editor.putInt("_order", order);
        editor.apply();

        this.task.menu.activity.shelfItems.clear();
        this.task.menu.activity.setOrder(order);

        this.task.menu.activity.shelfAdapter.clearCache();

        // The change log records the new order code, in its text form, under AUTO_ORDER.
        BookshelfSyncController.SetChangeLog changeLog = new BookshelfSyncController.SetChangeLog();
        changeLog.after.put(BookshelfSyncController.SetKey.AUTO_ORDER, String.valueOf(this.task.menu.activity.preferences.getInt("_order", BookshelfSortOrder.CREATE_AT.getValue())));
        new BookshelfSyncController(this.task.menu.activity, BookshelfSyncController.BookshelfScreen.BOOKSHELF_LIST_SORT_DIALOG, BookshelfSyncController.BookshelfAction.BOOKSHELF_SORT, changeLog, null).syncShelfAndReload();
    }
}
