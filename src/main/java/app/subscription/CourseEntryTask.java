/*
 * Fetches read rights for a list of course ids, brings local books and per-kind settings in line
 * with the resulting course states, and reports the outcome. run does the fetching, deleting and
 * saving itself. Each user-visible step goes to handler as a small Runnable: NotifyFailureTask,
 * SuccessDialogTask, ToastCountTask, ToastSuccessTask, NotifySuccessTask or an inline toast. Those
 * runnables read context, listener and statusManager back through this task's package-visible
 * final fields. The state checks run only after a successful fetch.
 */
package app.subscription;

import app.sync.ApiResultCode;

import android.content.Context;
import android.os.Handler;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import jp.galnorex.kreader.android.epub.R;
import jp.galnorex.kreader.android.epub.store.StoreLauncher;
import jp.galnorex.kreader.android.epub.support.AppPreferences;

class CourseEntryTask implements Runnable {
    final SubscriptionManager subscriptionManager;
    final Context context;
    /**
     * Raw list of course ids. Each element is cast to String when it is reconciled, so it must
     * hold only Strings.
     */
    final List entryIds;
    /**
     * Source of the per-course states tested in run, and of the course lists passed to the
     * listener by every posted task.
     */
    final CourseStatusManager statusManager;
    final Handler handler;
    final CourseStatusManager.StatusListener listener;

    CourseEntryTask(SubscriptionManager subscriptionManager, Context context, List entryIds, CourseStatusManager statusManager, Handler handler, CourseStatusManager.StatusListener listener) {
        this.subscriptionManager = subscriptionManager;
        this.context = context;
        this.entryIds = entryIds;
        this.statusManager = statusManager;
        this.handler = handler;
        this.listener = listener;
    }

    @Override // java.lang.Runnable
    public void run() {
        // Any result other than SUCCESS ends run here with NotifyFailureTask, which reports
        // FALIED_OTHER. No book or setting is touched.
        ApiResultCode result = this.subscriptionManager.fetchReadRights(this.context, this.entryIds);
        ApiResultCode apiResultCode = ApiResultCode.SUCCESS;
        boolean z = apiResultCode == result;
        while (true) {
            if (!z) {
                do {
                } while (1 == 0);
                if (z) {
                    break;
                }
                this.handler.post(new NotifyFailureTask(this));
                return;
            }
            break;
        }
        // Chooses the branch. If every state is NOT_ACTIVE_COURSE, run only shows
        // SuccessDialogTask at the end. If every state is NOT_ENTRY, the per-kind cleanup further
        // down runs. Any other mix takes the reconcile branch that begins with deleteCourseBooks.
        boolean allStatesAre = this.statusManager.allStatesAre(CourseStatusManager.EntryState.NOT_ACTIVE_COURSE);
        while (true) {
            if (!allStatesAre) {
                do {
                } while (1 == 0);
                if (allStatesAre) {
                    break;
                }
                boolean allStatesAre2 = this.statusManager.allStatesAre(CourseStatusManager.EntryState.NOT_ENTRY);
                while (true) {
                    if (!allStatesAre2) {
                        do {
                        } while (1 == 0);
                        if (allStatesAre2) {
                            break;
                        }
                        // deleteCourseBooks is given statusManager. The count it returns only
                        // picks the toast text below.
                        final int deletedCount = this.subscriptionManager.deleteCourseBooks(this.context, this.statusManager);
                        boolean modify = false;
                        // Each kind's setting is read before it is switched off, so modify records
                        // whether at least one was on. Reversing the two calls would leave modify
                        // false every time.
                        for (CourseStatusManager.CourseKind kind : this.statusManager.courseKinds()) {
                            if (AppPreferences.isSettingEnabledForCode(this.context, kind.getId())) {
                                modify = true;
                            }
                            AppPreferences.setSettingForCode(this.context, kind.getId(), false);
                        }
                        // The toast and StoreLauncher.authPending happen only when a setting was
                        // on. The flag is set on this thread right away, before the posted toast
                        // runs.
                        if (modify) {
                            this.handler.post(new Runnable() {
                                @Override // java.lang.Runnable
                                public void run() {
                                    // For example, deletedCount 3 shows the book delete message
                                    // and 0 shows the not-modified message. Duration 1 is
                                    // Toast.LENGTH_LONG.
                                    int count2 = deletedCount;
                                    String msg;
                                    while (true) {
                                        if (count2 <= 0) {
                                            do {
                                            } while (1 == 0);
                                            if (count2 > 0) {
                                                break;
                                            }
                                            msg = CourseEntryTask.this.context.getString(R.string.alert_login_not_modified_message);
                                            Toast.makeText(CourseEntryTask.this.context, msg, 1).show();
                                            return;
                                        }
                                        break;
                                    }
                                    msg = CourseEntryTask.this.context.getString(R.string.alert_login_book_delete_message);
                                    Toast.makeText(CourseEntryTask.this.context, msg, 1).show();
                                }
                            });
                            StoreLauncher.authPending = true;
                        }
                        // Collects the ids that match at least one kind, in entryIds order and
                        // without duplicates. Only this list is saved below.
                        List<String> entries = new ArrayList<>();
                        Iterator it = this.entryIds.iterator();
                        while (it.hasNext()) {
                            String courseId = (String) it.next();
                            boolean matched = false;
                            boolean mismatchSeen = false;
                            // Kinds are checked in order. An id matching any kind is added once
                            // and its book is kept. An id matching no kind has its book deleted
                            // once, after all kinds are checked.
                            for (CourseStatusManager.CourseKind kind2 : this.statusManager.courseKinds()) {
                                if (this.statusManager.matchesRule(courseId, kind2)) {
                                    if (!entries.contains(courseId)) {
                                        entries.add(courseId);
                                    }
                                    matched = true;
                                } else if (!matched) {
                                    // Records a non-matching kind seen before any match
                                    mismatchSeen = true;
                                }
                            }
                            // mismatchSeen can be true only when courseKinds is not empty. With no
                            // kinds, no id matches and no book is deleted.
                            if (!matched && mismatchSeen) {
                                this.subscriptionManager.deleteBook(this.context, courseId);
                            }
                        }
                        // Nothing is saved when entryIds is empty. Otherwise entries is saved even
                        // if it is empty; for example, ids [a, b] that match no kind save an empty
                        // list.
                        if (this.entryIds.size() > 0) {
                            SubscriptionUtil.saveEntries(this.context, entries);
                            this.subscriptionManager.saveFetchTimes(this.context, entries);
                        }
                        this.handler.post(new NotifySuccessTask(this));
                        return;
                    }
                    break;
                }
                // All states are NOT_ENTRY here. Every kind setting is cleared. If any was on, all
                // books are deleted and ToastCountTask shows the count; if none was on,
                // ToastSuccessTask runs. Both report SUCCESS_ENTRY.
                boolean changed = false;
                for (CourseStatusManager.CourseKind kind3 : this.statusManager.courseKinds()) {
                    if (AppPreferences.isSettingEnabledForCode(this.context, kind3.getId())) {
                        changed = true;
                    }
                    AppPreferences.setSettingForCode(this.context, kind3.getId(), false);
                }
                if (changed) {
                    int deletedCount2 = this.subscriptionManager.deleteAllBooks(this.context);
                    this.handler.post(new ToastCountTask(this, deletedCount2));
                    return;
                }
                this.handler.post(new ToastSuccessTask(this));
                return;
            }
            break;
        }
        // All states are NOT_ACTIVE_COURSE here. Nothing local changes; the dialog's OK button
        // reports SUCCESS_ENTRY.
        this.handler.post(new SuccessDialogTask(this));
    }
}
