/*
 * OK-button handler for the dialog shown by EntryErrorTask. It reports FALIED_OTHER for every
 * course through that task's listener and statusManager.
 */
package app.subscription;

import android.content.DialogInterface;

class ErrorDialogClickListener implements DialogInterface.OnClickListener {
    final EntryErrorTask task;

    ErrorDialogClickListener(EntryErrorTask task) {
        this.task = task;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public void onClick(DialogInterface dialog, int which) {
        this.task.listener.onResultsUpdated(this.task.statusManager.allCoursesWith(CourseStatusManager.EntryResult.FALIED_OTHER));
    }
}
