/*
 * Handles an error code from an entry attempt by retrying, reporting straight to the EntryTask
 * listener, or showing an alert whose OK button does the reporting. LOGIN_FAILED maps to the
 * LOGIN_FAILED result, and every code other than SUBSCRIPTION_TIMEOUT maps to FALIED_OTHER.
 */
package app.subscription;

import jp.galnorex.kreader.android.epub.R;

import app.sync.ApiResultCode;

import android.app.AlertDialog;

class ErrorDialogTask implements Runnable {
    final EntryTask entryTask;
    final ApiResultCode errorCode;

    ErrorDialogTask(EntryTask entryTask, ApiResultCode errorCode) {
        this.entryTask = entryTask;
        this.errorCode = errorCode;
    }

    @Override
    public void run() {
        if (ApiResultCode.SUBSCRIPTION_TIMEOUT == this.errorCode) {
            // The retry reuses the task's context, course id, handler, listener and managers, and
            // passes false as the fourth argument whatever entryTask.quiet holds.
            SubscriptionUtil.processEntry(entryTask.context, entryTask.courseId, entryTask.handler, false, entryTask.listener, entryTask.subscriptionManager, entryTask.statusManager);
            return;
        } else if (ApiResultCode.LOGIN_FAILED == this.errorCode) {
            // When quiet is false, the listener is called at once. When quiet is true, the
            // listener is called only from the dialog's OK button.
            if (!entryTask.quiet) {
                entryTask.listener.onResultsUpdated(entryTask.statusManager.allCoursesWith(CourseStatusManager.EntryResult.LOGIN_FAILED));
                return;
            } else {
                new AlertDialog.Builder(entryTask.context).setTitle(R.string.alert_title_login).setMessage(R.string.alert_message_login).setPositiveButton(R.string.button_title_ok, new LoginFailedClickListener(this)).show();
                return;
            }
        } else {
            if (!entryTask.quiet) {
                entryTask.listener.onResultsUpdated(entryTask.statusManager.allCoursesWith(CourseStatusManager.EntryResult.FALIED_OTHER));
                return;
            } else {
                // The message comes from SubscriptionUtil.getErrorMessage for this code, and
                // unlike the login alert, no title is set.
                new AlertDialog.Builder(entryTask.context).setMessage(SubscriptionUtil.getErrorMessage(entryTask.context, this.errorCode)).setPositiveButton(R.string.button_title_ok, new OtherErrorClickListener(this)).show();
                return;
            }
        }
    }
}
