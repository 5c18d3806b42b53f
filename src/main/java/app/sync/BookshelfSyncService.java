/*
 * Downloads bookshelf design (skin) updates from the server page by page and writes them into the
 * skin store. sync puts the context and store on one shared instance and starts fetchPage. A 200
 * response goes through processResponse and handleResponse, which upserts the skins. While the
 * server sends a non-empty nextUrl, handleResponse requests that URL and passes its result back
 * up. On the last page the check time and next revision date are saved, so the next sync asks only
 * for later changes.
 */
package app.sync;

import android.content.Context;

import app.books.api.BookshelfSkin;
import app.db.SkinDao2;
import app.net.EpubException;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.galnorex.kreader.android.epub.support.AppPreferences;
import jp.galnorex.kreader.android.epub.support.EpubTextUtils;
import jp.galnorex.kreader.android.epub.support.JsonUtils;
import jp.galnorex.kreader.android.epub.support.KReaderLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import okhttp3.Response;

public class BookshelfSyncService extends AuthenticatedApiRequest {

	private static BookshelfSyncService instance = new BookshelfSyncService();

	private Context context;
	private SkinDao2 store;
	/**
	 * Set from the previous page's response; when non-null, fetchPage requests it as is instead of
	 * building the first-page request, and it is reset to null once the last page is handled.
	 */
	private String nextUrl;

	private ApiResultCode fetchPage() throws EpubException {
		ApiResultCode result;
		if (nextUrl != null) {
			result = get(nextUrl, null, context);
		} else {
			String url = ApiClient
					.withBaseUrl(ApiPaths.shelfUpdatesPath);
			Map<String, String> params = new HashMap<String, String>();
			// The first request sends the stored revision date so only later changes return; with
			// no stored date, DepotSyncTask.fetchNextPage runs first and the date is read again.
			String baseDate = AppPreferences.getBookshelfDesignRevisionDate(context);
			if (baseDate != null) {
				params.put("revisionDate", baseDate);
				result = get(url, params, context);
			} else {
				DepotSyncTask.fetchNextPage(context);
				baseDate = AppPreferences
						.getBookshelfDesignRevisionDate(context);
				params.put("revisionDate", baseDate);
				result = get(url, params, context);
			}
		}
		return result;
	}

	@Override
	protected ApiResultCode processResponse(Response res,
			Object... params) throws EpubException {
		ApiResultCode result;
		// Only 200 reaches the JSON handling; 400 maps to INPUT_VALIDATION_ERRORS and any other
		// code, such as 500, to UNEXPECTED_ERROR.
		int code = getResponseCode(res, context);
		switch (code) {
		case 200:
			JSONObject json = readJson(res);
			// the result of the following pages is passed on
			result = handleResponse(json);
			break;
		case 400:
			result = ApiResultCode.INPUT_VALIDATION_ERRORS;
			break;
		default:
			result = ApiResultCode.UNEXPECTED_ERROR;
			break;
		}
		return result;
	}

	private ApiResultCode handleResponse(JSONObject json) throws EpubException {
		ApiResultCode result;

		try {
			if (json.has("bookshelfskin")) {
				applySkin(json);
			}
			// isNull is true both for a missing key and for JSON null, so either ends the paging;
			// getString then throws if nextRevisionDate is absent, which surfaces as
			// EpubException.
			if (json.isNull("nextUrl")) {
				// 最後の場合のみバージョンを更新する
				AppPreferences.setBookshelfDesignCheckTime(context,
						System.currentTimeMillis());
				AppPreferences.setBookshelfDesignRevisionDate(context,
						json.getString("nextRevisionDate"));
				nextUrl = null;
				result = ApiResultCode.SUCCESS;
			} else {
				// An empty nextUrl string is handled like the last page below, so only a non-empty
				// URL triggers another request.
				if (!EpubTextUtils.isNullOrEmpty(json.getString("nextUrl"))) {
					nextUrl = json.getString("nextUrl");
					result = fetchPage();
				} else {
					// 「nextUrl」 が空の場合は、本棚デザインの最終データのため
					// 本棚デザインのチェック時間、revisionDateを更新
					AppPreferences.setBookshelfDesignCheckTime(context,
							System.currentTimeMillis());
					AppPreferences.setBookshelfDesignRevisionDate(context,
							json.getString("nextRevisionDate"));
					nextUrl = null;
					result = ApiResultCode.SUCCESS;
				}
			}
		} catch (JSONException ex) {
			throw new EpubException(ex);
		}
		return result;
	}

