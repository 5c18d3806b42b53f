/*
 * Holds one process-wide WebView and its Context in an eagerly created singleton. init must run
 * before getWebView or setWebViewClient: it stores the context, turns on cookie acceptance, then
 * builds the WebView with JavaScript, zoom and an extended user agent; either later method called
 * first dereferences a null view. Each getWebView call installs a touch listener that requests
 * focus on press or release.
 */
package app.dialog;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import jp.galnorex.kreader.android.epub.support.BuildVariant;
import jp.galnorex.kreader.android.epub.support.KReaderLog;
import jp.galnorex.kreader.android.epub.support.ThemeUtils;

import util001.framework.init.AppStrings;

public class WebViewManager {
    /**
     * Created at class load, so getInstance never returns null, though its fields stay null until
     * init.
     */
    private static WebViewManager instance = new WebViewManager();
    private WebView webView;
    private Context context;

    public static WebViewManager getInstance() {
        return instance;
    }

    private void configureCookies() {
        CookieSyncManager.createInstance(context);
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        if (KReaderLog.enabled) {
            String cookie = cookieManager.getCookie(context.getString(2131756212) + AppStrings.cookiePath);
            // Cookie values may carry session credentials, so only their presence is logged
            KReaderLog.debug("cookieManager load = " + (cookie != null ? "<set>" : null));
        }
    }

    public WebView getWebView() {
        // setOnTouchListener replaces any earlier listener, so repeated calls do not stack
        // handlers.
        webView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent ev) {
                final int action = ev.getAction();
                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_UP:
                        if (v.hasFocus()) return false;
                        v.requestFocus();
                        break;
                }
                // Returning false in every case leaves the touch to the WebView's own handling;
                // focus is only requested when the view lacks it.
                return false;
            }
        });
        return webView;
    }

    // Builds the identification suffix appended to the WebView user agent
    public String buildUserAgentSuffix(Context context) {
        String agentIdentifier;
        if (BuildVariant.isThBuild()) {
            agentIdentifier = "SAMPLESTORE_TH_ANDROID_WEBVIEW_";  // TH builds use their own identifier
        } else {
            agentIdentifier = "SAMPLESTORE_ANDROID_WEBVIEW_";
        }

        // The version name follows the fixed tag with no separator, and the AppStrings prefix is
        // placed in front of both.
        agentIdentifier += ThemeUtils.getVersionName(context);
        return AppStrings.userAgentPrefix + agentIdentifier;
    }

    @SuppressLint({"JavascriptInterface", "SetJavaScriptEnabled"})
    public void init(final Context context) {
        // Must be set before configureCookies, which reads this field to create the sync manager
        // and resolve the logged cookie URL.
        this.context = context;
        configureCookies();
        // The anonymous subclass only adds debug logging of each URL before the normal load.
        webView = new WebView(context) {
            @Override
            public void loadUrl(String url) {
                if (KReaderLog.enabled) KReaderLog.debug("loading browser url=" + url);
                super.loadUrl(url);
            }
        };

        webView.getSettings().setJavaScriptEnabled(true);
        //Enable pinch to zoom support on webView
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setSupportZoom(true);

        String userAgent = webView.getSettings().getUserAgentString();
        // The suffix is appended directly to the default agent string, so any separating space has
        // to come from AppStrings.userAgentPrefix.
        webView.getSettings().setUserAgentString(userAgent + buildUserAgentSuffix(context));
    }

    public void setWebViewClient(WebViewClient webViewClient) {
        webView.setWebViewClient(webViewClient);
    }
}
