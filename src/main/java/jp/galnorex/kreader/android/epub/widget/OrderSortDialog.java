/*
 * Bottom-sheet dialog that offers two sort orders as radio buttons: by file name or by last-opened
 * time. The constructor checks the button for the current order. A later change in the radio group
 * maps the checked id back to a SortOrder, reports it to the OrderListener if one is set, and
 * hides the sheet. The close button only hides the sheet.
 */
package jp.galnorex.kreader.android.epub.widget;

import jp.galnorex.kreader.android.epub.R;

import android.content.Context;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.fragment.app.FragmentManager;

import app.dialog.SettingsCheckedListener;
import app.dialog.SettingsClickListener;

import jp.galnorex.kreader.android.epub.books.BookSortManager;

public class OrderSortDialog extends BaseBottomSheetDialog {

    public interface OrderListener {
        void onOrderSelected( BookSortManager.SortOrder orderBy );
    }

    private OrderListener listener;

    /**
     * Field initializers run after the superclass constructor returns, so contentView must already
     * be set by then.
     */
    private final RadioButton fileNameRadio = contentView.findViewById(R.id.order_filename_radio);
    private final RadioButton openedAtRadio = contentView.findViewById(R.id.order_open_radio);

    public OrderSortDialog(Context context, FragmentManager fm, BookSortManager.SortOrder orderBy) {

        super(context, fm, R.layout.dialog_order_sort, true);

        // A null order checks the file-name button; any other value that matches neither order
        // leaves both buttons unchecked.
        updateChecked(orderBy);
    }

    public static void dispatchOrderChanged(OrderSortDialog dialog, RadioGroup radioGroup, int checkedId) {
        dialog.onOrderChanged(radioGroup, checkedId);
    }

    public static void dispatchCloseClicked(OrderSortDialog dialog, View view) {
        dialog.onCloseClicked(view);
    }

    private void updateChecked(BookSortManager.SortOrder orderBy) {

        if (orderBy == BookSortManager.SortOrder.ORDER_BY_FILE_NAME) {
            fileNameRadio.setChecked(true);
        } else if (orderBy == null) {
            fileNameRadio.setChecked(true);
        } else if (orderBy == BookSortManager.SortOrder.ORDER_BY_OPENED_AT) {
            openedAtRadio.setChecked(true);
        }
    }

    private void onCloseClicked(View view) {
        hideSheet();
    }

    @Override
    void onBindView( Context context, View sheet) {

        sheet.findViewById(R.id.order_close).setOnClickListener(new SettingsClickListener(this));

        // The group is looked up in contentView, while the close button is looked up in sheet.
        RadioGroup group = contentView.findViewById(R.id.dialog_order_group);
        group.setOnCheckedChangeListener(new SettingsCheckedListener(this));
    }

    private void onOrderChanged( RadioGroup radioGroup, int checkedId ) {

        // Without a listener the choice is dropped, but the sheet still closes.
        if (listener == null) {
            hideSheet();
            return;
        }

        // For example, checking order_open_radio sends ORDER_BY_OPENED_AT and then hides the
        // sheet.
        listener.onOrderSelected(toSortOrder(checkedId));
        hideSheet();
    }

    private BookSortManager.SortOrder toSortOrder( int id ) {

        if (id == R.id.order_open_radio) {
            return BookSortManager.SortOrder.ORDER_BY_OPENED_AT;
        }

        // Any other id, including -1 for a cleared group, falls back to file-name order.
        return BookSortManager.SortOrder.ORDER_BY_FILE_NAME;
    }

    public void setListener(OrderListener listener) {
        this.listener = listener;
    }

    public static void handleCloseClicked(OrderSortDialog dialog, View view) {
        dialog.onCloseClicked(view);
    }

    public static void handleOrderChanged(OrderSortDialog dialog, RadioGroup radioGroup, int checkedId) {
        dialog.onOrderChanged(radioGroup, checkedId);
    }
}
