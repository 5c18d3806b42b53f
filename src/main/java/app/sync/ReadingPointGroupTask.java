/*
 * Pulls reading progress from the server page by page and merges each entry into the local book
 * database. fetchNextPage sends the GET: the first page uses after, maxSize and revisionDate built
 * from searchPoint, and later pages use the nextUrl the server returned. processResponse maps HTTP
 * status codes and defers 200 responses to the superclass. processJson writes one page's
 * readProgresses inside one transaction, checking the bookmark and the reading statistics
 * separately and replacing each only when the server timestamp is newer than the stored one. When
 * a page carries a non-empty nextUrl, processJson stores it and searchPoint and fetches the next
 * page itself, so its result is the result of that request.
 */
package app.sync;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.text.format.Time;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.auth.token.TokenStore;
import app.bookshelf.ui.BookInfoSource;
import app.db.BookDatabase;
import app.db.DatabaseHelper;
import okhttp3.Response;
import app.net.EpubException;
import jp.galnorex.kreader.android.epub.support.EpubTextUtils;
import jp.galnorex.kreader.android.epub.support.JsonUtils;
import jp.galnorex.kreader.android.epub.support.KReaderLog;

/**
 * 読了率同期タスク
 *
 */
public class ReadingPointGroupTask extends AuthenticatedApiRequest {

	private final Context context;
	private final String revisionDate;
	/**
	 * Set from a page's nextUrl; while it is null, fetchNextPage requests the first page by query
	 * parameters instead.
	 */
	private String nextUrl = null;
	/**
	 * Offset sent as the after parameter; it starts at 0 and is updated from a page's searchPoint.
	 */
	private int searchPoint = 0;

	/**
	 * コンストラクタ
	 *
	 * @param context
	 * @param revisionDate
	 */
	ReadingPointGroupTask(final Context context, final String revisionDate) {
		this.context = context;
		this.revisionDate = revisionDate;
	}

    @Override
    protected int getTimeout() {
        return 3000;
    }

	/**
	 * With getTimeout fixed at 3000, the check is false and the method returns 3000; the
	 * superclass value is used only if getTimeout is raised above 3000.
	 */
	@Override
	protected int getEffectiveTimeout() {
		final int timeout = getTimeout();
		if (timeout > 3000) {
			return super.getEffectiveTimeout();
		}
		return 3000;
	}

