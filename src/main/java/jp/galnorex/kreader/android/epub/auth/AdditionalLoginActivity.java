/*
 * Hosts the service's login pages in a shared WebView and steers each navigation through
 * shouldOverrideUrlLoading, which turns custom-scheme URLs into Google, LINE or Facebook sign-in,
 * token exchange, a restart or a completion dialog. A social sign-in result comes back through
 * onActivityResult or the Facebook callback, FetchTask turns it into a tokenCode, and the matching
 * auth URL is loaded back into the WebView. Token requests run as loaders: TOKEN_LOADER_ID
 * exchanges an authorization code and hands off to LoginTask, REVIEWER_TYPE_LOADER_ID runs sync
 * and device registration before the confirmation dialog and finishLoginFlow, and
 * RETAKE_TOKEN_LOADER_ID refreshes a stored token and loads the authorize page. pendingLoaderId,
 * tokenBody and refreshBody let onResume restart an unfinished loader. When a nico-only session
 * finishes, onPause restores the saved cookies and the saved token.
 */
package jp.galnorex.kreader.android.epub.auth;

import social.login.LoginManager;
import social.login.LoginResult;

import app.sync.ApiPaths;
import app.sync.ApiResultCode;
import app.sync.BackgroundSyncTask;
import app.sync.FetchTask;
import app.sync.MapRequestTask;
import app.sync.UrlBuilder;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.AsyncTaskLoader;
import androidx.loader.content.Loader;

import com.adjust.sdk.webbridge.AdjustBridge;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import app.auth.token.AccessToken;
import app.auth.token.LoginProvider;
import app.auth.token.TaskParam;
import app.auth.token.TokenStore;

import app.dialog.DialogUtils;
import app.dialog.LayoutModes;
import app.dialog.WaitDialog;
import app.dialog.WebViewManager;

import app.license.CryptoUtil;

import app.subscription.CourseStatusManager;
import app.subscription.SubscriptionUtil;

import line.LineLoginApi;
import line.LineLoginResult;

import com.google.android.gms.common.api.GoogleApiClient;

import web.BaseWebViewClient;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.galnorex.kreader.android.epub.R;
import jp.galnorex.kreader.android.epub.books.BookListActivity;
import jp.galnorex.kreader.android.epub.books.VersionUpHelper;
import jp.galnorex.kreader.android.epub.books.mybook.MyBookListActivity;
import jp.galnorex.kreader.android.epub.bookshelf.EditBookshelfActivity;
import jp.galnorex.kreader.android.epub.store.WebBrowserStoreActivity;
import jp.galnorex.kreader.android.epub.support.ApplicationStatus;
import jp.galnorex.kreader.android.epub.support.AppPreferences;
import jp.galnorex.kreader.android.epub.support.EpubTextUtils;
import jp.galnorex.kreader.android.epub.support.BuildVariant;
import jp.galnorex.kreader.android.epub.support.KReaderLog;
import jp.galnorex.kreader.android.epub.support.LoginState;
import jp.galnorex.kreader.android.epub.support.NetworkUtils;
import jp.galnorex.kreader.android.epub.support.CookieHelper;
import jp.galnorex.kreader.android.epub.support.AutoSyncBookshelfManager;
import jp.galnorex.kreader.android.epub.support.DeviceRegistrar;
import jp.galnorex.kreader.android.epub.support.DeviceTokenRegistrar;
import jp.galnorex.kreader.android.epub.support.DownloadActionReceiver;
import jp.galnorex.kreader.android.epub.support.ThemeUtils;
import jp.galnorex.kreader.android.epub.viewer.audiobook.AudioBookListViewActivity;

import social.core.CallbackManager;
import social.core.FacebookAuthorizationException;
import social.core.FacebookCallback;
import social.core.FacebookException;
import social.core.FacebookSdk;
import social.core.GraphRequest;
import social.core.GraphResponse;
import social.core.LoggingBehavior;

import org.json.JSONException;
import org.json.JSONObject;

import util001.framework.init.AppStrings;

/**
 * Serves as the LoaderCallbacks for its own three loader ids, so onCreateLoader and onLoadFinished
 * below branch on those ids, and it reuses the WebView that the store browser base class obtains
 * through createWebView.
 */
public class  AdditionalLoginActivity  extends WebBrowserStoreActivity implements LoaderManager.LoaderCallbacks {
	/**
	 * Holds the shared WebView, which onCreate first detaches from any earlier parent before
	 * adding it here.
	 */
	FrameLayout webContainer;
	/**
	 * Created once in onStart and dismissed by the chrome client when a page reports progress 100;
	 * while it is non-null, onStart does not build another one.
	 */
	private WaitDialog progressDialog;

	//定数定義
	private static final int MY_REQUEST_CODE = 10;			// Googleログイン時に利用

	/**
	 * Passed to the Play services update dialog. onActivityResult has no branch for this code, so
	 * that result reaches the Facebook request-code check and returns there unless the Facebook
	 * SDK claims the code.
	 */
	private static final int PLAY_SERVICES_REQUEST_CODE = 11;

	/**
	 * onActivityResult reads a LineLoginResult from the returned intent when the result carries
	 * this code.
	 */
	private static final int LINE_REQUEST_CODE = 99;
    /**
     * When this matches, shouldOverrideUrlLoading skips every other check and goes straight to the
     * code and lnb token exchange at the end of the method.
     */
    private static final Pattern loginFinishedPattern = Pattern.compile("galnorex://login-finished.*");
    /**
     * Matched only after loginFinishedPattern fails; a match shows the login-complete dialog and
     * starts the background sync.
     */
    private static final Pattern nicoLoginFinishedPattern = Pattern.compile("galnorex://bw-nico-login-finished.*");
	private static final Pattern loginPattern = Pattern.compile("galnorex://login");
	/**
	 * Like the other exact patterns here, a query string or trailing slash makes matches() fail,
	 * and the URL then goes on to the later checks and is finally loaded into the WebView.
	 */
	private static final Pattern googleLoginPattern = Pattern.compile("galnorex://google-login");	// googleログボタンカスタムスキーム
	private static final Pattern lineLoginPattern = Pattern.compile("galnorex://line-login");			// LINEログボタンのカスタムスキーム
	private static final Pattern facebookLoginPattern = Pattern.compile("galnorex://facebook-login");			// FBログボタンのカスタムスキーム
    private static final Pattern openNativeBrowserPattern = Pattern.compile("galnorex://open-native-browser\\?url=(.*)$");

	// ワイルドカードマッチング用正規表現
	private static final Pattern wildcardPattern = Pattern.compile(AppStrings.wildcard);

	// ログイン状態管理フラグ
	private boolean loginStarted = false;
    private boolean restartRequested = false;
    /**
     * Read from the "isReload" extra. finishLoginFlow passes it to upgradeDatabase, and the nico
     * completion path uses it to decide whether to reopen My Books.
     */
    private boolean reloadRequested;
    /**
     * Read from the "isRestartBwLogin" extra. When it is true, the RETAKE_TOKEN_LOADER_ID result
     * skips saving the session and portal cookies before all cookies are cleared.
     */
    private boolean restartBwLogin = false;

