/*
 * Fetches the server's reading progress for one book and merges it into the local database passed
 * in. fetchBookmark sends the GET, and processResponse maps the status and defers 200 to the
 * superclass. processJson applies the bookmark and the reading statistics separately, each only
 * when the server timestamp is newer than the stored one. A 404 clears the local bookmark for
 * bookId.
 */
package app.sync;

import android.content.Context;
import android.text.format.Time;

import org.json.JSONException;
import org.json.JSONObject;

import app.db.BookDatabase;
import jp.galnorex.kreader.android.epub.support.JsonUtils;
import jp.galnorex.kreader.android.epub.support.KReaderLog;
import app.net.EpubException;
import okhttp3.Response;

public class ReadingPointUpdateTask extends AuthenticatedApiRequest {

	private final Context context;
	private final String bookId;
	/**
	 * Shared with the caller; every read and write here goes through it, with no transaction of
	 * its own.
	 */
	private final BookDatabase dao;

	public ReadingPointUpdateTask(final Context context, final BookDatabase dao, final String bookId) {
		this.context = context;
		this.bookId = bookId;
		this.dao = dao;
	}

	@Override
	protected int getTimeout() {
		return 6000;
	}

	@Override
	protected ApiResultCode processJson(JSONObject json, Object... params) throws JSONException{
		// The uuid in the body, not bookId, picks the row that is updated.
		final String bookUuid = json.getString("uuid");
		String readFinishUrl = null;
		if (!json.isNull("readFinishUrl")) {
			readFinishUrl = json.getString("readFinishUrl");
		}
		// Missing fields become -1 and false and are passed to saveReadingProgress as they are.
		final int readProgress = JsonUtils.optInt("readProgress", -1, json);
		final boolean readFinishFlag = JsonUtils.optBoolean("readFinishFlag", false, json);


		// Remains 0 when readFinishDate is null or parse3339 returns false, and that 0 is what
		// saveReadingProgress receives.
		long currentFinishDate = 0;

		Time readingPointFinishDate = new Time();
		if (!json.isNull("readFinishDate")) {
			if (readingPointFinishDate.parse3339(json
					.getString("readFinishDate"))) {
				currentFinishDate = readingPointFinishDate
						.toMillis(true);

				if (KReaderLog.enabled) {
					KReaderLog
							.info("update last reading point json:"
									+ json
											.getString("readFinishDate"));
				}

				// Only a strictly newer server time replaces the bookmark; for equal times the
				// local bookmark stays and the failed-send history is kept.
				if (currentFinishDate > dao.getBookmarkUpdatedAt(
						json.getString("uuid"))) {
					boolean ret = dao.updateBookmark(bookUuid, readFinishUrl,
							currentFinishDate);
					if (ret) {
						// 同期失敗履歴を削除
						dao.deleteSendFailedHistory(bookUuid);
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
		if (!json.isNull("changeDate")) {
			if (readingStatFinishDate.parse3339(json
					.getString("changeDate"))) {
				final long changeDate = readingStatFinishDate
						.toMillis(true);
				if (KReaderLog.enabled) {
					KReaderLog.info("update reading stat json:"
							+ json
									.getString("changeDate"));
				}

				// Compared against the reading timestamp, not the bookmark one, so progress can be
				// saved even when the bookmark update above was skipped.
				if (changeDate > dao
						.getReadingUpdatedAt(json
								.getString("uuid"))) {
					boolean ret = dao.saveReadingProgress(bookUuid,
							readFinishUrl, currentFinishDate,
							readProgress, readFinishFlag,
							changeDate);
					if (ret) {
						// 同期失敗履歴を削除
						dao.deleteSendFailedHistory(bookUuid);
						if (KReaderLog.enabled) {
							KReaderLog.debug("LastReadingPointUpdateService updateBookmark return true");
						}
					} else {
						if (KReaderLog.enabled) {
							KReaderLog.debug("LastReadingPointUpdateService updateBookmark return false");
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

		return ApiResultCode.SUCCESS;
	}

	@Override
	protected ApiResultCode processResponse(Response response, Object... params) throws EpubException{
		// Uses getResponseCode rather than the raw code; anything but 200, 404 or 408 gives
		// INPUT_VALIDATION_ERRORS.
		switch (getResponseCode(response, context)) {
		case 200:
			return super.processResponse(response, params);
		case 404:
			if (KReaderLog.enabled) {
				KReaderLog.info("delete last reading point");
			}
			// The server has no progress for this book, so the local bookmark for bookId is reset
			// before reporting PRODUCT_NOT_FOUND.
			dao.resetBookmark(bookId);
			return ApiResultCode.PRODUCT_NOT_FOUND;
		case 408:
			return ApiResultCode.SERVER_MAINTENANCE;
		default:
			return ApiResultCode.INPUT_VALIDATION_ERRORS;
		}
	}

	public ApiResultCode fetchBookmark() throws EpubException{
		// bookId fills the format specifier of the save path.
		String url = 
				String.format(ApiClient.withBaseUrl(ApiPaths.readProgressSavePath),bookId);
		return get(url, null, context);
	}

}
