package jp.galnorex.kreader.android.epub.bookshelf;

import android.app.Dialog;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.view.View;
import androidx.viewpager.widget.ViewPager;
import app.bookshelf.ui.BookInfoSource;
import app.db.BookshelfDao2;
import app.dialog.WaitDialog;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import jp.galnorex.kreader.android.epub.support.ApplicationStatus;
import jp.galnorex.kreader.android.epub.support.AsyncTaskWrapper;
import jp.galnorex.kreader.android.epub.support.DownloadActionReceiver;
import jp.galnorex.kreader.android.epub.support.EpubTextUtils;
import jp.galnorex.kreader.android.epub.support.SessionSync;
import jp.galnorex.kreader.android.epub.widget.KreaderBaseActivity;
import jp.galnorex.kreader.android.epub.widget.Notifier;
import util001.framework.init.AppStrings;

public class BookshelfViewPagerActivity extends KreaderBaseActivity implements BookshelfAdapter.Listener,
        BookshelfPanel.Listener, ShelfSelector.Callback, ViewPager.OnPageChangeListener {

    public static boolean editModeActive;
    public static boolean restoringFromBackground;

    private static boolean bookListLoaded;
    private static boolean bookMoving;

    private DownloadActionReceiver dragHelper = new DownloadActionReceiver(this);
    private View.OnClickListener itemClickListener = new SelectionActionClickListener(this);

    BookshelfDao2 shelfRepository;

    long shelfId;

    SQLiteDatabase database;

    /** Moves the given books from the current shelf to the target shelf. */
    class UpdateBookshelfTask extends AsyncTaskWrapper<Void, Void, Void> {

        private List bookUuids;
        private Long targetShelfId;
        private Map extras;
        private List pendingBooks;
        Dialog progressDialog;

        UpdateBookshelfTask(long targetShelfId, List bookUuids, Map extras, List pendingBooks) {
            this.bookUuids = bookUuids;
            this.targetShelfId = targetShelfId;
            this.extras = extras;
            this.pendingBooks = pendingBooks;
        }

        /**
         * The insert, the books_local update and the delete run per book inside one transaction,
         * so a failure part way leaves both shelves unchanged.
         */
        @Override
        protected Void doInBackground(Void... params) {
            boolean booksInserted = false;
            try {
                // Waits about 100 ms before touching the database. An interrupt only cuts the wait
                // short.
                Thread.sleep(100);
            }
            catch(InterruptedException e) {
            }
            try {
                database.beginTransaction();
                String storedIds;
                // A missing row for the current shelf throws here. The transaction then ends
                // without being marked successful, so nothing is written, and the sync and notice
                // below are skipped.
                try (Cursor bookIdsCursor = database.rawQuery("SELECT _book_ids FROM bookshelves WHERE _id = ? ",
                        new String[] { String.valueOf(BookshelfViewPagerActivity.this.shelfId) })) {
                    if(bookIdsCursor.getCount() == 0) {
                        throw new SQLException("not found bookshelves row");
                    }
                    bookIdsCursor.moveToFirst();
                    int columnIndex = bookIdsCursor.getColumnIndex("_book_ids");
                    storedIds = bookIdsCursor.getString(columnIndex);
                }
                // Null is turned into "", and "".split gives one empty entry. Joining that single
                // entry back yields "" again, so an empty id list stays empty.
                if(EpubTextUtils.isNullOrEmpty(storedIds)) {
                    storedIds = "";
                }
                List<String> updatedIds = new ArrayList<>();
                // String.split reads the delimiter as a regular expression.
                Collections.addAll(updatedIds, storedIds.split(AppStrings.idDelimiter));

                // Each statement is compiled once and rebound for every book. All four are closed
                // before the transaction ends.
                try (SQLiteStatement rowCountStmt = database.compileStatement(" SELECT COUNT(1) FROM bookshelf_books WHERE _uuid =  ? AND _id = ? ");
                     SQLiteStatement shelfBookInsertStmt = database.compileStatement(" INSERT INTO bookshelf_books (_id, _uuid, _book_type,_empty_book_flag,_add_book_at, _display_order)  VALUES( ?, ?, 0, '2', ?, 0 );");
                     SQLiteStatement shelfBookDeleteStmt = database.compileStatement(" DELETE FROM bookshelf_books WHERE _uuid = ? AND _id = ? ");
                     SQLiteStatement bookshelfTrackerUpdateStmt = database.compileStatement(" UPDATE books_local SET _bookshelf_id = ?  WHERE _uuid = ? ")) {

                    for(Iterator it = bookUuids.iterator(); it.hasNext();) {
                        String bookId = ((BookInfoSource)it.next()).getVersion();
                        rowCountStmt.bindString(1, bookId);
                        rowCountStmt.bindLong(2, targetShelfId);
                        long rowCount = rowCountStmt.simpleQueryForLong();
                        // add the book to the target shelf unless it is already there
                        if (rowCount == 0) {
                            shelfBookInsertStmt.bindLong(1, targetShelfId);
                            shelfBookInsertStmt.bindString(2, bookId);
                            long insertTimestamp = System.currentTimeMillis();
                            shelfBookInsertStmt.bindLong(3, insertTimestamp);
                            shelfBookInsertStmt.executeInsert();
                            booksInserted = true;
                        }
                        // The books_local row and the removal from the current shelf are done even
                        // when the book was already on the target shelf.
                        bookshelfTrackerUpdateStmt.bindLong(1, targetShelfId);
                        bookshelfTrackerUpdateStmt.bindString(2, bookId);
                        bookshelfTrackerUpdateStmt.executeUpdateDelete();
                        // List.remove(Object) drops only the first matching entry.
                        updatedIds.remove(bookId);
                        shelfBookDeleteStmt.bindString(1, bookId);
                        shelfBookDeleteStmt.bindLong(2, BookshelfViewPagerActivity.this.shelfId);
                        shelfBookDeleteStmt.executeUpdateDelete();
                    }
                }

                // Only marks the target shelf as having a new book when at least one row was
                // really inserted.
                if(booksInserted) {
                    shelfRepository.touchLastAddBookAt(targetShelfId);
                }
                // Both shelves' id lists are rewritten inside the same transaction as the row
                // changes, so they commit or roll back together.
                saveBookIds(targetShelfId);
                shelfRepository.updateBookIds(String.valueOf(BookshelfViewPagerActivity.this.shelfId),
                        EpubTextUtils.joinStrings(updatedIds.toArray(new String[0]), AppStrings.idDelimiter));
                database.setTransactionSuccessful();
            } finally {
                database.endTransaction();
            }
            // This is reached only after the transaction committed without throwing.
            ApplicationStatus status = (ApplicationStatus) getApplication();
            status.markRestartRequested();
            // The "target, delimiter, current" pair is used as both the before and the after value
            // of the change log.
            StringBuilder moveLog = new StringBuilder();
            moveLog.append(targetShelfId);
            moveLog.append(AppStrings.idDelimiter);
            moveLog.append(BookshelfViewPagerActivity.this.shelfId);
            SessionSync.ShelfChangeLog changeLog = new SessionSync.ShelfChangeLog();
            HashMap beforeMap = changeLog.before;
            SessionSync.ShelfKey shelfKey = SessionSync.ShelfKey.SHELF_ID;
            beforeMap.put(shelfKey, moveLog.toString());
            changeLog.after.put(shelfKey, moveLog.toString());
            SessionSync listener = new SessionSync(BookshelfViewPagerActivity.this, SessionSync.BookshelfScreen.BOOK_LIST, SessionSync.BookshelfAction.BOOK_LINK_BOOKSHELF, null, changeLog);
            listener.syncShelfAndReload();
            Notifier.show(BookshelfViewPagerActivity.this, BookshelfViewPagerActivity.this.getText(0x7f100327), getClass().getName(), BookshelfViewPagerActivity.this.getText(0x7f10033f));
            return null;
        }

        @Override
        protected void onPostExecute(Void param) {
            // The dialog is dismissed only if it is still showing. Both branches then refresh the
            // ranges and lists the same way.
            if(progressDialog == null || !progressDialog.isShowing()) {
                updateBookRanges();
                updateRecyclerViews();
                showProgressDialog(bookUuids, extras, pendingBooks);
                return ;
            } else {
                progressDialog.dismiss();
                updateBookRanges();
                updateRecyclerViews();
                showProgressDialog(bookUuids, extras, pendingBooks);
            }
            return ;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // An existing dialog is shown again. A new one cannot be cancelled, so it stays up
            // until onPostExecute dismisses it.
            if(progressDialog != null) {
                progressDialog.show();
                return ;
            } else {
                progressDialog = new WaitDialog(BookshelfViewPagerActivity.this);
                progressDialog.setCancelable(false);
                progressDialog.show();
                return ;
            }
        }
    }
}
