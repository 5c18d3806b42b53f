/*
 * Applies one recorded bookshelf edit to the local store, then reports the outcome to the shared
 * BookshelfSyncManager. A caller builds the controller with the screen the edit came from, the
 * action taken, and before/after snapshots of shelf-set and shelf values. When logging is on, the
 * constructor prints both snapshots. syncShelf or syncShelfAndReload runs syncBookshelf, which
 * picks one handler from the screen/action pair. Most handlers check the ids in the snapshots,
 * call one BookshelfManager method and return a ResultCode. The other public methods push the
 * store's shelves to the manager directly, without that dispatch.
 */
package jp.galnorex.kreader.android.epub.support;

import android.app.Activity;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import app.sync.ApiResultCode;
import app.sync.BookshelfUpdateTask;

import java.util.HashMap;
import java.util.Iterator;

import util001.framework.init.AppStrings;

public class BookshelfSyncController {
  /**
   * Passed to BookshelfSyncManager.getInstance on every notify or push; the Activity constructors
   * store the activity itself here.
   */
  Context context;
  
  /**
   * Set-level snapshots, read only by renameShelfSet, sortShelvesAuto and sortShelvesManually. It
   * may be null while only shelf or no-snapshot handlers run.
   */
  SetChangeLog setChange;
  
  /**
   * Shelf-level snapshots, dereferenced by the shelf handlers without a null check, so it must be
   * non-null whenever the dispatch reaches one of them.
   */
  ShelfChangeLog shelfChange;
  
  /**
   * With action, selects the handler in syncBookshelf; switching on a null enum throws
   * NullPointerException there.
   */
  BookshelfScreen screen;
  
  /**
   * A screen/action pair with no handler gives ERROR_MATRIX, except on the cover edit screen and
   * the two detail dialogs, where it gives OK.
   */
  BookshelfAction action;
  
  /**
   * Each constructor creates its own manager; every handler writes through it, and the push
   * methods read its shelves from it.
   */
  BookshelfManager store;
  
  /**
   * Builds the manager from the activity alone; the rest of the body only logs. It logs the set
   * snapshot before and after, a set end marker, the shelf snapshot before and after, then a shelf
   * end marker. Keys are cast to SetKey or ShelfKey, so with logging on, a snapshot key of another
   * type throws ClassCastException here.
   */
  public BookshelfSyncController(Activity activity, BookshelfScreen screen, BookshelfAction action, SetChangeLog setChange, ShelfChangeLog shelfChange) {
    this.context = activity;
    this.screen = screen;
    this.action = action;
    this.setChange = setChange;
    this.shelfChange = shelfChange;
    this.store = new BookshelfManager(activity);
    // Nothing after this point changes state, so with logging off the constructor only assigns
    // fields.
    if (!KReaderLog.enabled)
      return; 
    if (setChange != null && setChange.before != null) {
      KReaderLog.debug("-----------------本棚セット変更(前)：-----------------");
      // HashMap iteration order follows hashing, not insertion. Each line shows the key's
      // getValue, e.g. SET_ID prints as "setId = " followed by its value.
      Iterator iterator = setChange.before.keySet().iterator();
      while (iterator.hasNext()) {
        SetKey setKey = (SetKey)iterator.next();
        KReaderLog.debug(setKey.getValue() + " = " + setChange.before.get(setKey)); 
      }
    } 
    if (setChange != null && setChange.after != null) {
      KReaderLog.debug("-----------------本棚セット変更(後)：-----------------");
      Iterator iterator = setChange.after.keySet().iterator();
      while (iterator.hasNext()) {
        SetKey setKey = (SetKey)iterator.next();
        KReaderLog.debug(setKey.getValue() + " = " + setChange.after.get(setKey)); 
      }
    } 
    // The end markers are printed even when a snapshot or its maps are null.
    KReaderLog.debug("-----------------本棚セット変更(End)--------------");
    if (shelfChange != null && shelfChange.before != null) {
      KReaderLog.debug("-----------------本棚変更(前)：-----------------");
      Iterator iterator = shelfChange.before.keySet().iterator();
      while (iterator.hasNext()) {
        ShelfKey shelfKey = (ShelfKey)iterator.next();
        KReaderLog.debug(shelfKey.getValue() + " = " + shelfChange.before.get(shelfKey)); 
      }
    } 
    if (shelfChange != null && shelfChange.after != null) {
      KReaderLog.debug("-----------------本棚変更(後)：-----------------");
      Iterator iterator = shelfChange.after.keySet().iterator();
      while (iterator.hasNext()) {
        ShelfKey shelfKey = (ShelfKey)iterator.next();
        KReaderLog.debug(shelfKey.getValue() + " = " + shelfChange.after.get(shelfKey)); 
      }
    } 
    KReaderLog.debug("-----------------本棚変更(End)--------------");
  }
  
