/*
 * Shows a bottom sheet where the user picks one of four book-list display styles and toggles cover
 * visibility. The constructor binds the views, sizes the button row by orientation, then
 * restoreDisplayType checks the radio button matching the style saved in the package's shared
 * preferences and attaches the radio group and toggle listeners. Clicks arrive through the static
 * handle methods, which reach the private handlers: onDisplayTypeChanged restyles the four
 * buttons, reports the choice and saves it, while onToggleClick flips the cover flag. The sheet
 * reports to a host and closes itself only once setListener has supplied a listener.
 */
package jp.galnorex.kreader.android.epub.widget;

import app.dialog.BookListDoneClickListener;
import app.dialog.BookListToggleClickListener;
import app.dialog.BookListDisplayTypeListener;
import jp.galnorex.kreader.android.epub.R;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.fragment.app.FragmentManager;

import jp.galnorex.kreader.android.epub.books.mybook.BookListAdapter;
import jp.galnorex.kreader.android.epub.books.mybook.BookListBase;
import jp.galnorex.kreader.android.epub.support.LayoutUtils;

public class BookListDisplaySheet extends BaseBottomSheetDialog {
    /**
     * Receives choices made in the sheet; each call is made just before the sheet hides itself.
     */
    public interface DisplaySheetListener {
        void onDisplayTypeSelected(int checkedId, BookListAdapter.DisplayStyle displayType);
        void onCoverVisibilityChanged(boolean isVisible);
    }

    private final Context context;
    private DisplaySheetListener listener;
    /**
     * Seeded by the constructor and flipped by each toggle click; this class never writes it to
     * preferences.
     */
    private boolean coverVisible;

    /**
     * The context must be a BookListBase because it is cast to one to add the filter buttons; any
     * other context throws ClassCastException. The listener is still null while the constructor
     * runs, so a display-type change handled during construction cannot reach a host or hide the
     * sheet.
     */
    public BookListDisplaySheet(Context context, FragmentManager fragmentManager, BookListAdapter.DisplayStyle currentDisplay, boolean isCoverVisible) {
        super(context, fragmentManager, R.layout.dialog_book_list_layout, true);
        this.context = context;
        // Only the starting value: the saved preference, not this argument, decides which radio
        // button restoreDisplayType checks.
        this.displayType = currentDisplay;
        this.coverVisible = isCoverVisible;

        buttonsContainer = (View) contentView.findViewById(R.id.dialog_buttons_container);

        RadioGroup filterButtons = (RadioGroup) contentView.findViewById(R.id.dialog_radio_group);
        ((BookListBase) context).addFilterButtons(filterButtons);

        titleButton = (RadioButton) this.contentView.findViewById(R.id.radio_button_category);
        tileCoverButton = (RadioButton)this.contentView.findViewById(R.id.radio_button_author);
        tileCoverListButton = (RadioButton)this.contentView.findViewById(R.id.radio_button_sort);
        coverButton = (RadioButton)this.contentView.findViewById(R.id.radio_button_locally_purchased);
        toggleButton = (ImageButton) this.contentView.findViewById(R.id.toggle_cover_button);

        // A non-portrait screen gets the narrow row. Both branches then restore the saved choice,
        // so the row is sized before the radio group and toggle are wired.
        boolean portrait = LayoutUtils.isPortrait(context);
        if (!portrait) {
            applyNarrowLayout();
            restoreDisplayType();
        } else {
            applyFullWidthLayout();
            restoreDisplayType();
        }
        
    }

    private final View buttonsContainer;
    private final RadioButton titleButton;
    private final RadioButton tileCoverButton;
    private final RadioButton tileCoverListButton;
    private final RadioButton coverButton;
    private final ImageButton toggleButton;
    /**
     * Last chosen style; its toString() is the string written to preferences.
     */
    private BookListAdapter.DisplayStyle displayType;

    /**
     * The flag and icon always flip, but the host is told and the sheet hides only when a listener
     * is set; otherwise the change stays inside the sheet.
     */
    private void onToggleClick(View view) {
        this.coverVisible = !this.coverVisible;
        
        int toggleIcon = this.coverVisible ? R.drawable.img_book_list_page_shown : R.drawable.img_book_list_page_hidden;
        toggleButton.setImageResource(toggleIcon);
        
        if (this.listener != null) {
            this.listener.onCoverVisibilityChanged(this.coverVisible);
            hideSheet();
        }
    }

    private void onDoneClick(View view) {
        hideSheet();
    }

