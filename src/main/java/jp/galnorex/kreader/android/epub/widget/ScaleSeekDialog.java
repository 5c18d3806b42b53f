/*
 * Reuses the seek-bar sheet layout to pick a BookshelfDisplaySize. initViews replaces its title
 * and three icons with scale ones and gives the bar five dots. While the user drags, progress is
 * turned into a step index with segmentIndexOf, passed through BookshelfDisplaySize.fromCode to
 * the ScaleListener, and on release the thumb snaps to step times 30. setPosition places the thumb
 * from a size value counted from the opposite end. Dismissing the sheet calls the CloseListener.
 */
package jp.galnorex.kreader.android.epub.widget;

import jp.galnorex.kreader.android.epub.R;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import app.bookshelf.ui.BookshelfDisplaySize;

public class ScaleSeekDialog extends BaseBottomSheetDialog {
    private CustomSeekBar seekBar;
    private boolean userDragging;
    /**
     * Chosen by the caller; it is checked when setting the dot count, when snapping and in
     * setPosition.
     */
    private boolean compact;
    private int stepValue;
    private ScaleSeekDialog.ScaleListener listener;
    private ScaleSeekDialog.CloseListener closeListener;

    public ScaleSeekDialog(Context context, FragmentManager fragmentManager, boolean compact) {
        super(context, fragmentManager, R.layout.dialog_seekbar, true);
        this.compact = compact;
        // Runs after compact is stored. It also needs seekBar, which is assigned in onBindView.
        this.initViews();
    }

    private void initViews() {
        // Replaces the shared layout's default title with the scale title.
        String title = this.context.getResources().getString(R.string.shelf_item_scale);
        TextView set_text_stepper_dialog = (TextView) this.contentView.findViewById(R.id.set_text_stepper_dialog);
        set_text_stepper_dialog.setText(title);

        ImageView imageIcon1 = (ImageView) this.contentView.findViewById(R.id.imageIcon1);
        ImageView imageIcon2 = (ImageView) this.contentView.findViewById(R.id.imageIcon2);
        ImageView imageIcon3 = (ImageView) this.contentView.findViewById(R.id.imageIcon3);

        // Swaps the shared layout's icons for the large, grid and list scale images.
        imageIcon1.setBackgroundResource(R.drawable.ic_scale_set_large);
        imageIcon2.setBackgroundResource(R.drawable.ic_scale_set_grid);
        imageIcon3.setBackgroundResource(R.drawable.ic_scale_set_list);

        if (!this.compact) {
            this.seekBar.setDotCount(5);
        } else {
            this.seekBar.setDotCount(5);
        }

        // Resolves the active-dot colour from resources and applies it to every dot of the bar.
        int dotColor = this.context.getResources().getColor(R.color.custom_seek_dot_active);
        this.seekBar.setDotColor(dotColor);
    }

    @Override
    void onBindView(Context context, View sheetView) {
        this.seekBar = sheetView.findViewById(R.id.seekBar);
        this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Remembers whether this change came from the user; a programmatic move resets it,
                // so onStopTrackingTouch snaps only after a drag.
                ScaleSeekDialog.this.userDragging = fromUser;
                if (fromUser) {
                    // The step index from segmentIndexOf goes to fromCode as it is, with no
                    // reversal.
                    ScaleSeekDialog.this.stepValue = ScaleSeekDialog.this.seekBar.segmentIndexOf(seekBar.getProgress());

                    if (ScaleSeekDialog.this.listener != null) {
                        ScaleSeekDialog.this.listener.onValueChanged(BookshelfDisplaySize.fromCode(ScaleSeekDialog.this.stepValue));
                    }

                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (ScaleSeekDialog.this.userDragging) {
                    // snap the thumb to the selected step (30 progress units per step)
                    if (!ScaleSeekDialog.this.compact) {
                        ScaleSeekDialog.this.seekBar.setCurrentProgress(ScaleSeekDialog.this.stepValue * 30);
                    } else {
                        ScaleSeekDialog.this.seekBar.setCurrentProgress(ScaleSeekDialog.this.stepValue * 30);
                    }

                }
            }
        });
    }

    public void setCloseListener(ScaleSeekDialog.CloseListener listener) {
        this.closeListener = listener;
    }

    public void setPosition(BookshelfDisplaySize pos) {
        if (!this.compact) {
            // Reverses the value before placing the thumb: value 4 gives progress 0, value 1 gives
            // 90 and value 0 gives 120.
            this.seekBar.setCurrentProgress((4 - pos.getValue()) * 30);
        } else {
            this.seekBar.setCurrentProgress((4 - pos.getValue()) * 30);
        }

    }

    public void setScaleListener(ScaleSeekDialog.ScaleListener l) {
        this.listener = l;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Fires on every dismissal, whether or not a size was chosen.
        super.onDismiss(dialog);
        if (this.closeListener != null) {
            this.closeListener.close();
        }

    }

    public interface CloseListener {
        void close();
    }

    /**
     * Receives the size for each user-driven step change, sent while the drag is still in
     * progress.
     */
    public interface ScaleListener {
        void onValueChanged(BookshelfDisplaySize newProgress);
    }
}
