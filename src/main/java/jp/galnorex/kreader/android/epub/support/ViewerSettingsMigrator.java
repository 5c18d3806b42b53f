/*
 * Moves fonts and viewer settings into their current storage when migrate is called. Each font
 * named in FontInstaller.soToEncMap is copied from the files directory into the fonts directory
 * under its mapped name, and then the source is deleted. If the application holds viewer settings,
 * the preferences are rewritten after the fonts are moved.
 */
package jp.galnorex.kreader.android.epub.support;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Iterator;

import app.valvizo.ReflectFile;
import jp.galnorex.kreader.android.epub.viewer.epub.epubviewer.EpubViewerSettings;
import util001.framework.init.AppStrings;

public class ViewerSettingsMigrator {
	private Context context;

	public ViewerSettingsMigrator(Context context) {
		this.context = context;
	}

	public void migrate() {
		ReflectFile fontsDir = new ReflectFile(FontInstaller.getFontsDirPath(context));
		while (true) {
			if (!fontsDir.exists()) {
				FileUtil.makeDirs(fontsDir);
			}
			break;
		}
		// Move font files from the files directory into the fonts directory
		Iterator iterator = FontInstaller.soToEncMap.keySet().iterator();
		// Fonts missing from the files directory are skipped, so a second run after a move copies
		// nothing.
		while (iterator.hasNext()) {
			String fontFile = (String)iterator.next();
			ReflectFile srcFile = new ReflectFile(context.getFilesDir() + AppStrings.pathSeparator + fontFile);
			while (true) {
				if (!srcFile.exists()) {
					break;
				}
				while (true) {
					FileUtil.copyFile(srcFile, new ReflectFile(FontInstaller.getFontsDirPath(context) + AppStrings.pathSeparator + (String)FontInstaller.soToEncMap.get(fontFile)));
					FileUtil.deleteFile(srcFile);
					break;
				}
				break;
			}
		}
		// migrate needs the application context to be an ApplicationStatus. With no viewer
		// settings the fonts are still moved, but no preference is touched.
		ApplicationStatus applicationStatus = (ApplicationStatus)context.getApplicationContext();
		EpubViewerSettings viewerSettings = applicationStatus.getViewerSettings();
		if (viewerSettings == null) {
			return;
		}
		PrefsStore prefsStore = new PreferenceStore("epub_viewer_settings", context);
		// The old boolean centerLineType defaults to false, so a missing key is stored as the name
		// of INVISIBLE.
		boolean legacyCenterLine = prefsStore.getBoolean("centerLineType", false);
		prefsStore.putString("centerLineType",
			(legacyCenterLine ? com.talbeza.bookreader.DisplaySettings.Visibility.VISIBLE : com.talbeza.bookreader.DisplaySettings.Visibility.INVISIBLE).name());
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		SharedPreferences.Editor editor = sharedPref.edit();
		// The status bar and navigation bar flags go to the default shared preferences, while the
		// rest of the settings are saved to the epub_viewer_settings store.
		editor.putBoolean("StatusBarSetting", viewerSettings.isStatusbar());
		editor.putBoolean("NavigationBarSetting", viewerSettings.isNavigationbar());
		editor.apply();
		EpubViewerSettings.saveSettings(prefsStore, viewerSettings);
	}
}
