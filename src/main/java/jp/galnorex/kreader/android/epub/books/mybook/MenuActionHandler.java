package jp.galnorex.kreader.android.epub.books.mybook;

import java.util.ArrayList;
import java.util.List;

import jp.galnorex.kreader.android.epub.support.ApplicationStatus;
import jp.galnorex.kreader.android.epub.widget.BookFilterDialog2;
import jp.galnorex.kreader.android.epub.widget.BookSelectDialog;
import jp.galnorex.kreader.android.epub.widget.ItemListSheet;
import jp.galnorex.kreader.android.epub.widget.Notifier;
import app.dialog.BookMenuPopup;
import app.sync.ItemSelectionTask;
import app.sync.ShelfUpdateTask;

/**
 * Runs book menu actions for one activity; selectedItems is the same list handed in at creation
 * and passed on to the dialogs it opens.
 */
class MenuActionHandler implements BookMenuPopup.OnActionListener {
    final MyBookListActivity activity;
    final List selectedItems;

    MenuActionHandler(MyBookListActivity activity, List selectedItems) {
        this.activity = activity;
        this.selectedItems = selectedItems;
    }

    @Override
    public void onAction(BookMenuPopup.MenuAction action) {
        // cases follow the declaration order of MenuAction
        switch (action.ordinal()) {
            // Reordering or inserting MenuAction constants changes which branch runs; any ordinal
            // above 4 falls to default and does nothing.
            case 0:
                Notifier.show(this.activity, this.activity.getText(R.string.app_feature_disabled), getClass().getName(), this.activity.getText(R.string.dialog_select_collect));
                // The task gets a new list built from the grouped books' values, so later adds or
                // removes on the map do not change it.
                new ItemSelectionTask(this.activity, new ArrayList(this.activity.groupedBooks.values()), new ItemSelectionTaskCallback(this)).runInBackground(new Void[0]);
                return;
            case 1:
                Notifier.show(this.activity, this.activity.getText(R.string.app_feature_disabled), getClass().getName(), this.activity.getText(R.string.dialog_item_refresh_msg));
                new ShelfUpdateTask(this.activity, this.selectedItems, new ShelfUpdateTaskCallback(this)).runInBackground(new Void[0]);
                return;
            case 2:
                Notifier.show(this.activity, this.activity.getText(R.string.app_feature_disabled), getClass().getName(), this.activity.getText(R.string.dialog_do_complete_msg));
                BookSelectDialog dlh1 = new BookSelectDialog(this.activity, this.activity.r1(), this.selectedItems);
                dlh1.setListener(new BookSelectDialogCallback(this));
                dlh1.show2();
                return;
            case 3:
                Notifier.show(this.activity, this.activity.getText(R.string.app_feature_disabled), getClass().getName(), this.activity.getText(R.string.dialog_edit_mode_msg));
                // The sheet is kept on the activity and replaces any sheet stored there before.
                this.activity.itemListSheet = new ItemListSheet(this.activity, this.activity.r1(), this.activity.itemDao, this.activity.readingStatusFilter, this.activity.bookDao, this.selectedItems, this.activity.displayMode);
                this.activity.itemListSheet.setCallback(new ItemListSheetCallback(this));
                this.activity.itemListSheet.show2();
                return;
            case 4:
                Notifier.show(this.activity, this.activity.getText(R.string.app_feature_disabled), getClass().getName(), this.activity.getText(R.string.dialog_post_this_collect));
                BookFilterDialog2 dlh = new BookFilterDialog2(this.activity, this.activity.r1(), this.selectedItems);
                // The keep-files setting is read once when the dialog opens, so a change made
                // while it is shown does not reach the upload. Throws ClassCastException if the
                // application object is not an ApplicationStatus.
                boolean flag = ((ApplicationStatus) this.activity.getApplicationContext()).getViewerSettings().isKeepFilesEnabled();
                dlh.setListener(new SyncActionCallback(this, flag));
                dlh.show2();
                return;
            default:
                return;
        }
    }
}
