/*
 * Lets the user pick a reading font size as a percentage between minPercent and maxPercent, using
 * a slider and a text box kept in step. The slider's progress is offset by minPercent, and text
 * confirmed with Done is clamped and pushed back to the slider. OK stores the parsed text in the
 * shared viewer settings, while Cancel restores the size read at creation. presetToSize maps
 * preset numbers onto clamped sizes.
 */
package jp.galnorex.kreader.android.epub.viewer.epub.epubviewer;

import jp.galnorex.kreader.android.epub.R;
import app.db.BookDatabase;
import app.db.BookshelfStore2;

import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import jp.galnorex.kreader.android.epub.support.ApplicationStatus;

import util001.framework.init.AppStrings;

public class FontSizeControlActivity extends ScreenAwareActivity {

    private EpubViewerSettings settings;
    /**
     * Font size read from the settings in onCreate; it is shown in the label, used by OK to detect
     * a change and used by Cancel to restore.
     */
    private int initialSize;

    /**
     * The slider range is offset by minPercent: progress 0 means 60% and the maximum progress of
     * 290 means 350%.
     */
    public static int  maxPercent     = 350;
    public static int  minPercent     =  60;
    public static int  defaultPercent = 100;
    public static String percentSuffix  = "%";
    public static String arrowText      = "->";

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        adjustWidth(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Keeps the soft keyboard closed on entry even though the dialog contains an edit field.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        setContentView(R.layout.font_size_control);

        ApplicationStatus app = (ApplicationStatus) getApplication();
        settings    = app.getViewerSettings();
        initialSize = settings.getFontSize();

        adjustWidth(null);

        setupSeekBar();
        setupEditor();

    }

    private void adjustWidth(Configuration config) {
        Point size = getDisplaySize(config);
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        // The window takes 90% of the reported display width, so 1080 px gives 972. This reruns on
        // each configuration change, so rotation resizes it.
        lp.width = (int) (0.9 * (double) size.x);
        getWindow().setAttributes(lp);
    }

    @Override
    protected void onDataReady() {
    }

    @Override
    protected void onStartupComplete() {
    }

    @Override
    protected BookshelfStore2 createMenuModel() {
        return this.createPanelDefault();
    }


    private void setupSeekBar() {
        SeekBar seekBar = (SeekBar) findViewById(R.id.fontsizecontrol_seekbar);
        seekBar.setMax(maxPercent - minPercent);
        // A stored size of 125 becomes progress 65; onProgressChanged adds minPercent back to
        // reverse this.
        seekBar.setProgress(settings.getFontSize() - minPercent);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags write the text box, so the programmatic progress updates made by
                // the editor do not rewrite the typed text.
                if (fromUser) {
                    int fontsize = seekBar.getProgress() + minPercent;
                    EditText txt = (EditText)findViewById(R.id.fontsizecontrol_text);
                    txt.setText(String.valueOf(fontsize));
                    txt.setSelection(String.valueOf(fontsize).length());
                }

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }

    private int parseSize(TextView tv) {
        if (tv == null) {
            tv = (TextView) findViewById(R.id.fontsizecontrol_text);
        }
        // Empty or non-numeric text, including numbers too large for an int, falls back to
        // defaultPercent. Anything else is clamped, so 500 becomes 350 and 40 becomes 60.
        if (TextUtils.isEmpty(tv.getText())) return defaultPercent;
        try {
            return clampSize(Integer.parseInt(tv.getText().toString()));
        }
        catch(NumberFormatException e) {
            return defaultPercent;
        }
    }

    private static int clampSize(int size) {
        if (size < minPercent) return minPercent;
        if (maxPercent < size) return maxPercent;
        return size;
    }

    public static int presetToSize(int presetNo) {
        // Unknown preset numbers are clamped as a raw size.
        int presetSize = presetNo;
        switch (presetNo) {
            case 0: presetSize = 100; break;
            case 1: presetSize = 125; break;
            case 2: presetSize = 150; break;
            case 3: presetSize = 175; break;
            case 4: presetSize = 200; break;
            case 5: presetSize = 225; break;
            case 6: presetSize = 275; break;
            case 7: presetSize = 350; break;
            case 8: presetSize = 450; break;
        }
        // Preset 8 maps to 450, which is above maxPercent and comes out as 350; an unknown preset
        // such as 20 is clamped to 60.
        return clampSize(presetSize);
    }

    private void setupEditor() {
        TextView initialSizeLabel = (TextView) findViewById(R.id.fontsizecontrol_initial_size_label);
        initialSizeLabel.setText(String.valueOf(initialSize) + percentSuffix + AppStrings.SEPARATOR + arrowText + AppStrings.SEPARATOR);

        final EditText txt = (EditText) findViewById(R.id.fontsizecontrol_text);
        txt.setText(String.valueOf(initialSize));
        txt.setSelection(String.valueOf(initialSize).length());
        txt.setOnEditorActionListener(new TextView.OnEditorActionListener(){
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only Done is handled. Returning false leaves the action unconsumed, so the
                // editor's default handling still runs.
                if (EditorInfo.IME_ACTION_DONE != actionId) return false;

                String fontsize = String.valueOf(parseSize(v));
                v.setText(fontsize);
                ((EditText)v).setSelection(fontsize.length());

                SeekBar seekBar = (SeekBar) findViewById(R.id.fontsizecontrol_seekbar);
                seekBar.setProgress(parseSize(v) - minPercent);
                return false;
            }
        });

        TextView recentSizeLabel = (TextView) findViewById(R.id.fontsizecontrol_recent_size_label);
        recentSizeLabel.setText(percentSuffix);
    }

    public void onOkButton(View v) {
        int original = initialSize;
        // Only a change from the opening size notifies the account listener; in either case the
        // parsed text is stored before the dialog closes.
        int updated = parseSize(null);
        if (original == updated) {
            settings.setFontSize(parseSize(null));
            finish();
            return;
        }
        ((ApplicationStatus) getApplication()).getAccountInfo().getListener().onResult(true);

        settings.setFontSize(parseSize(null));
        finish();
    }

    public void onCancelButton(View v) {
        // Writes back the opening size, so the settings hold it when the dialog closes.
        settings.setFontSize(initialSize);
        finish();
    }

    protected BookDatabase createPanelDefault() {
        return null;
    }
}
