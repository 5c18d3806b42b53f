/*
 * Applies the book list returned by a SelectionDialog. The books are confirmed on the activity
 * first, and only then are the visible items refreshed, so the refresh always follows the
 * confirmation.
 */
package jp.galnorex.kreader.android.epub.books.mybook;

import java.util.List;

import jp.galnorex.kreader.android.epub.widget.SelectionDialog.SelectionDialogListener;

class ListUpdatedCallback implements SelectionDialogListener {
            
            final SelectionDialogOpener selectionOpener;
            
            ListUpdatedCallback(SelectionDialogOpener selectionOpener) {
                this.selectionOpener = selectionOpener;
            }
            
            @Override
            public void onListUpdated(List books) {
                selectionOpener.menu.activity.confirmBooks(books);
                selectionOpener.menu.activity.refreshVisible();
            }
        }