	/**
	 * Set in onReceivedError and checked in onPageFinished to show the load error dialog;
	 * showErrorPage resets it so the error page's own finish does not show the dialog again.
	 */
	private boolean hasLoadError;

    /**
     * Created only in the TOKEN_LOADER_ID branch of onCreateLoader and dismissed in
     * showSyncConfirmDialog.
     */
    private WaitDialog loadingDialog;
	/**
	 * Built and connected in onCreate and rebuilt on a close-browse URL; startSignInIntent uses it
	 * for the sign-in intent, and the sign-out calls use it too.
	 */
	private GoogleApiClient authTask;

	// LINEログイン用Channel ID
	public static String channelId = "";

	static {
		// 環境毎に変わる変数
		if (BuildVariant.isStgConfig()) {
			// The staging check runs first, so a build that is both staging and debug gets the
			// first value; the chosen channelId is later passed to LineLoginApi.getLoginIntent.
			channelId = "YOUR_LINE_CHANNEL_ID_1";
		} else if (BuildVariant.isDebugBuild()) {
			channelId = "YOUR_LINE_CHANNEL_ID_2";
		} else {
			channelId = "YOUR_LINE_CHANNEL_ID_3";
		}
	}

	/**
	 * Created in onCreate before the Facebook callback is registered; onActivityResult forwards
	 * Facebook request codes to it, and it delivers them to that callback.
	 */
	CallbackManager callbackManager;


	/* リトライ用 */
	Integer pendingLoaderId = null;
	/**
	 * onCreateLoader and onLoadFinished branch on these ids, and onCreateLoader throws for any
	 * other id.
	 */
	private static final int TOKEN_LOADER_ID = 0;
	private static final int REVIEWER_TYPE_LOADER_ID = 1;
	private static final int RETAKE_TOKEN_LOADER_ID = 2;
    /**
     * Form body for the authorization_code grant, built when a login-finished URL arrives and kept
     * so onResume can resend the same request.
     */
    private Map tokenBody;
    /**
     * Form body for the refresh_token grant, built in onCreate for a nico-only restore and kept
     * for the same retry in onResume.
     */
    private Map refreshBody;
    /**
     * Parsed from the lnb query parameter of the login-finished URL. finishLoginFlow compares it
     * with 1, which unboxes it, so it must be set before that method runs.
     */
    private Integer loginType;

    /**
     * Does all of its work only when loginType is 1, and nothing otherwise. It closes store and
     * audiobook screens, marks authentication as active, copies the login URL's cookies into
     * CookieManager, registers the device, sets the combined login status and upgrades the
     * database; both showSyncConfirmDialog callbacks call it just before finish().
     */
    private void finishLoginFlow() {
        if(1 == loginType) {

			// The store-finish broadcast and the audiobook list shutdown happen before the login
			// flags change, so those screens are closed before the new state is stored.
			sendBroadcast(new Intent(DownloadActionReceiver.ACTION_STORE_FINISH));
			if(AudioBookListViewActivity.instance != null) {
				AudioBookListViewActivity.instance.finish();
			}

			AppInitializer.initFlag(AdditionalLoginActivity.this);
			AppPreferences.setAuthenticationActivated(this);

			// cookie回収の伝達をwebview側に通知
			CookieFetchTask getCookiePropertyCmdTask = new CookieFetchTask(UrlBuilder.getLoginUrl(this),
					new CookieFetchTask.CookieCallback() {
						@Override
						public void onCookiesReceived(String cookie) {
				            // An empty cookie result leaves CookieManager untouched, and the rest
				            // of finishLoginFlow goes on regardless.
				            if(EpubTextUtils.isEmpty(cookie)) {
				            	return;
				            }

							// createInstance must run before CookieSyncManager.getInstance() is
							// called below, because getInstance throws IllegalStateException when
							// no instance has been created.
							CookieSyncManager.createInstance(AdditionalLoginActivity.this);
							CookieManager cookieManager = CookieManager.getInstance();

				    		String[] cookies = cookie.split(";");
				    		int cookieslen = cookies.length;
				    		for(int i=0; i<cookieslen; i++) {
				    			// A pair is copied only when it holds an "=", split at the first one. For
				    			// example, "a=b; c=d=e" sets a=b and c=d=e.
				    			String[] token = cookies[i].trim().split("=", 2);
				    			if(2 == token.length) {
				    				String cookiekey =token[0];
				    				String cookieval =token[1];

									// 書き捨てのCookieKeyはここには設定しない。
					    			String cookiestring = cookiekey + "=" + cookieval + ";" + " domain=" + UrlBuilder.domain;
					    			// The cookie string is built first, but keys that
					    			// CookieHelper.isIgnoredCookie reports are skipped, so only
					    			// the kept pairs reach setCookie, each with the domain
					    			// attribute set to UrlBuilder.domain.
					    			if (CookieHelper.isIgnoredCookie(token[0])) {
						    			// settingsで書き捨てるKeyに含まれている
										continue;
									}

						    		// ログイン処理の結果通知をWebアプリ側に伝達
					    			cookieManager.setCookie(UrlBuilder.domain, cookiestring);
								    // A sync runs after each cookie is set rather than once after
								    // the loop.
								    CookieSyncManager.getInstance().sync();
				    			}
				    		}

				         	// Reads the cookies back for the service host plus cookiePath, so the
				         	// log shows what the WebView will send there.
				         	if(KReaderLog.enabled) {
				         		KReaderLog.debug("cookieManager setCookie = " + cookieManager.getCookie(getString(R.string.service_host) + AppStrings.cookiePath));
				         	}
						}
			});
			getCookiePropertyCmdTask.execute(new Void[0]);

            // Registers with the stored reservation-member status and passes a listener with no
            // overridden methods, so this flow does not act on the registration outcome.
            int memberStatus = AppPreferences.getReservationMember(this);
            DeviceRegistrar deviceRegistrar = new DeviceRegistrar(this);
            deviceRegistrar.registerWithListener(memberStatus, new DeviceRegistrar.Listener() {});

            // The status is set to NICO_BW_LOGIN_ALL before the database upgrade, which receives
            // reloadRequested as its third argument.
            AppPreferences.setLoginStatus(AdditionalLoginActivity.this, AppPreferences.LoginStatus.NICO_BW_LOGIN_ALL);
            VersionUpHelper.upgradeDatabase(this, true, reloadRequested);
		}
    }

	/**
	 * Click handler for the head close button shown in nico login mode; the view argument is not
	 * used.
	 */
	private void closeActivity(View v) {
		this.finish();
	}

    /**
     * Returns a new map on each call with the login version and the app version name, the same
     * version name filling both app version headers. It is attached to the login, auth, authorize
     * and pass-through page loads, while the local error page is loaded without it.
     */
    private Map buildHeaders() {
        Map headers = new HashMap();
        headers.put("X-BW-LOGIN-VERSION", AppStrings.loginVersion);
        headers.put("X-BW-APP-VERSION", ThemeUtils.getVersionName(this));
		headers.put("X-BW-APP-EPUB-VERSION", ThemeUtils.getVersionName(this));
        return headers;
    }

    /**
     * hasLoadError is cleared before the asset page loads, because onPageFinished for the error
     * page would otherwise open the load error dialog again.
     */
    private void showErrorPage() {
        hasLoadError = false;
        getWebView().loadUrl("file:///android_asset/error.html");
    }

