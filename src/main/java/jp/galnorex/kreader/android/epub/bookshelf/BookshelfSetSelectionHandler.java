/*
 * Responds to a choice in a share popup by starting the book load flow with the BOOKSHELF_SET
 * action.
 */
package jp.galnorex.kreader.android.epub.bookshelf;

import app.dialog.SharePopup;
import app.sync.ShelfLoadTask;

class BookshelfSetSelectionHandler implements SharePopup.ActionListener {

    final SelectionActionClickListener owner;

    BookshelfSetSelectionHandler(SelectionActionClickListener owner) {
        this.owner = owner;
    }

    @Override
    public void onActionSelected(SharePopup.MenuAction action) {
        // Only the action whose ordinal is 1 does anything; every other action is ignored.
        switch (action.ordinal()) {
            case 1:
                owner.activity.loadBookFlow(ShelfLoadTask.ShelfAction.BOOKSHELF_SET);
                break;
        }
    }
}
