/*
 * Removes the books picked in an image list dialog from the shelf, asking first through a notice
 * dialog when any of them has a stored book file. The shelf leaves selection mode right away in
 * every case, whether or not the removal has happened yet.
 */
package jp.galnorex.kreader.android.epub.bookshelf;

import android.content.DialogInterface;

import java.util.List;

import app.bookshelf.ui.BookInfoSource;
import jp.galnorex.kreader.android.epub.support.BookStorage;
import jp.galnorex.kreader.android.epub.widget.BookImageListDialog;

class BookshelfRemoveCallback implements BookImageListDialog.OnBooksSelectedListener {

    final ClearDataCallback clearData;

    BookshelfRemoveCallback(ClearDataCallback clearData) {
        this.clearData = clearData;
    }

    @Override
    public void onSelected(List list) {
        // When a selected book has a stored file, removal waits for the notice dialog
        boolean noticeShown = false;
        for (Object item : list) {
            BookInfoSource book = (BookInfoSource) item;
            // Books without a stored file are skipped. The first one that has a file shows the
            // notice and ends the loop, so at most one dialog appears.
            if (!BookStorage.hasBookFile(clearData.handler.clickListener.activity, book.getVersion())) continue;
            BookStorage.createNoticeDialog(
                    clearData.handler.clickListener.activity,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Removal happens only through this button listener, and it removes
                            // the whole list, not just the book that triggered the notice.
                            clearData.handler.clickListener.activity.removeBooksFromShelf(list);
                        }
                    }).show();
            noticeShown = true;
            break;
        }

        // Reached when no file was found, including for an empty list, which is still passed to
        // removeBooksFromShelf.
        if (!noticeShown) {
            clearData.handler.clickListener.activity.removeBooksFromShelf(list);
        }
        clearData.handler.adapter.setDisplayMode(BookshelfItemView.DisplayMode.NORMAL);
        clearData.handler.clickListener.activity.applyViewMode(BookshelfItemView.DisplayMode.NORMAL,
                clearData.handler.group, clearData.handler.clickListener.activity.shelfId,
                clearData.handler.adapter, clearData.handler.recyclerView);
        clearData.handler.clickListener.activity.applyViewMode(clearData.handler.adapter.getDisplayMode());
    }
}
