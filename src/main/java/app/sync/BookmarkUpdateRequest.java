/*
 * Fetches the server's bookmarks for one book and reconciles them with the local store. execute
 * issues a GET for the book. processResponse deletes the local record on 404 and passes 200 to the
 * inherited handling, while processJson turns the "addingBookmarks" array into Bookmark objects. A
 * per-book flag in the "BookmarkRegisterErrorHistory" preferences, read by both methods, decides
 * whether remote data is merged or replaces local data, and whether a 404 keeps it.
 */
package app.sync;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.format.Time;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.books.api.Bookmark;
import app.db.ShelfDataStore;
import okhttp3.Response;
import app.net.EpubException;
import jp.galnorex.kreader.android.epub.support.KReaderLog;

/**
 * リモートのしおり（栞）を取得する
 * 必要に応じて反映処理を呼び出す
 */
public class BookmarkUpdateRequest extends AuthenticatedApiRequest {

	private final Context mContext;
	private final String mBookId;
	private final ShelfDataStore mDataStore;


	public BookmarkUpdateRequest(final Context context, ShelfDataStore store, final String bookId) {
		this.mContext = context;
		this.mDataStore = store;
		this.mBookId = bookId;
	}

	@Override
	protected int getTimeout() {
		return 6000;
	}

	@Override
	protected ApiResultCode processJson(JSONObject json, Object... objects) {
		// 取得したJsonからローカルのしおりDBを更新
		List<Bookmark> updated = new ArrayList<Bookmark>();
		// A JSONException from any entry abandons the whole batch before the store is touched, so
		// a malformed response never half-updates local bookmarks.
		try {
			JSONArray bookmarks = json.getJSONArray("addingBookmarks");

			for (int i=0, size=bookmarks.length(); i<size; i++) {
				JSONObject src = bookmarks.getJSONObject(i);
				Time t = new Time();
				// parse3339がtrueを返したしおりのみ追加する
				if (t.parse3339(src.getString("bookmarkDate"))) {
					updated.add(new Bookmark(
							src.getString("bookmarkName"),
							src.getString("bookmarkPage"),
							src.getInt("bookmarkNumber"),
							src.optDouble("pr"),
							t.toMillis(true)
					));
				}
			}
		} catch (JSONException jsonEx) {
			if (KReaderLog.enabled) KReaderLog.info("addingBookmarks parse exception");
			return ApiResultCode.RESPONSE_PARSE_ERROR;
		}

		SharedPreferences history = mContext.getApplicationContext()
				.getSharedPreferences("BookmarkRegisterErrorHistory",Context.MODE_PRIVATE);
		// When a failed registration is recorded for this book, remote entries are merged instead
		// of replacing local ones, and STICKY_CONFLICT tells the caller local data was kept.
		boolean errored = history.getBoolean(mBookId, false);
		if (errored) {
			if(KReaderLog.enabled) KReaderLog.info("BookmarkUpdateService failure history merge");
			mDataStore.mergeList(mBookId, updated);
			return ApiResultCode.STICKY_CONFLICT;
		}
		// The same merge-and-conflict outcome follows when isEnabled is true; the server copy
		// replaces everything only when both checks are false.
		if (mDataStore.isEnabled(mBookId)) {
			if(KReaderLog.enabled) KReaderLog.info("BookmarkUpdateService local sticky size over");
			mDataStore.mergeList(mBookId, updated);
			return ApiResultCode.STICKY_CONFLICT;
		}

		if(KReaderLog.enabled) KReaderLog.info("BookmarkUpdateService totalReplacement");
		mDataStore.replaceAll(mBookId, updated);

		return ApiResultCode.SUCCESS;
	}

	@Override
	protected ApiResultCode processResponse(Response response, Object... objects)
			throws EpubException {

		SharedPreferences history = mContext.getApplicationContext()
				.getSharedPreferences("BookmarkRegisterErrorHistory",Context.MODE_PRIVATE);

		// レスポンスから呼び出し側へ返す結果を変更
		switch (getResponseCode(response, mContext)) {
			case HttpURLConnection.HTTP_OK:
				return super.processResponse(response, objects);

			// A 404 removes the book's local record unless the error-history flag is set; both
			// paths report PRODUCT_NOT_FOUND.
			case HttpURLConnection.HTTP_NOT_FOUND:
				boolean errored = history.getBoolean(mBookId, false);
				if (errored) return ApiResultCode.PRODUCT_NOT_FOUND;
				if (KReaderLog.enabled) KReaderLog.info("BookmarkUpdateService delete sticky");
				mDataStore.deleteOne(mBookId);
				return ApiResultCode.PRODUCT_NOT_FOUND;

			case HttpURLConnection.HTTP_CLIENT_TIMEOUT:
				return ApiResultCode.SERVER_MAINTENANCE;
			// Every status other than 200, 404 and 408 becomes INPUT_VALIDATION_ERRORS without
			// reading the body.
			default:
				return ApiResultCode.INPUT_VALIDATION_ERRORS;
		}
	}

	public ApiResultCode execute() throws EpubException {
		String path = ApiClient.withBaseUrl(ApiPaths.bookmarkPath);
		// The configured bookmark path is a format string whose placeholder receives the book id.
		String url = String.format(path, mBookId);

		return get(url, null, mContext);
	}
}
