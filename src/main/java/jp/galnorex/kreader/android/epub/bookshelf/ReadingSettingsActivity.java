/*
 * Shows a reading-settings screen whose switches read and write viewer settings and app
 * preferences, plus a reading-time sync switch whose changes start session tasks. onCreate binds
 * the views, sets which sections each build variant shows, attaches listeners, then loads the
 * stored values through refreshSwitches and setupSyncSwitch. Each public one-argument View method
 * flips a switch, and that switch's listener does the saving. Viewer settings are applied in
 * onPause, and onResume refreshes the sync switch once the read-time update task finishes. The
 * static methods at the end let other classes reach the private handlers.
 */
package jp.galnorex.kreader.android.epub.bookshelf;

import app.sync.SessionCheckTask;
import app.sync.SessionCheckLoggedTask;
import app.sync.ReadTimeSettingUpdateTask;

import app.db.BookshelfStore2;
import app.dialog.DialogUtils;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import java.util.Locale;

import jp.galnorex.kreader.android.epub.R;
import jp.galnorex.kreader.android.epub.store.StoreLauncher;
import jp.galnorex.kreader.android.epub.support.ApplicationStatus;
import jp.galnorex.kreader.android.epub.support.AppPreferences;
import jp.galnorex.kreader.android.epub.support.BookDownloadManager;
import jp.galnorex.kreader.android.epub.support.BuildVariant;
import jp.galnorex.kreader.android.epub.support.BookFormat;
import jp.galnorex.kreader.android.epub.support.KReaderLog;
import jp.galnorex.kreader.android.epub.support.LocaleUtils;
import jp.galnorex.kreader.android.epub.viewer.comicviewer.ComicViewerDatatypeSettingsActivity;
import jp.galnorex.kreader.android.epub.viewer.epub.epubviewer.EpubViewerSettings;
import jp.galnorex.kreader.android.epub.widget.FooterView;
import jp.galnorex.kreader.android.epub.widget.KreaderBaseActivity;

public class ReadingSettingsActivity extends KreaderBaseActivity {
	public static boolean settingsChanged;

	private EpubViewerSettings readerSettings;
	private Switch syncBookmarkPointSwitch;
	private Switch syncStickySwitch;
	private Switch syncMarkingSwitch;
	private Switch progressiveModeSwitch;
	private Switch comicDialogSwitch;
	private Switch downloadCheckSwitch;
	private Switch bookmarkResetSwitch;
	private TextView stateText;
	private RelativeLayout comicOptionLayout;
	private LinearLayout localeLayout;
	private RelativeLayout syncOptionLayout;
	private View hiddenSection;

	/**
	 * Bound to syncMarkingSwitch in onCreate, so that switch's state is stored as the viewer's
	 * sync-marking flag.
	 */
	private void applyProgressiveMode(CompoundButton button, boolean on) {
		readerSettings.setSyncMarking(on);
	}

	/**
	 * Bound to progressiveModeSwitch, so its state is stored as the progressive start state
	 * preference.
	 */
	private void saveDownloadCheckState(CompoundButton button, boolean on) {
		AppPreferences.setProgressiveStartState(on, getApplicationContext());
	}

	/**
	 * Bound to comicDialogSwitch, so its state is stored as the comic viewer dialog preference.
	 */
	private void saveBookmarkSync(CompoundButton button, boolean on) {
		AppPreferences.setComicViewerDialogState(this, on);
	}

	private void finishScreen(View view) {
		finish();
	}

