/*
 * Hosts a web page for choosing where books are stored, and catches the page's callback URL that
 * carries the chosen path. onCreate moves the web view into this layout and loads the account URL
 * with the SD path query appended. BrowserClient reads the "filepath" parameter and checks that
 * the path exists. It builds an app-specific directory under that path, checks write access,
 * rejects the internal storage root and the already saved location, then moves the books there
 * through BookOpener. The build variant decides which URL patterns apply, so each variant has its
 * own callback scheme and its own path-list page.
 */
package jp.galnorex.kreader.android.epub.bookshelf;

import jp.galnorex.kreader.android.epub.R;

import app.sync.UrlBuilder;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import androidx.core.content.ContextCompat;

import app.dialog.WebViewManager;
import app.valvizo.ReflectFile;
import web.BaseWebViewClient;
import app.book.storage.BookListLoader;

import jp.galnorex.kreader.android.epub.store.WebBrowserStoreActivity;
import jp.galnorex.kreader.android.epub.support.ApplicationStatus;
import jp.galnorex.kreader.android.epub.support.BookOpener;
import jp.galnorex.kreader.android.epub.support.BuildVariant;
import jp.galnorex.kreader.android.epub.support.FileUtil;
import jp.galnorex.kreader.android.epub.support.EpubTextUtils;
import jp.galnorex.kreader.android.epub.support.SdCardUtil;
import jp.galnorex.kreader.android.epub.support.KReaderLog;
import jp.galnorex.kreader.android.epub.support.BookType;
import jp.galnorex.kreader.android.epub.support.ExternalStorageHelper;
import jp.galnorex.kreader.android.epub.widget.FooterView;

import util001.framework.init.AppStrings;

public class WebBrowserCustomStorageActivity extends WebBrowserStoreActivity {

	static final Pattern galnorexFilePathPattern
		= Pattern.compile("galnorex://customstorage-filepath\\?(.*)$");

	static final Pattern sdcardPathListPattern
		= Pattern.compile("^https://(.*)/sdcard_path/sdcard_path_list.html$");

	 /**
	  * Tw build pair: this callback scheme together with the android_tool_save page below.
	  */
	 static final Pattern twbwappFilePathPattern
			= Pattern.compile("twbwapp://customstorage-filepath\\?(.*)$");

	 static final Pattern androidToolSavePattern
			= Pattern.compile("^https://(.*)/member/android_tool_save$");

	/**
	 * Th build pair: this callback scheme together with the ex/sdcard_path list page below.
	 */
	static final Pattern thbwappFilePathPattern
			= Pattern.compile("thbwapp://customstorage-filepath\\?(.*)$");

	static final Pattern exSdcardPathListPattern
			= Pattern.compile("^https://(.*)/ex/sdcard_path/sdcard_path_list.html$");

	@Override
	@SuppressWarnings("deprecation")
	protected void onCreate(final Bundle savedInstanceState) {
		if (KReaderLog.enabled) {
			KReaderLog.debug("WebBrowserActivity#onCreate(url=" + getIntent()
				.getStringExtra("jp.galnorex.kreader.android.WebBrowserActivity.URL") + AppStrings.LOG_SUFFIX);
		}

		super.onCreate(savedInstanceState);

		setTitle(ApplicationStatus.appTitle);
		setContentView(R.layout.activity_webbrowser_custom_storage_layout);

		FrameLayout mainLayout = findViewById(R.id.mainLayout);

		// A view can have only one parent, and addView throws IllegalStateException if the web
		// view is still attached elsewhere, so it is detached first.
		ViewGroup parent = (ViewGroup) getWebView().getParent();
		if (parent != null) {
			parent.removeView(getWebView());
		}

		mainLayout.addView(getWebView());

		// When isRestored reports true, the initial page load is skipped, so the restored page is
		// not replaced by the account URL.
		if (isRestored(savedInstanceState)) {
			return;
		}

        final ExternalStorageHelper externalStorage = new ExternalStorageHelper(this);
        // The URL is the account URL followed directly by the query string from
        // ExternalStorageHelper.
        getWebView().loadUrl(UrlBuilder.getAccountUrl(getApplicationContext()) +  externalStorage.getSdPathQuery());

	}

	@Override
	@SuppressWarnings("deprecation")
	protected void onStart() {
		super.onStart();

		// The store button is marked selected on every start, so the footer always shows this
		// screen as the store tab.
		FooterView footerView = findViewById(2131296395);
		Button button = footerView.findViewById(R.id.storeButton);
		button.setSelected(true);
	}

