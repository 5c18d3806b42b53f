/*
 * Shows a bottom sheet of radio buttons for choosing a BookSortMode, with a reset link and a
 * cancel link. The constructor inflates dialog_filter_refine, then initViews wires the radio group
 * and the reset link, checks the button for the current mode, and either shows the hand option
 * labelled with the given date or, when the date is null, hides that option and shows the no-book
 * layout instead. A newly checked button is mapped back to a mode, passed to the FilterListener
 * and the sheet is hidden. Dismissing the sheet calls the listener's close. Both listeners are set
 * through setters after construction, so either may be null.
 */
package jp.galnorex.kreader.android.epub.widget;

import jp.galnorex.kreader.android.epub.R;

import android.content.Context;
import android.content.DialogInterface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import app.bookshelf.ui.BookSortMode;
import util001.framework.init.AppStrings;

public class BookFilterDialog3 extends BaseBottomSheetDialog {
    private Date date;
    private BookSortMode filter;
    private BookFilterDialog3.FilterListener filterListener;
    private BookFilterDialog3.ResetListener resetListener;
    /**
     * True when the constructor got a null date; it picks which of the two hand-option layouts
     * initViews shows, and formatLabel is only called when it is false.
     */
    private boolean noDate;

    public BookFilterDialog3(Context context, FragmentManager fragmentManager, Date date, BookSortMode filter) {
        super(context, fragmentManager, R.layout.dialog_filter_refine, true);
        this.noDate = date == null;
        this.date = date;
        this.filter = filter;
        // Must run after the fields are assigned, because it reads filter, noDate and date.
        this.initViews();
    }

    /**
     * Builds the hand option's label: the button's own text, then AppStrings.SEPARATOR, then the
     * date, with everything from the title's first newline onward drawn in the timestamp colour
     * and size.
     */
    private SpannableString formatLabel(String title, Date date) {
        int colorResId = this.context.getResources().getColor(R.color.shelf_sort_timestamp);
        float textSize = this.context.getResources().getDimension(R.dimen.shelf_sort_timestamp_size);

        // The styled span starts at this newline, so the first line keeps the normal look. For a
        // title such as "Hand\nsort", breakPos is 4 and both spans run from 4 to the end of the
        // combined string.
        int breakPos = title.indexOf('\n');

        Calendar calendar = Calendar.getInstance();
        DateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.US);

        // Uses the device's current default time zone with a fixed Locale.US pattern, so the
        // digits and separators don't change with the user's language.
        sdf.setTimeZone(TimeZone.getTimeZone(calendar.getTimeZone().getID()));
        String _date = sdf.format(date);

        String _title = title + AppStrings.SEPARATOR + _date;
        int titleLength = _title.length();

        SpannableString s1 = new SpannableString(_title);
        s1.setSpan(new ForegroundColorSpan(colorResId), breakPos, titleLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        s1.setSpan(new AbsoluteSizeSpan((int) textSize), breakPos, titleLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        return s1;
    }

    /**
     * Maps each mode to its radio button; ADD and any mode not listed fall to the default and
     * select radio_filter_add.
     */
    private int filterToMenuId(BookSortMode filter) {
        switch (filter) {
            case TITLE:
                return R.id.radio_filter_title;
            case RATING:
                return R.id.radio_filter_rating;
            case PURCHASE:
                return R.id.radio_filter_bought;
            case SERIES:
                return R.id.radio_filter_series;
            case HAND:
                return R.id.radio_sort_hand;
            default:
                return R.id.radio_filter_add;
        }
    }

    /**
     * Inverse of filterToMenuId. Any id not listed, including radio_filter_add and the -1 that
     * RadioGroup reports when the check is cleared, becomes ADD.
     */
    private BookSortMode menuIdToFilter(int menuId) {
        switch (menuId) {
            case R.id.radio_filter_bought:
                return BookSortMode.PURCHASE;
            case R.id.radio_filter_rating:
                return BookSortMode.RATING;
            case R.id.radio_filter_title:
                return BookSortMode.TITLE;
            case R.id.radio_sort_hand:
                return BookSortMode.HAND;
            case R.id.radio_filter_series:
                return BookSortMode.SERIES;
            default:
                return BookSortMode.ADD;
        }
    }

    private void initViews() {
        RadioGroup refineRadioGroup = this.contentView.findViewById(R.id.radio_group_sort);
        TextView resetButton = (TextView) this.contentView.findViewById(R.id.text_underline_reset);

        refineRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int i) {
                // With no listener set, a tap only moves the check and the sheet stays open.
                if (BookFilterDialog3.this.filterListener != null) {
                    BookFilterDialog3.this.filterListener.onFilterSelected(BookFilterDialog3.this.menuIdToFilter(i));
                    BookFilterDialog3.this.hideSheet();
                }

            }
        });

        resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (BookFilterDialog3.this.resetListener != null) {
                    BookFilterDialog3.this.resetListener.onReset();
                }

            }
        });

        View topLine = this.contentView.findViewById(R.id.top_line_radio_on);
        TextView textOn = (TextView) this.contentView.findViewById(R.id.text_radio_on);
        View underLine = this.contentView.findViewById(R.id.under_line_radio_on);

        LinearLayout onLayoutNoBook = this.contentView.findViewById(R.id.layout_radio_on_no_book);

        // The listener fields are still null during construction, so this initial check reports
        // nothing and does not hide the sheet.
        refineRadioGroup.check(filterToMenuId(filter));

        RadioButton onButton = this.contentView.findViewById(R.id.radio_sort_hand);

        if (!this.noDate) {
            onButton.setVisibility(View.VISIBLE);
            topLine.setVisibility(View.VISIBLE);
            textOn.setVisibility(View.VISIBLE);
            underLine.setVisibility(View.VISIBLE);

            onLayoutNoBook.setVisibility(View.GONE);

            // Appends the formatted date to the button's current layout text, which must contain a
            // newline for the span start to be valid.
            onButton.setText(formatLabel(onButton.getText().toString(), this.date));
        } else {
            onButton.setVisibility(View.GONE);

            topLine.setVisibility(View.GONE);
            textOn.setVisibility(View.GONE);
            underLine.setVisibility(View.GONE);

            onLayoutNoBook.setVisibility(View.VISIBLE);
        }
    }

    @Override
    void onBindView(Context context, View sheetView) {
        sheetView.findViewById(R.id.cancel_link_text_view).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                BookFilterDialog3.this.hideSheet();
            }
        });
    }

    public void setResetListener(BookFilterDialog3.ResetListener resetListener) {
        this.resetListener = resetListener;
    }

    public void setFilterListener(BookFilterDialog3.FilterListener filterListener) {
        this.filterListener = filterListener;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // The close callback fires on every dismissal, whether or not a mode was picked.
        super.onDismiss(dialog);
        if (this.filterListener != null) {
            this.filterListener.close();
        }

    }

    /**
     * onFilterSelected receives the mode for each newly checked button; close is called when the
     * sheet is dismissed.
     */
    public interface FilterListener {
        void onFilterSelected(BookSortMode filter);

        void close();
    }

    public interface ResetListener {
        void onReset();
    }
}
