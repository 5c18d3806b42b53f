/*
 * Shows the viewer settings as a dimmed window sized to 86% of the display, reading and writing
 * the viewer settings object held by the application. onCreate reads the intent flags, then
 * updateRowVisibility shows, hides or greys rows for the kind of content, and bindSettingRows
 * loads every checkbox and summary from the settings. Checkbox listeners write each change
 * straight into the settings, and row taps only flip the checkbox so the same listener runs;
 * choice rows open single-choice list dialogs. Before a sub-screen is started, the content is
 * hidden and navigatingAway is set, so onPause skips notifying the viewer. Otherwise onPause
 * applies the settings and sends a first callback, and onResume finishes the exchange with
 * dispatchSecond.
 */
package jp.galnorex.kreader.android.epub.viewer.epub.epubviewer;

import jp.galnorex.kreader.android.epub.R;
import app.db.BookDatabase;
import app.db.BookshelfStore2;
import app.reader.view.Orientation;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import jp.galnorex.kreader.android.epub.widget.KreaderBaseActivity;

import jp.galnorex.kreader.android.epub.support.AppPreferences;
import jp.galnorex.kreader.android.epub.support.ApplicationStatus;
import jp.galnorex.kreader.android.epub.support.BuildVariant;
import jp.galnorex.kreader.android.epub.support.EpubTextUtils;
import jp.galnorex.kreader.android.epub.viewer.epub.epubviewer.EpubViewerSettings.PageAnimationType;
import jp.galnorex.kreader.android.epub.widget.HeaderView;

public class SettingsActivity extends KreaderBaseActivity {
	/**
	 * Label resources for the page animation list. The code ties position 0 to NONE, 1 to SLIDE
	 * and 2 to CURL, both in setPageAnimationLabel and in the selection dialog.
	 */
	public static final int[] pageAnimationLabels = {
		R.string.page_animation_none,
		R.string.page_animation_slide,
		R.string.page_animation_curl,
	};
    
	/**
	 * Label set used when isComicViewer is true. Position 2 here is the scroll label, and choosing
	 * it in the dialog stores SCROLL instead of CURL.
	 */
	public static final int[] comicPageAnimationLabels = {
		R.string.page_animation_none,
		R.string.page_animation_slide,
		R.string.page_animation_scroll,
	};
	
	/**
	 * Index 0 is horizontal and index 1 is vertical; bindScrollDirectionLabel and the scroll
	 * direction dialog both rely on this order.
	 */
	public static final int[] scrollDirectionLabels = {
		R.string.scroll_direction_horizontal,
		R.string.scroll_direction_vertical
	};
	
	/**
	 * Settings object taken from ApplicationStatus in onCreate. Every listener writes into it at
	 * once, and onPause calls applyViewerSettings after copying the bar preferences into it.
	 */
	private EpubViewerSettings viewerSettings;
	/**
	 * Stays null until the first putResultFlag call, which creates it and registers it as the
	 * RESULT_OK result.
	 */
	private Intent resultIntent;
	/**
	 * These three flags come from the intent extras comicViewerFlag, webtoonFlag and comicFlag,
	 * each defaulting to false. They decide which rows are shown and which label set is used.
	 */
	private boolean isComicViewer = false;
	private boolean isWebtoon = false;
	private boolean isComic;
	/**
	 * Root of the settings rows. It is hidden before a sub-screen starts and 300 ms after a pause,
	 * and shown again in onResume.
	 */
	LinearLayout contentLayout;
	/**
	 * Set in onPause whenever a viewer callback was dispatched, so that the next onResume calls
	 * dispatchSecond and then clears it.
	 */
	private boolean pendingDispatch = false;
	/**
	 * True from the moment a sub-screen is started until the next onResume. While it is set,
	 * onPause returns before any viewer dispatch.
	 */
	private boolean navigatingAway = false;
	/**
	 * Becomes true in updateRowVisibility when the intent carries previousFlag. It is then
	 * forwarded as previousFlag to most sub-screens started from here.
	 */
	private boolean fromPrevious = false;
	/**
	 * Runs the delayed hide posted in onPause. onResume removes every pending message, so
	 * returning within 300 ms cancels the hide.
	 */
	Handler handler = new Handler();

	/**
	 * Static fields filled from the intent in onCreate. onResume shows them only on the staging
	 * configuration. Because they are static, the most recently created instance sets their
	 * values.
	 */
	public static String bookmarkUrl;
	public static String hispeedCurrentPoints;
	public static Integer amountPages;
	
	/**
	 * Disabling this row sets it to GONE, so it takes no space; this differs from the gutter and
	 * indicator rows, which only hide their checkbox.
	 */
	private void setBrightnessRowEnabled(boolean enabled) {
		View rowTitle = findViewById(R.id.viewer_settings_screen_controll_brightness_row_title);

		((TextView)rowTitle).setTextColor(getResources().getColor((enabled)?R.color.viewer_text_toggle_enabled:R.color.viewer_text_toggle_disabled));
		findViewById(R.id.viewer_settings_screen_controll_brightness_row).setEnabled(enabled);
		findViewById(R.id.viewer_settings_screen_controll_brightness_row).setVisibility((enabled)?View.VISIBLE:View.GONE);
	}

	/**
	 * When disabled, the checkbox is INVISIBLE instead of GONE, so the row keeps its layout while
	 * it cannot be toggled.
	 */
	private void setGutterRowEnabled(boolean enabled) {
		View rowTitle = findViewById(R.id.viewer_settings_gutter_row_title);

		((TextView)rowTitle).setTextColor(getResources().getColor((enabled)?R.color.viewer_text_toggle_enabled:R.color.viewer_text_toggle_disabled));
		findViewById(R.id.viewer_settings_gutter_row).setEnabled(enabled);
		findViewById(R.id.viewer_settings_gutter_row_checkbox).setVisibility((enabled)?View.VISIBLE:View.INVISIBLE);
	}

	/**
	 * Greys both title and summary and disables the row. The row stays visible and its summary
	 * text is left unchanged.
	 */
	private void setScrollDirectionRowEnabled(boolean enabled) {
		View rowTitle = findViewById(R.id.viewer_settings_scroll_direction_row_title);
		View rowSummary = findViewById(R.id.viewer_settings_scroll_direction_row_summary);

		((TextView)rowTitle).setTextColor(getResources().getColor((enabled)?R.color.viewer_text_toggle_enabled:R.color.viewer_text_toggle_disabled));
		((TextView)rowSummary).setTextColor(getResources().getColor((enabled)?R.color.viewer_text_toggle_enabled:R.color.viewer_text_toggle_disabled));
		findViewById(R.id.viewer_settings_scroll_direction_row).setEnabled(enabled);
	}

	/**
	 * Follows the same pattern as the gutter row: title colour, row enabled state, and checkbox
	 * INVISIBLE when disabled.
	 */
	private void setIndicatorRowEnabled(boolean enabled) {
		View rowTitle = findViewById(R.id.viewer_settings_indicator_row_title);

		((TextView)rowTitle).setTextColor(getResources().getColor((enabled)?R.color.viewer_text_toggle_enabled:R.color.viewer_text_toggle_disabled));
		findViewById(R.id.viewer_settings_indicator_row).setEnabled(enabled);
		findViewById(R.id.viewer_settings_indicator_row_checkbox).setVisibility((enabled)?View.VISIBLE:View.INVISIBLE);
	}

