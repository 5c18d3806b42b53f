/*
 * Lets the user choose between following the device setting, a light theme and a dark theme,
 * stores the choice in AppPreferences and applies it through ThemeUtils. onCreate wires the three
 * radio buttons and the close image to private handlers, and onStart re-checks the button that
 * matches the stored mode each time the screen becomes visible. Every choice goes through one of
 * the set*Mode methods, which the static on*Click entry points also reach. The static isActive
 * flag is raised in onCreate and dropped in onStop.
 */
package jp.galnorex.kreader.android.epub.bookshelf;

import app.db.BookshelfStore2;

import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioButton;

import jp.galnorex.kreader.android.epub.R;
import jp.galnorex.kreader.android.epub.support.ApplicationStatus;
import jp.galnorex.kreader.android.epub.support.AppPreferences;
import jp.galnorex.kreader.android.epub.support.ThemeMode2;
import jp.galnorex.kreader.android.epub.support.ThemeUtils;
import jp.galnorex.kreader.android.epub.widget.FooterView;
import jp.galnorex.kreader.android.epub.widget.KreaderBaseActivity;

public class ChooseThemeSettingsActivity extends KreaderBaseActivity {

	private RadioButton deviceSettingsButton;
	private RadioButton lightModeButton;
	private RadioButton darkModeButton;

	/**
	 * Shared by all instances: true from onCreate until onStop. onStart does not set it again, so
	 * it stays false if the same stopped activity is restarted without being recreated.
	 */
	public static boolean isActive;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		isActive = true;

		setTitle(ApplicationStatus.appTitle);

		setContentView(R.layout.theme_settings_activity);

		deviceSettingsButton = findViewById(R.id.theme_settings_device_settings_mode_button);
		lightModeButton = findViewById(R.id.theme_settings_light_mode_button);
		darkModeButton = findViewById(R.id.theme_settings_dark_mode_button);

		deviceSettingsButton.setOnClickListener(this::selectDeviceSettings);
		lightModeButton.setOnClickListener(this::selectLightMode);
		darkModeButton.setOnClickListener(this::selectDarkMode);

		ImageView xImageView = findViewById(R.id.theme_settings_close_button);
		xImageView.setOnClickListener(this::closeActivity);

		FooterView footerView = findViewById(R.id.footer_view);
		Button btn = footerView.findViewById(R.id.active_button);
		btn.setSelected(true);

		// Below API level 29 only the device-settings option can be tapped. onStart still checks
		// the stored mode, so a light or dark value saved earlier shows as a checked but disabled
		// button.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {

			//Android 10未満ではライトモードとダークモードを選択できないようにする
			lightModeButton.setEnabled(false);
			darkModeButton.setEnabled(false);

		}

	}

	@Override
	protected void onStartupComplete() {

	}

	@Override
	protected void onDataReady() {

	}

	@Override
	protected BookshelfStore2 createMenuModel() {
		return null;
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Runs on every start, not only after creation, so returning to this screen brings the
		// buttons back in line with the stored preference.
		updateRadioButtons(AppPreferences.getChooseThemeMode(this));
	}

	@Override
	protected void onStop() {
		isActive = false;
		super.onStop();
	}

	/**
	 * Checks the button for themeMode. The switch has no default, so any other ThemeMode2 value
	 * leaves all three buttons as they were.
	 */
	private void updateRadioButtons(ThemeMode2 themeMode) {

		switch (themeMode) {
			case LIGHT_MODE:
				lightModeButton.setChecked(true);
				break;
			case DARK_MODE:
				darkModeButton.setChecked(true);
				break;
			case DEVICE_SETTINGS:
				deviceSettingsButton.setChecked(true);
		}

	}

	private void selectDeviceSettings(View v) {
		setDeviceSettingsMode();
	}

	private void selectLightMode(View v) {
		setLightMode();
	}

	private void selectDarkMode(View v) {
		setDarkMode();
	}

	private void closeActivity(View v) {
		finish();
	}

	/**
	 * Returns early when the stored mode is already LIGHT_MODE, so a repeated tap neither rewrites
	 * the preference nor reapplies the theme. Otherwise it saves the mode, updates the buttons,
	 * then applies the theme. setDarkMode and setDeviceSettingsMode follow the same steps with
	 * their own mode.
	 */
	public void setLightMode() {
		ThemeMode2 oldMode = AppPreferences.getChooseThemeMode(this);
		ThemeMode2 newMode = ThemeMode2.LIGHT_MODE;

		if(oldMode == newMode) {
			return;
		}
		AppPreferences.setChooseThemeMode(getApplicationContext(), newMode);
		updateRadioButtons(newMode);
		ThemeUtils.applyThemeMode(this);
	}

	public void setDarkMode() {
		ThemeMode2 oldMode = AppPreferences.getChooseThemeMode(this);
		ThemeMode2 newMode = ThemeMode2.DARK_MODE;

		if(oldMode == newMode) {
			return;
		}
		AppPreferences.setChooseThemeMode(getApplicationContext(), newMode);
		updateRadioButtons(newMode);
		ThemeUtils.applyThemeMode(this);
	}

	public void setDeviceSettingsMode() {
		ThemeMode2 oldMode = AppPreferences.getChooseThemeMode(this);
		ThemeMode2 newMode = ThemeMode2.DEVICE_SETTINGS;

		if(oldMode == newMode) {
			return;
		}
		AppPreferences.setChooseThemeMode(getApplicationContext(), newMode);
		updateRadioButtons(newMode);
		ThemeUtils.applyThemeMode(this);
	}

	// The handlers that the listener classes of app.bookshelf.ui reach.

	public static void onDeviceSettingsClick(ChooseThemeSettingsActivity activity, View v) {
		activity.selectDeviceSettings(v);
	}

	public static void onLightModeClick(ChooseThemeSettingsActivity activity, View v) {
		activity.selectLightMode(v);
	}

	public static void onDarkModeClick(ChooseThemeSettingsActivity activity, View v) {
		activity.selectDarkMode(v);
	}

	public static void onCloseClick(ChooseThemeSettingsActivity activity, View v) {
		activity.closeActivity(v);
	}
}
