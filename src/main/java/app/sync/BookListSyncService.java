/*
 * Downloads the user's purchased-book list from the server page by page and writes each page into
 * a local bookshelf store. The constructor loads a saved next-page URL from preferences. syncBooks
 * sends the first request, either to that URL or to one built from query parameters, and then
 * keeps requesting while the nextUrl field is non-empty. The inner SyncRequest.processJson handles
 * each page: it stores the books, checks for a swapped SD card, advances the progress dialog, and
 * writes the new nextUrl back through setNextUrl and into preferences. The loop depends on the
 * nextUrl field being shared with processJson.
 */
package app.sync;

import android.app.ProgressDialog;
import android.content.Context;
import android.database.SQLException;
import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

import app.bookshelf.ui.BookInfoSource;
import app.books.api.PurchasedBook;
import app.db.BookDatabase;
import app.db.BookshelfStore2;
import app.net.EpubException;
import app.net.EpubFormatException;

import jp.galnorex.kreader.android.epub.books.BookListVersionUpTask;
import jp.galnorex.kreader.android.epub.support.AppPreferences;
import jp.galnorex.kreader.android.epub.support.ApplicationStatus;
import jp.galnorex.kreader.android.epub.support.EpubTextUtils;
import jp.galnorex.kreader.android.epub.support.JsonUtils;
import jp.galnorex.kreader.android.epub.support.KReaderLog;
import jp.galnorex.kreader.android.epub.support.SdCardUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class BookListSyncService
{

	/**
	 * Next page to fetch. It starts from the saved preference and is replaced by processJson after
	 * each handled page; an empty value ends the paging loop.
	 */
	private String nextUrl;
	/**
	 * Page size. It is sent only on a first request built from parameters, never on a nextUrl
	 * request.
	 */
	private static int maxSize = 100;
	private final Context context;
	private final BookshelfStore2 bookStore;
	private ProgressDialog progressDialog;
	private static String apiPath;
	/**
	 * Holds apiPath only when no next URL was saved. Otherwise it is empty, which does not matter,
	 * because syncBooks then requests nextUrl directly and never uses the prefix.
	 */
	private String urlPrefix;

	static
	{
		apiPath = ApiClient.withBaseUrl(ApiPaths.bookDeliveryPath);
	}

	public BookListSyncService(Context context, BookshelfStore2 bookStore, ProgressDialog progressDialog)
	{
		if (KReaderLog.enabled)
		{
			KReaderLog.info("zzz BookListSyncService Thread:" + Thread.currentThread().equals(context.getMainLooper().getThread()));
		}
		urlPrefix = "";

		this.context = context;
		this.bookStore = bookStore;
		this.progressDialog = progressDialog;

		nextUrl = AppPreferences.getMyBooksNestUrl(context);
		if (EpubTextUtils.isNullOrEmpty(nextUrl)) {
			urlPrefix = apiPath;
		}
	}

	private void setNextUrl(String nextUrl)
	{
		this.nextUrl = nextUrl;
	}

	/**
	 * Returns SUCCESS when every page succeeds. A first-page E02009 result also becomes SUCCESS,
	 * and any other failed page result is returned as is. Example: with no saved URL and no
	 * execDate, the first URL is apiPath + "maxSize=100". With an execDate it becomes apiPath +
	 * "maxSize=100&targetDate=<url-encoded date>&version=2".
	 */
	public ApiResultCode syncBooks(Boolean enableCache) throws EpubException
	{
		// 連続して処理を行う
		SyncRequest request = new SyncRequest();
		ApiResultCode resultCode = null;

		// nextUrlが存在するか判定
		if(EpubTextUtils.isNullOrEmpty(nextUrl)){
			// パラメータを編集
			StringBuilder parameter = new StringBuilder();
			parameter.append("maxSize=" + maxSize);

			// execDateがあるかを判定し、あればパラメータに追加
			String execDate = AppPreferences.getMyBooksExecDate(context);
			if (EpubTextUtils.isNullOrEmpty(execDate)) {
				// do nothing
			} else {
				try {
					execDate = URLEncoder.encode(execDate, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				parameter.append("&targetDate=" + execDate);
				parameter.append("&version=2");
			}
			resultCode = request.sendRequest(urlPrefix + parameter, context, bookStore, enableCache);
		} else {
			resultCode = request.sendRequest(nextUrl, context, bookStore, enableCache);
		}

		// 最初の要求が失敗した場合は処理を終了する（E02009は成功として扱う）
		if (!ApiResultCode.SUCCESS.equals(resultCode)) {
			if (ApiResultCode.E02009_MEMBER_ISNOT_GENERAL.equals(resultCode)) {
				return ApiResultCode.SUCCESS;
			} else {
				return resultCode;
			}
		}

		// nextUrlが無くなるまで続けて要求する
		while (!TextUtils.isEmpty(nextUrl)) {
			// The URL is captured before the request so the loop can tell whether processJson
			// replaced nextUrl. An empty response, or the early return in processJson, leaves
			// nextUrl unchanged, and the check below stops the loop instead of requesting the same
			// page forever.
			String requestedUrl = nextUrl;
			ApiResultCode pageResult;
			try {
				pageResult = request.sendRequest(requestedUrl, context, bookStore, enableCache);
			} catch (EpubException e) {
				throw new EpubFormatException("can not contimue" + e);
			}
			if (!ApiResultCode.SUCCESS.equals(pageResult)) {
				return pageResult;
			}
			if (requestedUrl.equals(nextUrl)) {
				break;
			}
		}

		// At this point this is always the first request's SUCCESS.
		return resultCode;
	}

	private class SyncRequest extends AuthenticatedApiRequest
	{

		@Override
		protected int getTimeout()
		{
			return 3000;
		}

		@Override
		protected int getEffectiveTimeout()
		{
			// With getTimeout at 3000, which is below 10000, this returns 10000. The parent's
			// value is used only if getTimeout is raised to 10000 or more.
			if (getTimeout() >= 10000)
			{
				return super.getEffectiveTimeout();
			}
			return 10000;
		}

		@Override
		protected ApiResultCode processJson(JSONObject responseJson, Object... exParams) throws EpubException
		{
			// An empty object is a success that touches neither the store nor the preferences, and
			// it leaves nextUrl unchanged.
			if (responseJson.length() == 0)
			{
				return ApiResultCode.SUCCESS;
			}

			// exParams must arrive in the order bookStore, context, enableCache, which is the
			// order sendRequest passes them after its first context argument.
			BookshelfStore2 bookStore = (BookshelfStore2) exParams[0];
			Context context = (Context) exParams[1];
			boolean enableCache = (Boolean) exParams[2];
			List<PurchasedBook> purchasedBooks = PurchasedBook.parseBooks(responseJson);
			if(purchasedBooks != null) {
				BookListVersionUpTask.addSuccessCount(bookStore.countBooks(purchasedBooks, context));
			}

			/**
			 * 一度も同期を行ったことが無い場合、端末内DBをリセットする。
			 */
			if (EpubTextUtils.isNullOrEmpty(AppPreferences.getMyBooksNestUrl(context))) {
				// Both saved values empty means no sync has ever finished a page, so the local DB
				// is wiped before the first page is stored. Once a page saves a nextUrl or an
				// execDate, later pages skip this.
				if(EpubTextUtils.isNullOrEmpty(AppPreferences.getMyBooksExecDate(context))) {
					if(KReaderLog.enabled)
					{
						KReaderLog.debug("BookList first sync. Delete database from server!");
					}
					bookStore.deleteAll();
				}
			}

			// This returns before storing books and before saving nextUrl/execDate, so the paging
			// loop in syncBooks sees nextUrl unchanged and stops.
			if (ApplicationStatus.loginState == 99) {
				return ApiResultCode.SUCCESS;
			}

			if(purchasedBooks != null) {
				try
				{
					if(bookStore instanceof BookDatabase)
					{
						bookStore.refreshShelves(context, purchasedBooks, enableCache);
					}
					else
					{
						bookStore.insertAll(purchasedBooks, enableCache);
					}
					// 保存先の種別を確認し、SDカードが入れ替わっていれば記録する
					String rawFilePath = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE).getString("filePath", "");
					int storageKind = SdCardUtil.storageTypeOf(rawFilePath);
					// The SD-card check runs only when the saved file path maps to a storage kind
					// above 0. A mismatch is recorded only when an original card UUID was saved
					// and differs from the current one, ignoring case. With no card present,
					// "REMOVED_ONLY" is stored instead. Saving the new value as the original as
					// well means the next sync compares against this card.
					if(storageKind > 0)
					{
						String originalCardUuid = AppPreferences.getOriginalRemovableSdCard(context);
						String cardUuid = SdCardUtil.loadSdCardUuid(context);
						if(!EpubTextUtils.isNullOrEmpty(originalCardUuid) && !originalCardUuid.equalsIgnoreCase(cardUuid))
						{
							if(EpubTextUtils.isNullOrEmpty(cardUuid))
							{
								cardUuid = "REMOVED_ONLY";
							}
							AppPreferences.setExchangeRemovableSdCard(context, cardUuid);
							AppPreferences.setOriginalRemovableSdCard(context,cardUuid);

							// Only books in this page are checked. Any whose stored entry reports
							// it is not available on the current storage is deleted from the
							// store.
							for(PurchasedBook purchasedBook : purchasedBooks) {
								BookInfoSource bookInfo = bookStore.findBook(purchasedBook.getProduct().getProductId());
								if(bookInfo != null && !bookInfo.isAvailable(context)) {
									bookStore.deleteBook(bookInfo);
									if(KReaderLog.enabled)
									{
										KReaderLog.info("update db status that download file is not existed : " + purchasedBook.getProduct().getProductId());
									}
								}
							}
						}
					}
					if (progressDialog != null)
					{
						// The dialog advances by this page's book count, so across pages it
						// accumulates the total number of books received.
						progressDialog.setProgress(progressDialog.getProgress() + purchasedBooks.size());
					}
				}
				catch (SQLException e)
				{
					// A database failure aborts the page before nextUrl or execDate is saved, so
					// the next sync retries from the same point.
					throw new EpubException();
				}
			}

			// 次回同期用のパラメータを保存
			String nextUrl;
			String execDate;
			try
			{
				nextUrl = JsonUtils.optString("nextUrl", responseJson);
				execDate = JsonUtils.optString("execDate", responseJson);
			}
			catch (JSONException e)
			{
				throw new EpubException();
			}

			setNextUrl(nextUrl);
			AppPreferences.setMyBooksNestUrl(context, nextUrl);
			// execDate is saved only when the last page arrives, so the next syncBooks run sends
			// it as targetDate.
			if(EpubTextUtils.isNullOrEmpty(nextUrl)) {
				AppPreferences.setMyBooksExecDate(context, execDate);
			}

			// 完了を記録
			if (AppPreferences.getHighSpeedImportState(context) == AppPreferences.importStateRunning) {
				// 新バージョンがv4.1.0以降の場合、以前行っていた書籍情報の再取り込み処理は完了した
				if (KReaderLog.enabled)
				{
					KReaderLog.debug("新バージョンがv4.1.0以降の場合、以前行っていた書籍情報の再取り込み処理は完了した。");
				}
				AppPreferences.setHighSpeedImportState(context, AppPreferences.importStateComplete);
			}

			return ApiResultCode.SUCCESS;
		}

		// bookStore, context, enableCache は parseResult の exParams として渡る
		ApiResultCode sendRequest(String nextUrl, Context context, BookshelfStore2 bookStore, Boolean enableCache)
				throws EpubException
		{
			return super.get(nextUrl, null, context, bookStore, context, enableCache);
		}

	}

}
