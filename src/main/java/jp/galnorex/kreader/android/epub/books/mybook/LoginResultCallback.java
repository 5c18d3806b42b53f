/*
 * Handles course status results after a login step. If every result is NO_ENTRY, it posts an error
 * toast and dismisses the dialog. Otherwise it refreshes the list, or opens the login screen when
 * any result is LOGIN_FAILED. A state update restarts the download for target.
 */
package jp.galnorex.kreader.android.epub.books.mybook;

import java.util.HashMap;

import jp.galnorex.kreader.android.epub.auth.AppInitializer;
import app.subscription.CourseStatusManager;

class LoginResultCallback implements CourseStatusManager.StatusListener {
    final MyBookListActivity activity;
    final String target;

    LoginResultCallback(MyBookListActivity activity, String target) {
        this.activity = activity;
        this.target = target;
    }

    @Override
    public void onResultsUpdated(HashMap results) {
        CourseStatusManager statusManager = new CourseStatusManager();
        boolean allNoEntry = statusManager.allResultsAre(results, CourseStatusManager.EntryResult.NO_ENTRY);
        if (!allNoEntry) {
            boolean anyLoginFailed = statusManager.anyResultIs(results, CourseStatusManager.EntryResult.LOGIN_FAILED);
            if (!anyLoginFailed) {
                activity.refreshData();
            } else {
                AppInitializer.startLoginActivity(activity.hostActivity);
            }
        } else {
            // ToastRunnable reaches the activity through this callback, so the toast is built only
            // when the runnable runs on the UI thread.
            activity.hostActivity.runOnUiThread(new ToastRunnable(this));
            activity.dismissDialog();
        }
    }

    @Override
    public void onStatesUpdated(HashMap states) {
        // Retries the download, or login, for target, to be read once it opens.
        activity.startBookDownload(target, true);
    }
}
