/*
 * Fetches read rights for a single course id and picks one outcome from the states in
 * statusManager. Depending on the states, it saves the course as entered, deletes its book and
 * offers a retry, clears every kind setting and deletes all books, or reports a failure. The
 * fetching, deleting and saving run inside run. Every listener call, dialog and toast is posted to
 * handler as an inline Runnable, ErrorDialogTask or RetryDialogTask. quiet decides, branch by
 * branch, whether a dialog or toast accompanies the listener call.
 */
package app.subscription;

import app.sync.ApiResultCode;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import jp.galnorex.kreader.android.epub.R;
import jp.galnorex.kreader.android.epub.store.StoreLauncher;
import jp.galnorex.kreader.android.epub.support.AppPreferences;
import jp.galnorex.kreader.android.epub.support.NetworkUtils;

class EntryTask implements Runnable {
    final Context context;
    final String courseId;
    final Handler handler;
    /**
     * Read by the posted runnables. When true, the maintenance dialog, the deletion toast and the
     * login dialog are shown; when false, only the listener is called.
     */
    final boolean quiet;
    final CourseStatusManager.StatusListener listener;
    final SubscriptionManager subscriptionManager;
    final CourseStatusManager statusManager;

    EntryTask(Context context, String courseId, Handler handler, boolean quiet, CourseStatusManager.StatusListener listener, SubscriptionManager subscriptionManager, CourseStatusManager statusManager) {
        this.context = context;
        this.courseId = courseId;
        this.handler = handler;
        this.quiet = quiet;
        this.listener = listener;
        this.subscriptionManager = subscriptionManager;
        this.statusManager = statusManager;
    }

