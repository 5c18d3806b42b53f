/*
 * Handles OK on DownloadDialogCallbackB's font-installed message, which shows after every
 * completed download on that path. It stores fontReDownload as true in the package-named
 * preferences file and then calls the callback's onComplete.
 */
package jp.galnorex.kreader.android.epub.support;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;

import jp.galnorex.kreader.android.epub.bookshelf.ApplicationPreferenceActivity;

class ResetFontReDownloadListenerB implements DialogInterface.OnClickListener {
	final DownloadDialogCallbackB parent;

	ResetFontReDownloadListenerB(DownloadDialogCallbackB downloadDialogCallback) {
		parent = downloadDialogCallback;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		Context context = parent.activity;
		// apply() saves in the background, so onComplete may run before the write reaches disk.
		SharedPreferences.Editor edit = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE).edit();
		edit.putBoolean("fontReDownload", true);
		edit.apply();

		// Only the preferences screen refreshes its re-download option first; both branches end in
		// onComplete.
		if (parent.activity instanceof ApplicationPreferenceActivity) {
			((ApplicationPreferenceActivity) parent.activity).updateFontReDownloadVisibility();
			parent.callback.onComplete();
		} else {
			parent.callback.onComplete();
		}
	}
}
