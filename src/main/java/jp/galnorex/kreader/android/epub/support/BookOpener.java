/*
 * Starts downloading and opening books from the bookshelf, choosing a save location from the saved
 * "filePath" type, a storage dialog or a remembered choice. For a single book, openBookAsync runs
 * a minimum-version check whose StorageSelectionCallback ends in openWithStorage or startReading.
 * startReading then picks between streaming, page prefetch and a plain download, and openBook
 * queues a BookEntry with BookDownloadManager. Lists of books take the same shape through
 * showBookStorage or showShelfStorage, then showStorageDialog, openBooksForStorage and
 * processBooks; cross-view books there wait for a subscription check. The static dialog field
 * holds the single-book storage dialog and is shared by every instance and by the listener
 * classes. moveBooks moves stored books to a new folder and saves the new path only when the move
 * has ended.
 */
package jp.galnorex.kreader.android.epub.support;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnClickListener;
import android.content.DialogInterface.OnKeyListener;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import app.bookshelf.ui.BookRecord;
import app.bookshelf.ui.BookInfoSource;
import app.db.BookDatabase;
import app.db.BookshelfStore2;
import app.db.DatabaseHelper;
import app.valvizo.ReflectFile;
import app.license.EpubContent;
import app.net.EpubException;
import app.book.storage.BookListLoader;
import app.subscription.CourseStatusManager;
import app.subscription.SubscriptionUtil;
import app.sync.BookDownloadTask;
import app.sync.BookEntry;
import app.sync.DownloadBookTask;
import app.sync.ProductInfo.ProductType;
import app.auth.token.TokenStore;
import jp.galnorex.kreader.android.epub.R;
import jp.galnorex.kreader.android.epub.auth.AppInitializer;
import jp.galnorex.kreader.android.epub.books.BookListAdapter;
import jp.galnorex.kreader.android.epub.books.mybook.MyBookListActivity;
import jp.galnorex.kreader.android.epub.bookshelf.ApplicationPreferenceActivity;

import org.json.JSONObject;

/**
 * 表紙クリックからストレージ選択まで含めた本の開き方等。
 *
 */
public class BookOpener {
/**
 * Context for dialogs, preferences and downloads. The listener classes in this package reach it
 * through their owner's opener, so it must be set before any of them runs.
 */
final Activity activity;

/**
 * Constructor.
 *
 * @param activity 本を開くために使う Activity
 */
public BookOpener(Activity activity) {
	this.activity = activity;
}

/**
 * Static, so every BookOpener shares it. StorageSelectionCallback stores the storage dialog here,
 * and dismissDialog clears it.
 */
public static AlertDialog dialog = null;

/**
 * Hides the shared dialog and drops the reference, but only while it is showing; a dialog that is
 * set but not showing keeps its reference. After one call the field is null, so a second call, for
 * example from a back key followed by a cancel, returns at the null check.
 */
final void dismissDialog()
{
	if (dialog == null)
		return;
	if(!dialog.isShowing())
		return;
	dialog.hide();
	dialog = null;
}

final void openWithStorage(final BookshelfStore2 store, final BookInfoSource bookInfo, final boolean openFlag, final boolean retryFlag)
{
	// 保存先設定の種別 (0: 内部, 1: カスタム, 2: 確認してから内部)
	SharedPreferences pref = activity.getApplicationContext().getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE);
	// The type is derived from the saved custom path and picks the branch below. Any value other
	// than 0, 1 or 2 reaches default and opens nothing.
	int storageInfo = SdCardUtil.storageTypeOf(pref.getString("filePath", ""));
	switch(storageInfo)
	{
	case 0:
		// With retryFlag set, the book is written to the store and read back by version first, so
		// startReading works on the stored record rather than the caller's object.
		if( retryFlag )
		{
			final BookInfoSource newBookInfo = resolveBook(bookInfo, store);
			startReading(activity, store, newBookInfo, FontStorageType.INTERNAL_STORAGE, openFlag);
		} else {
			startReading(activity, store, bookInfo, FontStorageType.INTERNAL_STORAGE, openFlag);
		}
		break;
	case 1:
		if( retryFlag )
		{
			final BookInfoSource newBookInfo = resolveBook(bookInfo, store);
			startReading(activity, store, newBookInfo, FontStorageType.CUSTOM_STORAGE, openFlag);
		} else {
			startReading(activity, store, bookInfo, FontStorageType.CUSTOM_STORAGE, openFlag);
		}
		break;
	case 2:
		// Type 2 asks first. OK starts reading in internal storage; the cancel button, cancelling
		// the dialog and keys all do nothing further.
		new AlertDialog.Builder( activity ).setMessage(R.string.book_download_storage_available)
			.setPositiveButton(R.string.book_download_storage_ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dlg, int which) {
					if( retryFlag )
					{
						final BookInfoSource newBookInfo = resolveBook(bookInfo, store);
						startReading(activity, store, newBookInfo, FontStorageType.INTERNAL_STORAGE, openFlag);
					} else {
						startReading(activity, store, bookInfo, FontStorageType.INTERNAL_STORAGE, openFlag);
					}
				}
			})
			.setNegativeButton(R.string.book_download_storage_cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dlg, int which) {}
			})
			.setOnCancelListener(new OnCancelListener(){
				@Override
				public void onCancel(DialogInterface dlg) {}
			})
			.setOnKeyListener(new OnKeyListener(){
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					return false;
				}
			})
			.show();
			break;
	default:
		break;
	}
}

