/*
 * Shows store web pages in the base activity's WebView, keeps the WebView cookies and the stored
 * tokens in step, and turns store links into native screens. Loading starts in onCreate and
 * onNewIntent, and every URL first passes through prepareStoreUrl. That method may fetch a login
 * session on a thread pool and load the page itself, in which case it returns null. In TH builds,
 * loadUrlWithLogin also runs a background sync and writes the access token, refresh token and
 * expiry into cookies; tokenRequested and loginPending coordinate this with onResume and onPause.
 * StoreWebViewClient checks each tapped URL against patterns in a fixed order, then starts another
 * screen, launches a payment screen whose answer returns in onActivityResult, or reloads the URL
 * with a userTheme parameter.
 */
package jp.galnorex.kreader.android.epub.store;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.android.gms.auth.api.signin.GoogleSignInOptions;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import auth.AuthApis;
import jp.galnorex.externalcomponents.TrialBookExploreActivity;
import jp.galnorex.kreader.android.epub.R;
import jp.galnorex.kreader.android.epub.auth.AppInitializer;
import jp.galnorex.kreader.android.epub.auth.CookieFetchTask;
import jp.galnorex.kreader.android.epub.auth.LoginActivity;
import jp.galnorex.kreader.android.epub.books.mybook.MyBookListActivity;
import jp.galnorex.kreader.android.epub.bookshelf.BookshelfListActivity;
import jp.galnorex.kreader.android.epub.bookshelf.BookshelfViewPagerActivity;
import jp.galnorex.kreader.android.epub.store.payment.GooglePlayCoinPaymentActivity;
import jp.galnorex.kreader.android.epub.store.payment.GooglePlaySubscPaymentActivity;
import jp.galnorex.kreader.android.epub.support.AppPreferences;
import jp.galnorex.kreader.android.epub.support.BuildVariant;
import jp.galnorex.kreader.android.epub.support.CookieHelper;
import jp.galnorex.kreader.android.epub.support.DeviceTokenRegistrar;
import jp.galnorex.kreader.android.epub.support.DownloadActionReceiver;
import jp.galnorex.kreader.android.epub.support.EpubTextUtils;
import jp.galnorex.kreader.android.epub.support.KReaderLog;
import jp.galnorex.kreader.android.epub.support.LocaleUtils;
import jp.galnorex.kreader.android.epub.support.LoginDialogUtil;
import jp.galnorex.kreader.android.epub.support.LoginState;
import jp.galnorex.kreader.android.epub.support.NetworkUtils;
import jp.galnorex.kreader.android.epub.support.PendingUriStore;
import jp.galnorex.kreader.android.epub.support.ThemeUtils;
import jp.galnorex.kreader.android.epub.viewer.audiobook.AudioBookListViewActivity;
import com.google.android.gms.common.api.GoogleApiClient;
import app.subscription.CourseStatusManager;
import app.subscription.SubscriptionUtil;
import app.sync.ApiResultCode;
import app.sync.BackgroundSyncTask;
import app.sync.UrlBuilder;
import app.auth.token.AccessToken;
import app.auth.token.TokenStore;
import web.BaseWebViewClient;

import util001.framework.init.CA;

/**
 * ストアアプリのURLを表示するアクティビティ
 */
public class InnerStoreActivity extends BaseStoreActivity {

    /**
     * Static, so it can be set with no instance at hand through setReloadPending. The next
     * onResume of any instance clears the WebView cache, reloads, and resets it to false.
     */
    static boolean reloadPending = false;

    /**
     * Set in onCreate. onNewIntent compares the incoming URL with it and skips the reload when a
     * normal-kind intent asks for this page again.
     */
    private String homeUrl;
    /**
     * Set in onCreate. onNewIntent compares the incoming URL with it when the current page is a
     * subscription page.
     */
    private String myPageUrl;
    /**
     * Registered in onCreate and unregistered in onDestroy. A store-finish broadcast closes this
     * activity through it.
     */
    private BroadcastReceiver finishReceiver;
    /**
     * Kept only so that onDestroy can disconnect its GoogleApiClient. It stays null until
     * createWebViewClient runs.
     */
    private StoreWebViewClient storeWebViewClient;
    private static final Pattern SUBSCRIPTION_PATTERN =
            Pattern.compile(".+subscription.+");

    /**
     * Set by isDebounced and cleared by a Handler 3000 ms later. While it is true, the viewer,
     * sample, uuid and subscription links are swallowed.
     */
    boolean navigationBusy = false;
    /**
     * Set when the coin payment screen is started and cleared in onActivityResult for request code
     * 20 with non-null data. While it is true, further coin purchase links are ignored.
     */
    boolean paymentInProgress = false;
    /**
     * Flips in loadUrlWithLogin. When it is true, the next call consumes it, loads the URL
     * directly with no token work, and sets it back to false.
     */
    boolean loginPending = false;
    /**
     * Taken in onCreate before any load. The cookie-fetch callback and the token-sync callback
     * both write cookies through it.
     */
    CookieManager cookieManager;
    /**
     * トークン取得処理中ならtrue.
     */
    boolean tokenRequested = false;

    /**
     * True from onResume until onPause of this activity. Being static, it reflects the last
     * instance that changed it.
     */
    public static boolean resumed = false;

    /**
     * Reads the current JSESSIONID cookie under base_url + PATH_PREFIX and compares it with the
     * value saved in AppPreferences. It returns true when no current cookie exists or when the
     * current one equals the saved one. Otherwise it saves the current value and returns false.
     * Example: saved "A" and current "B" saves B and returns false; a later call that still sees B
     * returns true. prepareStoreUrl loads the URL directly when this is true.
     */
    private boolean isSessionStale() {

        HashMap<String,String> cookieMap = CookieHelper.getCookies(getString(
                R.string.base_url) + CA.PATH_PREFIX);

        String nowCookie = null;

        if (cookieMap.containsKey("JSESSIONID")) {
            nowCookie = cookieMap.get("JSESSIONID");
            KReaderLog.warn("now JSESSIONID : ****");
        }

        String oldCookie = AppPreferences
                .getInternalStoreSessionCookie(this);
        KReaderLog.warn("saved JSESSIONID : ****");

        // With no current session cookie the saved value is left untouched, and the caller loads
        // the URL as is.
        if (nowCookie == null) {
            return true;
        }


        // A null saved value falls through to the save below, so the first session id seen is
        // recorded and reported as new.
        if (oldCookie != null) {
            if (oldCookie.equals(nowCookie)) {
                return true;
            }
        }
        AppPreferences
                .setInternalStoreSessionCookie(this, nowCookie);

        return false;
    }

