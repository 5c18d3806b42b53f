/*
 * Fetches the server's current date and time from the sysdate endpoint through one shared
 * ApiClient instance, storing the parsed value in a static field that getSystemTime returns. When
 * the request does not succeed, the device clock in UTC is returned instead.
 */
package app.sync;

import android.content.Context;
import android.text.format.Time;
import android.util.TimeFormatException;

import org.json.JSONException;
import org.json.JSONObject;

import app.net.EpubException;
import jp.galnorex.kreader.android.epub.support.KReaderLog;

public class SystemTimeRequest extends ApiClient
{
	private static long nextSyncMillis;
	private static Time systemTime;
	private static SystemTimeRequest instance = new SystemTimeRequest();
	static String systemDateUrl = ApiClient.withBaseUrl("/sysdate/");


	public static Time getSystemTime(final Context context) throws EpubException
	{
		// A class-wide lock keeps concurrent callers from interleaving requests that overwrite the
		// shared systemTime and nextSyncMillis.
		synchronized(SystemTimeRequest.class)
		{
			final long lowerLimit = System.currentTimeMillis();
			// a stored time in the future is treated as never synchronized
			if (nextSyncMillis > lowerLimit)
			{
				nextSyncMillis = 0;
			}
			final long upperLimit = lowerLimit + 60 * 1000;
			if (nextSyncMillis <= upperLimit)
			{
				nextSyncMillis = lowerLimit;
				ApiResultCode result = instance.get(systemDateUrl, null, context);
				if (ApiResultCode.SUCCESS == result) {
					return systemTime;
				}
				if (KReaderLog.enabled) KReaderLog.info("failed to read current time");
				// The fallback is built fresh each time and does not replace the stored
				// systemTime.
				Time timeUtc = new Time("UTC");
				timeUtc.setToNow();
				return timeUtc;
			}
			return systemTime;
		}
	}

	@Override
	protected int getTimeout()
	{
		return 1000;
	}

	@Override
	protected int getEffectiveTimeout()
	{
		// With a timeout of 1000, the base value is bypassed and 3000 is used; the base effective
		// timeout applies only once getTimeout reaches 3000.
		if (getTimeout() >= 3000)
		{
			return super.getEffectiveTimeout();
		}
		return 3000;
	}

	@Override
	protected ApiResultCode processJson(final JSONObject json, final Object... params) throws EpubException
	{
		try
		{
			String value = json.getString("systemDate");
			systemTime = new Time();
			systemTime.parse3339(value);
		}
		catch (TimeFormatException ex)
		{
			throw new EpubException("systemDate cannot be parsed", ex);
		}
		catch (JSONException ex)
		{
			throw new EpubException("item 'systemDate' is missing", ex);
		}

		return ApiResultCode.SUCCESS;
	}
}