/**
 * 本のダウンロードを開始する。
 *
 * @param clickedBook	本情報
 * @param bookFile	保存先
 */
private void openBook(Activity activity, final BookshelfStore2 store, final BookInfoSource clickedBook, final FontStorageType bookFile, final boolean openFlag, final boolean isCheckedDB)
{
	// 削除済か否か
	if(clickedBook.isDeleted()) {
		// A deleted book gets only a notice and the method returns. The key listener consumes
		// every key except back, so back still cancels the notice while other keys are swallowed.
		new AlertDialog.Builder( activity ).setMessage(R.string.book_download_not_entry)
			.setPositiveButton(R.string.book_download_storage_ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dlg, int which) {}
			})
			.setOnKeyListener(new OnKeyListener(){
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					return keyCode != KeyEvent.KEYCODE_BACK;
				}
			})
			.show();
		return;
	}

	// Without a saved token the login prompt is shown and nothing is queued.
	TokenStore tokenStore = new TokenStore(activity);
	if(! tokenStore.hasToken()) {
		LoginDialogUtil.showMessageDialog(activity, null);
		return;
	}

	final ProductType productType = clickedBook.isSample()
		? ProductType.PRODUCT_SAMPLE_BOOK
		: ProductType.PRODUCT_NORMAL_BOOK;
	// The plan type is the view mode the entry will carry. If a downloadable book's stored mode
	// differs from it, the book is saved to the store before the download is queued.
	final BookFormat planType = EpubDownloadHelper.getPlanType(activity, clickedBook);
	if( clickedBook.isDownloadable(activity) )
	{
		// Downloadable books must be BookRecord instances for this cast.
		final BookFormat bwMode = ((BookRecord) clickedBook).getViewMode();
		if( bwMode != planType )
		{
			clickedBook.saveTo(activity, store);
		}
	}
	// The fifth and sixth parameters go into the entry in this order, after the product type, so
	// callers supply the open flag and the DB-check flag by position. For example, startReading's
	// streaming path passes its own isCheckedDB as the open flag and true as the DB-check flag.
	final BookEntry bookEntry = new BookEntry(
		// 本の識別情報
		clickedBook.getVersion(), clickedBook.getTitle(),
		null, null,
		// ダウンロードするファイル種別
		productType,
		openFlag,
		isCheckedDB,
		// 保存先設定
		bookFile,
		// 閲覧モード
		planType,
		// クロっす閲覧対応
		clickedBook.isCrossView()
		);

	KReaderLog.debug("######## setUncaughtExceptionStorage : " + bookFile.toString());
	// The chosen storage is written to the uncaught-exception preference before the download
	// starts, so the preference already holds this book's location while the download runs.
	AppPreferences.setUncaughtExceptionStorage(activity, bookFile);
	BookDownloadManager.startDownload(bookEntry, activity);
}

/**
 * Writes the book to the store and returns whatever findBook gives for the same version. Later
 * steps then use the stored copy in place of the object that was passed in.
 */
private BookInfoSource resolveBook(BookInfoSource bookInfo, final BookshelfStore2 store)
{
	bookInfo.saveTo(activity, store);
	return store.findBook(bookInfo.getVersion());
}

/**
 * Decides whether startReading streams the book while it downloads. A full, streamable book with
 * progressive start on qualifies at once. Otherwise the book must be full, not a sample and
 * support high-speed mode, and the comic viewer must be set to HISPEED with progressive start on.
 * Example: a full, non-streamable, non-sample book with high-speed support, viewer HISPEED and
 * progressive start on passes every check and returns true.
 */
private boolean isReadable(BookInfoSource bookInfo)
{
	if(bookInfo.isFull()
		&& bookInfo.isStreamable(activity)
		&& AppPreferences.isProgressiveStartState(activity))
	{
		return true;
	}

	if(! bookInfo.isFull())
	{
		return false;
	}

	// サンプル
	if(bookInfo.isSample())
	{
		return false;
	}

	// 端末機能非対応
	if(!((BookRecord) bookInfo).isHispeedMode())
	{
		return false;
	}

	// オンラインの高速モードのみ
	if(AppPreferences.getComicViewerMode(activity)
		!= BookFormat.HISPEED)
	{
		return false;
	}

	if(! AppPreferences.isProgressiveStartState(activity))
	{
		return false;
	}

	return true;
}

/**
 * True for a full, non-sample book when the viewer mode is not HISPEED or when the book lacks
 * high-speed mode; samples and partial books give false. startReading checks this only after
 * isReadable has failed.
 */
private boolean isHispeedOnly(BookInfoSource bookInfo)
{
	if(! bookInfo.isFull())
	{
		return false;
	}

	// サンプル
	if(bookInfo.isSample())
	{
		return false;
	}

	// 高速モード以外
	if(AppPreferences.getComicViewerMode(activity)
		!= BookFormat.HISPEED)
	{
		return true;
	}

	return !((BookRecord) bookInfo).isHispeedMode();
}

