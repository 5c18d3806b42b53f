/*
 * Handles the reply to a course-status check for one book. On results it shows a long toast and
 * closes the activity's dialog, refreshes the list, or opens the login screen. On states it starts
 * the download of the stored book id, taking the StartReadingBook extra of the stored intent
 * (false when the extra is absent).
 */
package jp.galnorex.kreader.android.epub.books.mybook;

import android.content.Intent;

import java.util.HashMap;

import app.subscription.CourseStatusManager;
import jp.galnorex.kreader.android.epub.auth.AppInitializer;

class AuthCallback implements CourseStatusManager.StatusListener {
    final MyBookListActivity listActivity;
    final String bookId;
    final Intent intent;

    AuthCallback(MyBookListActivity activity, String bookId, Intent intent) {
        this.listActivity = activity;
        this.bookId = bookId;
        this.intent = intent;
    }

    @Override
    public void onResultsUpdated(HashMap results) {
        final CourseStatusManager utils = new CourseStatusManager();
        final boolean allNoEntry = utils.allResultsAre(results, CourseStatusManager.EntryResult.NO_ENTRY);
        // Single-pass loop: each branch breaks out after acting. Both the all-NO_ENTRY case and an
        // empty map give the toast plus dismissal, so only non-empty maps with some other result
        // reach the login check.
        do {
            if (allNoEntry) {
                // runOnUiThread runs the toast on the main thread; dismissDialog is called
                // directly on the current thread.
                listActivity.runOnUiThread(new ShowToastTask(this));
                listActivity.dismissDialog();
                break;
            } else if (results.isEmpty()) {
                listActivity.runOnUiThread(new ShowToastTask(this));
                listActivity.dismissDialog();
                break;
            }

            // One LOGIN_FAILED result anywhere in the map is enough to send the user to login
            // instead of refreshing.
            final boolean loginOrAuthFailed = utils.anyResultIs(results, CourseStatusManager.EntryResult.LOGIN_FAILED);
            if (!loginOrAuthFailed) {
                listActivity.refreshData();
            } else {
                AppInitializer.startLoginActivity(listActivity.hostActivity);
            }
            break;
        } while (true);
    }

    @Override
    public void onStatesUpdated(HashMap states) {
        listActivity.startBookDownload(bookId, intent.getBooleanExtra("StartReadingBook", false));
    }
}
