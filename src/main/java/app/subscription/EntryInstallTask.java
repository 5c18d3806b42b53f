/*
 * Fetches read rights for one course code and then picks the result to report for it. A failed
 * fetch returns without reporting anything, and while any course is still pending every course is
 * reported as NO_ENTRY. Otherwise there are three paths: a course with no active rule that is not
 * available goes to InstallDialogTask; one with no active rule that is available gets a
 * FALIED_OTHER dialog; one with an active rule goes through checkEntryStatus and, when that
 * passes, has its fetch times saved and SUCCESS_ENTRY posted.
 */
package app.subscription;

import app.sync.ApiResultCode;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;

import java.util.ArrayList;
import java.util.List;

class EntryInstallTask implements Runnable {
    final String courseCode;
    final SubscriptionManager subscriptionManager;
    final Context context;
    final CourseStatusManager courseStatusManager;
    final CourseStatusManager.StatusListener listener;
    /**
     * When false, InstallDialogTask reports at once without a dialog, while the FALIED_OTHER path
     * reports nothing.
     */
    final boolean showDialog;
    final Handler handler;

    EntryInstallTask(String paramString, SubscriptionManager paramSubscriptionManager, Context paramContext, CourseStatusManager paramCourseStatusManager, CourseStatusManager.StatusListener paramStatusListener, boolean paramBoolean, Handler paramHandler) {
        this.courseCode = paramString;
        this.subscriptionManager = paramSubscriptionManager;
        this.context = paramContext;
        this.courseStatusManager = paramCourseStatusManager;
        this.listener = paramStatusListener;
        this.showDialog = paramBoolean;
        this.handler = paramHandler;
    }

    @Override
    public void run() {
        // One-element list used by both fetchReadRights and saveFetchTimes, so both act on the
        // same course code.
        List localArrayList = new ArrayList();
        localArrayList.add(this.courseCode);
        ApiResultCode fetchReadRightsCode = this.subscriptionManager.fetchReadRights(this.context, localArrayList);
        if (ApiResultCode.SUCCESS != fetchReadRightsCode) {
            return;
        } else if (!this.courseStatusManager.hasNothingPending()) {
            this.listener.onResultsUpdated(this.courseStatusManager.allCoursesWith(CourseStatusManager.EntryResult.NO_ENTRY));
        } else {
            if (!this.courseStatusManager.isRuleActive(this.courseCode)) {
                // Rule inactive and course not available: InstallDialogTask ends in NO_TARGET,
                // with or without a dialog.
                if (!this.courseStatusManager.isAvailable(this.courseCode)) {
                    this.handler.post(new InstallDialogTask(this));
                    return;
                }
                this.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!EntryInstallTask.this.showDialog) {
                            return;
                        }
                        // Not cancelable, so the positive button is the only way to close it and
                        // always delivers FALIED_OTHER.
                        new AlertDialog.Builder(EntryInstallTask.this.context).setTitle(2131755198).setMessage(2131755197).setCancelable(false).setPositiveButton(2131756185, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface paramDialogInterface, int paramInt) {
                                EntryInstallTask.this.listener.onResultsUpdated(EntryInstallTask.this.courseStatusManager.allCoursesWith(CourseStatusManager.EntryResult.FALIED_OTHER));
                            }
                        }).show();
                    }
                });
                return;
            }
            // Fetch times are saved and success is posted only on a true result; on false nothing
            // more is done here.
            if (SubscriptionUtil.checkEntryStatus(this.context, this.courseCode, this.showDialog, this.handler, this.listener)) {
                this.subscriptionManager.saveFetchTimes(this.context, localArrayList);
                this.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Success goes to onStatesUpdated, not to onResultsUpdated as on the other
                        // paths.
                        EntryInstallTask.this.listener.onStatesUpdated(EntryInstallTask.this.courseStatusManager.allCoursesWith(CourseStatusManager.EntryResult.SUCCESS_ENTRY));
                    }
                });
            }
        }
    }
}