/**
 * 表紙タップから書籍の閲覧開始まで。
 *
 * @param clickedBook 書籍情報
 * @param bookFile 保存先
 */
public void startReading(
	final Activity activity,
	final BookshelfStore2 store,
	final BookInfoSource clickedBook,
	final FontStorageType bookFile,
	final boolean isCheckedDB)
{
	// The checks run in order: deleted, streamable, high-speed only, full, progressive start off,
	// other downloads unfinished, then the default. Each path except the deleted notice ends in
	// openBook, either directly or from a callback.
	if( clickedBook.isDeleted() )
	{
		// Same back-only cancel rule as openBook's deleted notice: every other key is consumed.
		new AlertDialog.Builder(activity)
			.setTitle(R.string.error_title)
			.setMessage(R.string.book_deleted_message)
			.setPositiveButton(R.string.book_download_storage_ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dlg, int which) {}
			})
			.setOnKeyListener(new OnKeyListener(){
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					return keyCode != KeyEvent.KEYCODE_BACK;
				}
			})
			.show();
		return;
	}

	if(isReadable(clickedBook))
	{
		// ダウンロード完了後に本を開く
		KReaderLog.info("######## 並行閲覧開始");
		// The book is fetched to system storage first, whatever bookFile is. When that task
		// completes, openBook queues the download with the chosen storage, and only then is the
		// current-download marker cleared.
		new BookDownloadTask(
			activity,
			clickedBook.getVersion(),
			FontStorageType.SYSTEM_STORAGE,
			new BookDownloadTask.CompletionListener() {
				@Override
				public void onComplete() {
					openBook(activity, store, clickedBook, bookFile, isCheckedDB, true);
					BookDownloadManager.clearCurrentDownload();
				}
			})
			.executeOnThreadPool(new Void[0]);
		return;
	}

	if(isHispeedOnly(clickedBook))
	{
		final String volumeId = clickedBook.getVersion();
		final boolean progressiveStart = AppPreferences.isProgressiveStartState(activity);

		// Without progressive start, the viewer state is marked ready only when isCheckedDB is
		// set, and the download is queued right away.
		if(! progressiveStart)
		{
			if(isCheckedDB)
			{
				BookOpenViewerState.getInstance()
					.setReadyToOpen(activity, clickedBook, true);
			}
			openBook(activity, store, clickedBook, bookFile, isCheckedDB, false);
			return;
		}

		// With progressive start, a page is fetched first. On failure the book is still queued
		// with the caller's flags. On success the open flag is forced true and the DB-check flag
		// false, and the book's details are filled from the pending URI, the JSON and the content.
		ChapterNavigator.fetchPage(
			volumeId, activity,
			new DownloadBookTask.DownloadListener() {
				@Override
				public void onDownloadFailed() {
					openBook(activity, store, clickedBook, bookFile, isCheckedDB, false);
				}

				@Override
				public void onDownloaded(JSONObject obj, EpubContent content) {
					openBook(activity, store, clickedBook, bookFile, true, false);
					try {
						final Uri destUri = PendingUriStore.getPendingUri(activity);
						clickedBook.fetchDetails(destUri, obj, activity, content);
					} catch (EpubException e) {
						e.printStackTrace();
					}
				}
			});
		return;
	}

	// Full books that are neither streamed nor high-speed only are queued directly, with the same
	// conditional ready marking.
	if(clickedBook.isFull())
	{
		if(isCheckedDB)
		{
			BookOpenViewerState.getInstance()
				.setReadyToOpen(activity, clickedBook, true);
		}
		openBook(activity, store, clickedBook, bookFile, isCheckedDB, false);
		return;
	}

	// A partial book with progressive start off follows the same path as a full one.
	if(! AppPreferences.isProgressiveStartState(activity))
	{
		if(isCheckedDB)
		{
			BookOpenViewerState.getInstance()
				.setReadyToOpen(activity, clickedBook, true);
		}
		openBook(activity, store, clickedBook, bookFile, isCheckedDB, false);
		return;
	}

	// While other downloads are unfinished, any pending open state is cancelled first and the book
	// is queued with the caller's flags.
	if(BookDownloadManager.hasUnfinishedBooks())
	{
		BookOpenViewerState.getInstance()
			.cancelOpen();
		openBook(activity, store, clickedBook, bookFile, isCheckedDB, false);
		return;
	}

	// Default path: the viewer state gets false as its third argument, and the book is queued with
	// the open flag true and the DB-check flag false.
	BookOpenViewerState.getInstance()
		.setReadyToOpen(activity, clickedBook, false);
	openBook(activity, store, clickedBook, bookFile, true, false);
}

/**
 * 待ち受け状態の本の購読状態を確認してダウンロードする。
 *
 * @param waitingBooks 待ち受け状態の本データ
 * @param bookFile 保存先
 */
