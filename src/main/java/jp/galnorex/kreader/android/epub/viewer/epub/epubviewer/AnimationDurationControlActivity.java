/*
 * Lets the user set the viewer's animation duration through a seek bar and a number field that
 * mirror each other, storing the value in the viewer settings held by the application. Dragging
 * the seek bar rewrites the field; ending a drag or pressing Done in the field stores the value
 * and records it in duration. onOkButton, which the back key and a touch outside the window also
 * reach, parses the field once more, stores it if it changed and finishes. onPause then asks the
 * application to apply the viewer settings.
 */
package jp.galnorex.kreader.android.epub.viewer.epub.epubviewer;

import jp.galnorex.kreader.android.epub.R;
import app.db.BookDatabase;
import app.db.BookshelfStore2;

import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import jp.galnorex.kreader.android.epub.support.ApplicationStatus;

public class AnimationDurationControlActivity extends ScreenAwareActivity {

    private EpubViewerSettings settings;
    /**
     * Last committed duration: the fallback when the field is empty and the value that onOkButton
     * compares against before writing.
     */
    private int duration;

    private void applyDialogWidth(Configuration newConfig) {
        // The dialog takes 90% of the display width, so a 1080-pixel-wide display gives a
        // 972-pixel window; it is recomputed on each configuration change.
        int currentScreenWidth = getDisplaySize(newConfig).x;

        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.width = (int) (currentScreenWidth * 0.9);
        getWindow().setAttributes(lp);
    }

    /**
     * Empty text returns defaultDuration, a number above maxDuration is clamped to it, and text
     * that fails to parse also becomes maxDuration. With a maximum of 100: "250" gives 100, "abc"
     * gives 100, "" gives the default, and "-5" passes through as -5.
     */
    private int parseDuration(final CharSequence durationText, final int defaultDuration,
            final int maxDuration) {
        int duration = defaultDuration;

        if (!TextUtils.isEmpty(durationText)) {
            try {
                duration = Integer.parseInt(durationText.toString());
                if (duration > maxDuration) {
                    duration = maxDuration;
                }
            } catch (NumberFormatException nfe) {
                duration = maxDuration;
            }
        }
        return duration;
    }

    private void setupControls() {
        SeekBar seekbar = (SeekBar) findViewById(R.id.seek_animation);
        seekbar.setProgress(settings.getAnimationDuration());

        if (seekbar.getProgress() != settings.getAnimationDuration()) {
            seekbar.setProgress(settings.getAnimationDuration());
        } else {
            final EditText edit = (EditText) findViewById(R.id.edit_number);
            edit.setText(String.valueOf(settings.getAnimationDuration()));
        }

        // Whichever branch ran above, the field is overwritten with the seek bar's actual
        // progress, so it shows the value the bar accepted, with the cursor placed at the end.
        EditText edit = (EditText) findViewById(R.id.edit_number);
        edit.setText(String.valueOf(seekbar.getProgress()));
        edit.setSelection(edit.getText().length());
        edit.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the Done action commits; returning false leaves the event unconsumed so the
                // editor's default handling still runs.
                if (EditorInfo.IME_ACTION_DONE == actionId) {
                    int oldDuration = duration;
                    SeekBar seekbar = (SeekBar) findViewById(R.id.seek_animation);
                    int durationMax = seekbar.getMax();

                    int inputDuration = parseDuration(v.getText(), oldDuration, durationMax);

                    String num = Integer.toString(inputDuration);

                    v.setText(num);

                    // Changing the progress here fires onProgressChanged, which rewrites the field
                    // with the same number.
                    seekbar.setProgress(inputDuration);
                    ((EditText) v).setSelection(num.length());

                    settings.setAnimationDuration(inputDuration);
                    duration = inputDuration;

                }

                return false;
            }
        });

        seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Only the end of a drag stores the value; intermediate progress updates just the
                // text field.
                settings.setAnimationDuration(seekBar.getProgress());
                duration = seekBar.getProgress();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // do nothing.
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                EditText edit = (EditText) findViewById(R.id.edit_number);
                edit.setText(String.valueOf(progress));
                edit.setSelection(String.valueOf(progress).length());
            }
        });
    }

    @Override
    protected BookshelfStore2 createMenuModel() {
        // This dialog supplies no menu model.
        return createPresenterOrNull();
    }

    protected BookDatabase createPresenterOrNull() {
        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The soft keyboard stays hidden when the dialog opens, until the user taps the field.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        setContentView(R.layout.epub_animation);

        settings = ((ApplicationStatus) getApplication()).getViewerSettings();

        duration = settings.getAnimationDuration();
        applyDialogWidth(null);
        setupControls();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        applyDialogWidth(newConfig);
    }

    public void onOkButton(View view) {
        int oldDuration = duration;
        SeekBar seekbar = (SeekBar) findViewById(R.id.seek_animation);
        int durationMax = seekbar.getMax();
        EditText edit = (EditText) findViewById(R.id.edit_number);

        int inputDuration = parseDuration(edit.getText(), oldDuration, durationMax);
        // The setting is written only when the parsed value differs from the last committed one.
        if (inputDuration != oldDuration) {
            settings.setAnimationDuration(inputDuration);
        }

        finish();
    }

    @Override
    protected void onPause() {
        super.onPause();
        ((ApplicationStatus) getApplication()).applyViewerSettings();
    }

    @Override
    protected void onDataReady() {
        // do nothing.
    }

    @Override
    protected void onStartupComplete() {
        // do nothing.
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {

        switch (event.getKeyCode()) {
        case KeyEvent.KEYCODE_BACK:
            // Back behaves like OK, committing the field and finishing; returning true keeps the
            // default back handling from also running.
            onOkButton(null);
            return true;

        default:
            break;
        }

        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {

        switch (ev.getAction()) {
        case MotionEvent.ACTION_DOWN: {
            Rect windowRect = new Rect();
            View rootView = getWindow().getDecorView();
            rootView.getHitRect(windowRect);

            // The touch position is tested against the decor view's hit rectangle; a miss commits
            // and closes, and the event is still passed on to the superclass.
            boolean visible = windowRect.contains((int) ev.getX(), (int) ev.getY());

            // A touch outside the dialog window closes it.
            if (!visible) {
                onOkButton(null);
            }

            break;
        }
        }
        return super.dispatchTouchEvent(ev);
    }
}
