/*
 * Plays an audiobook by loading a local player page, play.html under the app's files directory,
 * through a FileProvider content URI with the book's uuid as a query. The base onCreate calls the
 * initWebView override here, which sets the layout, webView and playHtmlPath before the shared
 * setup, so onCreate can load the page right after super returns. The screen stays on while the
 * activity is started. finish reports RESULT_OK or RESULT_CANCELED depending on
 * AudiobookDownloader.prepareForPlay. The WebView client closes the screen on an audioclose URL
 * and reloads exit URLs with the app headers.
 */
package jp.galnorex.kreader.android.epub.viewer.audiobook;

import jp.galnorex.kreader.android.epub.R;
import app.audiobook.AudiobookDownloader;
import app.valvizo.ReflectFile;
import app.sync.UrlBuilder;

import web.BaseWebViewClient;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.WindowManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.core.content.FileProvider;

import java.util.regex.Pattern;

import jp.galnorex.kreader.android.epub.auth.AppInitializer;
import jp.galnorex.kreader.android.epub.support.CookieHelper;
import jp.galnorex.kreader.android.epub.support.KReaderLog;
import jp.galnorex.kreader.android.epub.support.LoginState;

import util001.framework.init.AppStrings;

public class AudioBookPlayerActivity extends AudioBookBaseActivity {

	/**
	 * Intent extra key holding the uuid of the book to play.
	 */
	public static String playUuidExtra = "android.epub.viewer.audiobook.play_uuid";
	private static final Pattern CLOSE_PATTERN = Pattern.compile("galnorex[3]*://audioclose.*$");
	
	String playUuid;

	@Override
	public void finish() {
		// An empty result intent is set; only the code carries the outcome.
		int resultCode = AudiobookDownloader.prepareForPlay(this, playUuid)==true ? Activity.RESULT_OK : Activity.RESULT_CANCELED;
		Intent resultIntent = new Intent();
		setResult(resultCode, resultIntent);
		super.finish();		
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		syncSessionAndLoad(UrlBuilder.getCampaignUrl(this), null);
		playUuid = getIntent().getStringExtra(playUuidExtra);
		
		Uri playPageUri = FileProvider.getUriForFile(
			this,
			"tw.com.galnorex.provider",
			new ReflectFile(playHtmlPath).toFile());
		// A missing extra is concatenated as the text "null" in the query.
		webView.loadUrl(
			playPageUri.toString() + "?uuid=" + playUuid,
			this.buildRequestHeaders());		
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Set while visible and cleared again in onStop.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	@Override
	protected void onStop() {
		super.onStop();
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void initWebView() {
		// Layout and webView must exist before super.initWebView configures them.
		setContentView(R.layout.viewer_activity_play_audiobook);
		webView = findViewById(R.id.playWebView);

		final String audiobookPath = getApplicationContext().getFilesDir().getAbsolutePath() + AppStrings.pathSeparator + "audiobook";
		playHtmlPath = audiobookPath + AppStrings.pathSeparator + "play.html";

		super.initWebView();

		// The dialog below appears only when needsLogin returns false; its OK button starts the
		// login screen.
		if (LoginState.needsLogin(this)) {
			return;
		}

		AlertDialog.Builder alertDlgBuilder = new AlertDialog.Builder(this);
		alertDlgBuilder
			.setTitle(R.string.login_required_error_message)
			.setMessage(R.string.audiobook_play_error_message)
			.setPositiveButton(R.string.confirm_ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					AppInitializer.startLoginActivity(AudioBookPlayerActivity.this);
				};
			})
			.setCancelable(false)
			.show();
	}

	@Override
	protected WebViewClient createWebViewClient() {
		return new AudioBookWebViewClient();
	}

	private final class AudioBookWebViewClient extends BaseWebViewClient {
		private AudioBookWebViewClient() {
			super(AudioBookPlayerActivity.this);
			AudioBookPlayerActivity.this.getString(R.string.store_base_url);
		}	

		@Override
		public final void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			// Cookies are synced after every finished page.
			CookieHelper.syncCookies(AudioBookPlayerActivity.this);
		}

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
			KReaderLog.info("onPageStarted : " + url);	
        	super.onPageStarted(view, url, favicon);
        }

		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
			KReaderLog.warn("shouldInterceptRequest : " + request.getUrl());				
			// Every GET receives the empty CORS reply from createCorsResponse instead of a network
			// load; returning null for other methods lets the WebView fetch them normally.
			final boolean isGet = request.getMethod().equalsIgnoreCase("GET");
			if( isGet == false) {
				return null;
			}
			return createCorsResponse();
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			KReaderLog.info("shouldOverrideUrlLoading : " + url);
			boolean matchesAudioClose = CLOSE_PATTERN.matcher(url).matches();
			if (matchesAudioClose == true) {
				finish();
				return true;
			}
			// The exit pattern is rebuilt on each navigation from the API URL template; a full
			// match is reloaded in the same view with the app headers, and returning true cancels
			// the original navigation.
			String exitUrlRepl = UrlBuilder.buildApiUrl(AppStrings.exitUrlPattern, AudioBookPlayerActivity.this);
			Pattern EXIT_PATTERN = Pattern.compile(exitUrlRepl);
			boolean matchesExit = EXIT_PATTERN.matcher(url).matches();
			if (matchesExit == true) {
				view.loadUrl(url, buildRequestHeaders());
				return true;
			}
			return super.shouldOverrideUrlLoading(view, url);
		};
	}
}