    /**
     * Sends the token_for_business value as a FACEBOOK FetchTask keyed by the user id. The
     * onSuccess callback shows the network error dialog, and the onError callback receives a
     * tokenCode and loads the facebooklogin auth URL with platformcode 02 in the WebView.
     */
    private void loginWithFacebook(String userId, String accessToken, final Context context) {
        Map body = new HashMap();
        body.put("token_for_business", accessToken);

		new FetchTask(this, new FetchTask.ResultCallback() {
            @Override
            public void onSuccess() {
                showNetworkErrorDialog();
            }

            @Override
            public void onError(String tokenCode) {
                // The tokenCode is placed into the query, and getFullUrl turns the path into the
                // service's full URL; for example, tokenCode abc gives
                // /app/facebooklogin/auth?tokenCode=abc&platformcode=02.
                String url = UrlBuilder.getFullUrl(String.format("/app/facebooklogin/auth?tokenCode=%s&platformcode=%s",
                        tokenCode,
                        "02", "02"), context);

                String log = String.format("WebView loadUrl(after line sign-in): %s", url);
                KReaderLog.debug(log);

				// 新しいトークンでログインの処理に行くのでsettingsで定義された削除Keyはここで削除する
				CookieHelper.clear(null);

				// Setting loginStarted makes shouldOverrideUrlLoading check later URLs against the
				// authorize URL; until a social login has reached this point, that check is
				// skipped.
				loginStarted = true;
                getWebView().loadUrl(url, buildHeaders());
            }
        }, LoginProvider.FACEBOOK, userId, body).execute(new Void[0]);
    }

    /**
     * Runs a GOOGLE FetchTask with the ID token as its identifier and no body. Its onSuccess
     * callback also signs out of the Google client so the account is not kept signed in, and its
     * onError callback loads the googlelogin auth URL with apType 02.
     */
    private void loginWithGoogle(String token, final Context context) {
		new FetchTask(this, new FetchTask.ResultCallback() {
            @Override
            public void onSuccess() {
                showNetworkErrorDialog();
				GoogleSignInHelper.signOut(AdditionalLoginActivity.this.authTask);
            }

            @Override
            public void onError(String tokenCode) {
                String url = UrlBuilder.getFullUrl(String.format("/app/googlelogin/auth?tokenCode=%s&apType=%s",
                        tokenCode,
                        "02"), context);

				// 新しいトークンでログインの処理に行くのでsettingsで定義された削除Keyはここで削除する
				if (BuildVariant.isDebugBuild()) {
					String log = String.format("WebView loadUrl(after google sign-in): %s", url);
					KReaderLog.debug(log);
					CookieHelper.clear(null);
				} else {
					CookieHelper.clear(null);
				}

				// The same loginStarted step as in the Facebook flow enables the authorize-URL
				// interception for the Google result.
				loginStarted = true;
                getWebView().loadUrl(url, buildHeaders());
            }
        }, LoginProvider.GOOGLE, token, null).execute(new Void[0]);
    }

    /**
     * Sends the LINE access token in the access_token field of a LINE FetchTask keyed by the LINE
     * user id, and loads the linelogin auth URL with apType 02 once a tokenCode arrives.
     */
    private void loginWithLine(String userId, String accessToken, final Context context) {
        Map body = new HashMap();
        body.put("access_token", accessToken);

        new FetchTask(this, new FetchTask.ResultCallback() {
            @Override
            public void onSuccess() {
                showNetworkErrorDialog();
            }

            @Override
            public void onError(String tokenCode) {
                String url = UrlBuilder.getFullUrl(String.format("/app/linelogin/auth?tokenCode=%s&apType=%s",
                        tokenCode,
                        "02"), context);

                String log = String.format("WebView loadUrl(after line sign-in): %s", url);
                KReaderLog.debug(log);

				// 新しいトークンでログインの処理に行くのでsettingsで定義された削除Keyはここで削除する
				CookieHelper.clear(null);

				loginStarted = true;
                getWebView().loadUrl(url, buildHeaders());
            }
        }, LoginProvider.LINE, userId, body).execute(new Void[0]);
    }

	/**
	 * setCancelable(false) keeps the back key from dismissing the dialog, so OK is the normal way
	 * out; OK and a cancel both finish the activity.
	 */
	private void showNetworkErrorDialog() {
		new AlertDialog.Builder(this).
				setCancelable(false).
				setMessage(getString(R.string.err_network)).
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

        // The error page is loaded right away behind the dialog, not after OK is pressed.
        showErrorPage();
	}