void openNextBook(final LinkedList<BookInfoSource> waitingBooks, final FontStorageType bookFile) {
	// Returns at once on an empty list. Each book starts its own subscription check without
	// waiting for the earlier ones. The list is only read here and is not drained.
	if( waitingBooks.isEmpty() )
		return;

	for(final BookInfoSource clickedBook : waitingBooks)
	{
		SubscriptionUtil.confirmEntry(
			activity, clickedBook.getVersion(),
			new Handler(),
			new CourseStatusManager.StatusListener() {
				@Override
				public void onResultsUpdated(HashMap results) {
					// A login failure in any result opens the login screen. Otherwise only a
					// MyBookListActivity host reloads its data; other activities get no refresh.
					CourseStatusManager manager = new CourseStatusManager();
					boolean loginFailure
						= manager.anyResultIs(results, CourseStatusManager.EntryResult.LOGIN_FAILED);
					if(loginFailure)
					{
						AppInitializer.startLoginActivity(activity);
					} else {
						if( activity instanceof MyBookListActivity ) {
							MyBookListActivity myBook = (MyBookListActivity)activity;
							myBook.refreshData();
						}
					}
				}

				@Override
				public void onStatesUpdated(HashMap states) {
					// A book that passes every download check uses the view mode stored on its
					// record instead of the plan type. The checks are: not downloaded, not a
					// sample, purchased, not deleted, downloadable, not already downloading, and
					// not filtered by safe search.
					BookFormat planType = EpubDownloadHelper.getPlanType(activity, clickedBook);
					// 条件を満たす本は保存済みの閲覧モードを使う
					if( !clickedBook.isDownloaded()
						&& !clickedBook.isSample()
						&& clickedBook.isPurchased()
						&& !clickedBook.isDeleted()
						&& clickedBook.isDownloadable(activity)
						&& !BookDownloadManager.isDownloadActive(clickedBook.getVersion(), ProductType.PRODUCT_NORMAL_BOOK)
						&& !(AppPreferences.isSafeSearchModeState(activity)
							&& StatusCodes.isValidCode(clickedBook.getDescription())) )
					{
						planType = ((BookRecord) clickedBook).getViewMode();
					}
					// Both flags are false here, unlike openBook, which passes the caller's
					// values.
					final BookEntry bookEntry = new BookEntry(
						// 本の識別情報
						clickedBook.getVersion(), clickedBook.getTitle(),
						null, null,
						// ダウンロードするファイル種別
						clickedBook.isSample() ? ProductType.PRODUCT_SAMPLE_BOOK : ProductType.PRODUCT_NORMAL_BOOK,
						false,
						false,
						// 保存先設定
						bookFile,
						// 閲覧モード
						planType,
						// クロっす閲覧対応
						clickedBook.isCrossView()
					);

					BookDownloadManager.startDownload(bookEntry, activity);
				}
			});
	}
}

/**
 * 本を開く。
 *
 * @param store DB キャッシュ
 * @param clickedBook 本情報
 */
public void openBookSimple(BookshelfStore2 store, BookInfoSource clickedBook, boolean openFlag)
{
	// The same as openBookAsync with retryFlag false, so the caller's book object is used without
	// being read back from the store.
	openBookAsync(store, clickedBook, openFlag, false);
}

/**
 * 最小バージョン確認後、保存先を選んで本を開く。
 *
 * @param store DB キャッシュ
 * @param clickedBook 本情報
 */
public void openBookAsync(BookshelfStore2 store, BookInfoSource clickedBook, boolean openFlag, boolean retryFlag)
{
	// The callback holds these arguments. After the version check passes it shows or skips the
	// storage dialog and ends in startReading or openWithStorage. This check runs on the thread
	// pool, while the list flows run theirs serially.
	StorageSelectionCallback callback;
	callback = new StorageSelectionCallback(this, store, clickedBook, openFlag, retryFlag);
	new MinimumVersionCheckTask(activity, callback).executeOnThreadPool(new Void[0]);
}

/**
 * Queues every purchased full book that is not yet downloaded, after a confirmation. The database
 * and the downloadable check use the opener's activity, while the dialogs, the safe-search check
 * and the network check use the activity passed in.
 */
