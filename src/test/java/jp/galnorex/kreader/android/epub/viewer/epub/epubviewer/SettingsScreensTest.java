/*
 * Robolectric tests for the e-book viewer's reading-settings screens. Helpers start a screen, type
 * into a field and click the button labelled with R.string.ok_label, move a SeekBar and fire its
 * release callback, or click a check box's parent row. The first test reads each changed value
 * back from the application's EpubViewerSettings or from the default shared preferences. It opens
 * the settings list from a viewer started by PageViewActivityTest.open, and then builds the other
 * screens directly. Two further tests check that the settings list stays visible across pause and
 * resume, and that the page-animation dialog takes a choice.
 */
package jp.galnorex.kreader.android.epub.viewer.epub.epubviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SeekBar;

import jp.galnorex.kreader.android.epub.R;
import jp.galnorex.kreader.android.epub.support.ApplicationStatus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

/** Each reading-settings screen, opened over the viewer: its control changes the setting that the screen names. */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {

    /**
     * Builds the screen with Robolectric's default intent and runs it through create, start and
     * resume before returning it.
     */
    static <T extends Activity> T start(Class<T> screen) {
        return Robolectric.buildActivity(screen).setup().get();
    }

    /** Types a value into the screen's field and presses its OK button (the button whose onClick is onOkButton). */
    static void enter(Activity screen, int field, String value) {
        ((EditText) screen.findViewById(field)).setText(value);
        // The search for the OK button starts at the content root, so it covers the whole layout
        // the screen set.
        View root = screen.findViewById(android.R.id.content);
        clickOk((android.view.ViewGroup) root);
    }

    /**
     * Depth-first search for the first Button whose text equals the OK label. The first matching
     * button ends the search and its performClick result is returned. A nested group that returns
     * false lets the loop go on to the next sibling, and a group with no match returns false.
     */
    static boolean clickOk(android.view.ViewGroup group) {
        String ok = group.getContext().getString(R.string.ok_label);
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            // contentEquals compares the label string with the button's CharSequence text without
            // converting that text to a String first.
            if (child instanceof Button && ok.contentEquals(((Button) child).getText())) {
                return child.performClick();
            }
            if (child instanceof android.view.ViewGroup && clickOk((android.view.ViewGroup) child)) {
                return true;
            }
        }
        return false;
    }

    /** Moves a slider as a finger does: progress, then release. */
    static void slide(Activity screen, int bar, int progress) {
        SeekBar seekBar = (SeekBar) screen.findViewById(bar);
        seekBar.setProgress(progress);
        // After the progress is set, the bar's registered listener gets onStopTrackingTouch
        // directly, as it would when a finger lifts.
        Shadows.shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
    }

    /** Taps the row that holds the check box. */
    static void row(Activity screen, int checkBox) {
        ((View) screen.findViewById(checkBox).getParent()).performClick();
    }

    @Test
    public void eachScreenChangesItsSetting() throws Exception {
        // Read once; every assertion below checks this same settings instance after each screen
        // acts.
        EpubViewerSettings settings = ((ApplicationStatus) RuntimeEnvironment.getApplication()).getViewerSettings();
        PageViewActivity viewer = PageViewActivityTest.open(); // the screens open over the viewer, which hands them its listeners
        // This menu button makes the viewer start the settings list, and next builds that screen
        // from the intent the viewer started.
        viewer.findViewById(R.id.ebook_viewer_bookmark_menu_button_list_sp).performClick();
        ShadowLooper.idleMainLooper();
        SettingsActivity settingsScreen = PageViewActivityTest.next(viewer, SettingsActivity.class);
        row(settingsScreen, R.id.viewer_settings_move_page_volume_row_checkbox);
        assertTrue(settings.isMovePageVolumeButton());

        // From here on, the screens are built on their own with start rather than through the
        // viewer.
        enter(start(FontSizeControlActivity.class), R.id.fontsizecontrol_text, "150");
        assertEquals(150, settings.getFontSize());

        LineHeightControlActivity lineHeight = start(LineHeightControlActivity.class);
        // The line-height row is tapped before the slider moves; both the enabled flag and the
        // value 40 are asserted.
        row(lineHeight, R.id.domain_lineheightcontrol_use);
        slide(lineHeight, R.id.domain_lineheightcontrol_slider, 40);
        assertTrue(settings.isLineHeightEnabled());
        assertEquals(40, settings.getLineHeight());

        MarginControlActivity margin = start(MarginControlActivity.class);
        slide(margin, R.id.max_04f3, 12);
        assertEquals(12, settings.getMarginTop());

        start(ColorControlActivity.class).findViewById(R.id.radio_night).performClick();
        // Choosing the night radio button must store colour id 2.
        assertEquals(2, settings.getColorId());

        slide(start(BrightnessControlActivity.class), R.id.brightness_seek_bar, 30);
        assertEquals(30, settings.getScreenBrightness());

        row(start(ScreenBarControlActivity.class), R.id.checkbox_0659);
        // The status-bar choice is read from the default shared preferences under
        // "StatusBarSetting", not through EpubViewerSettings.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getBoolean("StatusBarSetting", false));

        TapRangeControlActivity tapRange = start(TapRangeControlActivity.class);
        slide(tapRange, R.id.range_seek_bar, 25);
        row(tapRange, R.id.reverse_checkbox);
        // The tap range is read back as the string "25", not as a number.
        assertEquals("25", settings.getTapRange());
        assertTrue(settings.isReverseTapRange());

        enter(start(AnimationDurationControlActivity.class), R.id.edit_number, "300");
        assertEquals(300, settings.getAnimationDuration());
    }

    @Test
    public void theSettingsListStaysShownAfterAQuickPauseAndResume() {
        org.robolectric.android.controller.ActivityController<SettingsActivity> screen = Robolectric.buildActivity(SettingsActivity.class).setup();
        screen.pause().resume();
        // Runs the main looper for one second of scheduled time, so posted and delayed work from
        // the pause and resume runs before the root's visibility is checked.
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals(View.VISIBLE, screen.get().findViewById(R.id.viewer_setting_main_root).getVisibility());
    }

    @Test
    public void thePageAnimationDialogListsItsChoicesAndTakesOne() {
        SettingsActivity screen = start(SettingsActivity.class);
        screen.findViewById(R.id.viewer_settings_animation_row).performClick();
        ShadowLooper.idleMainLooper();
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        android.widget.ListView list = (android.widget.ListView) dialog.findViewById(R.id.dialogTrimmineListView);
        // Position 1 is the list's second row; it must be a CheckedTextView laid out with a height
        // and with more than half the list's width.
        View row = list.getChildAt(1);
        assertTrue(row instanceof android.widget.CheckedTextView && row.getHeight() > 0 && row.getWidth() > list.getWidth() / 2);
        list.performItemClick(row, 1, list.getItemIdAtPosition(1));
        // After item 1 is clicked, the type read through selectPageAnimationType(false, false)
        // must be SLIDE.
        assertEquals(EpubViewerSettings.PageAnimationType.SLIDE, ((ApplicationStatus) RuntimeEnvironment.getApplication()).getViewerSettings().selectPageAnimationType(false, false));
    }
}
