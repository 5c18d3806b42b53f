/*
 * Receives the outcome of the entry confirmation that ReadDialogListener starts for a stored book
 * marked completed. A result map made only of NO_ENTRY sends the finish broadcast and closes the
 * activity. Otherwise a LOGIN_FAILED among the results opens login. A state update goes on to open
 * or fetch the book captured when the row was tapped.
 */
package jp.galnorex.kreader.android.epub.viewer.epub.epubviewer;

import android.content.Intent;

import java.util.HashMap;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import jp.galnorex.kreader.android.epub.auth.AppInitializer;

import app.subscription.CourseStatusManager;

class AuthCallback implements CourseStatusManager.StatusListener {
    final ReadDialogListener readDialog;

    AuthCallback(ReadDialogListener readDialog) {
        this.readDialog = readDialog;
    }

    @Override
    public void onResultsUpdated(HashMap results) {
        CourseStatusManager manager = new CourseStatusManager();
        // Results that are neither all NO_ENTRY nor include LOGIN_FAILED lead to no action here.
        if (!manager.allResultsAre(results, CourseStatusManager.EntryResult.NO_ENTRY)) {
            if (manager.anyResultIs(results, CourseStatusManager.EntryResult.LOGIN_FAILED)) {
                AppInitializer.startLoginActivity(this.readDialog.row.activity);
            }

        } else {
            Intent intent = new Intent("PageViewActivityLocalBroadcastReceiver");
            intent.putExtra("currentUri", this.readDialog.row.activity.currentUri);
            intent.putExtra("goto_head", this.readDialog.row.activity.pageState.isBookMarkSaveChk());
            intent.putExtra("action", "finish");
            LocalBroadcastManager.getInstance(this.readDialog.row.activity).sendBroadcast(intent);
            this.readDialog.row.activity.finish();
        }
    }

    @Override
    public void onStatesUpdated(HashMap states) {
        ReadDialogListener dialogListener = this.readDialog;
        BookRowClickListener row = dialogListener.row;
        row.activity.openBookOrPurchase(dialogListener.book, row.product.getUuid());
    }
}
