/*
 * Shows a three-dot seek bar for choosing a TextSizeLevel. Progress is measured in 60-unit steps.
 * While the user drags, each user-driven change is turned into a step index, converted with
 * TextSizeLevel.fromValue and sent to the ProgressListener. When the drag ends, the thumb snaps to
 * that step's exact progress. setPosition places the thumb directly from a level's value.
 */
package jp.galnorex.kreader.android.epub.widget;

import jp.galnorex.kreader.android.epub.R;

import android.content.Context;
import android.view.View;
import android.widget.SeekBar;

import androidx.fragment.app.FragmentManager;

import app.bookshelf.ui.TextSizeLevel;

public class ProgressSeekDialog extends BaseBottomSheetDialog {
    private CustomSeekBar seekBar;
    private boolean userDragging;
    private int stepValue;
    private ProgressSeekDialog.ProgressListener listener;

    public ProgressSeekDialog(Context context, FragmentManager fragmentManager) {
        super(context, fragmentManager, R.layout.dialog_seekbar, true);
        // setupDots uses seekBar, which is assigned in onBindView, so it must run after that
        // binding.
        this.setupDots();
    }

    private void setupDots() {
        this.seekBar.setDotCount(3);
        int dotColor = this.context.getResources().getColor(R.color.custom_seek_dot_active);
        this.seekBar.setDotColor(dotColor);
    }

    @Override
    void onBindView(Context context, View sheetView) {
        this.seekBar = sheetView.findViewById(R.id.seekBar);
        this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Records whether the latest change came from a drag, so onStopTrackingTouch only
                // snaps the thumb after user movement.
                ProgressSeekDialog.this.userDragging = fromUser;
                if (fromUser) {
                    // Converts the raw progress into a step index. The same index is used as the
                    // level value and for snapping.
                    ProgressSeekDialog.this.stepValue = ProgressSeekDialog.this.seekBar.segmentIndexOf(seekBar.getProgress());

                    if (ProgressSeekDialog.this.listener != null) {
                        ProgressSeekDialog.this.listener.onValueChanged(TextSizeLevel.fromValue(ProgressSeekDialog.this.stepValue));
                    }

                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (ProgressSeekDialog.this.userDragging) {
                    // snap the thumb to the selected step (60 progress units per step)
                    ProgressSeekDialog.this.seekBar.setCurrentProgress(ProgressSeekDialog.this.stepValue * 60);
                }

            }
        });
    }

    public void setPosition(TextSizeLevel pos) {
        // A level value of 2 puts the thumb at progress 120; value 0 puts it at 0.
        this.seekBar.setCurrentProgress(pos.getValue() * 60);
    }

    public void setProgressListener(ProgressSeekDialog.ProgressListener listener) {
        this.listener = listener;
    }

    public interface ProgressListener {
        void onValueChanged(TextSizeLevel newProgress);
    }
}
