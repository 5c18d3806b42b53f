/*
 * Shows the user's own book list: it restores the chosen tab, filters the book entries by keyword
 * text and by item filters, and switches between the list, the empty header and the count labels.
 * Filter state (selected labels, query text, condition map) is written to the package's
 * SharedPreferences, and reloads run as tasks queued on the shared DispatcherPool. A separate path
 * builds one map per bookshelf into pendingBooks, merging count, skin, cover and background data
 * from several DAOs. Refreshes that depend on login either run the login check task directly or
 * first register a reading-point update whose callback carries that task. The static forward*
 * methods let outside callers reach private or inherited instance methods.
 */
package jp.galnorex.kreader.android.epub.books.mybook;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;
import androidx.loader.app.LoaderManager;
import app.db.BookshelfDao2;
import app.db.CoverDao;
import app.db.ReviewDao;
import app.db.SkinDao;
import app.db.SkinSettingDao;
import app.dialog.LayoutModes;
import app.dialog.WebViewManager;
import app.subscription.CourseStatusManager;
import app.sync.BookSyncTask;
import app.sync.LastReadingPointUpdateTask;
import app.sync.LoginCheckTask;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import jp.galnorex.kreader.android.epub.bookshelf.BookshelfListActivity;
import jp.galnorex.kreader.android.epub.books.BookListVersionUpTask;
import jp.galnorex.kreader.android.epub.support.AppPreferences;
import jp.galnorex.kreader.android.epub.support.ApplicationStatus;
import jp.galnorex.kreader.android.epub.support.DispatcherPool;
import jp.galnorex.kreader.android.epub.support.FormatUtils;
import jp.galnorex.kreader.android.epub.support.KReaderLog;
import jp.galnorex.kreader.android.epub.support.LayoutUtils;
import jp.galnorex.kreader.android.epub.support.LoginState;

import org.json.JSONArray;
import org.json.JSONObject;

import util001.framework.init.AppStrings;

public class MyBookListActivity extends BookListBase implements LoaderManager.LoaderCallbacks {
   /**
    * Static, so it outlives this activity instance; savePreferences stores the current rootNode
    * here.
    */
   private static BookTreeNode cachedBookListTree;
   /**
    * checkVersionAndSync reads this flag and clears it, so the version-up task runs at most once
    * per time the flag is set to true.
    */
   static boolean initialized;
   private View emptyView;
   public BookModels.BookEntry2 currentBook;
   MyBookListActivity hostActivity;
   private SkinSettingDao bookDataSource;
   private CoverDao shelfDataSource;
   private SkinDao readingDataSource;
   /**
    * Defaults to 1; restoreSavedTab replaces it with the saved tab, or falls back to 1.
    */
   private int sortType = 1;
   /**
    * Holds one String-keyed Map per bookshelf; loadShelfSummaries clears it and refills it on
    * every call.
    */
   final LinkedList pendingBooks = new LinkedList<>();

   /**
    * Reads the saved tab with a default of 1. Tab 3 is kept only while CourseStatusManager reports
    * a saved course; for example, a stored 3 with no saved course gives sortType 1.
    */
   private void restoreSavedTab() {
      KReaderLog.trace("restoreBookListActivityState");
      int tab = this.getSharedPreferences(this.getPackageName(), 0).getInt("nicoBwTabBwTabSelected", 1);
      this.sortType = tab;
      if (3 == tab) {
         boolean loaded = (new CourseStatusManager()).hasSavedCourse(this);
         if (!loaded) {
            this.sortType = 1;
         }
      }
   }

   public static void forwardHideToast(MyBookListActivity obj, Toast obj1) {
      obj.hideToast(obj1);
   }

   /**
    * A missing key gives null. If a ClassCastException reaches the catch, the name of the buy-time
    * default order is returned instead.
    */
   private String getStatusType(Bundle bundle) {
      try {
         return bundle.getString("MyBookListActivity.orderBy");
      } catch (ClassCastException cast) {
         return this.defaultSortOrder().toString();
      }
   }

   /**
    * Saves the filter state before recomputing sortedBooks. The view update is posted through
    * runOnUiThread, so callers on other threads can use this method.
    */
   private void refreshSortedBooks() {
      this.saveListState();
      super.sortedBooks = this.collectDisplayEntries();
      this.runOnUiThread(new SortedBooksUpdater(this));
   }

