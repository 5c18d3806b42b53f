/*
 * Hosts a WebView that shows a local list page of purchased audiobooks and turns custom-scheme
 * links clicked in that page into native jobs keyed by uuid: cover download, audio download,
 * playback and a zip check. Startup syncs a session, downloads the purchased list on a background
 * thread, then loads the page through a FileProvider URI. Each job runs on a single-thread
 * executor and posts its outcome back through a Handler made on the UI thread. There the *Done
 * runnables update entries in the page's localStorage 'download_list' array or reload the list
 * with an ?error= query. The static instance field points at the live activity between onCreate
 * and finish.
 */
package jp.galnorex.kreader.android.epub.viewer.audiobook;

import jp.galnorex.kreader.android.epub.R;
import web.BaseWebViewClient;

import app.audiobook.AudiobookDownloader;
import app.valvizo.ReflectFile;
import app.sync.UrlBuilder;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.core.content.FileProvider;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.galnorex.kreader.android.epub.auth.AppInitializer;
import jp.galnorex.kreader.android.epub.support.AppPreferences;
import jp.galnorex.kreader.android.epub.support.CookieHelper;
import jp.galnorex.kreader.android.epub.support.EpubTextUtils;
import jp.galnorex.kreader.android.epub.support.KReaderLog;
import jp.galnorex.kreader.android.epub.support.LoginState;
import jp.galnorex.kreader.android.epub.widget.CustomDrawerLayout;
import jp.galnorex.kreader.android.epub.widget.FooterView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import util001.framework.init.AppStrings;

public class AudioBookListViewActivity extends AudioBookBaseActivity {
	/**
	 * "[3]*" accepts any run of '3' after "galnorex", including none. UUIDs must be lowercase
	 * 8-4-4-4-12 hex, and matches() needs the whole URL to fit. With "key=" and nothing after it,
	 * the repeated group matches zero times and group(2) is null.
	 */
	private static final Pattern audioDownloadPattern = Pattern.compile(
		"bookwalker[3]*://audiodownload\\?uuid=([0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12})&key=([^&]+)*$");
	/**
	 * Captures the file name first and the uuid second, the reverse order of the other patterns;
	 * the file part may hold any character except '&'.
	 */
	private static final Pattern audioCoverPattern = Pattern.compile(
		"bookwalker[3]*://audiocoverdownload\\?file=([^&]+)&uuid=([0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12})$");
	private static final Pattern audioPlayPattern = Pattern.compile(
		"bookwalker[3]*://audioplay\\?uuid=([0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12})&key=([^&]+)*$");
	/**
	 * Carries only a uuid, with no key group.
	 */
	private static final Pattern audioDeletePattern = Pattern.compile(
		"bookwalker[3]*://audiodelete\\?uuid=([0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12})$");
	/**
	 * Assigned in onCreate and cleared in finish.
	 */
	public static AudioBookListViewActivity instance = null;
	/**
	 * A content URI for list.html, built in initWebView; every reload and every ?error= redirect
	 * appends to its string form.
	 */
	Uri listUri;
	/**
	 * Set when the user accepts the login dialog; onResume checks it to rerun initWebView after
	 * the login screen returns.
	 */
	boolean awaitingAuth = false;

