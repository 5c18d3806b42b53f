/*
 * Drives store sign-in inside a shared WebView: it loads the server login page with version
 * headers, watches finished pages to capture session and remember-me cookies, and intercepts
 * custom-scheme URLs to start Google, LINE or Facebook sign-in or to pick up an authorization
 * code. Provider sign-ins go through FetchTask, whose token code becomes a provider auth URL
 * loaded back into the WebView, while the authorization code is posted by the TOKEN_LOADER_ID
 * loader before DeviceAuthenticator and LoginTask run. When LOGIN_LOADER_ID finishes, background
 * sync, cookie copying and device-token registration start, followed by the sync notice,
 * course-status checks on Bw builds, the privacy options dialog and the result dialog.
 * pendingLoaderId and tokenRequestBody let onResume restart a lost loader, and the loadFailed flag
 * carries errors from onReceivedError into onPageFinished.
 */
package jp.galnorex.kreader.android.epub.auth;

import org.json.JSONException;

import org.json.JSONObject;

import social.login.LoginManager;
import social.login.LoginResult;

import app.sync.ApiPaths;
import app.sync.ApiResultCode;
import app.sync.BackgroundSyncTask;
import app.sync.BookshelfSyncTask3;
import app.sync.FetchTask;
import app.sync.MapRequestTask;
import app.sync.MessageCountSyncTask;
import app.sync.UrlBuilder;

import app.auth.token.LoginProvider;
import app.auth.token.TokenStore;
import app.dialog.LayoutModes;
import app.dialog.SyncConfirmPrefs;
import app.dialog.WaitDialog;
import app.dialog.WebViewManager;
import app.license.CryptoUtil;
import app.subscription.CourseStatusManager;
import app.subscription.SubscriptionUtil;

import com.google.android.gms.common.api.GoogleApiClient;

import social.core.AccessToken;
import social.core.CallbackManager;
import social.core.FacebookAuthorizationException;
import social.core.FacebookCallback;
import social.core.FacebookException;
import social.core.FacebookSdk;
import social.core.GraphRequest;
import social.core.GraphResponse;
import social.core.LoggingBehavior;

import line.LineLoginApi;
import line.LineLoginResult;

import web.BaseWebViewClient;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.AsyncTaskLoader;
import androidx.loader.content.Loader;

import com.adjust.sdk.webbridge.AdjustBridge;
import auth.AuthApis;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.Status;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.galnorex.kreader.android.epub.R;
import jp.galnorex.kreader.android.epub.books.BookListActivity;
import jp.galnorex.kreader.android.epub.books.mybook.MyBookListActivity;
import jp.galnorex.kreader.android.epub.bookshelf.ApplicationPreferenceActivity;
import jp.galnorex.kreader.android.epub.bookshelf.BookshelfViewPagerActivity;
import jp.galnorex.kreader.android.epub.bookshelf.EditBookshelfActivity;
import jp.galnorex.kreader.android.epub.store.InnerStoreActivity;
import jp.galnorex.kreader.android.epub.store.WebBrowserStoreActivity;
import jp.galnorex.kreader.android.epub.support.ApplicationStatus;
import jp.galnorex.kreader.android.epub.support.AppPreferences;
import jp.galnorex.kreader.android.epub.support.EpubTextUtils;
import jp.galnorex.kreader.android.epub.support.LoginDialogUtil;
import jp.galnorex.kreader.android.epub.support.BuildVariant;
import jp.galnorex.kreader.android.epub.support.KReaderLog;
import jp.galnorex.kreader.android.epub.support.LoginState;
import jp.galnorex.kreader.android.epub.support.NetworkUtils;
import jp.galnorex.kreader.android.epub.support.CookieHelper;
import jp.galnorex.kreader.android.epub.support.AutoSyncBookshelfManager;
import jp.galnorex.kreader.android.epub.support.DeviceTokenRegistrar;
import jp.galnorex.kreader.android.epub.support.ThemeUtils;
import jp.galnorex.kreader.android.epub.viewer.epub.epubviewer.EpubViewerSettings;
import jp.galnorex.kreader.android.epub.widget.FooterView;
import jp.galnorex.kreader.android.epub.widget.KreaderBaseActivity;

import util001.framework.init.AppStrings;

public class LoginActivity extends WebBrowserStoreActivity implements LoaderManager.LoaderCallbacks {
    /**
     * The four redirect patterns are null until onCreate builds them, because
     * UrlBuilder.getFullUrl needs a Context. onPageFinished reads PORTAL_REMEMBER_ME_COOKIE when a
     * finished URL matches any of the four, and onPageStarted logs matches of the first one.
     */
    private Pattern redirectPattern;
    private Pattern secondRedirectPattern;
    private Pattern thirdRedirectPattern;
    private Pattern fourthRedirectPattern;

    /**
     * Compiled from the wildcard alone; when a finished page's URL matches it, onPageFinished
     * syncs cookies and stores the JSESSIONID value for the internal store.
     */
    private static final Pattern sessionPagePattern = Pattern.compile(AppStrings.urlWildcard);

    // Intent Extras
    private static final String KEY_MESSAGE_RES_ID = "jp.galnorex.kreader.android.epub.auth.LoginActivity.message.res.id";
    /**
     * When this extra is true, onCreate inserts AppStrings.entryQuery into the login URL; when it
     * is missing, false is used.
     */
    private static final String EXTA_IS_ENTRY = "isEntry";

    /** Google サインインのリクエストコード */
    private static final int RC_SIGN_IN = 10;

    /**
     * Set to true by onReceivedError and read by onPageFinished to decide between the network
     * error dialog and normal page handling; showErrorPage and the finish-on-error branch reset it
     * to false.
     */
    private boolean loadFailed;
    /**
     * The build variant picks one of two patterns; each matches a whole cookie string that
     * contains a domain attribute for that variant's store domain, with anything before or after
     * it.
     */
    public static Pattern cookieDomainPattern = BuildVariant.isThBuild()
            ? Pattern.compile("(.*)domain=\\.ebookstore-th\\.example(.*)")
            : Pattern.compile("(.*)domain=\\.ebookstore\\.example(.*)");

    /** スキップするかどうか */
    public static boolean skipLoginScreen = false;

    /**
     * Built in shouldOverrideUrlLoading from the authorization code and kept in the field so
     * onResume can rebuild the loader bundle and retry TOKEN_LOADER_ID without the WebView sending
     * the code again.
     */
    private Map tokenRequestBody;
    /**
     * Set to TOKEN_LOADER_ID when the token loader is created and set back to null in
     * onLoadFinished; onResume reads a non-null value whose loader is gone as a load to retry.
     */
    Integer pendingLoaderId = null;

    /**
     * Created and shown by onCreateLoader for the token request and dismissed at the end of
     * showSyncDialog, so showSyncDialog needs the token loader to have been created first.
     */
    private WaitDialog progressDialog;
    /**
     * Kept by showDialogOnce so that repeated page-finished events reuse a dialog that is still
     * showing instead of stacking new ones.
     */
    private AlertDialog currentDialog;

    /**
     * Built and connected in onCreate, rebuilt in the finish-on-error branch of onReceivedError,
     * and connected again by startSignInIntent before the sign-in intent is made from it.
     */
    private GoogleApiClient authHelper;
    /**
     * A no-argument Handler binds to the looper of the thread that constructs the activity; it is
     * passed to SubscriptionUtil.syncAllEntries.
     */
    private Handler uiHandler = new Handler();

    /**
     * Receives the WebView in onCreate once it has been detached from any previous parent.
     */
    FrameLayout webContainer;
    /**
     * Filled in onCreate from the client id, the optional entry query, the redirect query and the
     * device language.
     */
    String loginUrl;