	private static JSONObject readJson(Response res) throws EpubException {
		JSONObject json;
		InputStream in = null;
		// The stream is closed in finally whether parsing succeeds or throws, and an error while
		// closing is ignored.
		try {
			in = res.body().byteStream();
			json = JsonUtils.readJsonObject(in);
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException ignored) {
				}
			}
		}
		return json;
	}

	private void applySkin(JSONObject json) throws JSONException {
		List<BookshelfSkin> list = parseSkins(json);
		applyItems(store, list);
	}

	private List<BookshelfSkin> parseSkins(JSONObject json) throws JSONException {
		JSONArray array = json.getJSONArray("bookshelfskin");
		return BookshelfSkin.parseSkinArray(array);
	}

	private void applyItems(SkinDao2 dao, List<BookshelfSkin> list) {
		for (int i = 0, len = list.size(); i < len; i++) {
			BookshelfSkin skin = list.get(i);
			String bookshelfDesignId = skin.getSkinId();
			String title = skin.getSkinName();
			String kana = skin.getSkinNameKana();
			String deviceCondition = skin.getLicenceUnitUrl();
			// An empty licence URL is stored as the text "null"; this value is passed only on
			// insert, so an existing skin keeps its stored device condition.
			if (EpubTextUtils.isNullOrEmpty(deviceCondition)) {
				deviceCondition = "null";
			}
			// These counters must be decimal strings; a non-numeric value throws
			// NumberFormatException, which is not caught here and ends the loop with the remaining
			// skins unsaved.
			int productVersion = Integer.parseInt(skin
					.getProductVersionSys());
			int revision = Integer.parseInt(skin.getFileVersion());
			String thumbnailUrl = skin.getThumbnailImageUrl();
			String licenseEndDate = skin.getBuyTime();
			int numberOfBooks = Integer.parseInt(skin.getBookCount());
			Integer seriesId;
			try {
				String seriesIdString = skin.getSeriesId();
				// An empty value or "null" in any letter case gives null, and a non-integer such
				// as "12a" is logged and also becomes null instead of failing the skin.
				if (EpubTextUtils.isNullOrEmpty(seriesIdString) || "null".equalsIgnoreCase(seriesIdString)) {
					seriesId = null;
				} else {
					seriesId = Integer.valueOf(skin.getSeriesId());
				}
			} catch (Exception e) {
				seriesId = null;
				if (KReaderLog.enabled) {
					KReaderLog.error("seriesId(" + skin.getSeriesId() + ") cannot parse to Integer", e);
				}
			}
			String seriesName;
			try {
				seriesName = skin.getSeriesName();
				if (EpubTextUtils.isNullOrEmpty(seriesName) || "null".equalsIgnoreCase(seriesName)) {
					seriesName = null;
				}
			} catch (Exception e) {
				seriesName = null;
			}
			String seriesNameKana;
			try {
				seriesNameKana = skin.getSeriesNameKana();
				if (EpubTextUtils.isNullOrEmpty(seriesNameKana) || "null".equalsIgnoreCase(seriesNameKana)) {
					seriesNameKana = null;
				}
			} catch (Exception e) {
				seriesNameKana = null;
			}

			// Existing skins are updated with the server fields, without deviceCondition; new ones
			// are inserted with false in the extra flag argument.
			boolean exists = dao.exists(bookshelfDesignId);
			if (exists) {
				SkinDao2.SkinRecord record = new SkinDao2.SkinRecord();
				record.skinId = bookshelfDesignId;
				dao.load(record);
				jp.galnorex.kreader.android.epub.bookshelf.BookshelfSkin.isSkinCached(context, record.skinId, record.downloadedVersion);
			}

			if (exists) {
				dao.updateSkin(bookshelfDesignId,
						title, kana,
						numberOfBooks, productVersion, revision, thumbnailUrl,
						licenseEndDate, seriesId, seriesName, seriesNameKana);
			} else {
				dao.insertSkin(bookshelfDesignId,
						title, kana, deviceCondition, numberOfBooks, productVersion, revision,
						thumbnailUrl, false, licenseEndDate, seriesId, seriesName, seriesNameKana);
			}
		}
	}

	@Override
	protected int getTimeout() {
		// 70,000 ms, that is 70 seconds per request of the paged sync.
		return 70000;
	}

	public static ApiResultCode sync(Context context, SkinDao2 store)
			throws EpubException {
		// Holding the class lock while setting the shared fields and running every page keeps two
		// syncs from mixing their state.
		synchronized (BookshelfSyncService.class) {
			instance.context = context;
			instance.store = store;
			return instance.fetchPage();
		}
	}
}
