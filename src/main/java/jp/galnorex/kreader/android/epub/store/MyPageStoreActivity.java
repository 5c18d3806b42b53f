package jp.galnorex.kreader.android.epub.store;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import line.LineLoginResult;
import line.LineLoginApi;
import auth.AuthApis;
import com.google.android.gms.common.api.GoogleApiClient;
import social.login.LoginManager;
import social.login.LoginResult;

import app.sync.ApiResultCode;
import app.sync.HoldInstructionRequest;
import app.sync.MarkingListFetchTask;
import app.sync.UrlBuilder;

import app.auth.token.LoginProvider;
import app.auth.token.TokenStore;

import social.core.AccessToken;
import social.core.CallbackManager;
import social.core.FacebookAuthorizationException;
import social.core.FacebookCallback;
import social.core.FacebookException;
import social.core.FacebookSdk;
import social.core.GraphRequest;
import social.core.GraphResponse;
import social.core.LoggingBehavior;

import web.BaseWebViewClient;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.google.android.gms.auth.api.signin.GoogleSignInOptions;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.galnorex.kreader.android.epub.R;
import jp.galnorex.kreader.android.epub.auth.AppInitializer;
import jp.galnorex.kreader.android.epub.auth.CookieFetchTask;
import jp.galnorex.kreader.android.epub.auth.GoogleSignInHelper;
import jp.galnorex.kreader.android.epub.auth.LoginActivity;
import jp.galnorex.kreader.android.epub.bookshelf.BookshelfListActivity;
import jp.galnorex.kreader.android.epub.support.AppPreferences;
import jp.galnorex.kreader.android.epub.support.AsyncTaskWrapper;
import jp.galnorex.kreader.android.epub.support.BuildVariant;
import jp.galnorex.kreader.android.epub.support.CookieHelper;
import jp.galnorex.kreader.android.epub.support.DeviceRegistrar;
import jp.galnorex.kreader.android.epub.support.EpubTextUtils;
import jp.galnorex.kreader.android.epub.support.KReaderLog;

import org.json.JSONException;
import org.json.JSONObject;

import util001.framework.init.AppStrings;

public class MyPageStoreActivity extends BaseStoreActivity
{
    private static String schemePrefix;
    private static final Pattern wildcardPattern;
    private static final Pattern lineCooperatePattern;
    private static final Pattern googleCooperatePattern;
    private static final Pattern facebookCooperatePattern;
    private static final Pattern holdTerminalPattern;
    private static final Pattern subscriptionStorePattern;
    private GoogleApiClient signInClient;
    CallbackManager callbackManager;

    static {

        // Determine the URI scheme prefix based on the build variant
        schemePrefix = BuildVariant.isThBuild() ? "thbwapp[3]*://" :
                (BuildVariant.isTwBuild() ? "twbwapp[3]*://" : "galnorex[3]*://");

        // Initialize regex patterns for different store operations
        lineCooperatePattern = Pattern.compile(schemePrefix + "line-cooperate\\?");
        googleCooperatePattern = Pattern.compile(schemePrefix + "google-cooperate\\?");
        facebookCooperatePattern = Pattern.compile(schemePrefix + "facebook-cooperate\\?");
        holdTerminalPattern = Pattern.compile(schemePrefix + "holdterminal_instruction\\?.*");
        subscriptionStorePattern = Pattern.compile(schemePrefix + "subscription_store\\?url=(.*)$");
        wildcardPattern = Pattern.compile(AppStrings.wildcardRegex);
    }

