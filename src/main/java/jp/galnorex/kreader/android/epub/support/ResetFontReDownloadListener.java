/*
 * Handles OK on DownloadDialogCallback's font-installed message. It records fontReDownload as true
 * in the preferences file named after the package, then reports completion to the caller's
 * callback.
 */
package jp.galnorex.kreader.android.epub.support;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;

import jp.galnorex.kreader.android.epub.bookshelf.ApplicationPreferenceActivity;

class ResetFontReDownloadListener implements DialogInterface.OnClickListener {
	final DownloadDialogCallback parent;

	ResetFontReDownloadListener(DownloadDialogCallback callback) {
		parent = callback;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		Context context = parent.activity;
		// apply() writes asynchronously, so the flag may not yet be on disk when onComplete runs.
		SharedPreferences.Editor edit = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE).edit();
		edit.putBoolean("fontReDownload", true);
		edit.apply();

		// In the preferences screen, the re-download option's visibility is refreshed before
		// onComplete; elsewhere only onComplete runs.
		if (parent.activity instanceof ApplicationPreferenceActivity) {
			((ApplicationPreferenceActivity) parent.activity).updateFontReDownloadVisibility();
			parent.callback.onComplete();
		} else {
			parent.callback.onComplete();
		}
	}
}
