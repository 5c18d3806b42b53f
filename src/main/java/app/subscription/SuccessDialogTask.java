/*
 * Shows the non-cancelable login message dialog for CourseEntryTask. The listener hears
 * SUCCESS_ENTRY only when OK is pressed, through SuccessDialogClickListener.
 */
package app.subscription;

import android.app.AlertDialog;

import jp.galnorex.kreader.android.epub.R;

class SuccessDialogTask implements Runnable {
    final CourseEntryTask task;

    SuccessDialogTask(CourseEntryTask task) {
        this.task = task;
    }

    @Override // java.lang.Runnable
    public void run() {
        new AlertDialog.Builder(this.task.context).setMessage(R.string.alert_login_message).setCancelable(false).setPositiveButton(R.string.alert_ok, new SuccessDialogClickListener(this)).show();
    }
}
