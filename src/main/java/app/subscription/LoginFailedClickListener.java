/*
 * OK-button handler for ErrorDialogTask's login alert. A tap sends the entry task's listener the
 * statusManager's allCoursesWith map marked LOGIN_FAILED.
 */
package app.subscription;

import android.content.DialogInterface;

class LoginFailedClickListener implements DialogInterface.OnClickListener {
    final ErrorDialogTask errorTask;

    LoginFailedClickListener(ErrorDialogTask errorTask) {
        this.errorTask = errorTask;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        errorTask.entryTask.listener.onResultsUpdated(errorTask.entryTask.statusManager.allCoursesWith(CourseStatusManager.EntryResult.LOGIN_FAILED));
    }
}
