/*
 * Shows the app's web store pages in a WebView and gives subclasses the parts to drive them.
 * onCreate reads the StoreKind and StoreUrl extras and looks up the toolbar and footer views.
 * setupWebView then sets up the WebView with a WebViewClient made by the subclass, native
 * JavaScript dialogs, a user-agent suffix and JavaScript bridges. onStart styles the header and
 * footer for the current StoreKind and wires the back, forward and reload buttons, which onStop
 * unwires; the other lifecycle callbacks pass pause, resume, saved state and destroy on to the
 * WebView. The static regex patterns are protected so that subclasses can match app-scheme command
 * links and viewer or trial page URLs.
 */
package jp.galnorex.kreader.android.epub.store;

import app.db.BookshelfStore2;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.adjust.sdk.webbridge.AdjustBridge;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import app.dialog.WebViewManager;
import util001.framework.init.AppStrings;

import jp.galnorex.kreader.android.epub.R;
import jp.galnorex.kreader.android.epub.bookshelf.ApplicationPreferenceActivity;
import jp.galnorex.kreader.android.epub.bookshelf.BookshelfViewPagerActivity;
import jp.galnorex.kreader.android.epub.bookshelf.ReadingSettingsActivity;
import jp.galnorex.kreader.android.epub.support.AnalyticsWebInterface;
import jp.galnorex.kreader.android.epub.support.AppPreferences;
import jp.galnorex.kreader.android.epub.support.BuildVariant;
import jp.galnorex.kreader.android.epub.support.KReaderLog;
import jp.galnorex.kreader.android.epub.support.LoginState;
import jp.galnorex.kreader.android.epub.support.ThemeUtils;
import jp.galnorex.kreader.android.epub.widget.CustomDrawerLayout;
import jp.galnorex.kreader.android.epub.widget.FooterView;
import jp.galnorex.kreader.android.epub.widget.KreaderBaseActivity;

/**
 * Subclasses supply only the WebViewClient; page loading, link handling and use of the patterns
 * happen through that client and the subclass.
 */
public abstract class BaseStoreActivity extends KreaderBaseActivity implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener {
    protected static final Pattern                               audiobookPattern;
    protected static final Pattern                               bookListPattern;
    protected static final Pattern                               bookListUuidPattern;
    protected static final Pattern                               bookshelfListPattern;
    protected static final Pattern                               closeBrowserPattern;
    protected static final Pattern                               googlePlayCoinPurchasePattern;
    protected static final Pattern                               httpPattern;
    protected static final Pattern                               ksubscriptionDownloadPattern;
    protected static final Pattern                               ksubscriptionPurchasePattern;
    protected static final Pattern                               ksubscriptionReadPattern;
    protected static final Pattern                               memberPattern;
    protected static final Pattern                               openNativeBrowserPattern;
    protected static final Pattern                               openUrlPattern;
    private static       String                                  schemePrefix;
    protected static final Pattern                               startupPattern;
    protected static final Pattern                               trialBookExplorePattern;
    protected static final Pattern                               trialPattern;
    protected static final Pattern                               trialWordPattern;
    protected static final Pattern                               viewerHostPattern;
    protected static final Pattern                               viewerHtmlPattern;
    protected static final Pattern                               viewerPattern;
    protected static final Pattern                               viewerSamplePattern;
    protected static final Pattern viewerStgPattern;
    protected static final Pattern                               viewerStgThHostPattern;
    protected static final Pattern                               viewerThHostPattern;
    private              ImageButton                    backButton;
    private              CustomDrawerLayout             drawerLayout;
    private              FooterView                     footerView;
    private              ImageButton                    forwardButton;
                         /**
                          * Holds the launching intent only between onCreate and the first onStart,
                          * which sets it to null.
                          */
                         Intent                         intent;
                         /**
                          * May be null when the launching intent has no "StoreKind" extra;
                          * updateForStoreKind then changes nothing.
                          */
                         BaseStoreActivity.StoreKind    storeKind;
                         /**
                          * Read from the "StoreUrl" extra in onCreate; this class itself never
                          * loads it.
                          */
                         String                         storeUrl;

    private              ImageButton reloadButton;
                         /**
                          * Kept from setupWebView so that JavaScript, DOM storage and the user
                          * agent are all changed on the same settings object.
                          */
                         WebSettings                    webSettings;
    protected            WebView                        webView;

