/*
 * Click listener that passes both the stored BookFilterDialog and the clicked view to its static
 * launchPicker method. This lets a plain View.OnClickListener trigger the dialog's picker without
 * any other logic.
 */
package app.dialog;

import android.view.View;

import jp.galnorex.kreader.android.epub.widget.BookFilterDialog;

/**
 * フィルタリングウィジェット open picker click 受け口
 *
 * @see jp.galnorex.kreader.android.epub.widget.BookFilterDialog#onOpenPickerClicked
 */
public final class FilterWidgetClick implements View.OnClickListener {

    public final BookFilterDialog widget;

    public FilterWidgetClick(BookFilterDialog widget) {
        this.widget = widget;
    }

    @Override
    public final void onClick(View view) {
        BookFilterDialog.launchPicker(widget, view);
    }
}