	@Override
	protected WebView createWebView() {
		// The client is given this activity before it is attached. The returned view is the one
		// WebViewManager holds after init, which is why onCreate detaches it from any earlier
		// parent.
		BrowserClient browserClient = new BrowserClient();
		browserClient.setActivity(this);
		
		 WebViewManager webViewManager = WebViewManager.getInstance();
		  
		webViewManager.init(this);  
		webViewManager.setWebViewClient(browserClient);
		
		return webViewManager.getWebView();
			 
	}

	/**
	 * Left empty so the store button stays enabled on this screen.
	 */
	@Override
	public void disableStoreButton() {
	}

	private class BrowserClient extends BaseWebViewClient {
		BrowserClient() {
			super(WebBrowserCustomStorageActivity.this);
		}

		@Override
		@SuppressWarnings("deprecation")
		public boolean shouldOverrideUrlLoading(final WebView view, String url) {

			// The callback pattern is chosen by variant: Tw first, then Th, otherwise the galnorex
			// scheme.
			Matcher matcher = BuildVariant.isTwBuild() ? twbwappFilePathPattern.matcher(url) : BuildVariant.isThBuild() ? thbwappFilePathPattern.matcher(url) :galnorexFilePathPattern.matcher(url);
			boolean matches = matcher.matches();

			if (matches) {
				// getQueryParameter returns null when "filepath" is absent, and the blank check
				// below catches that case.
				final String path = Uri.parse(url).getQueryParameter("filepath");
				KReaderLog.warn("uri     : " + url);
				KReaderLog.warn("path    : " + path);

				// Returning true stops the web view from loading the custom-scheme URL, both here
				// and in every branch below.
				if (BookListLoader.isBlank(path)) {
					showErrorDialog(R.string.dlg_sdcard_check_error_message_unavailable);
					return true;
				}

				ReflectFile file = new ReflectFile(path);
				if (file.exists()) {

					// The target is an app-specific directory under the chosen root: path +
					// ROOT_DIR_PREFIX + package name + ROOT_DIR_SUFFIX.
					String dirPath = path + AppStrings.ROOT_DIR_PREFIX + getApplicationContext().getPackageName() + AppStrings.ROOT_DIR_SUFFIX;

					KReaderLog.warn("dirPath : " + dirPath);
					ReflectFile directory = new ReflectFile(dirPath);
					// hasStorageAccess may create the directory. When it returns false, it has
					// already shown an error dialog.
					if (!hasStorageAccess(directory)) {
						return true;
					}

					// A missing extra leaves productType null, and switching on a null enum throws
					// NullPointerException. Types other than Book and NonDRMBook throw
					// UnsupportedOperationException.
					BookType productType = (BookType) getIntent().getSerializableExtra("customStorageSettingsProductType");
					// The empty-string defaults mean "no location saved yet" for the checks below.
					SharedPreferences sharedPref = getApplicationContext().getSharedPreferences(getApplicationContext().getPackageName(), Context.MODE_PRIVATE);

					String destPath = null;
					switch (productType) {
					case Book:
						destPath = sharedPref.getString("filePath", "");
						break;

					case NonDRMBook:
						destPath = sharedPref.getString("nonDrmBookFilePath", "");
						break;

					default:
						throw new UnsupportedOperationException(productType + " is unsupported value");
					}

					BookOpener opener = new BookOpener(WebBrowserCustomStorageActivity.this);
					// If the target is still not writable, internal storage access is checked only
					// to show the right dialog. If that check passes, the flow reaches the else
					// branch below and shows the unavailable dialog.
					if (!directory.exists() || !directory.canWrite()) {
						ReflectFile internalStorageDir = new ReflectFile(FileUtil.getExternalFilesPath(WebBrowserCustomStorageActivity.this.getApplicationContext()));
						if (!hasStorageAccess(internalStorageDir)) {
							return true;
						}
					}

					if (directory.exists() && directory.canWrite()) {

						// Without a saved path, the internal storage must not be chosen
						if (EpubTextUtils.isNullOrEmpty(destPath)) {
							KReaderLog.warn("internal dir : " + Environment.getExternalStorageDirectory().getAbsolutePath());
							KReaderLog.warn("internal getCanonicalPath : " + canonicalPathOf(ReflectFile.fromFile(Environment.getExternalStorageDirectory())));
							// Canonical paths are compared so that different spellings of the
							// external storage root still count as the same place.
							if (canonicalPathOf(ReflectFile.fromFile(Environment.getExternalStorageDirectory())).equals(canonicalPathOf(file))) {
								showErrorDialog(R.string.dlg_sdcard_check_error_message_internal);
								return true;
							}
						}

						// With no saved location, the books are moved straight into the new
						// directory. Otherwise they are moved only when the canonical paths
						// differ.
						if (BookListLoader.isBlank(destPath)) {
							opener.moveBooks(directory, productType);
						} else {
							ReflectFile oldPath = new ReflectFile(destPath);
							KReaderLog.warn("oldPath getCanonicalPath : " + canonicalPathOf(oldPath));
							KReaderLog.warn("directory getCanonicalPath : " + canonicalPathOf(directory));

							if (canonicalPathOf(oldPath).equals(canonicalPathOf(directory))) {
								// No early return here, so a Book type still falls through to the
								// UUID save below.
								showErrorDialog(R.string.dlg_sdcard_check_error_message_internal);
							} else {
								opener.moveBooks(directory, productType);
							}
						}

					} else {
						showErrorDialog(R.string.dlg_sdcard_check_error_message_unavailable);
						return true;
					}

					// Only the Book type records the SD card UUID for the target directory.
					if (productType.equals(BookType.Book)) {
						SdCardUtil.saveSdCardUuid(getApplicationContext(),directory.getAbsolutePath());
					}

				} else {
					// The path does not exist, so the not-found dialog is shown and the URL is
					// still consumed.
					showErrorDialog(R.string.dlg_sdcard_check_error_message_notfound);
					KReaderLog.warn("検出されないパスが指定された");
				}
				return true;
			}

			// The SD card path list page gets the SD card path query appended
		 			Matcher external_matcher = BuildVariant.isTwBuild() ? androidToolSavePattern.matcher(url) : BuildVariant.isThBuild() ? exSdcardPathListPattern.matcher(url) : sdcardPathListPattern.matcher(url);

			// The Tw build uses the android_tool_save page, the Th build the ex path list, and
			// others the default path list.
			matches = external_matcher.matches();

			if (matches) {
				final ExternalStorageHelper externalStorage = new ExternalStorageHelper(WebBrowserCustomStorageActivity.this);
				// Both branches hand off to the superclass; the only difference is the query
				// appended to matching pages.
				url += externalStorage.getSdPathQuery();
				return super.shouldOverrideUrlLoading(view, url);
			}

			return super.shouldOverrideUrlLoading(view, url);
		}

	}

