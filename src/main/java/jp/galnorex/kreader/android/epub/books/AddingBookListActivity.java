/*
 * Lets the user pick books and link them to one target shelf, whose id comes from the intent extra
 * addingBookshelfId (1 when absent). On start, books already on that shelf are pre-selected. The
 * add button runs collectAddableBooks, which snapshots the selection into shelfBooks2 and may ask
 * the user to choose an action. Then addBooksToShelves may ask for confirmation, and
 * applyShelfChanges writes the database, requests a sync for each touched shelf and closes the
 * screen. The addingInProgress flag and a disabled button block repeat taps until the flow ends or
 * is cancelled; in bookshelf sort order, selecting or deselecting a book applies to its entry on
 * every shelf it belongs to.
 */
package jp.galnorex.kreader.android.epub.books;

import jp.galnorex.kreader.android.epub.R;

import app.bookshelf.ui.BookInfoSource;

import app.db.BookDatabase;
import app.db.BookshelfStore2;

import app.sync.ApiResultCode;
import app.sync.BookshelfUpdateTask;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;

import jp.galnorex.kreader.android.epub.support.AppPreferences;
import jp.galnorex.kreader.android.epub.support.ApplicationStatus;
import jp.galnorex.kreader.android.epub.support.BookshelfSyncController;
import jp.galnorex.kreader.android.epub.support.EpubTextUtils;
import jp.galnorex.kreader.android.epub.support.EpubTextUtils.BookActionListener;
import jp.galnorex.kreader.android.epub.support.EpubTextUtils.BookActionListener.BookAction;
import jp.galnorex.kreader.android.epub.support.KReaderLog;
import jp.galnorex.kreader.android.epub.widget.CustomDrawerLayout;

import org.json.JSONObject;

import util001.framework.init.AppStrings;

