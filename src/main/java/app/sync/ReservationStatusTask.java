/*
 * Asks the server whether this device is registered as the reservation terminal and publishes the
 * answer through the static resultMap. fetchStatus builds the check URL from the encrypted,
 * URL-encoded layout mode and the device uuid, then issues a GET. processResponse hands only a 200
 * to the parent class and otherwise writes UNEXPECTED_ERROR to the map. processJson stores the
 * result code, registration flag and terminal device as strings.
 */
package app.sync;

import android.content.Context;

import java.io.IOException;
import java.net.URLEncoder;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.util.HashMap;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.json.JSONException;
import org.json.JSONObject;

import app.dialog.LayoutModes;
import okhttp3.Response;
import app.net.EpubException;
import jp.galnorex.kreader.android.epub.auth.AppInitializer;
import jp.galnorex.kreader.android.epub.support.EncryptionUtil;
import jp.galnorex.kreader.android.epub.support.EpubTextUtils;

public class ReservationStatusTask extends ApiClient
{
	private Context context;

	// 取得結果（key：resultCode、isRegistered、terminalDevice）
	public static HashMap resultMap;

	 /**
	  * Each construction replaces the shared static map, discarding results from any earlier
	  * instance.
	  */
	 ReservationStatusTask(Context context)
	{
		this.context = context;
		resultMap = new HashMap();
	}

	@Override
	protected int getTimeout()
	{
		return 1000 * 3;
	}

	@Override
	protected int getEffectiveTimeout()
	{
		// With the 3-second timeout above, the test is 3000 > 3000, which is false, so 3000 is
		// returned; only a larger getTimeout would defer to the parent.
		return getTimeout() > 1000 * 3 ? super.getEffectiveTimeout() : 1000 * 3;
	}

	@Override
	protected ApiResultCode processJson(JSONObject json, Object... options)
			throws JSONException
	{
		resultMap.put("resultCode", ApiResultCode.SUCCESS.toString());

		// getString throws JSONException if either key is missing.
		resultMap.put("isRegistered", json.getString("isReservationTerminal"));
		resultMap.put("terminalDevice", json.getString("terminalDevice"));

		return ApiResultCode.SUCCESS;
	}

	@Override
	protected ApiResultCode processResponse(Response response, Object... options)
			throws EpubException
	{
		ApiResultCode result = ApiResultCode.UNEXPECTED_ERROR;
		int responseCode = response.code();
		switch (responseCode)
		{
		case 200:
			result = super.processResponse(response, options);
			break;

		default:
			resultMap.put("resultCode", ApiResultCode.UNEXPECTED_ERROR.toString());
			return result;
		}

		return result;

	}

	ApiResultCode fetchStatus() throws EpubException
	{

		String checkUrl = UrlBuilder.getCheckUrl(context);
		int intLayoutMode = LayoutModes.getLayoutMode(context);
		String encrSkinMode = "";
		// A negative layout mode fails at once, without a request.
		if (intLayoutMode >= 0)
		{
			try
			{

				encrSkinMode = URLEncoder.encode(EncryptionUtil.encrypt(String.valueOf(intLayoutMode)), "utf-8");

			} catch (IOException | BadPaddingException | IllegalBlockSizeException
					| InvalidAlgorithmParameterException | NoSuchPaddingException
					| InvalidKeyException e)
			{
				e.printStackTrace();
			}
		} else
		{
			return ApiResultCode.UNEXPECTED_ERROR;
		}

		// Reached with an empty value when encryption failed, since the catch only prints the
		// stack trace.
		if (EpubTextUtils.isNullOrEmpty(encrSkinMode))
		{
			return ApiResultCode.UNEXPECTED_ERROR;
		}

		checkUrl += "?cmid=" + encrSkinMode + "&uuid=" + AppInitializer.getDeviceUuid(context);
		return super.get(checkUrl, null, context);
	}

}
