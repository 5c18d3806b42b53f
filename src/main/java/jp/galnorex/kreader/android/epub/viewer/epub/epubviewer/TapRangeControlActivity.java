/*
 * Lets the user change the tap range and the reverse-tap setting while writing each change
 * straight into the shared viewer settings. The values present at creation are kept, so the cancel
 * button or the back key restores them, and OK just closes. The window width is set to 90% of the
 * display size from getDisplaySize. Each resume tells the viewer callback to reset and start, and
 * a configuration change restarts it before resizing.
 */
package jp.galnorex.kreader.android.epub.viewer.epub.epubviewer;

import jp.galnorex.kreader.android.epub.R;
import app.db.BookDatabase;
import app.db.BookshelfStore2;

import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.SeekBar;

import jp.galnorex.kreader.android.epub.support.ApplicationStatus;
import jp.galnorex.kreader.android.epub.support.EpubTextUtils;

public class TapRangeControlActivity extends ScreenAwareActivity {
    private EpubViewerSettings settings;
    /**
     * Values captured in onCreate that onCancelButton writes back.
     */
    private String originalText;
    private boolean originalReverse;

    private void setupReverseCheckbox() {
        // Returns quietly when the layout has no such checkbox.
        final CheckBox cb = (CheckBox) findViewById(R.id.reverse_checkbox);
        if (cb == null) {
            return;
        }

        // Clears any old listener so that setting the stored value below triggers no write.
        cb.setOnCheckedChangeListener(null);

        final boolean reverseTapRange = ((ApplicationStatus) getApplicationContext()).getViewerSettings().isReverseTapRange();
        cb.setChecked(reverseTapRange);
        cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton button, boolean isChecked) {
                // Each toggle is saved at once, and cancel is the only way to undo it.
                if (isChecked) {
                    settings.setReverseTapRange(true);
                }
                else {
                    settings.setReverseTapRange(false);
                }
            }
        });
    }

    private void setupRangeSeekBar() {
        String cacheTapRange = settings.getTapRange();
        // A null or empty value means 0, otherwise the value is parsed as an integer, so "35"
        // gives 35. A non-numeric string throws NumberFormatException.
        int progressValue = EpubTextUtils.isNullOrEmpty(cacheTapRange) ? 0 : Integer.parseInt(cacheTapRange);
        SeekBar bar = (SeekBar) findViewById(R.id.range_seek_bar);
        // The listener is attached after this call, so setting the initial progress writes nothing
        // back.
        bar.setProgress(progressValue);
        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Stores the progress as a decimal string, the same form the parse in
                // setupRangeSeekBar reads.
                settings.setTapRange(Integer.toString(seekBar.getProgress()));
            }
        });
    }

    private void resizeWindow(Configuration config) {
        Point p = getDisplaySize(config);
        int displayWidth = p.x;

        WindowManager.LayoutParams lp = getWindow().getAttributes();
        // Only the width is changed, and the height stays as the window attributes had it.
        lp.width = (int) (displayWidth * 0.9);
        getWindow().setAttributes(lp);
    }

    @Override
    protected BookshelfStore2 createMenuModel() {
        // Returns whatever createOptions returns, which here is null.
        return createOptions();
    }

    protected BookDatabase createOptions() {
        return null;
    }

    @Override
    protected void onDataReady() {
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        final int code = event.getKeyCode();
        if (code == KeyEvent.KEYCODE_BACK) {
            // The back key takes the cancel path, so it restores the saved values instead of
            // keeping the edits, and the event is consumed.
            onCancelButton(null);
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    protected void onStartupComplete() {
    }

    // View
    public void onCancelButton(View view) {
        // Puts back both values saved in onCreate before closing.
        settings.setTapRange(originalText);
        settings.setReverseTapRange(originalReverse);
        finish();
    }

    // View
    public void onClickReverseTapRangeRow(View view) {
        // Expects the tapped row to contain the checkbox. Toggling it fires the checkbox listener,
        // which saves the new value.
        CheckBox cb = (CheckBox) view.findViewById(R.id.reverse_checkbox);
        cb.setChecked(!cb.isChecked());
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        ((ApplicationStatus) getApplication()).getViewerCallback().onStart();
        resizeWindow(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getIntent().getBooleanExtra("previousFlag", false);
        setContentView(R.layout.tap_range_control);
        settings = ((ApplicationStatus) getApplication()).getViewerSettings();
        // Kept before the controls are set up, so cancel returns to the values the screen opened
        // with.
        originalText = settings.getTapRange();
        originalReverse = settings.isReverseTapRange();

        resizeWindow(null);

        setupRangeSeekBar();
        setupReverseCheckbox();
    }

    // View
    public void onOkButton(View view) {
        // No saving is needed because every change has already been written to the settings.
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        ApplicationStatus app = (ApplicationStatus) getApplication();
        PageViewActivity.ActionCallbacks callback = app.getViewerCallback();
        // Reset comes before start on every resume, including the first one.
        callback.onReset();
        callback.onStart();
    }
}
