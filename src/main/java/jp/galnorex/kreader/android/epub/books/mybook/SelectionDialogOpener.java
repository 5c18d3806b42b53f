/*
 * Receives the ready book and choice lists and shows a SelectionDialog on the menu's activity.
 * When the dialog reports an updated list, ListUpdatedCallback handles it, reaching the activity
 * through this object's menu.
 */
package jp.galnorex.kreader.android.epub.books.mybook;

import java.util.List;

import jp.galnorex.kreader.android.epub.widget.SelectionDialog;
import tasks.SelectionTask.SelectionFlowListener;

class SelectionDialogOpener implements SelectionFlowListener {
        
        final MenuActionListener menu;
        
        SelectionDialogOpener(MenuActionListener menu) {
            this.menu = menu;
        }
        
        @Override
        public void onSelectionReady(List books, List choices, boolean flag) {
            
            // The lists are passed as choices then books, the reverse of the order in which this
            // method receives them.
            SelectionDialog dialog = new SelectionDialog(menu.activity, menu.activity.getSupportFragmentManager(), choices, flag, books);
            
            dialog.setListener(new ListUpdatedCallback(this));
            dialog.show();
        }
    }