    private void syncSessionCookie() {
        String storedCookie = null;

        // Retrieve current cookies from the WebView's cookie manager
        Map currentCookies = CookieHelper.getCookies(getString(R.string.bwstore_domain_name) + AppStrings.cookieDomainSuffix);

        // Check if JSESSIONID is present in the current cookies
        if (currentCookies.containsKey("JSESSIONID")) {
            storedCookie = (String) currentCookies.get("JSESSIONID");
            KReaderLog.warn("now JSESSIONID : " + (storedCookie != null ? "<hidden>" : null));
        }

        // Retrieve the internally stored session cookie
        String currentCookie = AppPreferences.getInternalStoreSessionCookie(this);
        KReaderLog.warn("saved JSESSIONID : " + (currentCookie != null ? "<hidden>" : null));

        // If either session cookie is missing, load the store URL without adding any cookies
        if (storedCookie == null || currentCookie == null) {
            webView.loadUrl(storeUrl, buildRequestHeaders());
            return;
        }

        // If the stored session cookie exists and matches the current session cookie, load the store URL
        if (currentCookie != null && storedCookie != null && currentCookie.equals(storedCookie)) {
            webView.loadUrl(storeUrl, buildRequestHeaders());
            return;
        }

        // Fetch the latest cookies asynchronously
        new CookieFetchTask(UrlBuilder.getLoginUrl(this), new CookieFetchTask.CookieCallback() {
            @Override
            public void onCookiesReceived(String cookies) {
                // If no cookies are received, exit the method
                if (EpubTextUtils.isNullOrEmpty(cookies)) return;

                // Enable cookie manager and initialize cookie synchronization manager
                CookieManager cookieManager = CookieManager.getInstance();
                cookieManager.setAcceptCookie(true);
                CookieSyncManager.createInstance(MyPageStoreActivity.this);

                // Parse the received cookies and store them in a map
                HashMap newCookieMap = new HashMap();
                String[] cookiePairs = cookies.split(";");
                int length = cookiePairs.length;

                for (int i = 0; i < length; ++i) {
                    String[] cookie = cookiePairs[i].trim().split("=", 2);

                    // Only process valid key-value cookie pairs
                    if (cookie.length == 2) {
                        // Skip adding cookies that are ignored
                        if (CookieHelper.isIgnoredCookie(cookie[0])) {
                            continue;
                        }

                        // Store the cookie name and value in the map
                        newCookieMap.put(cookie[0], cookie[1]);
                    }
                }

                // Add the internally stored session cookie to the map
                newCookieMap.put("JSESSIONID", AppPreferences.getInternalStoreSessionCookie(MyPageStoreActivity.this));

                // Store the updated cookies into the WebView's cookie manager
                CookieHelper.setCookies(newCookieMap, cookieManager, MyPageStoreActivity.this);
                KReaderLog.warn("cookieManager setCookie = " + (cookieManager.getCookie(getString(R.string.bwstore_domain_name) + AppStrings.cookieDomainSuffix) != null ? "<hidden>" : null));

                // Reload only when the WebView exists and is not enabled
                if (webView != null && !webView.isEnabled()) {
                    webView.loadUrl(storeUrl, buildRequestHeaders());
                }
            }
        }).executeOnThreadPool(new Void[0]);
    }

