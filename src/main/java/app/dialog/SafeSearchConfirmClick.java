/*
 * Click listener that forwards each click, together with the clicked view, to
 * SafeSearchSettingActivity.onConfirmClickStatic for the activity given at construction. It keeps
 * no other state, and the activity stays referenced for as long as the listener is attached.
 */
package app.dialog;

import android.view.View;

import jp.galnorex.kreader.android.epub.widget.SafeSearchSettingActivity;

/**
 * セーフサーチ設定のクリックを SafeSearchSettingActivity に渡す
 *
 * @see jp.galnorex.kreader.android.epub.widget.SafeSearchSettingActivity#onConfirmClickStatic
 */
public final class SafeSearchConfirmClick implements View.OnClickListener {

    public final SafeSearchSettingActivity activity;

    public SafeSearchConfirmClick(SafeSearchSettingActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        SafeSearchSettingActivity.onConfirmClickStatic(activity, view);
    }
}
