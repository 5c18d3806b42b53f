/*
 * Shows a settings screen with three switches that control which icons appear on shelf items: an
 * unread icon, a finished-reading icon and a reading-progress icon. onCreate loads each switch's
 * current value from AppPreferences before attaching its listener. Each change writes the new
 * value straight back, so there is no separate save step and closing the screen keeps the changes.
 * The static helpers forward to private handlers, giving code outside the class a way to trigger
 * them. The base class's menu-model, data-ready and startup hooks are left empty.
 */
package jp.galnorex.kreader.android.epub.bookshelf;

import app.bookshelf.ui.UnreadFinishIconCheckListener;
import app.bookshelf.ui.UnreadFinishIconClickListener;
import app.bookshelf.ui.UnreadFinishIconToggleListener;
import app.db.BookshelfStore2;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Switch;

import jp.galnorex.kreader.android.epub.R;
import jp.galnorex.kreader.android.epub.support.AppPreferences;
import jp.galnorex.kreader.android.epub.widget.FooterView;
import jp.galnorex.kreader.android.epub.widget.KreaderBaseActivity;

public class UnReadingFinishIconVisibleActivity extends KreaderBaseActivity {

    public static void onCloseClick(UnReadingFinishIconVisibleActivity activity, View view) {
        activity.closeScreen(view);
    }
    /**
     * Forwards an unread-switch change to saveShowIconSetting; b is the switch's new checked
     * state.
     */
    public static void onShowSwitchChanged(UnReadingFinishIconVisibleActivity activity, CompoundButton view, boolean b) {
        activity.saveShowIconSetting(view, b);
    }
    public static void onHideSwitchChanged(UnReadingFinishIconVisibleActivity activity, CompoundButton view, boolean b) {
        activity.saveHideIconSetting(view, b);
    }

    private ImageView closeButton;
    private Switch showIconSwitch;
    private Switch hideIconSwitch;

    /**
     * Reading-progress switch; unlike the other two, it is handled by the anonymous listener
     * created in onCreate.
     */
    private Switch visibilitySwitch;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_unreading_icon_setting);

        closeButton = (ImageView) findViewById(R.id.header_close_button);
        showIconSwitch = (Switch) findViewById(R.id.unreading_show_switch);
        hideIconSwitch = (Switch) findViewById(R.id.finish_icon_visibility_switch);
        visibilitySwitch = (Switch) findViewById(R.id.switch_reading_progress);

        closeButton.setOnClickListener(new UnreadFinishIconClickListener(this));

        // Each switch is set before its listener is attached, so loading the stored value does not
        // trigger a write back to preferences.
        boolean isShowUnreadBadge = AppPreferences.isUnReadingIconVisible(getApplicationContext());
        showIconSwitch.setChecked(isShowUnreadBadge);
        showIconSwitch.setOnCheckedChangeListener(new UnreadFinishIconCheckListener(this));

        boolean isShowFinishBadge = AppPreferences.isFinishReadingIconVisible(getApplicationContext());
        hideIconSwitch.setChecked(isShowFinishBadge);
        hideIconSwitch.setOnCheckedChangeListener(new UnreadFinishIconToggleListener(this));

        boolean isShowReadingProgress = AppPreferences.isReadingProgressIconVisible(getApplicationContext());
        visibilitySwitch.setChecked(isShowReadingProgress);
        visibilitySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    // Setting the same state again inside the callback does not fire the listener
                    // a second time, because a CompoundButton notifies only when its checked state
                    // actually changes, so this does not loop.
                    visibilitySwitch.setChecked(true);
                    AppPreferences.setReadingProgressIconVisible(getApplicationContext(), true);
                } else {
                    visibilitySwitch.setChecked(false);
                    AppPreferences.setReadingProgressIconVisible(getApplicationContext(), false);
                }
            }
        });

        // Marks the books button in the shared footer as selected while this screen is shown.
        FooterView footer = (FooterView) findViewById(R.id.footer_view_container);
        Button booksButton = (Button) footer.findViewById(R.id.button_books);
        booksButton.setSelected(true);
    }

    /**
     * Returns null, since this screen builds no menu model.
     */
    @Override
    protected BookshelfStore2 createMenuModel() {
        return null;
    }

    @Override
    protected void onDataReady() {
    }

    @Override
    public  void finish() {
        super.finish();
    }

    @Override
    protected void onStartupComplete() {

    }

    /**
     * Closes with finish(); the view argument is not used. Preferences are saved on each switch
     * change, so nothing is lost by closing.
     */
    private void closeScreen (View view) {
        finish();
    }


    /**
     * Runs with the unread switch's new state. Example: turning it off leaves the switch unchecked
     * and stores false through setUnReadingIconVisible.
     */
    private void saveShowIconSetting(CompoundButton seekbar, boolean value) {

        if (value) {
            showIconSwitch.setChecked(true);
            AppPreferences.setUnReadingIconVisible(getApplicationContext(), true);
        } else {
            showIconSwitch.setChecked(false);
            AppPreferences.setUnReadingIconVisible(getApplicationContext(), false);
        }
    }
    /**
     * Follows the same pattern for the finished-reading switch, storing the value through
     * setFinishReadingIconVisible.
     */
    private void saveHideIconSetting(CompoundButton seekbar, boolean value) {

        if (value) {
            hideIconSwitch.setChecked(true);
            AppPreferences.setFinishReadingIconVisible(getApplicationContext(), true);
        } else {
            hideIconSwitch.setChecked(false);
            AppPreferences.setFinishReadingIconVisible(getApplicationContext(), false);
        }
    }
}