public void downloadAllBooks(Activity activity)
{
	final ArrayList<BookInfoSource> targets = new ArrayList<BookInfoSource>();
	final SQLiteDatabase db = DatabaseHelper.getInstance(this.activity.getApplicationContext()).getWritableDatabase();
	final BookshelfStore2 store = new BookDatabase(this.activity, db);
	// Login status ordinals 2 and 1 each load the books for that single login kind; any other
	// ordinal loads every book.
	int loginState = AppPreferences.getLoginStatus(this.activity).ordinal();
	BookInfoSource[] infos;
	switch(loginState) {
	case 2:
		infos = store.getBooks(null, AppPreferences.LoginStatus.BW_LOGIN_ONLY);
		break;
	case 1:
		infos = store.getBooks(null, AppPreferences.LoginStatus.NICO_LOGIN_ONLY);
		break;
	default:
		infos = store.getAllBooks();
	}
	final int n = infos.length;
	// A book is counted only if it passes all seven checks. They match the conditions processBooks
	// uses to prefer a stored view mode.
	for (int i = 0; (i < n); i++) {
		final BookInfoSource one = infos[i];
		if(one.isDownloaded())
			continue;
		if(one.isSample())
			continue;
		if(!one.isPurchased())
			continue;
		if(one.isDeleted())
			continue;
		if(!one.isDownloadable(this.activity))
			continue;
		if(BookDownloadManager.isDownloadActive(one.getVersion(), ProductType.PRODUCT_NORMAL_BOOK))
			continue;
		if(AppPreferences.isSafeSearchModeState(activity)
				&& StatusCodes.isValidCode(one.getDescription()))
			continue;
		targets.add(one);
	}

	// The count fills the confirm message: with 3 targets, String.format receives "3". A count of
	// zero shows the empty notice instead.
	final int bookCount = targets.size();

	// The empty notice's key listener returns false, so back cancels it normally.
	if (bookCount <= 0) {
		(new AlertDialog.Builder(activity))
		.setMessage(R.string.book_download_with_wifi_empty)
		.setPositiveButton(R.string.book_download_storage_ok, null)
		.setOnKeyListener(new OnKeyListener(){
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				return false;
			}
		}).setOnCancelListener(null).show();
		return;
	}

	(new AlertDialog.Builder(activity))
		.setMessage(String.format(this.activity.getString(R.string.book_download_with_wifi_confirm), String.valueOf(targets.size())))
		.setPositiveButton(R.string.book_download_storage_ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dlg, int which) {
				// Network availability is checked when OK is tapped, not when the dialog opens.
				// Offline shows a generic error and queues nothing.
				boolean isNetworkAvailable = NetworkUtils.isNetworkAvailable(activity);
				if ( isNetworkAvailable ) {
					downloadBooks(targets);
				} else {
					ErrorDialogs.showGenericErrorDialog(activity, null, null);
				}
			}
		})
		.setNegativeButton(R.string.book_download_storage_cancel, null)
		.setOnKeyListener(new OnKeyListener(){
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				return false;
			}
		})
		.setOnCancelListener(null)
		.show();
}

/**
 * Queues each book with both flags false and the view mode stored on its record. Storage is picked
 * per book: internal if the book is already there; custom if it is there and the saved custom path
 * is still usable; otherwise system storage.
 */
private void downloadBooks(List<BookInfoSource> books)
{
	for ( BookInfoSource one : books )
	{
		final ProductType productType = one.isSample()
			? ProductType.PRODUCT_SAMPLE_BOOK
			: ProductType.PRODUCT_NORMAL_BOOK;
		FontStorageType bookFile;
		SharedPreferences pref = this.activity.getApplicationContext().getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE);
		if( one.isInInternalStorage(activity) )
		{
			bookFile = FontStorageType.INTERNAL_STORAGE;
		} else if( one.isInCustomStorage(activity) && SdCardUtil.isCustomStorageUsable(pref.getString("filePath", ""), activity.getApplicationContext()) )
		{
			bookFile = FontStorageType.CUSTOM_STORAGE;
		} else {
			bookFile = FontStorageType.SYSTEM_STORAGE;
		}

		final BookEntry bookEntry = new BookEntry(
			one.getVersion(), one.getTitle(),
			null, null,
			// ダウンロードするファイル種別
			productType,
			false,
			false,
			// 保存先設定
			bookFile,
			// 閲覧モード
			((BookRecord) one).getViewMode(),
			// クロっす閲覧対応
			one.isCrossView()
		);

		BookDownloadManager.startDownload(bookEntry, activity);
	}
}

/**
 * 本リストを見て、1冊ずつダウンロードを開始する。
 *
 * クロっす閲覧対応の本は購読状態を確認してからダウンロードする。
 *
 * @param books 本リスト
 * @param bookFile 保存先指定
 */