    @Override // java.lang.Runnable
    public void run() {
        boolean z = NetworkUtils.isNetworkAvailable(this.context);
        while (true) {
            if (!z) {
                do {
                } while (1 == 0);
                if (z) {
                    break;
                }
                SubscriptionUtil.processEntry(this.context, this.courseId, this.handler, this.quiet, this.listener, this.subscriptionManager, this.statusManager);
            }
            break;
        }
        // The single id is wrapped in a one-element list because fetchReadRights and
        // saveFetchTimes take lists. The same list is reused for the fetch-time save on success.
        final String id = this.courseId;
        List<String> entryIds = new ArrayList<>();
        entryIds.add(id);
        // A result other than SUCCESS is handed with its code to ErrorDialogTask, and run ends
        // without touching books or settings.
        ApiResultCode result = this.subscriptionManager.fetchReadRights(this.context, entryIds);
        ApiResultCode apiResultCode = ApiResultCode.SUCCESS;
        boolean z2 = apiResultCode == result;
        while (true) {
            if (!z2) {
                do {
                } while (1 == 0);
                if (z2) {
                    break;
                }
                this.handler.post(new ErrorDialogTask(this, result));
                return;
            }
            break;
        }
        // Branches in order. If all states are NOT_ACTIVE_COURSE, FALIED_OTHER is posted at the
        // end. If all are NOT_ENTRY, the cleanup that reports NOENTRY_CONTENTS_DELETED or NO_ENTRY
        // runs. Otherwise hasNothingPending chooses between the checks on this course and the full
        // cleanup with a toast.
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
                        // If something is still pending, this course is not examined. Control goes
                        // to the full cleanup after this loop.
                        boolean hasNothingPending = this.statusManager.hasNothingPending();
                        while (true) {
                            if (hasNothingPending) {
                                do {
                                } while (1 == 0);
                                if (!hasNothingPending) {
                                    break;
                                }
                                // With nothing pending, an active rule saves the course as
                                // entered. An inactive rule on an unavailable course deletes its
                                // book and offers a retry. An inactive rule on an available course
                                // takes the maintenance path.
                                boolean isRuleActive = this.statusManager.isRuleActive(id);
                                while (true) {
                                    if (!isRuleActive) {
                                        do {
                                        } while (1 == 0);
                                        if (isRuleActive) {
                                            break;
                                        }
                                        boolean isAvailable = this.statusManager.isAvailable(id);
                                        while (true) {
                                            if (!isAvailable) {
                                                do {
                                                } while (1 == 0);
                                                if (isAvailable) {
                                                    break;
                                                }
                                                // deleteBook is called before RetryDialogTask is
                                                // posted, and run returns without saving anything
                                                // for this id.
                                                this.subscriptionManager.deleteBook(this.context, id);
                                                this.handler.post(new RetryDialogTask(this));
                                                return;
                                            }
                                            break;
                                        }
                                        // Available but rule not active: the maintenance dialog
                                        // appears only when quiet is true. When quiet is false,
                                        // FALIED_OTHER is reported to the listener directly.
                                        this.handler.post(new Runnable() {
                                            @Override // java.lang.Runnable
                                            public void run() {
                                                boolean quiet = EntryTask.this.quiet;
                                                while (true) {
                                                    if (!quiet) {
                                                        do {
                                                        } while (1 == 0);
                                                        if (quiet) {
                                                            break;
                                                        }
                                                        EntryTask.this.listener.onResultsUpdated(EntryTask.this.statusManager.allCoursesWith(CourseStatusManager.EntryResult.FALIED_OTHER));
                                                        return;
                                                    }
                                                    break;
                                                }
                                                // The dialog is not cancelable, so when it is shown
                                                // FALIED_OTHER is reported through the OK button.
                                                new AlertDialog.Builder(EntryTask.this.context).setTitle(R.string.alert_mainte_title).setMessage(R.string.alert_mainte_message).setCancelable(false).setPositiveButton(R.string.alert_ok, new DialogInterface.OnClickListener() {
                                                    @Override // android.content.DialogInterface.OnClickListener
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        EntryTask.this.listener.onResultsUpdated(EntryTask.this.statusManager.allCoursesWith(CourseStatusManager.EntryResult.FALIED_OTHER));
                                                    }
                                                }).show();
                                            }
                                        });
                                        return;
                                    }
                                    break;
                                }
                                // Only this id's fetch time and entry are saved. The success is
                                // then sent through onStatesUpdated, not onResultsUpdated.
                                this.subscriptionManager.saveFetchTimes(this.context, entryIds);
                                List<String> entries = new ArrayList<>();
                                entries.add(id);
                                SubscriptionUtil.saveEntries(this.context, entries);
                                this.handler.post(new Runnable() {
                                    @Override // java.lang.Runnable
                                    public void run() {
                                        EntryTask.this.listener.onStatesUpdated(EntryTask.this.statusManager.allCoursesWith(CourseStatusManager.EntryResult.SUCCESS_ENTRY));
                                    }
                                });
                                return;
                            }
                            break;
                        }
                        // Every kind setting is cleared without checking whether it was on. All
                        // books are then deleted, whatever the settings held.
                        for (CourseStatusManager.CourseKind kind : this.statusManager.courseKinds()) {
                            AppPreferences.setSettingForCode(this.context, kind.getId(), false);
                        }
                        final int count = this.subscriptionManager.deleteAllBooks(this.context);
                        this.handler.post(new Runnable() {
                            @Override // java.lang.Runnable
                            public void run() {
                                String msg;
                                // With quiet false, only NO_ENTRY is reported. With quiet true, a
                                // toast chosen by count comes first (count 2 gives the book delete
                                // message, count 0 the not-modified message), then NO_ENTRY.
                                // StoreLauncher.authPending is set after reporting in every case.
                                boolean quiet = EntryTask.this.quiet;
                                while (true) {
                                    if (!quiet) {
                                        do {
                                        } while (1 == 0);
                                        if (quiet) {
                                            break;
                                        }
                                        EntryTask.this.listener.onResultsUpdated(EntryTask.this.statusManager.allCoursesWith(CourseStatusManager.EntryResult.NO_ENTRY));
                                        StoreLauncher.authPending = true;
                                        return;
                                    }
                                    break;
                                }
                                int i = count;
                                while (true) {
                                    if (i <= 0) {
                                        do {
                                        } while (1 == 0);
                                        if (i > 0) {
                                            break;
                                        }
                                        msg = EntryTask.this.context.getString(R.string.alert_login_not_modified_message);
                                        Toast.makeText(EntryTask.this.context, msg, 1).show();
                                        EntryTask.this.listener.onResultsUpdated(EntryTask.this.statusManager.allCoursesWith(CourseStatusManager.EntryResult.NO_ENTRY));
                                        StoreLauncher.authPending = true;
                                        return;
                                    }
                                    break;
                                }
                                msg = EntryTask.this.context.getString(R.string.alert_login_book_delete_message);
                                Toast.makeText(EntryTask.this.context, msg, 1).show();
                                EntryTask.this.listener.onResultsUpdated(EntryTask.this.statusManager.allCoursesWith(CourseStatusManager.EntryResult.NO_ENTRY));
                                StoreLauncher.authPending = true;
                            }
                        });
                        return;
                    }
                    break;
                }
                // All states are NOT_ENTRY here. Settings and books are cleared as in the pending
                // case, but no toast is shown whatever quiet is.
                for (CourseStatusManager.CourseKind kind2 : this.statusManager.courseKinds()) {
                    AppPreferences.setSettingForCode(this.context, kind2.getId(), false);
                }
                final int count2 = this.subscriptionManager.deleteAllBooks(this.context);
                this.handler.post(new Runnable() {
                    @Override // java.lang.Runnable
                    public void run() {
                        // For example, count2 0 reports NO_ENTRY and count2 4 reports
                        // NOENTRY_CONTENTS_DELETED. StoreLauncher.authPending is set in both
                        // cases.
                        int i = count2;
                        while (true) {
                            if (i <= 0) {
                                do {
                                } while (1 == 0);
                                if (i > 0) {
                                    break;
                                }
                                EntryTask.this.listener.onResultsUpdated(EntryTask.this.statusManager.allCoursesWith(CourseStatusManager.EntryResult.NO_ENTRY));
                                StoreLauncher.authPending = true;
                                return;
                            }
                            break;
                        }
                        EntryTask.this.listener.onResultsUpdated(EntryTask.this.statusManager.allCoursesWith(CourseStatusManager.EntryResult.NOENTRY_CONTENTS_DELETED));
                        StoreLauncher.authPending = true;
                    }
                });
                return;
            }
            break;
        }
        // All states are NOT_ACTIVE_COURSE here. FALIED_OTHER is reported before any dialog
        // appears. The login dialog's OK has a null listener, so it only closes the dialog.
        this.handler.post(new Runnable() {
            @Override // java.lang.Runnable
            public void run() {
                EntryTask.this.listener.onResultsUpdated(EntryTask.this.statusManager.allCoursesWith(CourseStatusManager.EntryResult.FALIED_OTHER));
                boolean quiet = EntryTask.this.quiet;
                while (true) {
                    if (!quiet) {
                        do {
                        } while (1 == 0);
                        if (quiet) {
                            break;
                        }
                        return;
                    }
                    break;
                }
                new AlertDialog.Builder(EntryTask.this.context).setMessage(R.string.alert_login_message).setCancelable(false).setPositiveButton(R.string.alert_ok, (DialogInterface.OnClickListener) null).show();
            }
        });
    }
}