    private static final String thailandPrefix = "thbwapp";
    private static final String defaultPrefix = "galnorex";
    /**
     * urlScheme must stay declared above the login patterns: static fields initialize in textual
     * order, so moving it below them would compile the patterns with a null prefix.
     */
    public static String urlScheme = BuildVariant.isThBuild() ? thailandPrefix : defaultPrefix;
    /**
     * matches() must cover the whole URL, so a scheme URL starting with login-finished matches
     * only the first pattern, while the second needs the bare login URL with nothing after it.
     */
    private static final Pattern loginFinishedPattern = Pattern.compile(urlScheme + "://login-finished.*");
    private static final Pattern loginPattern = Pattern.compile(urlScheme + "://login");
    private static final Pattern googleLoginPattern = Pattern.compile(urlScheme + "://google-login");
    private static final Pattern lineLoginPattern = Pattern.compile(urlScheme + "://line-login");
    private static final Pattern facebookLoginPattern = Pattern.compile(urlScheme + "://facebook-login");
    /**
     * Tw builds are not Th builds, so urlScheme is the default prefix there, yet their Facebook
     * trigger uses this separate scheme; shouldOverrideUrlLoading picks this pattern only on Tw
     * builds.
     */
    private static final Pattern twbwappFacebookPattern = Pattern.compile("twbwapp://facebook-login");
    /**
     * Both Bw and the fallback give "02", so only Th builds send "T2"; the value is the apType
     * query parameter of the Google and LINE auth URLs.
     */
    public static String apType = BuildVariant.isBwBuild() ? "02" : BuildVariant.isThBuild() ? "T2" : "02";
    /**
     * Created in onCreate only on Bw or Tw builds; onActivityResult forwards Facebook request
     * codes to it so the registered FacebookCallback fires.
     */
    CallbackManager facebookManager;
    /**
     * Checked in order: Th staging, Th real, Tw staging, Tw real, and otherwise the fifth value;
     * the result is passed to LineLoginApi.getLoginIntent.
     */
    public static String lineChannelId = BuildVariant.isThStgConfig() ? "YOUR_LINE_CHANNEL_ID_1" :
            BuildVariant.isThRealConfig() ? "YOUR_LINE_CHANNEL_ID_2" :
            (BuildVariant.isTwBuild() && BuildVariant.isStgConfig()) ? "YOUR_LINE_CHANNEL_ID_3" :
            (BuildVariant.isTwBuild() && BuildVariant.isRealConfig()) ? "YOUR_LINE_CHANNEL_ID_4" : "YOUR_LINE_CHANNEL_ID_5";
    /**
     * Parsed from the ln query parameter of the login-finished URL; showLoginResultDialog picks
     * the bwjanlogin message for 1 and the other message for any other value or null, and it is
     * also handed to LoginTask.
     */
    private Integer languageId;

    /**
     * Callbacks handed to LoginTask so it can continue the flow in this activity, clear the
     * session or close LoginTask's shared progress dialog.
     */
    abstract public class BaseLoginActions {
        /**
         * An AsyncTaskLoader does not run loadInBackground on its own after restartLoader, so
         * forceLoad is what makes onLoadFinished for LOGIN_LOADER_ID fire and the post-login steps
         * start.
         */
        public final void restartLoginLoader() {
            getSupportLoaderManager().restartLoader(LOGIN_LOADER_ID, null, LoginActivity.this).forceLoad();
        }

        /**
         * Clears cookies, logs the app out and clears stored tokens before finishing, so the
         * activity closes only after all three are done.
         */
        public void logoutAndFinish() {
            CookieHelper.clear(null);
            AppInitializer.logout(LoginActivity.this);
            new TokenStore(LoginActivity.this).clear();
            finish();
        }

        /**
         * LoginTask.progressDialog is static and shared; it is set to null after dismissing, so a
         * second call returns at the first check instead of dismissing twice.
         */
        public void dismissSharedDialog() {
            if (LoginTask.progressDialog == null) {
                return;
            }

            if (! LoginTask.progressDialog.isShowing()) {
                return;
            }

            LoginTask.progressDialog.dismiss();
            LoginTask.progressDialog = null;
        }
    }

    /**
     * Adds nothing to the base behavior; onLoadFinished passes a fresh one to each LoginTask.
     */
    class DefaultLoginActions extends BaseLoginActions {
    }

