/*
 * Connects a two-input dialog's confirm action to the safe-search settings screen. The listener
 * holds the activity and the dialog that owns it, and onConfirm passes both, with the two entered
 * strings, to the static validateAndSaveStatic.
 */
package app.dialog;

import jp.galnorex.kreader.android.epub.widget.SafeSearchSettingActivity;
import jp.galnorex.kreader.android.epub.widget.TwoInputDialog;

/**
 * 二入力ダイアログの入力値を{@link SafeSearchSettingActivity#validateAndSaveStatic}へ転送する。
 */
public final class SafeSearchListener implements TwoInputDialog.InputCallback {

    public final SafeSearchSettingActivity activity;
    public final TwoInputDialog owner;

    public SafeSearchListener(SafeSearchSettingActivity activity, TwoInputDialog owner) {
        this.activity = activity;
        this.owner = owner;
    }

    @Override
    public final void onConfirm(String value1, String value2) {
        SafeSearchSettingActivity.validateAndSaveStatic(activity, owner, value1, value2);
    }
}
