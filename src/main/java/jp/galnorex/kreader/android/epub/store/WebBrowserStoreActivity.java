package jp.galnorex.kreader.android.epub.store;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;


import app.db.BookshelfStore2;
import app.dialog.WebViewManager;
import web.BaseWebViewClient;

import jp.galnorex.kreader.android.epub.widget.KreaderBaseActivity;
import jp.galnorex.kreader.android.epub.widget.RightsActivity;

/**
 * Base of the screens that show one of the store's web pages (login, my page, storage settings)
 * in the shared WebView. The subclass places the view from getWebView in its layout and loads its
 * page unless the view was restored from saved state.
 */
public abstract class WebBrowserStoreActivity extends KreaderBaseActivity {
    private WebView webView;

    /**
     * Lets the WebView darken pages when the app's theme is dark (RightsActivity.applyForceDark).
     */
    public static void applyAlgorithmicDarkening(WebSettings settings) {
        RightsActivity.applyForceDark(settings);
    }

    /**
     * Opens the url in the system's browser; from a context that is not an activity, newTask must
     * be true.
     */
    public static void openBrowser(String url, Context context, boolean newTask) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        if (newTask) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        webView = createWebView();
        applyAlgorithmicDarkening(webView.getSettings());
        onWebReady();
    }

    protected WebView createWebView() {
        WebViewManager manager = WebViewManager.getInstance();
        manager.init(this);
        manager.setWebViewClient(new BaseWebViewClient(this));
        return manager.getWebView();
    }

    public WebView getWebView() {
        return webView;
    }

    /**
     * Stops the page and takes the WebView, which all web screens share, out of this screen's
     * layout before the screen is left.
     */
    public void cleanUp() {
        webView.stopLoading();
        ViewGroup parent = (ViewGroup) webView.getParent();
        if (parent != null) {
            parent.removeView(webView);
        }
    }

    /**
     * Called once the WebView exists, before the subclass lays it out.
     */
    public void onWebReady() {
    }

    /**
     * The store button stays disabled on the web screens, whose footer leads to the store itself.
     */
    public void disableStoreButton() {
    }

    /**
     * True when the WebView took back its pages from the saved state, so no page is to be loaded.
     */
    protected boolean isRestored(Bundle savedInstanceState) {
        return savedInstanceState != null && webView.restoreState(savedInstanceState) != null;
    }

    protected boolean restoreState(Bundle savedInstanceState) {
        return isRestored(savedInstanceState);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        webView.saveState(outState);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        disableStoreButton();
    }

    @Override
    protected BookshelfStore2 createMenuModel() {
        return null;
    }

    @Override
    protected void onDataReady() {
    }

    @Override
    protected void onStartupComplete() {
    }
}