private void processBooks(List<BookInfoSource> books, final FontStorageType bookFile) {
	// Books that are not cross-view are queued at once in list order. Cross-view books are
	// collected here until the loop ends.
	final LinkedList<BookInfoSource> waitingBooks = new LinkedList<BookInfoSource>();

	for(BookInfoSource one : books)
	{
		// Downloadable but unpurchased books are skipped. A book that is not downloadable passes
		// this check even when unpurchased.
		if( one.isDownloadable(activity)
			&& !one.isPurchased() )
		{
			continue;
		}

		// 削除済か否か
		if( one.isDeleted() )
			continue;

		final ProductType productType = one.isSample()
			? ProductType.PRODUCT_SAMPLE_BOOK
			: ProductType.PRODUCT_NORMAL_BOOK;

		final boolean crossView = one.isCrossView();
		// Cross-view books are queued only after a subscription check.
		if( crossView )
		{
			waitingBooks.add(one);
			continue;
		}

		BookFormat planType = EpubDownloadHelper.getPlanType(activity, one);
		// 条件を満たす本は保存済みの閲覧モードを使う
		if( !one.isDownloaded()
			&& !one.isSample()
			&& one.isPurchased()
			&& !one.isDeleted()
			&& one.isDownloadable(activity)
			&& !BookDownloadManager.isDownloadActive(one.getVersion(), ProductType.PRODUCT_NORMAL_BOOK)
			&& !(AppPreferences.isSafeSearchModeState(activity)
				&& StatusCodes.isValidCode(one.getDescription())) )
		{
			planType = ((BookRecord) one).getViewMode();
		}
		final BookEntry bookEntry = new BookEntry(
			one.getVersion(), one.getTitle(),
			null, null,
			// ダウンロードするファイル種別
			productType,
			false,
			false,
			// 保存先設定
			bookFile,
			// 閲覧モード
			planType,
			// クロっす閲覧対応
			one.isCrossView()
			);

		BookDownloadManager.startDownload(bookEntry, activity);
	}

	// Start waiting books.
	if( waitingBooks.isEmpty() )
		return;

	// The first waiting book is removed and checked here. Each callback then passes the rest to
	// openNextBook, which starts a check for each of them.
	final BookInfoSource clickedBook = waitingBooks.poll();
	SubscriptionUtil.confirmEntry(
		this.activity, clickedBook.getVersion(),
		new Handler(),
		new CourseStatusManager.StatusListener() {
			@Override
			public void onStatesUpdated(HashMap states) {
				BookFormat planType = EpubDownloadHelper.getPlanType(activity, clickedBook);
				// 条件を満たす本は保存済みの閲覧モードを使う
				if( !clickedBook.isDownloaded()
					&& !clickedBook.isSample()
					&& clickedBook.isPurchased()
					&& !clickedBook.isDeleted()
					&& clickedBook.isDownloadable(activity)
					&& !BookDownloadManager.isDownloadActive(clickedBook.getVersion(), ProductType.PRODUCT_NORMAL_BOOK)
					&& !(AppPreferences.isSafeSearchModeState(activity)
						&& StatusCodes.isValidCode(clickedBook.getDescription())) )
				{
					planType = ((BookRecord) clickedBook).getViewMode();
				}
				final BookEntry bookEntry = new BookEntry(
					clickedBook.getVersion(), clickedBook.getTitle(),
					null, null,
					clickedBook.isSample() ? ProductType.PRODUCT_SAMPLE_BOOK : ProductType.PRODUCT_NORMAL_BOOK,
					false,
					false,
					bookFile,
					planType,
					clickedBook.isCrossView()
					);
				// This book is queued before the remaining books are checked.
				BookDownloadManager.startDownload(bookEntry, activity);
				openNextBook(waitingBooks, bookFile);
			}

			@Override
			public void onResultsUpdated(HashMap results) {
				boolean loginFailure
					= new CourseStatusManager().anyResultIs(results, CourseStatusManager.EntryResult.LOGIN_FAILED);
				if(loginFailure)
				{
					AppInitializer.startLoginActivity(activity);
				} else {
					if( activity instanceof MyBookListActivity ) {
						((MyBookListActivity)activity).refreshData();
					}
				}
				openNextBook(waitingBooks, bookFile);
			}
		});
}

/**
 * ストレージ選択ダイアログを表示する。
 *
 * @param books 対象となる本のリスト
 */
private void showStorageDialog(final List<BookInfoSource> books) {
	// When external storage is not mounted, no dialog is shown and the whole list goes to system
	// storage.
	String state = Environment.getExternalStorageState();
	if(! state.equals(Environment.MEDIA_MOUNTED))
	{
		// 外部ストレージがマウントされていない場合はシステムストレージに保存する
		processBooks(books, FontStorageType.SYSTEM_STORAGE);
		return;
	}

	View layout = ((LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.open_reader_dialog, null);
	final CheckBox box = (CheckBox)layout.findViewById(R.id.alertMessageCheckbox);
	TextView message = (TextView)layout.findViewById(R.id.alertMessageCheckboxMessage);
	message.setText(R.string.alert_check_message);
	// The checkbox starts ticked when the dialog was earlier set to stay hidden. Ticking it hides
	// the dialog next time and remembers the pressed button's storage.
	box.setChecked(!AppPreferences.isBookDownloadDialogVisible(activity));

	AlertDialog.Builder builder = new AlertDialog.Builder(activity)
		.setTitle(R.string.book_download_storage_select_dialog_title)
		.setMessage(R.string.book_download_storage_select_confirm)
		.setView(layout);

	int nagativeStringId = R.string.book_download_custom_storage;
	SharedPreferences pref = this.activity.getApplicationContext().getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE);
	// Only the negative button's label changes when the custom path is unusable; its action stays
	// openBooksForStorage.
	if( !SdCardUtil.isCustomStorageUsable(pref.getString("filePath", ""), activity ) )
	{
		nagativeStringId = R.string.error_no_available_storage;
	}

	builder.setNegativeButton(
			nagativeStringId,
			new OnClickListener() {public void onClick(DialogInterface dialog, int which) {
				// This button remembers 1 and the system button remembers 0. The hidden-dialog
				// branch below reads that value back.
				openBooksForStorage(books);
				AppPreferences.setBookDownloadDialogVisible(activity, !box.isChecked());
				if (box.isChecked()) {
					AppPreferences.setBookDownloadStorage(activity, 1);
				}
			}})
		.setPositiveButton(
			R.string.book_download_system_storage,
			new OnClickListener() {public void onClick(DialogInterface dialog, int which) {
				processBooks(books, FontStorageType.SYSTEM_STORAGE);
				AppPreferences.setBookDownloadDialogVisible(activity, !box.isChecked());
				if (box.isChecked()) {
					AppPreferences.setBookDownloadStorage(activity, 0);
				}
			}})
		.setOnCancelListener(new OnCancelListener(){
				@Override
				public void onCancel(DialogInterface dlg) {}})
		.setOnKeyListener(new OnKeyListener(){
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				return false;
			}});

	boolean dialogCheck = AppPreferences.isBookDownloadDialogVisible(activity);
	if( dialogCheck )
	{
		// A finishing activity gets no dialog, and nothing is queued.
		if(activity.isFinishing())
			return;
		AlertDialog alertDialog = builder.create();
		alertDialog.show();
		// With no SD card path the negative button is disabled, which leaves system storage as the
		// only choice.
		if( EpubTextUtils.isNullOrEmpty(FileUtil.getSdCardPath(activity)) )
		{
			alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setEnabled(false);
		}
	} else {
		// Remembered 0 goes to system storage and 1 to openBooksForStorage; any other value queues
		// nothing.
		switch(AppPreferences.getBookDownloadStorage(activity))
		{
		case 0:
			processBooks(books, FontStorageType.SYSTEM_STORAGE);
			break;
		case 1:
			openBooksForStorage(books);
			break;
		default:
			break;
		}
	}
}