   /**
    * When the flag is clear, only refreshData runs. Otherwise the flag is cleared first and the
    * version-up task is started with a toast notifier.
    */
   final void checkVersionAndSync() {
      boolean tempInitState = initialized;
      if (!tempInitState) {
         this.refreshData();
      } else {
         initialized = false;
         BookListVersionUpTask bookListVersionUpTask = new BookListVersionUpTask(this.itemDao, null, this, new MyBookListToastNotifier(this));
         bookListVersionUpTask.execute(new Void[0]);
      }

   }

   public static void forwardDialogCancel(MyBookListActivity obj, DialogInterface obj1, int i) {
      obj.onDialogCancel(obj1, i);
   }

   /**
    * Maps the saved shelf order to a column name: 0 gives _name, 1 gives _create_at, 2 gives
    * _last_add_book_at and 3 gives _display_order. For example, a stored 2 makes listBookshelves
    * sort by _last_add_book_at. Any other value leaves the column as the empty string.
    */
   final void loadShelfSummaries() {
      this.pendingBooks.clear();
      SharedPreferences shelvesPrefs = this.getSharedPreferences("bookshelvesSetting", 0);
      int sittingValue = shelvesPrefs.getInt("_order", BookModels.BookshelfSortOrder.CREATE_AT.getValue());
      String orderColumnValue = "";
      switch(sittingValue) {
      case 0:
         orderColumnValue = "_name";
         break;
      case 1:
         orderColumnValue = "_create_at";
         break;
      case 2:
         orderColumnValue = "_last_add_book_at";
         break;
      case 3:
         orderColumnValue = "_display_order";
      }

      BookshelfDao2.ShelfSummary[] arr = this.bookDao.listBookshelves(orderColumnValue);

      for(int i = 0; i < arr.length; ++i) {
         BookshelfDao2.ShelfSummary segment = arr[i];
         // The count covers books on this shelf, looked up through itemDao.
         int showCount = this.bookDao.countBooks(this, this.itemDao, segment.id);
         String skinId = this.bookDao.getSkinId(segment.id);
         CoverDao.CoverRecord coverObj = this.shelfDataSource.findCover(String.valueOf(segment.id));
         Map map = new HashMap();
         map.put("name", segment.name);
         map.put("id", String.valueOf(segment.id));
         // Shelves with no skin get no skinId or thumbnailImageUrl keys. The thumbnail URL comes
         // from the SkinRecord that the DAO fills in for this skinId.
         if (skinId != null) {
            map.put("skinId", skinId);
            SkinDao.SkinDetail bookMeta = new SkinDao.SkinDetail();
            bookMeta.skinId = skinId;
            this.readingDataSource.fillSkinDetail(bookMeta);
            SkinDao.SkinRecord subBookMeta = new SkinDao.SkinRecord();
            subBookMeta.skinId = skinId;
            this.readingDataSource.fillSkinRecord(subBookMeta);
            map.put("thumbnailImageUrl", subBookMeta.thumbnailImageUrl);
         }

         // Exactly one book uses the first string resource; every other count, including 0, uses
         // the second.
         if (showCount == 1) {
            map.put("count", this.getString(2131755484, new Object[]{showCount}));
         } else {
            map.put("count", this.getString(2131755485, new Object[]{showCount}));
         }

         String newSkinId = this.bookDao.getNewSkinId(segment.id);
         // newSkinId is stored even when no setting is found for it; background is added only when
         // a setting exists.
         if (newSkinId != null) {
            SkinSettingDao.SkinSetting newSkinBookMeta = this.bookDataSource.findSetting(newSkinId);
            map.put("newSkinId", newSkinId);
            if (newSkinBookMeta != null) {
               map.put("background", newSkinBookMeta.background);
            }
         }

         // The cover fields are stored as strings and are left out entirely for shelves without a
         // cover record.
         if (coverObj != null) {
            map.put("coverType", String.valueOf(coverObj.coverType));
            map.put("coverOriginalId", coverObj.coverOriginalId);
            map.put("displayFlg", String.valueOf(coverObj.displayFlg));
         }

         this.pendingBooks.add(map);
      }

   }