    static {
        // The Thai build uses its own URL scheme.
        if (BuildVariant.isThBuild()) {
            schemePrefix = "thbwapp[3]*://";
        } else {
            schemePrefix = "galnorex[3]*://";
        }
        // The trailing "\\?*.*" lets any text follow the command name, whether or not a query
        // string is present, so these patterns test only the command word.
        startupPattern = Pattern.compile(new StringBuilder().append(schemePrefix).append("startup\\?*.*").toString());
        closeBrowserPattern = Pattern.compile(schemePrefix + "close-browser\\?*.*");
        bookListPattern = Pattern.compile(schemePrefix + "book_list\\?*.*");
        bookshelfListPattern = Pattern.compile(schemePrefix + "bookshelf_list\\?*.*");
        bookListUuidPattern = Pattern.compile(schemePrefix + "book_list\\?.*uuid=([0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}).*$");
        viewerPattern = Pattern.compile(schemePrefix + "viewer\\?.*uuid=([0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}).*$");
        viewerSamplePattern = Pattern.compile(schemePrefix + "viewer_sample\\?.*uuid=([0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}).*$");
        ksubscriptionReadPattern = Pattern.compile(schemePrefix + "ksubscription_read\\?.*uuid=([0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}).*$");
        // Unlike the read pattern, group 1 here takes everything after "uuid=" to the end,
        // including any later parameters, with no format check.
        ksubscriptionDownloadPattern = Pattern.compile(schemePrefix + "ksubscription_download\\?.*uuid=(.*)$");
        // "url=" must be the first query parameter here, whereas openUrlPattern on the next line
        // allows other parameters before it; in both, group 1 runs to the end of the link.
        openNativeBrowserPattern = Pattern.compile(schemePrefix + "open-native-browser\\?url=(.*)$");
        openUrlPattern = Pattern.compile(schemePrefix + "open-url\\?.*url=(.*)$");
        // Group 1 is the path value up to the next '&' or the end.
        memberPattern = Pattern.compile(schemePrefix + "member\\?.*path=([^&]+).*");
        httpPattern = Pattern.compile("http[s]*://.*");
        // Group 1 is a numeric course_id and group 2 the js value; js must come after course_id,
        // or the pattern fails.
        ksubscriptionPurchasePattern = Pattern.compile(schemePrefix + "ksubscription_purchase\\?.*course_id=([0-9]+).*js=([^&]+)");
        // Group 1 is the product id, group 3 the url value and group 5 the cancel value. Each
        // group is optional, so an absent part leaves its group null rather than failing the
        // match; url must come before cancel.
        googlePlayCoinPurchasePattern = Pattern.compile(schemePrefix + "googleplay-coin-purchase\\?.*googlePlayProductId=([^&]+)*(&url=([^&]+))*(&cancel=([^&]+))*");
        audiobookPattern = Pattern.compile(schemePrefix + "audiobook\\?*.*");
        trialBookExplorePattern = Pattern.compile(schemePrefix + "trial_book_explore\\?*.*");
        // Concatenating a Pattern uses its source text, so each of these starts with
        // "http[s]*://.*". For example, viewerHostPattern becomes
        // "http[s]*://.*viewer(-trial)*.galnorex.jp\\?*.*". The unescaped dots match any
        // character.
        viewerHtmlPattern = Pattern.compile(httpPattern + "04.*viewer.html\\?*.*");
        viewerHostPattern = Pattern.compile(httpPattern + "viewer(-trial)*.bookwalker.jp\\?*.*");
        viewerStgPattern = Pattern.compile(httpPattern + "viewer-stg-\\?*.*");
        viewerThHostPattern = Pattern.compile(httpPattern + "viewer(-trial)*.bookwalker.in.th\\?*.*");
        viewerStgThHostPattern = Pattern.compile(httpPattern + "viewer-stg(-trial)*.galnorex.in.th\\?*.*");
        // trialPattern needs the literal "-trial" somewhere after the scheme, while
        // trialWordPattern accepts "trial" anywhere, including inside another word.
        trialPattern = Pattern.compile(httpPattern + ".*(-trial)+.*");
        trialWordPattern = Pattern.compile(httpPattern + ".*(trial)+.*");
    }

    /**
     * Has a View parameter so that onResume can pass it as a click-listener method reference.
     */
    private void finishActivity(View view) {
        finish();
    }

    @Override
    protected BookshelfStore2 createMenuModel() {
        return null;
    }

    @Override
    protected void onDataReady() {}

    @Override
    protected void onStartupComplete() {}

    @Override
    public void onBackPressed() {
        // When the WebView has no back history, back goes to the default activity behaviour.
        // Otherwise it steps back one page, and the buttons are refreshed in both cases.
        if (!this.webView.canGoBack()) {
            super.onBackPressed();
            this.updateNavigationButtons();
        } else {
            this.webView.goBack();
            this.updateNavigationButtons();
        }
    }

