/*
 * OK handler for SuccessDialogTask's dialog. It reports SUCCESS_ENTRY through onStatesUpdated,
 * reaching CourseEntryTask's listener and statusManager through the dialog task's task field.
 */
package app.subscription;

import android.content.DialogInterface;

class SuccessDialogClickListener implements DialogInterface.OnClickListener {
    final SuccessDialogTask dialog;

    SuccessDialogClickListener(SuccessDialogTask dialog) {
        this.dialog = dialog;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public void onClick(DialogInterface dialog, int which) {
        this.dialog.task.listener.onStatesUpdated(this.dialog.task.statusManager.allCoursesWith(CourseStatusManager.EntryResult.SUCCESS_ENTRY));
    }
}
