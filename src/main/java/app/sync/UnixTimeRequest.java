/*
 * Reads the server's Unix time from a sysdate endpoint through one shared instance. Unlike the
 * date request, it has no fallback and throws when the request does not succeed.
 */
package app.sync;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import app.net.EpubException;
import jp.galnorex.kreader.android.epub.support.JsonUtils;
import jp.galnorex.kreader.android.epub.support.KReaderLog;

public class UnixTimeRequest extends ApiClient
{
	private static long unixTime;
	private static UnixTimeRequest instance = new UnixTimeRequest();
	private static String unixTimeUrl = ApiClient.withBaseUrl("/sysdate/unixtime/");


	static long fetchUnixTime(final Context context) throws EpubException
	{
		// The value is reset before every request because processJson passes the current value as
		// optLong's default, so a successful response that lacks systemDate returns -1.
		unixTime = -1;
		ApiResultCode result = instance.get(unixTimeUrl, null, context);
		if (ApiResultCode.SUCCESS == result) {
			return unixTime;
		} else {
			if (KReaderLog.enabled) KReaderLog.info("failed to read current time");
			throw new EpubException("failed to read current time");
		}
	}

	@Override
	protected int getTimeout()
	{
		return 1000;
	}

	@Override
	protected ApiResultCode processJson(final JSONObject json, final Object... params) throws EpubException
	{
		try
		{
			unixTime = JsonUtils.optLong("systemDate", unixTime, json);
			if (KReaderLog.enabled) KReaderLog.debug(String.format("%s processJSONOnSuccess  unixtime=%s", this.getClass().getSimpleName(), unixTime));
		}
		catch (final JSONException ex)
		{
			throw new EpubException("item 'systemDate' is missing", ex);
		}

		return ApiResultCode.SUCCESS;
	}
}