  /**
   * Same as the Activity constructor, except the manager is built over the supplied database; the
   * logging sequence is identical.
   */
  public BookshelfSyncController(Activity activity, SQLiteDatabase database, BookshelfScreen screen, BookshelfAction action, SetChangeLog setChange, ShelfChangeLog shelfChange) {
    this.context = activity;
    this.screen = screen;
    this.action = action;
    this.setChange = setChange;
    this.shelfChange = shelfChange;
    this.store = new BookshelfManager(activity, database);
    if (!KReaderLog.enabled)
      return; 
    if (setChange != null && setChange.before != null) {
      KReaderLog.debug("-----------------本棚セット変更(前)：-----------------");
      Iterator iterator = setChange.before.keySet().iterator();
      while (iterator.hasNext()) {
        SetKey setKey = (SetKey)iterator.next();
        KReaderLog.debug(setKey.getValue() + " = " + setChange.before.get(setKey)); 
      }
    } 
    if (setChange != null && setChange.after != null) {
      KReaderLog.debug("-----------------本棚セット変更(後)：-----------------");
      Iterator iterator = setChange.after.keySet().iterator();
      while (iterator.hasNext()) {
        SetKey setKey = (SetKey)iterator.next();
        KReaderLog.debug(setKey.getValue() + " = " + setChange.after.get(setKey)); 
      }
    } 
    KReaderLog.debug("-----------------本棚セット変更(End)--------------");
    if (shelfChange != null && shelfChange.before != null) {
      KReaderLog.debug("-----------------本棚変更(前)：-----------------");
      Iterator iterator = shelfChange.before.keySet().iterator();
      while (iterator.hasNext()) {
        ShelfKey shelfKey = (ShelfKey)iterator.next();
        KReaderLog.debug(shelfKey.getValue() + " = " + shelfChange.before.get(shelfKey)); 
      }
    } 
    if (shelfChange != null && shelfChange.after != null) {
      KReaderLog.debug("-----------------本棚変更(後)：-----------------");
      Iterator iterator = shelfChange.after.keySet().iterator();
      while (iterator.hasNext()) {
        ShelfKey shelfKey = (ShelfKey)iterator.next();
        KReaderLog.debug(shelfKey.getValue() + " = " + shelfChange.after.get(shelfKey)); 
      }
    } 
    KReaderLog.debug("-----------------本棚変更(End)--------------");
  }
  
  /**
   * Takes any Context, so no Activity is needed; the manager is built from that context and the
   * logging matches the other constructors.
   */
  public BookshelfSyncController(Context context, BookshelfScreen screen, BookshelfAction action, SetChangeLog setChange, ShelfChangeLog shelfChange) {
    this.context = context;
    this.screen = screen;
    this.action = action;
    this.setChange = setChange;
    this.shelfChange = shelfChange;
    this.store = new BookshelfManager(context);
    if (!KReaderLog.enabled)
      return; 
    if (setChange != null && setChange.before != null) {
      KReaderLog.debug("-----------------本棚セット変更(前)：-----------------");
      Iterator iterator = setChange.before.keySet().iterator();
      while (iterator.hasNext()) {
        SetKey setKey = (SetKey)iterator.next();
        KReaderLog.debug(setKey.getValue() + " = " + setChange.before.get(setKey)); 
      }
    } 
    if (setChange != null && setChange.after != null) {
      KReaderLog.debug("-----------------本棚セット変更(後)：-----------------");
      Iterator iterator = setChange.after.keySet().iterator();
      while (iterator.hasNext()) {
        SetKey setKey = (SetKey)iterator.next();
        KReaderLog.debug(setKey.getValue() + " = " + setChange.after.get(setKey)); 
      }
    } 
    KReaderLog.debug("-----------------本棚セット変更(End)--------------");
    if (shelfChange != null && shelfChange.before != null) {
      KReaderLog.debug("-----------------本棚変更(前)：-----------------");
      Iterator iterator = shelfChange.before.keySet().iterator();
      while (iterator.hasNext()) {
        ShelfKey shelfKey = (ShelfKey)iterator.next();
        KReaderLog.debug(shelfKey.getValue() + " = " + shelfChange.before.get(shelfKey)); 
      }
    } 
    if (shelfChange != null && shelfChange.after != null) {
      KReaderLog.debug("-----------------本棚変更(後)：-----------------");
      Iterator iterator = shelfChange.after.keySet().iterator();
      while (iterator.hasNext()) {
        ShelfKey shelfKey = (ShelfKey)iterator.next();
        KReaderLog.debug(shelfKey.getValue() + " = " + shelfChange.after.get(shelfKey)); 
      }
    } 
    KReaderLog.debug("-----------------本棚変更(End)--------------");
  }
  
  /**
   * Unforced: when the book ids are unchanged it returns OK_NO_CHANGE and leaves the store alone.
   */
  private ResultCode updateShelf() {
    return applyShelfChange(false);
  }
  
