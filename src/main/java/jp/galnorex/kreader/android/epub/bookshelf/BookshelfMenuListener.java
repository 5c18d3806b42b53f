/*
 * Handles the three bookshelf menu actions for a BookshelfListActivity and its grid manager. The
 * first opens a seek dialog whose StyleSizeSelectListener resizes the grid. The second shows the
 * sort dialog through ShowSortDialogTask, after a ShelfLoadTask sync when auto-sync is on. The
 * third switches the activity into edit mode. The helper listeners reach the activity and grid
 * through this object's fields.
 */
package jp.galnorex.kreader.android.epub.bookshelf;

import androidx.recyclerview.widget.GridLayoutManager;

import app.bookshelf.ui.TextSizeLevel;
import app.db.DatabaseHelper;
import app.sync.ShelfLoadTask;

import jp.galnorex.kreader.android.epub.support.AppPreferences;
import jp.galnorex.kreader.android.epub.widget.ProgressSeekDialog;

class BookshelfMenuListener implements BookshelfAdapter.ShelfActionListener {
    final BookshelfListActivity activity;
    final GridLayoutManager manager;

    BookshelfMenuListener(BookshelfListActivity activity, GridLayoutManager manager) {
        this.activity = activity;
        this.manager = manager;
    }

    /**
     * Posts the sort dialog to the UI thread, so it can be called both from the menu and from the
     * sync result in SortDatabaseCallback.
     */
    final void refreshOnUiThread() {
        this.activity.runOnUiThread(new ShowSortDialogTask(this));
    }

    @Override
    public void onThirdAction() {
        // 管理モードに変更
        this.activity.enterEditMode();
    }


    @Override
    public void onFirstAction() {
        // 表示モードのプログレスを表示
        ProgressSeekDialog dialog = new ProgressSeekDialog(this.activity, this.activity.getSupportFragmentManager());
        // styleSize holds an index, so it is converted back to a level for the dialog
        // position.
        dialog.setPosition(TextSizeLevel.fromLegacyValue(this.activity.styleSize));
        dialog.setProgressListener(new StyleSizeSelectListener(this));
        dialog.showSheet();
    }

    @Override
    public void onSecondAction() {

        boolean isAutoSync = AppPreferences.isAutoSyncBookshelfSetState(this.activity);

        if (!isAutoSync) {
            // 自動同期OFFの場合
            refreshOnUiThread();
            return;
        } else {
            // 自動同期ONの場合
            new ShelfLoadTask(
                    this.activity,
                    ShelfLoadTask.ShelfAction.BOOKSHELF_LIST_SORT,
                    DatabaseHelper.getInstance(this.activity).getWritableDatabase(),
                    new SortDatabaseCallback(this)
            ).executeOnThreadPool(new Void[0]);
        }
    }
}
