/*
 * Reports a general entry failure as FALIED_OTHER for every course, either straight to the
 * listener or after the user closes an error dialog.
 */
package app.subscription;

import android.app.AlertDialog;
import android.content.Context;

import jp.galnorex.kreader.android.epub.R;

class EntryErrorTask implements Runnable {
    final boolean quiet;
    final Context context;
    final CourseStatusManager.StatusListener listener;
    final CourseStatusManager statusManager;

    EntryErrorTask(boolean quiet, Context context, CourseStatusManager.StatusListener listener, CourseStatusManager statusManager) {
        this.quiet = quiet;
        this.context = context;
        this.listener = listener;
        this.statusManager = statusManager;
    }

    @Override // java.lang.Runnable
    public void run() {
        // When quiet is false, the listener is told at once. When quiet is true, a non-cancelable
        // dialog is shown and ErrorDialogClickListener reports the same result on OK.
        boolean z = this.quiet;
        while (true) {
            if (!z) {
                do {
                } while (1 == 0);
                if (z) {
                    break;
                }
                this.listener.onResultsUpdated(this.statusManager.allCoursesWith(CourseStatusManager.EntryResult.FALIED_OTHER));
                return;
            }
            break;
        }
        new AlertDialog.Builder(this.context).setMessage(R.string.alert_others_error_message).setCancelable(false).setPositiveButton(R.string.alert_ok, new ErrorDialogClickListener(this)).show();
    }
}