  // force: touch the shelf even when its book ids did not change
  private ResultCode applyShelfChange(boolean force) {
    // Validates in order: after id non-empty, before id non-empty, then both equal. An empty id
    // gives ERROR_BOOKSHELF_SHELF_ID and differing ids give ERROR_BOOKSHELF_MISMATCH; neither
    // touches the store.
    ResultCode resultCode = ResultCode.OK;
    ShelfKey shelfKey = ShelfKey.SHELF_ID;
    String shelfId = (String)this.shelfChange.after.get(shelfKey);
    if (EpubTextUtils.isNullOrEmpty(shelfId)) {
      resultCode = ResultCode.ERROR_BOOKSHELF_SHELF_ID;
    } else {
      String previousShelfId = (String)this.shelfChange.before.get(shelfKey);
      if (EpubTextUtils.isNullOrEmpty(previousShelfId)) {
        resultCode = ResultCode.ERROR_BOOKSHELF_SHELF_ID;
      } else if (shelfId.equals(previousShelfId)) {
        String bookIds = (String)this.shelfChange.after.get(ShelfKey.BOOK_IDS);
        // An absent BOOK_IDS on either side counts as the empty string, so two absent entries
        // compare equal.
        String previousBookIds = "";
        if (bookIds == null)
          bookIds = ""; 
        String storedBookIds = (String)this.shelfChange.before.get(ShelfKey.BOOK_IDS);
        if (storedBookIds != null)
          previousBookIds = storedBookIds; 
        // Example: before and after hold the same book id list → OK_NO_CHANGE when force is false.
        // With force true, as on the design paths, or with any difference, the store call below
        // runs and OK is returned.
        if (bookIds.equals(previousBookIds) && !force)
          return ResultCode.OK_NO_CHANGE; 
        // Only the single shelf id is forwarded, as a one-element array; the book id strings serve
        // only for the comparison above.
        String[] shelfIds = { shelfId };
        this.store.addBooks(shelfIds);
      } else {
        resultCode = ResultCode.ERROR_BOOKSHELF_MISMATCH;
      } 
    } 
    return resultCode;
  }
  
  /**
   * Runs the same id checks as applyShelfChange but compares no book ids, so the store call runs
   * whenever both ids are present and equal.
   */
  private ResultCode deleteShelves() {
    ResultCode resultCode = ResultCode.OK;
    ShelfKey shelfKey = ShelfKey.SHELF_ID;
    String shelfId = (String)this.shelfChange.after.get(shelfKey);
    if (EpubTextUtils.isNullOrEmpty(shelfId)) {
      resultCode = ResultCode.ERROR_BOOKSHELF_SHELF_ID;
    } else {
      String previousShelfId = (String)this.shelfChange.before.get(shelfKey);
      if (EpubTextUtils.isNullOrEmpty(previousShelfId)) {
        resultCode = ResultCode.ERROR_BOOKSHELF_SHELF_ID;
      } else if (shelfId.equals(previousShelfId)) {
        String[] shelfIds = { shelfId };
        this.store.addBooks(shelfIds);
      } else {
        resultCode = ResultCode.ERROR_BOOKSHELF_MISMATCH;
      } 
    } 
    return resultCode;
  }
  
  /**
   * Runs the same id checks as applyShelfChange; on a match the after id value is split before the
   * store call.
   */
  private ResultCode deleteBooks() {
    ResultCode resultCode = ResultCode.OK;
    ShelfKey shelfKey = ShelfKey.SHELF_ID;
    String shelfId = (String)this.shelfChange.after.get(shelfKey);
    if (EpubTextUtils.isNullOrEmpty(shelfId)) {
      resultCode = ResultCode.ERROR_BOOKSHELF_SHELF_ID;
    } else {
      String previousShelfId = (String)this.shelfChange.before.get(shelfKey);
      if (EpubTextUtils.isNullOrEmpty(previousShelfId)) {
        resultCode = ResultCode.ERROR_BOOKSHELF_SHELF_ID;
      } else if (shelfId.equals(previousShelfId)) {
        // the shelf id value may hold several ids
        String[] shelfIds = ((String)this.shelfChange.after.get(shelfKey)).split(AppStrings.ID_SEPARATOR);
        // The equality check compared the whole unsplit string, so the before value must hold the
        // identical list. Example: two ids joined by the separator reach addBooks as a two-element
        // array; a value with no separator becomes a one-element array.
        this.store.addBooks(shelfIds);
      } else {
        resultCode = ResultCode.ERROR_BOOKSHELF_MISMATCH;
      } 
    } 
    return resultCode;
  }
  
  /**
   * Handler for the archive action on the BOOKSHELF screen, behaving exactly like updateShelf.
   */
  private ResultCode updateShelfRecord() {
    return updateShelf();
  }
  
  /**
   * Handler for the archive action on BOOK_LIST; unlike updateShelfRecord it splits multi-id
   * values via deleteBooks.
   */
  private ResultCode updateShelfRecordAgain() {
    return deleteBooks();
  }
  
