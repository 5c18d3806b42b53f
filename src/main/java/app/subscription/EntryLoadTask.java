/*
 * Checks the subscription, records an entry outcome for each course in the caller's results map,
 * and reports back by posting exactly one follow-up Runnable to the handler. A failed check posts
 * LoginFailedTask, TimeoutTask or OtherFailureTask, each of which sends an allCoursesWith map with
 * the matching EntryResult. A successful check posts SuccessTask, which hands the filled map to
 * onStatesUpdated. Non-Bw builds skip every check and post NoEntryTask.
 */
package app.subscription;

import app.sync.ApiResultCode;

import android.content.Context;
import android.os.Handler;

import java.util.HashMap;
import java.util.Iterator;

import jp.galnorex.kreader.android.epub.support.BuildVariant;

import app.dialog.LayoutModes;

class EntryLoadTask implements Runnable {
    final Handler handler;
    final SubscriptionManager subscriptionManager;
    final CourseStatusManager.StatusListener listener;
    final CourseStatusManager courseManager;
    final Context context;
    /**
     * Filled in place by run() and passed unchanged to onStatesUpdated by SuccessTask, so the map
     * given to the constructor is the one the listener receives.
     */
    final HashMap results;

    EntryLoadTask(Handler handler, CourseStatusManager.StatusListener listener, CourseStatusManager courseManager, Context context, SubscriptionManager subscriptionManager, HashMap results) {
        this.handler = handler;
        this.listener = listener;
        this.courseManager = courseManager;
        this.context = context;
        this.subscriptionManager = subscriptionManager;
        this.results = results;
    }

    @Override
    public void run() {
        if (BuildVariant.isBwBuild()) {
            int layoutMode = LayoutModes.getLayoutMode(context);
            // -1 means no result; nothing is reported to the listener
            if (-1 == layoutMode) {
                return;
            }
            ApiResultCode result = subscriptionManager.checkSubscription(context);
            if (ApiResultCode.SUCCESS != result) {
                // With no handler, a failure is dropped here and the listener is never called.
                if (handler == null) return;
                else if (ApiResultCode.LOGIN_FAILED == result) {
                    handler.post(new LoginFailedTask(this));
                    return;
                } else if (ApiResultCode.NETWORK_ERROR == result) {
                    handler.post(new TimeoutTask(this));
                    return;
                } else {
                    handler.post(new OtherFailureTask(this));
                    return;
                }
            }
            Iterator i = courseManager.getCourseList().iterator();
            while (i.hasNext()) {
                CourseStatusManager.CourseKind course = (CourseStatusManager.CourseKind) i.next();
                final CourseStatusManager.EntryResult entryResult;
                // The checks run in this order, so a pending course counts as SUCCESS_ENTRY even
                // when its state is NOT_PARSE.
                if (courseManager.isPending(course)) {
                    entryResult = CourseStatusManager.EntryResult.SUCCESS_ENTRY;
                } else if ((CourseStatusManager.EntryState.NOT_PARSE == courseManager.getState(course))) {
                    entryResult = CourseStatusManager.EntryResult.PARSE_FALIED;
                } else {
                    // The returned count picks the outcome: 0 or less gives NO_ENTRY, while for
                    // example 3 gives NOENTRY_CONTENTS_DELETED. The call runs once for each course
                    // that reaches this branch.
                    if (subscriptionManager.deleteCourseBooks(context, courseManager) <= 0) {
                        entryResult = CourseStatusManager.EntryResult.NO_ENTRY;
                    } else {
                        entryResult = CourseStatusManager.EntryResult.NOENTRY_CONTENTS_DELETED;
                    }
                }
                results.put(course, entryResult);
            }
            // SuccessTask is posted only after the loop ends, so the listener sees a map that
            // already holds an entry for each course.
            if (handler == null) return;
            handler.post(new SuccessTask(this));
        } else {
            if (handler == null) return;
            handler.post(new NoEntryTask(this));
        }
    }
}
