package dialogs;

import android.app.AlertDialog;
import android.content.Context;

import jp.galnorex.kreader.android.R;

/**
 * The dialogs shown when the store refuses to change a book's check (DeviceResetTask).
 */
public final class ResetDialogs {

    private ResetDialogs() {
    }

    /** The store answered E04001: the check can't be changed. */
    public static void showCannotResetDevices(Context context) {
        show(context, R.string.dialog_message_cannotreset_devices);
    }

    /** Any other failure. */
    public static void showResetFailed(Context context) {
        show(context, R.string.common_failure);
    }

    private static void show(Context context, int message) {
        new AlertDialog.Builder(context)
                .setMessage(message)
                .setPositiveButton(R.string.dialog_positive_button_text, null)
                .setCancelable(true)
                .show();
    }
}
