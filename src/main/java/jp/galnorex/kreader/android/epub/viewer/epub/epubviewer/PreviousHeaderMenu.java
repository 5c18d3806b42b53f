/*
 * Builds the reader's header bar from layout_previous_header: a back button that finishes the host
 * activity, and a page label that opens a number-entry dialog for jumping to a page. Construction
 * inflates the layout, wires both click handlers, then hides or disables the operation buttons.
 * Page counts and navigation all come from the host activity, reached through getActivity.
 */
package jp.galnorex.kreader.android.epub.viewer.epub.epubviewer;

import jp.galnorex.kreader.android.epub.R;
import android.app.AlertDialog;
import android.content.Context;
import android.text.InputType;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import jp.galnorex.kreader.android.epub.support.EpubTextUtils;

public class PreviousHeaderMenu extends LinearLayout {
    public PreviousHeaderMenu(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        initViews();
    }

    /**
     * Inflation must come first, because the two later steps look up children that exist only once
     * the layout is attached to this view.
     */
    private void initViews() {
        inflate(getContext(), R.layout.layout_previous_header, this);
        bindClickListeners();
        applyInitialVisibility();
    }

    private void bindClickListeners() {
        findViewById(R.id.reader_back_btn).setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                getActivity().finish();
            }
        });
        findViewById(R.id.seek_text).setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                showJumpDialog();
            }
        });
    }

    /**
     * The menu-button text and background are removed from the layout. Four operation buttons stay
     * in place but are disabled.
     */
    private void applyInitialVisibility() {
        findViewById(R.id.header_btn_left_divider).setVisibility(View.GONE);
        findViewById(R.id.seek_text).setVisibility(View.VISIBLE);
        findViewById(R.id.reader_operation_menu_btn_text).setVisibility(View.GONE);
        findViewById(R.id.reader_operation_menu_btn_background).setVisibility(View.GONE);
        findViewById(R.id.reader_operation_menu_btn_image_disable).setEnabled(false);
        findViewById(R.id.reader_operation_menu_btn_bgcolor).setEnabled(false);
        findViewById(R.id.reader_operation_menu_btn_online).setEnabled(false);
        findViewById(R.id.reader_operation_menu_btn_image).setEnabled(false);
    }

    /**
     * The hint shows the range from 1 to the host's total page count. The jump button parses the
     * text and calls jumpToPage, while cancel or a touch outside only dismisses the dialog.
     */
    private void showJumpDialog() {
        final EditText editText = new EditText(getActivity());
        editText.setSingleLine();
        // The number class gives a digits-only keyboard.
        editText.setInputType(InputType.TYPE_CLASS_NUMBER);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(getActivity().getString(R.string.str_reader_menu_set_pagenum));
        builder.setView(editText);
        builder.setPositiveButton(getActivity().getString(R.string.str_reader_menu_pagejump), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i) {
                String pageNumberText = editText.getText().toString();
                // Empty input does nothing. Digits beyond int range, such as 3000000000, make
                // parseInt throw, and the jump is silently skipped.
                try {
                    if (!EpubTextUtils.isNullOrEmpty(pageNumberText)) {
                        getActivity().jumpToPage(Integer.parseInt(pageNumberText));
                    }
                } catch (NumberFormatException ignored) {
                }
            }
        });
        builder.setNegativeButton(getActivity().getString(R.string.android_base_cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i) {
            }
        });
        final AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);
        editText.setHint(getActivity().getString(R.string.str_reader_menu_set_hint, new Object[]{String.valueOf(1), String.valueOf(getActivity().getTotalPage())}));
        // Asks the dialog window to keep the soft keyboard shown once the number field takes
        // focus.
        editText.setOnFocusChangeListener(new OnFocusChangeListener() {
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                }
            }
        });
        dialog.show();
    }


    /**
     * The cast is unchecked, so a view created with any other context type throws
     * ClassCastException on the first click or page-label update.
     */
    private PreviousFlipperActivity getActivity() {
        return (PreviousFlipperActivity) getContext();
    }

    /**
     * Formats str_page_nums with the current and total page as strings, for example "12" and
     * "240". The label changes only when this method is called.
     */
    public void updatePageText() {
        ((TextView) findViewById(R.id.seek_text_label)).setText(getActivity().getString(R.string.str_page_nums, new Object[]{String.valueOf(getActivity().getCurrentPage()), String.valueOf(getActivity().getTotalPage())}));
    }

    /**
     * Switches only the online button between GONE and VISIBLE. Its disabled state from
     * construction stays as it was.
     */
    public void setSNSCooperationVisible(boolean visible) {
        if (!visible) {
            findViewById(R.id.reader_operation_menu_btn_online).setVisibility(View.GONE);
            return;
        }
        findViewById(R.id.reader_operation_menu_btn_online).setVisibility(View.VISIBLE);
    }
}
