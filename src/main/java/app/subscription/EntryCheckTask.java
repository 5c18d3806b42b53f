/*
 * Checks the subscription and records an entry result for each course kind in the caller's map,
 * then posts ReportSuccessTask through the handler. A failed check posts ReportNoEntryTask
 * instead, before the map is touched. When subscriptions are disabled for the build, every course
 * is reported as NO_ENTRY straight to the listener.
 */
package app.subscription;

import app.sync.ApiResultCode;

import android.content.Context;
import android.os.Handler;

import java.util.HashMap;

import jp.galnorex.kreader.android.epub.support.BuildVariant;

/**
* コースをチェックするタスク
*/
class EntryCheckTask implements Runnable {
    final Handler handler;
    final CourseStatusManager.StatusListener listener;
    final CourseStatusManager courseStatusManager;
    final SubscriptionManager subscriptionManager;
    final Context context;
    /**
     * Raw map owned by the caller and filled in place, keyed by course kind; it is never cleared
     * here, so keys are only added or overwritten.
     */
    final HashMap results;

    EntryCheckTask(Handler paramHandler, CourseStatusManager.StatusListener paramStatusListener, CourseStatusManager paramCourseStatusManager, SubscriptionManager paramSubscriptionManager, Context paramContext, HashMap paramHashMap) {
        this.handler = paramHandler;
        this.listener = paramStatusListener;
        this.courseStatusManager = paramCourseStatusManager;
        this.subscriptionManager = paramSubscriptionManager;
        this.context = paramContext;
        this.results = paramHashMap;
    }

    @Override
    public void run() {
        // With no handler nothing runs or is reported, not even the NO_ENTRY fallback.
        if (this.handler != null) {
            if (BuildVariant.isSubscriptionEnabled()) {
                ApiResultCode apiResultCode = this.subscriptionManager.checkSubscription(this.context);
                // Any code other than SUCCESS ends the check here.
                if (ApiResultCode.SUCCESS != apiResultCode) {
                    this.handler.post(new ReportNoEntryTask(this));
                    return;
                }
                for (CourseStatusManager.CourseKind nullCourseKind : this.courseStatusManager.courseKinds()) {
                    boolean flag = this.courseStatusManager.isPending(nullCourseKind);
                    // A pending kind counts as SUCCESS_ENTRY and any other as NO_ENTRY; for
                    // example, kind A pending and kind B not gives A to SUCCESS_ENTRY and B to
                    // NO_ENTRY.
                    if (!flag) {
                        this.results.put(nullCourseKind, CourseStatusManager.EntryResult.NO_ENTRY);
                    } else {
                        this.results.put(nullCourseKind, CourseStatusManager.EntryResult.SUCCESS_ENTRY);
                    }
                }
                this.handler.post(new ReportSuccessTask(this));
                return;
            }
            // Unlike the other branches, this one calls the listener directly instead of posting
            // through the handler.
            this.listener.onResultsUpdated(this.courseStatusManager.allCoursesWith(CourseStatusManager.EntryResult.NO_ENTRY));
        }
    }
}