//// 選択した本を本棚に追加する画面
public class AddingBookListActivity extends BookListActivity {
  /**
   * Set when the add button is handled and cleared on cancel, when confirmation is declined, in
   * the confirm callback and at the end of applyShelfChanges, so a second tap in between is
   * ignored.
   */
  private boolean addingInProgress = false;
  /**
   * Selection snapshot keyed by book key, filled by collectAddableBooks; addBooksToShelves and
   * applyShelfChanges iterate its keys, so they must run after it.
   */
  private JSONObject shelfBooks2;

//// 追加先の本棚に属さない本があれば確認を表示し、なければAddBookを通知する
  private void collectAddableBooks(final BookActionListener listener) {
    // Rebuilt on every tap, so the later steps see the selection as it was at this tap.
    Iterator keys = (shelfBooks2 = buildBookListJson()).keys();
    nextBook:
    while (keys.hasNext()) {
      BookInfoSource book = findBookByKey((String) keys.next());

      // The strings in this list are compared with the target shelf id; a missing book or a
      // missing list counts as empty, and such a book is skipped.
      List<String> getChapters = book == null ? null : book.getChapters();
      if (getChapters == null) {
        getChapters = new ArrayList<>();
      }

      if (getChapters.isEmpty()) {
        continue;
      }
      Iterator it = getChapters.iterator();
      while (it.hasNext()) {
        // A book already listed under the target shelf needs no question, and the labelled
        // continue moves on to the next book. Example: with target 5, a list of "3" and "5" is
        // skipped, while a list holding only "3" opens the dialog.
        if (String.valueOf(getAddingBookshelfId(getIntent())).equals((String) it.next())) {
          continue nextBook;
        }
      }
      // Only the first book that has entries but not the target shelf triggers the dialog; its
      // listener then decides the action, and AddBook is not sent from here.
      EpubTextUtils.showBookActionDialog(this, listener);
      return;
    }
    // Reached only when no book triggered the dialog, including an empty selection.
    if (listener != null) {
      listener.onAction(BookAction.AddBook);
    }
  }

//// 本棚への追加を確認して反映する
  private void addBooksToShelves(BookAction action) {
    final Button addSelectedBookButton = (Button) findViewById(app.uiframework.R.id.addSelectedBookButton);
    Long shelfId = getAddingBookshelfId(getIntent());

    Iterator keys = shelfBooks2.keys();
    while (keys.hasNext()) {
      String key = (String) keys.next();
      BookInfoSource book = findBookByKey(key);

      List<String> getChapters = book == null ? null : book.getChapters();
      if (getChapters == null) {
        getChapters = new ArrayList<>();
      }

      if (getChapters.isEmpty()) {
        continue;
      }
      // Actions other than AddBook skip every per-book check and fall through to applyShelfChanges
      // after the loop.
      if (BookAction.AddBook != action) {
        continue;
      }

      // Books the database already links to the target shelf need no confirmation.
      boolean bookshelfBook = ((BookDatabase) getBookDao()).hasBookshelf(key, String.valueOf(shelfId));
      if (bookshelfBook) {
        continue;
      }
      // When showConfirmDialog returns true, the changes are applied at once; otherwise the
      // callback clears the busy flag and reruns this method after the user confirms.
      if (EpubTextUtils.showConfirmDialog(this, new EpubTextUtils.ConfirmCallback() {
        @Override
        public void onConfirm() {
          AddingBookListActivity.this.addingInProgress = false;
          AddingBookListActivity.this.addBooksToShelves(action);
        }
      })) {
        applyShelfChanges(action);
        return;
      }
      // Unconfirmed path: the busy flag is released, and the button disabled by
      // onMultiChangeBookshelfButton is re-enabled after one second.
      addingInProgress = false;
      EpubTextUtils.resetLastCallTime();
////クリックイベント抑制を解除
      new Handler().postDelayed(new Runnable() {
        @Override
        public void run() {
          addSelectedBookButton.setEnabled(true);
        }
      }, 1000L);
      return;
    }
    applyShelfChanges(action);
  }

//// 追加先の本棚IDを取得
  private Long getAddingBookshelfId(Intent intent) {
    // Returns 1 when the intent carries no addingBookshelfId extra.
    return Long.valueOf(intent.getLongExtra("addingBookshelfId", 1L));
  }

//本棚に反映
  private void applyShelfChanges(BookAction action) {
    List<String> shelfIdList = new ArrayList();
    HashMap<String, List<String>> targetBooks = new LinkedHashMap<String, List<String>>();
    HashMap<String, LinkedList<String>> existShelves = new LinkedHashMap<String, LinkedList<String>>();
    LinkedList<String> booksInShelf = new LinkedList<String>();
    Long shelfId = getAddingBookshelfId(getIntent());
    List<String> listKeys = new ArrayList<String>();
    listKeys.add(String.valueOf(shelfId));

    // First pass: books now on the target shelf that the user unchecked are taken off it.
    BookInfoSource[] shelfItems = getBookDao().getBooksByShelf(shelfId);
    for (BookInfoSource _book : shelfItems) {
      BookInfoSource shelfBook = getBookDao().getBook(_book.getBookKey());
      String _bookKey = _book.getBookKey();
      // 選択されたままの本はそのまま残す
      if (getBookListAdapter().isChecked(shelfBook)) {
        continue;
      }

      int count = shelfBook.getShelfCount();
      // A book on more than one shelf keeps its other links; its status is rewritten from the
      // entry of the first shelf that getLibraryItems returns, which is parsed as a number, so
      // that list must not be empty.
      if (count > 1) {
        ((BookDatabase) getBookDao()).setShelfBooks(AppPreferences.isSafeSearchModeState(this), shelfId, _bookKey);

        List<String> bookShelfList = ((BookDatabase) getBookDao()).getLibraryItems(_bookKey);
        BookInfoSource bookVo = getBookDao().getBookByIdAndTime(_bookKey, Long.parseLong(bookShelfList.get(0)));

        ((BookDatabase) getBookDao()).updateBookStatus(_bookKey,  String.valueOf(bookVo.getTimestamp()),String.valueOf(bookVo.getPosition()));
        ((BookDatabase) getBookDao()).refreshBook(bookVo);
      } else {
        ((BookDatabase) getBookDao()).renumberDisplayOrder();

        // A book that is only on this shelf is moved to BookshelfStore2.MINUS_ONE rather than
        // kept.
        getBookDao().moveToShelf(getApplicationContext(), shelfBook, BookshelfStore2.MINUS_ONE);
      }

      // Any removal marks the target shelf for syncing.
      if (!shelfIdList.contains(String.valueOf(shelfId))) {
        shelfIdList.add(String.valueOf(shelfId));
      }
    }

    List<String> list = new ArrayList();
    for (BookInfoSource _book : shelfItems) {
      list.add(_book.getBookKey());
    }

    // Second pass: selected books not yet on the shelf go into booksInShelf. For actions other
    // than AddBook, their other shelves are also gathered into existShelves, which maps each shelf
    // id except the target to the books that came from it. Example: with target 5, book A listing
    // "2" and "5" and book B listing "2" give the single entry "2" mapped to A and B.
    Iterator iterator = shelfBooks2.keys();
    while (iterator.hasNext()) {
      String key = (String) iterator.next();
      if (list.contains(key)) {
        continue;
      }
      if (!booksInShelf.contains(key)) {
        booksInShelf.add(key);
      }

      if (action != BookAction.AddBook) {
        BookInfoSource book = findBookByKey(key);

        List<String> getChapters = book == null ? null : book.getChapters();
        if (getChapters == null) {
          getChapters = new ArrayList<>();
        }

        if (getChapters.isEmpty()) {
          continue;
        }

        Iterator it = getChapters.iterator();
        while (it.hasNext()) {
          String shelfId_ = (String) it.next();
          if (listKeys.contains(shelfId_)) {
            continue;
          }

          LinkedList<String> multiBooks = existShelves.get(shelfId_);
          if (multiBooks == null) {
            multiBooks = new LinkedList<String>();
          }
          if (!multiBooks.contains(key)) {
            multiBooks.add(key);
          }
          existShelves.put(shelfId_, multiBooks);
        }
      }
    }

    // The target shelf is synced when something was removed from it or added to it, and every
    // shelf in existShelves is synced as well.
    targetBooks.put(String.valueOf(shelfId), booksInShelf);
    if (!booksInShelf.isEmpty()) {
      if (!shelfIdList.contains(String.valueOf(shelfId))) {
        shelfIdList.add(String.valueOf(shelfId));
      }
    }

    Iterator targetShelfIterator = existShelves.keySet().iterator();
    while (targetShelfIterator.hasNext()) {
      String targetShelf = (String) targetShelfIterator.next();
      if (!shelfIdList.contains(targetShelf)) {
        shelfIdList.add(targetShelf);
      }
    }

    ((BookDatabase) getBookDao()).loadBookMaps(AppPreferences.isSafeSearchModeState(this),targetBooks, existShelves, readingStatusFilter);
    // Each newly added book is read back from the target shelf. This assumes loadBookMaps
    // created that entry.
    Iterator shelfVosIterators = booksInShelf.iterator();
    while (shelfVosIterators.hasNext()) {
      String bookKey = (String) shelfVosIterators.next();
      BookInfoSource bookVo_ = getBookDao().getBookByIdAndTime(bookKey, shelfId);

      ((BookDatabase) getBookDao()).updateBookStatus(bookKey, String.valueOf(bookVo_.getTimestamp()), String.valueOf(bookVo_.getPosition()));
      ((BookDatabase) getBookDao()).refreshBook(bookVo_);
    }

    ((ApplicationStatus) getApplication()).markRestartRequested();
    // One sync request is made for each touched shelf, with the same shelf id in both before and
    // after.
    Iterator synctarget = shelfIdList.iterator();
    while (synctarget.hasNext()) {
      String shelfKey = (String) synctarget.next();
      BookshelfSyncController.ShelfChangeLog changeLog = new BookshelfSyncController.ShelfChangeLog();
      changeLog.before.put(BookshelfSyncController.ShelfKey.SHELF_ID, shelfKey);
      changeLog.after.put(BookshelfSyncController.ShelfKey.SHELF_ID, shelfKey);
      new BookshelfSyncController(this, BookshelfSyncController.BookshelfScreen.BOOK_LIST, BookshelfSyncController.BookshelfAction.BOOK_LINK_BOOKSHELF, null, changeLog)
              .syncShelf();
    }

    ((BookDatabase) getBookDao()).renumberDisplayOrder();
    finish();
    addingInProgress = false;
  }