/**
 * 保存先設定に従って本リストのダウンロードを始める。
 *
 * @param books 本リスト
 */
private void openBooksForStorage(final List<BookInfoSource> books)
{
	// 保存先設定の種別 (0: 内部, 1: カスタム, 2: 確認してから内部)
	SharedPreferences pref = activity.getApplicationContext().getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE);
	// The same type switch as openWithStorage, applied to a list: 0 and 1 go straight to
	// processBooks, 2 asks first, and other values do nothing.
	int storage = SdCardUtil.storageTypeOf(pref.getString("filePath", ""));
	switch(storage)
	{
	case 0:
		processBooks(books, FontStorageType.INTERNAL_STORAGE);
		break;
	case 1:
		processBooks(books, FontStorageType.CUSTOM_STORAGE);
		break;
	case 2:
		new AlertDialog.Builder( activity ).setMessage(R.string.book_download_storage_available)
			.setPositiveButton(R.string.book_download_storage_ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dlg, int which) {
					processBooks(books, FontStorageType.INTERNAL_STORAGE);
				}
			})
			.setNegativeButton(R.string.book_download_storage_cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dlg, int which) {}
			})
			.setOnCancelListener(new OnCancelListener(){
				@Override
				public void onCancel(DialogInterface dlg) {}
			})
			.setOnKeyListener(new OnKeyListener(){
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					return false;
				}
			})
			.show();
		break;
	default:
		break;
	}
}

/**
 * 最小バージョン確認後、ストレージ選択ダイアログを表示する。
 */
public void showBookStorage(final Activity activity, final List<BookInfoSource> books) {
	// Failure shows the update dialog and queues nothing; success goes on to showStorageDialog.
	// The check runs through executeSerially.
	MinimumVersionCheckTask.ResultCallback callback = new MinimumVersionCheckTask.ResultCallback() {
		@Override
		public void onFailure() {
			MinimumVersionCheckTask.showUpdateDialog(activity);
		}

		@Override
		public void onSuccess() {
			showStorageDialog(books);
		}
	};

	new MinimumVersionCheckTask(this.activity, callback).executeSerially(new Void[0]);
}

/**
 * 最小バージョン確認後、本棚の本についてストレージ選択ダイアログを表示する。
 */
public void showShelfStorage(final Activity activity, final BookListAdapter adapter) {
	// Books come from the adapter's filtered list at the moment the check succeeds, not when this
	// method is called. The shelf list view is enabled again on both outcomes.
	MinimumVersionCheckTask.ResultCallback callback = new MinimumVersionCheckTask.ResultCallback() {
		@Override
		public void onFailure() {
			MinimumVersionCheckTask.showUpdateDialog(activity);
			activity.findViewById(R.id.bookShelfBooksList).setEnabled(true);
		}

		@Override
		public void onSuccess() {
			List<BookInfoSource> filteredBooks = adapter.getFilteredBooks();
			showStorageDialog(filteredBooks);
			activity.findViewById(R.id.bookShelfBooksList).setEnabled(true);
		}
	};

	new MinimumVersionCheckTask(this.activity, callback).executeSerially(new Void[0]);
}

