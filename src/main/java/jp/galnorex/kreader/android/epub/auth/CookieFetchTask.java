/*
 * Sends a GET to the session URL on a background thread and keeps the Set-Cookie header values
 * that match LoginActivity.cookieDomainPattern. onPostExecute then hands the joined string to the
 * callback. fetchCookies produces the value and deliverCookies passes it on unchanged, so the
 * callback receives an empty string when no Set-Cookie header came back. It receives null when the
 * request failed with an IOException.
 */
package jp.galnorex.kreader.android.epub.auth;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

import jp.galnorex.kreader.android.epub.support.AsyncTaskWrapper;
import jp.galnorex.kreader.android.epub.support.KReaderLog;

public class CookieFetchTask extends AsyncTaskWrapper {
	private String storeSessionPath;
	private CookieCallback callback;
	
	public interface CookieCallback {
		void onCookiesReceived(String cookies);
	}
	
	public CookieFetchTask(String storeSessionPath, CookieCallback callback) {
		this.storeSessionPath = storeSessionPath;
		this.callback = callback;
	}
	
	@Override
	protected Object doInBackground(Object[] params) {
		return fetchCookies((Void[]) params);
	}
	
	protected String fetchCookies(Void... params) {
		KReaderLog.warn("AsyncStoreSession mStoreSessionPath : " + storeSessionPath);
		HttpURLConnection cookieClient = null;
		try{
			//セッション生成
			URL storeSessionUrl = new URL(storeSessionPath);
			cookieClient = (HttpURLConnection)storeSessionUrl.openConnection();
			cookieClient.setRequestMethod("GET");
			// Redirects are not followed, so the Set-Cookie headers read here are those of this
			// first response, not those of a redirect target.
			cookieClient.setInstanceFollowRedirects(false);
			cookieClient.connect();
			
			Map<String, List<String>> headerFields = cookieClient.getHeaderFields();
			KReaderLog.warn("AsyncStoreSession headerFields : " + headerFields.keySet());
			List<String> storeCookies = headerFields.get("Set-Cookie");
			String cookies = "";
			if(storeCookies == null) {
				return cookies;
			}
			KReaderLog.warn("AsyncStoreSession storeCookies : " + storeCookies.size());
			for (String storeCookie : storeCookies) {
				Matcher m = LoginActivity.cookieDomainPattern.matcher(storeCookie);
				if (m.matches()) {
					// The whole header value must match the pattern. Each match is prefixed with a
					// semicolon, so the matches a=1 and b=2 give ";a=1;b=2", with a leading
					// separator. Non-matching values are dropped.
					cookies = cookies + ";" + storeCookie;
				}
			}
			
			return cookies;
		} catch (IOException e) {
			return null;
		} finally {
			if(cookieClient != null){
				cookieClient.disconnect();
			}
		}
	}
	
	@Override
	protected void onPostExecute(Object cookies) {
		deliverCookies((String) cookies);
	}
	
	protected void deliverCookies(String cookies) {
		callback.onCookiesReceived(cookies);
	}
}