	/**
	 * Puts fixed texts into the animation and scroll direction summaries. It must run after the
	 * bind calls that fill those summaries from the settings, which is why bindSettingRows calls
	 * it last.
	 */
	private void disableWebtoonRows() {
		// アニメーション
		((TextView)findViewById(R.id.viewer_settings_wide_animation_row_title)).setTextColor(getResources().getColor(R.color.viewer_text_toggle_disabled));
		((TextView)findViewById(R.id.viewer_settings_wide_animation_row_summary)).setText(R.string.page_animation_scroll);
		((TextView)findViewById(R.id.viewer_settings_wide_animation_row_summary)).setTextColor(getResources().getColor(R.color.viewer_text_toggle_disabled));
		findViewById(R.id.viewer_settings_wide_animation_row).setEnabled(false);
		
		// ノド
		((TextView)findViewById(R.id.viewer_settings_gutter_row_title)).setTextColor(getResources().getColor(R.color.viewer_text_toggle_disabled));
		findViewById(R.id.viewer_settings_gutter_row).setEnabled(false);
		findViewById(R.id.viewer_settings_gutter_row_checkbox).setEnabled(false);
		
		// スクロール方向 
		((TextView)findViewById(R.id.viewer_settings_scroll_direction_row_title)).setTextColor(getResources().getColor(R.color.viewer_text_toggle_disabled));
		((TextView)findViewById(R.id.viewer_settings_scroll_direction_row_summary)).setText(R.string.scroll_direction_vertical);
		((TextView)findViewById(R.id.viewer_settings_scroll_direction_row_summary)).setTextColor(getResources().getColor(R.color.viewer_text_toggle_disabled));
		findViewById(R.id.viewer_settings_scroll_direction_row).setEnabled(false);
	}

	/**
	 * Called from onCreate and again after a settings reset. Each bind method detaches its
	 * checkbox listener before setChecked, so reloading the values never writes them back or opens
	 * a dialog.
	 */
	private void bindSettingRows() {
		// アニメーション
		setPageAnimationLabel(false, (TextView)findViewById(R.id.viewer_settings_animation_row_summary));
		setPageAnimationLabel(false, (TextView)findViewById(R.id.viewer_settings_swipe_animation_row_summary));
		setPageAnimationLabel(true, (TextView)findViewById(R.id.viewer_settings_wide_animation_row_summary));

		// Sets the gutter checkbox from the settings. Whether the row can be used is decided just
		// below, from the current animation type.
		bindGutterIsDrawn();
		
		// In the comic viewer, the gutter can only be toggled when pages do not scroll. For
		// example, if the current type is SCROLL, the row is greyed and its checkbox hidden. This
		// matches the rule applied after a choice in the animation dialog.
		if (isComicViewer) {
			PageAnimationType pageAnimationType =  viewerSettings.selectPageAnimationType(isComicViewer, isComic);
			if (pageAnimationType != PageAnimationType.SCROLL) {
				setGutterRowEnabled(true);
			} else {
				setGutterRowEnabled(false);
			}
		}

		// タップ操作
		bindTapSetting();

		// 画面輝度
		bindBrightnessActivation();
		
		// ページめくり音量キー
		bindMovePageVolume();
		
		// 文字揃え
		bindTextAlign();
		
		// フォントサイズに合わせてテキストを拡大する
		bindTextScale();
		
		// ページ描画時にインジケータを表示
		bindIndicatorOnPageDrawing();
		
		// 画面の向き
		bindScreenOrientation();
		
		// フッタメニューの展開設定
		bindExpandFooterMenu();
		
		// スクロール方向
		bindScrollDirectionLabel();
		
		// 長押し・検索
		bindLongtapStartSearch();
		
		// Webtoon content fixes the animation to scroll and the direction to vertical, so these
		// rows are greyed after everything else has been bound.
		if (isWebtoon) {
			disableWebtoonRows();
		}
	}

	/**
	 * Picks the comic label set when isComicViewer is true, and the text label set otherwise.
	 */
	private int[] getPageAnimationLabels()
	{
		int[] labels = pageAnimationLabels;
		if (isComicViewer)
			labels = comicPageAnimationLabels;
		return labels;
	}

	/**
	 * Returns true as soon as one value differs from its default: font size against
	 * FontSizeControlActivity.defaultPercent, a line height switch that is on, a line height other
	 * than 100, or any margin other than the MarginControlActivity constants. The result is passed
	 * to applyDefaults during a reset.
	 */
	private boolean hasCustomizedSettings() {
		if (viewerSettings.getFontSize() != FontSizeControlActivity.defaultPercent)
			return true;
		if (viewerSettings.isLineHeightEnabled())
			return true;
		if (viewerSettings.getLineHeight() != 100)
			return true;
		if (viewerSettings.getMarginTop() != MarginControlActivity.maxMarginOne)
			return true;
		if (viewerSettings.getMarginLeftRight() != MarginControlActivity.maxMarginThree)
			return true;
		if (viewerSettings.getMarginBottom() != MarginControlActivity.maxMarginTwo)
			return true;
		return false;
	}
	
	/**
	 * Handler for the Cancel button of the text scale confirmation; it leaves the checkbox as it
	 * is.
	 */
	private static void noOpClick(DialogInterface dialog, int whichButton) {
		;
	}
	
	/**
	 * Flipping the checkbox fires its change listener, and that listener is what stores the new
	 * setting.
	 */
	private static void toggleBox(CheckBox toToggle, DialogInterface dialog, int whichButton) {
		boolean check = toToggle.isChecked();
		toToggle.setChecked(!check);
	}

	/**
	 * Public wrapper that only delegates to noOpClick.
	 */
	public static void onNoOpClick(DialogInterface dialog, int whichButton) {
		noOpClick(dialog, whichButton);
	}
	
	/**
	 * Public wrapper that only delegates to toggleBox.
	 */
	public static void onToggleBox(final CheckBox toToggle, DialogInterface dialog, int whichButton) {
		toggleBox(toToggle, dialog, whichButton);
	}
	
	/**
	 * The dim flag is always added, so the amount alone decides the dimming: 0.5 while resumed and
	 * 0 once paused.
	 */
	private void setWindowDim(boolean dim) {
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		lp.dimAmount = dim ? 0.5f : 0f;
		getWindow().setAttributes(lp);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
	}
	