   /**
    * Replaces the contents of extraMap and bookList in place rather than swapping the objects, so
    * other holders of these collections see the new values. The state is saved and the tags
    * rebuilt before shutdown is called on DispatcherPool and FilterReloadTask is queued.
    */
   private void applyFilterState(Map map, String oldStatusType, List list) {
      this.showProgressDialog();
      super.extraMap.clear();
      super.extraMap.putAll(map);
      super.bookList.clear();
      super.bookList.addAll(list);
      this.currentQuery = oldStatusType;
      this.updateSearchHeader();
      this.saveExtras(oldStatusType);
      this.buildFilterTags(super.filterGroupLayout);
      this.updatePanelPadding();
      DispatcherPool.getInstance().shutdown();
      DispatcherPool.getInstance().execute(new FilterReloadTask(this));
   }

   /**
    * Runs only while LoginState.isNotInitial is false. It stores the default sort mode name and
    * the layout manager's position, and hands rootNode and items to BookshelfListActivity's static
    * setters. The edits are written with apply, which does not wait for the disk write.
    */
   private void savePreferences() {
      boolean isInited = LoginState.isNotInitial(this);
      if (!isInited) {
         SharedPreferences prefs = this.getSharedPreferences(this.getPackageName(), 0);
         SharedPreferences.Editor editor = prefs.edit();
         editor.putString("orderBy", BookListBase.defaultSortMode.toString());
         BookshelfListActivity.setMyBookGroup(super.rootNode);
         BookshelfListActivity.setBookList(super.items);
         int position = super.newLayoutManager.V1();
         editor.putInt("MyBookListActivityPosition", position);
         MyBookListActivity.cachedBookListTree = super.rootNode;
         editor.apply();
      }

   }

   public static void forwardStartBookSync(MyBookListActivity obj, Toast obj1) {
      obj.startBookSync(obj1);
   }

   private BookListBase.SortOrder defaultSortOrder() {
      return BookListBase.SortOrder.ORDER_BY_BUY_TIME;
   }

   private static void cancelDialogQuietly(DialogInterface dialog, int which) {
      dialog.cancel();
   }

   /**
    * Stores the selected labels as a JSON array string in list order, the query as editString, and
    * extraMap as a JSON object string under conditionMap. Every call overwrites all three keys.
    */
   private void saveListState() {
      SharedPreferences prefs = this.getSharedPreferences(this.getPackageName(), 0);
      SharedPreferences.Editor editor = prefs.edit();
      JSONArray array = new JSONArray();

      for(int i = 0; i < super.bookList.size(); ++i) {
         array.put(super.bookList.get(i));
      }

      editor.putString("selectLabelList", array.toString());
      editor.putString("editString", this.currentQuery);
      JSONObject jObject = new JSONObject(super.extraMap);
      editor.putString("conditionMap", jObject.toString());
      editor.apply();
   }

   public static void forwardResetLayout(MyBookListActivity obj) {
      obj.resetLayoutState();
   }

   /**
    * A null allBooks gives an empty list. A single KeywordMatcher built from currentQuery is
    * reused for every book, and matching books keep their original order.
    */
   private List buildFilteredList() {
      BookModels.BookEntry2[] books = this.allBooks;
      List out = new ArrayList();
      BookListBase.KeywordMatcher matcher = new BookListBase.KeywordMatcher(this.currentQuery);
      if (books != null) {
         for(BookModels.BookEntry2 book : books) {
            boolean passes = this.passesFilter(book, matcher);
            if (passes) {
               out.add(book);
            }
         }
      }

      return out;
   }

   private static void cancelDialogSilently(DialogInterface dialog, int which) {
      dialog.cancel();
   }

