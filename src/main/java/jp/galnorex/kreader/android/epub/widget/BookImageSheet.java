/*
 * Shows a bottom sheet listing book images, with a headline giving the image count, cancel and
 * confirm buttons, and a switch backed by a stored preference. The base constructor inflates the
 * layout and runs onBindView to wire the buttons. After that, this constructor stores the context
 * and images, reads the preference and fills the views in setupViews. The listener objects from
 * the app.dialog package receive this sheet, and the public static bridge methods give outside
 * code access to the private handlers. Confirming notifies the registered ConfirmListener, and
 * cancelling hides the sheet.
 */
package jp.galnorex.kreader.android.epub.widget;

import app.dialog.SwitchCheckListener;
import app.dialog.BookImageConfirmClickListener;
import app.dialog.BookImageCloseClickListener;
import jp.galnorex.kreader.android.epub.R;

import android.content.Context;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import java.util.List;

import jp.galnorex.kreader.android.epub.support.AppPreferences;

public class BookImageSheet extends BaseBottomSheetDialog {
    private final Context context4;
    /**
     * Optional; confirm clicks do nothing while it is null.
     */
    private ConfirmListener sheetListener;

    private final List images;
    /**
     * Tracks both the persisted preference and the switch's checked state.
     */
    private boolean switchOn;

    public BookImageSheet(Context context, FragmentManager fragmentManager, List images) {
        super(context, fragmentManager, 2131492896, true);
        this.context4 = context;
        this.images = images;
        // Read after super() has already bound the buttons, so setupViews below is what applies it
        // to the switch.
        switchOn = AppPreferences.isBookListAddDialogType(context);
        this.setupViews();
    }

    /**
     * Sets the switch to the new state, keeps the field in step and writes the value to
     * preferences, so the next sheet starts with it.
     */
    private void onSwitchChanged(Switch view, CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            view.setChecked(true);
            switchOn = true;
            AppPreferences.setBookListAddDialogType(context4, true);
            return;
        }

        view.setChecked(false);
        switchOn = false;
        AppPreferences.setBookListAddDialogType(context4, false);
    }

    private void dismissSheet(View view) {
        // Goes through hideSheet, so the click has no effect until onStart has set up the sheet
        // behavior.
        hideSheet();
    }

    private void onConfirmClick(View view) {
        if (sheetListener != null) {
            this.sheetListener.onConfirm();
        }
    }

    private void setupViews() {
        TextView countView = (TextView) contentView.findViewById(R.id.number_of_add_book);
        // Exactly one image selects the first format string and any other count selects the
        // second; both are formatted with the count.
        if (images.size() == 1) {
            countView.setText(String.format(context4.getResources().getString(2131755021), images.size()));
        } else {
            countView.setText(String.format(this.context4.getResources().getString(2131755022), images.size()));
        }

        BookImageListScrollView scrollView = this.contentView.findViewById(R.id.bookImageListView);
        scrollView.setBookImageUrl(images);
        Switch addDialogTypeSwitch = this.contentView.findViewById(R.id.switch_add_dialog_type);
        if (switchOn) {
            addDialogTypeSwitch.setChecked(true);
        } else {
            addDialogTypeSwitch.setChecked(false);
        }

        addDialogTypeSwitch.setOnCheckedChangeListener(new SwitchCheckListener(this, addDialogTypeSwitch));
    }

    @Override
    void onBindView(Context context, View contentView) {
        contentView.findViewById(R.id.dialog_cancel_button).setOnClickListener(new BookImageCloseClickListener(this));
        TextView confirmButton = contentView.findViewById(R.id.dialog_confirm_button);
        confirmButton.setOnClickListener(new BookImageConfirmClickListener(this));
    }

    public void setConfirmListener(ConfirmListener sheetListener) {
        this.sheetListener = sheetListener;
    }

    public interface ConfirmListener {
        void onConfirm();
    }

    /**
     * Public static entry points that forward to the private handlers, so code outside this class
     * can trigger them for a given sheet.
     */
    public static void bridgeClose(BookImageSheet sheet, View view) {
        sheet.dismissSheet(view);
    }

    public static void bridgeConfirm(BookImageSheet sheet, View view) {
        sheet.onConfirmClick(view);
    }

    public static void bridgeSwitch(BookImageSheet sheet, Switch view, CompoundButton buttonView, boolean isChecked) {
        sheet.onSwitchChanged(view, buttonView, isChecked);
    }
}
