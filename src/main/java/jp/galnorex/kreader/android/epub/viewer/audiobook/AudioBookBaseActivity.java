/*
 * Hosts an audiobook web page in a WebView for subclasses that supply the view and its
 * WebViewClient. onCreate builds a non-cancelable wait dialog and then calls initWebView, which
 * expects the subclass to have assigned webView (and, for the player, playHtmlPath) before it
 * runs. initWebView then sets up cookies, settings, the user agent and JavaScript dialogs.
 * syncSessionAndLoad compares the store's JSESSIONID cookie with the stored one. When that session
 * changed for a linked member, it fetches fresh cookies from the login URL before loading;
 * otherwise it hands the URL back to the caller. Each load started here carries the headers from
 * buildRequestHeaders.
 */
package jp.galnorex.kreader.android.epub.viewer.audiobook;

import jp.galnorex.kreader.android.epub.R;
import app.db.BookshelfStore2;
import app.dialog.WaitDialog;
import app.dialog.WebViewManager;
import app.sync.UrlBuilder;
import app.auth.token.TokenStore;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.adjust.sdk.webbridge.AdjustBridge;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import jp.galnorex.kreader.android.epub.auth.CookieFetchTask;
import jp.galnorex.kreader.android.epub.bookshelf.BookshelfViewPagerActivity;
import jp.galnorex.kreader.android.epub.store.WebBrowserStoreActivity;
import jp.galnorex.kreader.android.epub.support.AppPreferences;
import jp.galnorex.kreader.android.epub.support.CookieHelper;
import jp.galnorex.kreader.android.epub.support.EpubTextUtils;
import jp.galnorex.kreader.android.epub.support.KReaderLog;
import jp.galnorex.kreader.android.epub.support.LocaleUtils;
import jp.galnorex.kreader.android.epub.support.LoginState;
import jp.galnorex.kreader.android.epub.support.ThemeUtils;
import jp.galnorex.kreader.android.epub.widget.CustomDrawerLayout;
import jp.galnorex.kreader.android.epub.widget.DrawerMenuView;
import jp.galnorex.kreader.android.epub.widget.FooterView;
import jp.galnorex.kreader.android.epub.widget.KreaderBaseActivity;

import util001.framework.init.AppStrings;