   /**
    * Builds one SendRecord with fixed category, action and label strings, plus the layout mode,
    * the device model and the current time. The user agent is the system http.agent property
    * followed by the separator and the WebViewManager suffix. The callbacks only log, and only
    * while KReaderLog.enabled is set.
    */
   private void sendReviewData() {
      List reviewDatas = new ArrayList();
      ReviewDao.SendRecord reviewData = new ReviewDao.SendRecord();
      reviewData.category = "アプリ評価-android";
      reviewData.action = "評価ダイアログ";
      reviewData.label = "表示";
      reviewData.layoutMode = String.valueOf(LayoutModes.getLayoutMode(this.hostActivity));
      String appVersionName = WebViewManager.getInstance().buildUserAgentSuffix(this.hostActivity);
      reviewData.userAgent = System.getProperty("http.agent") + AppStrings.SEPARATOR + appVersionName;
      reviewData.deviceModel = Build.MODEL;
      reviewData.sentAt = FormatUtils.formatIsoDateAlt(new Date());
      reviewDatas.add(reviewData);
      BookSyncTask task = new BookSyncTask(this.hostActivity, reviewDatas, new BookSyncTask.SyncCallback() {
         @Override
         public void onSendFailed(List review) {
            if (KReaderLog.enabled) {
               KReaderLog.debug("review data send failed!re-send data size:" + (review != null ? review.size() : 0));
            }

         }

         @Override
         public void onSendCompleted(Context contexts, ReviewDao.SendRecord review) {
            if (KReaderLog.enabled) {
               KReaderLog.debug("review data send completed!posted data:" + review.toString());
            }

         }
      });
      task.start(new Void[0]);
   }

   public static void forwardToggleEditMode(MyBookListActivity obj, ImageButton obj1, View obj2) {
      obj.toggleEditMode(obj1, obj2);
   }

   /**
    * When filter text exists, the keyword matches are passed into filterBooks, so the item filter
    * narrows them; without filter text, filterBooks receives null. When neither path produces a
    * list, an empty array is returned.
    */
   private BookModels.BookEntry2[] collectDisplayEntries() {
      List out = new ArrayList();
      List filtered = null;
      if (this.hasFilterText()) {
         filtered = this.buildFilteredList();
      }

      List all = null;
      if (this.hasItems()) {
         all = this.filterBooks(filtered);
      }

      // The item filter's result wins; keyword matches are used only without it.
      if (all != null) {
         out.addAll(all);
      } else if (filtered != null) {
         out.addAll(filtered);
      }

      return (BookModels.BookEntry2[])out.toArray(new BookModels.BookEntry2[0]);
   }

   /**
    * When logged out, the login check runs directly. When logged in, a reading-point update is
    * registered first and its LoginReloadCallback carries the check task. adapter.g() runs on both
    * branches, right after that work is started.
    */
   private void loginAndReload(LoginCheckTask loginCheckTask, Toast toast) {
      if (toast != null) {
         this.setToast(toast);
      }

      ApplicationStatus status = (ApplicationStatus)this.getApplicationContext();
      boolean isLoggedIn = status.getAccountStatus().isLoggedIn();
      if (!isLoggedIn) {
         loginCheckTask.execute(new Void[0]);
         super.adapter.g();
      } else {
         MyBookListActivity ctx = this.hostActivity;
         LastReadingPointUpdateTask.register(ctx, this.itemDao, AppPreferences.getReadProgressRevisionFormatted(ctx), new LoginReloadCallback(this, loginCheckTask));
         super.adapter.g();
      }

   }

   /**
    * Only tablet layouts are resized, to 0.618 of the screen width; for example, 1000 px gives 618
    * px. The value is truncated by the int cast.
    */
   private void updateEmptyViewWidth() {
      if (this.isTabletLayout) {
         this.emptyView.getLayoutParams().width = (int)(LayoutUtils.getScreenWidth(this) * 0.618);
      }

   }

   public static void forwardResetAndReload(MyBookListActivity obj) {
      obj.resetAndReload();
   }

   public static BookListBase.SortOrder getDefaultSortOrder() {
      return BookListBase.defaultSortMode;
   }

   /**
    * Follows the same login branching as loginAndReload, but uses LoginRefreshCallback and makes
    * no adapter call.
    */
   private void loginAndRefresh(LoginCheckTask loginCheckTask, Toast toast) {
      if (toast != null) {
         this.setToast(toast);
      }

      ApplicationStatus status = (ApplicationStatus)this.getApplicationContext();
      boolean baseIntent = status.getAccountStatus().isLoggedIn();
      if (!baseIntent) {
         loginCheckTask.execute(new Void[0]);
      } else {
         MyBookListActivity diff = this.hostActivity;
         LastReadingPointUpdateTask.register(diff, this.itemDao, AppPreferences.getReadProgressRevisionFormatted(diff), new LoginRefreshCallback(this, loginCheckTask));
      }

   }