    private void openBookshelf(String instructionCode) {
        AppInitializer.logout(this);
        BookshelfListActivity.startWithSource(this, instructionCode);
        new BookshelfLoadTask(instructionCode, this).executeOnThreadPool(new Void[0]);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Handle LINE login result
        if (requestCode == 99) {
            LineLoginResult loginResult = LineLoginApi.getLoginResultFromIntent(data);
            KReaderLog.warn("ResponseCode : " + loginResult.getResponseCode().toString());

            switch (loginResult.getResponseCode().ordinal()) {
                case 0:
                    LoginProvider provider = BuildVariant.isThBuild() ? LoginProvider.LINE_TH : LoginProvider.LINE;
                    String accessToken = loginResult.getLineCredential().getAccessToken().getTokenString();

                    // Create parameters for the token
                    Map<String, String> tokenParams = new HashMap<>();
                    tokenParams.put("access_token", accessToken);

                    // Account identifier passed to the sign-in task
                    String account = loginResult.getLineProfile().getUserId();

                    // Perform login task
                    new MarkingListFetchTask(this, provider, account, tokenParams, new MarkingListFetchTask.FetchCallback() {
                        @Override
                        public void onSuccess() {
                            Toast.makeText(MyPageStoreActivity.this.getApplicationContext(), R.string.apierror_16000, Toast.LENGTH_SHORT).show();
                            KReaderLog.error("failed to get LINE sign-in redirect URL.");
                        }

                        @Override
                        public void onFailure(String redirectUrl) {
                            // Load the redirect URL returned by the sign-in task
                            if (webView != null) {
                                webView.loadUrl(redirectUrl, buildRequestHeaders());
                            }
                        }
                    }).executeSerially(new Void[0]);
                    return;

                case 1:
                case 4:
                    // No error is shown for these response codes
                    return;

                default:
                    // Any other response code is reported as an error
                    Toast.makeText(getApplicationContext(), R.string.apierror_16000, Toast.LENGTH_SHORT).show();
                    KReaderLog.error("LINE sign-in failed : " + loginResult.getErrorData().toString());
            }
            return;
        }
        // Handle Google login result
        else if (requestCode == 10) {
            // If the sign-in was canceled, exit
            if (resultCode == Activity.RESULT_CANCELED) {
                return;
            }

            LoginProvider provider = BuildVariant.isThBuild() ? LoginProvider.GOOGLE_TH : LoginProvider.GOOGLE;
            GoogleSignInHelper.handleSignInResult(data, new GoogleSignInHelper.SignInCallback() {
                @Override
                public void onSignInSuccess(String email) {
                    // Perform login task with Google sign-in
                    new MarkingListFetchTask(MyPageStoreActivity.this, provider, email, null, new MarkingListFetchTask.FetchCallback() {
                        @Override
                        public void onSuccess() {
                            Toast.makeText(getApplicationContext(), R.string.apierror_16000, Toast.LENGTH_SHORT).show();
                            KReaderLog.error("failed to get Google sign-in redirect URL.");
                        }

                        @Override
                        public void onFailure(String redirectUrl) {
                            // Load the redirect URL returned by the sign-in task
                            if (webView != null) {
                                webView.loadUrl(redirectUrl, buildRequestHeaders());
                            }
                        }
                    }).executeSerially(new Void[0]);
                }

                @Override
                public void onSignInFailure() {
                    // Show error toast
                    Toast.makeText(getApplicationContext(), R.string.apierror_16000, Toast.LENGTH_SHORT).show();
                }
            });
            return;
        }

        // Handle Facebook SDK callback if applicable
        if (FacebookSdk.isFacebookRequestCode(requestCode)) {
            // Pass the result to the Facebook callback manager
            boolean isResultReceived = callbackManager.onActivityResult(requestCode, resultCode, data);
            if (!isResultReceived) {
                return;
            }

            // Log the current access token state
            AccessToken currentSession = AccessToken.getCurrentAccessToken();
            if (currentSession != null) {
                KReaderLog.warn("mAccessToken : " + currentSession);
                String accessToken = currentSession.getToken();
                KReaderLog.warn("mAccessToken : " + (accessToken != null ? "<hidden>" : null));
            }
        }
    }