  /**
   * Only the after id is checked; the before snapshot is not consulted. Long.parseLong throws
   * NumberFormatException for a non-numeric id, and this happens before any store call.
   */
  private ResultCode setShelfStyle() {
    ResultCode resultCode = ResultCode.OK;
    String shelfId = (String)this.shelfChange.after.get(ShelfKey.SHELF_ID);
    if (EpubTextUtils.isNullOrEmpty(shelfId)) {
      resultCode = ResultCode.ERROR_BOOKSHELF_SHELF_ID;
    } else {
      this.store.updateBookMeta(Long.parseLong(shelfId));
    } 
    return resultCode;
  }
  
  private ResultCode updateShelfForSort() {
    return updateShelf();
  }
  
  private ResultCode updateShelvesForSort() {
    return deleteBooks();
  }
  
  /**
   * Only the id is validated. The three order values are passed as read, so an absent key reaches
   * the store as null. Shared by the detail sort dialog and the BOOKSHELF manual sort action.
   */
  private ResultCode setShelfSortOrder() {
    ResultCode resultCode = ResultCode.OK;
    String shelfId = (String)this.shelfChange.after.get(ShelfKey.SHELF_ID);
    String autoOrder = (String)this.shelfChange.after.get(ShelfKey.AUTO_ORDER);
    String autoOrderHistory = (String)this.shelfChange.after.get(ShelfKey.AUTO_ORDER_HISTORY);
    String manualOrderTime = (String)this.shelfChange.after.get(ShelfKey.MANUAL_ORDER_TIME);
    if (EpubTextUtils.isNullOrEmpty(shelfId)) {
      resultCode = ResultCode.ERROR_BOOKSHELF_SHELF_ID;
    } else {
      this.store.updateBookAttributes(Long.parseLong(shelfId), autoOrder, autoOrderHistory, manualOrderTime);
    } 
    return resultCode;
  }
  
  /**
   * Checks only the after id and parses it to long; a non-numeric value throws
   * NumberFormatException.
   */
  private ResultCode addShelf() {
    ResultCode resultCode = ResultCode.OK;
    String shelfId = (String)this.shelfChange.after.get(ShelfKey.SHELF_ID);
    if (EpubTextUtils.isNullOrEmpty(shelfId)) {
      resultCode = ResultCode.ERROR_BOOKSHELF_SHELF_ID;
    } else {
      this.store.addBook(Long.parseLong(shelfId));
    } 
    return resultCode;
  }
  
  /**
   * Same single-id check and parse as addShelf, followed by a store update of that id.
   */
  private ResultCode changeShelfCover() {
    ResultCode resultCode = ResultCode.OK;
    String shelfId = (String)this.shelfChange.after.get(ShelfKey.SHELF_ID);
    if (EpubTextUtils.isNullOrEmpty(shelfId)) {
      resultCode = ResultCode.ERROR_BOOKSHELF_SHELF_ID;
    } else {
      this.store.updateBook(Long.parseLong(shelfId));
    } 
    return resultCode;
  }
  
  /**
   * The id string is handed over unparsed, so unlike the neighbouring handlers a non-numeric id
   * does not throw here.
   */
  private ResultCode deleteShelf() {
    ResultCode resultCode = ResultCode.OK;
    String shelfId = (String)this.shelfChange.after.get(ShelfKey.SHELF_ID);
    if (EpubTextUtils.isNullOrEmpty(shelfId)) {
      resultCode = ResultCode.ERROR_BOOKSHELF_SHELF_ID;
    } else {
      this.store.markDeleted(shelfId);
    } 
    return resultCode;
  }
  
  /**
   * Checks ids first, then names. Example: before name "A", after "A" → OK_NO_CHANGE; "A" to "B" →
   * updateBookInfo with the parsed id → OK. A missing name on either side gives
   * ERROR_NULL_OR_EMPTY.
   */
  private ResultCode renameShelf() {
    ResultCode resultCode = ResultCode.OK;
    ShelfKey shelfKey = ShelfKey.SHELF_ID;
    String shelfId = (String)this.shelfChange.after.get(shelfKey);
    if (EpubTextUtils.isNullOrEmpty(shelfId)) {
      resultCode = ResultCode.ERROR_BOOKSHELF_SHELF_ID;
    } else {
      // previous first holds the before id, and is reassigned to the before name once the ids
      // match.
      String previous = (String)this.shelfChange.before.get(shelfKey);
      if (EpubTextUtils.isNullOrEmpty(previous)) {
        resultCode = ResultCode.ERROR_BOOKSHELF_SHELF_ID;
      } else if (shelfId.equals(previous)) {
        String shelfName = (String)this.shelfChange.after.get(ShelfKey.SHELF_NAME);
        if (EpubTextUtils.isNullOrEmpty(shelfName)) {
          resultCode = ResultCode.ERROR_NULL_OR_EMPTY;
        } else {
          previous = (String)this.shelfChange.before.get(ShelfKey.SHELF_NAME);
          if (EpubTextUtils.isNullOrEmpty(previous)) {
            resultCode = ResultCode.ERROR_NULL_OR_EMPTY;
          } else if (shelfName.equals(previous)) {
            resultCode = ResultCode.OK_NO_CHANGE;
          } else {
            this.store.updateBookInfo(Long.parseLong(shelfId));
          } 
        } 
      } else {
        resultCode = ResultCode.ERROR_BOOKSHELF_MISMATCH;
      } 
    } 
    return resultCode;
  }
  
