/*
 * Sends HTTP requests through one shared OkHttp client and turns JSON replies into ApiResultCode
 * values. get, post2 and postBody check connectivity, build the URL with buildUrl and pass a
 * Request.Builder to execute3. execute3 adds the Accept, app-marker and saved cookie headers,
 * derives a per-call client with the subclass timeouts and runs the call synchronously. A 401
 * status goes to handleTokenExpired; any other status goes through processResponse and
 * parseStream, which calls the processJson hook only when the reply's code means success.
 * Transport failures surface as EpubException.
 */
package app.sync;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

import app.net.EpubException;
import app.net.EpubMessageException;
import jp.galnorex.kreader.android.epub.support.AppPreferences;
import jp.galnorex.kreader.android.epub.support.EpubTextUtils;
import jp.galnorex.kreader.android.epub.support.JsonUtils;
import jp.galnorex.kreader.android.epub.support.KReaderLog;
import jp.galnorex.kreader.android.epub.support.NetworkUtils;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import util001.framework.init.AppStrings;

public abstract class ApiClient {

	/**
	 * Holds one OkHttpClient created when the class loads; execute3 derives per-call clients from
	 * it with newBuilder, so they share its connection pool and dispatcher.
	 */
	static class ClientHolder {

		static ClientHolder INSTANCE = new ClientHolder();

		private OkHttpClient client = new OkHttpClient.Builder().build();

		private ClientHolder() {

		}

		static ClientHolder getInstance() {
			return INSTANCE;
		}

		OkHttpClient getClient() {
			return this.client;
		}
	}

	/**
	 * A path that already starts with AppStrings.baseUrl is returned unchanged, so calling this
	 * twice on the same path does not double the prefix.
	 */
	public static String withBaseUrl(String path) {

		StringBuilder sb = new StringBuilder();

		if (path.startsWith(AppStrings.baseUrl)) {
			return sb.append(path).toString();
		}

		sb.append(AppStrings.baseUrl);

		return sb.append(path).toString();
	}

	/**
	 * optString with a null fallback gives null when "code" is absent, and a JSON null comes back
	 * as the text "null", so both count as SUCCESS; a code that fromCode cannot map throws instead
	 * of falling back to a default.
	 */
	protected static ApiResultCode parseResultCode(JSONObject json)
			throws EpubException {

		String code = json.optString("code", null);

		if (code == null || code.equals("null")) {
			return ApiResultCode.SUCCESS;
		}

		ApiResultCode resultCode = ApiResultCode.fromCode(code);

		if (resultCode == null) {
			throw new EpubException("unexpected result code: " + code);
		}

		return resultCode;
	}

	/**
	 * Joins pairs in the map's iteration order, URL-encoding key and value as UTF-8 form data; a
	 * null or empty value becomes empty, and keys and values must be Strings or the casts fail.
	 * Example: {q="a b", p=null} gives "q=a+b&p=".
	 */
	private String encodeParams(Map params)
			throws UnsupportedEncodingException {
		Iterator iterator = params.keySet().iterator();

		String encodedParams = "";
		while (iterator.hasNext()) {
			String key = (String) iterator.next();

			// The separator is added only after something has been written, so the first pair has
			// no leading "&".
			if (!EpubTextUtils.isNullOrEmpty(encodedParams)) {
				encodedParams += "&";
			}

			String value = EpubTextUtils
					.isNullOrEmpty((String) params.get(key)) ? "" : (String) params
					.get(key);
			encodedParams += URLEncoder.encode(key, "UTF-8") + "="
					+ URLEncoder.encode(value, "UTF-8");
		}

		return encodedParams;
	}

