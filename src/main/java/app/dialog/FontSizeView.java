/*
 * Builds the font-size balloon: a RelativeLayout wrapping an inflated layout whose frame, icon and
 * label are restyled by applyLevel. update stores the level shown in the label, which also picks
 * the theme (0 dark, any positive value light). applyLevel then maps the selected step to icon,
 * frame-width and text-size dimensions, using different step numbers on phones and tablets, and
 * update finally asks for a relayout. Steps 12 and 14 also swap in a framed background. The
 * constructor draws step 3 with level 0 before any update call.
 */
package app.dialog;

import jp.galnorex.kreader.android.epub.R;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import jp.galnorex.kreader.android.epub.support.LayoutUtils;
import jp.galnorex.kreader.android.epub.widget.KreaderBaseActivity;

/**
 * フォントサイズ変更ポップアップ
 * テーマ変更も内包
 */
public class FontSizeView extends RelativeLayout {

    //地の色で変化
    private LinearLayout background;
    /**
     * Image whose drawable follows the theme and whose size follows the selected step; its width
     * and height are always set to the same value.
     */
    private ImageView icon;
    /**
     * Shows the level number; its color follows the theme and its size follows the selected step.
     */
    private TextView label;
    /**
     * Drives both the label text and the theme: 0 picks the night-mode resources, any positive
     * value the light ones, and a negative value makes applyLevel change nothing at all.
     */
    private int level;

    /**
     * Holds the icon and the label; tablet steps 12 and 14 stack them vertically, and every other
     * matched step lays them side by side.
     */
    private LinearLayout row;
    /**
     * Read once from the icon and edited in place on every step change; setLayoutParams is called
     * after each edit so that the new size is applied.
     */
    private LinearLayout.LayoutParams iconParams;
    /**
     * Reused in the same way for the frame; only its width is changed, so the height stays as the
     * layout or an earlier step left it.
     */
    private RelativeLayout.LayoutParams backgroundParams;

    /**
     * Only a context constructor exists, so this view is built in code; LayoutInflater could not
     * create it from XML, which needs a constructor that also takes an AttributeSet.
     */
    public FontSizeView(Context context) {
        super(context);
        initViews();
    }

    /**
     * Inflates the popup content, caches the child views and their layout params, then draws the
     * default step. The lookups must come before applyLevel, because it dereferences every cached
     * field.
     */
    private void initViews() {
        // A level of 0 makes the first draw use the night-mode resources and show 0 in the label.
        level = 0;
        LayoutInflater inflater = LayoutInflater.from(getContext());
        // Inflated without a parent, so layout attributes on the inflated root are not applied;
        // addView then gives it this RelativeLayout's default wrap-content params.
        View v = inflater.inflate(R.layout.view_fontsize_popup, null);
        addView(v);

        // findViewById searches the tree that was just added, so these lookups would return null
        // if they ran before addView.
        background = (LinearLayout) findViewById(R.id.fontsize_layout);
        row = (LinearLayout) findViewById(R.id.row);
        icon = (ImageView) findViewById(R.id.fontsize_icon);
        label = (TextView) findViewById(R.id.fontsize_label);

        // The frame's params must be RelativeLayout.LayoutParams, or this cast throws
        // ClassCastException.
        backgroundParams =
                (RelativeLayout.LayoutParams) background.getLayoutParams();
        // Likewise, the icon must sit directly inside a LinearLayout.
        iconParams = (LinearLayout.LayoutParams) icon.getLayoutParams();

        // Step 3 is a phone step. On a tablet no branch matches 3, so the first draw keeps the
        // sizes from the XML and only sets the theme and the label.
        applyLevel(3);
    }

    /**
     * Plain frame with dark text, used when the level is positive and the step is neither 12 nor
     * 14.
     */
    private void applyLightTheme() {
        background.setBackgroundResource(R.drawable.ico_balloonframe_middle_nor);
        icon.setImageResource(R.drawable.ico_fontsize_s);
        label.setTextColor(
                getContext().getResources().getColor(R.color.main_black_01));
    }