  @Override
//// 本棚情報を更新して本一覧を読み込む
  public void syncLibrary() {
    // With the feature disabled, no progress dialog is shown and no books are loaded.
    if (!isFeatureEnabled()) {
      return;
    }

    showProgressDialog();
    final Long shelfId = getAddingBookshelfId(getIntent());
    // The list reloads on each result. On completion, if the target shelf no longer exists, a
    // non-cancelable alert resets the stored current shelf and page and closes the screen instead
    // of loading.
    new BookshelfUpdateTask(this, new BookshelfUpdateTask.UpdateListener() {
      @Override
      public void onResult(ApiResultCode result) {
        AddingBookListActivity.this.loadBooks();
      }

      @Override
      public void onComplete() {
        boolean isBookSelected = AddingBookListActivity.this.bookDao.exists(shelfId);
        if (!isBookSelected) {
          new AlertDialog.Builder(AddingBookListActivity.this).setMessage(app.uiframework.R.string.bookshelfChosenError).setPositiveButton(app.uiframework.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                  SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(AddingBookListActivity.this.getApplicationContext()).edit();
                  // Long.MIN_VALUE is stored for both shelf ids, and the page index goes back to
                  // 0.
                  edit.putLong("current", Long.MIN_VALUE);
                  edit.putInt("CurrentBookshelfPageIndex", 0);
                  edit.putLong("CurrentBookshelfPageId", Long.MIN_VALUE);
                  edit.apply();
                  AddingBookListActivity.this.finish();
                }
              })
              .setCancelable(false).show();
          return;
        }
        AddingBookListActivity.this.loadBooks();
      }
    }).executeSerially(new Void[0]);
  }

  @Override
