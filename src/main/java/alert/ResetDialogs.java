package alert;

import android.app.AlertDialog;
import android.content.Context;

import jp.galnorex.kreader.android.epub.R;

/**
 * The messages shown when sending the follow settings to the store fails: a request the server
 * refused (HTTP 400), or any other failure.
 */
public abstract class ResetDialogs {

    public static void showBadRequestDialog(Context context) {
        show(context, R.string.follow_author_bad_request);
    }

    public static void showErrorDialog(Context context) {
        show(context, R.string.follow_author_error);
    }

    private static void show(Context context, int messageId) {
        new AlertDialog.Builder(context)
                .setMessage(messageId)
                .setPositiveButton(R.string.alert_dialog_ok, null)
                .show();
    }
}
