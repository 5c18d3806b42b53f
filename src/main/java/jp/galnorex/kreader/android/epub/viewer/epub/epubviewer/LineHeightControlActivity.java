/*
 * Edits the reader's line height through a checkbox that turns the custom height on or off, a
 * slider, and an editable label that mirrors the slider. Each change is written to the shared
 * viewer settings at once, and the account listener is notified through markSettingsChanged. OK,
 * the back key, or a press outside the window commits the label's value only if it differs from
 * the last committed height, then closes.
 */
package jp.galnorex.kreader.android.epub.viewer.epub.epubviewer;

import jp.galnorex.kreader.android.epub.R;
import app.db.BookDatabase;
import app.db.BookshelfStore2;

import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import jp.galnorex.kreader.android.epub.support.ApplicationStatus;

public class LineHeightControlActivity extends ScreenAwareActivity {

    private EpubViewerSettings settings;
    /**
     * Starts as the stored height but is overwritten on every commit from the slider or editor, so
     * it holds the last saved value rather than the opening one.
     */
    private int initialHeight;

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        adjustWidth(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        setContentView(R.layout.domain_lineheightcontrol_dialog);

        ApplicationStatus app = (ApplicationStatus) getApplication();
        settings    = app.getViewerSettings();
        initialHeight = settings.getLineHeight();

        adjustWidth(null);

        // The checkbox is bound first because bindSeekBar reads its checked state to enable or
        // disable the slider and label.
        bindCheckbox();
        bindSeekBar();
    }

    private void adjustWidth(Configuration config) {
        Display disp = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        disp.getSize(size);
        size = getDisplaySize(config);

        WindowManager.LayoutParams lp = getWindow().getAttributes();
        // The width is 90% of the width that getDisplaySize reports, recomputed on each
        // configuration change.
        lp.width = (int) (0.9 * (double) size.x);
        getWindow().setAttributes(lp);
    }