	/**
	 * header() replaces any earlier value of the same name; the builder and params are kept so
	 * handleTokenExpired receives the same request setup.
	 */
	ApiResultCode execute3(Request.Builder builder,
			Context context, Object... params) throws EpubException {

		builder.header("Accept", "application/json,*/*");

		builder.header("X-BW-ANDROID-EPUB-APP", "true");

		// The stored user-state cookies are sent as one Cookie header on every request that has
		// them.
		if (AppPreferences.hasAccumulateUserStateCookies(context)) {
			String cookies = AppPreferences
					.getAccumulateUserStateCookies(context);
			KReaderLog.verbose(this.getClass().getSimpleName()
					+ " set-cookies");
			builder.header("Cookie", cookies);
		}

		Request request = builder.build();

		if (KReaderLog.enabled) {
			KReaderLog
					.info(this.getClass().getSimpleName() + " method="
							+ request.method() + ", url=" + request.url());
		}

		// Connect uses the raw getTimeout while read and write use getEffectiveTimeout; with
		// getTimeout 3000 that is connect 3000 ms, read and write 5000 ms.
		OkHttpClient httpClient = ClientHolder.getInstance().getClient()
				.newBuilder()
				.connectTimeout(getTimeout(), TimeUnit.MILLISECONDS)
				.readTimeout(getEffectiveTimeout(), TimeUnit.MILLISECONDS)
				.writeTimeout(getEffectiveTimeout(), TimeUnit.MILLISECONDS).build();

		// try-with-resources closes the response, so processResponse must read everything it needs
		// from the body before returning.
		try (Response response = httpClient.newCall(request)
					.execute()) {

			if (KReaderLog.enabled) {
				KReaderLog.debug(this.getClass().getSimpleName()
						+ " : request complete (" + response.code()
						+ AppStrings.suffix);
			}

			// Checked before any body parsing; the default handler returns LOGIN_FAILED without
			// reading the body.
			if (response.code() == 401) {
				return handleTokenExpired(builder, response, context, params);
			}

			ApiResultCode resultCode = processResponse(response, params);

			if (KReaderLog.enabled
					&& resultCode != null) {
				KReaderLog.debug(this.getClass().getSimpleName()
						+ " : processResponse (" + resultCode.name()
						+ AppStrings.suffix);
			}

			return resultCode;

		} catch (SocketTimeoutException e) {
			if (KReaderLog.enabled) {
				KReaderLog.error("failed to socket timeout", e);
			}
			throw new EpubException("SocketTimeout", e);
		} catch (IOException e) {
			if (KReaderLog.enabled) {
				KReaderLog.error("failed to process request", e);
			}
			throw new EpubException("failed to process request", e);
		}
	}

	/**
	 * The offline check runs before any encoding; a null params map gives a URL without a query,
	 * and objects travel on to processJson.
	 */
	public ApiResultCode get(String path, Map params,
			Context context, Object... objects) throws EpubException {

		if (!NetworkUtils.isNetworkAvailable(context)) {
			throw new EpubMessageException("device is off-line");
		}

		String requestParams = "";

		try {

			if (params != null) {
				requestParams += encodeParams(params);
			}

		} catch (UnsupportedEncodingException e) {
			throw new EpubException();
		}

		Request.Builder builder = new Request.Builder();

		builder.url(buildUrl(path, requestParams, context));

		return execute3(builder, context, objects);

	}

	/**
	 * Base timeout in milliseconds (20 seconds); subclasses override it.
	 */
	protected int getTimeout() {
		return 20000;
	}

	// In debug builds a preference can force a 408 (request timeout) status.
	protected int getResponseCode(Response response, Context context) {
		if (KReaderLog.enabled
				&& AppPreferences.isDebugTimeoutEnabled(context)) {
			return 408;
		}
		return response.code();
	}

	/**
	 * Raises any timeout under 5000 ms to 5000; the default 20000 passes through unchanged.
	 */
	protected int getEffectiveTimeout() {
		int timeout = getTimeout();
		if (timeout < 5000) {
			return 5000;
		}
		return getTimeout();
	}

	ApiResultCode handleTokenExpired(
			Request.Builder builder, Response response,
			Context context, Object... params) throws EpubException {
		if (KReaderLog.enabled){
			KReaderLog.debug("token is expired");
		}

		return ApiResultCode.LOGIN_FAILED;
	}

