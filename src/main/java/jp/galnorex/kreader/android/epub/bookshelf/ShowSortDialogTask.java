/*
 * Reapplies the saved sort order to the bookshelf and opens the sort dialog. Its reset button goes
 * to StoreRedirectListener and its sort choice to SortOrderSelectListener.
 */
package jp.galnorex.kreader.android.epub.bookshelf;

import java.util.Date;

import app.bookshelf.ui.BookshelfSortOrder;

import jp.galnorex.kreader.android.epub.widget.BookSortDialog2;

class ShowSortDialogTask implements Runnable {

    final BookshelfMenuListener menu;

    ShowSortDialogTask(BookshelfMenuListener menu) {
        this.menu = menu;
    }

    @Override
    public void run() {
        // A stored time of 0 means no order change was recorded, so the dialog receives a null
        // date.
        long changeLog = this.menu.activity.preferences.getLong("_order_change_time", 0);
        Date changeTime = null;
        if (changeLog != 0) {
            changeTime = new Date(changeLog);
        }
        int order = this.menu.activity.preferences.getInt("_order", BookshelfSortOrder.CREATE_AT.getValue());

        // Items are cleared and the order set before the adapter cache is cleared, the same steps
        // SortOrderSelectListener takes after a new choice.
        this.menu.activity.shelfItems.clear();
        this.menu.activity.setOrder(order);

        // 表示を更新
        this.menu.activity.shelfAdapter.clearCache();

        // ソート条件ダイアログを表示
        BookSortDialog2 dialog = new BookSortDialog2(this.menu.activity, this.menu.activity.getSupportFragmentManager(), changeTime, BookshelfSortOrder.fromCode(order));
        dialog.setResetListener(new StoreRedirectListener(this));
        dialog.setSortListener(new SortOrderSelectListener(this));
        dialog.showSheet();
    }

}
