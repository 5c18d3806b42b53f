/*
 * Reports NO_TARGET for every course on behalf of an EntryInstallTask, either at once or after the
 * user taps the button of a message dialog.
 */
package app.subscription;

import android.app.AlertDialog;

class InstallDialogTask implements Runnable {
    final EntryInstallTask installTask;

    InstallDialogTask(EntryInstallTask paramEntryInstallTask) {
        this.installTask = paramEntryInstallTask;
    }

    @Override
    public void run() {
        if (!this.installTask.showDialog) {
            this.installTask.listener.onResultsUpdated(this.installTask.courseStatusManager.allCoursesWith(CourseStatusManager.EntryResult.NO_TARGET));
            return;
        }

        // Not cancelable, so the button, and with it the NO_TARGET report, cannot be skipped.
        new AlertDialog.Builder(this.installTask.context).setMessage(2131755993).setCancelable(false).setPositiveButton(2131756185, new NoTargetClickListener(this)).show();
    }
}