	@Override
	protected void initWebView() {
		this.setContentView(R.layout.audiobook_list);
		this.footerView = (FooterView)((CustomDrawerLayout)this.findViewById(R.id.audiobookDrawerLayout)).findViewById(R.id.audiobookFooterView);
		this.webView = (WebView)this.findViewById(R.id.audiobookListWebView);

		// Assigned before the base initWebView runs; it names files/audiobook/list.html, the page
		// that listUri later points at.
		this.playHtmlPath = this.getApplicationContext().getFilesDir().getAbsolutePath() + AppStrings.pathSeparator +
			"audiobook" + AppStrings.pathSeparator + "list.html";
		super.initWebView();

		((FooterView)this.findViewById(R.id.audiobookFooterView)).setEnabledForAudiobookButton(false);

		// When LoginState.needsLogin returns false, a non-cancelable dialog is shown and setup
		// stops here; the rest of initWebView runs on a later call from onResume.
		if (!LoginState.needsLogin(this)) {
			new AlertDialog.Builder(this)
				.setTitle(R.string.KR_MESSAGE_LOGIN_REQUIRED_TITLE)
				.setMessage(R.string.KR_MESSAGE_LOGIN_REQUIRED)
				.setPositiveButton(R.string.KR_OK, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						awaitingAuth = true;
						AppInitializer.startLoginActivity(AudioBookListViewActivity.this);
					}
				})
				.setCancelable(false)
				.show();
			return;
		}

		// On the first audio view only, this wipes all WebView storage, its cache and the page's
		// localStorage, then clears the preference so it does not repeat.
		if (AppPreferences.isFirstAudioView(this)) {
			KReaderLog.warn("localStorage.clear()");
			WebStorage.getInstance().deleteAllData();
			this.webView.clearCache(true);
			this.webView.evaluateJavascript("localStorage.clear()", null);

			AppPreferences.setFirstAudioView(this, false);
		}

		this.listUri = FileProvider.getUriForFile(this, "tw.com.galnorex.provider", new ReflectFile(this.playHtmlPath).toFile());
		// The callback loads the list once the synced URL has loaded.
		String checkResp = this.syncSessionAndLoad(UrlBuilder.getCampaignUrl(this), new LoadCallback() {
			@Override
			public void onUrlLoaded(String finalUrl) {
				AudioBookListViewActivity.this.loadListPage();
			}
		});
		KReaderLog.warn("checkResp : " + checkResp);

		// A null or empty response leaves loading to the callback above; any other response loads
		// the list right away.
		if (EpubTextUtils.isNullOrEmpty(checkResp)) {
			return;
		}

		this.loadListPage();
	}

	/**
	 * Downloads the purchased list off the UI thread, then uses the Handler created on the calling
	 * thread to act on the result there: finish, show an error dialog, or load listUri with the
	 * app's request headers.
	 */
	private void loadListPage() {
		final Handler handler = new Handler();
		ExecutorService executor = Executors.newSingleThreadExecutor();
		executor.execute(new Runnable() {
			public void run() {
				final boolean result = AudiobookDownloader.downloadPurchasedList(AudioBookListViewActivity.this);
				handler.post(new Runnable() {
					public void run() {
						// If webView is null when the result arrives, the activity finishes
						// instead of loading.
						if (AudioBookListViewActivity.this.webView == null) {
							AudioBookListViewActivity.this.finish();
							return;
						}

						// On failure the dialog cannot be cancelled, and its only button finishes
						// the activity.
						if (!result) {
							new AlertDialog.Builder(AudioBookListViewActivity.this)
								.setMessage(R.string.KR_MESSAGE_NETWORK)
								.setCancelable(false)
								.setPositiveButton(R.string.KR_OK, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										finish();
									}
								})
								.create()
								.show();
						} else {
							AudioBookListViewActivity.this.webView.loadUrl(listUri.toString(), AudioBookListViewActivity.this.buildRequestHeaders());
						}

					}
				});
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (!this.awaitingAuth) {
			return;
		}

		// Only a true needsLogin result reruns setup and clears the flag; otherwise the flag stays
		// set and the check repeats on the next resume.
		if (LoginState.needsLogin(this)) {
			this.initWebView();
			this.awaitingAuth = false;
		}
	}

	@Override
	public void finish() {
		super.finish();
		instance = null;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 10 is the one playContents uses to start the player; any other code goes
		// straight to the base class.
		if (10 != requestCode) {
			super.onActivityResult(requestCode, resultCode, data);
			return;
		}

		if (Activity.RESULT_OK == resultCode) {
			super.onActivityResult(requestCode, resultCode, data);
			return;
		}

		// Any player result other than RESULT_OK reloads the list with ?error=dirdelerror; the
		// base handler still runs afterward.
		this.webView.loadUrl(this.listUri.toString() + "?error=dirdelerror", this.buildRequestHeaders());
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The static reference is set and the play directory cleared before super.onCreate runs.
		instance = this;
		AudiobookDownloader.clearPlayDirectory(this);
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Each time the window regains focus, the footer's audiobook button is disabled again, as
		// initWebView does.
		if (!hasFocus) {
			return;
		}

		((FooterView)this.findViewById(R.id.audiobookFooterView)).setEnabledForAudiobookButton(false);
	}

	@Override
	protected WebViewClient createWebViewClient() {
		return new AudioBookWebClient();
	}

	/**
	 * Intercepts the list page's navigations; its activity field is how the task and Done classes
	 * reach back to this activity.
	 */
	final class AudioBookWebClient extends BaseWebViewClient {
		final AudioBookListViewActivity activity = AudioBookListViewActivity.this;

		private AudioBookWebClient() {
			super(AudioBookListViewActivity.this);
			AudioBookListViewActivity.this.getString(2131756839);
		}

		@Override
		public final void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			// Cookies are synced after every finished page load, once the base handling is done.
			CookieHelper.syncCookies(AudioBookListViewActivity.this);
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			KReaderLog.info("onPageStarted : " + url);
			super.onPageStarted(view, url, favicon);
		}

		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
			// Non-GET requests return null, so the WebView loads them itself; every GET is
			// answered by createCorsResponse.
			if (!request.getMethod().equalsIgnoreCase("GET")) {
				return null;
			}

			return AudioBookListViewActivity.this.createCorsResponse();
		}

		@Override
		public boolean shouldOverrideUrlLoading(final WebView view, String url) {
			KReaderLog.info("shouldOverrideUrlLoading : " + url);
			// Patterns are tried in this order: cover, download, play, delete, then the API URL.
			// Each matched custom link returns true, so the WebView never navigates to it.
			Matcher matcher = AudioBookListViewActivity.audioCoverPattern.matcher(url);
			if (matcher.matches()) {
				final String file = matcher.group(1);
				String uuid = matcher.group(2);
				final Handler handler = new Handler();
				ExecutorService executor = Executors.newSingleThreadExecutor();
				// The cover job shows no loading dialog; its Done runnable only updates the cover
				// flag.
				executor.execute(new CoverDownloadTask(this, file, uuid, handler));
				return true;
			}

			Matcher downloadMatcher = AudioBookListViewActivity.audioDownloadPattern.matcher(url);
			if (downloadMatcher.matches()) {
				// The dialog stays up until DataDownloadDone dismisses it on error, or until
				// playContents dismisses it after extraction.
				AudioBookListViewActivity.this.loadingDialog.show();
				String uuid = downloadMatcher.group(1);
				String key = downloadMatcher.group(2);
				final Handler handler = new Handler();
				ExecutorService executor = Executors.newSingleThreadExecutor();
				executor.execute(new DataDownloadTask(this, uuid, handler, key));
				executor.shutdown();
				return true;
			}

			Matcher playMatcher = AudioBookListViewActivity.audioPlayPattern.matcher(url);
			if (playMatcher.matches()) {
				AudioBookListViewActivity.this.loadingDialog.show();
				String uuid = playMatcher.group(1);
				String key = playMatcher.group(2);
				playContents(uuid, key);
				return true;
			}

			Matcher deleteMatcher = AudioBookListViewActivity.audioDeletePattern.matcher(url);
			if (deleteMatcher.matches()) {
				AudioBookListViewActivity.this.loadingDialog.show();
				String uuid = deleteMatcher.group(1);
				final Handler handler = new Handler();
				ExecutorService executor = Executors.newSingleThreadExecutor();
				executor.execute(new DeleteContentsTask(this, uuid, handler));
				return true;
			}

			// The API path template is built into a full URL and used as a regex; a matching URL
			// is reloaded in place with the app's request headers.
			if (Pattern.compile(UrlBuilder.buildApiUrl(AppStrings.apiPathTemplate, AudioBookListViewActivity.this)).matcher(url).matches()) {
				view.loadUrl(url, AudioBookListViewActivity.this.buildRequestHeaders());
				return true;
			}

			return super.shouldOverrideUrlLoading(view, url);
		}
	}

	/**
	 * Reads 'download_list' from localStorage and blanks one field of the entry whose uuid
	 * matches. Passing the literal coverDownloaded blanks coverDownloaded; any other value blanks
	 * dataDownloaded. Other entries are copied unchanged, and the array is written back.
	 */
	void clearDownloadFlag(final String uuid, final String coverDownloaded) {
		this.webView.evaluateJavascript("localStorage.getItem('download_list')",
			new ValueCallback<String>() {
				@Override
				public void onReceiveValue(String json) {
					// The value comes back as a JSON-encoded string; drop the escapes and the enclosing quotes.
					json = json.replace("\\", "");
					String downloadList = json.substring(1, json.length() - 1);
					KReaderLog.warn("download_list : " + downloadList);
					try {
						if (EpubTextUtils.isNullOrEmpty(downloadList)) {
							return;
						}

						if ("null".equals(downloadList)) {
							return;
						}

						JSONArray parsed = new JSONArray(downloadList);
						JSONArray items = new JSONArray();
						for (int i = 0; i < parsed.length(); ++i) {
							JSONObject item = parsed.getJSONObject(i);
							if (uuid.equals(item.optString("uuid"))) {
								if ("coverDownloaded".equals(coverDownloaded)) {
									item.put("coverDownloaded", "");
								} else {
									item.put("dataDownloaded", "");
								}
							}

							items.put(item);
						}

						// A stored empty array, such as [], yields zero items and is left without
						// a write.
						if (items.length() == 0) {
							return;
						}

						// JSONObject.quote turns the array text into a JS string literal, so
						// setItem stores a string, in the same form getItem returns.
						AudioBookListViewActivity.this.webView.evaluateJavascript("localStorage.setItem('download_list', " + JSONObject.quote(items.toString()) + ")", null);
					} catch (JSONException error) {
						error.printStackTrace();
					}
				}
		});
	}

	/**
	 * Decrypts and extracts the uuid's audio with key off the UI thread. Back on the UI thread, it
	 * either reloads the list with ?error=unziperror, or starts the player with request code 10
	 * and reloads the plain list. If the activity is finishing, nothing happens, not even the
	 * dialog dismiss.
	 */
	void playContents(final String uuid, final String key) {
		final Handler handler = new Handler();
		ExecutorService executor = Executors.newSingleThreadExecutor();
		executor.execute(new Runnable() {
			public void run() {
				final boolean result = AudiobookDownloader.decryptAndExtract(AudioBookListViewActivity.this, uuid, key);
				handler.post(new Runnable() {
					public void run() {
						if (AudioBookListViewActivity.this.isFinishing()) {
							return;
						}

						if (!result) {
							AudioBookListViewActivity.this.webView.loadUrl(AudioBookListViewActivity.this.listUri.toString() +
								"?error=unziperror",
								AudioBookListViewActivity.this.buildRequestHeaders()
							);
						} else {
							Intent playerIntent = new Intent(AudioBookListViewActivity.this, AudioBookPlayerActivity.class);
							playerIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
							playerIntent.putExtra(AudioBookPlayerActivity.playUuidExtra, uuid);
							AudioBookListViewActivity.this.startActivityForResult(playerIntent, 10);
							AudioBookListViewActivity.this.webView.loadUrl(AudioBookListViewActivity.this.listUri.toString(),
								AudioBookListViewActivity.this.buildRequestHeaders()
							);
						}

						KReaderLog.warn("play contents(" + uuid + ") : " + result);
						AudioBookListViewActivity.this.loadingDialog.dismiss();
					}
				});
			}
		});
		executor.shutdown();
	}

	/**
	 * Writes the current time into coverDownloaded or dataDownloaded for uuid in 'download_list'.
	 * If no entry matches, it appends a new entry with the other field blank. If nothing is
	 * stored, it writes a one-entry array: for example, [{"uuid":…, "coverDownloaded":now,
	 * "dataDownloaded":""}].
	 */
	void setDownloadFlag(final String uuid, final String coverDownloaded) {
		this.webView.evaluateJavascript("localStorage.getItem('download_list')",
			new ValueCallback<String>() {
				@Override
				public void onReceiveValue(String json) {
					try {
						// Produces text such as 2000-01-01T00:00:00+0000, with a numeric zone
						// offset; Locale.US keeps the digits ASCII.
						DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
						String date = df.format(new Date());
						KReaderLog.warn("download_list : " + json);
						String newJson;
						// The empty and "null" checks here run on the raw callback value, before
						// the quotes are stripped; evaluateJavascript reports a missing item as
						// the text null.
						if (!EpubTextUtils.isNullOrEmpty(json) && !"null".equals(json)) {
							// The value comes back as a JSON-encoded string; drop the escapes and the enclosing quotes.
							json = json.replace("\\", "");
							json = json.substring(1, json.length() - 1);
							KReaderLog.warn("download_list : " + json);
							JSONArray downloadList = new JSONArray(json);
							JSONArray newList = new JSONArray();
							boolean found = false;
							for (int i = 0; i < downloadList.length(); ++i) {
								JSONObject item = downloadList.getJSONObject(i);
								if (uuid.equals(item.optString("uuid"))) {
									if ("coverDownloaded".equals(coverDownloaded)) {
										item.put("coverDownloaded", date);
									} else {
										item.put("dataDownloaded", date);
									}

									found = true;
								}

								newList.put(item);
							}

							// A uuid not yet in the list gets a fresh entry at the end, so the
							// array never holds a uuid twice through this path.
							if (!found) {
								JSONObject item = new JSONObject();
								item.put("uuid", uuid);
								if ("coverDownloaded".equals(coverDownloaded)) {
									item.put("coverDownloaded", date);
									item.put("dataDownloaded", "");
								} else {
									item.put("coverDownloaded", "");
									item.put("dataDownloaded", date);
								}

								newList.put(item);
							}

							newJson = newList.toString();
						} else {
							JSONObject item = new JSONObject();
							item.put("uuid", uuid);
							if ("coverDownloaded".equals(coverDownloaded)) {
								item.put("coverDownloaded", date);
								item.put("dataDownloaded", "");
							} else {
								item.put("coverDownloaded", "");
								item.put("dataDownloaded", date);
							}

							JSONArray newList = new JSONArray();
							newList.put(item);
							newJson = newList.toString();
						}

						AudioBookListViewActivity.this.webView.evaluateJavascript("localStorage.setItem('download_list', " + JSONObject.quote(newJson) + ")", null);
					} catch (JSONException error) {
						error.printStackTrace();
					}
				}
			});
	}
}