	@Override
	protected ApiResultCode processJson(JSONObject json, Object... params) throws EpubException, JSONException{

		// Without a readProgresses array the database is not opened, and only the paging check
		// below runs.
		if (!json.isNull("readProgresses")
				&& json.getJSONArray("readProgresses") != null) {
			final JSONArray array = json.getJSONArray("readProgresses");
			DatabaseHelper helper = new DatabaseHelper(context);
			final SQLiteDatabase dbW = helper.getWritableDatabase();
			final BookDatabase dao = new BookDatabase(dbW);
			// All entries of a page are written in one transaction. If any get or cast throws,
			// setTransactionSuccessful is skipped and endTransaction rolls back the whole page;
			// the helper is closed either way.
			dbW.beginTransaction();
			try {
				for (int i = 0; i < array.length(); i++) {
					final JSONObject elementJson = (JSONObject) array.get(i);
					final String uuid = elementJson.getString("uuid");

					String readFinishUrl = null;
					if (!elementJson.isNull("readFinishUrl")) {
						readFinishUrl = elementJson.getString("readFinishUrl");
					}
					// Missing values become -1 and false and are passed on to saveReadingProgress
					// as they are.
					final int readProgress = JsonUtils.optInt("readProgress", -1, elementJson);
					final boolean readFinishFlag = JsonUtils.optBoolean("readFinishFlag", false, elementJson);


					// Stays 0 unless readFinishDate parses, and that 0 is what saveReadingProgress
					// receives as the finish date.
					long currentFinishDate = 0;
					BookInfoSource bookInfoSource = null;
					bookInfoSource = dao.findBook(uuid);

					// Books the local database already marks as completed are left untouched; a
					// uuid that findBook returns null for still goes through both updates.
					if (bookInfoSource != null && bookInfoSource.isCompleted()) {
						continue;
					}

					Time readingPointFinishDate = new Time();
					if (!elementJson.isNull("readFinishDate")) {
						if (readingPointFinishDate.parse3339(elementJson
								.getString("readFinishDate"))) {
							currentFinishDate = readingPointFinishDate
									.toMillis(true);

							if (KReaderLog.enabled) {
								KReaderLog
										.info("update last reading point json:"
												+ elementJson
														.getString("readFinishDate"));
							}

							// The server bookmark replaces the local one only if it is strictly
							// newer, so an equal timestamp keeps the local value. A successful
							// update clears the failed-send history for the uuid.
							if (currentFinishDate > dao.getBookmarkUpdatedAt(
									elementJson.getString("uuid"))) {
								boolean ret = dao.updateBookmark(uuid, readFinishUrl,
										currentFinishDate);
								if (ret) {
									// 同期失敗履歴を削除
									dao.deleteSendFailedHistory(uuid);
								}
							} else {
								if (KReaderLog.enabled) {
									KReaderLog
											.info("update last reading point : new is better local");
								}
							}
						}
					}


					Time readingStatFinishDate = new Time();
					if (!elementJson.isNull("changeDate")) {
						if (readingStatFinishDate.parse3339(elementJson
								.getString("changeDate"))) {
							final long changeDate = readingStatFinishDate
									.toMillis(true);
							if (KReaderLog.enabled) {
								KReaderLog.info("update reading stat json:"
										+ elementJson
												.getString("changeDate"));
							}

							// Checked independently of the bookmark: for example, a newer
							// changeDate with an older readFinishDate still saves progress, and
							// currentFinishDate carries the parsed server value.
							if (changeDate > dao
									.getReadingUpdatedAt(elementJson
											.getString("uuid"))) {
								boolean ret = dao.saveReadingProgress(uuid,
										readFinishUrl, currentFinishDate,
										readProgress, readFinishFlag,
										changeDate);
								if (ret) {
									// 同期失敗履歴を削除
									dao.deleteSendFailedHistory(uuid);
									if (KReaderLog.enabled) {
										KReaderLog.debug("LastReadingPointUpdateGroupService updateBookmark return true");
									}
								} else {
									if (KReaderLog.enabled) {
										KReaderLog.debug("LastReadingPointUpdateGroupService updateBookmark return false");
									}
								}

							} else {
								if (KReaderLog.enabled) {
									KReaderLog
											.info("update reading stat : new is better local");
								}
							}
						}
					}
				}	// json each
				dbW.setTransactionSuccessful();
			} finally {
				dbW.endTransaction();
				helper.close();
			}
		}

		// 次ページが存在する時、次ページを取得
		if (!json.isNull("nextUrl")
				&& !EpubTextUtils.isNullOrEmpty(json.getString("nextUrl"))) {
			nextUrl = json.getString("nextUrl");

			if (!json.isNull("searchPoint")) {
				searchPoint = json.getInt("searchPoint");
			}

			return fetchNextPage();
		}

		if (KReaderLog.enabled) {
			KReaderLog.debug("processJSONOnSuccess Last");
		}

		return ApiResultCode.SUCCESS;
	}

	@Override
	protected ApiResultCode processResponse(Response response, Object... params) throws EpubException{
		// Traced mapping: 400 gives INPUT_VALIDATION_ERRORS, 401 gives LOGIN_FAILED, and 404 gives
		// NETWORK_ERROR (above 400, not above 499). 503 gives INPUT_VALIDATION_ERRORS, and any
		// other code below 400, such as 204, also gives INPUT_VALIDATION_ERRORS.
		switch (response.code()) {
			case 200:
				return super.processResponse(response, params);
			case 400:
				return ApiResultCode.INPUT_VALIDATION_ERRORS;
			case 401:
				return ApiResultCode.LOGIN_FAILED;
			default:
				if (response.code() > 400) {
					if (response.code() > 499) {
						return ApiResultCode.INPUT_VALIDATION_ERRORS;
					}
					return ApiResultCode.NETWORK_ERROR;
				}
				return ApiResultCode.INPUT_VALIDATION_ERRORS;
		}
	}

	public ApiResultCode fetchNextPage() throws EpubException{
		// Without a stored token no request is made, and LOGIN_FAILED is returned.
		final TokenStore tokenStore = new TokenStore(context);
		if (!tokenStore.hasToken()) {
			return ApiResultCode.LOGIN_FAILED;
		}
		// Once a nextUrl is stored, it is requested as given, with no extra parameters.
		if (nextUrl != null) {
			return get(nextUrl, null, context);
		}

		String apiUrlReadProgressAll = ApiClient.withBaseUrl(ApiPaths.readProgressAllPath);
		Map<String, String> params = new HashMap<String, String>();
		params.put("after", Integer.toString(searchPoint));
		// The first request asks for at most 150 entries after searchPoint, together with the
		// revisionDate given at construction.
		params.put("maxSize", "150");
		params.put("revisionDate", revisionDate);
		return get(apiUrlReadProgressAll, params, context);
	}
}