    /**
     * ストアURLを読み込む前にCookieとトークンを準備します
     *
     * @param url URL文字列
     * @return そのまま読み込むURL文字列。セッション取得を非同期で行う場合はnull
     */
    private String prepareStoreUrl(String url) {
        // The store is read for a token, and in TH builds token values are copied into it from
        // cookies.
        TokenStore tokenStore = new TokenStore(this);

        // THビルドでトークン取得処理中でなければCookieのトークンを反映する
        if (BuildVariant.isThBuild()) {
            // applyTokensFromCookies checks tokenRequested again itself, so this outer check and
            // the inner one agree.
            if (!tokenRequested) {
                applyTokensFromCookies(tokenStore);
            }
        }

        // Cookies are synced before the token and session checks below read them.
        CookieHelper.syncCookies(this);

        // Without a stored token no session fetch is made, and the URL goes back for a direct
        // load.
        if (!tokenStore.hasToken()) {
            return url;
        }

        // As isSessionStale reports, a missing or unchanged JSESSIONID means a direct load. Only a
        // session id that was just recorded as new leads on to the member-cookie check.
        if (isSessionStale()) {
            return url;
        }

        HashMap<String, String> map = CookieHelper.getCookies(getString(R
                .string.base_url) + CA.PATH_PREFIX);
        // A bwmember or bweternity cookie starts an asynchronous fetch of the login URL's cookies.
        // The return value of null tells the caller not to load anything, because the callback
        // below loads the page.
        if (map.containsKey("bwmember") || map.containsKey
                ("bweternity")) {

            KReaderLog.warn("Portal.storeSessionUrl : " + UrlBuilder
                    .getLoginUrl(InnerStoreActivity.this));

            // A final copy is made so that the anonymous callback can load the requested URL
            // later.
            final String targetUrl = url;

            new CookieFetchTask(UrlBuilder.getLoginUrl
                    (InnerStoreActivity
                            .this),
                    new CookieFetchTask.CookieCallback() {
                        @Override
                        public void onCookiesReceived(String cookies) {


                            // An empty or null cookie string loads the page without touching the
                            // cookie jar.
                            if(EpubTextUtils.isNullOrEmpty(cookies)) {

                                webView.loadUrl(targetUrl, buildRequestHeaders());

                            } else {

                                // CookieSyncManager is created before CookieHelper.setCookies
                                // writes into the jar.
                                CookieSyncManager.createInstance
                                        (InnerStoreActivity
                                                .this);

                                HashMap<String, String> cookieMap = new
                                        HashMap<String, String>();
                                // Parses "a=1; b=x=y; flag" into {a: "1", b: "x=y"}. Each piece is
                                // trimmed and split at its first "=" only, so "=" inside a value
                                // survives. Pieces with no "=" are dropped, and names that
                                // CookieHelper.isIgnoredCookie flags are skipped.
                                String[] source = cookies.split(";");
                                for (int i = 0, len = source.length; i
                                        < len; i++) {
                                    String[] tmp = source[i].trim().split
                                            ("=", 2);
                                    if (2 == tmp.length) {
                                        if (CookieHelper.isIgnoredCookie(tmp[0])) {
                                            continue;
                                        }
                                        cookieMap.put(tmp[0], tmp[1]);
                                    }
                                }

                                // Any fetched JSESSIONID is replaced by the value saved in
                                // AppPreferences, which isSessionStale has just recorded as the
                                // current session.
                                cookieMap.put("JSESSIONID",
                                        AppPreferences
                                                .getInternalStoreSessionCookie
                                                        (InnerStoreActivity
                                                                .this));

                                CookieHelper.setCookies
                                        (cookieMap, cookieManager,
                                                InnerStoreActivity.this);

                                KReaderLog.warn("cookieManager setCookie done");

                                // The page is loaded only after setCookies, so the request carries
                                // the merged cookies.
                                webView.loadUrl(targetUrl,
                                        buildRequestHeaders());
                            }

                        }
                    }).executeOnThreadPool(new Void[0]);

            // Null means the load is handled by the fetch callback.
            return null;
        } else {
            return url;
        }

    }

    /**
     * Copies the thbw_access_token and thbw_refresh_token cookies into TokenStore, the reverse of
     * what loadUrlWithLogin writes. It acts only when a token already exists, the build is TH, and
     * no token fetch is running. Each value is copied independently, and a missing or empty cookie
     * leaves the stored value as it was.
     */
    private void applyTokensFromCookies(TokenStore tokenStore) {
        if (!tokenStore.hasToken()) return;
        if (!BuildVariant.isThBuild()) return;
        if (tokenRequested) return;

        HashMap<String, String> cookieMap = CookieHelper.getCookies(getString(
                R.string.base_url) + CA.PATH_PREFIX);
        if (cookieMap.containsKey("thbw_access_token")) {
            if (!EpubTextUtils.isNullOrEmpty(cookieMap.get("thbw_access_token"))) {
                KReaderLog.warn("################# setAccessToken : ****");
                tokenStore.setAccessToken(cookieMap.get("thbw_access_token"));
            }
        }
        if (cookieMap.containsKey("thbw_refresh_token")) {
            if (!EpubTextUtils.isNullOrEmpty(cookieMap.get("thbw_refresh_token"))) {
                KReaderLog.warn("################# setAccessToken : ****");
                tokenStore.setRefreshToken(cookieMap.get("thbw_refresh_token"));
            }
        }
    }

