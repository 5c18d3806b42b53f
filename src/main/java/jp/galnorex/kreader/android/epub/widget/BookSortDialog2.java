/*
 * Shows a bottom sheet of radio buttons for choosing a BookshelfSortOrder, with reset and cancel
 * links. The constructor inflates dialog_sort2 and then runs initViews. initViews wires the radio
 * group and the reset link and checks the button for the current order, leaving all buttons
 * unchecked when that order is null. It also shows the hand option with the date appended, or
 * hides it behind the no-book layout when the date is null. A newly checked button is converted
 * back to an order, sent to the SortOrderListener, and the sheet is hidden. Listeners are attached
 * through setters after construction.
 */
package jp.galnorex.kreader.android.epub.widget;

import jp.galnorex.kreader.android.epub.R;

import android.content.Context;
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

import app.bookshelf.ui.BookshelfSortOrder;
import util001.framework.init.AppStrings;

public class BookSortDialog2 extends BaseBottomSheetDialog {
    private Date date;
    private BookshelfSortOrder sortOrder;
    private BookSortDialog2.SortOrderListener sortListener;
    private BookSortDialog2.ResetListener resetListener;
    /**
     * Set from a null date; it decides whether the hand option and its lines are shown, so
     * formatLabel never receives a null date.
     */
    private boolean noDate;

    public BookSortDialog2(Context context, FragmentManager fragmentManager, Date date, BookshelfSortOrder sortOrder) {
        super(context, fragmentManager, R.layout.dialog_sort2, true);
        this.date = date;
        this.noDate = date == null;
        this.sortOrder = sortOrder;
        this.initViews();
    }

    /**
     * Appends AppStrings.SEPARATOR and the date to the title. It then recolours and resizes the
     * text from the title's first newline to the end, so for "Hand\nsort" both spans cover index 4
     * onward.
     */
    private SpannableString formatLabel(String title, Date date) {
        int colorResId = this.context.getResources().getColor(R.color.shelf_sort_timestamp);
        float textSize = this.context.getResources().getDimension(R.dimen.shelf_sort_timestamp_size);

        int breakPos = title.indexOf('\n');

        Calendar calendar = Calendar.getInstance();
        DateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.US);
        // Formats in the device's current default zone with a Locale.US pattern, so the output
        // does not depend on the display language.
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
     * LAST_ADD_BOOK_AT selects radio_sort_create_at and CREATE_AT selects radio_sort_read_at, as
     * the ids stand. NAME and any other order select radio_sort_name.
     */
    private int sortOrderToId(BookshelfSortOrder sortOrder) {
        switch (sortOrder) {
            case LAST_ADD_BOOK_AT:
                return R.id.radio_sort_create_at;
            case CREATE_AT:
                return R.id.radio_sort_read_at;
            case HAND:
                return R.id.radio_sort_hand;
            default:
                return R.id.radio_sort_name;
        }
    }

    /**
     * Reverses sortOrderToId for the three listed ids. Every other id, including radio_sort_name
     * and -1 when the check is cleared, gives NAME.
     */
    private BookshelfSortOrder idToSortOrder(int menuId) {
        if (menuId == R.id.radio_sort_hand) {
            return BookshelfSortOrder.HAND;
        }
        if (menuId == R.id.radio_sort_read_at) {
            return BookshelfSortOrder.CREATE_AT;
        }
        if (menuId == R.id.radio_sort_create_at) {
            return BookshelfSortOrder.LAST_ADD_BOOK_AT;
        }
        return BookshelfSortOrder.NAME;
    }

    private void initViews() {
        RadioGroup sortRadioGroup = this.contentView.findViewById(R.id.radio_group_sort);
        TextView resetButton = (TextView) this.contentView.findViewById(R.id.text_underline_reset);

        sortRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Nothing is reported and the sheet stays open until a listener has been set.
                if (BookSortDialog2.this.sortListener != null) {
                    BookSortDialog2.this.sortListener.onSortSelected(idToSortOrder(checkedId));
                    BookSortDialog2.this.hideSheet();
                }

            }
        });

        resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (BookSortDialog2.this.resetListener != null) {
                    BookSortDialog2.this.resetListener.onReset();
                }

            }
        });

        View topLine = this.contentView.findViewById(R.id.top_line_radio_on);
        TextView textOn = (TextView) this.contentView.findViewById(R.id.text_radio_on);
        View underLine = this.contentView.findViewById(R.id.under_line_radio_on);

        LinearLayout onLayoutNoBook = this.contentView.findViewById(R.id.layout_radio_on_no_book);

        // A null order leaves every button unchecked. Because the listener is still unset here,
        // this initial check does not trigger a callback.
        if (this.sortOrder != null) {
            sortRadioGroup.check(sortOrderToId(this.sortOrder));
        }

        RadioButton onButton = this.contentView.findViewById(R.id.radio_sort_hand);

        if (!this.noDate) {
            onButton.setVisibility(View.VISIBLE);
            topLine.setVisibility(View.VISIBLE);
            textOn.setVisibility(View.VISIBLE);
            underLine.setVisibility(View.VISIBLE);

            onLayoutNoBook.setVisibility(View.GONE);
            // The label is rebuilt from the button's layout text, so its first newline sets where
            // the timestamp styling begins.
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
    void onBindView(Context context, View view) {
        // Cancelling only hides the sheet; neither listener is called.
        view.findViewById(R.id.cancel_link_text_view).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BookSortDialog2.this.hideSheet();
            }
        });
    }

    public void setResetListener(BookSortDialog2.ResetListener resetListener) {
        this.resetListener = resetListener;
    }

    public void setSortListener(BookSortDialog2.SortOrderListener sortListener) {
        this.sortListener = sortListener;
    }

    public interface ResetListener {
        void onReset();
    }

    /**
     * Called once per newly checked button, with the order mapped by idToSortOrder.
     */
    public interface SortOrderListener {
        void onSortSelected(BookshelfSortOrder sortOrder);
    }
}
