/*
 * Handles the result of the sync task on the finish-reading screen. On success it shows an
 * InputDialog whose message and positive button depend on whether a given companion package is
 * installed. If it is, the button opens the URL passed as message; if not, it opens the market
 * details page for that package. On failure it shows one of two toasts, chosen by network state.
 * The static forward methods let outside code call the private handlers.
 */
package jp.galnorex.kreader.android.epub.viewer.epub.finishreading;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Toast;

import app.sync.BookMeterSyncTask;
import jp.galnorex.kreader.android.epub.support.NetworkUtils;
import jp.galnorex.kreader.android.epub.support.ShareHelper;
import jp.galnorex.kreader.android.epub.widget.InputDialog;

class ShareListener implements BookMeterSyncTask.ResultCallback {
    final FinishReadingActivity activity;
    final Context context;

    ShareListener(FinishReadingActivity activity, Context context) {
        this.activity = activity;
        this.context = context;
    }

    @Override
    public void onSuccess(String message) {
        InputDialog.Builder dialogBuilder = new InputDialog.Builder(this.context);
        dialogBuilder.setTitleVisible(false);
        dialogBuilder.setNegativeVisible(true);
        dialogBuilder.setNegativeButton(2131755423, view -> noOpClick(view));

        // The install check and the dialog use context, but both intents are started from
        // activity.
        boolean isBookMeterInstalled = ShareHelper.isPackageInstalled(this.context, "com.bookmeter.android");
        if (isBookMeterInstalled) {
            dialogBuilder.setMessage(2131755400);
            // The URL is captured from message and opened only when the button is clicked, not
            // when the dialog appears.
            dialogBuilder.setPositiveButton(2131755399, view -> openUrl(message, view));
        } else {
            dialogBuilder.setMessage(2131755397);
            dialogBuilder.setPositiveButton(2131755396, view -> openMarketPage(view));
        }

        dialogBuilder.create().show();
    }

    @Override
    public void onFailure() {
        // Network state is read from the application context at the moment of failure, so a lost
        // connection gets a different toast from other failures.
        boolean isConnected = NetworkUtils.isNetworkAvailable(this.activity.getApplicationContext());
        if (isConnected) {
            Toast.makeText(this.context, 2131755395, Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(this.context, 2131755648, Toast.LENGTH_SHORT).show();
        }
    }

    private void openMarketPage(View v) {
        Intent intent = new Intent("android.intent.action.VIEW", Uri.parse("market://details?id=com.bookmeter.android"));
        this.activity.startActivity(intent);
    }

    private static void noOpClick(View v) {
    }

    private void openUrl(String url, View v) {
        Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(url));
        this.activity.startActivity(intent);
    }

    static void forwardMarketClick(ShareListener listener, View v) {
        listener.openMarketPage(v);
    }

    static void forwardOpenUrl(ShareListener listener, String url, View v) {
        listener.openUrl(url, v);
    }

    static void forwardNoOpClick(View v) {
        noOpClick(v);
    }
}