	/**
	 * When the device brightness is used, the manual brightness row is greyed and disabled. The
	 * listener stores the choice and updates that row the same way.
	 */
	private void bindBrightnessActivation() {
		CheckBox toggle = (CheckBox) findViewById(R.id.viewer_settings_brighness_activation_row_checkbox);
		// The listener is removed first so that setting the stored value does not run it.
		toggle.setOnCheckedChangeListener(null);
		toggle.setChecked(viewerSettings.isDeviceBrightnessActivation());
		// チェック中は画面輝度の行を無効にする
		if (viewerSettings.isDeviceBrightnessActivation()) {
			((TextView)findViewById(R.id.viewer_settings_brightness_row_title)).setTextColor(getResources().getColor(R.color.viewer_text_toggle_disabled));
			findViewById(R.id.viewer_settings_brightness_row).setEnabled(false);
		} else {
			((TextView)findViewById(R.id.viewer_settings_brightness_row_title)).setTextColor(getResources().getColor(R.color.viewer_text_toggle_enabled));
			findViewById(R.id.viewer_settings_brightness_row).setEnabled(true);
		}
		toggle.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				viewerSettings.setDeviceBrightnessActivation(isChecked);
				if (isChecked) {
					((TextView)findViewById(R.id.viewer_settings_brightness_row_title)).setTextColor(getResources().getColor(R.color.viewer_text_toggle_disabled));
					findViewById(R.id.viewer_settings_brightness_row).setEnabled(false);
				} else {
					((TextView)findViewById(R.id.viewer_settings_brightness_row_title)).setTextColor(getResources().getColor(R.color.viewer_text_toggle_enabled));
					findViewById(R.id.viewer_settings_brightness_row).setEnabled(true);
				}
			}
		});
	}
	
	/**
	 * Binds the gutter checkbox to centerLineType: checked stores true and unchecked stores false.
	 */
	private void bindGutterIsDrawn() {
		CheckBox toggle = (CheckBox) findViewById(R.id.viewer_settings_gutter_row_checkbox);
		toggle.setOnCheckedChangeListener(null);
		toggle.setChecked(viewerSettings.isCenterLineType());
		toggle.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					viewerSettings.setCenterLineType(true);
				} else {
					viewerSettings.setCenterLineType(false);
				}
			}
		});
	}
	
	/**
	 * Starts from the layout for text books, then overrides it for comics, then for the comic
	 * viewer, then for previousFlag, and finally for build variants. Each block can undo an
	 * earlier one. For example, comic content opened in the comic viewer ends up showing the comic
	 * viewer description, not the comic one.
	 */
	private void updateRowVisibility() {
		findViewById(R.id.viewer_settings_description_comic).setVisibility(View.GONE);
		findViewById(R.id.viewer_settings_description_comic_viewer).setVisibility(View.GONE);
		findViewById(R.id.viewer_settings_description_text).setVisibility(View.VISIBLE);
		findViewById(R.id.viewer_settings_comic_animation_row).setVisibility(View.GONE);
		findViewById(R.id.viewer_settings_page_decoration_drm_row).setVisibility(View.GONE);
		findViewById(R.id.viewer_settings_text_animation_row).setVisibility(View.VISIBLE);
		findViewById(R.id.viewer_settings_text_animation_row_divider).setVisibility(View.VISIBLE);
		findViewById(R.id.viewer_settings_text_align_row).setVisibility(View.VISIBLE);
		// Comic content has no text layout, so text scale is hidden and the writing direction,
		// font, line height and margin rows are greyed and disabled.
		if (isComic) {
			findViewById(R.id.viewer_settings_text_scale_row).setVisibility(View.GONE);
			findViewById(R.id.viewer_settings_description_comic).setVisibility(View.VISIBLE);
			findViewById(R.id.viewer_settings_description_comic_viewer).setVisibility(View.GONE);
			findViewById(R.id.viewer_settings_description_text).setVisibility(View.GONE);
			findViewById(R.id.viewer_settings_comic_animation_row).setVisibility(View.VISIBLE);
			findViewById(R.id.viewer_settings_page_decoration_drm_row).setVisibility(View.VISIBLE);
			findViewById(R.id.viewer_settings_text_animation_row).setVisibility(View.GONE);
			findViewById(R.id.viewer_settings_text_animation_row_divider).setVisibility(View.GONE);
			
			// テキスト縦書横書きの設定を無効
			((TextView)findViewById(R.id.viewer_settings_vertical_or_horizontal_row_title)).setTextColor(getResources().getColor(R.color.viewer_text_toggle_disabled));
			findViewById(R.id.viewer_settings_vertical_or_horizontal_row).setEnabled(false);
			
			((TextView)findViewById(R.id.viewer_settings_font_row_title)).setTextColor(getResources().getColor(R.color.viewer_text_toggle_disabled));
			findViewById(R.id.viewer_settings_font_row).setEnabled(false);
			
			((TextView)findViewById(R.id.viewer_settings_line_height_row_title)).setTextColor(getResources().getColor(R.color.viewer_text_toggle_disabled));
			findViewById(R.id.viewer_settings_line_height_row).setEnabled(false);

			// マージンを無効
            ((TextView)findViewById(R.id.viewer_settings_margin_row_title)).setTextColor(getResources().getColor(R.color.viewer_text_toggle_disabled));
			findViewById(R.id.viewer_settings_margin_row).setEnabled(false);
		}
		// Runs after the comic block, so in the comic viewer its description and divider choices
		// win.
		if (isComicViewer) {
			findViewById(R.id.viewer_settings_description_comic).setVisibility(View.GONE);
			findViewById(R.id.viewer_settings_description_comic_viewer).setVisibility(View.VISIBLE);
			findViewById(R.id.viewer_settings_description_text).setVisibility(View.GONE);
			findViewById(R.id.viewer_settings_new_content_progress_row_divider).setVisibility(View.GONE);
			findViewById(R.id.viewer_settings_tap_setting_row_divider).setVisibility(View.GONE);
		}
		// Scroll direction and indicator can only be changed in the comic viewer. The brightness
		// row is shown only on the staging configuration.
		setScrollDirectionRowEnabled(isComicViewer);
		setBrightnessRowEnabled(BuildVariant.isStgConfig()); 
		
		setIndicatorRowEnabled(isComicViewer);
		
		// The extra is read here, and fromPrevious is set at the end of this block. onCreate calls
		// this method before any sub-screen can be started, so the flag is ready when the first
		// intent is built.
		boolean isCalledFromPrevious = getIntent().getBooleanExtra("previousFlag", false);
		if(isCalledFromPrevious) {
			findViewById(R.id.viewer_settings_comic_animation_row).setVisibility(View.VISIBLE);
			findViewById(R.id.viewer_settings_page_decoration_drm_row).setVisibility(View.VISIBLE);
			findViewById(R.id.viewer_settings_text_animation_row).setVisibility(View.GONE);
			findViewById(R.id.viewer_settings_text_animation_row_divider).setVisibility(View.GONE);
			// In this mode the scroll direction, brightness, indicator, gutter, every animation
			// row, long-tap search and new-content progress rows are greyed or disabled.
			setScrollDirectionRowEnabled(false);
			
			setBrightnessRowEnabled(false);
			setIndicatorRowEnabled(false);
			
			((TextView)findViewById(R.id.viewer_settings_gutter_row_title)).setTextColor(getResources().getColor(R.color.viewer_text_toggle_disabled));
			findViewById(R.id.viewer_settings_gutter_row).setEnabled(false);
			findViewById(R.id.viewer_settings_gutter_row_checkbox).setEnabled(false);
			
			((TextView)findViewById(R.id.viewer_settings_animation_row_title)).setTextColor(getResources().getColor(R.color.viewer_text_toggle_disabled));
			((TextView)findViewById(R.id.viewer_settings_animation_row_summary)).setTextColor(getResources().getColor(R.color.viewer_text_toggle_disabled));
			findViewById(R.id.viewer_settings_animation_row).setEnabled(false);
			((TextView)findViewById(R.id.viewer_settings_long_tap_start_search_row_title)).setTextColor(getResources().getColor(R.color.viewer_text_toggle_disabled));
			findViewById(R.id.viewer_settings_long_tap_start_search_row).setEnabled(false);
			findViewById(R.id.viewer_settings_long_tap_start_search_row_checkbox).setEnabled(false);
			((TextView)findViewById(R.id.viewer_settings_new_content_progress_row_title)).setTextColor(getResources().getColor(R.color.viewer_text_toggle_disabled));
			findViewById(R.id.viewer_settings_new_content_progress_row).setEnabled(false);
			((TextView)findViewById(R.id.viewer_settings_swipe_animation_row_title)).setTextColor(getResources().getColor(R.color.viewer_text_toggle_disabled));
			((TextView)findViewById(R.id.viewer_settings_swipe_animation_row_summary)).setTextColor(getResources().getColor(R.color.viewer_text_toggle_disabled));
			findViewById(R.id.viewer_settings_swipe_animation_row).setEnabled(false);
			((TextView)findViewById(R.id.viewer_settings_wide_animation_row_title)).setTextColor(getResources().getColor(R.color.viewer_text_toggle_disabled));
			((TextView)findViewById(R.id.viewer_settings_wide_animation_row_summary)).setTextColor(getResources().getColor(R.color.viewer_text_toggle_disabled));
			findViewById(R.id.viewer_settings_wide_animation_row).setEnabled(false);
			fromPrevious = true;
		}
		
		// 画像アダプティブ調整
		if (!BuildVariant.isTwBuild()) {
			findViewById(R.id.viewer_settings_image_adaptive_adj_row).setVisibility(View.GONE);
		} else {
			findViewById(R.id.viewer_settings_image_adaptive_adj_row).setVisibility(View.VISIBLE);
			
			if (isComic) {
				((TextView)findViewById(R.id.viewer_settings_image_adaptive_adj_row_title)).setTextColor(getResources().getColor(R.color.viewer_text_toggle_disabled));
				findViewById(R.id.viewer_settings_image_adaptive_adj_row).setEnabled(false);
			}
		}
		
		// Runs after the comic and previousFlag blocks, so outside debug builds the DRM decoration
		// row is hidden even if one of those blocks showed it.
		if (!BuildVariant.isDebugBuild()) {
			findViewById(R.id.viewer_settings_page_decoration_drm_row).setVisibility(View.GONE);
		}

		// The webtoon mode row is shown only on the staging configuration.
		if (!BuildVariant.isStgConfig()) {
			findViewById(R.id.viewer_setting_webtoon_mode_row).setVisibility(View.GONE);
		} else {
			findViewById(R.id.viewer_setting_webtoon_mode_row).setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Binds the volume-key page turn checkbox: checked stores true and unchecked stores false.
	 */
	private void bindMovePageVolume() {
		CheckBox toggle = (CheckBox) findViewById(R.id.viewer_settings_move_page_volume_row_checkbox);
		toggle.setOnCheckedChangeListener(null);
		toggle.setChecked(viewerSettings.isMovePageVolumeButton());
		toggle.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					viewerSettings.setMovePageVolumeButton(true);
				} else {
					viewerSettings.setMovePageVolumeButton(false);
				}
			}
		});
	}

	/**
	 * The initial state is read through the application context's viewer settings, while changes
	 * are written to the viewerSettings field.
	 */
	private void bindLongtapStartSearch() {
		CheckBox toggle = (CheckBox) findViewById(R.id.viewer_settings_long_tap_start_search_row_checkbox);
		toggle.setOnCheckedChangeListener(null);
		toggle.setChecked(((ApplicationStatus)getApplicationContext()).getViewerSettings().isOnLongtapStartSearch());
		toggle.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					viewerSettings.setOnLongtapStartSearch(true);
				} else {
					viewerSettings.setOnLongtapStartSearch(false);
				}
			}
		});
	}
	
	/**
	 * Maps the current type to a label index: NONE to 0, SLIDE to 1, CURL to 2. SCROLL also uses
	 * index 2, but only when isWideScreen is true. If none of these cases matches, the label keeps
	 * its previous text.
	 */
	private void setPageAnimationLabel(boolean isWideScreen, TextView label) {
		if (viewerSettings.selectPageAnimationType(isWideScreen, isComic) == PageAnimationType.NONE) {
			label.setText(getApplicationContext().getString(getPageAnimationLabels()[0]));
		} else if (viewerSettings.selectPageAnimationType(isWideScreen, isComic) == PageAnimationType.SLIDE) {
			label.setText(getApplicationContext().getString(getPageAnimationLabels()[1]));
		} else if (viewerSettings.selectPageAnimationType(isWideScreen, isComic) == PageAnimationType.CURL) {
			label.setText(getApplicationContext().getString(getPageAnimationLabels()[2]));
		} else if (isWideScreen && viewerSettings.selectPageAnimationType(isWideScreen, isComic) == PageAnimationType.SCROLL) {
			label.setText(getApplicationContext().getString(getPageAnimationLabels()[2]));
		}
	}
	
	private void hideHeaderRearrange() {
		((HeaderView)findViewById(R.id.header_view)).hideRearrangeButton();
	}
	
	/**
	 * The first call creates the intent and registers it as the RESULT_OK result. Later calls add
	 * extras to that same intent, so both tapSettingOff and scrollDirectionChangedFlag can reach
	 * the caller together.
	 */
	private void putResultFlag(String name, boolean flag) {
		if (resultIntent == null) {
			resultIntent = new Intent();
			setResult(RESULT_OK, resultIntent);
		}
		resultIntent.putExtra(name, flag);
	}
	
	/**
	 * Stores the rotation choice in the settings; the orientation request itself is made by the
	 * checkbox listener.
	 */
	private void setRotationMode(boolean isOn) {
		viewerSettings.setRotationModeOfScreen(isOn);
	}

	private void bindScreenOrientation() {
		CheckBox toggle = (CheckBox) findViewById(R.id.viewer_settings_screen_orientaion_row_checkbox);
		toggle.setOnCheckedChangeListener(null);
		// The initial value is read through the application context's viewer settings;
		// setRotationMode writes to the viewerSettings field.
		toggle.setChecked(((ApplicationStatus)getApplicationContext()).getViewerSettings().isRotationModeOfScreen());
		// Checked hands orientation back to the system; unchecked locks it via
		// lockOrientation. The setting is saved even when the request throws
		// IllegalStateException, which is caught and dropped.
		toggle.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					try {
						SettingsActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
					}
					catch (IllegalStateException e) {
					}
				} else {
					try {
						SettingsActivity.this.lockOrientation();
					}
					catch (IllegalStateException e) {
					}
				}
				setRotationMode(isChecked);
			}
		});
	}

	/**
	 * The summary is first set from the stored direction. Outside the comic viewer it is then
	 * replaced with the horizontal label. For example, a stored VERTICAL shows "vertical" in the
	 * comic viewer and "horizontal" elsewhere.
	 */
	private void bindScrollDirectionLabel() {
		/* スクロール */
		TextView scrollDirectionRowLabelView = (TextView) findViewById(R.id.viewer_settings_scroll_direction_row_summary);
		if (viewerSettings.getScrollDirectionType() == Orientation.VERTICAL) {
			scrollDirectionRowLabelView.setText(getApplicationContext().getString(scrollDirectionLabels[1]));
		} else {
			scrollDirectionRowLabelView.setText(getApplicationContext().getString(scrollDirectionLabels[0]));
		}
		if(isComicViewer) {
			return;
		}
		if( !isComicViewer ) {
			scrollDirectionRowLabelView.setText(getApplicationContext().getString(scrollDirectionLabels[0]));
		}
	}
	
	/**
	 * Binds the indicator checkbox to showIndicatorOnPageDrawing: checked stores true and
	 * unchecked stores false.
	 */
	private void bindIndicatorOnPageDrawing() {
		CheckBox toggle = (CheckBox) findViewById(R.id.viewer_settings_indicator_row_checkbox);
		toggle.setOnCheckedChangeListener(null);
		toggle.setChecked(viewerSettings.isShowIndicatorOnPageDrawing());
		toggle.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					viewerSettings.setShowIndicatorOnPageDrawing(true);
				} else {
					viewerSettings.setShowIndicatorOnPageDrawing(false);
				}
			}
		});
	}

	/**
	 * Sizes the window to 86% of the width and height returned by getDisplaySize, truncated to
	 * int. For example, 1080x1920 gives 928x1651. onCreate passes null, and onConfigurationChanged
	 * passes the new configuration.
	 */
	private void applyWindowSize(Configuration newConfig) {
		Display display = getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		int displayWidth = getDisplaySize(newConfig).x;
		int displayHeight = getDisplaySize(newConfig).y;
		
		WindowManager.LayoutParams p = getWindow().getAttributes();
		p.width = (int) (displayWidth * 0.86);
		p.height = (int) (displayHeight * 0.86);
		getWindow().setAttributes(p);
	}

	@Override
	protected void onDataReady() {
	}

	@Override
	protected void onStartupComplete() {
	}

	/**
	 * ページ送りtap操作設定
	 */
	private void bindTapSetting() {
		// The checkbox and the row title both follow isTapSettingEnabled for the current viewer
		// kind, so the comic viewer and the text viewer keep separate values.
		CheckBox toggle = (CheckBox) findViewById(R.id.viewer_settings_tap_setting_row_checkbox);
		toggle.setOnCheckedChangeListener(null);
		toggle.setChecked(viewerSettings.isTapSettingEnabled(isComicViewer));
		if (viewerSettings.isTapSettingEnabled(isComicViewer)) {
			((TextView)findViewById(R.id.viewer_settings_tap_setting_row_title)).setTextColor(getResources().getColor(R.color.viewer_text_toggle_enabled));
			findViewById(R.id.viewer_settings_tap_setting_row).setEnabled(true);
		} else {
			((TextView)findViewById(R.id.viewer_settings_tap_setting_row_title)).setTextColor(getResources().getColor(R.color.viewer_text_toggle_disabled));
			findViewById(R.id.viewer_settings_tap_setting_row).setEnabled(false);
		}
		toggle.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// The setting is stored before any dialog appears, so turning it off is saved even
				// before OK is pressed.
				viewerSettings.setTapSettingEnabled(isChecked, isComicViewer);
				if (isChecked) {
					((TextView)findViewById(R.id.viewer_settings_tap_setting_row_title)).setTextColor(getResources().getColor(R.color.viewer_text_toggle_enabled));
					findViewById(R.id.viewer_settings_tap_setting_row).setEnabled(true);
				} else {
					((TextView)findViewById(R.id.viewer_settings_tap_setting_row_title)).setTextColor(getResources().getColor(R.color.viewer_text_toggle_disabled));
					// The dialog cannot be cancelled. Its OK button adds the tapSettingOff flag to
					// the result and closes this screen.
					findViewById(R.id.viewer_settings_tap_setting_row).setEnabled(false);
					// タップ設定のOFFはViewer再起動ポップアップ表示
					new AlertDialog.Builder(SettingsActivity.this)
					.setMessage(R.string.viewer_settings_tap_setting_off)
					.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							putResultFlag("tapSettingOff", true);
							finish();
						}
					})
					.setCancelable(false)
					.show();
				}
			}
		});
	}
	
	/**
	 * Turning the option on asks for confirmation first, and only OK stores true. Turning it off
	 * stores false at once.
	 */
	private void bindTextAlign() {
		CheckBox toggle = (CheckBox) findViewById(R.id.viewer_settings_text_align_row_checkbox);
		toggle.setOnCheckedChangeListener(null);
		toggle.setChecked(viewerSettings.isTextAlign());
		toggle.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {	
					new AlertDialog.Builder(SettingsActivity.this)
					.setMessage(R.string.viewer_settings_text_align_message)
					.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							viewerSettings.setTextAlign(true);
						}
					})
					.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
						// Cancel stores false and clears the checkbox. Clearing it runs this
						// listener again through its unchecked branch, which stores false once
						// more.
						public void onClick(DialogInterface dialog, int whichButton) {
							viewerSettings.setTextAlign(false);
							CheckBox toggle = (CheckBox) findViewById(R.id.viewer_settings_text_align_row_checkbox);
							toggle.setChecked(false);
						}
					})
					.setCancelable(false)
					.show();
				} else {
					viewerSettings.setTextAlign(false);
				}
			}
		});
	}

	/**
	 * Binds the text scale checkbox; the listener stores the checked state as it is.
	 */
	private void bindTextScale() {
		CheckBox toggle = (CheckBox) findViewById(R.id.viewer_settings_text_scale_row_checkbox);
		toggle.setOnCheckedChangeListener(null);
		toggle.setChecked(viewerSettings.isEnableTextScale());
		toggle.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				viewerSettings.setEnableTextScale(isChecked);
			}
		});
	}

	private void setHeaderTitle() {
		((HeaderView)findViewById(R.id.header_view)).setTitle(R.string.title_viewer_menu);
	}
	
	/**
	 * The initial value is read through the application context's viewer settings; changes go to
	 * the viewerSettings field.
	 */
	private void bindExpandFooterMenu() {
		CheckBox toggle = (CheckBox) findViewById(R.id.viewer_settings_visible_expand_footer_menu_row_checkbox);
		toggle.setOnCheckedChangeListener(null);
		toggle.setChecked(((ApplicationStatus)getApplicationContext()).getViewerSettings().isExpandFooterMenu());
		toggle.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				viewerSettings.setExpandFooterMenu(isChecked);
			}

		});
	}
	
	/**
	 * Content is hidden and navigatingAway is set before startActivity, because onPause runs
	 * during the switch and must see the flag to skip the viewer dispatch. The other sub-screen
	 * launchers follow the same order.
	 */
	public void onBrightness(View view) {
		contentLayout.setVisibility(View.GONE);
		navigatingAway = true;
		Intent intentBrightness = new Intent(getApplicationContext(), BrightnessControlActivity.class);
		intentBrightness.putExtra("previousFlag", fromPrevious);
		startActivity(intentBrightness);
	}
	
	/**
	 * This launcher does not pass previousFlag to the sub-screen.
	 */
	public void onClickAnimationDurationRow(View view) {
		contentLayout.setVisibility(View.GONE);
		navigatingAway = true;
		Intent intentBrightness = new Intent(getApplicationContext(), AnimationDurationControlActivity.class);
		startActivity(intentBrightness);
	}

	/**
	 * ページめくりアニメーション選択ダイアログ
	 */
	public void onClickAnimationRow(View view) {
		// Builds a single-choice list from the label set for the current viewer kind and marks the
		// stored animation as checked.
		View inflated = View.inflate(this, R.layout.dialogtrimming, null);
		final ListView lv = (ListView) inflated.findViewById(R.id.dialogTrimmineListView);
		AlertDialog.Builder builder;
		builder = new AlertDialog.Builder(this);
		builder.setView(inflated);
		builder.setTitle(this.getString(R.string.page_animation));
		final AlertDialog alertdialog = builder.create();

		final ArrayAdapter<String> adapter = new ArrayAdapter<String>(this.getApplicationContext(), R.layout.ceh_text);

		int[] labels = getPageAnimationLabels();
        for (int i = 0, len = labels.length; i < len; i++) {
        	int labelResourceId = labels[i];
            adapter.add(getApplicationContext().getString(labelResourceId));
        }

		lv.setAdapter(adapter);

		// The preselection asks selectPageAnimationType with isComicViewer, whichever row opened
		// the dialog. SCROLL is marked at position 2 only in the comic viewer.
		lv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

		// アニメーション
		if (viewerSettings.selectPageAnimationType(isComicViewer, isComic) == PageAnimationType.NONE) {
			lv.setItemChecked(0, true);
		} else if (viewerSettings.selectPageAnimationType(isComicViewer, isComic) == PageAnimationType.SLIDE) {
			lv.setItemChecked(1, true);
		} else if (viewerSettings.selectPageAnimationType(isComicViewer, isComic) == PageAnimationType.CURL) {
			lv.setItemChecked(2, true);
		} else if (isComicViewer && (viewerSettings.selectPageAnimationType(isComicViewer, isComic) == PageAnimationType.SCROLL)) {	
			lv.setItemChecked(2, true);
		}
		setScrollDirectionRowEnabled(isComicViewer);
				
		final TextView viewerSettingsAnimationRowLabel;
		// The tapped row's id decides which summary the choice updates. Any row other than the
		// swipe and wide rows updates the main animation summary.
		if (view.getId() == R.id.viewer_settings_swipe_animation_row) {
			viewerSettingsAnimationRowLabel = (TextView) findViewById(R.id.viewer_settings_swipe_animation_row_summary);
		} else if (view.getId() == R.id.viewer_settings_wide_animation_row) {
			viewerSettingsAnimationRowLabel = (TextView) findViewById(R.id.viewer_settings_wide_animation_row_summary);
		} else {
			viewerSettingsAnimationRowLabel = (TextView) findViewById(R.id.viewer_settings_animation_row_summary);
		}

		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {				
				// Position 2 stores SCROLL in the comic viewer and CURL otherwise. The setter
				// receives isComicViewer and isComic so it can tell which value to change.
				switch (position) {
				case 0:
					viewerSettings.setPageAnimationType(PageAnimationType.NONE, isComicViewer, isComic);
					viewerSettingsAnimationRowLabel.setText(getApplicationContext().getString(getPageAnimationLabels()[0]));
					break;
				case 1:
					viewerSettings.setPageAnimationType(PageAnimationType.SLIDE, isComicViewer, isComic);
					viewerSettingsAnimationRowLabel.setText(getApplicationContext().getString(getPageAnimationLabels()[1]));
					break;
				case 2:
					viewerSettings.setPageAnimationType(isComicViewer ? PageAnimationType.SCROLL : PageAnimationType.CURL, isComicViewer, isComic);
					viewerSettingsAnimationRowLabel.setText(getApplicationContext().getString(getPageAnimationLabels()[2]));
					break;
				}
				alertdialog.dismiss();
				setScrollDirectionRowEnabled(isComicViewer);

				// In the comic viewer, choosing scroll (position 2) greys the gutter row, and any
				// other choice enables it again.
				if (isComicViewer) {
					if ((position == 2)) {
						setGutterRowEnabled(false);
					} else {
						setGutterRowEnabled(true);
					}
				}
			}
		});

		alertdialog.show();
	}

	/**
	 * 長押し・単語検索
	 */
	public void onClickOnLongtapStartSearchRow(View view) {
		// The view is the tapped row, and its checkbox is found inside it. Flipping the checkbox
		// runs the listener that stores the value.
		CheckBox toggle = (CheckBox) view.findViewById(R.id.viewer_settings_long_tap_start_search_row_checkbox);
		toggle.setChecked(!toggle.isChecked());
	}
	
	/**
	 * Asks the page viewer to reload through its ReloadNotifier; nothing on this screen changes.
	 */
	public void onClickClearCache(View view) {
		PageViewActivity.ReloadNotifier.dispatch();
	}

	/**
	 * Starts the colour settings screen following the same hide, flag and forward sequence as the
	 * other sub-screens.
	 */
	public void onClickColorSetting(View view) {
		contentLayout.setVisibility(View.GONE);
		navigatingAway = true;
		Intent intentColor = new Intent(getApplicationContext(), ColorControlActivity.class);
		intentColor.putExtra("previousFlag", fromPrevious);
		startActivity(intentColor);
	}

	public void onClickLineHeight(View view) {
		contentLayout.setVisibility(View.GONE);
		navigatingAway = true;
		Intent intentLineHeight = new Intent(getApplicationContext(), LineHeightControlActivity.class);
		intentLineHeight.putExtra("previousFlag", fromPrevious);
		startActivity(intentLineHeight);
	}

	public void onClickMargin(View view) {
		contentLayout.setVisibility(View.GONE);
		navigatingAway = true;
		Intent intentMargin = new Intent(getApplicationContext(), MarginControlActivity.class);
		intentMargin.putExtra("previousFlag", fromPrevious);
		startActivity(intentMargin);
	}
	
	/**
	 * Flipping the checkbox runs the orientation listener, which both requests the orientation and
	 * stores the mode.
	 */
	public void onClickScreenOrientationRow(View view) {
		CheckBox toggle = (CheckBox) view.findViewById(R.id.viewer_settings_screen_orientaion_row_checkbox);
		toggle.setChecked(!toggle.isChecked());
	}
	
	/**
	 * スクロール方向選択ダイアログ
	 */
	public void onClickScrollDirectionRow(View view) {
		// Builds a two-item list from scrollDirectionLabels and marks the stored direction as
		// checked.
		View inflated = View.inflate(this, R.layout.dialogtrimming, null);
		final ListView lv = (ListView) inflated
				.findViewById(R.id.dialogTrimmineListView);
		AlertDialog.Builder builder;
		builder = new AlertDialog.Builder(this);
		builder.setView(inflated);
		builder.setTitle(this.getString(R.string.viewer_settings_scroll_direction_row_label));
		final AlertDialog alertdialog = builder.create();

		final ArrayAdapter<String> adapter = new ArrayAdapter<String>(this.getApplicationContext(), R.layout.ceh_text);
		
		int len = scrollDirectionLabels.length;
        for (int i = 0; i < len; i++) {
            adapter.add(getApplicationContext().getString(scrollDirectionLabels[i]));
        }

		lv.setAdapter(adapter);

		lv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

		// スクロール方向
		if (viewerSettings.getScrollDirectionType() == Orientation.VERTICAL) {
			lv.setItemChecked(1, true);
		} else {
			lv.setItemChecked(0, true);
		}
		// The result flag is added only when the direction really changes. For example, if
		// HORIZONTAL is stored, tapping position 1 stores VERTICAL and sets
		// scrollDirectionChangedFlag, while tapping position 0 only closes the dialog.
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				final Orientation before = viewerSettings.getScrollDirectionType();
				final TextView viewerSettingsScrollDirectionRowLabel = (TextView) findViewById(R.id.viewer_settings_scroll_direction_row_summary);
				switch (position) {
				case 0:
					viewerSettings.setScrollDirectionType(Orientation.HORIZONTAL);
					viewerSettingsScrollDirectionRowLabel.setText(getApplicationContext().getString(scrollDirectionLabels[0]));
					break;
				case 1:
					viewerSettings.setScrollDirectionType(Orientation.VERTICAL);
					viewerSettingsScrollDirectionRowLabel.setText(getApplicationContext().getString(scrollDirectionLabels[1]));
					break;
				}
				final Orientation after = viewerSettings.getScrollDirectionType();
				if(before == after){
					alertdialog.dismiss();
					return ;
				}
				putResultFlag("scrollDirectionChangedFlag", true);
				alertdialog.dismiss();
			}
		});
		alertdialog.show();
	}
	
	/**
	 * Each of these row handlers flips its checkbox, so the bind method's listener does the actual
	 * work.
	 */
	public void onClickBrightnessActivationRow(View view) {
		CheckBox toggle = (CheckBox) view.findViewById(R.id.viewer_settings_brighness_activation_row_checkbox);
		toggle.setChecked(!toggle.isChecked());
	}

	/**
	 * Clearing the box this way also opens the non-cancellable tap-off dialog.
	 */
	public void onClickTapSetting(View view) {
		CheckBox toggle = (CheckBox) view.findViewById(R.id.viewer_settings_tap_setting_row_checkbox);
		toggle.setChecked(!toggle.isChecked());
	}

	/**
	 * Checking the box this way opens the text-align confirmation dialog.
	 */
	public void onClickTextAlign(View view) {
		CheckBox toggle = (CheckBox) view.findViewById(R.id.viewer_settings_text_align_row_checkbox);
		toggle.setChecked(!toggle.isChecked());
	}

	public void onClickGutterIsDrawnRow(View view) {
		CheckBox toggle = (CheckBox) view.findViewById(R.id.viewer_settings_gutter_row_checkbox);
		toggle.setChecked(!toggle.isChecked());
	}
	
	public void onClickMovePageValumeButtonRow(View view) {
		CheckBox toggle = (CheckBox) view.findViewById(R.id.viewer_settings_move_page_volume_row_checkbox);
		toggle.setChecked(!toggle.isChecked());
	}
	
	public void onClickShowIndicatorOnPageDrawingRow(View view) {
		CheckBox toggle = (CheckBox) view.findViewById(R.id.viewer_settings_indicator_row_checkbox);
		toggle.setChecked(!toggle.isChecked());
	}

	public void onClickVisibleExpandFooterMenuRow(View view) {
		CheckBox toggle = (CheckBox) view.findViewById(R.id.viewer_settings_visible_expand_footer_menu_row_checkbox);
		toggle.setChecked(!toggle.isChecked());
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Resizes the window to 86% of the display size for the new configuration, for example
		// after a rotation.
		applyWindowSize(newConfig);
	}

	/**
	 * No book database is made for this screen: this returns null, and createMenuModel returns the
	 * same value.
	 */
	protected BookDatabase createBookDatabase() {
		return null;
	}
	
	@Override
	protected BookshelfStore2 createMenuModel() {
		return createBookDatabase();
	}

	/**
	 * The order matters. The layout must be set before any findViewById. The intent flags must be
	 * read before updateRowVisibility uses them. Rows must be laid out before bindSettingRows
	 * fills them.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_settings);

		contentLayout = (LinearLayout)findViewById(R.id.viewer_setting_main_root);
		
		viewerSettings = ((ApplicationStatus) getApplication()).getViewerSettings();
		isComicViewer = getIntent().getBooleanExtra("comicViewerFlag", false);
		isWebtoon = getIntent().getBooleanExtra("webtoonFlag", false);
		isComic = getIntent().getBooleanExtra("comicFlag", false);
		// bookmarkUrl and HispeedCurrentPoints are read as Serializable and cast to String.
		// AmountPages defaults to 0 when the extra is missing.
		bookmarkUrl = (String)getIntent().getSerializableExtra("bookmarkUrl");
		hispeedCurrentPoints = (String)getIntent().getSerializableExtra("HispeedCurrentPoints");
		amountPages = getIntent().getIntExtra("AmountPages", 0);
		applyWindowSize(null);

		setHeaderTitle();

		hideHeaderRearrange();
		updateRowVisibility();

		bindSettingRows();
	}

	/**
	 * CSS入力機能
	 */
	public void onCustomCss(View view) {
		// The dialog uses its own OK and Cancel buttons inside the view, not dialog buttons. OK
		// stores the typed text as custom CSS, and an empty field stores an empty string.
		final AlertDialog dialog = new AlertDialog.Builder(this)
			.setMessage(
					"任意のCSS書式を入力して下さい。\n(コンテンツを閉じるまで有効です)")
			.create();

		LinearLayout rootLayout = new LinearLayout(getApplicationContext());
		rootLayout.setOrientation(LinearLayout.VERTICAL);
		// CSS入力テキストボックス
		final EditText input = new EditText(this);
		input.setInputType(InputType.TYPE_CLASS_TEXT);
		rootLayout.addView(input);

		LinearLayout buttonContainer = new LinearLayout(getApplicationContext());
		buttonContainer.setOrientation(LinearLayout.HORIZONTAL);

		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);

		// Both buttons share the same params, so with weight 1 each they split the row's width
		// evenly.
		params.weight = 1.0f;
		// OKボタン
		Button okButton = new Button(this);
		okButton.setLayoutParams(params);
		okButton.setText(R.string.ok);
		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				viewerSettings.setCustomCss(input.getText().toString());
				dialog.dismiss();
			}
		});
		buttonContainer.addView(okButton);
		// Cancelボタン
		Button cancelButton = new Button(this);
		cancelButton.setLayoutParams(params);
		cancelButton.setText(R.string.cancel);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		buttonContainer.addView(cancelButton);

		rootLayout.addView(buttonContainer);

		// The view is attached after create() and before show(), so it appears in the dialog.
		dialog.setView(rootLayout);
		dialog.show();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Unlike the other sub-screens, this one leaves contentLayout and navigatingAway untouched, so
	 * onPause goes on to dispatch to the viewer.
	 */
	public void onFontSelect(View view) {
		Intent intent = new Intent(this, FontSelectActivity.class);
		startActivity(intent);
	}

	/**
	 * フォントサイズ変更コントロール画面
	 */
	public void onFontSize(View view) {
		contentLayout.setVisibility(View.GONE);
		navigatingAway = true;
		Intent intentFontSize = new Intent(getApplicationContext(), FontSizeControlActivity.class);
		intentFontSize.putExtra("previousFlag", fromPrevious);
		startActivity(intentFontSize);
	}

	/**
	 * ビューワー設定の初期化
	 */
	public void onInitializeEpubViewerSettings(View view) {
		// Reset flow: on OK, apply the version defaults, reset the viewer settings, restore the
		// status bar (hidden) and navigation bar (shown) preferences, make both progressive
		// dialogs visible, then re-read every row.
		new AlertDialog.Builder(this)
				.setMessage(R.string.count_reset_message)
				.setPositiveButton(R.string.ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								AppVersionInfo vi = ((ApplicationStatus)getApplication()).getVersionInfo();
								// When no version info is available, the applyDefaults step is
								// skipped and the rest of the reset still runs.
								if (vi != null) {
									vi.getSettingsApi().applyDefaults(hasCustomizedSettings());
								}
								((ApplicationStatus)getApplication()).resetViewerSettings();
								SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
								SharedPreferences.Editor editor = pref.edit();
								// These are the same keys and defaults that onPause reads, so the
								// reset values reach the viewer settings at the next pause.
								editor.putBoolean("StatusBarSetting", false);
								editor.putBoolean("NavigationBarSetting", true);
								editor.apply();
								AppPreferences.setProgressiveStartDialogVisible(true, getApplicationContext());
								AppPreferences.setProgressiveEndDialogVisible(true, getApplicationContext());
								// The rows are bound again so every checkbox and summary shows the
								// values just after the reset.
								bindSettingRows();
							}
						})
				.setNegativeButton(R.string.cancel,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// 何もしない
								
							}						
						})
				.setOnKeyListener(new DialogInterface.OnKeyListener() {
					// The key listener passes only BACK through, so BACK closes the dialog, while
					// any other key is consumed and does nothing.
					@Override
					public boolean onKey(DialogInterface dialog, int keyCode,
							KeyEvent event) {
						if (keyCode == KeyEvent.KEYCODE_BACK) {
							// backキーはダイアログを閉じる
							return false;
						}
						// 押下したキーがbackではない場合はイベント消費
						return true;
					}

				}).create().show();
	}

	/**
	 * This work runs on every pause, including pauses caused by starting a sub-screen. The viewer
	 * dispatch below runs only when the screen is neither finishing nor covered by its own
	 * sub-screen.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		setWindowDim(false);
		// After 300 ms the content is hidden behind the default background. onResume removes this
		// Runnable if the screen returns sooner.
		handler.postDelayed (new Runnable() {
		    @Override
		    public void run() {
		    	contentLayout.setBackgroundColor(getResources().getColor(R.color.actitvity_default_background));
		    	contentLayout.setVisibility(View.GONE);
		    }
		}, 300);
		// ステータスバーの表示・非表示
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		// Copies the bar preferences into the settings before applyViewerSettings, using the same
		// defaults as the reset: status bar false, navigation bar true.
		viewerSettings.setStatusbar(pref.getBoolean("StatusBarSetting", false));

		// ナビゲーションバーの表示・非表示
		viewerSettings.setNavigationbar(pref.getBoolean("NavigationBarSetting", true));
		((ApplicationStatus)getApplication()).applyViewerSettings();
		// For example, closing the screen makes isFinishing true, so no dispatch happens. Opening
		// a sub-screen sets navigatingAway, so no dispatch happens either.
		if (isFinishing()) return ;
		if (navigatingAway) return ;
		pendingDispatch = true;
		// When opened with previousFlag, only PreviousFlipperActivity is notified. pendingDispatch
		// is already set at that point, so the next onResume still calls PageViewActivity's
		// dispatchSecond.
		if(getIntent().getBooleanExtra("previousFlag", false)) {
			PreviousFlipperActivity.CallbackHolder.dispatch();
			return ;
		}

		PageViewActivity.CallbackHolder.dispatchFirst();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Removes every pending message, including the delayed hide from onPause.
		handler.removeCallbacksAndMessages(null);
		setWindowDim(true);
		contentLayout.setBackgroundColor(Color.WHITE);
		
		// ステージ環境の場合はブックマークURLを画面に表示する
		if (BuildVariant.isStgConfig()) {
			// On staging, the high-speed position is shown when it is non-empty; otherwise the
			// bookmark URL is shown. The current page count is displayed below it.
			findViewById(R.id.viewer_settings_bookmark_url_row).setVisibility(View.VISIBLE);
			TextView bookmarkUrlRowLabelView = (TextView) findViewById(R.id.viewer_settings_bookmark_url_row_label);
			if(EpubTextUtils.isNullOrEmpty(hispeedCurrentPoints)) {
				bookmarkUrlRowLabelView.setText(bookmarkUrl);
			} else {
				bookmarkUrlRowLabelView.setText(hispeedCurrentPoints);
			}

			findViewById(R.id.viewer_settings_from_where_you_read_row).setVisibility(View.VISIBLE);
			((TextView) findViewById(R.id.viewer_settings_from_where_you_read_label)).setText("現在の読書ページ数：" + amountPages);
		}
		// コンテントを表示させる
		contentLayout.setVisibility(View.VISIBLE);
		// Coming back from a sub-screen clears the flag, so a later pause notifies the viewer
		// again.
		if(navigatingAway) {
			navigatingAway = false;
		}
		// dispatchSecond runs only when a pause dispatched before it, and the flag is cleared
		// afterwards so a pair is never completed twice.
		if(!pendingDispatch) return ;
		PageViewActivity.CallbackHolder.dispatchSecond();
		pendingDispatch = false;
	}

	/**
	 * Uses request code 10. A RESULT_OK from this screen is turned into scrollDirectionChangedFlag
	 * in onActivityResult.
	 */
	public void onScreenBar(View view) {
		contentLayout.setVisibility(View.GONE);
		navigatingAway = true;
		Intent intentFontSize = new Intent(getApplicationContext(), ScreenBarControlActivity.class);
		intentFontSize.putExtra("previousFlag", fromPrevious);
		startActivityForResult(intentFontSize, 10);
	}

	/**
	 * Uses request code 1. The viewer callback gets onReset and onStart right after launch, and
	 * onActivityResult calls onStop when the screen returns. The two paths differ only in the
	 * previousFlag extra.
	 */
	public void onTapRange(View view) {
		// コンテントを消す
		contentLayout.setVisibility(View.GONE);
		navigatingAway = true;
		ApplicationStatus app = (ApplicationStatus)getApplication();
		PageViewActivity.ActionCallbacks callback = app.getViewerCallback();
		Intent intentTapRange = new Intent(app, TapRangeControlActivity.class);

		if (fromPrevious) {
			intentTapRange.putExtra("previousFlag", true);
			startActivityForResult(intentTapRange, 1);
			callback.onReset();
			callback.onStart();
			return ;
		}

		startActivityForResult(intentTapRange, 1);
		callback.onReset();
		callback.onStart();
	}

	/**
	 * The box is read before any change. If it is unchecked, a confirmation opens and OK checks it
	 * through toggleBox. If it is checked, it is cleared at once. In both cases the bound listener
	 * stores the new value.
	 */
	public void onTextScaleChange(View view) {
		CheckBox toggle = (CheckBox) view.findViewById(R.id.viewer_settings_text_scale_row_checkbox);
		boolean checked = toggle.isChecked();
		if (!checked) {
			// メッセージ表示
			new AlertDialog.Builder(view.getContext())
			.setTitle(R.string.confirmation)
			.setMessage(R.string.text_scale_off_message)
			.setPositiveButton(R.string.ok, (dialog, which) -> toggleBox(toggle, dialog, which))
			.setNegativeButton(R.string.cancel, (dialog, which) -> noOpClick(dialog, which))
			.show();
		} else {
			toggle.setChecked(false);
		}
	}

	/**
	 * Request code 1 (tap range) stops the viewer callback and returns. Request code 10 (screen
	 * bar) with RESULT_OK adds scrollDirectionChangedFlag. Every path still calls the superclass.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 1) {
			ApplicationStatus appStatus = (ApplicationStatus)getApplication();
			PageViewActivity.ActionCallbacks ac = appStatus.getViewerCallback();
			ac.onStop();
			super.onActivityResult(requestCode, resultCode, data);
			return ;
		}
		if (requestCode == 10) {
			if( RESULT_OK == resultCode ) {
				putResultFlag("scrollDirectionChangedFlag", true);
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
}
