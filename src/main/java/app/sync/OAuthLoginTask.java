package app.sync;

import android.content.Context;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import app.auth.token.AccessToken;
import app.auth.token.TokenStore;
import okhttp3.Request;
import okhttp3.Response;
import app.net.EpubException;

/**
 * OAuth ログイン処理を表します。
 */
public class OAuthLoginTask extends AuthenticatedApiRequest
{

	/**
	 * One shared instance serves every login, and the token store is replaced on each call.
	 */
	private static OAuthLoginTask instance = new OAuthLoginTask();

	// Put on the base URL at each login, so that a base URL set after this class loads is used.
	private static String tokenPath = "/oauth/access_token";

	private static TokenStore tokenStore;

	/**
	 * OAuth のログイン処理を実行します。
	 * 
	 * @param context
	 *            コンテキスト
	 * @param authProp
	 *            各ログイン処理で取得した各種認証プロパティ
	 * @param options
	 *            オプション
	 * @return API 実行結果
	 * @throws EpubException
	 */
    public static ApiResultCode login(final Context context, final Map authProp, final Object... options) throws EpubException {
		// This must be set before the request, because processJson saves the new token through it.
		tokenStore = new TokenStore(context);
		return instance.requestLogin(context, authProp, options);
	}

    private ApiResultCode requestLogin(final Context context, final Map authProp, final Object... options) throws EpubException {
		return post2(UrlBuilder.getFullUrl(ApiClient.withBaseUrl(tokenPath), context), authProp, context, options);
	}

	@Override
	protected int getTimeout()
	{
		return 70 * 1000;
	}

	@Override
	protected ApiResultCode handleTokenExpired(
			Request.Builder request, Response response, Context context, Object... options)
	{
		// An expired-token response during login itself is reported as LOGIN_FAILED.
		return ApiResultCode.LOGIN_FAILED;
	}

	@Override
	protected ApiResultCode processJson(JSONObject json, Object... options)
			throws EpubException, JSONException
	{
		ApiResultCode result = ApiClient.parseResultCode(json);
		// Token fields are read only on success. A missing key throws JSONException before
		// anything is stored.
		if (!result.equals(ApiResultCode.SUCCESS))
		{
			return result;
		}

		AccessToken newToken = new AccessToken();
		newToken.setAccessToken(json.getString("access_token"));
		newToken.setExpiresIn(json.getLong("expires_in"));
		newToken.setRefreshToken(json.getString("refresh_token"));

		// 取得したトークンを保存
		tokenStore.setToken(newToken);

		return result;
	}

}