  /**
   * Reached from the download shelf-select screens; it splits multi-id values through deleteBooks.
   */
  private ResultCode removeBooksFromSelection() {
    return deleteBooks();
  }
  
  /**
   * Mirrors renameShelf on the set snapshot with the BOOKSHELFSET error codes. When the name
   * really changes, the new name string itself goes to saveShelfName.
   */
  private ResultCode renameShelfSet() {
    ResultCode resultCode = ResultCode.OK;
    SetKey setKey = SetKey.SET_ID;
    String setId = (String)this.setChange.after.get(setKey);
    if (EpubTextUtils.isNullOrEmpty(setId)) {
      resultCode = ResultCode.ERROR_BOOKSHELFSET_SET_ID;
    } else {
      String previous = (String)this.setChange.before.get(setKey);
      if (EpubTextUtils.isNullOrEmpty(previous)) {
        resultCode = ResultCode.ERROR_BOOKSHELFSET_SET_ID;
      } else if (setId.equals(previous)) {
        String setName = (String)this.setChange.after.get(SetKey.SET_NAME);
        if (EpubTextUtils.isNullOrEmpty(setName)) {
          resultCode = ResultCode.ERROR_NULL_OR_EMPTY;
        } else {
          previous = (String)this.setChange.before.get(SetKey.SET_NAME);
          if (EpubTextUtils.isNullOrEmpty(previous)) {
            resultCode = ResultCode.ERROR_NULL_OR_EMPTY;
          } else if (setName.equals(previous)) {
            resultCode = ResultCode.OK_NO_CHANGE;
          } else {
            this.store.saveShelfName(setName);
          } 
        } 
      } else {
        resultCode = ResultCode.ERROR_BOOKSHELFSET_MISMATCH;
      } 
    } 
    return resultCode;
  }
  
  /**
   * Entry for the design list screen; the forced applyShelfChange that follows in syncBookshelf
   * runs only if this returns OK.
   */
  private ResultCode applyShelfDesign() {
    return applyShelfDesignById();
  }
  
  /**
   * Checks both ids and requires them to be equal, then calls updateBookState with the parsed id.
   */
  private ResultCode applyShelfDesignById() {
    ResultCode resultCode = ResultCode.OK;
    ShelfKey shelfKey = ShelfKey.SHELF_ID;
    String shelfId = (String)this.shelfChange.after.get(shelfKey);
    if (EpubTextUtils.isNullOrEmpty(shelfId)) {
      resultCode = ResultCode.ERROR_BOOKSHELF_SHELF_ID;
    } else {
      String previousShelfId = (String)this.shelfChange.before.get(shelfKey);
      if (EpubTextUtils.isNullOrEmpty(previousShelfId)) {
        resultCode = ResultCode.ERROR_BOOKSHELF_SHELF_ID;
      } else if (shelfId.equals(previousShelfId)) {
        this.store.updateBookState(Long.parseLong(shelfId));
      } else {
        resultCode = ResultCode.ERROR_BOOKSHELF_MISMATCH;
      } 
    } 
    return resultCode;
  }
  
  /**
   * Reads no snapshot and always returns OK, so this path always triggers setRetryPending in
   * syncBookshelf.
   */
  private ResultCode sortShelves() {
    ResultCode resultCode = ResultCode.OK;
    this.store.saveSettings();
    return resultCode;
  }
  
  /**
   * AUTO_ORDER may be absent, in which case null is saved. The result is always OK.
   */
  private ResultCode sortShelvesAuto() {
    ResultCode resultCode = ResultCode.OK;
    String autoOrder = (String)this.setChange.after.get(SetKey.AUTO_ORDER);
    this.store.saveAutoOrder(autoOrder);
    return resultCode;
  }
  
  /**
   * After mapping null to "", both-empty or equal BOOKSHELF_SORT values give OK_NO_CHANGE.
   * Example: before null, after "" → OK_NO_CHANGE; before "x", after "y" → AUTO_ORDER and
   * MANUAL_ORDER_TIME from the after map are saved → OK.
   */
  private ResultCode sortShelvesManually() {
    ResultCode resultCode = ResultCode.OK;
    String previousSort = (String)this.setChange.before.get(SetKey.BOOKSHELF_SORT);
    String sort = (String)this.setChange.after.get(SetKey.BOOKSHELF_SORT);
    if (previousSort == null)
      previousSort = ""; 
    if (sort == null)
      sort = ""; 
    if (EpubTextUtils.isNullOrEmpty(previousSort) && EpubTextUtils.isNullOrEmpty(sort))
      return ResultCode.OK_NO_CHANGE; 
    if (previousSort.equals(sort))
      return ResultCode.OK_NO_CHANGE; 
    String autoOrder = (String)this.setChange.after.get(SetKey.AUTO_ORDER);
    String manualOrderTime = (String)this.setChange.after.get(SetKey.MANUAL_ORDER_TIME);
    this.store.saveShelfInfo(autoOrder, manualOrderTime);
    return resultCode;
  }
  