    private void bindCheckbox() {
        final CheckBox chkbox = (CheckBox) findViewById(R.id.domain_lineheightcontrol_use);

        // The listener is cleared before the initial setChecked, so restoring the stored state
        // does not count as a change or notify the listener.
        chkbox.setOnCheckedChangeListener(null);
        chkbox.setChecked(settings.isLineHeightEnabled());
        chkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                markSettingsChanged();
                settings.setLineHeightEnabled(isChecked);
                // The slider, label and unit text follow the checkbox, so a disabled line height
                // cannot be edited.
                findViewById(R.id.domain_lineheightcontrol_slider).setEnabled(isChecked);
                findViewById(R.id.domain_lineheightcontrol_label).setEnabled(isChecked);
                findViewById(R.id.domain_lineheightcontrol_textunit).setEnabled(isChecked);
            }
        });
    }

    private void bindSeekBar() {
        final SeekBar seek = (SeekBar) findViewById(R.id.domain_lineheightcontrol_slider);
        seek.setProgress(settings.getLineHeight());
        // If the slider accepted the stored value unchanged, the label is filled here directly,
        // because the listener that mirrors progress into the label is attached only further down.
        if (seek.getProgress() != settings.getLineHeight()) {
            seek.setProgress(settings.getLineHeight());
        }
        else {
            EditText lbl = (EditText)findViewById(R.id.domain_lineheightcontrol_label);
            lbl.setText(String.valueOf(settings.getLineHeight()));
        }

        final EditText lblSize = (EditText)findViewById(R.id.domain_lineheightcontrol_label);
        lblSize.setSelection(lblSize.getText().length());
        lblSize.setOnEditorActionListener(new TextView.OnEditorActionListener(){
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (EditorInfo.IME_ACTION_DONE != actionId) return false;

                int current = initialHeight;
                SeekBar sb = (SeekBar) findViewById(R.id.domain_lineheightcontrol_slider);
                int max = sb.getMax();
                // Empty text keeps the last committed height, and the value is capped at the
                // slider maximum; with a maximum of 200, typing 250 gives 200.
                int val = LineHeightControlActivity.this.parseHeight(v.getText(), current, max);
                String txt = Integer.toString(val);
                v.setText(txt);
                sb.setProgress(val);
                ((EditText)v).setSelection(txt.length());
                markSettingsChanged();
                settings.setLineHeight(val);
                // Updating initialHeight here means a later OK with the same text sees no change
                // and just closes.
                initialHeight = val;
                return false;
            }
        });
        seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // This fires for programmatic changes too, so setProgress from the editor also
                // refreshes the label.
                EditText lbl = (EditText)findViewById(R.id.domain_lineheightcontrol_label);
                lbl.setText(String.valueOf(progress));
                lbl.setSelection(String.valueOf(progress).length());
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Saving happens only when a drag ends, not on each progress step.
                markSettingsChanged();
                settings.setLineHeight(seekBar.getProgress());
                initialHeight = seekBar.getProgress();
            }
        });
        boolean enableView = ((CheckBox)findViewById(R.id.domain_lineheightcontrol_use)).isChecked();
        seek.setEnabled(enableView);
        findViewById(R.id.domain_lineheightcontrol_label).setEnabled(enableView);
        findViewById(R.id.domain_lineheightcontrol_textunit).setEnabled(enableView);
    }

    private int parseHeight(CharSequence txt, int def, int max) {
        boolean txtEmpty = TextUtils.isEmpty(txt);
        if (txtEmpty) return def;

        try {
            int cap = Integer.parseInt(txt.toString());
            // Text that is not a valid int, including numbers that overflow, yields max rather
            // than the fallback; only the upper cap is applied here.
            return cap < max ? cap : max;
        } catch (NumberFormatException e) {
            return max;
        }
    }

    /**
     * Sends true to the listener of the account info held by the application; it is called before
     * each settings write.
     */
    private void markSettingsChanged() {
        ((ApplicationStatus) getApplication()).getAccountInfo().getListener().onResult(true);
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

    @Override
    public boolean dispatchKeyEvent(KeyEvent e) {
        // Every back-key event, down or up, is consumed and treated as OK, so leaving with back
        // still commits the typed height.
        if (KeyEvent.KEYCODE_BACK == e.getKeyCode()){
            onOkButton(null);
            return true;
        }
        return super.dispatchKeyEvent(e);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {

        Rect rcDialog = new Rect();
        // The dialog root's rectangle within its parent is tested against the event's coordinates.
        findViewById(R.id.domain_lineheightcontrol_dialog).getHitRect(rcDialog);
        boolean hit = rcDialog.contains((int) ev.getX(), (int) ev.getY());

        // A press outside the window commits the value and closes the dialog.
        if (!hit) {
            if (MotionEvent.ACTION_DOWN == ev.getAction()){

                Rect rc = new Rect();
                getWindow().getDecorView().getHitRect(rc);

                // A press outside the dialog view but still inside the decor view is passed on
                // without committing; only presses beyond the decor view reach onOkButton.
                if (rc.contains((int) ev.getX(), (int) ev.getY())) {
                    return super.dispatchTouchEvent(ev);
                }
                else {
                    onOkButton(null);
                    return super.dispatchTouchEvent(ev);
                }
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    public void onClickLineHeightRow(View v) {
        CheckBox chk = (CheckBox) v.findViewById(R.id.domain_lineheightcontrol_use);
        // The checkbox is looked up inside the clicked row, so the row must contain it. Toggling
        // fires the checked-change listener, so a row tap saves the setting just as tapping the
        // box does.
        chk.setChecked(!chk.isChecked());
    }

    public void onOkButton(View v) {
        int current = initialHeight;
        SeekBar sb = (SeekBar) findViewById(R.id.domain_lineheightcontrol_slider);
        int max = sb.getMax();
        // Parses the label the same way as the editor, using the last committed height as the
        // fallback for empty text.
        int val = parseHeight(((EditText)findViewById(R.id.domain_lineheightcontrol_label)).getText(), current, max);

        // An unchanged value closes the dialog without notifying the listener or writing settings.
        if (val == initialHeight) {
            finish();
            return;
        }

        markSettingsChanged();
        settings.setLineHeight(val);
        finish();
    }

    protected BookDatabase createPanelDefault() {
        return null;
    }
}
