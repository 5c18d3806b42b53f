package jp.galnorex.kreader.android.epub.bookshelf;

import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import db.BookStore;
import db.BookshelfStore;
import app.db.BookshelfStore2;
import db.ShelfConstants;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import jp.galnorex.kreader.android.epub.R;
import jp.galnorex.kreader.android.epub.support.ApplicationStatus;
import jp.galnorex.kreader.android.epub.support.BookshelfSyncController;
import jp.galnorex.kreader.android.epub.support.DownloadActionReceiver;
import jp.galnorex.kreader.android.epub.support.LoginState;
import jp.galnorex.kreader.android.epub.support.StringUtil;
import jp.galnorex.kreader.android.epub.widget.DragView;
import jp.galnorex.kreader.android.epub.widget.KreaderBaseActivity;
import jp.galnorex.kreader.android.epub.widget.Notifier;
import app.bookshelf.ui.BookInfoSource;
import app.bookshelf.ui.ShelfBook;
import util001.framework.init.AppStrings;

/**
 * ビューページャーで本棚を表示する画面
 */
public class BookshelfViewPagerActivity extends KreaderBaseActivity implements BookshelfAdapter4.ItemBinder,
        ShelfActionDialog.ShelfActionListener, BookshelfPagerAdapter.PageViewProvider, androidx.viewpager.widget.b_2.j_2 {
	public static boolean sSelectionMode;
	private static boolean sShelfLocked;
	private static boolean sRefreshPending;
    SQLiteDatabase database;
    BookshelfStore2 shelfRepository;
    BookStore bookRepository;
    BookshelfStore bookCounter;
    long shelfId;
    private DownloadActionReceiver dragHelper = new DownloadActionReceiver(this);
    private boolean firstVisible = true;
    
    private int dimAlpha = 0xff;

    /** クリックリスナー */
    private View.OnClickListener itemClickListener = new SelectionActionClickListener(this);

    /**
     * ユーザー指定の選択削除（選択した本を本棚から外す）
     * 
     * @param selectedItemList ビューに選択されている表示対象
     */
    private void removeBooksFromShelf(final List<BookInfoSource> selectedItemList) {
        var sep = AppStrings.SEPARATOR;
        try {
            database.beginTransaction();
            String bookIdStr;
            try ( var bookIdCursor = database.rawQuery(
                    "SELECT _book_ids FROM bookshelves WHERE _id = ? ",
                    new String[] {String.valueOf(shelfId)}) ) {
                var count = bookIdCursor.getCount();
                // A missing shelf row throws SQLException. setTransactionSuccessful is then
                // skipped, so endTransaction rolls back, and the restart flag, sync and toast
                // below never run.
                if (count == 0) {
                    throw new SQLException("not found bookshelves row");
                }
                bookIdCursor.moveToFirst();
                
                bookIdStr = bookIdCursor.getString(bookIdCursor.getColumnIndex("_book_ids"));
            }
			
            // A null or empty id string becomes "", so split gives a list with one empty element,
            // not an empty list.
            if (StringUtil.isNullOrEmpty(bookIdStr)) {
            	bookIdStr = "";
            }
            
			var bookIdArray = bookIdStr.split(sep);
            List<String> bookIdList = new ArrayList<String>();
            Collections.addAll(bookIdList, bookIdArray);
			
			// Set from the first column of BOOKSHELF_COUNT_QUERY. Books with no destination are
			// numbered after it in selection order: 10 gives 11, 12 and so on.
			int maxDisplayOrder = -1;
			try ( var dispOrderCountCursor = database.rawQuery(BookStore.BOOKSHELF_COUNT_QUERY, null) ) {
				dispOrderCountCursor.moveToFirst();
				maxDisplayOrder = dispOrderCountCursor.getInt(0);
			}
            
            List<String> targetIdList = new ArrayList<String>();
            for (BookInfoSource book : selectedItemList) {
                targetIdList.add(book.getVersion());
            }
            var targetIdArray = targetIdList.toArray(new String[0]);
            var targetIdText = StringUtil.joinQuoted(targetIdArray, sep);
            // Maps a book id to its destination shelf id. Ids not in the map keep MINUS_ONE.
            var bookidsJson = bookCounter.findLatestIdsByUuid(shelfId, targetIdText);
            
            try ( var bookshelfBookDeleteStatement = database.compileStatement(
                    " DELETE FROM bookshelf_books WHERE _uuid = ? AND _id = ? "
            		) ) {
            	try ( var buksLocalInsertStatement = database.compileStatement(
            			" UPDATE books_local SET _bookshelf_id = ? , _display_order = ?  WHERE _uuid = ? "
            			); 
					  var buksLocalUpdateStatement = database.compileStatement(
							  " UPDATE books_local SET _bookshelf_id = ?  WHERE _uuid = ? "
							  ); ) {
					for (BookInfoSource book : selectedItemList) {
						// 本棚から外す（更新）
						var id = book.getVersion();
						// 移動先があるかどうか
						long moveTo = ShelfConstants.MINUS_ONE;
						// The map value is cast to Long, so it must be stored as one.
						if (bookidsJson.containsKey(id)) {
							moveTo = (Long) bookidsJson.get(id);
						}
						// MINUS_ONE means "no destination", and it is also the shelf id written to
						// books_local for these books.
						if (moveTo == ShelfConstants.MINUS_ONE) {
							// 移動先がないものは、表示順を末尾に振り直してbooks_localを更新（本棚IDとdisplay_order)
							maxDisplayOrder++;
							buksLocalInsertStatement.bindLong(1, moveTo);
							buksLocalInsertStatement.bindLong(2, maxDisplayOrder);
							buksLocalInsertStatement.bindString(3, id);
							buksLocalInsertStatement.executeUpdateDelete();
						} else {
							// 移動先があるものは、books_localの本棚IDだけを更新する。
							buksLocalUpdateStatement.bindLong(1, moveTo);
							buksLocalUpdateStatement.bindString(2, id);
							buksLocalUpdateStatement.executeUpdateDelete();
						}
						// List.remove(Object) drops only the first match, so an id listed twice
						// stays in _book_ids once.
						bookIdList.remove(id);
						bookshelfBookDeleteStatement.bindString(1, id);
						bookshelfBookDeleteStatement.bindLong(2, shelfId);
						bookshelfBookDeleteStatement.executeUpdateDelete();
					}
            	}
            }
            // The new id list is saved in the same transaction as the row updates, so both commit
            // or roll back together.
            var sb = StringUtil.joinStrings(bookIdList.toArray(new String[0]), sep);
            shelfRepository.updateBookIds(String.valueOf(shelfId), sb);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
        
        // Reached only after a commit, because an exception above propagates past this point.
        var appStatus = (ApplicationStatus)this.getApplication();        
        appStatus.markRestartRequested();
        
        var changedParam = new BookshelfSyncController.ShelfChangeLog();
        // Before and after hold the same shelf id: books leave the shelf, but the shelf itself
        // does not change.
        changedParam.before.put(BookshelfSyncController.ShelfKey.SHELF_ID, String.valueOf(this.shelfId));
        changedParam.after.put(BookshelfSyncController.ShelfKey.SHELF_ID, String.valueOf(this.shelfId));

        var controller = new BookshelfSyncController(this, 
                BookshelfSyncController.BookshelfScreen.BOOKSHELF,
                BookshelfSyncController.BookshelfAction.BOOK_DELETE,
                null,
                changedParam);
        controller.syncShelfAndReload();
        
        CharSequence toastText = this.getText(R.string.info_book_deleted);
        Notifier.show(this, toastText, this.getClass().getName(), this.getText(R.string.ok));
    }

    /**
     * 可視範囲にあるShelfBookの位置をアダプタに渡します。
     */
    private void notifyVisibleItems(GridLayoutManager layoutManager, List<BookInfoSource> bookList, BookshelfAdapter4 adapter, long shelfId) {
        var first = layoutManager.V1();
        var last = layoutManager.Y1();
        for (var pos = first; pos < getPositionById(shelfId) + last; pos++) {
            // Stops at the end of the list, whatever the loop bound is.
            if (pos >= bookList.size()) {
                return;
            }
            var book = bookList.get(pos);
            if (book instanceof ShelfBook) {
                adapter.h(pos);
			}
        }        
    }

    private void setupDragView(BookshelfViewGroup root, final RecyclerView bookshelf, final BookshelfAdapter4 adapter) {
        final int currentPosition = getPositionById(this.shelfId);
        final DragView dragView = (DragView)root.findViewById(R.id.bookshelf_area);

        final GridLayoutManager layoutManager = (GridLayoutManager) bookshelf.getLayoutManager();
        final ShelfDividerDecoration lineDecoration = root.getBookshelfItemDecoration();
        // Without the decoration or a layout manager, nothing is sized and the column count is
        // left as it is.
        if (lineDecoration == null) {
        	return;
        }
        if (layoutManager == null) {
        	return;
        }
		// Sizes are computed before setColumnCount, which gets the same decoration.
		lineDecoration.calculateSizes(this, currentPosition);
		setColumnCount(lineDecoration, currentPosition, dragView, layoutManager, adapter);
    }
    
    private void updateBookRanges() {
    	var idList = bookCounter.getEmptyBookIds();
    	for(Long id: idList) {
    		// If the list is empty or the first book is not SKIP_UUID, min and max stay -1, and
    		// the range delete is still called with -1, -1.
    		int min = -1, max = -1; 
    		var bookList = bookRepository.getBookshelfBooks(id);
    		// 先頭から続くSKIP_UUIDの本について、表示順の範囲を求める
    		for (BookInfoSource book : bookList) {
				var bookId = book.getVersion();
				// Only the leading run of SKIP_UUID books counts. Revisions 3, 4, 5 followed by a
				// real book give min 3 and max 5, and any SKIP_UUID books later on are ignored.
				if (AppStrings.SKIP_UUID.equals(bookId)==false) {
					break;
				}
				if (min == -1) {
					min = book.getRevision();
				}
				max = book.getRevision();
    		}
    		bookCounter.deleteDisplayOrderRange(id, min, max);
    	}
    }
 
    /**
     * 本が現在のログイン状態で開けるかどうかを返します。
     * 
     * @param book 対象の本
     * @return 開ける場合はtrue
     */
    private boolean isBookOpenable(BookInfoSource book) {
    	
    	// A null book is never openable.
    	if (book == null) return false;
    	// 種別1・3とそれ以外で同じ判定を行う
        if (book.getPageTotal() == 1 || book.getPageTotal() == 3) {
            // With only the Bw login, volume 2 is not openable; with only the Nico login, volume 1
            // is not. Every other case returns true.
            if (LoginState.isBwLoginOnly(this)) {
                int volume = book.getVolume();
                if (volume == 2) {
                	return false;
                }
            }
            if (LoginState.isNicoLoginOnly(this)) {
                int volume = book.getVolume();
                if (volume == 1) {
                	return false;
                }
            }
        } else {
            if (LoginState.isBwLoginOnly(this)) {
                int volume = book.getVolume();
                if (volume == 2) {
                	return false;
                }
            }
            if (LoginState.isNicoLoginOnly(this)) {
                int volume = book.getVolume();
                if (volume == 1) {
                	return false;
                }
            }
        }
        return true;
    }    
    
    
}
