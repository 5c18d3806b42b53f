/*
 * Removes the books chosen in the item dialog, asking for confirmation first when any of them
 * needs it.
 */
package jp.galnorex.kreader.android.epub.books.mybook;

import app.bookshelf.ui.BookInfoSource;

import java.util.Iterator;
import java.util.List;

import jp.galnorex.kreader.android.epub.widget.DialogHelper;
import jp.galnorex.kreader.android.epub.widget.ItemDialog.ItemSelectionListener;

class ItemCheckCallback implements ItemSelectionListener {
        
        final TitleDialogOpener opener;
        
        ItemCheckCallback(TitleDialogOpener opener) {
            this.opener = opener;
        }
        
        @Override
        public void onItemsSelected(List books) {
            
            // The scan stops at the first book for which DialogHelper.needsConfirm is true. A
            // confirm dialog then carries the whole list, and removal waits for
            // ConfirmClickListener.
            for (Iterator it = books.iterator(); it.hasNext();) {
                BookInfoSource book = (BookInfoSource) it.next();
                
                boolean needsDeleteConfirm = DialogHelper.needsConfirm(opener.menu.activity, book.getBookId());
                if (needsDeleteConfirm) {
                    DialogHelper.createConfirmDialog(opener.menu.activity, new ConfirmClickListener(this, books)).show();
                    return;
                }
            }
            
            // This line is reached only when no book needs confirmation, including an empty list,
            // which is passed to removeBooks as it is.
            opener.menu.activity.removeBooks(books);
        }
    }
