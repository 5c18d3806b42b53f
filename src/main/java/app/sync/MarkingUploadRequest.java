/*
 * Uploads every marking stored locally for uuid. buildMarkingJson reads the markings from the
 * SkinRepository and builds a JSON string of the form {"markingList":[...]}. uploadMarkings sends
 * that string as one parameter through post2, with _method set to PUT. processResponse maps the
 * HTTP status to an ApiResultCode.
 */
package app.sync;

import android.content.Context;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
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

/**
 * マーキング―メモを設定する.
 * @see ApiPaths#markingMemoPath
 */
public class MarkingUploadRequest extends AuthenticatedApiRequest {

	private final Context context;
	private final SkinRepository markingStore;
	private final String uuid;

	MarkingUploadRequest(final Context context, final SkinRepository markingStore, final String uuid) {
		this.context = context;
		this.markingStore = markingStore;
		this.uuid = uuid;
	}

	private String buildMarkingJson() {

		final JSONObject markingAllJson = new JSONObject();

		final JSONArray markingsJson = new JSONArray();
		final List<Annotation> markings = markingStore.listFor(uuid);

		for(final Annotation annotation : markings) {

			final JSONObject json = new JSONObject();

			try {
				json.put("format", annotation.getFormat());
				json.put("id", annotation.getMarkId());
				json.put("text", annotation.getText());
				json.put("color", annotation.getColor());
				json.put("ranges", annotation.getRanges());
				final String memo = annotation.getMemo();
				// Null and empty memos skip encoding and are sent as an empty string. Other memos
				// are URL-encoded as UTF-8, so "a b" goes out as "a+b" and the download request
				// decodes it back.
				final String encode = (EpubTextUtils.isNullOrEmpty(memo)) ? memo : URLEncoder.encode(memo, "UTF-8");
				json.put("memo", (encode != null) ? encode : "");
				json.put("createDate", annotation.toRfc3339());
				final Double progress = annotation.getProgress();
				// pr is written only when a progress value exists; otherwise the key is absent.
				if( null != progress ){
					json.put("pr", annotation.getProgress());
				}
			} catch (final JSONException e) {
				// Skip markings that could not be serialized.
				continue;
			} catch (final UnsupportedEncodingException e) {
				continue;
			}
			markingsJson.put(json);
		}
		try {
			markingAllJson.put("markingList", markingsJson);
		} catch (final JSONException e1) {
			// If putting the collected array fails, an empty markingList is written so the body
			// still has the key.
			try {
				markingAllJson.put("markingList", new JSONArray());
			} catch (final JSONException e) {
				// Intentionally ignore JSON exceptions; we are sure to have a valid key and value.
			}
		}

		return markingAllJson.toString();
	}

	@Override
	protected int getTimeout() {
		return 7000;
	}

	@Override
	protected ApiResultCode processResponse(final Response response, final Object... args) {
		// The status comes straight from response.code() rather than getResponseCode. A 400 is the
		// only status mapped to INPUT_VALIDATION_ERRORS.
		switch(response.code()) {
		case 200:
			return ApiResultCode.SUCCESS;
		case 400:
			return ApiResultCode.INPUT_VALIDATION_ERRORS;
		case 408:
			return ApiResultCode.SERVER_MAINTENANCE;
		default:
			return ApiResultCode.PRODUCT_NOT_FOUND;
		}
	}

	public ApiResultCode uploadMarkings() throws EpubException {
		final String url = String.format(ApiClient.withBaseUrl(ApiPaths.markingMemoPath), uuid);
		final Map<String, Object> params = new HashMap<String, Object>();
		params.put("_method", "PUT");
		params.put("uuid", uuid);
		params.put("markingList", buildMarkingJson());
		return post2(url, params, context);
	}
}
