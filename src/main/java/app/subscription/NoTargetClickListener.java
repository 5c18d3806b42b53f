/*
 * Dialog button handler that reports NO_TARGET for all courses, reaching the listener and course
 * manager through the InstallDialogTask's EntryInstallTask.
 */
package app.subscription;

import android.content.DialogInterface;

/**
* 対象のリスナ
*/
class NoTargetClickListener implements DialogInterface.OnClickListener {
    final InstallDialogTask dialogTask;

    NoTargetClickListener(InstallDialogTask paramInstallDialogTask) {
        this.dialogTask = paramInstallDialogTask;
    }

    @Override
    public void onClick(DialogInterface paramDialogInterface, int paramInt) {
        // The button and dialog passed in are ignored; any click gives the same result.
        this.dialogTask.installTask.listener.onResultsUpdated(this.dialogTask.installTask.courseStatusManager.allCoursesWith(CourseStatusManager.EntryResult.NO_TARGET));
    }
}