//// 本の選択解除（本棚順では所属する全ての本棚の分を解除）
  public boolean removeBook(BookInfoSource book) {
    // Entries with the MINUS_ONE timestamp, entries not in the selection, and any sort order other
    // than by bookshelf all use the plain single-entry deselection.
    if (book.getTimestamp() == BookshelfStore2.MINUS_ONE) {
      return super.removeBook(book);
    }

    boolean containsBook = containsBook(book.getBookKey(), book.getTimestamp());
    if (!containsBook) {
      return super.removeBook(book);
    }

    if (BookListActivity.getSortOrder() != BookListActivity.SortOrder.ORDER_BY_BOOKSHELF) {
      return super.removeBook(book);
    }

    // In bookshelf order the same book appears once per shelf, so the entry for each shelf,
    // fetched by book key and shelf id, is deselected; the result is then always true.
    List<String> shelfList = ((BookDatabase) getBookDao()).getLibraryItems(book.getBookKey());
    Iterator iterator = shelfList.iterator();
    while (iterator.hasNext()) {
      String shelfId = (String) iterator.next();
      BookInfoSource shelfBook = getBookDao().getBookByIdAndTime(book.getBookKey(), Long.parseLong(shelfId));
      KReaderLog.warn("removeSelectedBook shelf " + shelfBook.getTimestamp() + AppStrings.SEPARATOR + shelfBook.getBookKey());
      super.removeBook(shelfBook);
    }
    return true;
  }

////読込専用フラグ
  @Override
  public boolean isReadOnly() {
    return false;
  }

//// 追加先の本棚にある本を選択状態にする
  @Override
  protected void initFromIntent() {
    // Calls the base addOpenedBook directly, so the pre-selection marks each shelf entry once,
    // without the per-shelf expansion done by the override below.
    List<BookInfoSource> shelfBooks = Arrays.asList(getBookDao().getBooksByShelf(getAddingBookshelfId(getIntent())));
    int count = shelfBooks.size();
    if (count > 0) {
      for (BookInfoSource book : shelfBooks) {
        super.addOpenedBook(book);
      }
    }
  }

  /**
   * Left empty, so refresh does nothing on this screen.
   */
  @Override
  public void refresh() {

  }

////画面の生成
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // Cleared before super.onCreate, so the base setup starts without a saved list position.
    BookListActivity.clearSavedPosition(getApplicationContext());

    super.onCreate(savedInstanceState);
