/*
 * Shows a dialog-styled screen for choosing the reader's colour scheme, sized to 90% of the
 * display width and closed by a tap outside it. onCreate paints each radio button as a preview of
 * its scheme and selects the button that matches the stored colour id. Only then does it attach a
 * listener that writes the new id into the application's viewer settings and applies them. Colour
 * ids are 1 default, 2 night, 3 sepia and 4 yellow, mapped in both directions by two switches that
 * must stay in step.
 */
package jp.galnorex.kreader.android.epub.viewer.epub.epubviewer;

import jp.galnorex.kreader.android.epub.R;
import app.db.BookDatabase;
import app.db.BookshelfStore2;

import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import jp.galnorex.kreader.android.epub.support.ApplicationStatus;

public class ColorControlActivity extends ScreenAwareActivity {
    private static final int COLOR_DEFAULT = 1;
    private static final int COLOR_SEPIA = 3;
    /**
     * Sets the window width to 90% of the display width reported for the configuration; for
     * example a 1080 px wide display gives (int)(1080 * 0.9) = 972. The height in the window
     * attributes is left as it was.
     */
    private void applyDialogWidth(Configuration configuration) {
        Point designSize = getDisplaySize(configuration);
        int designWidth = designSize.x;
        WindowManager.LayoutParams wlp = getWindow().getAttributes();
        wlp.width = (int) (designWidth * 0.9);
        getWindow().setAttributes(wlp);
    }

    @Override
    protected void onDataReady() {

    }

    @Override
    protected BookshelfStore2 createMenuModel() {
        return createDefaultSettings();
    }

    protected BookDatabase createDefaultSettings() {
        return null;
    }

    // Closes the dialog when a touch ends outside of it.
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Only ACTION_UP is examined, by testing its x/y against the decor view's hit rectangle.
        // Inside, the event goes through normal dispatch; outside, the activity finishes and true
        // is returned so nothing else handles the release. Other actions take the normal dispatch
        // path, so a drag that starts inside but lifts outside still closes the screen.
        int action = event.getAction();
        switch (action) {
            case MotionEvent.ACTION_UP:
                Rect decorViewRect = new Rect();
                getWindow().getDecorView().getHitRect(decorViewRect);
                boolean isChild = decorViewRect.contains((int) event.getX(), (int) event.getY());
                if (isChild) {
                    return super.dispatchTouchEvent(event);
                } else
                finish();
                return true;
        }
        return super.dispatchTouchEvent(event);
    }

    @Override
    protected void onStartupComplete() {}

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Reapplies the 90% width for the new configuration so the dialog follows a changed
        // display width.
        applyDialogWidth(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.color_control_layout);

        applyDialogWidth(null);

        ((RadioButton) findViewById(R.id.radio_default)).setTextColor(Color.rgb(0x00, 0x00, 0x00));
        findViewById(R.id.radio_default).setBackgroundColor(Color.rgb(0xFF, 0xFF, 0xFF));

        ((RadioButton) findViewById(R.id.radio_night)).setTextColor(Color.rgb(0xD2, 0xD2, 0xD2));
        findViewById(R.id.radio_night).setBackgroundColor(Color.rgb(0x00, 0x00, 0x00));

        ((RadioButton) findViewById(R.id.radio_sepia)).setTextColor(Color.rgb(0x5A, 0x41, 0x14));
        findViewById(R.id.radio_sepia).setBackgroundColor(Color.rgb(0xEB, 0xD2, 0xA5));

        ((RadioButton) findViewById(R.id.radio_yellow)).setTextColor(Color.rgb(0x00, 0x00, 0x00));
        findViewById(R.id.radio_yellow).setBackgroundColor(Color.rgb(0xFF, 0xFF, 0xE0));

        RadioGroup radioGroup = (RadioGroup) findViewById(R.id.radio_group);
        // A stored id outside 1 to 4 falls back to selecting the default option.
        int color = ((ApplicationStatus) getApplication()).getViewerSettings().getColorId();
        switch (color) {
            case COLOR_DEFAULT:
                radioGroup.check(R.id.radio_default);
                break;
            case 2:
                radioGroup.check(R.id.radio_night);
                break;
            case COLOR_SEPIA:
                radioGroup.check(R.id.radio_sepia);
                break;
            case 4:
                radioGroup.check(R.id.radio_yellow);
                break;
            default:
                radioGroup.check(R.id.radio_default);
        }

        // The listener is attached after the initial check, so restoring the stored selection does
        // not write the settings back or reapply them.
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // If checkedId matches none of the four buttons, for example -1 when the group is
                // cleared, the id written stays COLOR_DEFAULT.
                int color = COLOR_DEFAULT;
                switch (checkedId) {
                    case R.id.radio_default:
                        color = COLOR_DEFAULT;
                        break;
                    case R.id.radio_night:
                        color = 2;
                        break;
                    case R.id.radio_sepia:
                        color = COLOR_SEPIA;
                        break;
                    case R.id.radio_yellow:
                        color = 4;
                        break;
                }
                ((ApplicationStatus) getApplication()).getViewerSettings().setColorId(color);
                ((ApplicationStatus) getApplication()).applyViewerSettings();
            }
        });
    }
}