    /**
     * After OK, SubscriptionUtil.updateEntries reports either results or states per course kind.
     * Each entry's flag is stored under the kind's id: for results, whether its code matches
     * NOENTRY_CONTENTS_DELETED, and for states, whether it matches SUCCESS_ENTRY. Either callback
     * then runs finishLoginFlow and finishes the activity.
     */
    private void showSyncConfirmDialog() {
        final String message = getString(R.string.sync_dialog_msg);
        final CourseStatusManager csm = new CourseStatusManager();
        final Dialog dialog = new AlertDialog.Builder(AdditionalLoginActivity.this)
                .setMessage(message)
                .setPositiveButton(R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                SubscriptionUtil.updateEntries(AdditionalLoginActivity.this, new Handler(), new CourseStatusManager.StatusListener() {
                                    @Override
                                    public void onResultsUpdated(HashMap results) {
										for (Object entry : results.entrySet()) {
                                            final Map.Entry e = (Map.Entry) entry;
                                            AppPreferences.setSettingForCode(AdditionalLoginActivity.this, ((CourseStatusManager.CourseKind) e.getKey()).getId(), csm.hasResult(((CourseStatusManager.EntryResult) e.getValue()).getCode(), CourseStatusManager.EntryResult.NOENTRY_CONTENTS_DELETED));
                                        }
                                        finishLoginFlow();
                                        finish();
                                    }

                                    @Override
                                    public void onStatesUpdated(HashMap states) {
                                        for (Object entry : states.entrySet()) {
                                            final Map.Entry e = (Map.Entry) entry;
                                            AppPreferences.setSettingForCode(AdditionalLoginActivity.this, ((CourseStatusManager.CourseKind) e.getKey()).getId(), csm.hasResult(((CourseStatusManager.EntryResult) e.getValue()).getCode(), CourseStatusManager.EntryResult.SUCCESS_ENTRY));
                                        }
                                        finishLoginFlow();
                                        finish();
                                    }
                                });
                            }
                        }
                )
                .create();

        // setCancelable(false) further down runs after this call, so the back key does not dismiss
        // the dialog and OK stays the way forward.
        dialog.setCanceledOnTouchOutside(true);

        // The refresh and design-change marks are set even when the activity is finishing and the
        // dialog is never shown.
        MyBookListActivity.markRefreshNeeded();
        EditBookshelfActivity.setDesignChanged();

		dialog.setCancelable(false);
        // loadingDialog exists only if the TOKEN_LOADER_ID loader was created earlier, so reaching
        // this point relies on that loader having run first.
        if (!isFinishing()) {
            dialog.show();
            loadingDialog.dismiss();
        }
    }

    /**
     * Without a network it shows the network error dialog instead; otherwise the Google result
     * returns to onActivityResult under MY_REQUEST_CODE.
     */
    private void startSignInIntent() {
        if (!NetworkUtils.isNetworkAvailable(getApplicationContext())) {
            showNetworkErrorDialog();
            return;
        }
        startActivityForResult(GoogleSignInHelper.getSignInIntent(authTask), MY_REQUEST_CODE);
    }

    /**
     * No loader result is held by this activity, so there is nothing to release on reset.
     */
    @Override
    public void onLoaderReset(Loader loader) {
	}
	

    /**
     * pendingLoaderId is recorded for the token and retake loaders so that onResume can recreate
     * them if they vanish while the activity is in the background.
     */
    @Override
    public Loader onCreateLoader(int id, Bundle args) {
        if (id == TOKEN_LOADER_ID) {
            this.pendingLoaderId = TOKEN_LOADER_ID;

            // 初回ログイン時は、待機中ダイアログを表示
            loadingDialog = new WaitDialog(this);
            loadingDialog.setCancelable(false);
            loadingDialog.show();

            // args must carry the serialized form body under the key "body"; callers build it from
            // tokenBody or refreshBody.
            Map body = (Map)args.getSerializable("body");
            return new MapRequestTask(this, body);
        } else if (id == REVIEWER_TYPE_LOADER_ID) {
            // This loader always returns null and its result is unused; its completion is what
            // triggers the sync and device registration in onLoadFinished.
            return new AsyncTaskLoader(this) {
                @Override
                public Object loadInBackground() {
                    return null;
                }
            };
        } else if (id == RETAKE_TOKEN_LOADER_ID) {
            this.pendingLoaderId = RETAKE_TOKEN_LOADER_ID;
            Map body = (Map)args.getSerializable("body");
            return new MapRequestTask(this, body);
        } else {
            // Any id other than the three constants throws, so new loaders need a branch here.
            throw new RuntimeException("Loader ID: " + id);
        }
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {

		switch (loader.getId()) {
            // Each case clears pendingLoaderId and destroys its loader, so onResume will not retry
            // a finished request and a later restartLoader gets a new loader.
            case TOKEN_LOADER_ID:
                // A null result is treated as a network failure. Otherwise a LoginTask logs
                // in with the new token, using loginType taken from lnb.
                if (data != null) {
                    // The DeviceAuthenticator is started and then handed to LoginTask together
                    // with a LoginDialogHelper, whose restartLoader can start the
                    // REVIEWER_TYPE_LOADER_ID step.
                    DeviceAuthenticator tokenStore = new DeviceAuthenticator();
                    tokenStore.start(this, false);
                    // 取得に成功したらそのTokenを使ってログインを開始する
                    LoginTask authenticator = new LoginTask(
                            false, loginType, this, new LoginDialogHelper() {}, tokenStore);
					authenticator.execute();
                }  else {
                    // エラー判定処理
                    showNetworkErrorDialog();
                }
                this.pendingLoaderId = null;
                getSupportLoaderManager().destroyLoader(loader.getId());
                return;
            case REVIEWER_TYPE_LOADER_ID:
                // Starts the background sync and registers the device token in parallel. Both the
                // error and the complete callback show the sync confirmation dialog, so a failed
                // registration does not stop the login.
                BackgroundSyncTask.start(this, new BackgroundSyncTask.SimpleCallback() {
                    @Override
                    public void onDone() {
                        AppPreferences.onBackgroundSyncDone(AdditionalLoginActivity.this);
                    }
                });
                DeviceTokenRegistrar tokenStoreHelper = new DeviceTokenRegistrar(this);
                tokenStoreHelper.register(true, new DeviceTokenRegistrar.RegistrationCallback() {
                    @Override
                    public void onError(ApiResultCode code) {
                        showSyncConfirmDialog();
                    }

                    @Override
                    public void onComplete() {
                        showSyncConfirmDialog();
                    }
                });

                this.pendingLoaderId = null;
                getSupportLoaderManager().destroyLoader(loader.getId());
                return;
			// Unless this is a restarted login, the JSESSIONID for the service host is stored as
			// the internal store session cookie, and the full cookie string is saved as portal
			// cookies if none are saved yet. Then every cookie is cleared before the authorize
			// page is loaded.
			case RETAKE_TOKEN_LOADER_ID:
				if(!restartBwLogin) {
					AppPreferences.setInternalStoreSessionCookie(this, (String) CookieHelper.getCookies(getString(R.string.service_host) + AppStrings.cookiePath).get("JSESSIONID"));
                    if (EpubTextUtils.isEmpty(AppPreferences.getPortalCookies(this))) {
                        AppPreferences.setPortalCookies(this, CookieHelper.getCookieString(getString(R.string.service_host) + AppStrings.cookiePath));
                    }
				}
				//全消し
		    	CookieHelper.clear(null);
				// getToken() is used while building the URL, before the hasToken check below; this
				// loader is started only after onCreate found a stored token.
				final TokenStore tokenStore = new TokenStore(this);

				// The URL joins authorizePath, the decrypted client id, redirectQuery, tokenParam,
				// the stored access token, languageParam and the default locale's language code,
				// such as "en" for an English locale.
				final String url =
						UrlBuilder.getFullUrl(
								AppStrings.authorizePath +
										CryptoUtil.decryptBase64Text(getString(R.string.client_id)) +
										ApiPaths.redirectQuery +
										AppStrings.tokenParam +
										tokenStore.getToken().getAccessToken() + AppStrings.languageParam +
										Locale.getDefault().getLanguage(),
										AdditionalLoginActivity.this
								);

				// currentToken keeps the token in use for this page load, so onPause can put it
				// back if the store holds a different token when a nico-only session finishes.
				if (tokenStore.hasToken()) {
					currentToken = tokenStore.getToken();
				}

				if(KReaderLog.enabled) {
                    KReaderLog.debug("loading into browser. url=" + url);
				}
			    
                // トークンを取得できたのでLoginTypeにアクセスする
                getWebView().loadUrl(url, buildHeaders());
                this.pendingLoaderId = null;
                // break rather than return, so the destroyLoader call after the switch removes
                // this loader.
                break;
        }

        getSupportLoaderManager().destroyLoader(loader.getId());
    }

	/**
	 * Set only in the RETAKE_TOKEN_LOADER_ID branch; it stays null for other flows, and onPause
	 * then leaves the stored token alone unless the store is empty.
	 */
	AccessToken currentToken;

    // GoogleLogin利用時に必要
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// Routes the result by request code: Google, then LINE, then Facebook codes, and any other
    	// code returns without action.
    	super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == MY_REQUEST_CODE) {
            // A cancelled Google picker returns quietly, with no toast.
            if (resultCode == RESULT_CANCELED) {
                return;
            }

            // A successful sign-in passes its token to loginWithGoogle; a failure shows the
            // generic error toast.
            GoogleSignInHelper.handleSignInResult(data, new GoogleSignInHelper.SignInCallback() {
                @Override
                public void onSignInFailure() {
                    Toast.makeText(AdditionalLoginActivity.this.getApplicationContext(), R.string.err_unknown, Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onSignInSuccess(String token) {
                    loginWithGoogle(token, AdditionalLoginActivity.this.getApplicationContext());
                }
            });
            return;
        } else if (requestCode == LINE_REQUEST_CODE) {

            LineLoginResult result = LineLoginApi.getLoginResultFromIntent(data);
			// SUCCESS logs in with the LINE user id and access token; CANCEL and
			// AUTHENTICATION_AGENT_ERROR do nothing, and any other code shows a toast and logs the
			// error data.
			switch (result.getResponseCode()) {
				case SUCCESS:
					loginWithLine(
							result.getLineProfile().getUserId(),
							result.getLineCredential().getAccessToken().getTokenString(),
							getApplicationContext()
					);
					return;
				case CANCEL:
				case AUTHENTICATION_AGENT_ERROR:
					// 何もしない。
					return;
				default:
					Toast.makeText(getApplicationContext(), R.string.err_unknown, Toast.LENGTH_SHORT).show();
					KReaderLog.error("LINE sign-in failed : " + result.getErrorData().toString());
					return;
			}
        } else if (! FacebookSdk.isFacebookRequestCode(requestCode)) {
            return;
        }

        // The callback manager delivers the result to the LoginManager callback registered in
        // onCreate; after that, the current token is only logged, with its value masked.
        if (! callbackManager.onActivityResult(requestCode, resultCode, data))
            return;

        social.core.AccessToken accessToken = social.core.AccessToken.getCurrentAccessToken();
        if (accessToken == null)
            return;

        accessToken.getUserId();
        accessToken.getToken();

        KReaderLog.info("mAccessToken : " +accessToken);
        KReaderLog.info("mAccessToken : " + (accessToken.getToken() == null ? "null" : "***"));

    }
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // onCreate sets up the layout and the WebView first, then reads the intent extras, then
        // picks the start page from the login state, and last sets up the Facebook and Google
        // clients.
        super.onCreate(savedInstanceState);

        AutoSyncBookshelfManager.getInstance(this);

        setTitle(ApplicationStatus.appTitle);
        setContentView(R.layout.activity_additional_login);
        webContainer = (FrameLayout)findViewById(R.id.web_container);
        
        View webClose = findViewById(R.id.button_close);
        webClose.setEnabled(false);
        webClose.setVisibility(View.GONE);

		// WebViewManager hands out one WebView, which may still belong to an earlier layout; it is
		// removed first because addView throws IllegalStateException for a child that already has
		// a parent.
		ViewGroup parent = (ViewGroup)getWebView().getParent();
		if (parent != null) {
			parent.removeView(getWebView());
		}
		webContainer.addView(getWebView());

        // ダイアログ表示
        final Intent intent = getIntent();
        // The extra, keyed by this class's full name, holds a string resource id for a message to
        // show; -1 means there is none.
        int errorMessage = intent.getIntExtra("jp.galnorex.kreader.android.epub.auth.AdditionalLoginActivity", -1);
        if (-1 != errorMessage) {
            DialogUtils.showMessageRes(this, errorMessage, null);
        }

        reloadRequested = intent.getBooleanExtra("isReload", false);
        restartBwLogin = intent.getBooleanExtra("isRestartBwLogin", false);
        boolean isBwNicoLogin = intent.getBooleanExtra("isBwNicoLogin", false);

        // Only the nico login variant shows the head close button, which finishes the activity.
        if (isBwNicoLogin) {
            findViewById(R.id.rl_close_head).setVisibility(View.VISIBLE);
            ImageView closeButton = (ImageView)findViewById(R.id.image_close_head);
            closeButton.setOnClickListener(view -> closeActivity(view));
        }

		// Dismisses the startup progress dialog once a page reaches 100 percent; partial progress
		// leaves it showing.
		getWebView().setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int progress) {
				super.onProgressChanged(view, progress);
				if(100 == progress) {
					// くるくるおしまい
					if(progressDialog != null && progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
				}
			}
		});

        // Non-BW builds always register the Adjust bridge on the WebView, while BW builds do so
        // only after the user has agreed; onDestroy unregisters it.
        if (!BuildVariant.isBwBuild() || AppPreferences.isAdjustConfirmAgree(this)) {
            AdjustBridge.registerAndGetInstance(getApplication(), getWebView());
        }

		// LoginType判定
		if(LoginState.needsLogin(this)) {
			// トークンの検査
			TokenStore store = new TokenStore(this);

			// A login-needed state without a stored token closes the screen; with a token, the
			// login page is loaded with the version headers.
			if (!store.hasToken()) {
				finish();
			} else {
				getWebView().loadUrl(UrlBuilder.getLoginUrl(this), buildHeaders());
			}
		} else if(LoginState.isNicoLoginOnly(this)) {
			// トークンの検査
			TokenStore tokenStore = new TokenStore(this);

			// In a nico-only state, a stored token starts a refresh_token grant through
			// RETAKE_TOKEN_LOADER_ID instead of loading a page directly; the page load happens in
			// onLoadFinished.
			if (!tokenStore.hasToken()) {
				finish();
			} else {
				AccessToken token = tokenStore.getToken();

                //ログイン復元処理
                refreshBody = new HashMap();
                refreshBody.put("grant_type", "refresh_token");
                refreshBody.put("client_id", CryptoUtil.decryptBase64Text(getString(R.string.client_id)));
                refreshBody.put("client_secret", CryptoUtil.decryptBase64Text(getString(R.string.client_secret)));
                refreshBody.put("refresh_token", token.getRefreshToken());

                Bundle refreshArgs = new Bundle();
                refreshArgs.putSerializable("body", (HashMap)refreshBody);

                // restartLoader replaces any loader with the same id, and forceLoad starts the
                // request at once.
                getSupportLoaderManager().restartLoader(RETAKE_TOKEN_LOADER_ID, refreshArgs, this).forceLoad();
			}
		}

        // Debug builds also initialize the Facebook SDK with debug logging that includes access
        // tokens.
        if (BuildVariant.isDebugBuild()) {
            FacebookSdk.sdkInitialize(this);
            FacebookSdk.setIsDebugEnabled(true);
            FacebookSdk.addLoggingBehavior(LoggingBehavior.INCLUDE_ACCESS_TOKENS);
        }

        // The callback manager must exist before onActivityResult forwards Facebook results to it.
        callbackManager = CallbackManager.Factory.create();

        // On success, a Graph "me" request asks for token_for_business, and its completion passes
        // the returned id and token_for_business to loginWithFacebook. A JSON error shows a toast;
        // any other exception, such as a null jsonObject, is only printed.
        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {

                String userId = loginResult.getAccessToken().getUserId();
                String accessToken = loginResult.getAccessToken().getToken();

                KReaderLog.info("FacebookCallback.onSuccess : " + loginResult);
                KReaderLog.info("Facebook userId : " + userId);
                KReaderLog.info("Facebook accessToken : " + (accessToken == null ? "null" : "***"));


                GraphRequest request = GraphRequest.newMeRequest(
                        loginResult.getAccessToken(),
                        new GraphRequest.GraphJSONObjectCallback() {
                            @Override
                            public void onCompleted(JSONObject jsonObject, GraphResponse response) {

                                KReaderLog.debug("JSONObject:" + (jsonObject == null ? "null" : "***"));
                                KReaderLog.debug("GraphResponse:" + (response == null ? "null" : "***"));

                                try {
                                    String fb_userId = jsonObject.getString("id");
                                    String fb_accessToken = jsonObject.getString("token_for_business");

                                    KReaderLog.info("Facebook userId : " + fb_userId);
                                    KReaderLog.info("Facebook token_for_business : " + (fb_accessToken == null ? "null" : "***"));

                                    loginWithFacebook(fb_userId, fb_accessToken, AdditionalLoginActivity.this.getApplicationContext());

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    Toast.makeText(AdditionalLoginActivity.this.getApplicationContext(), R.string.err_unknown, Toast.LENGTH_SHORT).show();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });

                Bundle parameters = new Bundle();
                parameters.putString("fields", "token_for_business");
                request.setParameters(parameters);
                request.executeAsync();

            }

            @Override
            public void onCancel() {
                KReaderLog.info("FacebookCallback.onCancel");
            }

            // Only a FacebookAuthorizationException while a current Facebook token exists finishes
            // the activity; other errors are just logged.
            @Override
            public void onError(FacebookException error) {
                KReaderLog.info("FacebookCallback.onError : " + error);
                if (error instanceof FacebookAuthorizationException) {
                    social.core.AccessToken accessToken = social.core.AccessToken.getCurrentAccessToken();
                    if (accessToken != null) {
                        AdditionalLoginActivity.this.finish();
                    }
                }

            }
        });

        // The Runnable handed to the builder signs out of this same client; connect() starts the
        // connection that startSignInIntent and signOut later rely on.
        authTask = GoogleSignInHelper.buildGoogleApiClient(getApplicationContext(), new Runnable() {
            @Override
            public void run() {
                GoogleSignInHelper.signOut(authTask);
            }
        });
        authTask.connect();
    }
	
	@Override
	protected void onDestroy() {
		// Adjust bridgeの解除
		AdjustBridge.unregister();
		super.onDestroy();
	}

    /**
     * Does nothing unless the session is nico-only and the activity is finishing. It then restores
     * cookies and makes sure the token store holds currentToken.
     */
    @Override
    protected void onPause() {
        super.onPause();

        if (!LoginState.isNicoLoginOnly(this)) {
            return;
        }

        boolean isFinishing = isFinishing();
        if (!isFinishing) {
            return;
        }

        // Cookies are rebuilt only when a nico JSESSIONID is saved and no loader is pending; all
        // cookies are cleared, the nico cookies are written, and the saved portal cookies are
        // added after them.
        boolean nicoLogin = AppPreferences.hasNicoJsessionId(this);
        if (nicoLogin && pendingLoaderId == null) {
            KReaderLog.info("repair nico cookies");
            HashMap nicoCookies = AppPreferences.getNicoCookiesMap(this);
            CookieHelper.clear(null);
            CookieHelper.setCookies(nicoCookies, null, this);
            HashMap bwCookies = CookieHelper.parseCookies(AppPreferences.getPortalCookies(this));
            CookieHelper.setCookies(bwCookies, null, this);
        }

        // Trace of the token step: an empty store receives currentToken, even when it is null; a
        // null currentToken otherwise leaves the store as is; an equal access token needs nothing;
        // a different one is replaced by currentToken.
        TokenStore tokenStore = new TokenStore(this);
        if (!tokenStore.hasToken()) {
            tokenStore.setToken(currentToken);
            return;
        }

        if (currentToken == null) {
            // 何もしない
            return;
        }

        AccessToken token = tokenStore.getToken();
        // Compares the access token strings, so the stored token's access token must not be null.
        boolean inLogin = token.getAccessToken().equals(currentToken.getAccessToken());
        if (inLogin) {
            // 何もしない
            return;
        }
        // 元のTokenに戻す
        tokenStore.setToken(currentToken);
    }

	@Override
	protected void onResume() {
        // A loader that was still pending when the activity left the foreground is started again
        // with its saved body if it no longer exists. pendingLoaderId is set in onCreateLoader and cleared in
        // onLoadFinished.
        if (pendingLoaderId != null && getSupportLoaderManager().getLoader(pendingLoaderId) == null) {
            Bundle args = new Bundle();
            switch (pendingLoaderId) {
                case TOKEN_LOADER_ID:
                    KReaderLog.info("retry TOKEN_LOADER_ID");
                    // tokenBody and refreshBody are the maps saved when the request was first
                    // built, so the retry sends the same grant.
                    args.putSerializable("body", (HashMap)tokenBody);

                    getSupportLoaderManager().restartLoader(TOKEN_LOADER_ID, args, this).forceLoad();
                    break;
                case REVIEWER_TYPE_LOADER_ID:
                    KReaderLog.info("retry REVIEWER_TYPE_LOADER_ID");
                    getSupportLoaderManager().restartLoader(REVIEWER_TYPE_LOADER_ID, null, this).forceLoad();
                    break;
				case RETAKE_TOKEN_LOADER_ID:
					KReaderLog.info("retry RETAKE_TOKEN_LOADER_ID");
					args.putSerializable("body", (HashMap)refreshBody);
					getSupportLoaderManager().restartLoader(RETAKE_TOKEN_LOADER_ID, args, this).forceLoad();
					break;
            }
        }
		super.onResume();
		
	}


	/**
	 * progressDialog is created only on the first onStart, so returning from the Google, LINE or
	 * Facebook screens does not show it again.
	 */
	@Override
	protected void onStart() {
		
		if(progressDialog != null) {
			// すでに表示されているので追加の起動処理は行わない
			super.onStart();
			return;
		}
		
		progressDialog = new WaitDialog(this);
		progressDialog.setCancelable(false);
		progressDialog.show();
		super.onStart();
	}

    /**
     * For a nico-only session, clears restartRequested after the activity stops; other sessions
     * leave it unchanged.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (!LoginState.isNicoLoginOnly(this)) {
            return;
        }

        if (!restartRequested) {
            return;
        }
        restartRequested = false;
    }

    /**
     * Builds a WebViewClient subclass that handles load errors and custom URLs, then installs it
     * on the shared WebView from WebViewManager; the debug branch does the same plus an extra log
     * line.
     */
    @Override
    protected WebView createWebView() {
        BaseWebViewClient baseWebViewClient = new BaseWebViewClient(this) {
            // Works like showNetworkErrorDialog, but OK or cancel calls cleanUp() before
            // finishing, and the local error page is loaded right away.
            private void showLoadErrorDialog() {
                new AlertDialog.Builder(AdditionalLoginActivity.this).
                    setCancelable(false).
                    setMessage(AdditionalLoginActivity.this.getString(R.string.err_network)).
                    setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            cleanUp();
                            finish();
                        }
                    }).
                    setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            cleanUp();
                            finish();
                        }
                    }).
                    create().
                    show();

                showErrorPage();
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // When the load failed, the dialog is shown instead of the normal finish handling;
                // if showing it throws a RuntimeException, the activity just finishes.
                if(hasLoadError) {
                    try {
                        showLoadErrorDialog();
                    } catch (RuntimeException e) {
                        AdditionalLoginActivity.this.finish();
                    }
                    return;
                }

                super.onPageFinished(view, url);

                // Cookies are saved only after a page finishes without a load error.
                CookieHelper.save(AdditionalLoginActivity.this);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                hasLoadError = true;

                if(null == failingUrl) {
                    super.onReceivedError(view, errorCode, description, failingUrl);
                    return;
                }
                Matcher matcher = Pattern.compile("galnorex://close-browse.*").matcher(failingUrl);
                if(!matcher.matches()) {
                    super.onReceivedError(view, errorCode, description, failingUrl);
                    return;
                }
                hasLoadError = false;
                authTask = GoogleSignInHelper.buildGoogleApiClient(getApplicationContext(), new Runnable() {
                    @Override
                    public void run() {
                        GoogleSignInHelper.signOut(authTask);
                    }
                });
                authTask.connect();
                cleanUp();
                finish();

                super.onReceivedError(view, errorCode, description, failingUrl);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (KReaderLog.enabled) {
                    KReaderLog.debug("AdditionalLoginActivity.shouldOverrideUrlLoading : " + url);
                }

                {
                    // This check applies only after a social login has set loginStarted, and only
                    // to URLs starting with the full /oauth/authorize URL.
                    Pattern pattern = Pattern.compile(UrlBuilder.getFullUrl("/oauth/authorize", AdditionalLoginActivity.this) + AppStrings.wildcard);
                    if(loginStarted && pattern.matcher(url).matches()) {

                        if(KReaderLog.enabled) {
                            KReaderLog.info("matching authorize url.");
                        }

                        // find() accepts nt anywhere in the query as ?nt= or &nt= followed by word
                        // characters; for example "...authorize?a=1&nt=x" goes on to the later
                        // checks. Without nt, the authorize URL is rebuilt with the stored access
                        // token and loaded instead.
                        if (Pattern.compile("[?&]nt=\\w+").matcher(url).find()) {
                            // ntが付いている場合は以降の判定へ進む
                        } else {
                            // 例外設定せずそのまま遷移させる。
                            if(KReaderLog.enabled) {
                                KReaderLog.info("matching without nt.");
                            }

                            TokenStore tokenStore = new TokenStore(AdditionalLoginActivity.this);
                            final String uri2 =
                                    UrlBuilder.getFullUrl(
                                            AppStrings.authorizePath +
                                                    CryptoUtil.decryptBase64Text(getString(R.string.client_id)) +
                                                    ApiPaths.redirectQuery +
                                                    AppStrings.tokenParam +
                                                    tokenStore.getToken().getAccessToken() + AppStrings.languageParam +
                                                    Locale.getDefault().getLanguage(),
                                            AdditionalLoginActivity.this
                                    );

                            if(KReaderLog.enabled) {
                                KReaderLog.debug("loading into browser. url=" + uri2);
                            }

                            getWebView().loadUrl(uri2, buildHeaders());
                            return true;
                        }
                    }
                }

                // If loginFinishedPattern matches, the nested checks are skipped and the code
                // exchange at the end runs. If nicoLoginFinishedPattern matches, the completion
                // dialog after the nested block runs. Otherwise each branch inside returns on its
                // own.
                Matcher matcher = loginFinishedPattern.matcher(url);

                if (!matcher.matches()) {
                    matcher = nicoLoginFinishedPattern.matcher(url);
                    if (!matcher.matches()) {
                        // For the API login page, a nico-only state first restores the saved
                        // portal cookies. A login-needed state then asks whether to move to
                        // LoginActivity, and in every other case the URL goes on through the
                        // remaining checks.
                        matcher = Pattern.compile(UrlBuilder.buildApiUrl("/login.*", AdditionalLoginActivity.this)).matcher(url);
                        if (matcher.matches()) {

                            if (LoginState.isNicoLoginOnly(AdditionalLoginActivity.this)) {
                                HashMap cookie = CookieHelper.parseCookies(AppPreferences.getPortalCookies(AdditionalLoginActivity.this));
                                CookieHelper.setCookies(cookie, null, AdditionalLoginActivity.this);
                            }

                            if (LoginState.needsLogin(AdditionalLoginActivity.this)) {
                                new AlertDialog.Builder(AdditionalLoginActivity.this)
                                        .setTitle(R.string.login_check)
                                        .setMessage(R.string.already_login)
                                        .setPositiveButton(R.string.ok,
                                                new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        Intent loginIntent = new Intent();
                                                        loginIntent.setClass(AdditionalLoginActivity.this, LoginActivity.class);
                                                        finish();
                                                        startActivity(loginIntent);
                                                    }
                                                })
                                        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                finish();
                                            }
                                        })
                                        .setCancelable(false)
                                        .show();
                                return true;
                            }
                        }

                        // A match here restarts this activity with its own intent (else branch
                        // below); a mismatch goes on to the social login schemes.
                        matcher = loginPattern.matcher(url);
                        if (!matcher.matches()) {
                            matcher = googleLoginPattern.matcher(url);
                            if (!matcher.matches()) {
                                // LINEログインが選択された時の挙動
                                matcher = lineLoginPattern.matcher(url);
                                if (!matcher.matches()) {
                                    // Facebookログインが選択された時の挙動
                                    matcher = facebookLoginPattern.matcher(url);
                                    if (!matcher.matches()) {
                                        matcher =
                                                BaseWebViewClient.openBrowserPattern.matcher(url);
                                        if (!matcher.matches()) {
                                            // A URL that matches no pattern is loaded explicitly
                                            // so that it carries the version headers.
                                            view.loadUrl(url, buildHeaders());
                                            return true;
                                        }
                                        // getQueryParameter decodes the percent-encoded url
                                        // parameter, and the result is opened with ACTION_VIEW
                                        // outside the WebView.
                                        Uri uri = Uri.parse(url);
                                        String openUrl = uri.getQueryParameter("url");
                                        Intent openIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(openUrl));
                                        startActivity(openIntent);
                                        return true;
                                    }

                                    // FBログイン
                                    try {
                                        // The Facebook result comes back through onActivityResult
                                        // and callbackManager to the callback registered in
                                        // onCreate; a failure to start shows the generic toast.
                                        LoginManager.getInstance().logInWithReadPermissions(
                                                AdditionalLoginActivity.this,
                                                Arrays.asList("email", "public_profile", "user_friends"));
                                    } catch (Exception e) {
                                        Toast.makeText(AdditionalLoginActivity.this.getApplicationContext(), R.string.err_unknown, Toast.LENGTH_SHORT).show();
                                        KReaderLog.error(e.toString());
                                    }
                                    return true;

                                } else {
                                    // LINEログイン
                                    try {
                                        // Uses the build-specific channelId, and the result
                                        // returns under LINE_REQUEST_CODE.
                                        Intent intent = LineLoginApi.getLoginIntent(AdditionalLoginActivity.this, channelId);
                                        startActivityForResult(intent, LINE_REQUEST_CODE);
                                    } catch (Exception e) {
                                        Toast.makeText(AdditionalLoginActivity.this.getApplicationContext(), R.string.err_unknown, Toast.LENGTH_SHORT).show();
                                        KReaderLog.error(e.toString());
                                    }
                                    return true;
                                }

                            } else {
                                // Googleログインが選択された時の挙動
                                // Google Playが有効であるのかを確認する。
                                GoogleApiAvailability api = GoogleApiAvailability.getInstance();

                                // SUCCESS starts the Google sign-in;
                                // SERVICE_VERSION_UPDATE_REQUIRED shows Play services' own update
                                // dialog; any other status offers a store link that opens the
                                // store and finishes this screen.
                                int statusCode = api.isGooglePlayServicesAvailable(AdditionalLoginActivity.this);
                                switch (statusCode) {
                                    case ConnectionResult.SUCCESS:
                                        startSignInIntent();
                                        break;

                                    // サービスは更新が必要である状態である場合、更新を促すダイアログを出す
                                    case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED:
                                        api.showErrorDialogFragment(AdditionalLoginActivity.this, statusCode, PLAY_SERVICES_REQUEST_CODE, null);
                                        break;

                                    default:
                                        AlertDialog.Builder builder = new AlertDialog.Builder(AdditionalLoginActivity.this);
                                        builder.setMessage(R.string.err_apiavailablity);
                                        builder.setPositiveButton(R.string.btn_to_store, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {

                                                Intent store = new Intent(
                                                        Intent.ACTION_VIEW,
                                                        Uri.parse(UrlBuilder.getStoreUrl(AdditionalLoginActivity.this)));
                                                store.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                startActivity(store);
                                                finish();
                                            }

                                        });
                                        builder.setNegativeButton(R.string.cancel, null);
                                        builder.setCancelable(false);
                                        builder.show();

                                        break;
                                }
                                return true;
                            }

                        } else {
                            // 同じIntentでActivityを開き直す
                            final Intent intent = getIntent();

                            // Outside nico-only mode the activity simply restarts. In nico-only
                            // mode it also sets restartRequested and adds isRestartBwLogin to the
                            // same intent, so the new instance skips saving cookies in its token
                            // refresh.
                            if (!LoginState.isNicoLoginOnly(AdditionalLoginActivity.this)) {
                                finish();
                                startActivity(intent);
                                return true;
                            }

                            restartRequested = true;
                            intent.putExtra("isRestartBwLogin", true);
                            finish();
                            startActivity(intent);
                            return true;
                        }
                    }

                    // bw/nicoログイン完了
                    new AlertDialog.Builder(AdditionalLoginActivity.this)
                            .setMessage(R.string.msg_login_complete)
                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    AppPreferences.setLoginStatus(AdditionalLoginActivity.this, AppPreferences.LoginStatus.NICO_BW_LOGIN_ALL);
                                    // Both flags are captured before the sync starts, so onDone
                                    // decides from the state as it was before syncing.
                                    final boolean initialSyncDone = AppPreferences.isInitialSyncDone(AdditionalLoginActivity.this);
                                    final boolean bookListInitialized = MyBookListActivity.isInitialized();
                                    BackgroundSyncTask.start(AdditionalLoginActivity.this, new BackgroundSyncTask.SimpleCallback() {
                                        @Override
                                        public void onDone() {
                                            if (LayoutModes.isValidLayoutSize(AdditionalLoginActivity.this) && !initialSyncDone) {
                                                AppPreferences.setBackgroundSyncSucceeded(AdditionalLoginActivity.this, false);
                                                VersionUpHelper.upgradeDatabase(AdditionalLoginActivity.this, false, true);
                                                MyBookListActivity.openMyBooks(AdditionalLoginActivity.this, true, null);
                                                finish();
                                                return;
                                            }

                                            if (!bookListInitialized) {
                                                MyBookListActivity.markRefreshNeeded();
                                                if (reloadRequested) {
                                                    MyBookListActivity.openMyBooks(AdditionalLoginActivity.this, true, null);
                                                }
                                                finish();
                                                return;
                                            }

                                            VersionUpHelper.upgradeDatabase(AdditionalLoginActivity.this, false, false);
                                            MyBookListActivity.markRefreshNeeded();
                                            finish();
                                        }
                                    });
                                }
                            })
                            .setCancelable(false)
                            .show();
                    return true;
                }

                // A login-finished URL with no lnb parameter is swallowed with no action;
                // otherwise code and lnb drive the token exchange.
                final Uri uri = Uri.parse(url);
                String code = uri.getQueryParameter("code");
                String lnb = uri.getQueryParameter("lnb");
                if (EpubTextUtils.isEmpty(lnb)) {
                    return true;
                }

                tokenBody = new HashMap();
                // The authorization_code grant carries the decrypted client credentials, the code
                // from the URL and the fixed redirect URI; it is stored in tokenBody so that
                // onResume can resend it.
                tokenBody.put("grant_type", "authorization_code");
                tokenBody.put("client_id", CryptoUtil.decryptBase64Text(getString(R.string.client_id)));
                tokenBody.put("client_secret", CryptoUtil.decryptBase64Text(getString(R.string.client_secret)));
                tokenBody.put("code", code);
                tokenBody.put("redirect_uri", ApiPaths.redirectUri);

                Bundle args = new Bundle();
                args.putSerializable("body", (HashMap)tokenBody);
                // lnb must be numeric, or Integer.valueOf throws. The value is kept as loginType,
                // which finishLoginFlow and the LoginTask read later, so it must be set before
                // the token loader starts.
                loginType = Integer.valueOf(lnb);
                // restartLoader replaces any earlier token loader, so a repeated login-finished
                // URL starts a new exchange with the new body.
                getSupportLoaderManager().restartLoader(TOKEN_LOADER_ID, args, ((AdditionalLoginActivity)getActivity())).forceLoad();
                return true;
            }
        };
        // Both branches set up the shared WebView in the same way; the debug branch only adds a
        // log line first.
        if (KReaderLog.enabled) {
            KReaderLog.debug("★★★★★init isAuthorizePickup value");

            WebViewManager webViewManager = WebViewManager.getInstance();
            webViewManager.init(this);
            webViewManager.setWebViewClient(baseWebViewClient);
            return webViewManager.getWebView();
        }
        WebViewManager webViewManager = WebViewManager.getInstance();
        webViewManager.init(this);
        webViewManager.setWebViewClient(baseWebViewClient);
        return webViewManager.getWebView();
    }

    /**
     * Gives LoginTask hooks back into this activity: starting the REVIEWER_TYPE_LOADER_ID step,
     * finishing, and closing LoginTask's shared progress dialog. It declares no abstract methods,
     * so an empty anonymous subclass is enough.
     */
    public abstract class LoginDialogHelper {

        /**
         * Starts the sync and registration loader with no args, using this activity as the
         * callbacks.
         */
        public final void restartLoader() {
            getSupportLoaderManager().restartLoader(REVIEWER_TYPE_LOADER_ID, null, AdditionalLoginActivity.this).forceLoad();
        }

        public void finishActivity() {
            finish();
        }

        /**
         * Acts only when LoginTask's static dialog exists and is showing; after dismissing it, the
         * static field is set to null, so a second call does nothing.
         */
        public void dismissAuthDialog() {
            Dialog authDialog = LoginTask.progressDialog;
            if (authDialog == null) {
                return;
            }
            if (!authDialog.isShowing()) {
                return;
            }
            LoginTask.progressDialog.dismiss();
            LoginTask.progressDialog = null;
        }
    }

    /**
     * Overridden with an empty body, so the base class's store button handling does nothing on
     * this screen.
     */
    @Override
    public void disableStoreButton() {

    }

	
}