	/**
	 * Example: a resolved "/list" with "a=1" gives "/list?a=1", "/list?b=2" gives "/list?b=2&a=1",
	 * and "/list?" gives "/list?a=1". The resolved URL must not be empty when requestParams is
	 * non-empty, since its last character is read.
	 */
	public String buildUrl(String path, String requestParams,
			Context context) {
		StringBuilder sb = new StringBuilder();

		sb.append(UrlBuilder.resolveUrl(path, context));

		// Parameters start the query, or join one that the path already opened.
		if (requestParams.length() > 0 && sb.charAt(sb.length() - 1) != '?') {
			sb.append(sb.indexOf("?") < 0 ? '?' : '&');
		}
		sb.append(requestParams);

		return sb.toString();
	}

	/**
	 * A null map posts an empty body with no content type; otherwise entries with a null key or
	 * value are skipped and the rest are form-encoded as Strings, so an empty map still sends an
	 * empty form body.
	 */
	public ApiResultCode post2(String path, Map params,
			Context context, Object... args) throws EpubException {

		if (!NetworkUtils.isNetworkAvailable(context)) {
			throw new EpubMessageException("device is off-line");
		}

		FormBody.Builder builder = new FormBody.Builder();

		RequestBody requestBody;

		if (params == null) {

			requestBody = RequestBody.create(null, new byte[0]);

		} else {
			Iterator iterator = params.entrySet().iterator();

			while (iterator.hasNext()) {
				Map.Entry entry = (Map.Entry) iterator.next();

				if (entry == null) {
					continue;
				}

				if (entry.getKey() == null) {
					continue;
				}

				if (entry.getValue() == null) {
					continue;
				}

				builder.add((String) entry.getKey(),
						(String) entry.getValue());
			}

			requestBody = builder.build();
		}

		Request.Builder requestBuilder = new Request.Builder();

		requestBuilder.url(buildUrl(path, "", context)).post(
				requestBody);

		return execute3(requestBuilder, context, args);
	}

	/**
	 * Posts the caller's body as given, with no form encoding.
	 */
	ApiResultCode postBody(String path, RequestBody requestBody,
			Context context, Object... args) throws EpubException {

		if (!NetworkUtils.isNetworkAvailable(context)) {
			throw new EpubMessageException("device is off-line");
		}

		final Request.Builder builder = new Request.Builder();

		builder.url(buildUrl(path, "", context)).post(
				requestBody);

		return execute3(builder, context, args);
	}

	/**
	 * Called only after parseResultCode gave SUCCESS, so this default always returns SUCCESS;
	 * overrides read the payload.
	 */
	protected ApiResultCode processJson(JSONObject json,
			Object... params) throws EpubException, JSONException {

		final ApiResultCode resultCode = parseResultCode(json);
		return resultCode;
	}

	protected ApiResultCode processResponse(
			Response response, Object... params) throws EpubException {

		InputStream contentInputStream = response.body().byteStream();

		return parseStream(contentInputStream, params);
	}

	/**
	 * Non-success codes return without calling processJson; a JSONException from processJson is
	 * wrapped in EpubException.
	 */
	public ApiResultCode parseStream(InputStream contentInputStream,
			Object... params) throws EpubException {

		JSONObject json = JsonUtils.readJsonObject(contentInputStream);

		final ApiResultCode resultCode = parseResultCode(json);

		if (resultCode == ApiResultCode.SUCCESS) {
			try {
				return processJson(json, params);
			} catch (JSONException e) {
				if (KReaderLog.enabled) {
					KReaderLog.debug("JSON parse error.", e);
				}
				throw new EpubException(e);
			}
		} else {
			return resultCode;
		}
	}

	public static final MediaType JSON_MEDIA_TYPE = MediaType
			.get("application/json; charset=utf-8");

}