public abstract class AudioBookBaseActivity extends KreaderBaseActivity implements DrawerMenuView.DrawerMenuListener, SwipeRefreshLayout.OnRefreshListener {
	boolean reloadPending = false;
	CustomDrawerLayout drawerLayout;
	/**
	 * Must be assigned by the subclass before initWebView runs; onDestroy sets it to null after
	 * destroying it, and the cookie fetch callback checks for that null.
	 */
	WebView webView;
	FooterView footerView;
	WebSettings webSettings;
	WaitDialog loadingDialog;
	CookieManager cookieManager;
	/**
	 * Path of the local player page; the player subclass fills it in its initWebView before
	 * calling super and reads it to build the content URI it loads.
	 */
	String playHtmlPath;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		loadingDialog = new WaitDialog(this);
		loadingDialog.setCancelable(false);
		// Dispatches to the subclass override of initWebView, so the layout and webView already
		// exist once super.onCreate returns to a subclass.
		initWebView();
	}
    
	@Override
	protected void onDestroy() {
		drawerLayout = null;
		webView.destroy();
		// Cleared so a cookie fetch that completes after destruction finds null and loads nothing.
		webView = null;
		footerView = null;
		AdjustBridge.unregister();
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		closeDrawer();
		webView.onPause();
		// Resets the bookshelf's static recoverPending flag each time this screen leaves the
		// foreground.
		BookshelfViewPagerActivity.recoverPending = false;
		super.onPause();
	}
    
	@Override
	protected void onRestoreInstanceState(Bundle inState) {
		super.onRestoreInstanceState(inState);
		webView.restoreState(inState);
	}
    
	@Override
	protected void onResume() {
		super.onResume();
		refreshDrawerContents();
		webView.onResume();
	}
    
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		webView.saveState(outState);
		super.onSaveInstanceState(outState);
		outState.clear();
	}
    
	@Override
	protected void onStart() {
		super.onStart();
		if (LocaleUtils.isJapanese()) {
			// Goes through any subclass finish() override, so the player still computes its result
			// code when it is closed here.
			this.finish();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
	}
    
	@Override
	protected BookshelfStore2 createMenuModel() {
		return null;
	}

	@Override
	protected void onDataReady() {}

	@Override
	protected void onStartupComplete() {}

	/**
	 * Builds an empty-bodied 200 text/plain reply with permissive CORS headers, returned to the
	 * WebView as a response. The Date is formatted in GMT with Locale.US so weekday and month
	 * names stay English on any device locale, and the literal " GMT" is appended because the
	 * pattern has no zone field. Access-Control-Max-Age of 600 lets the browser cache a preflight
	 * result for ten minutes.
	 */
	WebResourceResponse createCorsResponse() {
		final Date nowDateJST = new Date();
		final SimpleDateFormat gmtFormatJST =
			new SimpleDateFormat("E, dd MMM yyyy HH:mm:ss", Locale.US);
		gmtFormatJST.setTimeZone(TimeZone.getTimeZone("GMT"));
		final String gmtDateJST = gmtFormatJST.format(nowDateJST);
	
		final Map<String, String> cordsHeader = new HashMap<String, String>() {{
			put("Connection", "close");
			put("Content-Type", "text/plain");
			put("Date", gmtDateJST + " GMT");
			put("Access-Control-Allow-Origin", "*");
			put("Access-Control-Allow-Methods", "GET, POST, DELETE, PUT, OPTIONS");
			put("Access-Control-Max-Age", "600");
			put("Access-Control-Allow-Credentials", "true");
			put("Access-Control-Allow-Headers", "accept, authorization, Content-Type");
			put("Via", "1.1 vegur");
		}};

		// A null stream gives the reply no body.
		return new WebResourceResponse(
			"text/plain", "UTF-8", 200, "OK", cordsHeader, null);
	}

	/**
	 * 連携の有無をチェックして新しく webView.loadUrl(URL, AddionalHttpHeaders)を実行
	 */
	protected String syncSessionAndLoad(String url, final LoadCallback callback) {
		// Return contract: a non-null URL means nothing was loaded and the caller decides what to
		// do with it, while null means a cookie fetch was started and its callback loads targetUrl
		// itself. The fetch starts only when a token exists, the session check reports a changed
		// JSESSIONID, and a bwmember or bweternity cookie is present for the store base URL.
		final String targetUrl = url;
		CookieHelper.syncCookies(this);
		TokenStore tokenStore = new TokenStore(this);
		boolean link = tokenStore.hasToken();
		if (link == false) {
			return targetUrl;
		}
		// checkSessionCookie also stores the current JSESSIONID when it differs, so a repeated
		// call in the same session returns true and skips the fetch.
		boolean result = checkSessionCookie();
		if (result == true) {
			return targetUrl;
		} else {
			HashMap<String, String> cookies = CookieHelper.parseCookies(getString(R.string.store_base_url) + AppStrings.pathSeparator);
			if (cookies.containsKey("bwmember") == false && cookies.containsKey("bweternity") == false) {
				return targetUrl;
			}
		}
		KReaderLog.warn("Portal.storeSessionUrl : " + UrlBuilder.getLoginUrl(this));
		new CookieFetchTask(
			UrlBuilder.getLoginUrl(this),
			new CookieFetchTask.CookieCallback() {
				@Override
				public void onCookiesReceived(String cookiesValue) {
					// The activity may have been destroyed while the fetch ran.
					if (webView == null) {
						return;
					}
					// With no cookies returned, the page is still loaded, just without touching
					// the cookie store.
					if (EpubTextUtils.isNullOrEmpty(cookiesValue)) {
						webView.loadUrl(targetUrl, buildRequestHeaders());
						return;
					}
					CookieSyncManager.createInstance(AudioBookBaseActivity.this);
					HashMap<String, String> cookies = new HashMap<String, String>();
					// Parses a Cookie-header style string: pairs are split on ';' and each pair on
					// its first '=' only, so "a=b=c" gives name a and value "b=c". Pieces without
					// '=' are dropped, as are names CookieHelper marks as ignored.
					String[] lines = cookiesValue.split(";");
					for (int i = 0, cnt = lines.length; i < cnt; i++) {
						String[] line = lines[i].trim().split("=", 2);
						if (line.length == 2 && CookieHelper.isIgnoredCookie(line[0]) == false) {
							cookies.put(line[0], line[1]);
						}
					}
					// Forces JSESSIONID to the stored value, which checkSessionCookie just set to
					// the cookie seen before the fetch, overriding any JSESSIONID in the fetched
					// string.
					cookies.put("JSESSIONID", AppPreferences.getInternalStoreSessionCookie(AudioBookBaseActivity.this) );
					CookieHelper.setCookies(cookies, cookieManager, AudioBookBaseActivity.this);
					KReaderLog.warn("cookieManager setCookie = " + cookieManager.getCookie(getString(R.string.store_base_url) + AppStrings.pathSeparator));
					// A callback learns the URL before the load starts; both branches load with
					// the app headers.
					if (callback == null) {
						webView.loadUrl(targetUrl, buildRequestHeaders());
					} else {
						callback.onUrlLoaded(targetUrl);
						webView.loadUrl(targetUrl, buildRequestHeaders());
					}
				}
			}
		).executeOnThreadPool(new Void[0]);
		// null tells the caller the load is now owned by the fetch callback.
		return null;
	}
    
	/**
	 * Returns true when the store base URL has no JSESSIONID cookie or it equals the stored value,
	 * and returns false after storing the new value when they differ. Example: stored A and cookie
	 * B saves B and returns false; the next call with cookie B returns true; with no cookie the
	 * stored value is left unchanged.
	 */
	private boolean checkSessionCookie() {
		HashMap<String, String> cookies = CookieHelper.parseCookies(getString(R.string.store_base_url) + AppStrings.pathSeparator);
		String currentSessionCookie = null;
		if (cookies.containsKey("JSESSIONID")) {
			currentSessionCookie = cookies.get("JSESSIONID");
			KReaderLog.warn("now JSESSIONID : " + currentSessionCookie);
		}
		String storedSessionCookie = AppPreferences.getInternalStoreSessionCookie(this);
		KReaderLog.warn("saved JSESSIONID : " + storedSessionCookie);
		if (currentSessionCookie == null) {
			return true;
		}
		if (storedSessionCookie == null || !storedSessionCookie.equals(currentSessionCookie)) {
			AppPreferences.setInternalStoreSessionCookie(this, currentSessionCookie);
			return false;
		} else {
			return true;
		}
	}
	
    /**
     * Both version headers carry the same version name; X-BW-LOGIN-STATE is loginStateBwAll only
     * when LoginState.isBwLoginAll is true, otherwise loginStateDefault.
     */
    protected Map buildRequestHeaders() {
        final Map headers = new HashMap();
        headers.put("X-BW-APP-VERSION", ThemeUtils.getVersionName(this));
        headers.put("X-BW-APP-EPUB-VERSION", ThemeUtils.getVersionName(this));
		if (LoginState.isBwLoginAll(this) == true) {
			headers.put("X-BW-LOGIN-STATE", AppStrings.loginStateBwAll);
		} else {
			headers.put("X-BW-LOGIN-STATE", AppStrings.loginStateDefault);
		}
        return headers;
    }
    
	/**
	 * Called with the target URL after fetched cookies are stored and just before that URL loads;
	 * not called when the fetch returns no cookies.
	 */
	interface LoadCallback {
		public void onUrlLoaded(String url);
	}

	/**
	 * Supplied by each subclass and installed on the WebView by initWebView.
	 */
	protected abstract WebViewClient createWebViewClient();
	
	/**
	 * Configures the already-assigned webView, so it fails at its first use if webView is still
	 * null. Cookies, including third-party ones for this view, are accepted and flushed before any
	 * page loads.
	 */
	@SuppressLint("SetJavaScriptEnabled")
	protected void initWebView() {
		cookieManager = CookieManager.getInstance();
		cookieManager.setAcceptCookie(true);
		cookieManager.setAcceptThirdPartyCookies(webView, true);
		cookieManager.flush();
		webView.removeAllViews();
		WebViewClient webViewClient = createWebViewClient();
		webView.setWebViewClient(webViewClient);
		webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setDomStorageEnabled(true);
		webSettings.setAllowFileAccess(true);
		// Compatibility mode lets some insecure subresources load inside secure pages.
		webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);

		webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
       	WebBrowserStoreActivity.applyAlgorithmicDarkening(webSettings);
		// The app suffix is appended to the WebView's default agent, so the default string stays
		// at the front.
		final String baseUA = webSettings.getUserAgentString();
        WebViewManager manager = WebViewManager.getInstance();
        final String activityUA = manager.buildUserAgentSuffix(this);
        webSettings.setUserAgentString(baseUA + activityUA);
		// Both handlers return true, telling the WebView the app shows the dialog; the page's
		// script waits until result is confirmed or cancelled. The dialogs are non-cancelable, so
		// only a button press resolves the result.
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
				new AlertDialog.Builder(AudioBookBaseActivity.this)
					.setMessage(message)
					.setCancelable(false)
					.setPositiveButton(
						R.string.confirm_ok,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// For an alert, cancel just dismisses it; the script's alert call
								// returns nothing either way.
								result.cancel();
							}
						})
					.create()
					.show();
				return true;
			}
			@Override
			public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
				new AlertDialog.Builder(AudioBookBaseActivity.this)
					.setMessage(message)
					.setCancelable(false)
					.setPositiveButton(R.string.confirm_ok,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// OK makes the page's confirm() return true; Cancel below makes it
								// return false.
								result.confirm();
							}
						})
					.setNegativeButton(R.string.cancel,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								result.cancel();
							}
						})
					.create()
					.show();
				return true;
			}
		});
		getWindow().setFlags(
			WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
			WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
		webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
    } 
	
	/**
	 * Swipe-to-refresh reloads whatever page is current; final, so subclasses cannot change this.
	 */
	@Override
	public final void onRefresh() {
		webView.reload();
    }
	
}
