/*
 * Handles the book menu popup's actions for one activity and one list of selected items. Each
 * action shows a Notifier message first and then starts a task or opens a sheet or dialog. Nested
 * callback classes carry each result back to activity methods, and deeper classes reach the
 * activity through chains of owner fields. The item-list sheet is stored on the activity, and the
 * filter dialog's result goes on to SyncActionCallback.
 */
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
import jp.galnorex.kreader.android.epub.R;
import java.util.Map;
import jp.galnorex.kreader.android.epub.widget.BookImageDialog;
import app.dialog.ScreenClass;
import jp.galnorex.kreader.android.epub.widget.BookImageListDialog;
import jp.galnorex.kreader.android.epub.support.BookStorage;
import app.bookshelf.ui.BookInfoSource;
import android.content.DialogInterface;

class MenuActionHandler implements BookMenuPopup.OnActionListener {
    final MyBookListActivity activity;
    /**
     * A raw list of the items the menu acts on; cases 1 to 4 pass this same list object to their
     * tasks and dialogs without copying it.
     */
    final List selectedItems;

    MenuActionHandler(MyBookListActivity activity, List selectedItems) {
        this.activity = activity;
        this.selectedItems = selectedItems;
    }

    @Override
    public void onAction(BookMenuPopup.MenuAction action) {
        // cases follow the declaration order of MenuAction
        switch (action.ordinal()) {
            // The first action ignores selectedItems and works on a new ArrayList of every value
            // in the activity's groupedBooks; the result returns through BookSelectCallback.
            case 0:
                // Every case first shows a notice titled with app_feature_disabled and tagged with
                // this class's name, then carries on with its work.
                Notifier.show(this.activity, this.activity.getText(R.string.app_feature_disabled), getClass().getName(), this.activity.getText(R.string.dialog_select_collect));
                new ItemSelectionTask(this.activity, new ArrayList(this.activity.groupedBooks.values()), new BookSelectCallback(this)).executeSerially(new Void[0]);
                return;
            case 1:
                Notifier.show(this.activity, this.activity.getText(R.string.app_feature_disabled), getClass().getName(), this.activity.getText(R.string.dialog_item_refresh_msg));
                // ListCallback receives the update task's result and lists the books in a dialog.
                new ShelfUpdateTask(this.activity, this.selectedItems, new ListCallback(this)).executeSerially(new Void[0]);
                return;
            case 2:
                Notifier.show(this.activity, this.activity.getText(R.string.app_feature_disabled), getClass().getName(), this.activity.getText(R.string.dialog_do_complete_msg));
                // Both outcomes of the select dialog land in ErrorCallback.
                BookSelectDialog dialog = new BookSelectDialog(this.activity, this.activity.getSupportFragmentManager(), this.selectedItems);
                dialog.setListener(new ErrorCallback(this));
                dialog.showSheet();
                return;
            case 3:
                Notifier.show(this.activity, this.activity.getText(R.string.app_feature_disabled), getClass().getName(), this.activity.getText(R.string.dialog_edit_mode_msg));
                // The new sheet replaces any sheet stored earlier on the activity. It is built
                // from the activity's DAOs, its reading-status filter and its current items list.
                this.activity.itemListSheet = new ItemListSheet(this.activity, this.activity.getSupportFragmentManager(), this.activity.itemDao, this.activity.readingStatusFilter, this.activity.bookDao, this.selectedItems, this.activity.items);
                this.activity.itemListSheet.setCallback(new BookListListener(this));
                this.activity.itemListSheet.showSheet();
                return;
            case 4:
                Notifier.show(this.activity, this.activity.getText(R.string.app_feature_disabled), getClass().getName(), this.activity.getText(R.string.dialog_post_this_collect));
                BookFilterDialog2 dlh = new BookFilterDialog2(this.activity, this.activity.getSupportFragmentManager(), this.selectedItems);
                // The application context must be an ApplicationStatus; the isSyncBookmark setting
                // is read once here and kept by SyncActionCallback for both upload choices.
                boolean flag = ((ApplicationStatus) this.activity.getApplicationContext()).getViewerSettings().isSyncBookmark();
                dlh.setListener(new SyncActionCallback(this, flag));
                dlh.showSheet();
                return;
            // Any other ordinal does nothing.
            default:
                return;
        }
    }

    /**
     * Result handler for BookSelectDialog: one choice deletes the given books through
     * BookDeleteTask, the other passes the kept items to checkSelectedBooks.
     */
    static class ErrorCallback implements BookSelectDialog.BookSelectListener {
    	final MenuActionHandler owner;

    	ErrorCallback(MenuActionHandler owner) {
    		this.owner = owner;
    	}
	
    	@Override
    	public void onAllSelected(List books) {
    		Notifier.show(owner.activity, owner.activity.getText(R.string.fix_notifier_title), getClass().getName(), owner.activity.getText(R.string.fix_delete_reason_selected));
    		// BookDeleteTask is an inner class of the activity, so it is created through the
    		// activity instance.
    		owner.activity.new BookDeleteTask(books).execute(new Void[0]);
    	}

    	@Override
    	public void onKeptSelected(List items) {
    		owner.activity.checkSelectedBooks(items);
    	}
	
    }

    /**
     * Callbacks from the ItemListSheet built in case 3, each forwarding to the activity.
     */
    static class BookListListener implements ItemListSheet.Callback {
    	final MenuActionHandler owner;

    	BookListListener(MenuActionHandler owner) {
    		this.owner = owner;
    	}