    /**
     * Each branch bolds and colours its own button and resets the other three, so exactly one
     * button looks active. The else branch takes the cover id and any other id, for example -1
     * when a RadioGroup is cleared, so those also select COVER.
     */
    private void onDisplayTypeChanged(RadioGroup group, int checkId) {
        if (checkId == R.id.radio_button_category) {
            this.displayType = BookListAdapter.DisplayStyle.TITLE;
            this.titleButton.setTypeface(Typeface.DEFAULT_BOLD);
            this.titleButton.setTextColor(context.getResources().getColor(R.color.btn_text_color_active));
            this.tileCoverButton.setTypeface(Typeface.DEFAULT);
            this.tileCoverButton.setTextColor(context.getResources().getColor(R.color.btn_text_color));
            if (this.tileCoverListButton != null) {
                this.tileCoverListButton.setTypeface(Typeface.DEFAULT);
                this.tileCoverListButton.setTextColor(context.getResources().getColor(R.color.btn_text_color));
            }
            this.coverButton.setTypeface(Typeface.DEFAULT);
            this.coverButton.setTextColor(context.getResources().getColor(R.color.btn_text_color));
            if (this.listener != null) {
                this.listener.onDisplayTypeSelected(checkId, this.displayType);
                hideSheet();
            }
        } else if (checkId == R.id.radio_button_author) {
            this.displayType = BookListAdapter.DisplayStyle.TILE_COVER;
            this.tileCoverButton.setTypeface(Typeface.DEFAULT_BOLD);
            this.tileCoverButton.setTextColor(context.getResources().getColor(R.color.btn_text_color_active));
            if (this.tileCoverListButton != null) {
                this.tileCoverListButton.setTypeface(Typeface.DEFAULT);
                this.tileCoverListButton.setTextColor(context.getResources().getColor(R.color.btn_text_color));
            }
            this.titleButton.setTypeface(Typeface.DEFAULT);
            this.titleButton.setTextColor(context.getResources().getColor(R.color.btn_text_color));
            this.coverButton.setTypeface(Typeface.DEFAULT);
            this.coverButton.setTextColor(context.getResources().getColor(R.color.btn_text_color));
            if (this.listener != null) {
                this.listener.onDisplayTypeSelected(checkId, this.displayType);
                hideSheet();
            }
        } else if (checkId == R.id.radio_button_sort) {
            this.displayType = BookListAdapter.DisplayStyle.TILE_COVER_LIST;
            this.tileCoverListButton.setTypeface(Typeface.DEFAULT_BOLD);
            this.tileCoverListButton.setTextColor(context.getResources().getColor(R.color.btn_text_color_active));
            this.titleButton.setTypeface(Typeface.DEFAULT);
            this.titleButton.setTextColor(context.getResources().getColor(R.color.btn_text_color));
            this.tileCoverButton.setTypeface(Typeface.DEFAULT);
            this.tileCoverButton.setTextColor(context.getResources().getColor(R.color.btn_text_color));
            this.coverButton.setTypeface(Typeface.DEFAULT);
            this.coverButton.setTextColor(context.getResources().getColor(R.color.btn_text_color));
            if (this.listener != null) {
                this.listener.onDisplayTypeSelected(checkId, this.displayType);
                hideSheet();
            }
        } else {
            // Any other id selects the cover display
            this.displayType = BookListAdapter.DisplayStyle.COVER;
            this.coverButton.setTypeface(Typeface.DEFAULT_BOLD);
            this.coverButton.setTextColor(context.getResources().getColor(R.color.btn_text_color_active));
            this.titleButton.setTypeface(Typeface.DEFAULT);
            this.titleButton.setTextColor(context.getResources().getColor(R.color.btn_text_color));
            this.tileCoverButton.setTypeface(Typeface.DEFAULT);
            this.tileCoverButton.setTextColor(context.getResources().getColor(R.color.btn_text_color));
            if (this.tileCoverListButton != null) {
                this.tileCoverListButton.setTypeface(Typeface.DEFAULT);
                this.tileCoverListButton.setTextColor(context.getResources().getColor(R.color.btn_text_color));
            }
            if (this.listener != null) {
                this.listener.onDisplayTypeSelected(checkId, this.displayType);
                hideSheet();
            }
        }

        // The enum's toString() is the stored value, and
        // restoreDisplayType compares against it. Renaming a DisplayStyle constant means an old
        // saved value no longer matches anything.
        SharedPreferences prefs = this.context.getSharedPreferences(this.context.getPackageName(), Context.MODE_PRIVATE);
        // The style is saved whether or not a listener is set, so a choice made before setListener
        // is still kept.
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("AdditionBookListActivityDisplayType", this.displayType.toString());
        editor.apply();
    }