    /**
     * Sets up Facebook login where available and loads the store page.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Facebook login is only set up for bw and tw builds
        if (BuildVariant.isBwBuild() || BuildVariant.isTwBuild()) {
            if (BuildVariant.isDebugBuild()) {
                // Enable Facebook logging in debug mode
                FacebookSdk.setIsDebugEnabled(true);

                // Include access tokens in logs for debugging
                FacebookSdk.addLoggingBehavior(LoggingBehavior.INCLUDE_ACCESS_TOKENS);
            }

            // Initialize Facebook callback manager and register login callback
            callbackManager = CallbackManager.Factory.create();
            LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
                @Override
                public void onSuccess(LoginResult loginResult) {
                    // Handle successful Facebook login
                    onLoginSuccess(loginResult);
                }

                @Override
                public void onCancel() {
                    // Handle cancel
                    KReaderLog.warn("FacebookCallback.onCancel");
                }

                @Override
                public void onError(FacebookException error) {
                    // Handle login error
                    KReaderLog.error("FacebookCallback.onError : " + error);

                    // Close the screen on an authorization error while a session exists
                    if (error instanceof FacebookAuthorizationException) {
                        AccessToken currentSession = AccessToken.getCurrentAccessToken();
                        if (currentSession == null) return;
                        finish();
                    }
                }

                public void onLoginSuccess(LoginResult loginResult) {
                    // Prepare a Graph API request to retrieve 'token_for_business'
                    GraphRequest fbRequest = GraphRequest.newMeRequest(loginResult.getAccessToken(), new GraphRequest.GraphJSONObjectCallback() {
                        @Override
                        public void onCompleted(JSONObject result, GraphResponse response) {
                            try {
                                // Extract 'token_for_business'
                                String account = result.getString("token_for_business");
                                new MarkingListFetchTask(MyPageStoreActivity.this, LoginProvider.FACEBOOK, account, null, new MarkingListFetchTask.FetchCallback() {
                                    @Override
                                    public void onSuccess() {
                                        Toast.makeText(MyPageStoreActivity.this.getApplicationContext(), R.string.apierror_16000, Toast.LENGTH_SHORT).show();
                                    }

                                    @Override
                                    public void onFailure(String redirectUrl) {
                                        // Load the redirect URL returned by the sign-in task
                                        if (webView != null) {
                                            webView.loadUrl(redirectUrl, buildRequestHeaders());
                                        }
                                    }
                                }).executeSerially(new Void[0]);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });

                    Bundle parameters = new Bundle();
                    parameters.putString("fields", "token_for_business");
                    fbRequest.setParameters(parameters);
                    fbRequest.executeAsync();
                }
            });
        }
        // Sync the session cookies
        CookieHelper.syncCookies(this);

        // Make sure the store session cookie is set
        syncSessionCookie();

        // Load the store URL in the WebView with custom request headers
        if (webView != null) {
            webView.loadUrl(storeUrl, buildRequestHeaders());
        }
    }

    @Override
    protected WebViewClient createWebViewClient() {
        return new SnsWebViewClient();
    }

    private final class SnsWebViewClient extends BaseWebViewClient {
        private final GoogleApiClient googleApiClient;

        private SnsWebViewClient() {
            super(MyPageStoreActivity.this);
            // Initialize the Google Sign-In client during construction
            String serverClientId  = getString(R.string.default_web_client_id);
            GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestIdToken(serverClientId)
                    .requestEmail()
                    .build();

            googleApiClient = new GoogleApiClient.Builder(MyPageStoreActivity.this)
                    .addApi(AuthApis.SIGN_IN_API, gso)
                    .build();

            googleApiClient.connect();
        }

        /**
         * URL load completed
         */
        @Override
        public final void onPageFinished(final WebView view, final String url) {
            // Update the enabled/disabled state of navigation buttons
            updateNavigationButtons();

            // Call the parent's onPageFinished method to handle any default behavior
            super.onPageFinished(view, url);

            // Sync session cookies with the app after the page finishes loading
            CookieHelper.syncCookies(MyPageStoreActivity.this);
        }

        /**
         * URL loaded in the web view
         */
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            KReaderLog.info("onPageStarted : " + url);

            // Compile a regex pattern to match specific URL paths for SNS cooperation
            Pattern wildcardPattern = Pattern.compile(UrlBuilder.getAppUrl("/my/sns/cooperate/show", MyPageStoreActivity.this) + AppStrings.wildcardRegex);
            Matcher wildcardMatcher = wildcardPattern.matcher(url);