  /**
   * The screen chooses a branch and the action chooses the handler inside it; afterwards the
   * result decides which manager calls follow.
   */
  private ResultCode syncBookshelf(boolean reload) {
    // Dumps bracket the handler so the store can be compared before and after the change.
    this.store.dump("本棚自動同期　－　before");
    ResultCode resultCode;
    // in the detail dialogs and the cover edit screen an unexpected action is not an error
    switch (this.screen) {
      // Screens without a case (BOOKSHELF_NEW, BOOK_ADD, BOOK_DETAIL_INFO, DUMMY) give
      // ERROR_ACTIVITY.
      default:
        resultCode = ResultCode.ERROR_ACTIVITY;
        break;
      case BOOKSHELF_SET_CONFIG:
        if (this.action == BookshelfAction.BOOKSHELF_SET_NAME_CHANGE) {
          resultCode = renameShelfSet();
          break;
        } 
        resultCode = ResultCode.ERROR_MATRIX;
        break;
      case BOOKSHELF_DESIGN_LIST:
        if (this.action == BookshelfAction.BOOKSHELF_DESIGN_APPLY) {
          resultCode = applyShelfDesign();
          // Two steps: the design update first, then a forced shelf update that runs even when the
          // book ids are equal. If the first step fails, its error is what gets returned.
          if (resultCode == ResultCode.OK)
            resultCode = applyShelfChange(true); 
          break;
        } 
        resultCode = ResultCode.ERROR_MATRIX;
        break;
      case BOOK_LIST:
        switch (this.action) {
          case BOOK_LIST_ARCHIVE:
            resultCode = updateShelfRecordAgain();
            break;
          case BOOK_SORT:
            resultCode = updateShelvesForSort();
            break;
          case BOOK_LINK_BOOKSHELF:
            resultCode = deleteBooks();
            break;
          default:
            resultCode = ResultCode.ERROR_MATRIX;
            break;
        } 
        break;
      case BOOKSHELF_LIST:
        switch (this.action) {
          case BOOKSHELF_ADD:
            resultCode = addShelf();
            break;
          case BOOKSHELF_DELETE:
            resultCode = deleteShelf();
            break;
          case BOOKSHELF_SORT:
            resultCode = sortShelves();
            break;
          case BOOKSHELF_SORT_MANUAL:
            resultCode = sortShelvesManually();
            break;
          default:
            resultCode = ResultCode.ERROR_MATRIX;
            break;
        } 
        break;
      case COVER_EDIT:
        if (this.action == BookshelfAction.BOOKSHELF_COVER_CHANGE) {
          resultCode = changeShelfCover();
          break;
        } 
        // This OK still reaches setRetryPending below, though no store call was made.
        resultCode = ResultCode.OK;
        break;
      case BOOKSHELF_EDIT_B:
      case BOOKSHELF_EDIT_A:
        switch (this.action) {
          case BOOKSHELF_NAME_CHANGE:
            resultCode = renameShelf();
            break;
          case BOOKSHELF_DESIGN_CHANGE:
            resultCode = applyShelfDesignById();
            if (resultCode == ResultCode.OK)
              resultCode = applyShelfChange(true); 
            break;
          default:
            resultCode = ResultCode.ERROR_MATRIX;
            break;
        } 
        break;
      case BOOKSHELF_LIST_SORT_DIALOG:
        if (this.action == BookshelfAction.BOOKSHELF_SORT) {
          resultCode = sortShelvesAuto();
          break;
        } 
        resultCode = ResultCode.ERROR_MATRIX;
        break;
      case DOWNLOAD_BOOKSHELF_SELECT_B:
      case DOWNLOAD_BOOKSHELF_SELECT_A:
        if (this.action == BookshelfAction.BOOKSHELF_SELECT) {
          resultCode = removeBooksFromSelection();
          break;
        } 
        resultCode = ResultCode.ERROR_MATRIX;
        break;
      case BOOKSHELF_DETAIL_STYLE_DIALOG:
        if (this.action == BookshelfAction.BOOKSHELF_STYLE) {
          resultCode = setShelfStyle();
          break;
        } 
        // Same as on the cover edit screen: an unmatched action returns OK and so still triggers
        // setRetryPending.
        resultCode = ResultCode.OK;
        break;
      case BOOKSHELF_DETAIL_SORT_DIALOG:
        if (this.action == BookshelfAction.BOOK_SORT) {
          resultCode = setShelfSortOrder();
          break;
        } 
        resultCode = ResultCode.OK;
        break;
      case BOOKSHELF:
        switch (this.action) {
          case BOOK_ADD:
            resultCode = updateShelf();
            break;
          case BOOK_DELETE:
            resultCode = deleteShelves();
            break;
          case BOOK_LIST_ARCHIVE:
            resultCode = updateShelfRecord();
            break;
          case BOOK_SORT:
            resultCode = updateShelfForSort();
            break;
          case BOOK_SORT_MANUAL:
            resultCode = setShelfSortOrder();
            break;
          default:
            resultCode = ResultCode.ERROR_MATRIX;
            break;
        } 
        break;
    } 
    // Only OK marks a retry pending. OK_NO_CHANGE and every error code skip it.
    if (resultCode == ResultCode.OK)
      BookshelfSyncManager.getInstance(this.context).setRetryPending(); 
    // The reload push accepts OK_NO_CHANGE as well. Example: renaming a shelf to its current name
    // → no retry pending, but with reload the shelves are still pushed.
    if (reload && (resultCode == ResultCode.OK || resultCode == ResultCode.OK_NO_CHANGE))
      BookshelfSyncManager.getInstance(this.context).pushDbData(this.store.getBookshelves()); 
    // Runs for every result, errors included.
    this.store.dump("本棚自動同期　－　After");
    return resultCode;
  }
  
