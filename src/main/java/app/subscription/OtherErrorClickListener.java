/*
 * OK-button handler for ErrorDialogTask's generic error alert. A tap sends the entry task's
 * listener the statusManager's allCoursesWith map marked FALIED_OTHER.
 */
package app.subscription;

import android.content.DialogInterface;

class OtherErrorClickListener implements DialogInterface.OnClickListener {
    final ErrorDialogTask errorTask;

    OtherErrorClickListener(ErrorDialogTask errorTask) {
        this.errorTask = errorTask;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        errorTask.entryTask.listener.onResultsUpdated(errorTask.entryTask.statusManager.allCoursesWith(CourseStatusManager.EntryResult.FALIED_OTHER));
    }
}