// 保存先を変更して本を移動する
public void moveBooks(final ReflectFile file, final BookType type) {
	((ApplicationStatus)activity.getApplication()).setEnabled(true);
  // The status flag set just above goes back to false on cancel, on any key event in this dialog,
  // or when the move reaches either of its end points.
  AlertDialog.Builder builder = new AlertDialog.Builder(activity);
  builder.setMessage(R.string.error_preference_change_storage2);

	final SharedPreferences prefs = activity.getApplicationContext()
			.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE);
  // OK starts BookMover on the thread pool with two new lists, and the results come back through
  // onMoved.
  builder.setPositiveButton(R.string.book_download_storage_ok, new DialogInterface.OnClickListener() {
    @Override
    public void onClick(DialogInterface dlg, int which) {
      final ArrayList list1 = new ArrayList();
      final ArrayList list2 = new ArrayList();

      BookMover mover = new BookMover(activity, file, list1, list2 , type, new BookMover.MoveListener() {
				@Override
				public void onUnsupported() {
					// An unsupported type ends the callback with an exception.
					throw new UnsupportedOperationException(type + " is unsupported value");
				}

				@Override
				public void onMoved(final List list1, final List list2) {
					// An empty first list means there is nothing to load. The new path is saved at
					// once and a notice is shown.
					int size = list1.size();
					if (size <= 0) {
						((ApplicationStatus)activity.getApplication()).setEnabled(false);
						final SharedPreferences.Editor editor = prefs.edit();
				        // Type ordinal 0 stores the path under filePath and 1 under
				        // nonDrmBookFilePath. Any other ordinal throws before commit, so the
				        // preferences stay unchanged.
				        switch(type.ordinal()) {
				        case 0:
				        	editor.putString("filePath", file.getAbsolutePath());
				        break;
				        case 1:
				        	editor.putString("nonDrmBookFilePath", file.getAbsolutePath());
				        	break;
				        default:
							throw new UnsupportedOperationException(type + " is unsupported value");
				        }
				        // commit writes synchronously, so the new path is stored before the title
				        // update and the notice.
				        editor.commit();

				        if(activity instanceof ApplicationPreferenceActivity)
				        {
				        	((ApplicationPreferenceActivity)activity).onTitleChanged(file.getAbsolutePath());
				        }

			            AlertDialog.Builder builder2 = new AlertDialog.Builder( activity );
			            builder2.setTitle( R.string.error_title_notice );
			            builder2.setMessage( R.string.error_preference_change_storage_finished2 );
			            builder2.setPositiveButton( R.string.book_download_storage_ok, new DialogInterface.OnClickListener() {
			                @Override
							public void onClick(DialogInterface dlg, int which) {
			                }
			            });
			            builder2.setOnKeyListener(new OnKeyListener(){
							public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
								return false;
							}
						});
			            AlertDialog dialog = builder2.create();
					    dialog.show();
					    Button button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
					    Resources resources = activity.getResources();
					    // The OK button is coloured after show, once the dialog has created it.
					    button.setTextColor(resources.getColor(R.color.red));

						return;
					}

					// Otherwise the lists are loaded into custom storage under the new folder. The
					// path is saved only in onComplete, so the old path stays in effect while the
					// load runs.
					final BookListLoader bookListLoader = new BookListLoader(list1, list2, activity, FontStorageType.CUSTOM_STORAGE, file.getAbsolutePath());
					bookListLoader.start(new BookListLoader.LoadCallback() {
						@Override
						public void onComplete() {
							((ApplicationStatus)activity.getApplication()).setEnabled(false);
							// After the load, each entry of the second list is deleted together
							// with its parent folder, before the new path is saved.
							for(Object item : list2) {
								ReflectFile handle = (ReflectFile) item;
								ReflectFile parent = handle.getParentFile();
								handle.delete();
								parent.delete();
							}

							final SharedPreferences.Editor editor = prefs.edit();
					        switch(type.ordinal()) {
					        case 0:
					        	editor.putString("filePath", file.getAbsolutePath());
					        break;
					        case 1:
					        	editor.putString("nonDrmBookFilePath", file.getAbsolutePath());
					        	break;
					        default:
								throw new UnsupportedOperationException(type + " is unsupported value");
					        }
					        editor.commit();

					        if(activity instanceof ApplicationPreferenceActivity)
					        {
					        	((ApplicationPreferenceActivity)activity).onTitleChanged(file.getAbsolutePath());
					        }

							// The finish message goes through the same loader that showed the
							// progress message in onStart.
							bookListLoader.showMessage(R.string.storage_move_finished);
						}

						@Override
						public void onStart() {
							((ApplicationStatus)activity.getApplication()).setEnabled(false);
							bookListLoader.showMessage(R.string.error_moving_data);
						}
					});
				}
      	});
		mover.executeOnThreadPool(new Void[0]);
    }
  });
  builder.setOnCancelListener(new OnCancelListener() {
		@Override
		public void onCancel(DialogInterface dlg) {
			((ApplicationStatus)activity.getApplication()).setEnabled(false);
		}

  });
  // Returning false keeps default key handling. The flag is reset on every key event, not only on
  // back.
  builder.setOnKeyListener(new OnKeyListener(){
		@Override
		public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
			((ApplicationStatus)activity.getApplication()).setEnabled(false);
			return false;
		}
	});
	AlertDialog dialog = builder.create();
  dialog.show();
  // getButton is called after show, so the confirm button exists when it is coloured red.
  Button button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
  Resources resources = activity.getResources();
  button.setTextColor(resources.getColor(R.color.red));
}
}
