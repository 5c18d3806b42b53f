/*
 * Supplies book data to the shelf editor and handles its save outcomes. getItems refreshes the
 * activity's books and returns its pendingQueue. onSaved shows a save message, stores the entries
 * with any errors, resets shelf state, refreshes the views and shows a result dialog. onRetry
 * shows a retry message and hands all four values to a new SaveTask instead. onNewShelf opens the
 * new-bookshelf dialog for the given ids.
 */
package jp.galnorex.kreader.android.epub.books.mybook;

import java.util.List;
import java.util.Map;

import jp.galnorex.kreader.android.R;
import jp.galnorex.kreader.android.epub.widget.Notifier;
import jp.galnorex.kreader.android.epub.widget.ShelfEditor.ListDataSource;

class ListDataCallback implements ListDataSource {
        
        final MenuActionListener menu;
        
        ListDataCallback(MenuActionListener menu) {
            this.menu = menu;
        }
        
        @Override
        public List getItems() {
            
            // refreshBooks runs before the queue is returned, so callers get the list as it stands
            // after the refresh. The field itself is returned, not a copy.
            this.menu.activity.refreshBooks();
            return this.menu.activity.pendingQueue;
        }
        
        @Override
        public void onSaved(long shelfId, List errors, Map addedPaths, List removedPaths) {
            
            Notifier.show(this.menu.activity,
                this.menu.activity.getText(R.string.dialog_title_processing),
                this.getClass().getName(),
                this.menu.activity.getText(R.string.save_message));
            
            // Entries are saved before shelf state is reset and the views redrawn. The result
            // dialog comes last and receives the errors and both path collections.
            this.menu.activity.saveBookEntries(shelfId, errors);
            this.menu.activity.resetToNormalMode();
            this.menu.activity.refreshBooks();
            this.menu.activity.showResultDialog(errors, addedPaths, removedPaths);
        }
        
        @Override
        public void onRetry(long shelfId, List errors, Map addedPaths, List removedPaths) {
            
            Notifier.show(this.menu.activity,
                this.menu.activity.getText(R.string.dialog_title_processing),
                this.getClass().getName(),
                this.menu.activity.getText(R.string.save_message_retry));
            
            // Unlike onSaved, nothing is saved, reset or refreshed directly here; all four values
            // go to a new SaveTask.
            this.menu.activity.new SaveTask(shelfId, errors, addedPaths, removedPaths).execute(new Void[0]);
        }
        
        @Override
        public void onNewShelf(List ids) {
            this.menu.activity.showNewBookshelfDialog(ids);
        }
    }