    /**
     * The change listener is attached before check() is called. RadioGroup.check notifies only a
     * listener that is already registered, so a restored id reaches it the same way a user's
     * choice would.
     */
    private void restoreDisplayType() {
        RadioGroup displayRadioGroup = (RadioGroup) contentView.findViewById(R.id.dialog_radio_group);
        displayRadioGroup.setOnCheckedChangeListener(new BookListDisplayTypeListener(this));
        
        SharedPreferences sp = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        // When nothing is saved, the default TILE_COVER string checks the author button. A saved
        // value that matches no constant checks nothing and leaves every button in its
        // layout-default style.
        String displayTypeStr = sp.getString("AdditionBookListActivityDisplayType", BookListAdapter.DisplayStyle.TILE_COVER.toString());
        
        if (BookListAdapter.DisplayStyle.TITLE.toString().equals(displayTypeStr)) {
            displayRadioGroup.check(R.id.radio_button_category);
        } else if (BookListAdapter.DisplayStyle.TILE_COVER.toString().equals(displayTypeStr)) {
            displayRadioGroup.check(R.id.radio_button_author);
        } else if (BookListAdapter.DisplayStyle.TILE_COVER_LIST.toString().equals(displayTypeStr)) {
            displayRadioGroup.check(R.id.radio_button_sort);
        } else if (BookListAdapter.DisplayStyle.COVER.toString().equals(displayTypeStr)) {
            displayRadioGroup.check(R.id.radio_button_locally_purchased);
        }

        // The icon starts out matching coverVisible, so the first toggle click flips both the icon
        // and the flag together.
        int toggleIcon = coverVisible ? R.drawable.img_book_list_page_shown : R.drawable.img_book_list_page_hidden;
        toggleButton.setImageResource(toggleIcon);
        toggleButton.setOnClickListener(new BookListToggleClickListener(this));
    }

    /**
     * Limits the row to a fraction of the screen width: a 1080 px wide screen gives (int)(1080 *
     * 0.618) = 667 px, truncated toward zero. Height and margins are the same as in
     * applyFullWidthLayout; only the width differs.
     */
    private void applyNarrowLayout() {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
            (int) (LayoutUtils.getScreenWidth(context) * 0.618),
                LayoutUtils.dpToPx(context, 44.0f)
        );
        params.setMargins(
                LayoutUtils.dpToPx(context, 8.0f),
                LayoutUtils.dpToPx(context, 16.0f),
                LayoutUtils.dpToPx(context, 8.0f),
                LayoutUtils.dpToPx(context, 36.0f)
        );
        buttonsContainer.setLayoutParams(params);
    }

    /**
     * Stretches the row to the parent's width, with the same 44 dp height and 8/16/8/36 dp margins
     * as the narrow layout.
     */
    private void applyFullWidthLayout() {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                LayoutUtils.dpToPx(context, 44.0f)
        );
        params.setMargins(
                LayoutUtils.dpToPx(context, 8.0f),
                LayoutUtils.dpToPx(context, 16.0f),
                LayoutUtils.dpToPx(context, 8.0f),
                LayoutUtils.dpToPx(context, 36.0f)
        );
        buttonsContainer.setLayoutParams(params);
    }

    @Override
    void onBindView(Context context, View view) {
        // The done button gets a listener object that holds this sheet; onDoneClick only hides the
        // sheet.
        View doneButton = contentView.findViewById(R.id.dialog_done_button);
        doneButton.setOnClickListener(new BookListDoneClickListener(this));
    }

    /**
     * Until this is called, display choices are still styled and saved, but nothing is reported
     * and the sheet does not close by itself.
     */
    public void setListener(DisplaySheetListener listener) {
        this.listener = listener;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Any orientation other than portrait or landscape leaves the current row width as it is.
        super.onConfigurationChanged(newConfig);
        
        // 竖屏时占满宽度
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            applyFullWidthLayout();
        }
        
        // 横屏时占屏幕宽度的61.8%
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            applyNarrowLayout();
        }
    }

    /**
     * These static methods let objects outside the class reach the private handlers, such as the
     * listener objects this sheet builds around itself.
     */
    public static void handleToggleClick(BookListDisplaySheet sheet, View view) {
        sheet.onToggleClick(view);
    }

    public static void handleDoneClick(BookListDisplaySheet sheet, View view) {
        sheet.onDoneClick(view);
    }

    public static void handleDisplayTypeCheck(BookListDisplaySheet sheet, RadioGroup group, int checkId) {
        sheet.onDisplayTypeChanged(group, checkId);
    }
}