	/**
	 * Opens the comic data-type settings only when no book downloads are unfinished; otherwise a
	 * simple dialog is shown. The new screen opens without a transition animation.
	 */
	private void openComicSettings(View view) {
		if (!BookDownloadManager.hasUnfinishedBooks()) {
			startActivity(new Intent(getApplicationContext(),
					ComicViewerDatatypeSettingsActivity.class)
					.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION));
		} else {
			DialogUtils.showSimple(this);
		}
	}

	/**
	 * TW builds use a different switch view for reading-time sync, and every other build uses
	 * switchReadingTimeSync; onReadingInfoSyncButtonClicked picks the view the same way.
	 */
	private void setupSyncSwitch() {
		Switch syncSwitch = (Switch) (BuildVariant.isTwBuild() ? findViewById(R.id.switchTw)
				: findViewById(R.id.switchReadingTimeSync));

		// The listener is removed before the stored value is loaded. Otherwise setChecked would
		// fire the old listener, writing the preference again and starting a session task with no
		// user action. onResume calls this method again, so the guard matters there too.
		syncSwitch.setOnCheckedChangeListener(null);
		syncSwitch.setChecked(AppPreferences.isReadingTimeSync(getApplicationContext()));

		syncSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				AppPreferences.setReadingTimeSync(getApplicationContext(), isChecked);

				// Turning sync on runs SessionCheckTask and turning it off runs
				// SessionCheckLoggedTask. Both run on a thread pool, after the preference has
				// already been saved.
				if (isChecked) {
					new SessionCheckTask(ReadingSettingsActivity.this).executeOnThreadPool(new Void[0]);
				} else {
					new SessionCheckLoggedTask(ReadingSettingsActivity.this).executeOnThreadPool(new Void[0]);
				}
			}
		});
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.reading_settings);

		readerSettings = ((ApplicationStatus) getApplicationContext()).getViewerSettings();
		syncBookmarkPointSwitch = (Switch) findViewById(R.id.reading_setting_sync_bookmark_point_onoff);
		syncStickySwitch = (Switch) findViewById(R.id.reading_setting_sync_sticky_onoff);
		syncMarkingSwitch = (Switch) findViewById(R.id.reading_setting_sync_marking_onoff);
		progressiveModeSwitch = (Switch) findViewById(R.id.reading_setting_progressive_mode_onoff);
		comicDialogSwitch = (Switch) findViewById(R.id.reading_setting_comic_viewer_onoff);
		downloadCheckSwitch = (Switch) findViewById(R.id.reading_setting_progressive_check_onoff);
		bookmarkResetSwitch = (Switch) findViewById(R.id.reading_setting_bookmark_reset_onoff);
		comicOptionLayout = (RelativeLayout) findViewById(R.id.reading_setting_detail);
		stateText = (TextView) findViewById(R.id.reader_setting_progressive_state_textview);
		localeLayout = (LinearLayout) findViewById(R.id.locale_section);
		syncOptionLayout = (RelativeLayout) findViewById(R.id.reading_setting_reading_sync_form);

		// The bookmark-mode tutorial area is shown only in BW builds.
		RelativeLayout tutorialArea = (RelativeLayout) findViewById(R.id.tutorial_bookmark_mode);
		if (BuildVariant.isBwBuild()) {
			tutorialArea.setVisibility(View.VISIBLE);
		} else {
			tutorialArea.setVisibility(View.GONE);
		}

		hiddenSection = findViewById(R.id.hidden_section);

		// BW builds show the locale section only on a Japanese locale; onResume later checks this
		// again with LocaleUtils. TW builds show the reading sync form instead. All other builds
		// hide both sections and the hidden section.
		if (BuildVariant.isBwBuild() && isJapaneseLocale(this)) {
			localeLayout.setVisibility(View.VISIBLE);
			hiddenSection.setVisibility(View.GONE);
		} else if (BuildVariant.isTwBuild()) {
			syncOptionLayout.setVisibility(View.VISIBLE);
			localeLayout.setVisibility(View.GONE);
		} else {
			localeLayout.setVisibility(View.GONE);
			syncOptionLayout.setVisibility(View.GONE);
			hiddenSection.setVisibility(View.GONE);

			// 스위치를 OFF 상태로 초기화
			((Switch) findViewById(R.id.switchReadingTimeSync)).setChecked(false);
			((Switch) findViewById(R.id.switchTw)).setChecked(false);
		}

		// Listeners are attached before refreshSwitches runs. When a loaded value changes a
		// switch, its listener writes back the value that was just read from the same store.
		syncBookmarkPointSwitch.setOnCheckedChangeListener(this::applySyncBookmark);
		syncStickySwitch.setOnCheckedChangeListener(this::applySyncSticky);
		syncMarkingSwitch.setOnCheckedChangeListener(this::applyProgressiveMode);
		progressiveModeSwitch.setOnCheckedChangeListener(this::saveDownloadCheckState);
		comicDialogSwitch.setOnCheckedChangeListener(this::saveBookmarkSync);

		ImageView closeButton = (ImageView) findViewById(R.id.setting_close);
		closeButton.setOnClickListener(this::finishScreen);

		boolean isMobileDataAlertShow = AppPreferences.isMobileDataDialogConfirm(this);
		// This switch is set before its listener is attached, so loading the stored value writes
		// nothing.
		downloadCheckSwitch.setChecked(isMobileDataAlertShow);
		downloadCheckSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton button, boolean isChecked) {
				AppPreferences.setMobileDataDialogConfirm(getApplicationContext(), isChecked);
			}
		});

		final ApplicationStatus status = (ApplicationStatus) getApplication();
		final EpubViewerSettings settings = status.getViewerSettings();

		KReaderLog.warn("################## isBookMarkSaveChk : " + settings.isBookMarkSaveChk());

		bookmarkResetSwitch.setChecked(settings.isBookMarkSaveChk());
		// Unlike the other viewer settings, this one is applied at once through
		// applyViewerSettings instead of waiting for onPause.
		bookmarkResetSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton button, boolean isChecked) {
				settings.setBookMarkSaveChk(isChecked);
				status.applyViewerSettings();
			}
		});

		FooterView footer = (FooterView) findViewById(R.id.readingSetting_bookmark_footer);
		Button myBookShelfButton = (Button) footer.findViewById(R.id.footer_myhonbtn);
		// Marks the footer's bookshelf button as the selected tab.
		myBookShelfButton.setSelected(true);

		((LinearLayout) findViewById(R.id.reading_setting_platform)).setOnClickListener(this::openComicSettings);

		// refreshSwitches must come after the view fields are bound, because it dereferences them.
		refreshSwitches();
		setupSyncSwitch();
	}

	@Override
	protected void onDataReady() {
	}

	@Override
	protected BookshelfStore2 createMenuModel() {
		return null;
	}

	@Override
	protected void onStartupComplete() {
	}

	@Override
	protected void onPause() {
		super.onPause();

		ApplicationStatus status = (ApplicationStatus) getApplication();
		// Pushes the viewer-setting changes made through the switch listeners, since most of them
		// only change readerSettings.
		status.applyViewerSettings();
	}

	/**
	 * Sets the switch to the opposite of the stored preference, not of its shown state. The switch
	 * listener then saves the new value and starts the matching session task.
	 */
	public void onReadingInfoSyncButtonClicked(View view) {
		if (KReaderLog.enabled) {
			KReaderLog.debug("ReadingInfoSyncButton Clicked");
		}
		boolean isSyncOn = AppPreferences.isReadingTimeSync(getApplicationContext());

		Switch syncSwitch = (Switch) (BuildVariant.isTwBuild() ? findViewById(R.id.switchTw)
				: findViewById(R.id.switchReadingTimeSync));
		syncSwitch.setChecked(!isSyncOn);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// The locale section is checked again on each resume, so a language change made while the
		// screen was in the background takes effect.
		if (BuildVariant.isBwBuild()) {
			final boolean showOption = LocaleUtils.isJapanese();
			if (showOption) {
				findViewById(R.id.locale_section).setVisibility(View.VISIBLE);
			} else {
				findViewById(R.id.locale_section).setVisibility(View.GONE);
			}
		} else {
			findViewById(R.id.locale_section).setVisibility(View.GONE);
		}
		// TH builds skip the read-time update. Other builds call setupSyncSwitch again when it
		// finishes, so the switch shows any value the update stored.
		if (BuildVariant.isThBuild()) {
			return;
		} else
			ReadTimeSettingUpdateTask.synchronizedUpdate(this, new ReadTimeSettingUpdateTask.UpdateCallback() {
				@Override
				public void onFinished() {
					setupSyncSwitch();
				}
			});
	}

	@Override
	protected void onStart() {
		super.onStart();

		// The data-type label is refreshed on each start, so it reflects a mode chosen in
		// ComicViewerDatatypeSettingsActivity after returning from it.
		if (AppPreferences.getComicViewerMode(this) == BookFormat.HISPEED) {
			stateText.setText(getString(R.string.reading_setting_datatype_hispeed));
		} else {
			stateText.setText(getString(R.string.reading_setting_datatype_default));
		}
	}

	private void refreshSwitches() {
		syncBookmarkPointSwitch.setChecked(readerSettings.isSyncBookmark());
		syncStickySwitch.setChecked(readerSettings.isSyncSticky());
		syncMarkingSwitch.setChecked(readerSettings.isSyncMarking());
		progressiveModeSwitch.setChecked(AppPreferences.isProgressiveStartState(this
				.getApplicationContext()));

		// The comic option row is shown only when a comic viewer dialog state has been stored.
		boolean enabled = AppPreferences.hasComicViewerDialogState(this);
		if (enabled) {
			comicOptionLayout.setVisibility(View.VISIBLE);
		} else {
			comicOptionLayout.setVisibility(View.GONE);
		}

		boolean state = AppPreferences.isComicViewerDialogState(this);
		comicDialogSwitch.setChecked(state);

		// TH builds hide the platform row, which opens the comic data-type settings.
		if (BuildVariant.isThBuild()) {
			findViewById(R.id.reading_setting_platform).setVisibility(View.GONE);
		}

	}

	/**
	 * Compares only the language code of the resource configuration locale with "ja" and ignores
	 * the region, so both ja and ja_JP match.
	 */
	private static boolean isJapaneseLocale(Context appContext) {
		final Locale locale = appContext.getResources().getConfiguration().locale;
		final String language = locale.getLanguage();
		return language.equals("ja");
	}

	private void applySyncBookmark(CompoundButton button, boolean on) {
		readerSettings.setSyncBookmark(on);
	}

	private void applySyncSticky(CompoundButton button, boolean on) {
		readerSettings.setSyncSticky(on);
	}

	/**
	 * This and the following toggle methods each invert their switch's shown state. The switch's
	 * own listener then saves the new value.
	 */
	public void setSyncSticky(View view) {
		boolean onoffStatus = syncStickySwitch.isChecked();
		syncStickySwitch.setChecked(!onoffStatus);
	}

	public void setSyncMarking(View view) {
		boolean onoffStatus = syncMarkingSwitch.isChecked();
		syncMarkingSwitch.setChecked(!onoffStatus);
	}

	public void setSyncBookmarkPoint(View view) {
		boolean onoffStatus = syncBookmarkPointSwitch.isChecked();
		syncBookmarkPointSwitch.setChecked(!onoffStatus);
	}

	public void setProgressiveModeStartState(View view) {
		boolean onoffStatus = progressiveModeSwitch.isChecked();
		progressiveModeSwitch.setChecked(!onoffStatus);
	}

	public void setComicDialogDisplay(View view) {
		boolean comicDialogState = comicDialogSwitch.isChecked();
		comicDialogSwitch.setChecked(!comicDialogState);
	}

	public void setDownloadCheck(View view) {
		boolean downloadCheckState = downloadCheckSwitch.isChecked();
		downloadCheckSwitch.setChecked(!downloadCheckState);
	}

	public void setBookmarkReset(View view) {
		boolean bookmarkReset = bookmarkResetSwitch.isChecked();
		bookmarkResetSwitch.setChecked(!bookmarkReset);
	}

	public void
			onStoreReadingNoteButtonClicked(View view) {
		StoreLauncher.openPortfolio(this);
	}

	// The handlers that the listener classes of app.bookshelf.ui reach.

	public static void onComicSettingsClicked(ReadingSettingsActivity activity, View view) {
		activity.openComicSettings(view);
	}

	public static void onCloseClicked(ReadingSettingsActivity activity, View view) {
		activity.finishScreen(view);
	}

	public static void onBookmarkSyncChanged(ReadingSettingsActivity activity, CompoundButton button, boolean on) {
		activity.saveBookmarkSync(button, on);
	}

	public static void onSyncStickyChanged(ReadingSettingsActivity activity, CompoundButton button, boolean on) {
		activity.applySyncSticky(button, on);
	}

	public static void onSyncBookmarkPointChanged(ReadingSettingsActivity activity, CompoundButton button, boolean on) {
		activity.applySyncBookmark(button, on);
	}

	/**
	 * Forwards to applyProgressiveMode, which stores the sync-marking flag.
	 */
	public static void onProgressiveModeChanged(ReadingSettingsActivity activity, CompoundButton button, boolean on) {
		activity.applyProgressiveMode(button, on);
	}

	/**
	 * Forwards to saveDownloadCheckState, which stores the progressive start state, not the mobile
	 * data dialog preference that downloadCheckSwitch saves.
	 */
	public static void onDownloadCheckChanged(ReadingSettingsActivity activity, CompoundButton button, boolean on) {
		activity.saveDownloadCheckState(button, on);
	}
}