	/**
	 * Shows an error dialog under the SD card check title. OK and the back and search keys only
	 * dismiss it; other keys are passed on.
	 */
	private void showErrorDialog(int msg) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.dlg_title_sdcard_check_error);
		builder.setMessage(msg);
		builder.setPositiveButton(R.string.btn_ok,new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, final int which) {	}

		});
		builder.setOnKeyListener(new DialogInterface.OnKeyListener() {

			@Override
			public boolean onKey(final DialogInterface dialog, final int keyCode, final KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					dialog.dismiss();
					return true;
				}

				if (keyCode == KeyEvent.KEYCODE_SEARCH) {
					dialog.dismiss();
					return true;
				}

				return false;
			}

		});
		AlertDialog dlg = builder.create();
		dlg.show();

		// getButton returns null until the dialog is shown, so the button colour is set after
		// show().
		Button b = dlg.getButton(DialogInterface.BUTTON_POSITIVE);
		b.setTextColor(getResources().getColor(R.color.usually_text_color));
	}

	 /**
	  * Returns false only after showing a dialog. If the directory is missing, mkdirs is tried. On
	  * API 32 or lower, a failed mkdirs gives the unavailable dialog when the write permission is
	  * granted, else the permission dialog. A writable directory returns true. Otherwise, on API
	  * 32 or lower without the permission, it shows the permission dialog and returns false. In
	  * every other case it returns true, for example on API 34 with a failed mkdirs and canWrite
	  * false.
	  */
	 boolean hasStorageAccess(final ReflectFile directory) {
		if (!directory.exists() && !directory.mkdirs() && Build.VERSION.SDK_INT <= Build.VERSION_CODES.S_V2) {

			if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
				showErrorDialog(R.string.dlg_sdcard_check_error_message_unavailable);
			} else {
				showErrorDialog(R.string.dlg_sdcard_check_error_message_permission);
			}
			return false;
		}

		if (directory.canWrite()) {
			return true;
		}

		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.S_V2) {
			if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
			} else {
				showErrorDialog(R.string.dlg_sdcard_check_error_message_permission);
				return false;
			}
		}

		return true;

	}

	/**
	 * Falls back to the absolute path on IOException, so the comparisons still run but without
	 * resolving links.
	 */
	String canonicalPathOf(final ReflectFile file) {
		try {
			return file.getCanonicalPath();
		} catch (IOException e) {
			return file.getAbsolutePath();
		}
	}

}