    @Override
    public void onClick(View view) {
        // The back and forward buttons are dimmed rather than disabled, so clicks still arrive
        // when there is no history; the canGoBack and canGoForward checks turn those clicks into
        // no-ops.
        switch (view.getId()) {
            case R.id.activity_store_button_back: {
                if (this.webView.canGoBack()) {
                    this.webView.goBack();
                }
                this.updateNavigationButtons();
                break;
            }
            case R.id.activity_store_button_forward: {
                if (this.webView.canGoForward()) {
                    this.webView.goForward();
                }
                this.updateNavigationButtons();
                break;
            }
            case R.id.activity_store_button_reload: {
                this.webView.reload();
                this.updateNavigationButtons();
                break;
            }
            default: {
                this.updateNavigationButtons();
                break;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.intent = this.getIntent();
        // A missing extra gives null, which the rest of the class tolerates.
        this.storeKind = (BaseStoreActivity.StoreKind) this.intent.getSerializableExtra("StoreKind");
        // Goes through the setter so that subclasses overriding setStoreKind see the initial kind.
        this.setStoreKind(this.storeKind);
        this.setContentView(R.layout.activity_store);
        this.drawerLayout = (CustomDrawerLayout) this.findViewById(R.id.drawer_layout);
        // The buttons must be found before setupWebView, which hides back and forward on the TW
        // build.
        this.backButton = (ImageButton) this.drawerLayout.findViewById(R.id.activity_store_button_back);
        this.forwardButton = (ImageButton) this.drawerLayout.findViewById(R.id.activity_store_button_forward);
        this.reloadButton = (ImageButton) this.drawerLayout.findViewById(R.id.activity_store_button_reload);
        this.footerView = (FooterView) this.drawerLayout.findViewById(R.id.activity_store_footer);
        this.storeUrl = this.intent.getStringExtra("StoreUrl");
        this.setupWebView();
    }

    @Override
    protected void onDestroy() {
        this.drawerLayout = null;
        // destroy must run while the reference is still held; AdjustBridge is unregistered
        // afterwards because setupWebView may have registered it against this WebView.
        this.webView.destroy();
        this.webView = null;
        this.forwardButton = null;
        this.backButton = null;
        this.reloadButton = null;
        this.footerView = null;
        AdjustBridge.unregister();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        this.webView.onPause();
        // Clears a static flag of the bookshelf screen each time the store goes into the
        // background.
        BookshelfViewPagerActivity.recoverPending = false;
        super.onPause();
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
        // Restores the WebView's back-forward history from the bundle written in
        // onSaveInstanceState.
        this.webView.restoreState(state);
    }

    @Override
    protected void onResume() {
        super.onResume();
        this.webView.onResume();
        // The free-gift image is shown only when either static flag is set. It then finishes this
        // activity when tapped, and both flags are cleared, so it appears once per setting of a
        // flag.
        ImageView imageView = (ImageView) this.findViewById(R.id.imageFreeGift);
        boolean showButton = ApplicationPreferenceActivity.launchedFromExternal;
        // The assignment inside the condition makes showButton true if either flag is true; with
        // both false the image is hidden.
        if (!showButton && !(showButton = ReadingSettingsActivity.settingsChanged)) {
            imageView.setVisibility(View.INVISIBLE);
        } else {
            imageView.setVisibility(View.VISIBLE);
            imageView.setOnClickListener(this::finishActivity);
            ApplicationPreferenceActivity.launchedFromExternal = false;
            ReadingSettingsActivity.settingsChanged = false;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The WebView writes its history into the bundle before the base class adds the view
        // state.
        this.webView.saveState(outState);
        super.onSaveInstanceState(outState);
        outState.clear();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every start. Because onStop re-enables both footer store buttons, the enabled
        // checks in updateForStoreKind pass again after each stop and start.
        this.updateForStoreKind(this.storeKind);
        this.forwardButton.setOnClickListener(this);
        this.backButton.setOnClickListener(this);
        this.reloadButton.setOnClickListener(this);
        this.updateNavigationButtons();
        // From here on the intent is no longer needed; storeKind and storeUrl already hold its
        // extras.
        this.intent = null;
    }

    @Override
    protected void onStop() {
        // Mirrors onStart, so the activity receives button clicks only while it is started.
        this.forwardButton.setOnClickListener(null);
        this.backButton.setOnClickListener(null);
        this.reloadButton.setOnClickListener(null);
        // Resets the footer so that the next updateForStoreKind can disable the button for the
        // current kind again.
        this.footerView.setEnabledForStoreButton(true);
        this.footerView.setEnabledForSubscriptionStoreButton(true);
        super.onStop();
    }

    /**
     * Alpha 1.0 marks a usable direction and 0.3 an unusable one; the reload button is never
     * dimmed.
     */
    protected void updateNavigationButtons() {
        boolean forwardEnabled = this.webView.canGoForward();
        if (forwardEnabled) {
            this.forwardButton.setAlpha(1.0f);
        } else {
            this.forwardButton.setAlpha(0.3f);
        }
        boolean backEnabled = this.webView.canGoBack();
        if (backEnabled) {
            this.backButton.setAlpha(1.0f);
        } else {
            this.backButton.setAlpha(0.3f);
        }
    }

    protected void updateForStoreKind(BaseStoreActivity.StoreKind storeKind) {
        if (storeKind == null) return;
        // Switches on the ordinal, so the cases follow the declaration order of StoreKind: 0
        // STORE, 1 NORMAL, 2 SUBSCRIPTION, 3 MYPAGE and 4 NOTIFICATION.
        switch (storeKind.ordinal()) {
            case 0:
            case 1: {
                boolean enabled = this.footerView.isStoreButtonEnabled();
                // This runs only while the store button is enabled. The store button is disabled
                // and the subscription button enabled, and the navi bar then replaces the mypage
                // title.
                if (enabled) {
                    this.footerView.setEnabledForStoreButton(false);
                    this.footerView.setEnabledForSubscriptionStoreButton(true);
                    this.findViewById(R.id.activity_store_navi_bar).setVisibility(View.VISIBLE);
                    this.findViewById(R.id.activity_mypage_title).setVisibility(View.INVISIBLE);
                }
                // After an external launch the footer's store button is drawn as selected; the
                // same is done for MYPAGE and NOTIFICATION.
                boolean launchedFromExternal = ApplicationPreferenceActivity.launchedFromExternal;
                if (launchedFromExternal) {
                    Button button = (Button) this.footerView.findViewById(R.id.activity_store_footer_button_store);
                    button.setSelected(true);
                }
                return;
            }
            case 2: {
                boolean enabled = this.footerView.isSubscriptionStoreButtonEnabled();
                // Mirrors the STORE case: the subscription button is disabled, and the mypage
                // title replaces the navi bar.
                if (enabled) {
                    this.footerView.setEnabledForStoreButton(true);
                    this.footerView.setEnabledForSubscriptionStoreButton(false);
                    this.findViewById(R.id.activity_store_navi_bar).setVisibility(View.INVISIBLE);
                    this.findViewById(R.id.activity_mypage_title).setVisibility(View.VISIBLE);
                }
                return;
            }
            case 3: {
                // The navi bar view is cast to TextView so that its text can be set to the page
                // title.
                this.findViewById(R.id.activity_store_navi_bar).setVisibility(View.VISIBLE);
                ((TextView) this.findViewById(R.id.activity_store_navi_bar)).setText(R.string.common_title_mypage);
                this.findViewById(R.id.activity_mypage_title).setVisibility(View.INVISIBLE);
                boolean launchedFromExternal = ApplicationPreferenceActivity.launchedFromExternal;
                if (launchedFromExternal) {
                    Button button = (Button) this.footerView.findViewById(R.id.activity_store_footer_button_store);
                    button.setSelected(true);
                }
                return;
            }
            case 4: {
                this.findViewById(R.id.activity_store_navi_bar).setVisibility(View.VISIBLE);
                ((TextView) this.findViewById(R.id.activity_store_navi_bar)).setText(R.string.menu_item_label_notification);
                this.findViewById(R.id.activity_mypage_title).setVisibility(View.INVISIBLE);
                // Notification pages hide the back, forward and reload buttons. This case does not
                // change the footer buttons.
                this.findViewById(R.id.activity_store_button_forward).setVisibility(View.INVISIBLE);
                this.findViewById(R.id.activity_store_button_back).setVisibility(View.INVISIBLE);
                this.findViewById(R.id.activity_store_button_reload).setVisibility(View.INVISIBLE);
                boolean launchedFromExternal = ApplicationPreferenceActivity.launchedFromExternal;
                if (launchedFromExternal) {
                    Button button = (Button) this.footerView.findViewById(R.id.activity_store_footer_button_store);
                    button.setSelected(true);
                }
                return;
            }
        }
    }

    /**
     * Called once from setupWebView during onCreate; the returned client is the only one installed
     * on the WebView.
     */
    protected abstract WebViewClient createWebViewClient();

    /**
     * Both version headers carry the same app version name. The login-state value reflects the
     * login status at the time of the call, and the header map is written to the warning log.
     */
    protected Map buildRequestHeaders() {
        HashMap hashMap = new HashMap();
        hashMap.put("X-BW-APP-VERSION", ThemeUtils.getVersionName(this));
        hashMap.put("X-BW-APP-EPUB-VERSION", ThemeUtils.getVersionName(this));
        boolean loggedIn = LoginState.isBwLoginAll(this);
        if (loggedIn) {
            hashMap.put("X-BW-LOGIN-STATE", AppStrings.LOGIN_STATE_LOGGED_IN);
        } else {
            hashMap.put("X-BW-LOGIN-STATE", AppStrings.LOGIN_STATE_LOGGED_OUT);
        }
        KReaderLog.warn("headers : " + hashMap.toString());
        return hashMap;
    }

    protected BaseStoreActivity.StoreKind getStoreKind() {
        return this.storeKind;
    }

    protected void setStoreKind(BaseStoreActivity.StoreKind kind) {
        this.storeKind = kind;
    }

    protected void setupWebView() {
        boolean isTwBuild = BuildVariant.isTwBuild();
        if (isTwBuild) {
            // On the TW build back and forward are removed from the layout, although
            // updateNavigationButtons still sets their alpha.
            this.backButton.setVisibility(View.GONE);
            this.forwardButton.setVisibility(View.GONE);
        }
        this.webView = (WebView) this.findViewById(R.id.activity_store_web_view);
        // The WebView's child views are removed before it is set up.
        this.webView.removeAllViews();
        WebViewClient client = this.createWebViewClient();
        this.webView.setWebViewClient(client);
        this.webSettings = this.webView.getSettings();
        this.webSettings.setJavaScriptEnabled(true);
        this.webSettings.setDomStorageEnabled(true);
        // The suffix is appended to the WebView's default user agent, so the platform's own
        // identification stays at the front.
        String userAgent = this.webSettings.getUserAgentString();
        WebViewManager webViewManager = WebViewManager.getInstance();
        userAgent = userAgent + webViewManager.buildUserAgentSuffix(this);
        KReaderLog.warn("UserAgent : " + userAgent);
        this.webSettings.setUserAgentString(userAgent);
        // Applies the dark-mode setting through a static helper of WebBrowserStoreActivity.
        WebBrowserStoreActivity.applyAlgorithmicDarkening(this.webSettings);
        WebChromeClient webChromeClient = new WebChromeClient() {
            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                AlertDialog dialog = new AlertDialog.
                        Builder(BaseStoreActivity.this).
                        setMessage(message).
                        setCancelable(false).
                        setPositiveButton(R.string.common_dialog_button_ok,
                                (DialogInterface.OnClickListener) (dialog1, which) -> result.cancel()).
                        create();
                dialog.show();
                return true;
            }

            @Override
            public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
                AlertDialog dialog = new AlertDialog.
                        Builder(BaseStoreActivity.this).
                        setMessage(message).
                        setCancelable(false).
                        setPositiveButton(R.string.common_dialog_button_ok,
                                (DialogInterface.OnClickListener) (dialog1, which) -> result.confirm()).
                        setNegativeButton(R.string.common_dialog_button_cancel,
                                (DialogInterface.OnClickListener) (dialog2, which) -> result.cancel()).
                        create();
                dialog.show();
                return true;
            }
        };
        this.webView.setWebChromeClient(webChromeClient);
        // WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED and
        // View.LAYER_TYPE_HARDWARE, so the window and the WebView are both drawn with hardware
        // acceleration.
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        this.webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        // On these builds Adjust is only registered once the user has agreed to it.
        boolean bwBuild = BuildVariant.isBwBuild();
        // On non-bw builds the bridge is always registered; on bw builds it is registered only
        // after the stored agreement check passes.
        if (!bwBuild || AppPreferences.isAdjustConfirmAgree(this)) {
            Application application = this.getApplication();
            AdjustBridge.registerAndGetInstance(application, this.webView);
        }
        // Scripts on any page loaded in this WebView can reach this object as
        // window.AnalyticsWebInterface.
        this.webView.addJavascriptInterface(new AnalyticsWebInterface(this), "AnalyticsWebInterface");
    }

    @Override
    public final void onRefresh() {
        this.webView.reload();
        this.updateNavigationButtons();
    }

    /**
     * Passed to this activity as the serializable "StoreKind" extra. updateForStoreKind switches
     * on the ordinals, so reordering or inserting constants changes which header and footer setup
     * each kind gets.
     */
    public enum StoreKind {
        STORE,
        NORMAL,
        SUBSCRIPTION,
        MYPAGE,
        NOTIFICATION;

    }

}