    /**
     * isDialogOpened is true when the privacy dialog's OK leads here and false when that dialog
     * was skipped; it decides whether the book list opens before the activity finishes.
     */
    private void showLoginResultDialog(boolean isDialogOpened) {
        // ストアでログインを促す
        if (LayoutModes.isValidLayoutSize(this) && BuildVariant.isBwBuild()) {
            String message = null;
            // languageId 1 selects bwjanlogin; any other value, or no value at all, selects
            // bwensystemlogin.
            if (null != languageId) {
                if (1 == languageId) {
                    message = getString(R.string.bwjanlogin);
                } else {
                    message = getString(R.string.bwensystemlogin);
                }
            } else {
                message = getString(R.string.bwensystemlogin);
            }

            final boolean showBookList = isDialogOpened;
            new AlertDialog.Builder(this).
                    setCancelable(false).
                    setMessage(message).
                    setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The OK path replaces this activity with AdditionalLoginActivity,
                            // marked with isReload true.
                            Intent intent = new Intent(LoginActivity.this, AdditionalLoginActivity.class);
                            intent.putExtra("isReload", true);
                            startActivity(intent);
                            finish();
                        }
                    }).
                    setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Cancel opens the book list only when the privacy dialog was shown
                            // before; either way the activity finishes.
                            if (showBookList) {
                                BookListActivity.openMyBooks(LoginActivity.this, false, null);
                                finish();

                            } else {
                                finish();
                            }
                        }
                    }).
                    show();
            // Returning here keeps the plain path below from finishing the activity before the
            // user answers the dialog.
            return;
        }
        // Layouts that fail the size check and non-Bw builds end here without a dialog.
        if (isDialogOpened) {
            BookListActivity.openMyBooks(this, false, null);
        }
        finish();
    }

    /**
     * Both version headers carry the same ThemeUtils.getVersionName value; every server page this
     * class loads passes these headers to loadUrl.
     */
    private Map buildLoginHeaders() {
        Map headers = new HashMap();
        headers.put("X-BW-LOGIN-VERSION", AppStrings.loginVersion);
        headers.put("X-BW-APP-VERSION", ThemeUtils.getVersionName(this));
        headers.put("X-BW-APP-EPUB-VERSION", ThemeUtils.getVersionName(this));
        return headers;
    }

    /**
     * loadFailed is reset before loading the bundled error page so that page's own onPageFinished
     * takes the normal branch instead of raising the error dialog again.
     */
    private void showErrorPage() {
        loadFailed = false;
        getWebView().loadUrl("file:///android_asset/error.html");
    }

    /**
     * Facebookでログインする。
     */
    private void loginWithFacebook(String userID, String access_token, final Context context) {
        // Facebook sends its business token under token_for_business, while the user id goes to
        // FetchTask as a separate argument.
        Map requestBody = new HashMap();
        requestBody.put("token_for_business", access_token);

        // FetchTask reports through this callback: the no-argument onSuccess branch shows the
        // network error dialog, and onError carries the token code that is turned into the auth
        // page loaded in the WebView.
        FetchTask.ResultCallback callback = new FetchTask.ResultCallback() {
            @Override
            public void onSuccess() {
                showNetworkErrorDialog();
            }

            @Override
            public void onError(String tokenCode) {
                // Tw builds send platformcode 52 and all others 02; with token code abc on a
                // non-Tw build the path is /app/facebooklogin/auth?tokenCode=abc&platformcode=02.
                String platformcode = BuildVariant.isTwBuild() ? "52" : "02";
                String exLangUrl = UrlBuilder.getFullUrl(String.format("/app/facebooklogin/auth?tokenCode=%s&platformcode=%s", tokenCode, platformcode), context);
                KReaderLog.debug(String.format("WebView loadUrl(after facebook sign-in): %s", exLangUrl));
                getWebView().loadUrl(exLangUrl, buildLoginHeaders());
            }
        };
        // The execute call only starts the task; one of the callback branches runs later.
        new FetchTask(this, callback, LoginProvider.FACEBOOK, userID, requestBody).execute();
    }

    /**
     * Googleでログインする。
     *
     * @param idToken    token
     * @param context
     */
    private void loginWithGoogle(String idToken, Context context) {
        // On the onSuccess branch the Google client is also signed out after the network error
        // dialog appears.
        FetchTask.ResultCallback callback = new FetchTask.ResultCallback() {
            @Override
            public void onSuccess() {
                showNetworkErrorDialog();
                GoogleSignInHelper.signOut(authHelper);
            }

            @Override
            public void onError(String tokenCode) {
                // With token code t1 on a Th build the path becomes
                // /app/googlelogin/auth?tokenCode=t1&apType=T2 before UrlBuilder makes it a full
                // URL.
                String exLangUrl = UrlBuilder.getFullUrl(String.format("/app/googlelogin/auth?tokenCode=%s&apType=%s", tokenCode, apType), context);
                if (BuildVariant.isDebugBuild()) {
                    KReaderLog.debug(String.format("WebView loadUrl(after google sign-in): %s", exLangUrl));
                }
                getWebView().loadUrl(exLangUrl, buildLoginHeaders());
            }
        };
        // Th builds use a provider of their own for Google tokens.
        LoginProvider loginProvider = BuildVariant.isThBuild() ? LoginProvider.GOOGLE_TH : LoginProvider.GOOGLE;
        // Google passes only its ID token, with no request body.
        new FetchTask(this, callback, loginProvider, idToken, null).execute();
    }

    /**
     * LINEでログインする。
     *
     * @param userID
     * @param accessToken
     * @param context
     */
    private void loginWithLine(String userID, String accessToken, Context context) {
        // Th builds use a LINE provider of their own; the access token travels in the body and the
        // user id as a separate argument.
        LoginProvider loginProvider = BuildVariant.isThBuild() ? LoginProvider.LINE_TH : LoginProvider.LINE;
        Map body = new HashMap();
        body.put("access_token", accessToken);
        FetchTask.ResultCallback callback = new FetchTask.ResultCallback() {
            @Override
            public void onSuccess() {
                showNetworkErrorDialog();
            }

            @Override
            public void onError(String tokenCode) {
                // With token code t1 on a non-Th build the path becomes
                // /app/linelogin/auth?tokenCode=t1&apType=02.
                String exLangUrl = UrlBuilder.getFullUrl(String.format("/app/linelogin/auth?tokenCode=%s&apType=%s", tokenCode, apType), context);
                KReaderLog.debug(String.format("WebView loadUrl(after line sign-in): %s", exLangUrl));
                getWebView().loadUrl(exLangUrl, buildLoginHeaders());
            }
        };
        new FetchTask(this, callback, loginProvider, userID, body).execute();
    }

    /*
        Private Methods.
     */

    /**
     * Show privacy setting dialog.
     */
    private void showPrivacyOptionsDialog() {

        // The cast requires the application object to be an ApplicationStatus; the same settings
        // object is changed directly by the dialog below.
        final EpubViewerSettings viewerSettings = ((ApplicationStatus)getApplicationContext()).getViewerSettings();

        final String[] titles = new String[] {
                getString(R.string.sync_bookmark),
                getString(R.string.sync_sticky),
                getString(R.string.sync_marking)
        };

        // The order must match titles, because the click listener maps index 0 to bookmark, 1 to
        // sticky and 2 to marking.
        boolean[] defaultFlags = new boolean[] {
                viewerSettings.isSyncBookmark(),
                viewerSettings.isSyncSticky(),
                viewerSettings.isSyncMarking()
        };

        SharedPreferences pref = SyncConfirmPrefs.getSyncPreferences(this);
        SharedPreferences.Editor editor = pref.edit();
        // The stored DialogHide flag falls back to SyncConfirmPrefs.isDialogHidden; once either
        // says hidden, the choices are skipped and the result dialog opens without the book list.
        boolean isDialogHidden = pref.getBoolean("DialogHide", SyncConfirmPrefs.isDialogHidden());
        if (isDialogHidden) {
            // 同期チェックダイアログが表示されていれば同期設定ダイアログは起動しない
            showLoginResultDialog(false);

            // A store reload is requested on both paths, whether or not the choices are shown.
            InnerStoreActivity.setReloadPending(true);
            return;
        }
        // Marked hidden in memory before the dialog opens, and persisted after show, so later
        // calls take the early branch while DialogHide stays true.
        SyncConfirmPrefs.setDialogHidden(true);

        // There is no cancel button and the dialog is not cancelable, so OK is the only way out;
        // each checkbox change is written to the settings immediately.
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.sync_setting))
                .setMultiChoiceItems(
                        titles, defaultFlags,
                        new DialogInterface.OnMultiChoiceClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which,
                                                boolean isChecked) {

                                switch (which) {
                                    case 0:
                                        viewerSettings.setSyncBookmark(isChecked);
                                        break;

                                    case 1:
                                        viewerSettings.setSyncSticky(isChecked);
                                        break;

                                    case 2:
                                        viewerSettings.setSyncMarking(isChecked);
                                        break;
                                    default: break;
                                }

                            }
                        })
                .setPositiveButton(getString(R.string.ok),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Passing true makes the result dialog path open the book list.
                                showLoginResultDialog(true);
                            }
                        })
                .setCancelable(false).show();

        // show does not block, so the flag is written while the dialog is still on screen.
        editor.putBoolean("DialogHide", true);
        editor.apply();

        InnerStoreActivity.setReloadPending(true);
    }

    /**
     * A new dialog is built when none exists or the last one was closed; while one is showing the
     * builder is dropped.
     */
    private void showDialogOnce(AlertDialog.Builder builder) {
        if (currentDialog == null) {
            currentDialog = builder.create();
            currentDialog.show();
            return;
        }

        if (currentDialog.isShowing()) {
            return;
        }

        currentDialog = builder.create();
        currentDialog.show();
    }

    /**
     * Both OK and cancel finish the activity; the error page is loaded behind the dialog at once.
     */
    private void showNetworkErrorDialog() {
        new AlertDialog.Builder(this).
                setCancelable(false).
                setMessage(getString(R.string.network_error_message)).
                setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                }).
                setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        finish();
                    }
                }).
                create().
                show();
        showErrorPage();

    }

    /**
     * 未読メッセージ件数を取得し、同期ダイアログを表示する。
     */
    private void showSyncDialog() {
        // 未読メッセージ件数取得
        int memberId = LayoutModes.getLayoutMode(this);
        // A value of -1 means no member id is available, so the unread count fetch is skipped and
        // only the dialog appears.
        if (-1 != memberId) {
            // 取得出来ている場合は件数セット
            MessageCountSyncTask.start(this, String.valueOf(memberId), new MessageCountSyncTask.CountCallback() {
                @Override
                public void onCount(int count) {
                    // The count is stored before the badge refresh so the badge reads the new
                    // value.
                    AppPreferences.setMessageCount(LoginActivity.this, count);
                    KreaderBaseActivity.updateBadgeCount(LoginActivity.this);
                }
            });
        }

        String message = getString(R.string.syncnotice);
        Dialog Dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.sync_title)
                .setMessage(message)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        // Bw builds first refresh course entries and only then reach the privacy
                        // dialog; other builds go straight there.
                        if (BuildVariant.isBwBuild()) {
                            final CourseStatusManager courseManager = new CourseStatusManager();
                            SubscriptionUtil.syncAllEntries(LoginActivity.this, uiHandler, new CourseStatusManager.StatusListener() {
                                @Override
                                public void onResultsUpdated(HashMap results) {
                                    // Each course kind gets its own result from the map: NO_ENTRY,
                                    // NOENTRY_CONTENTS_DELETED and NICO_ONLY switch the setting
                                    // off, SUCCESS_ENTRY switches it on, and other results leave
                                    // it alone.
                                    final CourseStatusManager.CourseKind[] kinds = courseManager.courseKinds();
                                    for (CourseStatusManager.CourseKind kind: kinds) {
                                        boolean isSettingEnabled = AppPreferences.isSettingEnabledForCode(LoginActivity.this, kind.getId());
                                        CourseStatusManager.EntryResult result = (CourseStatusManager.EntryResult) results.get(kind);
                                        // For example, a kind whose setting was on and whose
                                        // result is NOENTRY_CONTENTS_DELETED is turned off and
                                        // shows the expired toast; with NICO_ONLY it is turned off
                                        // without a toast.
                                        if (result == CourseStatusManager.EntryResult.NO_ENTRY ||
                                                result == CourseStatusManager.EntryResult.NOENTRY_CONTENTS_DELETED ||
                                                result == CourseStatusManager.EntryResult.NICO_ONLY) {
                                            AppPreferences.setSettingForCode(LoginActivity.this, kind.getId(), false);
                                            if (isSettingEnabled) {
                                                if (result != CourseStatusManager.EntryResult.NICO_ONLY) {
                                                    // NOENTRY_CONTENTS_DELETED shows the expired
                                                    // message; NO_ENTRY shows the account error message.
                                                    String message = (result == CourseStatusManager.EntryResult.NOENTRY_CONTENTS_DELETED) ? getString(R.string.toast_entry_expired):getString(R.string.toast_account_error);
                                                    Toast.makeText(LoginActivity.this, message,
                                                            Toast.LENGTH_LONG).show();
                                                }
                                            }
                                        } else if (result == CourseStatusManager.EntryResult.SUCCESS_ENTRY) {
                                            AppPreferences.setSettingForCode(LoginActivity.this, kind.getId(), true);
                                        }
                                    }
                                    showPrivacyOptionsDialog();
                                }

                                @Override
                                public void onStatesUpdated(HashMap results) {
                                    // Unlike the results callback, the failure here is taken from
                                    // the whole map, so one failure turns off every kind and shows
                                    // a toast for each kind that had been on.
                                    final CourseStatusManager.CourseKind[] kinds = courseManager.courseKinds();
                                    for (CourseStatusManager.CourseKind kind: kinds) {
                                        boolean isSettingEnabled = AppPreferences.isSettingEnabledForCode(LoginActivity.this, kind.getId());
                                        // When firstFailure returns null, a kind is switched on
                                        // only if its own entry is SUCCESS_ENTRY.
                                        CourseStatusManager.EntryResult result = courseManager.firstFailure(results);
                                        if (result != null) {
                                            AppPreferences.setSettingForCode(LoginActivity.this, kind.getId(), false);
                                            if (isSettingEnabled) {
                                                if (result == CourseStatusManager.EntryResult.NOENTRY_CONTENTS_DELETED) {
                                                    Toast.makeText(LoginActivity.this, getString(R.string.toast_entry_expired),
                                                            Toast.LENGTH_LONG).show();
                                                }
                                                else {
                                                    Toast.makeText(LoginActivity.this, getString(R.string.toast_account_error),
                                                            Toast.LENGTH_LONG).show();
                                                }
                                            }
                                        } else if (results.get(kind) == CourseStatusManager.EntryResult.SUCCESS_ENTRY) {
                                            AppPreferences.setSettingForCode(LoginActivity.this, kind.getId(), true);
                                        }
                                    }
                                    showPrivacyOptionsDialog();
                                }
                            });
                        } else {
                            showPrivacyOptionsDialog();
                        }

                    }

                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    // Leaving the notice by cancel clears the stored tokens before finishing, so
                    // the sign-in does not persist.
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        new TokenStore(LoginActivity.this).clear();
                        finish();
                    }
                })
                .setCancelable(false).create();

        // On the platform, setting canceled-on-touch-outside to true also makes the dialog
        // cancelable, overriding the builder's false, so Back or an outside touch reaches the
        // cancel listener.
        Dialog.setCanceledOnTouchOutside(true);
        // These refresh flags are set before the finishing check, so they take effect even when
        // the dialog is not shown.
        MyBookListActivity.markRefreshNeeded();
        EditBookshelfActivity.setDesignChanged();
        LoginDialogUtil.dismissLoginDialog();
        // A finishing activity can no longer show a window, so the method returns before show and
        // the wait dialog is left as it is.
        if (isFinishing()) {
            return;
        }
        Dialog.show();
        // The wait dialog is dismissed only after the notice is on screen, so there is no moment
        // with neither showing.
        progressDialog.dismiss();
    }

    /*
         Public Methods.
     */

    public static void launchWithMessage(Context context, int messageResId) {
        // onCreate shows the message resource in a dialog; NO_HISTORY keeps the activity off the
        // back stack once the user leaves it.
        Intent intent = new Intent();
        intent.setClass(context, LoginActivity.class);
        intent.putExtra(KEY_MESSAGE_RES_ID, messageResId);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        context.startActivity(intent);
    }

    /**
     * Without a network the error dialog is shown instead; otherwise the sign-in result returns to
     * onActivityResult under RC_SIGN_IN.
     */
    private void startSignInIntent() {
        if (!NetworkUtils.isNetworkAvailable(getApplicationContext())) {
            showNetworkErrorDialog();
            return;
        }
        authHelper.connect();
        startActivityForResult(GoogleSignInHelper.getSignInIntent(authHelper), RC_SIGN_IN);
    }

    /*
        androidx.loader.app.LoaderManager.LoaderCallbacks
     */

    @Override
    public void onLoaderReset(Loader loader) {
    }

    /**
     * TOKEN_LOADER_ID posts the authorization code; LOGIN_LOADER_ID only delivers a completion
     * callback on the main thread.
     */
    private static final int TOKEN_LOADER_ID = 0;
    private static final int LOGIN_LOADER_ID = 1;
    @Override
    public Loader onCreateLoader(int id, Bundle args) {
        // TOKEN_LOADER_ID needs a bundle holding the serialized body under the key body; it also
        // records itself as pending and puts up the wait dialog that showSyncDialog dismisses
        // later.
        switch (id) {
            case TOKEN_LOADER_ID:
                this.pendingLoaderId = TOKEN_LOADER_ID;
                Map body = (Map) args.getSerializable("body");
                progressDialog = new WaitDialog(this);
                progressDialog.setCancelable(false);
                progressDialog.show();
                return new MapRequestTask(this, body);

            // loadInBackground returns null; the loader exists so that onLoadFinished runs the
            // post-login steps after forceLoad.
            case LOGIN_LOADER_ID:
                return new AsyncTaskLoader(this) {
                    @Override
                    public Object loadInBackground() {
                        return null;
                    }
                };

            default:
                // Any other id is treated as a programming error.
                throw new RuntimeException("Loader ID: " + id);
        }
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {

        // The token result decides between the error dialog and the device authentication plus
        // LoginTask; LoginTask then continues through DefaultLoginActions.
        switch (loader.getId()) {
            case TOKEN_LOADER_ID:
                // Null data is taken as a failed request.
                if (data == null) {
                    showNetworkErrorDialog();
                } else {
                    // ログイン処理を開始
                    DeviceAuthenticator deviceAuth = new DeviceAuthenticator();
                    // DeviceAuthenticator is started before LoginTask receives it.
                    deviceAuth.start(this, false);
                    new LoginTask(false, languageId, this, new DefaultLoginActions(), deviceAuth).execute();
                }

                // The return skips the shared destroyLoader call at the end, which this case has
                // already made.
                this.pendingLoaderId = null;
                getSupportLoaderManager().destroyLoader(loader.getId());
                return;
            case LOGIN_LOADER_ID:
                // The background sync, cookie fetch and dialog chain all start here without
                // waiting for one another.
                BackgroundSyncTask.start(this, new BackgroundSyncTask.SimpleCallback() {
                    @Override
                    public void onDone() {
                        AppPreferences.onBackgroundSyncDone(LoginActivity.this);
                    }
                });

                // Cookies fetched for the login URL are copied into the WebView cookie store under
                // UrlBuilder.domain.
                new CookieFetchTask(UrlBuilder.getLoginUrl(this), new CookieFetchTask.CookieCallback() {
                    @Override
                    public void onCookiesReceived(String cookies) {
                        if (EpubTextUtils.isNullOrEmpty(cookies)) {
                            return;
                        }
                        CookieSyncManager.createInstance(LoginActivity.this);
                        CookieManager cookieManager = CookieManager.getInstance();

                        // Entries split on semicolons and then on the first equals sign; for
                        // JSESSIONID=abc; flag the first becomes JSESSIONID=abc; domain= followed
                        // by UrlBuilder.domain, and flag, which has no value, is skipped.
                        String[] allCookies = cookies.split(";");
                        for(int i=0;i<allCookies.length;i++){
                            // The limit of 2 keeps equals signs inside a value, so x=y=z yields
                            // name x and value y=z.
                            String[] setCookies = allCookies[i].trim().split("=", 2);
                            if (2 == setCookies.length) {
                                String resultCookies = setCookies[0] + "=" + setCookies[1] + "; domain=" + UrlBuilder.domain;
                                if (CookieHelper.isIgnoredCookie(setCookies[0])) {
                                    // 設定対象外の Cookie はスキップする
                                    continue;
                                }
                                // Names reported as ignored by CookieHelper are skipped before
                                // this point; the store is synced after every cookie written.
                                cookieManager.setCookie(UrlBuilder.domain, resultCookies);
                                CookieSyncManager.getInstance().sync();
                            }
                        }

                        if (KReaderLog.enabled) {
                            KReaderLog.debug("cookieManager setCookie = " + cookieManager.getCookie(getString(R.string.bwhost) + AppStrings.cookiePath));
                        }
                    }
                }).executeOnThreadPool(new Void[0]);
                // プライバシー設定をするかどうかの確認
                SharedPreferences pref = SyncConfirmPrefs.getSyncPreferences(this);
                boolean isDialogHidden = pref.getBoolean("DialogHide", SyncConfirmPrefs.isDialogHidden());
                String googleCloudMessagingId = AppPreferences.getReceiveInfoMbaasObjectId(this);
                // The sync notice opens directly only when DialogHide is true and the stored
                // object id is non-null but empty; null or any other id goes through device-token
                // registration first.
                if (isDialogHidden && googleCloudMessagingId != null && googleCloudMessagingId.equals("")) {
                    AppPreferences.clearReceiveInfoMessage(getApplicationContext());
                    showSyncDialog();
                } else {
                    // The notice opens on both registration completion and registration error, so
                    // a failed registration does not block sign-in.
                    AppPreferences.setReceiveInfoMessageState(getApplicationContext(), true);
                    (new DeviceTokenRegistrar(this)).register(true, new DeviceTokenRegistrar.RegistrationCallback() {
                        @Override
                        public void onError(ApiResultCode apiResultCode) {
                            showSyncDialog();
                        }

                        @Override
                        public void onComplete() {
                            showSyncDialog();
                        }
                    });
                }

                // Clearing the pending id here stops onResume from restarting a loader that has
                // already completed.
                this.pendingLoaderId = null;
                break;

            default:
                break;
        }
        getSupportLoaderManager().destroyLoader(loader.getId());
    }

    /**
     * Results are routed by request code: RC_SIGN_IN for Google, 99 for LINE, and anything else is
     * offered to the Facebook SDK.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == RC_SIGN_IN) {
            // A canceled Google sign-in ends here only on staging configs; on other configs it
            // still goes through handleSignInResult.
            if (resultCode == RESULT_CANCELED) {
                if (BuildVariant.isStgConfig()) {
                    return ;
                }
            }

            GoogleSignInHelper.handleSignInResult(data, new GoogleSignInHelper.SignInCallback() {
                @Override
                public void onSignInFailure() {
                    // Staging builds show the status code and connection error text for diagnosis;
                    // other builds show a generic failure toast.
                    Status signInStatus = AuthApis.SIGN_IN_CLIENT.getSignInResultFromIntent(data).getStatus();
                    // ステージング時のみ表示
                    if (BuildVariant.isStgConfig()) {
                        String debugMessage = "GoogleSignInResult " + signInStatus.getStatusCode() + AppStrings.separator + signInStatus.getConnectionResult().getErrorMessage();
                        Toast.makeText(LoginActivity.this.getApplicationContext(), debugMessage, Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(LoginActivity.this.getApplicationContext(), R.string.facebook_login_fail_message, Toast.LENGTH_SHORT).show();
                    }
                }
                @Override
                public void onSignInSuccess(String idToken) {
                    loginWithGoogle(idToken, getApplicationContext());
                }
            });

        } else if (requestCode == 99) {
            // Line ログインに関する処理を行う
            LineLoginResult loginResult = LineLoginApi.getLoginResultFromIntent(data);
            KReaderLog.warn("LINE sign-in result : " + loginResult.toString());

            // Success passes the LINE user id and access token to loginWithLine; cancel and
            // authentication-agent errors end silently, and any other code shows the failure
            // toast.
            switch (loginResult.getResponseCode()) {
                case SUCCESS:
                    loginWithLine(loginResult.getLineProfile().getUserId(), loginResult.getLineCredential().getAccessToken().getTokenString(),
                            getApplicationContext());

                    break;
                case CANCEL:
                    break;
                case AUTHENTICATION_AGENT_ERROR:
                    break;
                default:
                    Toast.makeText(getApplicationContext(), R.string.facebook_login_fail_message, Toast.LENGTH_SHORT).show();
                    break;
            }
        } else {
            // The callback manager hands the result to the FacebookCallback registered in
            // onCreate, which carries the login forward; this branch itself only logs the current
            // token.
            if (FacebookSdk.isFacebookRequestCode(requestCode)) {
                boolean callbackResult = facebookManager.onActivityResult(requestCode, resultCode, data);
                if (!callbackResult) {
                    return;
                }

                // アクセストークンの取得
                AccessToken accessToken = AccessToken.getCurrentAccessToken();
                // A missing user id or token leads to no action; the token itself is logged only
                // as a mask.
                if (accessToken != null) {
                    String userId = accessToken.getUserId();
                    String token = accessToken.getToken();
                    if (EpubTextUtils.isNullOrEmpty(userId) || EpubTextUtils.isNullOrEmpty(token)) {
                        // 取得できなかった場合も特に処理はしない
                    }
                    KReaderLog.warn("mAccessToken : " + accessToken);
                    KReaderLog.warn("mAccessToken : " + (EpubTextUtils.isNullOrEmpty(token) ? "none" : "***"));
                }
            }
        }
    }

    /**
     * Builds the redirect patterns and the login URL, attaches the shared WebView, loads the login
     * page, and sets up Facebook and Google clients.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        {
            if (null != getSupportActionBar()) {
                getSupportActionBar().hide();
            }
        }
        // Each full redirect URL is compiled as a regular expression, so characters such as dots
        // and question marks in it keep their regex meaning when onPageFinished and onPageStarted
        // match.
        String loginRedirect = UrlBuilder.getFullUrl(AppStrings.redirectPath, this);
        String secondLoginRedirect = UrlBuilder.getFullUrl(AppStrings.secondRedirectPath, this);
        String thirdLoginRedirect = UrlBuilder.getFullUrl(AppStrings.thirdRedirectPath, this);
        String fourthLoginRedirect = UrlBuilder.getFullUrl(AppStrings.fourthRedirectPath, this);
        redirectPattern = Pattern.compile(loginRedirect + AppStrings.urlWildcard);
        secondRedirectPattern = Pattern.compile(secondLoginRedirect + AppStrings.urlWildcard);
        thirdRedirectPattern = Pattern.compile(thirdLoginRedirect + AppStrings.urlWildcard);
        fourthRedirectPattern = Pattern.compile(fourthLoginRedirect + AppStrings.urlWildcard);

        AutoSyncBookshelfManager.getInstance(this);

        setTitle(ApplicationStatus.appTitle);
        setContentView(R.layout.a_activity_login);

        webContainer = findViewById(R.id.container);
        // Removing layout so that we don't add it to layout if it has been added before.
        if (null != ((ViewGroup) getWebView().getParent())) {
            ((ViewGroup) getWebView().getParent()).removeView(getWebView());
        }
        // The WebView comes from a shared manager and may still belong to an earlier layout; a
        // view can have only one parent, so addView would throw without the detach above.
        webContainer.addView(getWebView());

        Intent intent = getIntent();

        boolean isEntry = intent.getBooleanExtra(EXTA_IS_ENTRY, false);
        // The two URLs differ only by AppStrings.entryQuery, placed between the decoded client id
        // and the redirect query; the device language code is appended last.
        if (!isEntry) {
            loginUrl = UrlBuilder.getFullUrl(AppStrings.loginUrlPrefix + CryptoUtil.decryptBase64Text(getString(R.string.bwclientid)) + ApiPaths.redirectQuery + AppStrings.languageQuery + Locale.getDefault().getLanguage(), this);
        } else {
            loginUrl = UrlBuilder.getFullUrl(AppStrings.loginUrlPrefix + CryptoUtil.decryptBase64Text(getString(R.string.bwclientid)) + AppStrings.entryQuery + ApiPaths.redirectQuery + AppStrings.languageQuery + Locale.getDefault().getLanguage(), this);
        }
        if (KReaderLog.enabled) {
            KReaderLog.debug("loading into browser. url=" + loginUrl);
        }

        // Non-Bw builds always register the Adjust bridge; Bw builds register it only after the
        // user has agreed, and onDestroy unregisters it.
        if (!BuildVariant.isBwBuild()
                || AppPreferences.isAdjustConfirmAgree(this)
                ) {
            AdjustBridge.registerAndGetInstance(getApplication(), getWebView());
        }

        // The version headers go with the first request, just as with every later reload in
        // shouldOverrideUrlLoading.
        getWebView().loadUrl(loginUrl, buildLoginHeaders());

        {
            // -1 is the default when launchWithMessage was not used, so no dialog is shown.
            int messageResId = intent.getIntExtra(KEY_MESSAGE_RES_ID, -1);
            if ((-1 != messageResId)) {
                new AlertDialog.Builder(this).
                        setMessage(messageResId).setPositiveButton(R.string.ok, null).
                        setCancelable(false).
                        show();
            }
        }

        // The static flag reflects whether LoginState is still in its initial state when this
        // activity is created.
        skipLoginScreen = LoginState.isInitialState(this);

        // Facebook sign-in is set up only on Bw and Tw builds; SDK debug logging, including access
        // tokens, is enabled only on debug builds.
        if (BuildVariant.isBwBuild() || BuildVariant.isTwBuild()) {
            if (BuildVariant.isDebugBuild()) {
                FacebookSdk.sdkInitialize(this);
                FacebookSdk.setIsDebugEnabled(true);
                FacebookSdk.addLoggingBehavior(LoggingBehavior.INCLUDE_ACCESS_TOKENS);
            }
            facebookManager = CallbackManager.Factory.create();
            // A successful login triggers a Graph me request, and that request's callback is what
            // starts loginWithFacebook.
            LoginManager.getInstance().registerCallback(facebookManager, new FacebookCallback<LoginResult>() {
                @Override
                public void onSuccess(LoginResult loginResult) {
                    String userId = loginResult.getAccessToken().getUserId();
                    String accessToken = loginResult.getAccessToken().getToken();
                    KReaderLog.warn("FacebookCallback.onSuccess : " + loginResult);
                    KReaderLog.warn("Facebook userId : " + userId);
                    KReaderLog.warn("Facebook accessToken : " + (EpubTextUtils.isNullOrEmpty(accessToken) ? "none" : "***"));

                    // The callback reads id and token_for_business from the response; a missing
                    // key throws JSONException and shows the failure toast.
                    GraphRequest request = GraphRequest.newMeRequest(
                            loginResult.getAccessToken(),
                            new GraphRequest.GraphJSONObjectCallback() {
                                @Override
                                public void onCompleted(JSONObject object, GraphResponse response) {
                                    // 詳細取得の結果を受け取る
                                    KReaderLog.debug("JSONObject:" + (object == null ? "none" : "***"));
                                    KReaderLog.debug("GraphResponse:" + (response == null ? "none" : "***"));
                                    // A null object throws inside this try and lands in the
                                    // generic catch, which only prints the stack trace.
                                    try {
                                        String userID = object.getString("id");
                                        String token_for_business = object.getString("token_for_business");
                                        KReaderLog.warn("Facebook userId : " + userID);
                                        KReaderLog.warn("Facebook token_for_business : " + (EpubTextUtils.isNullOrEmpty(token_for_business) ? "none" : "***"));
                                        loginWithFacebook(userID, token_for_business, getApplicationContext());
                                    } catch (JSONException e) {
                                        // 例外処理
                                        e.printStackTrace();
                                        Toast.makeText(LoginActivity.this.getApplicationContext(), R.string.facebook_login_fail_message, Toast.LENGTH_SHORT).show();
                                    } catch (Exception e) {
                                        // 例外処理
                                        e.printStackTrace();
                                    }
                                }
                            });
                    Bundle parameters = new Bundle();

                    // Only token_for_business is requested as a field; the request runs
                    // asynchronously and its callback completes the sign-in.
                    parameters.putString("fields", "token_for_business");
                    request.setParameters(parameters);
                    request.executeAsync();

                }

                @Override
                public void onCancel() {
                    // アプリ側でキャンセルを検出した時に呼ばれる
                    KReaderLog.warn("FacebookCallback.onCancel");
                }

                @Override
                public void onError(FacebookException error) {
                    // エラー時に呼ばれる
                    KReaderLog.warn("FacebookCallback.onError : " + error);
                    // An authorization error while a token is cached logs that Facebook session
                    // out; other errors are only logged.
                    if (error instanceof FacebookAuthorizationException) {
                        AccessToken accessToken = AccessToken.getCurrentAccessToken();
                        if (accessToken != null) {
                            LoginManager.getInstance().logOut();
                        }
                    }
                }
            });

            // アクセストークンの取得
            AccessToken accessToken = AccessToken.getCurrentAccessToken();
            // A Facebook session left from earlier is logged out, so each visit to this screen
            // starts without one.
            if (accessToken != null) {
                LoginManager.getInstance().logOut();
            }
        }

        // This runnable, which signs the client out, is handed to GoogleSignInHelper; when it runs
        // is decided there.
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                GoogleSignInHelper.signOut(authHelper);
            }
        };
        // The client is connected at creation and again in startSignInIntent before sign-in.
        authHelper = GoogleSignInHelper.buildGoogleApiClient(getApplicationContext(), runnable);
        authHelper.connect();
    }

    @Override
    protected void onDestroy() {
        // The Adjust bridge registered in onCreate is released before the superclass tears down.
        AdjustBridge.unregister();
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        // Normal resume applies when nothing is pending or the pending loader still exists;
        // otherwise the pending load is restarted before super.onResume.
        if (null == pendingLoaderId || getSupportLoaderManager().getLoader(pendingLoaderId) != null) {
            super.onResume();
        } else {
            // The token retry rebuilds the bundle from tokenRequestBody, so that field must still
            // hold the body built in shouldOverrideUrlLoading.
            switch (pendingLoaderId) {
                case TOKEN_LOADER_ID:
                    KReaderLog.warn("retry TOKEN_LOADER_ID");
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("body", (HashMap) tokenRequestBody);
                    getSupportLoaderManager().restartLoader(TOKEN_LOADER_ID, bundle, this).forceLoad();
                    super.onResume();
                    break;

                // After restarting the login loader, control falls through so super.onResume still
                // runs.
                case LOGIN_LOADER_ID:
                    KReaderLog.warn("retry LOGIN_LOADER_ID");
                    getSupportLoaderManager().restartLoader(LOGIN_LOADER_ID, null, this).forceLoad();
                    // fall-thru.

                default:
                    super.onResume();
            }
        }
    }

    @Override
    public void onStart() {
        // In the initial login state only the footer store button is selected; otherwise a
        // bookshelf sync runs behind a wait dialog before the same selection.
        if (LoginState.isInitialState(this)) {
            super.onStart();
            Button buttonStore = ((FooterView)findViewById(R.id.footer)).findViewById(R.id.footer_btn_store);
            buttonStore.setSelected(true);
        } else {

            // The wait dialog is dismissed when the sync callback arrives, whatever instruction
            // code it carries.
            final WaitDialog dialog = new WaitDialog(this);
            dialog.show();
            BookshelfSyncTask3.start(this, false, new BookshelfSyncTask3.BookshelfSyncCallback() {
                @Override
                public void onResult(String instructionCode) {
                    dialog.dismiss();
                    KReaderLog.warn("LoginActivity instructionCode : " + instructionCode);
                    // Codes that LoginDialogUtil does not accept end here; an accepted code shows
                    // a message whose button restarts the login flow and closes this activity.
                    boolean isUsableStatus = LoginDialogUtil.isUsableStatus(instructionCode);
                    if (!isUsableStatus) {
                        return;
                    }
                    LoginDialogUtil.showMessageDialogWithListener(LoginActivity.this, instructionCode, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            AppInitializer.startLoginActivity(LoginActivity.this);
                            finish();
                        }
                    });
                }
            });

            // super.onStart runs after the sync has been started, and the footer button is
            // selected afterwards in both branches.
            super.onStart();
            Button buttonStore = ((FooterView)findViewById(R.id.footer)).findViewById(R.id.footer_btn_store);
            buttonStore.setSelected(true);
        }
    }

    @Override
    protected void onStop() {
        CookieManager cookieManager = CookieManager.getInstance();
        // Cookies are saved through CookieHelper before the activity stops, while the WebView
        // cookie store still holds this session's cookies.
        CookieHelper.save(this);
        super.onStop();
    }

    @Override
    protected WebView createWebView() {
        // The client is installed on the WebViewManager singleton, so every holder of that shared
        // WebView gets these overrides.
        BaseWebViewClient webViewClient = new BaseWebViewClient(this) {
            @Override
            public void onPageFinished(WebView view, String url){
                // After a load error the finished page triggers one error dialog, whose OK or
                // cancel cleans up and moves to the preference screen, and then the bundled error
                // page is loaded.
                if (loadFailed) {
                    try {
                        AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this).setCancelable(false).setMessage(getString(R.string.network_error_message)).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                cleanUp();
                                BookshelfViewPagerActivity.startTopActivity(ApplicationPreferenceActivity.class, LoginActivity.this, new Intent());
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                cleanUp();
                                BookshelfViewPagerActivity.startTopActivity(ApplicationPreferenceActivity.class, LoginActivity.this, new Intent());
                            }
                        });
                        showDialogOnce(builder);
                        // showErrorPage clears loadFailed, so the error page's own finish event
                        // goes to the normal branch.
                        showErrorPage();
                    } catch (RuntimeException condition) {
                        // A RuntimeException while building or showing the dialog closes the
                        // activity.
                        finish();
                    }
                } else {
                    super.onPageFinished(view, url);

                    // A session page match syncs cookies and then scans the host cookie string for
                    // JSESSIONID.
                    Matcher sessionMatcher = sessionPagePattern.matcher(url);
                    if(sessionMatcher.matches()){
                        CookieHelper.syncCookies(LoginActivity.this);
                        CookieManager cookieManager = CookieManager.getInstance();
                        String cookies = cookieManager.getCookie(getString(R.string.bwhost) + AppStrings.cookiePath);
                        KReaderLog.warn("cookies : " + (EpubTextUtils.isNullOrEmpty(cookies) ? "none" : "***"));
                        String jsessionId = null;
                        // For a=1; JSESSIONID=XYZ the second entry splits into a padded name and
                        // XYZ; the trimmed name matches, so XYZ is kept, and a later duplicate
                        // would replace it.
                        if (!EpubTextUtils.isNullOrEmpty(cookies)){
                           String[] allCookie = cookies.split(";");
                           for(int i=0;i<allCookie.length;i++){
                               String[] items = allCookie[i].split("=", 2);
                               if (items[0].trim().equals("JSESSIONID")) {
                                   jsessionId = items[1];
                                   KReaderLog.warn("JSESSIONID : " + (EpubTextUtils.isNullOrEmpty(jsessionId) ? "none" : "***"));
                               }
                           }
                        }

                        // An empty or missing session id leaves the stored session cookie
                        // unchanged.
                        if (!TextUtils.isEmpty(jsessionId)) {
                            AppPreferences.setInternalStoreSessionCookie(LoginActivity.this, jsessionId);
                        }
                    }

                    // The cookies are parsed from the URL itself, not from the cookie store, once
                    // any of the four redirect patterns matches.
                    boolean isRedirect = redirectPattern.matcher(url).matches();
                    boolean isSecondRedirect = secondRedirectPattern.matcher(url).matches();
                    boolean isThirdRedirect = thirdRedirectPattern.matcher(url).matches();
                    boolean isFourthRedirect = fourthRedirectPattern.matcher(url).matches();
                    if (isRedirect || isSecondRedirect || isThirdRedirect || isFourthRedirect) {
                        HashMap items = CookieHelper.parseCookies(url);
                        KReaderLog.warn("securityRedirectPattern cookies : " + items.keySet());
                        // When the URL carries no PORTAL_REMEMBER_ME_COOKIE, cookieCode is null
                        // and that null is what gets passed on.
                        String cookieCode = (String) items.get("PORTAL_REMEMBER_ME_COOKIE");
                        AppPreferences.setNicoRememberMe(LoginActivity.this, cookieCode);
                    }
                }

            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl){
                // The flag is set first, so any error that does not take the finish branch is
                // handled by the next onPageFinished.
                loadFailed = true;
                // Without a URL to test, the default handling runs and the flag stays set.
                if (failingUrl == null) {
                    super.onReceivedError(view, errorCode, description, failingUrl);
                    return;
                }
                // Only URLs matching the base client's finish-on-error pattern close the activity;
                // others get default handling.
                boolean isErrorMatcher = BaseWebViewClient.finishOnErrorPattern.matcher(failingUrl).matches();
                if (!isErrorMatcher) {
                    super.onReceivedError(view, errorCode, description, failingUrl);
                    return;
                }

                // Clearing the flag here keeps onPageFinished from showing the error dialog for a
                // screen that is closing.
                loadFailed = false;
                authHelper = GoogleSignInHelper.buildGoogleApiClient(getApplicationContext(), new Runnable() {
                    @Override
                    public void run() {
                        GoogleSignInHelper.signOut(authHelper);
                    }
                });
                authHelper.connect();
                // The Google client is rebuilt and connected before cleanUp and finish, then the
                // default handling still runs.
                cleanUp();
                finish();
                super.onReceivedError(view, errorCode, description, failingUrl);

            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                KReaderLog.warn("LoginActivity.onPageStarted : " + url);
                // Both branches call the superclass in the same way; a redirect match only adds a
                // log line.
                boolean isRedirectMatcher = redirectPattern.matcher(url).matches();

                if (isRedirectMatcher) {
                    KReaderLog.warn("LoginActivity.onPageStarted : isRedirect");
                    super.onPageStarted(view, url, favicon);
                    return;
                } else {
                    super.onPageStarted(view, url, favicon);
                }

            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (KReaderLog.enabled) {
                    KReaderLog.debug("LoginActivity.shouldOverrideUrlLoading : " + url);
                }

                // Checked in order: login-finished, login, Google, LINE, Facebook, external link;
                // every branch returns true, so the WebView never navigates on its own.
                boolean isLoginFinished = loginFinishedPattern.matcher(url).matches();
                boolean isLogin = loginPattern.matcher(url).matches();


                // This block handles URLs that are neither login nor login-finished; plain pages
                // are reloaded here with the version headers, because WebView navigation on its
                // own would not send them.
                if ((!isLoginFinished) && (!isLogin)) {
                    boolean isGoogleLogin = googleLoginPattern.matcher(url).matches();
                    if ((!isGoogleLogin)) {
                        boolean isLineLogin = lineLoginPattern.matcher(url).matches();
                        if (!isLineLogin) {
                            boolean isFacebookLogin;
                            if (BuildVariant.isTwBuild()) {
                                isFacebookLogin = twbwappFacebookPattern.matcher(url).matches();
                            } else {
                                isFacebookLogin = facebookLoginPattern.matcher(url).matches();
                            }
                            if (!isFacebookLogin) {
                                // An external-link URL opens its decoded url query parameter in
                                // another app, and the WebView stays on the current page.
                                boolean isOpenNative = BaseWebViewClient.openExternalPattern.matcher(url).matches();
                                if (!isOpenNative) {
                                    view.loadUrl(url, buildLoginHeaders());
                                } else {
                                    String nativeUrl = Uri.parse(url).getQueryParameter("url");
                                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(nativeUrl));
                                    startActivity(intent);
                                }

                                return true;
                            } else {
                                // FACEBOOKログイン処理
                                try {
                                    // The result returns through onActivityResult and
                                    // facebookManager to the callback registered in onCreate; an
                                    // exception only shows the failure toast.
                                    LoginManager.getInstance().logInWithReadPermissions(LoginActivity.this, Arrays.asList("email", "public_profile", "user_friends"));
                                } catch (Exception e) {
                                    Toast.makeText(getApplicationContext(), R.string.facebook_login_fail_message, Toast.LENGTH_SHORT).show();
                                    KReaderLog.error(e.toString());
                                }
                                return true;
                            }
                        } else {
                            // LINEログイン処理
                            try {
                                // Request code 99 matches the LINE branch in onActivityResult.
                                Intent intent = LineLoginApi.getLoginIntent(LoginActivity.this, lineChannelId);
                                startActivityForResult(intent, 99);
                            } catch (Exception e) {
                                Toast.makeText(getApplicationContext(), R.string.facebook_login_fail_message, Toast.LENGTH_SHORT).show();
                                KReaderLog.error(e.toString());
                            }
                            return true;
                        }

                    } else {
                        GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
                        // SUCCESS starts sign-in; any other result except update-required offers
                        // the Play Store install page; update-required shows the platform's own
                        // error dialog.
                        int result = googleApiAvailability.isGooglePlayServicesAvailable(LoginActivity.this);

                        if (result == com.google.android.gms.common.ConnectionResult.SUCCESS) {
                            startSignInIntent();
                        } else if (result != com.google.android.gms.common.ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED) {

                            // Google Play Servicesのインストール
                            int message = R.string.gps_not_installed;
                            AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this);
                            builder.setMessage(message);
                            builder.setPositiveButton(R.string.gps_install, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The install button opens the Play services store page in a
                                    // new task and closes this activity; cancel leaves it open.
                                    Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + GoogleApiAvailability.GOOGLE_PLAY_SERVICES_PACKAGE));
                                    market.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    startActivity(market);

                                    finish();
                                }
                            });
                            builder.setNegativeButton(R.string.cancel, null);
                            builder.setCancelable(false);
                            builder.show();

                        } else {
                            // Google Play Services の更新を促す
                            googleApiAvailability.showErrorDialogFragment(LoginActivity.this, result, 11, null);

                        }

                        return true;
                    }

                } else if ((!isLoginFinished) && (isLogin)) {
                    // A bare login URL starts a new login activity and closes this one.
                    AppInitializer.startLoginActivity(LoginActivity.this);
                    finish();
                    return true;

                }

                // Only login-finished URLs reach this point; for a URL with code=abc and ln=1, abc
                // goes into the token body and languageId becomes 1.
                Uri uri = Uri.parse(url);
                String tokenCode = uri.getQueryParameter("code");
                String languageId = uri.getQueryParameter("ln");

                // The body is an authorization_code grant with the decoded client id and secret,
                // the code and the fixed redirect URI; keeping it in the field lets onResume
                // retry.
                LoginActivity.this.tokenRequestBody = new HashMap();
                LoginActivity.this.tokenRequestBody.put("grant_type", "authorization_code");
                LoginActivity.this.tokenRequestBody.put("client_id", CryptoUtil.decryptBase64Text(getString(R.string.bwclientid)));
                LoginActivity.this.tokenRequestBody.put("client_secret", CryptoUtil.decryptBase64Text(getString(R.string.bwclientsecret)));
                LoginActivity.this.tokenRequestBody.put("code", tokenCode);
                LoginActivity.this.tokenRequestBody.put("redirect_uri", ApiPaths.redirectUri);

                Bundle bundle = new Bundle();
                bundle.putSerializable("body", (HashMap) LoginActivity.this.tokenRequestBody);

                // Both branches restart the token loader in the same way; ln only changes
                // languageId when present, otherwise the earlier value stays.
                if (!EpubTextUtils.isNullOrEmpty(languageId)) {
                    LoginActivity.this.languageId = Integer.valueOf(languageId);
                    getSupportLoaderManager().restartLoader(TOKEN_LOADER_ID, bundle, (LoginActivity) getActivity()).forceLoad();
                    return true;
                } else {
                    getSupportLoaderManager().restartLoader(TOKEN_LOADER_ID, bundle, (LoginActivity) getActivity()).forceLoad();
                    return true;
                }
            }
        };

        // The manager is initialized with this activity and given the client above; the returned
        // WebView is the shared one that onCreate attaches.
        WebViewManager manager = WebViewManager.getInstance();
        manager.init(this);
        manager.setWebViewClient(webViewClient);
        return manager.getWebView();
    }

    /**
     * The empty override keeps the superclass from changing the store button, which onStart marks
     * as selected.
     */
    @Override
    public void disableStoreButton() {
        // Override and break unnecessary behavior.
    }
}