  /**
   * BOOK_RATE_CHANGE and DUMMY match no case in syncBookshelf, so they yield ERROR_MATRIX, OK or
   * ERROR_ACTIVITY depending on the screen.
   */
  public enum BookshelfAction {
    BOOK_ADD("本の追加"),
    BOOK_LIST_ARCHIVE("書庫に入れる"),
    BOOK_SORT("書籍の並べ替え"),
    BOOKSHELF_SELECT("収納本棚選択"),
    BOOKSHELF_ADD("本棚を追加"),
    BOOKSHELF_DELETE("本棚を削除"),
    BOOKSHELF_SORT("本棚の並べ替え"),
    BOOKSHELF_NAME_CHANGE("本棚名変更"),
    BOOKSHELF_DESIGN_CHANGE("きせかえ本棚変更"),
    BOOK_LINK_BOOKSHELF("本棚に追加"),
    BOOKSHELF_DESIGN_APPLY("きせかえ本棚適用"),
    BOOKSHELF_SET_NAME_CHANGE("本棚セット名変更"),
    BOOK_RATE_CHANGE("（V2）書籍の評価変更"),
    BOOK_SORT_MANUAL("（V2）書籍の手動並べ替え"),
    BOOKSHELF_SORT_MANUAL("（V2）本棚の手動並べ替え"),
    BOOKSHELF_STYLE("（V2）本棚のスタイル"),
    BOOK_DELETE("（V2）本の削除"),
    BOOKSHELF_COVER_CHANGE("（V2）本棚カバー画像変更"),
    DUMMY("（V2）ダミー");
    
    private final String label;
    
    BookshelfAction(String label) {
      this.label = label;
    }
  }
  
  /**
   * Maps are keyed by SetKey constants, not their string values; a lookup with "setId" finds
   * nothing. Handlers cast values to String, so a value of any other type throws
   * ClassCastException when read.
   */
  public static class SetChangeLog {
    public HashMap before = new HashMap<Object, Object>();
    
    public HashMap after = new HashMap<Object, Object>();
  }
  
  /**
   * Keyed by ShelfKey constants with String or null values, under the same casting rule as
   * SetChangeLog.
   */
  public static class ShelfChangeLog {
    public HashMap before = new HashMap<Object, Object>();
    
    public HashMap after = new HashMap<Object, Object>();
  }
  
  /**
   * Together with BookshelfAction, selects the handler in syncBookshelf; the label string is
   * stored with each constant.
   */
  public enum BookshelfScreen {
    BOOKSHELF("本棚"),
    DOWNLOAD_BOOKSHELF_SELECT_A("ダウンロード本棚選択 - 書籍一覧"),
    DOWNLOAD_BOOKSHELF_SELECT_B("ダウンロード本棚選択 - 書籍詳細派生"),
    BOOKSHELF_LIST("本棚一覧"),
    BOOKSHELF_EDIT_A("本棚編集 - 本棚一覧"),
    BOOKSHELF_EDIT_B("本棚編集 - 本棚一覧派生"),
    BOOK_LIST("書籍一覧"),
    BOOKSHELF_DESIGN_LIST("きせかえ本棚一覧"),
    BOOKSHELF_SET_CONFIG("本棚セット設定"),
    BOOKSHELF_NEW("（V2）本棚作成画面"),
    BOOK_ADD("（V2）本追加"),
    BOOKSHELF_LIST_SORT_DIALOG("（V2）本棚一覧並び替えダイアログ"),
    BOOKSHELF_DETAIL_SORT_DIALOG("（V2）本棚詳細並び替えダイアログ"),
    BOOKSHELF_DETAIL_STYLE_DIALOG("（V2）本棚詳細スタイルダイアログ"),
    COVER_EDIT("（V2）カバー画像"),
    BOOK_DETAIL_INFO("（V2）書籍情報"),
    DUMMY("（V2）ダミー");
    