////戻るボタン
    findViewById(app.uiframework.R.id.backButton).setVisibility(View.GONE);
////本棚追加ダイアログ閉じるボタン
    findViewById(app.uiframework.R.id.bookListClose).setVisibility(View.VISIBLE);
////追加ボタンの文言
    TextView addButtonText = (TextView) findViewById(app.uiframework.R.id.addSelectedBookButton);
    addButtonText.setText(getString(app.uiframework.R.string.bookshelfItemChoose));

////本棚追加メニューの項目を非表示
    findViewById(app.uiframework.R.id.myShelfButton).setVisibility(View.GONE);
    findViewById(app.uiframework.R.id.shopButton).setVisibility(View.GONE);

////全選択ボタン
    findViewById(app.uiframework.R.id.allSelectionButton).setVisibility(View.INVISIBLE);
////全解除ボタン
    findViewById(app.uiframework.R.id.allCancelButton).setVisibility(View.INVISIBLE);
////本の追加ボタンの非表示
    findViewById(app.uiframework.R.id.addBookBtn).setVisibility(View.GONE);
    CustomDrawerLayout customDrawerLayout = (CustomDrawerLayout) findViewById(app.uiframework.R.id.page_drawerlayout);
    customDrawerLayout.setDrawerLock(true);
    findViewById(app.uiframework.R.id.multiChangeBookshelfButton).setVisibility(View.GONE);
////追加ボタンを有効化
    findViewById(app.uiframework.R.id.addSelectedBookButton).setEnabled(true);
  }

////追加ボタンが押下されたときの処理
  @Override
  public void onMultiChangeBookshelfButton(View view) {
    // Without an adapter the tap is ignored, and the busy flag stays unchanged.
    BookListAdapter adapter = getBookListAdapter();
    if (adapter == null) {
      return;
    }

    // Taps are ignored while a previous add is still running; the flag and the disabled button are
    // both released when the flow ends or is cancelled.
    if (addingInProgress) {
      return;
    }
    addingInProgress = true;

    final Button addSelectedBookButton = (Button) findViewById(app.uiframework.R.id.addSelectedBookButton);
////クリックイベント抑制
    addSelectedBookButton.setEnabled(false);

    collectAddableBooks(new BookActionListener() {
      @Override
      public void onAction(BookAction action) {
        // Cancel ends the flow without changes, clearing the flag and re-enabling the button after
        // one second; any other action goes on to addBooksToShelves.
        if (action == BookAction.Cancel) {
          addingInProgress = false;
          EpubTextUtils.resetLastCallTime();
////クリックイベント抑制を解除
          new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
              addSelectedBookButton.setEnabled(true);
            }
          }, 1000L);
          return;
        }

        addBooksToShelves(action);
      }
    });
  }

  @Override
////バックキーは常に消費する
  protected boolean handleBackKey(int keycode, KeyEvent event) {
    return true;
  }

////本の選択（本棚順では所属する全ての本棚の分を選択）
  @Override
  public boolean addOpenedBook(BookInfoSource book) {
    // MINUS_ONE entries go straight to the base method and return its result; outside bookshelf
    // order the base method is called once and true is returned, whatever it returned.
    if (book.getTimestamp() == BookshelfStore2.MINUS_ONE) {
      return super.addOpenedBook(book);
    }

    if (BookListActivity.getSortOrder() != BookListActivity.SortOrder.ORDER_BY_BOOKSHELF) {
      super.addOpenedBook(book);
      return true;
    }

    // In bookshelf order every shelf entry of the book is selected, using each shelf id from
    // getLibraryItems as the lookup value.
    List<String> shelfList = ((BookDatabase) getBookDao()).getLibraryItems(book.getBookKey());
    Iterator iterator = shelfList.iterator();
    while (iterator.hasNext()) {
      String shelfId = (String) iterator.next();
      BookInfoSource shelfBook = getBookDao().getBookByIdAndTime(book.getBookKey(), Long.parseLong(shelfId));
      KReaderLog.warn("addSelectedBook shelf " + shelfBook.getTimestamp() + AppStrings.SEPARATOR + shelfBook.getBookKey());
      super.addOpenedBook(shelfBook);
    }
    return true;
  }
}