    	/**
    	 * Runs in a fixed order: add the checked books to the shelf, return the activity to normal
    	 * mode, reload the books, then apply the checked items, map and kept list.
    	 */
    	@Override
    	public void onItemChecked(long shelfId, List checked, Map map, List kept) {
    		CharSequence message = owner.activity.getText(R.string.fix_bookshelf_dialog_title);
    		Notifier.show(owner.activity, owner.activity.getText(R.string.fix_notifier_title), this.getClass().getName(), message);
    		owner.activity.addBooksToBookshelf(shelfId, checked);
    		owner.activity.resetToNormalMode();
    		owner.activity.refreshBooks();
    		owner.activity.applyCheckedItems(checked, map, kept);
    	}
	
    	/**
    	 * The sheet pulls its items on demand: prepareItems refreshes the activity's data before
    	 * activity.items is returned.
    	 */
    	@Override
    	public List getItems() {
    		owner.activity.prepareItems();
    		return owner.activity.items;
    	}

    	/**
    	 * Removal runs through the activity's BookUncheckTask; unlike the checked path, there is
    	 * no mode reset or refresh here.
    	 */
    	@Override
    	public void onItemUnchecked(long shelfId, List checked, Map map, List kept) {
    		CharSequence message = owner.activity.getText(R.string.fix_take_out_dialog_title);
    		Notifier.show(owner.activity, owner.activity.getText(R.string.fix_notifier_title), getClass().getName(), message);
    		owner.activity.new BookUncheckTask(shelfId, checked, map, kept).execute(new Void[0]);
    	}

    	/**
    	 * The chosen ids go to the activity's create-bookshelf dialog.
    	 */
    	@Override
    	public void onSelectionSaved(List selectedIds) {
    		owner.activity.showCreateBookshelfDialog(selectedIds);
    	}
    }

    /**
     * Receives case 0's ItemSelectionTask result and shows it in a BookImageDialog, passing
     * readOnly through unchanged.
     */
    static class BookSelectCallback implements ItemSelectionTask.ResultCallback {
    	final MenuActionHandler owner;

    	BookSelectCallback(MenuActionHandler owner) {
    		this.owner = owner;
    	}
	
    	@Override
    	public void onFinished(List bookTitleList, List checkedList, boolean readOnly) {
    		BookImageDialog dialog = new BookImageDialog(owner.activity, owner.activity.getSupportFragmentManager(), checkedList, readOnly, bookTitleList);
    		dialog.setOnConfirmListener(new MenuActionHandler.BookSelectCallback.ShelfListCallback(this));
    		dialog.showSheet();
    	}

        static class ShelfListCallback implements BookImageDialog.OnConfirmListener {
        	final MenuActionHandler.BookSelectCallback owner;
	
        	ShelfListCallback(MenuActionHandler.BookSelectCallback owner) {
        		this.owner = owner;
        	}
	
        	/**
        	 * Confirming applies the chosen ids and then refreshes the selection, reaching the
        	 * activity through the two owner links.
        	 */
        	@Override
        	public void onConfirm(List selectedIds) {
        		owner.owner.activity.applySelection(selectedIds);
        		owner.owner.activity.refreshSelection();
        	}

        }
    }

    /**
     * Receives case 1's ShelfUpdateTask result and lists the books in a BookImageListDialog for
     * the book-list screen class.
     */
    static class ListCallback implements ShelfUpdateTask.ResultListener {
    	final MenuActionHandler owner;
	
    	ListCallback(MenuActionHandler owner) {
    		this.owner = owner;
    	}

    	@Override
    	public void onSyncFinished(List books, String title) {
    		BookImageListDialog dialog = new BookImageListDialog(owner.activity, owner.activity.getSupportFragmentManager(), ScreenClass.CLASS_BOOK_LIST, books, title);
    		dialog.setListener(new MenuActionHandler.ListCallback.ListSelectCallback(this));
    		dialog.showSheet();
    	}

        static class ListSelectCallback implements BookImageListDialog.OnBooksSelectedListener {
        	final MenuActionHandler.ListCallback owner;
	
        	ListSelectCallback(MenuActionHandler.ListCallback owner) {
        		this.owner = owner;
        	}
	
        	@Override
        	public void onSelected(List books) {
        		// The scan stops at the first book whose version has a stored file; that book
        		// triggers one notice dialog for the whole list, and deletion waits for its
        		// button. With no stored files, e.g. three books none on disk, deleteSelected runs
        		// at once.
        		for (Object item : books) {
        			BookInfoSource book = (BookInfoSource) item;
        			boolean hasFile = BookStorage.hasBookFile(owner.owner.activity, book.getVersion());
        			if (hasFile) {
        				MenuActionHandler.ListCallback.ListSelectCallback.ConfirmClickListener confirmClickListener =
        						new MenuActionHandler.ListCallback.ListSelectCallback.ConfirmClickListener(this, books);
        				BookStorage.createNoticeDialog(owner.owner.activity, confirmClickListener).show();
        				return;
        			}
        		}
        		owner.owner.activity.deleteSelected(books);
        	}

            /**
             * Button listener for the notice dialog: it ignores which button was pressed and
             * deletes the whole captured list, including books without files.
             */
            static class ConfirmClickListener implements DialogInterface.OnClickListener {
            	final MenuActionHandler.ListCallback.ListSelectCallback owner;
            	final List books;
	
            	ConfirmClickListener(
            			MenuActionHandler.ListCallback.ListSelectCallback owner, List books) {
            		this.owner = owner;
            		this.books = books;
            	}

            	@Override
            	public void onClick(DialogInterface paramDialogInterface, int paramInt) {
            		owner.owner.owner.activity.deleteSelected(books);
            	}
            }
        }
    }
}
