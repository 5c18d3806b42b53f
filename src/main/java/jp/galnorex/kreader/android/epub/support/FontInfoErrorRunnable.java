/*
 * Shows a one-button alert that the font info could not be downloaded. loadFontInfo posts it to
 * the UI thread for AssetNotFoundException and any other AssetException.
 */
package jp.galnorex.kreader.android.epub.support;

import jp.galnorex.kreader.android.epub.R;

import android.app.Activity;
import android.app.AlertDialog;

class FontInfoErrorRunnable implements Runnable {

	final FontDownloader downloader;
	final Activity activity;

	FontInfoErrorRunnable(FontDownloader downloader, Activity activity) {
		this.downloader = downloader;
		this.activity = activity;
	}

	@Override
	public void run() {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity).setMessage(R.string.failed_to_download_font_info);
		// With a null listener the button only dismisses the dialog.
		builder.setPositiveButton(R.string.yes, null);
		builder.create().show();
	}

}