            // If the URL matches the SNS cooperation page, sign out of Google and Facebook
            if (wildcardMatcher.matches()) {
                signInClient = GoogleSignInHelper.buildGoogleApiClient(getApplicationContext(), new Runnable() {
                    /**
                     * Runnable that signs out from Google when triggered
                     */
                    @Override
                    public void run() {
                        GoogleSignInHelper.signOut(signInClient);
                    }
                });
                signInClient.connect();

                // Log out of Facebook if an access token exists
                AccessToken curSession = AccessToken.getCurrentAccessToken();
                if (curSession != null) {
                    LoginManager.getInstance().logOut();
                }
            }

            // Call the parent's onPageStarted method
            super.onPageStarted(view, url, favicon);
        }

        /**
         * URL load overriding event
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            KReaderLog.info("shouldOverrideUrlLoading : " + url);

            // Check if the URL matches the hold terminal pattern
            boolean holdTerminalPatternMatches = holdTerminalPattern.matcher(url).matches();

            // If the URL matches the hold terminal pattern
            if (holdTerminalPatternMatches) {
                Uri uri = Uri.parse(url);
                String instructionCode = uri.getQueryParameter("instructionCode");
                String instructionDateParam = uri.getQueryParameter("instructionDate");
                if (instructionCode == null) {
                    return true;
                }

                // Ignore instructions without a numeric date
                if (!EpubTextUtils.isLongNumeric(instructionDateParam)) {
                    return true;
                }
                int instructionDate;
                try {
                    instructionDate = Integer.parseInt(instructionDateParam);
                } catch (NumberFormatException e) {
                    return true;
                }

                // Skip instructions that were already handled
                int lastInstructionDate = AppPreferences.getLastInstructionDate(MyPageStoreActivity.this);
                if (lastInstructionDate >= instructionDate) {
                    return true;
                }

                // "02": initialize the device and open the bookshelf
                if (instructionCode.equals("02")) {
                    KReaderLog.warn("MyPageStoreActivity instruction initialize : " + instructionDate);
                    AppPreferences.setInstructionInitializeDate(MyPageStoreActivity.this, instructionDate);
                    AppPreferences.setLastInstructionDate(MyPageStoreActivity.this, instructionDate);
                    new DeviceRegistrar(MyPageStoreActivity.this, false).registerWithCallbacks(false, new DeviceRegistrar.OnCompleteCallback() {
                        @Override
                        public void onComplete() {
                            MyPageStoreActivity.this.openBookshelf(instructionCode);
                        }
                    }, new DeviceRegistrar.ErrorCallback() {
                        @Override
                        public void onError(ApiResultCode result) {
                            MyPageStoreActivity.this.openBookshelf(instructionCode);
                        }
                    });
                    return true;
                }

                // "01": logout, then load the redirect URL
                if (!instructionCode.equals("01")) {
                    return true;
                }
                KReaderLog.warn("MyPageStoreActivity instruction logout : " + instructionDate);
                AppPreferences.setLastInstructionDate(MyPageStoreActivity.this, instructionDate);
                String redirectUrl = uri.getQueryParameter("redirectUrl");
                if (view != null) {
                    // Send the custom request headers only to the app's own URLs
                    Pattern appUrlPattern = Pattern.compile(UrlBuilder.buildApiUrl(AppStrings.wildcardRegex, MyPageStoreActivity.this));
                    if (redirectUrl != null && appUrlPattern.matcher(redirectUrl).matches()) {
                        view.loadUrl(redirectUrl, buildRequestHeaders());
                    } else {
                        view.loadUrl(redirectUrl);
                    }
                }
                return true;
            }

            // Check if the URL matches the Google cooperation pattern
            boolean googleCooperatePatternMatches = googleCooperatePattern.matcher(url).matches();
            // If the URL matches the Google cooperation pattern
            if (googleCooperatePatternMatches) {
                // check if Google Play Services is available
                GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
                int resultCode = googleApiAvailability.isGooglePlayServicesAvailable(MyPageStoreActivity.this);

                // If Google Play Services is not available
                if (resultCode != ConnectionResult.SUCCESS) {
                    // Let Google Play Services show its own error dialog for this status
                    if (resultCode == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED) {
                        googleApiAvailability.showErrorDialogFragment(MyPageStoreActivity.this, resultCode, 11, null);
                        return true;
                    }

                    // Otherwise offer to open the store page
                    AlertDialog.Builder dialog = new AlertDialog.Builder(MyPageStoreActivity.this);
                    dialog.setMessage(R.string.ge_google_api_not_found); // Set the message
                    // Set the OK button listener
                    dialog.setPositiveButton(R.string.ge_update_google_store_positive_button, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            String url = UrlBuilder.getBaseUrl(MyPageStoreActivity.this);
                            // Create an intent to open the app store URL
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                            finish();
                        }
                    });
                    // Set the Cancel button listener
                    dialog.setNegativeButton(R.string.ge_update_google_store_negative_button, null);
                    // Prevent cancel events with BACK key
                    dialog.setCancelable(false);
                    dialog.show();
                    return true;
                }

                // start Google sign-in
                startActivityForResult(GoogleSignInHelper.getSignInIntent(signInClient), 10);
                return true;
            }

            // Check if the URL matches the LINE cooperation pattern
            boolean lineCooperatePatternMatches = lineCooperatePattern.matcher(url).matches();
            // If the URL matches the LINE cooperation pattern
            if (lineCooperatePatternMatches) {
                try {
                    // Create an intent to start the LINE login activity
                    Intent intent = LineLoginApi.getLoginIntent(MyPageStoreActivity.this, LoginActivity.lineChannelId);
                    startActivityForResult(intent, 99);
                } catch (Exception e) {
                    Toast.makeText(getApplicationContext(), R.string.apierror_16000, Toast.LENGTH_SHORT).show();

                    // Log the exception
                    KReaderLog.error(e.toString());
                }
                return true;
            }

            // Check if the URL matches the Facebook cooperation pattern
            boolean facebookCooperatePatternMatches = facebookCooperatePattern.matcher(url).matches();
            // If the URL matches the Facebook cooperation pattern
            if (facebookCooperatePatternMatches) {
                try {
                    // Start the Facebook login with read permissions
                    LoginManager.getInstance().logInWithReadPermissions(MyPageStoreActivity.this, Arrays.asList("email", "public_profile", "user_friends"));
                } catch (Exception e) {
                    // If there is an error with Facebook login
                    Toast.makeText(getApplicationContext(), R.string.apierror_16000, Toast.LENGTH_SHORT).show();
                    KReaderLog.error(e.toString());
                }
                return true;
            }

            // Check if the URL matches the subscription store pattern
            Matcher subscriptionStoreMatcher = subscriptionStorePattern.matcher(url);
            // If the URL matches the subscription store pattern
            if (subscriptionStoreMatcher.matches()) {
                // get the subscription URL
                String subscriptionUrl = subscriptionStoreMatcher.group(1);
                CookieManager cookieManager = CookieManager.getInstance();

                // Accept cookies
                cookieManager.setAcceptCookie(true);

                // open mixed content
                webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);

                // Allow third-party cookies
                cookieManager.setAcceptThirdPartyCookies(webView, true);

                // Flush the cookie manager
                cookieManager.flush();

                // Read the bwstore domain cookies
                Map bwstoreCookieMap = CookieHelper.getCookies(getString(R.string.bwstore_domain_name) + AppStrings.cookieDomainSuffix);
                // Without member cookies, open the subscription URL directly
                if (!bwstoreCookieMap.containsKey("bwmember") && !bwstoreCookieMap.containsKey("bweternity")) {
                    try {
                        // Decode the subscription URL
                        if (BuildVariant.isBwBuild()) {
                            StoreLauncher.openSubscriptionUrl(MyPageStoreActivity.this, URLDecoder.decode(subscriptionUrl, "UTF-8"));
                        } else {
                            StoreLauncher.openNormalStore(MyPageStoreActivity.this, URLDecoder.decode(subscriptionUrl, "UTF-8"));
                        }
                    } catch (UnsupportedEncodingException e) {
                        // ignore
                    }
                    return true;
                }

                // Save the JSESSIONID cookie if none is stored yet
                String jsession = AppPreferences.getInternalStoreSessionCookie(MyPageStoreActivity.this);
                boolean jsesionValueEmpty = EpubTextUtils.isNullOrEmpty(jsession);
                if (jsesionValueEmpty) {
                    AppPreferences.setInternalStoreSessionCookie(MyPageStoreActivity.this, (String) bwstoreCookieMap.get("JSESSIONID"));
                }
                new CookieFetchTask(UrlBuilder.getLoginUrl(MyPageStoreActivity.this), new CookieFetchTask.CookieCallback() {
                    /**
                     * will sync the cookie
                     */
                    @Override
                    public void onCookiesReceived(String cookies) {
                        // check if the cookies are empty
                        if (!EpubTextUtils.isNullOrEmpty(cookies)) {
                            // Create an instance for cookie sync manager
                            CookieSyncManager.createInstance(MyPageStoreActivity.this);
                            String[] cookieArray = cookies.split(";");
                            int cooLeng = cookieArray.length;

                            // setting up the cookie from cookie arr
                            for (int index = 0; index < cooLeng; ++index) {
                                String[] cookieAttrArray = cookieArray[index].trim().split("=", 2);
                                if (2 == cookieAttrArray.length) {
                                    if (!CookieHelper.isIgnoredCookie(cookieAttrArray[0])) {
                                        String cookieAttrName = cookieAttrArray[0];
                                        String cookieAttrValue = cookieAttrArray[1];
                                        String cookieAuthDn = UrlBuilder.domain;
                                        String cookieString = cookieAttrName + "=" + cookieAttrValue + "; domain=" + cookieAuthDn;
                                        // setting the cookie
                                        cookieManager.setCookie(cookieAuthDn, cookieString);
                                        // sync the cookie
                                        CookieSyncManager.getInstance().sync();
                                    }
                                }
                            }
                            KReaderLog.debug("cookieManager setCookie = " + (cookieManager.getCookie(MyPageStoreActivity.this.getString(R.string.bwstore_domain_name) + AppStrings.cookieDomainSuffix) != null ? "<hidden>" : null));
                        }

                        try {
                            if (BuildVariant.isBwBuild()) {
                                StoreLauncher.openSubscriptionUrl(MyPageStoreActivity.this, URLDecoder.decode(subscriptionUrl, "UTF-8"));
                            } else {
                                StoreLauncher.openNormalStore(MyPageStoreActivity.this, URLDecoder.decode(subscriptionUrl, "UTF-8"));
                            }
                        } catch (UnsupportedEncodingException e) {
                            // ignore
                        }
                    }
                }).executeOnThreadPool(new Void[0]);
                return true;
            }

            // Check if the URL matches the login pattern
            Pattern wildcardPattern = Pattern.compile(UrlBuilder.getAppUrl("/login.*", MyPageStoreActivity.this));
            boolean wildcardPatternMatches = wildcardPattern.matcher(url).matches();

            if (wildcardPatternMatches) {
                //Clearing the session
                CookieHelper.clear(null);
                AppPreferences.clearNicoCookies(MyPageStoreActivity.this);
                AppPreferences.clearPortalCookies(MyPageStoreActivity.this);

                // Create an AlertDialog to handle session timeout
                AlertDialog.Builder builder = new AlertDialog.Builder(MyPageStoreActivity.this);

                // Set the title and message for the AlertDialog
                builder.setTitle(R.string.sessiontimeout_alert_title);
                builder.setMessage(R.string.sessiontimeout_alert_message);

                // Set the OK button listener
                builder.setPositiveButton(R.string.sessiontimeout_alert_ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                signInClient = GoogleSignInHelper.buildGoogleApiClient(getApplicationContext(), new Runnable() {
                                    /**
                                     * Runnable that signs out from Google when triggered
                                     */
                                    @Override
                                    public void run() {
                                        GoogleSignInHelper.signOut(signInClient);
                                    }
                                });
                                signInClient.connect();

                                // Start the login activity
                                Intent intent = new Intent();
                                intent.setClass(MyPageStoreActivity.this, LoginActivity.class);
                                finish();
                                startActivity(intent);

                            }
                        });

                // Prevent cancel events with BACK key
                builder.setCancelable(false);

                // show the alert 
                builder.show();

                return true;
            }

            // Check if the URL matches the password edit page
            Matcher passwordPattern = Pattern.compile(UrlBuilder.getAppUrl("/my/password/edit", MyPageStoreActivity.this)).matcher(url);
            // logout confirmation page
            Matcher logoutPattern = Pattern.compile(UrlBuilder.getAppUrl("/my/holdterminal/logout/instruction/confirm", MyPageStoreActivity.this)).matcher(url);
            if (passwordPattern.matches() || logoutPattern.matches()) {
                // Check if the token store has a token
                TokenStore tokenStorage = new TokenStore(MyPageStoreActivity.this);
                boolean hasToken = tokenStorage.hasToken();
                if (hasToken) {
                    // get token for storage
                    String token = tokenStorage.getToken().getAccessToken();
                    // check if the token is null or empty
                    boolean authTokenIsNullOrEmpty = EpubTextUtils.isNullOrEmpty(token);
                    if (!authTokenIsNullOrEmpty) {
                        // append the token to the URL
                        url = url + "?xBwToken=" + token;

                        // Reload the WebView with the URL including the token
                        if (view != null) {
                            view.loadUrl(url, buildRequestHeaders());
                        }
                        return true;
                    }
                }

                // load the original url if token is empty
                if (view != null) {
                    view.loadUrl(url, buildRequestHeaders());
                }
                return true;
            }

            // Check if the URL matches the wildcard pattern
            Pattern wildcardPatternPattern = Pattern.compile(UrlBuilder.buildApiUrl(AppStrings.wildcardRegex, MyPageStoreActivity.this));
            boolean wildcardPatternMatcher = wildcardPatternPattern.matcher(url).matches();

            // Check if the URL matches the wildcard pattern
            if (wildcardPatternMatcher) {
                // Load the URL with the custom request headers
                if (view != null) {
                    view.loadUrl(url, buildRequestHeaders());
                }
                return true;
            }

            return super.shouldOverrideUrlLoading(view, url);
        }
    }

    static class BookshelfLoadTask extends AsyncTaskWrapper<Void, Void, Void> {
        /**
         * Holds the HoldInstruction code to be used in the task
         */
        String instructionCode;

        /**
         * A weak reference to the holding MyPageStoreActivity to prevent memory leaks
         */
        private WeakReference activityRef;

        /**
         * Constructor for creating a BookshelfLoadTask with the provided instruction code
         * and the current MyPageStoreActivity instance
         */
        BookshelfLoadTask(String instructionCode, MyPageStoreActivity activity) {
            this.instructionCode = instructionCode;
            this.activityRef = new WeakReference(activity);
        }

        /**
         * The method that runs in the background thread to perform the task of fetching
         * the hold instruction request with the given instruction code.
         */
        @Override
        protected Void doInBackground(Void... params) {
            MyPageStoreActivity activity = (MyPageStoreActivity) activityRef.get();

            // Send the hold instruction request with the instruction code and device UUID
            HoldInstructionRequest.InstructionLogRequest request = new HoldInstructionRequest(activity, false).new InstructionLogRequest(instructionCode,
                    AppInitializer.getDeviceUuid(activity));
            request.sendLog();

            return null;
        }
    }
}