    /**
     * Night-mode frame and icon with white text, used when the level is 0 and the step is neither
     * 12 nor 14.
     */
    private void applyDarkTheme() {
        background.setBackgroundResource(R.drawable.ico_balloonframe_nightmode_nor);
        icon.setImageResource(R.drawable.ico_fontsize_nightmode_s);
        label.setTextColor(
                getContext().getResources().getColor(R.color.reader_white));
    }

    /**
     * Same icon and text color as applyLightTheme, but with the framed background used for steps
     * 12 and 14.
     */
    private void selectLightTheme() {
        background.setBackgroundResource(R.drawable.balloon_selective_frame_middle);
        icon.setImageResource(R.drawable.ico_fontsize_s);
        label.setTextColor(
                getContext().getResources().getColor(R.color.main_black_01));
    }

    /**
     * Night-mode counterpart of selectLightTheme, used for steps 12 and 14 when the level is 0.
     */
    private void selectDarkTheme() {
        background.setBackgroundResource(R.drawable.balloon_selective_frame_nightmode_middle);
        icon.setImageResource(R.drawable.ico_fontsize_nightmode_s);
        label.setTextColor(
                getContext().getResources().getColor(R.color.reader_white));
    }

    /**
     * Restyles the theme, sizes and label for one step. Each matched branch sets the row
     * orientation, a square icon sized to the step's icon dimension minus 4dp, the frame width and
     * the text size. An unmatched step keeps whatever sizes and orientation were set before.
     * Example: if reader_fontsize_icon_size_lv3 resolves to 48 px and 4dp converts to 8 px, step 3
     * on a phone gives a 40 by 40 px icon.
     */
    private void applyLevel(int selected) {
        // A negative level skips the whole method, leaving the theme, sizes and label unchanged.
        if (0 <= level) {
            // 12 と 14 は選択枠付きの背景
            if (level != 0) {
                if (selected == 12 || selected == 14) {
                    selectLightTheme();
                } else {
                    applyLightTheme();
                }
            } else {
                if (selected == 12 || selected == 14) {
                    selectDarkTheme();
                } else {
                    applyDarkTheme();
                }
            }

            // Phones accept steps 1 to 5, each using the matching lv dimensions. Tablets use the
            // even steps 2 to 14: steps 2 to 10 share the lv1 to lv5 dimensions, and 12 and 14 use
            // tablet-only dimensions.
            if (!KreaderBaseActivity.sIsTablet) {
                if (selected == 1) {
                    row.setOrientation(LinearLayout.HORIZONTAL);
                    // Width and height get the same value so the icon stays square; the 4dp is
                    // converted at the display's density by LayoutUtils.dpToPx before it is
                    // subtracted.
                    iconParams.width =
                            getResources().getDimensionPixelSize(
                                    R.dimen.reader_fontsize_icon_size_lv1) -
                                    LayoutUtils.dpToPx(getContext(), 4.0F);
                    iconParams.height =
                            getResources().getDimensionPixelSize(
                                    R.dimen.reader_fontsize_icon_size_lv1) -
                                    LayoutUtils.dpToPx(getContext(), 4.0F);
                    // Handing the edited params back is what makes the icon take its new size;
                    // changing the fields alone does not request a layout.
                    icon.setLayoutParams(iconParams);
                    backgroundParams.width =
                            getResources().getDimensionPixelSize(
                                    R.dimen.reader_fontsize_bg_w_middle_lv1);
                    background.setLayoutParams(backgroundParams);
                    // getDimension already returns pixels, so the size is passed with
                    // COMPLEX_UNIT_PX to avoid scaling it by density a second time.
                    label.setTextSize(TypedValue.COMPLEX_UNIT_PX, getContext().getResources()
                            .getDimension(R.dimen.reader_fontsize_text_size_lv1));
                } else if (selected == 2) {
                    // Phone step 2 takes the lv2 icon and frame dimensions.
                    row.setOrientation(LinearLayout.HORIZONTAL);
                    iconParams.width =
                            getResources().getDimensionPixelSize(
                                    R.dimen.reader_fontsize_icon_size_lv2) -
                                    LayoutUtils.dpToPx(getContext(), 4.0F);
                    iconParams.height =
                            getResources().getDimensionPixelSize(
                                    R.dimen.reader_fontsize_icon_size_lv2) -
                                    LayoutUtils.dpToPx(getContext(), 4.0F);
                    icon.setLayoutParams(iconParams);
                    backgroundParams.width =
                            getResources().getDimensionPixelSize(
                                    R.dimen.reader_fontsize_bg_w_middle_lv2);
                    background.setLayoutParams(backgroundParams);
                    label.setTextSize(TypedValue.COMPLEX_UNIT_PX, getContext().getResources()
                            .getDimension(R.dimen.reader_fontsize_text_size_lv1));
                } else if (selected == 3) {
                    // Phone step 3, the default drawn by initViews, uses the full lv3 set.
                    row.setOrientation(LinearLayout.HORIZONTAL);
                    iconParams.width =
                            getResources().getDimensionPixelSize(
                                    R.dimen.reader_fontsize_icon_size_lv3) -
                                    LayoutUtils.dpToPx(getContext(), 4.0F);
                    iconParams.height =
                            getResources().getDimensionPixelSize(
                                    R.dimen.reader_fontsize_icon_size_lv3) -
                                    LayoutUtils.dpToPx(getContext(), 4.0F);
                    icon.setLayoutParams(iconParams);
                    backgroundParams.width =
                            getResources().getDimensionPixelSize(
                                    R.dimen.reader_fontsize_bg_w_middle_lv3);
                    background.setLayoutParams(backgroundParams);
                    label.setTextSize(TypedValue.COMPLEX_UNIT_PX, getContext().getResources()
                            .getDimension(R.dimen.reader_fontsize_text_size_lv3));
                } else if (selected == 4) {
                    // Phone step 4 uses the lv4 icon, frame and text dimensions.
                    row.setOrientation(LinearLayout.HORIZONTAL);
                    iconParams.width =
                            getResources().getDimensionPixelSize(
                                    R.dimen.reader_fontsize_icon_size_lv4) -
                                    LayoutUtils.dpToPx(getContext(), 4.0F);
                    iconParams.height =
                            getResources().getDimensionPixelSize(
                                    R.dimen.reader_fontsize_icon_size_lv4) -
                                    LayoutUtils.dpToPx(getContext(), 4.0F);
                    icon.setLayoutParams(iconParams);
                    backgroundParams.width =
                            getResources().getDimensionPixelSize(
                                    R.dimen.reader_fontsize_bg_w_middle_lv4);
                    background.setLayoutParams(backgroundParams);
                    label.setTextSize(TypedValue.COMPLEX_UNIT_PX, getContext().getResources()
                            .getDimension(R.dimen.reader_fontsize_text_size_lv4));
                } else if (selected == 5) {
                    // Phone step 5 is the last phone branch; any other step on a phone matches
                    // nothing and leaves the sizes as they were.
                    row.setOrientation(LinearLayout.HORIZONTAL);
                    iconParams.width =
                            getResources().getDimensionPixelSize(
                                    R.dimen.reader_fontsize_icon_size_lv5) -
                                    LayoutUtils.dpToPx(getContext(), 4.0F);
                    iconParams.height =
                            getResources().getDimensionPixelSize(
                                    R.dimen.reader_fontsize_icon_size_lv5) -
                                    LayoutUtils.dpToPx(getContext(), 4.0F);
                    icon.setLayoutParams(iconParams);
                    backgroundParams.width =
                            getResources().getDimensionPixelSize(
                                    R.dimen.reader_fontsize_bg_w_middle_lv5);
                    background.setLayoutParams(backgroundParams);
                    label.setTextSize(TypedValue.COMPLEX_UNIT_PX, getContext().getResources()
                            .getDimension(R.dimen.reader_fontsize_text_size_lv5));
                }
            } else {
                // Tablet steps are twice the phone step that uses the same dimensions: 2 with 1, 4
                // with 2, 6 with 3, 8 with 4 and 10 with 5. This branch therefore reuses the lv1
                // set.
                if (selected == 2) {
                    row.setOrientation(LinearLayout.HORIZONTAL);
                    iconParams.width =
                            getResources().getDimensionPixelSize(
                                    R.dimen.reader_fontsize_icon_size_lv1) -
                                    LayoutUtils.dpToPx(getContext(), 4.0F);
                    iconParams.height =
                            getResources().getDimensionPixelSize(
                                    R.dimen.reader_fontsize_icon_size_lv1) -
                                    LayoutUtils.dpToPx(getContext(), 4.0F);
                    icon.setLayoutParams(iconParams);
                    backgroundParams.width =
                            getResources().getDimensionPixelSize(
                                    R.dimen.reader_fontsize_bg_w_middle_lv1);
                    background.setLayoutParams(backgroundParams);
                    label.setTextSize(TypedValue.COMPLEX_UNIT_PX, getContext().getResources()
                            .getDimension(R.dimen.reader_fontsize_text_size_lv1));
                } else if (selected == 4) {
                    // Tablet step 4 takes the lv2 icon and frame dimensions.
                    row.setOrientation(LinearLayout.HORIZONTAL);
                    iconParams.width =
                            getResources().getDimensionPixelSize(
                                    R.dimen.reader_fontsize_icon_size_lv2) -
                                    LayoutUtils.dpToPx(getContext(), 4.0F);
                    iconParams.height =
                            getResources().getDimensionPixelSize(
                                    R.dimen.reader_fontsize_icon_size_lv2) -
                                    LayoutUtils.dpToPx(getContext(), 4.0F);
                    icon.setLayoutParams(iconParams);
                    backgroundParams.width =
                            getResources().getDimensionPixelSize(
                                    R.dimen.reader_fontsize_bg_w_middle_lv2);
                    background.setLayoutParams(backgroundParams);
                    label.setTextSize(TypedValue.COMPLEX_UNIT_PX, getContext().getResources()
                            .getDimension(R.dimen.reader_fontsize_text_size_lv1));
                } else if (selected == 6) {
                    // Tablet step 6 takes the full lv3 set, as phone step 3 does.
                    row.setOrientation(LinearLayout.HORIZONTAL);
                    iconParams.width =
                            getResources().getDimensionPixelSize(
                                    R.dimen.reader_fontsize_icon_size_lv3) -
                                    LayoutUtils.dpToPx(getContext(), 4.0F);
                    iconParams.height =
                            getResources().getDimensionPixelSize(
                                    R.dimen.reader_fontsize_icon_size_lv3) -
                                    LayoutUtils.dpToPx(getContext(), 4.0F);
                    icon.setLayoutParams(iconParams);
                    backgroundParams.width =
                            getResources().getDimensionPixelSize(
                                    R.dimen.reader_fontsize_bg_w_middle_lv3);
                    background.setLayoutParams(backgroundParams);
                    label.setTextSize(TypedValue.COMPLEX_UNIT_PX, getContext().getResources()
                            .getDimension(R.dimen.reader_fontsize_text_size_lv3));
                } else if (selected == 8) {
                    // Tablet step 8 mirrors phone step 4 with the lv4 set.
                    row.setOrientation(LinearLayout.HORIZONTAL);
                    iconParams.width =
                            getResources().getDimensionPixelSize(
                                    R.dimen.reader_fontsize_icon_size_lv4) -
                                    LayoutUtils.dpToPx(getContext(), 4.0F);
                    iconParams.height =
                            getResources().getDimensionPixelSize(
                                    R.dimen.reader_fontsize_icon_size_lv4) -
                                    LayoutUtils.dpToPx(getContext(), 4.0F);
                    icon.setLayoutParams(iconParams);
                    backgroundParams.width =
                            getResources().getDimensionPixelSize(
                                    R.dimen.reader_fontsize_bg_w_middle_lv4);
                    background.setLayoutParams(backgroundParams);
                    label.setTextSize(TypedValue.COMPLEX_UNIT_PX, getContext().getResources()
                            .getDimension(R.dimen.reader_fontsize_text_size_lv4));
                } else if (selected == 10) {
                    // Tablet step 10 mirrors phone step 5 with the lv5 set.
                    row.setOrientation(LinearLayout.HORIZONTAL);
                    iconParams.width =
                            getResources().getDimensionPixelSize(
                                    R.dimen.reader_fontsize_icon_size_lv5) -
                                    LayoutUtils.dpToPx(getContext(), 4.0F);
                    iconParams.height =
                            getResources().getDimensionPixelSize(
                                    R.dimen.reader_fontsize_icon_size_lv5) -
                                    LayoutUtils.dpToPx(getContext(), 4.0F);
                    icon.setLayoutParams(iconParams);
                    backgroundParams.width =
                            getResources().getDimensionPixelSize(
                                    R.dimen.reader_fontsize_bg_w_middle_lv5);
                    background.setLayoutParams(backgroundParams);
                    label.setTextSize(TypedValue.COMPLEX_UNIT_PX, getContext().getResources()
                            .getDimension(R.dimen.reader_fontsize_text_size_lv5));
                } else if (selected == 12) {
                    // Step 12 switches the row to vertical, stacking the icon and the label, and
                    // uses the tablet-only lv6 dimensions; the theme code above has already given
                    // it the framed background.
                    row.setOrientation(LinearLayout.VERTICAL);
                    iconParams.width =
                            getResources().getDimensionPixelSize(
                                    R.dimen.reader_fontsize_icon_size_lv6_tab) -
                                    LayoutUtils.dpToPx(getContext(), 4.0F);
                    iconParams.height =
                            getResources().getDimensionPixelSize(
                                    R.dimen.reader_fontsize_icon_size_lv6_tab) -
                                    LayoutUtils.dpToPx(getContext(), 4.0F);
                    icon.setLayoutParams(iconParams);
                    backgroundParams.width =
                            getResources().getDimensionPixelSize(
                                    R.dimen.reader_fontsize_bg_w_middle_lv6_tab);
                    background.setLayoutParams(backgroundParams);
                    label.setTextSize(TypedValue.COMPLEX_UNIT_PX, getContext().getResources()
                            .getDimension(R.dimen.reader_fontsize_text_size_lv6_tab));
                } else if (selected == 14) {
                    // Step 14 is laid out like step 12 but with the lv7 tablet dimensions. Any odd
                    // step on a tablet, or any step above 14, matches no branch here.
                    row.setOrientation(LinearLayout.VERTICAL);
                    iconParams.width =
                            getResources().getDimensionPixelSize(
                                    R.dimen.reader_fontsize_icon_size_lv7_tab) -
                                    LayoutUtils.dpToPx(getContext(), 4.0F);
                    iconParams.height =
                            getResources().getDimensionPixelSize(
                                    R.dimen.reader_fontsize_icon_size_lv7_tab) -
                                    LayoutUtils.dpToPx(getContext(), 4.0F);
                    icon.setLayoutParams(iconParams);
                    backgroundParams.width =
                            getResources().getDimensionPixelSize(
                                    R.dimen.reader_fontsize_bg_w_middle_lv7_tab);
                    background.setLayoutParams(backgroundParams);
                    label.setTextSize(TypedValue.COMPLEX_UNIT_PX, getContext().getResources()
                            .getDimension(R.dimen.reader_fontsize_text_size_lv7_tab));
                }
            }

            // Runs for every non-negative level, whether or not a size branch matched, so the
            // label always shows the stored level.
            label.setText(String.valueOf(level));
        }
    }

    /**
     * Stores the level before applyLevel reads it, so the theme and the label follow the new value
     * in the same call. Example: update(0, 12) on a tablet gives the night-mode framed background,
     * a vertical row with lv6 tablet sizes, and the text 0.
     */
    public void update(int level, int selected) {
        this.level = level;

        applyLevel(selected);

        // Requests a new measure pass and a redraw so the resized children and the swapped
        // drawables appear together.
        requestLayout();
        invalidate();
    }

}
