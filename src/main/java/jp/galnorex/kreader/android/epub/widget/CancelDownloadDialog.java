package jp.galnorex.kreader.android.epub.widget;

import android.app.Activity;
import android.app.AlertDialog;

import jp.galnorex.kreader.android.epub.R;

/**
 * Asks, for a book whose download is running, whether to cancel the download or let it go on.
 */
public final class CancelDownloadDialog {

    public interface Listener {
        void onCancel();

        void onContinue();
    }

    private CancelDownloadDialog() {
    }

    public static void show(Activity activity, final Listener listener) {
        new AlertDialog.Builder(activity)
                .setMessage(R.string.cancel_download_message)
                .setPositiveButton(R.string.cancel_download_cancel, (dialog, which) -> listener.onCancel())
                .setNegativeButton(R.string.cancel_download_continue, (dialog, which) -> listener.onContinue())
                .show();
    }
}
