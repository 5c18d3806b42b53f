/*
 * Stateless click listener that passes only the clicked view to
 * SafeSearchSettingActivity.ignoreViewClickStatic; because it holds no activity, one instance can
 * serve any number of views.
 */
package app.dialog;

import android.view.View;

import jp.galnorex.kreader.android.epub.widget.SafeSearchSettingActivity;

/**
 * セーフサーチ設定のクリックを SafeSearchSettingActivity に渡す（Activity 参照なし）
 *
 * @see jp.galnorex.kreader.android.epub.widget.SafeSearchSettingActivity#ignoreViewClickStaticBridge
 */
public final class SafeSearchViewClick implements View.OnClickListener {

    @Override
    public final void onClick(View view) {
        SafeSearchSettingActivity.ignoreViewClickStatic(view);
    }
}
