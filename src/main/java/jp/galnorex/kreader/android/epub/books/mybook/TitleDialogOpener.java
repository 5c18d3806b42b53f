/*
 * Shows an ItemDialog of type TITLE_LIST for the titles delivered by a title task, on the menu's
 * activity. Selections from the dialog go to ItemCheckCallback.
 */
package jp.galnorex.kreader.android.epub.books.mybook;

import java.util.List;

import jp.galnorex.kreader.android.epub.widget.ItemDialog;
import shelf.ShelfType;
import tasks.TitleTask.TitleListener;

class TitleDialogOpener implements TitleListener {
        
        final MenuActionListener menu;
        
        TitleDialogOpener(MenuActionListener menu) {
            this.menu = menu;
        }
        
        @Override
        public void onTitleReady(List titles, String shelfType) {
            
            // shelfType arrives as a String and is handed to the dialog unchanged.
            ItemDialog dialog = new ItemDialog(menu.activity, menu.activity.getSupportFragmentManager(), ShelfType.TITLE_LIST, titles, shelfType);
            
            dialog.setListener(new ItemCheckCallback(this));
            dialog.show();
        }
    }