    private final String label;
    
    BookshelfScreen(String label) {
      this.label = label;
    }
  }
  
  /**
   * syncBookshelf treats only OK and OK_NO_CHANGE as success, and only OK triggers
   * setRetryPending.
   */
  public enum ResultCode {

    /** 正常終了 */
    OK("OK"),

    /** 正常終了/変化なし */
    OK_NO_CHANGE("変更なし"),

    /** エラー/ログアウト */
    ERROR_LOGIN_FAILED("ログアウト"),

    ERROR_UNKNOWN("原因不明"),

    /** エラー/画面が対象外 */
    ERROR_ACTIVITY("画面が対象外"),

    /** エラー/操作とトリガのマトリクスに当て嵌まらない */
    ERROR_MATRIX("操作トリガのマトリクスに当て嵌まらない"),

    /** エラー/本棚ID存在しない */
    ERROR_BOOKSHELF_SHELF_ID("本棚IDが存在しない"),

    /** エラー/本棚変更前後不一致 */
    ERROR_BOOKSHELF_MISMATCH("変更前後の本棚が不一致"),

    /** エラー/本棚セットID存在しない */
    ERROR_BOOKSHELFSET_SET_ID("本棚セットIDが存在しない"),

    /** エラー/本棚セット変更前後不一致 */
    ERROR_BOOKSHELFSET_MISMATCH("変更前後の本棚セットが不一致"),

    /** エラー/NullOrEmpty */
    ERROR_NULL_OR_EMPTY("値がNULLもしくは空文字"),

    DUMMY("ダミー");

    private final String message;

    ResultCode(String message) {
      this.message = message;
    }
  }
  
  /**
   * getValue supplies the name printed in the constructor logs; snapshot lookups use the constant
   * itself.
   */
  public enum SetKey {
    SET_ID("setId"),
    SET_NAME("setName"),
    BOOKSHELF_SORT("bookshelfSort"),
    INSTRUCTION_TYPE("instructionType"),
    AUTO_ORDER("autoOrder"),
    MANUAL_ORDER_TIME("manualOrderTime");
    
    private final String value;
    
    SetKey(String value) {
      this.value = value;
    }
    
    public String getValue() {
      return this.value;
    }
  }
  
  /**
   * AUTO_ORDER and MANUAL_ORDER_TIME share names with SetKey but are distinct constants, so a
   * shelf entry cannot be read with a SetKey.
   */
  public enum ShelfKey {
    SHELF_ID("shelfId"),
    SHELF_NAME("shelfName"),
    SKIN_ID("skinId"),
    BOOK_IDS("bookIds"),
    AUTO_ORDER("autoOrder"),
    AUTO_ORDER_HISTORY("autoOrderHistory"),
    INSTRUCTION_TYPE("instructionType"),
    MANUAL_ORDER_TIME("manualOrderTime");
    
    private final String value;
    
    ShelfKey(String value) {
      this.value = value;
    }
    
    public String getValue() {
      return this.value;
    }
  }
  
  /**
   * Skips the dispatch and returns the manager's ApiResultCode unchanged, passing the current
   * shelves together with the caller's task.
   */
  public ApiResultCode fetchShelves(BookshelfUpdateTask bookshelfUpdateTask) {
    return BookshelfSyncManager.getInstance(this.context).pushDbDataWithListener(this.store.getBookshelves(), bookshelfUpdateTask);
  }
  
  /**
   * Returns OK whatever the push does; no snapshot or screen/action pair is consulted.
   */
  public ResultCode pushShelves() {
    BookshelfSyncManager.getInstance(this.context).pushDbData(this.store.getBookshelves());
    return ResultCode.OK;
  }
  
  /**
   * Public route to deleteBooks that bypasses the screen/action check, the dumps and
   * setRetryPending.
   */
  public ResultCode removeBooksWithSelection() {
    return deleteBooks();
  }
  
  /**
   * Same as pushShelves but calls pushDbDataSilently; the result is always OK.
   */
  public ResultCode saveShelves() {
    BookshelfSyncManager.getInstance(this.context).pushDbDataSilently(this.store.getBookshelves());
    return ResultCode.OK;
  }
  
  /**
   * Runs the dispatch without pushing shelves afterwards; an OK result still calls
   * setRetryPending.
   */
  public ResultCode syncShelf() {
    return syncBookshelf(false);
  }
  
  /**
   * Runs the dispatch and then pushes the store's shelves on OK or OK_NO_CHANGE.
   */
  public ResultCode syncShelfAndReload() {
    return syncBookshelf(true);
  }
}
