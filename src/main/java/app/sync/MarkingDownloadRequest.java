/*
 * Fetches a book's markings from the server and writes them to the local SkinRepository.
 * downloadMarkings issues a GET, and processResponse passes a 200 on to the base class's handling.
 * processJson converts the markingList array into Annotation objects. If a prior registration
 * error is recorded for uuid, or the store reports isEnabled for it, the stored list is replaced
 * and MARKMEMO_CONFLICT is returned; otherwise the list is saved under uuid. A 404 may delete the
 * stored markings.
 */
package app.sync;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.format.Time;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.books.api.Annotation;
import app.db.SkinRepository;
import app.net.EpubException;
import okhttp3.Response;
import jp.galnorex.kreader.android.epub.support.EpubTextUtils;
import jp.galnorex.kreader.android.epub.support.KReaderLog;

/**
 * マーキングを取得する.
 * @see ApiPaths#markingMemoPath
 */
public class MarkingDownloadRequest extends AuthenticatedApiRequest {

	private final Context context;
	private final SkinRepository markingStore;
	private final String uuid;

	MarkingDownloadRequest(final Context context, final SkinRepository markingStore, final String uuid) {
		this.context = context;
		this.markingStore = markingStore;
		this.uuid = uuid;
	}

	@Override
	protected int getTimeout() {
		return 7000;
	}

	@Override
	protected ApiResultCode processJson(final JSONObject json, final Object... args) {

		ApiResultCode result = ApiResultCode.SUCCESS;
		// All store writes come after the loop, so a missing markingList or a JSONException from
		// any entry leaves the stored markings unchanged and yields RESPONSE_PARSE_ERROR.
		try {
			// マーキングを取得する
			JSONArray markingJson = json.getJSONArray("markingList");
			List<Annotation> markingListLive = new ArrayList<Annotation>();
			int markingSize = markingJson.length();
			for (int i = 0; i < markingSize; i++) {
				JSONObject nextObj = markingJson.getJSONObject(i);
				Time t = new Time();
				// Entries for which parse3339 returns false are dropped without ending the loop.
				// The rest keep their createDate as epoch milliseconds from toMillis(true).
				boolean parseStatus = t.parse3339(nextObj.getString("createDate"));
				if (parseStatus == false) {
					continue;
				}

				// optString gives an empty string when memo is absent. Only a non-empty memo is
				// URL-decoded as UTF-8, which undoes the encoding the upload request applies.
				String memoStr = nextObj.optString("memo");
				if (EpubTextUtils.isNullOrEmpty(memoStr)) {
				} else {
					memoStr = URLDecoder.decode(memoStr, "UTF-8");
				}

				// id, format, text, color and ranges are required and throw when missing, while pr
				// comes from optDouble and is NaN when absent.
				markingListLive.add(new Annotation(
						nextObj.getString("id"),
						nextObj.getInt("format"),
						nextObj.getString("text"),
						nextObj.getString("color"),
						nextObj.getString("ranges"),
						memoStr,
						nextObj.optDouble("pr"),
						t.toMillis(true)
						));
			}

			boolean historyExsist = false;
			{
				// The same preference file and per-uuid boolean flag are read again in
				// processResponse for the 404 case.
				SharedPreferences pref = context.getApplicationContext().getSharedPreferences(
						"MarkRegisterErrorHistory", Context.MODE_PRIVATE);
				historyExsist =  pref.getBoolean(uuid, false);
			}

			if (historyExsist) {
				if(KReaderLog.enabled) {
					KReaderLog.info("MarkMemoUpdateService failure history merge");
				}
				markingStore.replaceList(uuid, markingListLive);
				result = ApiResultCode.MARKMEMO_CONFLICT;
				return result;
			}

			boolean localExsist = markingStore.isEnabled(uuid);
			if (localExsist) {
				if(KReaderLog.enabled) {
					KReaderLog.info("MarkMemoUpdateService local sticky size over");
				}
				markingStore.replaceList(uuid, markingListLive);
				result = ApiResultCode.MARKMEMO_CONFLICT;
				return result;
			}

			if(KReaderLog.enabled) {
				KReaderLog.info("MarkMemoUpdateService totalReplacement");
			}

			markingStore.saveForKey(uuid, markingListLive);

		} catch (final JSONException e) {
			if(KReaderLog.enabled) {
				KReaderLog.info("addingBookmarks parse exception");
			}
			result = ApiResultCode.RESPONSE_PARSE_ERROR;

		} catch (final UnsupportedEncodingException e) {
			e.printStackTrace();
			result = ApiResultCode.RESPONSE_PARSE_ERROR;
		}

		return result;
	}

	@Override
	protected ApiResultCode processResponse(final Response response, final Object... args) throws EpubException {
		// マーキング取得のエラーステータス管理のための初期化
		final SharedPreferences pref = context
				.getApplicationContext().getSharedPreferences(
						"MarkRegisterErrorHistory",
						Context.MODE_PRIVATE);

		switch (getResponseCode(response, context)) {
		case 200:
			return super.processResponse(response, args);

		case 404:
			// On 404, stored markings are deleted only when no error is recorded for uuid in
			// "MarkRegisterErrorHistory". Either way the result is PRODUCT_NOT_FOUND.
			boolean historyExsist =  pref.getBoolean(uuid, false);
			if (historyExsist) {
				return ApiResultCode.PRODUCT_NOT_FOUND;
			} else {
				if(KReaderLog.enabled) {
					KReaderLog.info("BookmarkUpdateService delete sticky");
				}
				markingStore.deleteOne(uuid);
			}
			return ApiResultCode.PRODUCT_NOT_FOUND;

		case 408:
			return ApiResultCode.SERVER_MAINTENANCE;
		}
		// Any status other than 200, 404 or 408 gives INPUT_VALIDATION_ERRORS, whereas the delete
		// and upload requests map remaining statuses to PRODUCT_NOT_FOUND.
		return ApiResultCode.INPUT_VALIDATION_ERRORS;
	}

	/**
	 * 読んでいる本のマーキングを取得する.
	 * @throws EpubException 例外
	 */
	@SuppressWarnings("unchecked")
	public ApiResultCode downloadMarkings() throws EpubException {
		final String url = String.format(ApiClient.withBaseUrl(ApiPaths.markingMemoPath), uuid);
		// No parameters are sent; uuid travels only in the formatted path.
		final Map<String, Object> params = null;
		return get(url, params, context);

	}

}