    /**
     * Lets one call through in any 3-second window. The first call sets navigationBusy and returns
     * false. Calls made while the flag is set return true. The Handler is bound to the calling
     * thread's looper and clears the flag 3000 ms after the accepted call. Example: taps at 0 s
     * and 3.5 s go through, and a tap at 1 s is ignored. Ignored taps do not extend the window.
     */
    private boolean isDebounced() {
        if (navigationBusy) {
            return true;
        }
        navigationBusy = true;
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                navigationBusy = false;
            }

        }, 3000);
        return false;
    }

    /**
     * Runs when a link to the message page is followed. It hides the store loading label and
     * clears the stored message count.
     */
    private void hideLoadingViews() {
        TextView loading = (TextView) findViewById(R.id
                .txv_store_loading);
        TextView loading_text = (TextView) findViewById(R.id.loading_text);

        loading.setVisibility(View.GONE);

        // The layout may have no loading_text view, so it is null-checked before being hidden.
        if (null != loading_text) {
            loading_text.setVisibility(View.GONE);
        }
        AppPreferences.clearMessageCount(this);
    }

    public static void setReloadPending(boolean reloadPending) {
        InnerStoreActivity.reloadPending = reloadPending;
    }

    /**
     * Has three paths. If loginPending is set, both flags are reset and the URL is loaded. If no
     * token is stored, the URL is loaded and loginPending is set. Otherwise a background sync runs
     * and its callback writes the token cookies and then loads the URL. A null URL does the flag
     * and token work with no navigation. Because each non-pending call leaves loginPending true,
     * calls alternate. For example, the sync started by onCreate is followed by onResume's call,
     * which only resets the flags.
     */
    private void loadUrlWithLogin(final String url) {
        KReaderLog.warn(CA.MSG_TOKEN_LOOKUP);
        if (loginPending) {
            loginPending = false;
            tokenRequested = false;
            if (url == null) {
                return;
            }
            webView.loadUrl(url, buildRequestHeaders());
            return;
        }
        // A new TokenStore is created on each call, so the check reads the current persisted
        // state.
        boolean tokenFound = new TokenStore(this).hasToken();
        if (!tokenFound) {
            KReaderLog.warn(CA.MSG_LOGIN_REQUIRED);
            tokenRequested = false;
            if (url == null) {
                loginPending = true;
                return;
            }
            webView.loadUrl(url, buildRequestHeaders());
            loginPending = true;
            return;
        }
        KReaderLog.warn(CA.MSG_TOKEN_LOOKUP);
        BackgroundSyncTask.start(this, new
                BackgroundSyncTask.SimpleCallback() {
            @Override
            public void onDone() {
                // The token is read after the sync finishes, so the cookies get the values the
                // sync left behind.
                TokenStore tokenStore = new TokenStore(InnerStoreActivity.this);
                AccessToken token = tokenStore.getToken();
                KReaderLog.warn(CA.MSG_TOKEN_LOOKUP);
                // With no token after the sync, no cookies are written and tokenRequested stays
                // true until a later call resets it.
                if (token == null) {
                    return;
                }
                KReaderLog.warn(CA.MSG_TOKEN_LOOKUP);
                String accessToken = token.getAccessToken();
                String refreshToken = token.getRefreshToken();
                HashMap<String, String> cookieMap = new HashMap<String, String>();
                cookieMap.put("thbw_access_token", accessToken);
                cookieMap.put("thbw_refresh_token", refreshToken);
                // Turns the lifetime in seconds into an absolute epoch time in ms, then keeps the
                // first 10 digits, which are whole seconds for a 13-digit ms value. Example: now =
                // 1234567890123 and expiresIn = 3600 gives 1234571490123, which becomes
                // "1234571490".
                long expireDate = System.currentTimeMillis() + token.getExpiresIn() *
                        1000L;
                cookieMap.put("thbw_expires_in", Long.toString(expireDate)
                        .substring(0, 10));

                KReaderLog.warn("#### accessToken  : ****");
                KReaderLog.warn("#### refreshToken : ****");
                KReaderLog.warn("#### expiresIn    : " + cookieMap.get
                        ("thbw_expires_in"));

                CookieHelper.setCookies(cookieMap, cookieManager,
                        InnerStoreActivity.this);
                KReaderLog.warn("cookieManager setCookie done");
                // Cleared only after the cookies are in place, so onPause does not copy cookie
                // tokens back while they are being replaced.
                tokenRequested = false;
                if (url == null) {
                    return;
                }
                KReaderLog.warn(CA.MSG_TOKEN_LOOKUP);
                webView.loadUrl(url, buildRequestHeaders());

            }
        });
        // Set right after the sync starts, before its callback runs. The next call, usually
        // onResume's, takes the pending path.
        loginPending = true;
    }



    /**
     * Handles the answers of the payment screens that shouldOverrideUrlLoading starts, with
     * request code 10 for a subscription and 20 for coins. Both branches return early. Any other
     * code, or a null data Intent, reaches the foreground reset at the end.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);

        if(data != null) {

            // 10: 定期購読の購入, 20: コインの購入
            if (requestCode == 10) {
                KReaderLog.warn("onActivityResult : GOOGLE_PLAY_PAYMENT_SUBSC_CODE");
                // The course number is compared with the two course constants only to choose a log
                // line. Behaviour does not depend on it.
                String courseNo = data.getStringExtra("subscCourse");
                String mw = CA.COURSE_MW;
                String novel = CA.COURSE_NOVEL;
                if(RESULT_OK != resultCode){
                    KReaderLog.warn("onActivityResult : " + courseNo + CA.CANCEL_SUFFIX);
                    // A cancel that asks for contact opens the inquiry screen instead of staying
                    // on the current page.
                    boolean isOpenContact = data.getBooleanExtra("isOpenContact", false);
                    if(isOpenContact) {
                        KReaderLog.warn("onActivityResult : " + courseNo + CA.CONTACT_SUFFIX);
                        StoreLauncher.openInquiry(this);
                    } else {
                        if(novel.equals(courseNo)) {
                            KReaderLog.warn("onActivityResult : COURSE_NOVEL - RESULT_CANCEL");
                        } else if (mw.equals(courseNo)) {
                            KReaderLog.warn("onActivityResult : COURSE_MW - RESULT_CANCEL");
                        }
                    }
                } else {
                    KReaderLog.warn("onActivityResult : " + courseNo + CA.REDIRECT_SUFFIX);
                    String redirectUrl = null;
                    try {
                        // The subscRedirect extra is group 2 of the purchase link. It is
                        // URL-decoded and run in the page as a javascript: URL, whatever the
                        // course.
                        redirectUrl = URLDecoder.decode(data.getStringExtra("subscRedirect"), "UTF-8");
                    } catch (UnsupportedEncodingException e) {}
                    webView.loadUrl("javascript:" + redirectUrl, buildRequestHeaders());

                    if(novel.equals(courseNo)) {
                        KReaderLog.warn("onActivityResult : " + "COURSE_NOVEL - RESULT_OK : redirect to javascript:" + redirectUrl);
                    } else if (mw.equals(courseNo)) {
                        KReaderLog.warn("onActivityResult : " + "COURSE_MW - RESULT_OK : redirect to javascript:" + redirectUrl);
                    }

                }
                // Returning here skips the foreground reset at the end of the method.
                return;
            } else if (requestCode == 20) {
                KReaderLog.warn("onActivityResult : GOOGLE_PLAY_PAYMENT_COIN_CODE");
                // The coinRedirect extra is group 3 of the coin purchase link. It is decoded only
                // when non-empty and is used in both branches below.
                String coinRedirectUrl = data.getStringExtra("coinRedirect");
                if (!EpubTextUtils.isNullOrEmpty(coinRedirectUrl)){
                    try {
                        coinRedirectUrl = URLDecoder.decode(coinRedirectUrl, "UTF-8");
                    } catch (UnsupportedEncodingException e) {}
                }
                KReaderLog.warn("onActivityResult : redirect url - " + coinRedirectUrl);

                if(RESULT_OK != resultCode){
                    KReaderLog.warn("onActivityResult : RESULT_CANCEL");
                    boolean isOpenContact = data.getBooleanExtra("isOpenContact", false);
                    if(isOpenContact) {
                        KReaderLog.warn("onActivityResult : OPEN_CONTACT");
                        StoreLauncher.openInquiry(this);
                    } else {
                        // The coinCancel extra is group 5 of the coin link. After decoding, it is
                        // loaded. TH builds route it through loadUrlWithLogin so the token cookies
                        // are refreshed first.
                        String coinCancelUrl = data.getStringExtra("coinCancel");
                        if (!EpubTextUtils.isNullOrEmpty(coinCancelUrl)){
                            try {
                                coinCancelUrl = URLDecoder.decode(coinCancelUrl, "UTF-8");
                            } catch (UnsupportedEncodingException e) {}

                            if (BuildVariant.isThBuild()) {
                                loadUrlWithLogin(coinCancelUrl);
                            } else {
                                webView.loadUrl(coinCancelUrl, buildRequestHeaders());
                            }
                        }
                    }
                } else {
                    KReaderLog.warn("onActivityResult : RESULT_OK | " + coinRedirectUrl);

                    if (!EpubTextUtils.isNullOrEmpty(coinRedirectUrl)){
                        // Clearing loginPending makes loadUrlWithLogin take the token path instead
                        // of just consuming the flag.
                        loginPending = false;
                        // A value starting with "http", which covers http and https, is loaded as
                        // a page. Anything else is treated as script and prefixed with
                        // "javascript:".
                        if (coinRedirectUrl.startsWith("http")) {
                            if (BuildVariant.isThBuild()) {
                                loadUrlWithLogin(coinRedirectUrl);
                            } else {
                                webView.loadUrl(coinRedirectUrl, buildRequestHeaders());
                            }
                        } else {
                            if (BuildVariant.isThBuild()) {
                                loadUrlWithLogin("javascript:" + coinRedirectUrl);
                            } else {
                                webView.loadUrl("javascript:" + coinRedirectUrl, buildRequestHeaders());
                            }
                        }
                    }
                }
                // Re-enables the coin purchase link, whatever the result code.
                paymentInProgress = false;
                return;
            }
        }
        // Reached for request codes other than 10 and 20, or when data is null.
        AppPreferences.setActivityForeground(this, false);
        AppPreferences.clearAddActivityDisplayType(this);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        KReaderLog.debug(CA.LOG_TAG_PREFIX + getClass().getName() + CA.ON_CREATE_SUFFIX);

        // RECEIVER_NOT_EXPORTED keeps broadcasts from other apps out, so only in-app store-finish
        // broadcasts close this screen.
        finishReceiver = new DownloadActionReceiver(new DownloadActionReceiver.StoreFinishListener() {
            @Override
            public void onStoreFinish() {
                InnerStoreActivity.this.finish();
            }
        });
        IntentFilter filter = new IntentFilter(DownloadActionReceiver.ACTION_STORE_FINISH);
        this.registerReceiver(finishReceiver, filter, Context.RECEIVER_NOT_EXPORTED);

        homeUrl = UrlBuilder.getCampaignUrl(this);
        myPageUrl = UrlBuilder.getSubscriptionUrlWithSub(this);

        // The cookie settings are in place before the first load: cookies are accepted,
        // third-party cookies are allowed for this WebView, and mixed content is allowed in
        // compatibility mode. flush writes the jar to storage.
        cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        cookieManager.setAcceptThirdPartyCookies(webView, true);
        cookieManager.flush();
        // tokenRequested is set first, so prepareStoreUrl skips the cookie-to-token copy. If
        // prepareStoreUrl went asynchronous, loadUrlWithLogin gets null and only does the token
        // work.
        if (BuildVariant.isThBuild()) {
            tokenRequested = true;
            loadUrlWithLogin(prepareStoreUrl(storeUrl));
        } else {
            // Other builds load the store URL directly unless prepareStoreUrl has taken over the
            // load.
            String url = prepareStoreUrl(storeUrl);
            if (url == null) return;
            webView.loadUrl(url, buildRequestHeaders());
        }
    }

    @Override
    protected void onDestroy() {
        // Balances the registration in onCreate. The API client exists only if createWebViewClient
        // has run.
        unregisterReceiver(finishReceiver);
        if (storeWebViewClient != null) {
            storeWebViewClient.apiClient.disconnect();
        }
        super.onDestroy();
    }

    /**
     * Stops the store page before a close-browser link leaves the screen, as the login screens'
     * cleanUp does.
     */
    private void closeBrowser() {
        webView.stopLoading();
    }

    /**
     * Reuses the running screen for a new "StoreUrl" and "StoreKind". From a subscription page, a
     * reload is skipped only when the target is myPageUrl and the kind is unchanged. From any
     * other page, it is skipped when the target is homeUrl and the kind is NORMAL. A null or empty
     * current or new URL loads nothing, including when prepareStoreUrl went asynchronous. The
     * store kind and its UI are updated in every case.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        KReaderLog.debug(CA.LOG_TAG_PREFIX + getClass().getName() + CA.ON_NEW_INTENT_SUFFIX);
        super.onNewIntent(intent);
        // The page shown before the new URL is prepared decides which of the comparison rules
        // applies.
        String oldUrl = webView.getUrl();
        KReaderLog.warn("InnerStoreActivity onNewIntent() from : " + oldUrl);

        String newUrl = prepareStoreUrl(intent.getStringExtra("StoreUrl"));
        KReaderLog.warn("InnerStoreActivity onNewIntent() to : " + newUrl);
        StoreKind kind = (StoreKind) intent.getSerializableExtra("StoreKind");

        if (EpubTextUtils.isNullOrEmpty(oldUrl)
                || EpubTextUtils.isNullOrEmpty(newUrl)) {
            // do nothing
        } else if (SUBSCRIPTION_PATTERN.matcher(oldUrl).matches()){
            // サブスク画面からの遷移時
            if (newUrl.equals(myPageUrl)) {
                if (getStoreKind() == kind) {
                    // do nothing
                } else {
                    webView.loadUrl(newUrl, buildRequestHeaders());
                }
            } else {
                webView.loadUrl(newUrl, buildRequestHeaders());
            }
        } else {
            // 通常画面からの遷移時
            if (newUrl.equals(homeUrl) && kind == StoreKind.NORMAL) {
                // do nothing
            } else {
                webView.loadUrl(newUrl, buildRequestHeaders());
            }
        }

        // Runs even when no page was loaded, so a kind-only change still updates the screen.
        setStoreKind(kind);
        updateForStoreKind(kind);
    }

    /**
     * In TH builds, token cookies set by the pages are copied into TokenStore when the screen
     * leaves the foreground. The copy is skipped while a token fetch is still writing them.
     * resumed is cleared on both paths.
     */
    @Override
    protected void onPause() {

        super.onPause();
        if (BuildVariant.isThBuild()) {
            if (tokenRequested) {
                resumed = false;
                return;
            }
            applyTokensFromCookies(new TokenStore(this));
        }
        resumed = false;

    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;

        // The cache is cleared before the reload, so pages are fetched again rather than served
        // from cache.
        if (reloadPending) {
            webView.clearCache(true);
            webView.reload();
            reloadPending = false;
        }

        // Each resume in a TH build starts loadUrlWithLogin with no URL. Depending on
        // loginPending, this either resets the flags or syncs the token cookies, without
        // navigating.
        if (BuildVariant.isThBuild()) {

            tokenRequested = true;
            loadUrlWithLogin(null);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle x) {
        super.onSaveInstanceState(x);

    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {

        super.onStop();

        // Persists the cookie jar each time the screen stops being visible.
        CookieHelper.save(this);
    }

    /**
     * The client is also kept in a field so onDestroy can disconnect its API client.
     */
    @Override
    protected WebViewClient createWebViewClient() {
        storeWebViewClient = new StoreWebViewClient();
        return storeWebViewClient;
    }

    /**
     * Builds a Google Sign-In API client when constructed, so that logout links can sign out.
     * onPageStarted sets window flags and navigation bar visibility from the URL, and
     * shouldOverrideUrlLoading routes links.
     */
    private final class StoreWebViewClient extends BaseWebViewClient {

        private final GoogleApiClient apiClient;

        private StoreWebViewClient() {
            super(InnerStoreActivity.this);
            // The server client id lets the sign-in options request an ID token along with the
            // email.
            String webClientID = getString(R.string.server_client_id);
            GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestIdToken(webClientID).requestEmail().build();

            // Build a GoogleApiClient with access to the Google Sign-In API and the
            // options specified by gso.
            apiClient = new GoogleApiClient.Builder(InnerStoreActivity.this)
                    .addApi(AuthApis.SIGN_IN_API, gso).build();
            // Connected at construction and disconnected in the activity's onDestroy.
            apiClient.connect();
        }

        @Override
        public final void onPageFinished(WebView view, String url) {
            KReaderLog.info("onPageFinished : " + url);
            super.onPageFinished(view, url);
            // The back and forward buttons are refreshed after each page, once the history has
            // changed.
            updateNavigationButtons();
        }

        /**
         * The first block keeps the screen on for any of the five viewer patterns unless auto lock
         * is on. The second block hides the navigation bar on the three non-TH viewer patterns.
         * Otherwise it shows the bar and sets FLAG_SECURE and keep-screen-on for the TH viewer
         * hosts and for TH trial pages. Example: a trialWordPattern URL in a TH build has
         * keep-screen-on cleared by the first block and then added back by the second when auto
         * lock is off.
         */
        @Override
        public void onPageStarted(WebView view, String url, Bitmap
                favicon) {

            KReaderLog.info("onPageStarted : " + url);

            if (viewerHtmlPattern.matcher(url).matches() ||
                    viewerHostPattern.matcher(url).matches() ||
                    viewerStgPattern.matcher(url).matches() ||
                    viewerThHostPattern.matcher(url).matches() ||
                    viewerStgThHostPattern.matcher(url).matches()) {

                if (!AppPreferences.isAutoLockScreen(InnerStoreActivity.this)){
                    getWindow().addFlags(WindowManager.LayoutParams
                            .FLAG_KEEP_SCREEN_ON);
                } else {
                    getWindow().clearFlags(WindowManager.LayoutParams
                            .FLAG_KEEP_SCREEN_ON);
                }

            } else {
                getWindow().clearFlags(WindowManager.LayoutParams
                        .FLAG_KEEP_SCREEN_ON);
            }

            if (viewerHtmlPattern.matcher(url).matches() ||
                    viewerHostPattern.matcher(url).matches() ||
                    viewerStgPattern.matcher(url).matches()) {

                // Viewer URLs that are also book-list URLs keep the navigation bar.
                if (!bookListPattern.matcher(url).matches()) {
                    findViewById(R.id.navigation_bar).setVisibility(View.GONE);
                    findViewById(R.id.btn_reload).setVisibility(View.GONE);
                }

            } else {

                // Visibility is restored only when it was hidden, so the bar and the reload button
                // come back together.
                if (findViewById(R.id.navigation_bar).getVisibility() == View.GONE) {
                    findViewById(R.id.navigation_bar).setVisibility(View.VISIBLE);
                    findViewById(R.id.btn_reload).setVisibility(View.VISIBLE);
                }

                if (viewerStgThHostPattern.matcher(url).matches()
                        || viewerThHostPattern.matcher(url).matches()) {

                    // FLAG_SECURE makes the window block screenshots and screen recording while a
                    // TH viewer host is shown.
                    getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
                    if (!AppPreferences.isAutoLockScreen(InnerStoreActivity.this)) {
                        int flagBit = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
                        getWindow().addFlags(flagBit);
                    } else {
                        getWindow().clearFlags(WindowManager.LayoutParams
                                .FLAG_KEEP_SCREEN_ON);
                    }

                } else if (BuildVariant.isThBuild()
                        && trialWordPattern.matcher(url).matches()) {

                    if (!AppPreferences.isAutoLockScreen(InnerStoreActivity.this)) {
                        int flagBit = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
                        getWindow().addFlags(flagBit);
                    } else {
                        getWindow().clearFlags(WindowManager.LayoutParams
                                .FLAG_KEEP_SCREEN_ON);
                    }

                } else {
                    // Leaving those pages clears both flags, so screenshots and auto lock work
                    // again.
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
                    getWindow().clearFlags(WindowManager.LayoutParams
                            .FLAG_KEEP_SCREEN_ON);
                }

            }

        }

        /**
         * リンククリック時の遷移先を振り分ける。
         *
         * @return 常にtrue（遷移はこのクラスで処理する）
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            KReaderLog.info("shouldOverrideUrlLoading : " + url);

            final Context context = view.getContext();

            // Matches any URL ending in "/message/". A match hides the loading views, and routing
            // continues.
            Pattern messagePattern = Pattern.compile(".*/message/$");
            Pattern loginPattern;
            Pattern entryPattern;

            Pattern logoutPattern;
            Pattern myPattern;

            // Non-TH builds build the login pattern with getAppUrlAlt and the entry, logout and my
            // patterns with getAppUrl. TH builds use getAppUrlAlt for all four. The patterns are
            // compiled anew on each call.
            if (!BuildVariant.isThBuild()) {

                loginPattern = Pattern
                        .compile(UrlBuilder.getAppUrlAlt("/login.*", InnerStoreActivity.this));
                entryPattern = Pattern
                        .compile(UrlBuilder.getAppUrl("/entry.*", InnerStoreActivity.this));
                logoutPattern = Pattern
                        .compile(UrlBuilder.getAppUrl("/logout.*", InnerStoreActivity.this));
                myPattern = Pattern
                        .compile(UrlBuilder.getAppUrl("/my.*", InnerStoreActivity.this));
            } else {

                loginPattern = Pattern
                        .compile(UrlBuilder.getAppUrlAlt("/login.*", InnerStoreActivity.this));
                entryPattern = Pattern
                        .compile(UrlBuilder.getAppUrlAlt("/entry.*", InnerStoreActivity.this));
                logoutPattern = Pattern
                        .compile(UrlBuilder.getAppUrlAlt("/logout.*", InnerStoreActivity.this));
                myPattern = Pattern
                        .compile(UrlBuilder.getAppUrlAlt("/my.*", InnerStoreActivity.this));
            }

            // Checked before prepareStoreUrl, so a login link never starts a session fetch. The
            // user is logged out, or only the cookies are cleared when no login is needed, before
            // LoginActivity is opened with CLEAR_TOP.
            if (loginPattern.matcher(url).matches()) {
                if (LoginState.needsLogin(InnerStoreActivity.this)) {
                    AppInitializer.logout(InnerStoreActivity.this);
                } else {
                    CookieHelper.clear(null);
                }

                Intent intent = new Intent();
                intent.setClass(context, LoginActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                context.startActivity(intent);
                return true;
            }

            // Every URL past this point goes through prepareStoreUrl. When it returns null, the
            // fetch callback loads the URL unchanged, so none of the routes below apply and no
            // userTheme parameter is added.
            String urlChanged = prepareStoreUrl(url);

            if (urlChanged == null) {
                return true;
            }

            // Same handling as a login link, but the "isEntry" extra is set for LoginActivity.
            if (entryPattern.matcher(url).matches()) {
                if (LoginState.needsLogin(InnerStoreActivity.this)) {
                    AppInitializer.logout(InnerStoreActivity.this);
                } else {
                    CookieHelper.clear(null);
                }

                Intent intent = new Intent();
                intent.setClass(context, LoginActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("isEntry", true);
                context.startActivity(intent);
                return true;
            }

            if (myPattern.matcher(url).matches()) {

                StoreLauncher.openMyProfile(context);
                return true;
            }

            // A logout link logs out and signs out of Google. With no FCM token stored, an empty
            // string is saved and the screen closes. Otherwise DeviceTokenRegistrar.register is
            // called with false and callbacks that do nothing, and the screen closes without
            // waiting for it.
            if (logoutPattern.matcher(url).matches()) {

                AppInitializer.logout(context);
                AuthApis.SIGN_IN_CLIENT.signOut(apiClient);

                if (EpubTextUtils.isNullOrEmpty(AppPreferences.getFcmToken(context))) {
                    AppPreferences.setFcmToken(context, "");
                    InnerStoreActivity.this.finish();
                    return true;
                }

                new DeviceTokenRegistrar(getActivity()).register(false,
                        new DeviceTokenRegistrar.RegistrationCallback() {
                            @Override
                            public void onError(ApiResultCode result) {}

                            @Override
                            public void onComplete() {}
                        });
                InnerStoreActivity.this.finish();
                return true;
            }

            if (messagePattern.matcher(url).matches()) {
                hideLoadingViews();
            }

            // Group 1 is a URL-encoded path. It is decoded and opened as a MYPAGE store page with
            // lang set to the default locale's language. Example: "%2Fmy%2Fcoupon" becomes
            // base_url + PATH_PREFIX + "/my/coupon?lang=" + language. A decoding failure still
            // consumes the link.
            Matcher memberMatcher = memberPattern.matcher(url);
            if (memberMatcher.matches()) {

                String memberPath;
                try {
                    memberPath = URLDecoder.decode(memberMatcher.group(1),
                            "UTF-8");
                    StoreLauncher.launchStorePage(context, context.getString(R.string.base_url)
                                    + CA.PATH_PREFIX + memberPath + "?lang=" +
                                    Locale
                                            .getDefault().getLanguage(),
                            StoreKind.MYPAGE);

                } catch (UnsupportedEncodingException e) {
                    return true;
                }
                return true;
            }

            // Debounced so repeated taps open one viewer. The URL is saved as pending before the
            // book named by group 1 is opened through the bookshelf list as NORMAL.
            Matcher viewerMatcher = viewerPattern.matcher(url);
            if (viewerMatcher.matches()) {

                if (isDebounced()) {
                    return true;
                }
                String bookId = viewerMatcher.group(1);
                PendingUriStore.savePendingUri(InnerStoreActivity.this, Uri.parse(url));
                BookshelfListActivity.transitionBookListToViewerFromStore(InnerStoreActivity.this, bookId, StoreKind.NORMAL);
                return true;
            }

            // Handled the same way as the viewer link, with group 1 of the sample pattern as the
            // book id.
            Matcher viewerSampleMatcher = viewerSamplePattern.matcher(url);
            if (viewerSampleMatcher.matches()) {

                if (isDebounced()) {
                    return true;
                }
                String bookId = viewerSampleMatcher.group(1);
                PendingUriStore.savePendingUri(InnerStoreActivity.this, Uri.parse(url));
                BookshelfListActivity.transitionBookListToViewerFromStore(InnerStoreActivity.this, bookId, StoreKind.NORMAL);
                return true;
            }

            // Handled like a viewer link, but no pending URI is saved.
            Matcher uuidsMatcher = bookListUuidPattern.matcher(url);
            if (uuidsMatcher.matches()) {

                if (isDebounced()) {
                    return true;
                }
                String bookId = uuidsMatcher.group(1);
                BookshelfListActivity.transitionBookListToViewerFromStore(InnerStoreActivity.this, bookId, StoreKind.NORMAL);
                return true;
            }

            if (bookListPattern.matcher(url).matches()) {

                MyBookListActivity.openMyBooks(InnerStoreActivity.this, false, null);
                return true;
            }

            if (bookshelfListPattern.matcher(url).matches()) {

                new Intent();
                BookshelfListActivity.startFromStore(InnerStoreActivity.this);
                return true;
            }

            Matcher openNativeBrowserMatcher = openNativeBrowserPattern.matcher(url);
            if (openNativeBrowserMatcher.matches()) {

                String openNativeBrowserUrl = openNativeBrowserMatcher.group(1);

                Intent intent;

                if (httpPattern.matcher(openNativeBrowserUrl).matches()) {

                    intent = new Intent(Intent.ACTION_VIEW, Uri.parse(openNativeBrowserUrl));
                } else {

                    intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://" + openNativeBrowserUrl));
                }
                startActivity(intent);
                return true;
            }

            // Group 1 is handed as is to an ACTION_VIEW Intent, with no scheme added.
            Matcher openUrlMatcher = openUrlPattern.matcher(url);
            if (openUrlMatcher.matches()) {

                String openSubscUrl = openUrlMatcher.group(1);

                Intent intent = new Intent(Intent.ACTION_VIEW
                        , Uri.parse(openSubscUrl));
                startActivity(intent);
                return true;
            }

            if (startupPattern.matcher(url).matches()) {

                BookshelfViewPagerActivity.showSubscriptionConfirm(InnerStoreActivity.this);

                return true;
            }

            // Loading is stopped before finish, so the store page does not keep loading while the
            // screen closes.
            if (closeBrowserPattern.matcher(url).matches()) {

                closeBrowser();

                InnerStoreActivity.this.finish();
                return true;
            }

            // Starts the subscription payment screen with request code 10, which onActivityResult
            // handles. Group 1 is the course and group 2 the redirect. Unlike the coin link, there
            // is no in-progress guard.
            Matcher subscPurchaseMatcher = ksubscriptionPurchasePattern.matcher(url);
            if (subscPurchaseMatcher.matches()) {

                Intent intent = new Intent();
                intent.setClass(InnerStoreActivity.this, GooglePlaySubscPaymentActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                intent.putExtra("subscCourse", subscPurchaseMatcher.group(1));
                intent.putExtra("subscRedirect", subscPurchaseMatcher.group(2));
                InnerStoreActivity.this.startActivityForResult(intent, 10);
                return true;
            }

            // The paymentInProgress guard drops repeated taps until onActivityResult clears it.
            // Groups 1, 3 and 5 become the coin id, the redirect and the cancel URL. The other
            // groups are not used.
            Matcher coinPurchaseMatcher = googlePlayCoinPurchasePattern.matcher(url);
            if (coinPurchaseMatcher.matches()) {

                if (paymentInProgress) {
                    return true;
                }
                paymentInProgress = true;

                Intent intent = new Intent();
                intent.setClass(InnerStoreActivity.this, GooglePlayCoinPaymentActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                intent.putExtra("coinId", coinPurchaseMatcher.group(1));
                intent.putExtra("coinRedirect", coinPurchaseMatcher.group(3));
                intent.putExtra("coinCancel", coinPurchaseMatcher.group(5));

                InnerStoreActivity.this.startActivityForResult(intent, 20);
                return true;
            }

            // Applies only in BW builds. It is debounced, and the login-state checks show a dialog
            // in the isNotInitial case and in the initial state. When offline, entries are
            // refreshed and the course from group 1 opens only if a course is saved. When online,
            // all entries are synced first: the course opens when the states update, and errors
            // are shown when the results update.
            Matcher subscReadMatcher =
                    ksubscriptionReadPattern.matcher(url);
            if (subscReadMatcher.matches() && BuildVariant.isBwBuild()) {

                if (isDebounced()) {
                    return true;
                }

                if (LoginState.isNotInitial(InnerStoreActivity.this)) {
                    LoginDialogUtil.showMessageDialog(InnerStoreActivity.this, null);
                    return true;
                }

                if (!LoginState.isInitialState(InnerStoreActivity.this)) {
                    String courseId = subscReadMatcher.group(1);

                    if (!NetworkUtils.isNetworkAvailable(InnerStoreActivity.this)) {
                        SubscriptionUtil.refreshEntries(context);
                        CourseStatusManager courseManager = new CourseStatusManager();
                        if (courseManager.hasSavedCourse(context)) {
                            BookshelfListActivity.transitionBookListToViewerFromStore(InnerStoreActivity.this, courseId, StoreKind.SUBSCRIPTION);
                        }
                        return true;
                    }

                    SubscriptionUtil.syncAllEntries(InnerStoreActivity.this, new Handler(), new CourseStatusManager.StatusListener() {
                        @Override
                        public void onStatesUpdated(HashMap results) {
                            SubscriptionUtil.showEntryResults(context, results);
                            PendingUriStore.savePendingUri(InnerStoreActivity.this, Uri.parse(url));
                            BookshelfListActivity.transitionBookListToViewerFromStore(InnerStoreActivity.this, courseId, StoreKind.SUBSCRIPTION);
                        }

                        @Override
                        public void onResultsUpdated(HashMap results) {
                            SubscriptionUtil.showEntryErrors(context, results);
                        }
                    });
                    return true;

                } else {
                    LoginDialogUtil.showMessageDialog(InnerStoreActivity.this, null);
                    return true;
                }

            }

            // Applies only in BW builds and is debounced. Both the isNotInitial and the initial
            // login states show a dialog. Offline, the download of the uuids in group 1 starts
            // only with a saved course and saves no pending URI. Online, the URL is saved as
            // pending and the download starts.
            Matcher subscDownloadMatcher =
                    ksubscriptionDownloadPattern.matcher(url);
            if (subscDownloadMatcher.matches() && BuildVariant.isBwBuild()) {

                if (isDebounced()) {
                    return true;
                }

                if (LoginState.isNotInitial(InnerStoreActivity.this)
                        || LoginState.isInitialState(InnerStoreActivity.this)) {
                    LoginDialogUtil.showMessageDialog(InnerStoreActivity.this, null);
                    return true;
                }

                String uuidsDl = subscDownloadMatcher.group(1);

                KReaderLog.warn("uuids : " + uuidsDl);

                if (!NetworkUtils.isNetworkAvailable(InnerStoreActivity.this)) {
                    CourseStatusManager courseManager = new CourseStatusManager();
                    if (courseManager.hasSavedCourse(context)) {
                        BookshelfListActivity.startSubscDownload(InnerStoreActivity.this, uuidsDl, StoreKind.SUBSCRIPTION);
                    }
                } else {
                    PendingUriStore.savePendingUri(InnerStoreActivity.this, Uri.parse(url));
                    BookshelfListActivity.startSubscDownload(InnerStoreActivity.this, uuidsDl, StoreKind.SUBSCRIPTION);
                }
                return true;

            }

            if (audiobookPattern.matcher(url).matches()) {

                // The audiobook list opens only when the locale is not Japanese. The link is
                // consumed in both cases.
                if (!LocaleUtils.isJapanese()) {
                    Intent intent = new Intent(context,
                            AudioBookListViewActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    context.startActivity(intent);
                }
                return true;
            }

            // setFlags replaces any flags the Intent already had with CLEAR_TASK.
            if (trialBookExplorePattern.matcher(url).matches()) {
                Intent intent = TrialBookExploreActivity.Companion.getIntent(InnerStoreActivity.this);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                context.startActivity(intent);
                return true;
            }

            // Any URL that no route handled is reloaded with the theme appended. A URL without "?"
            // gets "?userTheme=" plus the theme mode name, and one with "?" gets "&userTheme=".
            // For example, ".../top?a=1" becomes ".../top?a=1&userTheme=" plus the name.
            Pattern parameterPattern
                    = Pattern.compile("\\?");

            String addParamUrl = "";

            String userTheme = "";
            userTheme = ThemeUtils.getThemeModeName(context);

            if (parameterPattern.matcher(url).find()) {
                addParamUrl = url + "&userTheme=" +
                        userTheme;
            } else {
                addParamUrl = url + "?userTheme=" +
                        userTheme;
            }

            KReaderLog.warn("addParamUrl : " + addParamUrl);

            // Subscription entry URLs are handled apart. The two complete URLs sync all entries
            // and store the results before loading the URL without the theme parameter, and a
            // login failure in the results offers the login screen instead. Other entry URLs load
            // with the parameter.
            if (Pattern.compile(
                    UrlBuilder.buildApiUrl(CA
                                    .SUBSCRIPTION_ENTRY_PATH
                            , InnerStoreActivity.this)).matcher(url).matches()) {

                if(!TextUtils.equals(url, context.getString(R.string.base_url)
                        + "/app/subscription/02/entry/complete") &&
                        !TextUtils.equals(url, context.getString(R.string.base_url)
                        + "/app/subscription/02/entry/comic/complete")) {
                    view.loadUrl(addParamUrl, buildRequestHeaders());
                } else {
                    KReaderLog.debug("Examplepub Subscription service entry complete!");
                    CourseStatusManager courseManager = new CourseStatusManager();
                    SubscriptionUtil.syncAllEntries(InnerStoreActivity.this, new Handler(), new CourseStatusManager.StatusListener() {
                        @Override
                        public void onStatesUpdated(HashMap results) {
                            courseManager.storeResults(InnerStoreActivity.this, results);
                            view.loadUrl(url, buildRequestHeaders());
                        }

                        @Override
                        public void onResultsUpdated(HashMap results) {
                            boolean authError = courseManager.anyResultIs(results, CourseStatusManager.EntryResult.LOGIN_FAILED);
                            if(!authError) {
                                view.loadUrl(url, buildRequestHeaders());
                                return;
                            }
                            new AlertDialog.Builder(context)
                                    .setTitle(R.string.dialog_auth_confirm_title)
                                    .setMessage(R.string.dialog_auth_confirm_message)
                                    .setPositiveButton(R.string.navlabel_login,
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    AppInitializer.startLoginActivity(InnerStoreActivity.this);
                                                }
                                            })
                                    .show();
                        }
                    });
                }
                return true;
            }

            // The app loads the link itself and returns true, so the WebView does not load the
            // original URL as well.
            view.loadUrl(addParamUrl,
                    buildRequestHeaders());

            // 自分で対応するのでtrue
            return true;
        }
    }
}
