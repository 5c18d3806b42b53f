/*
 * Click listener that hands the stored activity and the clicked view to
 * SafeSearchSettingActivity.closeActivityStatic. It adds no logic of its own, and it holds the
 * activity reference for as long as the listener remains attached to a view.
 */
package app.dialog;

import android.view.View;

import jp.galnorex.kreader.android.epub.widget.SafeSearchSettingActivity;

/**
 * セーフサーチ設定のクリックを SafeSearchSettingActivity に渡す
 *
 * @see jp.galnorex.kreader.android.epub.widget.SafeSearchSettingActivity#closeActivityStatic
 */
public final class SafeSearchCloseClick implements View.OnClickListener {

    public final SafeSearchSettingActivity activity;

    public SafeSearchCloseClick(SafeSearchSettingActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        SafeSearchSettingActivity.closeActivityStatic(activity, view);
    }
}
