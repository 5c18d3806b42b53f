/*
 * Handles list menu actions. A confirm shows a processing dialog and starts a DeleteTask for the
 * given URIs. A delete request is handed straight to the activity's requestDelete.
 */
package jp.galnorex.kreader.android.epub.books.mybook;

import java.util.List;

import jp.galnorex.kreader.android.R;
import jp.galnorex.kreader.android.epub.widget.ListActionMenu.ListActionListener;
import jp.galnorex.kreader.android.epub.widget.Notifier;

class ListActionCallback implements ListActionListener {
    
    final MenuActionListener menu;
    
    ListActionCallback(MenuActionListener menu) {
        this.menu = menu;
    }
    
    @Override
    public void onConfirm(List uris) {
        
        // The processing dialog is shown before the DeleteTask is created and executed, with this
        // class's name as the third argument.
        Notifier.show(this.menu.activity,
            this.menu.activity.getText(R.string.dialog_title_processing),
            this.getClass().getName(),
            this.menu.activity.getText(R.string.delete_message));
        
        // DeleteTask is an inner class of the activity, so it is created through the activity
        // instance and runs with no arguments.
        this.menu.activity.new DeleteTask(uris).execute(new Void[0]);
    }
    
    @Override
    public void onRequestDelete(List uris) {
        this.menu.activity.requestDelete(uris);
    }
}
