/*
 * Lets the user adjust screen brightness with a slider in a dialog-sized window, writing each
 * change straight into the shared viewer settings so it takes effect while dragging. The value at
 * open is kept so that cancel or back can restore it, while OK just closes and keeps the new
 * value. The window width is set to 90% of the display on creation and again on each configuration
 * change.
 */
package jp.galnorex.kreader.android.epub.viewer.epub.epubviewer;

import jp.galnorex.kreader.android.epub.R;
import app.db.BookDatabase;
import app.db.BookshelfStore2;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.SeekBar;
import android.widget.TextView;

import jp.galnorex.kreader.android.epub.support.ApplicationStatus;

public class BrightnessControlActivity extends ScreenAwareActivity {
	private EpubViewerSettings settings;
	/**
	 * Brightness read in onCreate before any change; onCancelButton writes it back.
	 */
	private int originalBrightness;

	/**
	 * For example, a 1080 px wide display gives a 972 px window.
	 */
	private void applyWindowWidth(Configuration config) {
		int maxWidth = getDisplaySize(config).x;
		WindowManager.LayoutParams alertParams = getWindow().getAttributes();
		alertParams.width = (int)(0.90000000000000002D * maxWidth);
		getWindow().setAttributes(alertParams);
	}

	private void setupSeekBar() {
		SeekBar seekBar = (SeekBar) findViewById(R.id.brightness_seek_bar);
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onProgressChanged(SeekBar buf, int progress, boolean fromUser) {
				TextView textView = (TextView) findViewById(2131297967);
				textView.setText(String.valueOf(progress));
				settings.setScreenBrightness(progress);
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});

		// setProgress notifies the listener only when the value changes, so when the bar already
		// holds the stored value the label is filled in directly.
		if (seekBar.getProgress() != this.settings.getScreenBrightness()) {
			seekBar.setProgress(this.settings.getScreenBrightness());
		} else {
			TextView textView = (TextView) findViewById(2131297967);
			textView.setText(String.valueOf(this.settings.getScreenBrightness()));
		}
	}

	@Override
	protected BookshelfStore2 createMenuModel() {
		return createSettingsDao();
	}

	@Override
	protected void onDataReady() {
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Back is routed through onCancelButton, so leaving by key also restores the original
		// brightness.
		switch (event.getKeyCode()) {
			case KeyEvent.KEYCODE_BACK:
				onCancelButton(null);
				return true;
		}
		return super.dispatchKeyEvent(event);
	}

	@Override
	protected void onStartupComplete() {
	}

	public void onCancelButton(View v) {
		this.settings.setScreenBrightness(this.originalBrightness);
		finish();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		applyWindowWidth(newConfig);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_settings);

		this.settings = ((ApplicationStatus)getApplication()).getViewerSettings();
		this.originalBrightness = this.settings.getScreenBrightness();

		applyWindowWidth(null);
		setupSeekBar();
	}

	/**
	 * Finishes without touching the settings, so the slider's last value stays in effect.
	 */
	public void onOkButton(View v) {
		finish();
	}

	protected BookDatabase createSettingsDao() {
		return null;
	}
}
