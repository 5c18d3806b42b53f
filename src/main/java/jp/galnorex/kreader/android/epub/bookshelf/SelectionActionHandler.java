/*
 * Carries out the actions chosen in the BookshelfActionPopup for one shelf page, using the book
 * list, adapter, view group and recycler view captured at click time. SELECT_ALL and DESELECT_ALL
 * change check state through the activity and set the count label. Each other named action posts a
 * Notifier message and takes a list from flattenSelectable or filterWithDialog. It then opens a
 * dialog or starts a background task whose callback receives this handler to reach the same state.
 */
package jp.galnorex.kreader.android.epub.bookshelf;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import app.dialog.BookshelfActionPopup;
import jp.galnorex.kreader.android.epub.support.ApplicationStatus;
import jp.galnorex.kreader.android.epub.widget.BookSelectionDialog;
import jp.galnorex.kreader.android.epub.widget.BookshelfDetailDialog;
import jp.galnorex.kreader.android.epub.widget.Notifier;
import jp.galnorex.kreader.android.epub.widget.BookFilterDialog2;

import util001.framework.init.AppStrings;

class SelectionActionHandler implements BookshelfActionPopup.ActionHandler {

    final SelectionActionClickListener clickListener;
    final List books;
    final BookshelfAdapter4 adapter;
    final BookshelfViewGroup group;
    final RecyclerView recyclerView;

    SelectionActionHandler(SelectionActionClickListener clickListener, List books, BookshelfAdapter4 adapter, BookshelfViewGroup group, RecyclerView recyclerView) {
        this.clickListener = clickListener;
        this.books = books;
        this.adapter = adapter;
        this.group = group;
        this.recyclerView = recyclerView;
    }

    @Override
    public List getSelectedItems() {
        // Recomputed on each call from the captured list, so it reflects check changes made after
        // the popup opened.
        return this.clickListener.activity.filterWithDialog(this.books);
    }

    @Override
    public List getAllItems() {
        // Like getSelectedItems, derived from the captured list on each call and not cached.
        return this.clickListener.activity.flattenSelectable(this.books);
    }

    @Override
    public void performAction(BookshelfActionPopup.PopupAction action) {
        switch (action) {
            case SELECT_ALL:
                // Items are checked before the list is taken, so the count below is read after the
                // change.
                this.clickListener.activity.setItemsChecked(true, this.books, this.adapter);
                List selectAllList = this.clickListener.activity.flattenSelectable(this.books);
                // More than one item and exactly one item use different string resources, both
                // filled with the size; for example 5 items gives the first resource with "5".
                // With 0 items the label is left as it was.
                if (selectAllList.size() > 1) {
                    this.clickListener.activity.countView.setText(this.clickListener.activity.getString(2131756603, String.valueOf(selectAllList.size())));
                    return;
                } else {
                    if (selectAllList.size() == 1) {
                        this.clickListener.activity.countView.setText(this.clickListener.activity.getString(2131756602, String.valueOf(selectAllList.size())));
                        return;
                    }
                    return;
                }
            case DESELECT_ALL:
                this.clickListener.activity.setItemsChecked(false, this.books, this.adapter);
                // Uses the same resource as the one-item case above, filled with
                // AppStrings.ZERO_COUNT instead of a computed size.
                this.clickListener.activity.countView.setText(this.clickListener.activity.getString(2131756602, AppStrings.ZERO_COUNT));
                return;
            case DELETE:
                // Each action from here posts a Notifier message with the same first text and this
                // class's name, differing only in the last text, before its work starts.
                Notifier.show(this.clickListener.activity.getApplicationContext(), this.clickListener.activity.getText(2131755815), getClass().getName(), this.clickListener.activity.getText(2131755842));
                // Every selectable item goes to the dialog, and DeleteCallback then receives
                // either the ready books or all books.
                List deleteAllBooks = this.clickListener.activity.flattenSelectable(this.books);
                BookSelectionDialog dialog = new BookSelectionDialog(this.clickListener.activity, this.clickListener.activity.getSupportFragmentManager(), deleteAllBooks);
                dialog.setCallback(new DeleteCallback(this));
                dialog.showSheet();
                return;
            case DOWNLOAD:
                Notifier.show(this.clickListener.activity.getApplicationContext(), this.clickListener.activity.getText(2131755815), getClass().getName(), this.clickListener.activity.getText(2131755843));
                // Download uses the filtered list, not every selectable item; ItemSelectionTask
                // runs on the thread pool and reports to BookshelfSelectionDialogLauncher.
                List downloadBooks = this.clickListener.activity.filterWithDialog(this.books);
                new app.sync.ItemSelectionTask(this.clickListener.activity, downloadBooks, new BookshelfSelectionDialogLauncher(this)).executeOnThreadPool(new Void[0]);
                return;
            case COPY:
                Notifier.show(this.clickListener.activity.getApplicationContext(), this.clickListener.activity.getText(2131755815), getClass().getName(), this.clickListener.activity.getText(2131755844));
                List copyBooks = this.clickListener.activity.flattenSelectable(this.books);
                // Besides the selectable items, the dialog gets the activity's book and shelf
                // repositories, pending books and book counter, and reports through
                // BookshelfLoadCallback.
                BookshelfDetailDialog detailDialog = new BookshelfDetailDialog(this.clickListener.activity, this.clickListener.activity.getSupportFragmentManager(), this.clickListener.activity.bookRepository, copyBooks, this.clickListener.activity.pendingBooks, this.clickListener.activity.bookCounter, this.clickListener.activity.shelfRepository);
                detailDialog.setCallback(new BookshelfLoadCallback(this));
                detailDialog.showSheet();
                return;
            case CLEAR_DATA:
                Notifier.show(this.clickListener.activity.getApplicationContext(), this.clickListener.activity.getText(2131755815), getClass().getName(), this.clickListener.activity.getText(2131755841));
                List clearBooks = this.clickListener.activity.flattenSelectable(this.books);
                // The update runs off the UI thread. The book list dialog opens only from
                // ClearDataCallback.onSyncFinished.
                new app.sync.ShelfUpdateTask(this.clickListener.activity, clearBooks, new ClearDataCallback(this)).executeOnThreadPool(new Void[0]);
                return;
            case CHANGE_READ_STATUS:
                Notifier.show(this.clickListener.activity.getApplicationContext(), this.clickListener.activity.getText(2131755815), getClass().getName(), this.clickListener.activity.getText(2131755845));
                // Like DOWNLOAD, this action works on the filtered list.
                List unreadBooks = this.clickListener.activity.filterWithDialog(this.books);
                // The application context is cast to ApplicationStatus to read the viewer's
                // sync-bookmark setting, which BookshelfBatchDialogCallback receives as
                // showNewBadge.
                boolean showNewBadge = ((ApplicationStatus) this.clickListener.activity.getApplicationContext()).getViewerSettings().isSyncBookmark();
                BookFilterDialog2 readStatusDialog = new BookFilterDialog2(this.clickListener.activity, this.clickListener.activity.getSupportFragmentManager(), unreadBooks);
                readStatusDialog.setListener(new BookshelfBatchDialogCallback(this, showNewBadge));
                readStatusDialog.showSheet();
                return;
            // Any other popup action does nothing.
            default:
                return;
        }
    }
}