   /**
    * A null display array triggers reloadBookLists, and the array is read again afterwards, so
    * itemCount reflects the reload and stays 0 if the result is still null.
    */
   private void updateCountsAndButtons() {
      BookModels.BookEntry2[] displayedBooks = this.getDisplayBooks();
      if (displayedBooks == null) {
         this.reloadBookLists();
      }

      int itemCount = 0;
      BookModels.BookEntry2[] segmentBooks = this.getDisplayBooks();
      if (segmentBooks != null) {
         itemCount = this.getDisplayBooks().length;
      }

      BookModels.BookEntry2[] books = this.allBooks;
      // There are three states. With no books at all, the header is shown and the divider hidden.
      // With books but none displayed, the header and divider are shown. Otherwise the list is
      // shown. Visibility 0 is VISIBLE and 8 is GONE.
      if (books != null && books.length != 0) {
         if (itemCount > 0) {
            this.recyclerView.setVisibility(0);
            this.emptyView.setVisibility(0);
            this.headerText.setVisibility(8);
            this.dividerView.setVisibility(0);
            super.swipeRefresh.setEnabled(true);
            // The filter bars are shown only while editing.
            if (this.displayMode == BaseBookView.ListMode.EDIT) {
               this.searchFilterCell.filterBar.setVisibility(0);
               this.searchFilterCell2.filterBar.setVisibility(0);
            } else {
               this.searchFilterCell.filterBar.setVisibility(8);
               this.searchFilterCell2.filterBar.setVisibility(8);
            }
         } else {
            this.recyclerView.setVisibility(8);
            this.emptyView.setVisibility(8);
            this.headerText.setVisibility(0);
            this.headerText.setCompoundDrawablesWithIntrinsicBounds(0, 2131231016, 0, 0);
            this.dividerView.setVisibility(0);
            super.swipeRefresh.setEnabled(true);
            this.updateTopPadding();
            this.searchFilterCell.filterBar.setVisibility(8);
            this.searchFilterCell2.filterBar.setVisibility(8);
         }
      } else {
         this.recyclerView.setVisibility(8);
         this.emptyView.setVisibility(8);
         this.headerText.setVisibility(0);
         this.headerText.setCompoundDrawablesWithIntrinsicBounds(0, 2131231016, 0, 0);
         this.dividerView.setVisibility(8);
         super.swipeRefresh.setEnabled(true);
         this.updateTopPadding();
      }

      // Both filter cells, and the main and sub labels of each, always show the same count.
      this.searchFilterCell.countText.setText(String.valueOf(itemCount));
      this.searchFilterCell.countTextSub.setText(String.valueOf(itemCount));
      this.searchFilterCell2.countText.setText(String.valueOf(itemCount));
      this.searchFilterCell2.countTextSub.setText(String.valueOf(itemCount));
      // The unit text uses the singular resource only for exactly one book; 0 and larger counts
      // use the other resource.
      if (itemCount == 1) {
         this.searchFilterCell.unitText.setText(2131756616);
         this.searchFilterCell.unitTextSub.setText(2131756616);
         this.searchFilterCell2.unitText.setText(2131756616);
         this.searchFilterCell2.unitTextSub.setText(2131756616);
      } else {
         this.searchFilterCell.unitText.setText(2131756619);
         this.searchFilterCell.unitTextSub.setText(2131756619);
         this.searchFilterCell2.unitText.setText(2131756619);
         this.searchFilterCell2.unitTextSub.setText(2131756619);
      }

   }

   public static void forwardCancelDialog(DialogInterface obj, int i) {
      MyBookListActivity.cancelDialog(obj, i);
   }

   final void showLoading() {
      this.updateLoadingState(true);
   }

   /**
    * The tags and padding are rebuilt before the counts and visibility are updated.
    */
   private void refreshUi() {
      this.buildFilterTags(super.filterGroupLayout);
      this.updatePanelPadding();
      this.updateCountsAndButtons();
   }
}
