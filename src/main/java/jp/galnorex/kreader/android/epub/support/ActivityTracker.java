/*
 * Listens to lifecycle callbacks for every activity in the application. Counting creations against
 * destructions lets it release downloads, cancel queued work and drop the cached book list once no
 * activity remains. Counting starts against stops sets a flag when a start happens with none
 * already started. Each resume records the activity's class name, and BookOpenViewerState is
 * notified when that class differs from the one resumed before. The name and the flag are static
 * and shared, while both counters belong to this instance.
 */
package jp.galnorex.kreader.android.epub.support;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import jp.galnorex.kreader.android.epub.bookshelf.BookshelfListActivity;
import jp.galnorex.kreader.android.epub.startup.SplashActivity;
import androidx.work.WorkManager;

public class ActivityTracker implements Application.ActivityLifecycleCallbacks {

    private static String currentActivityName = "";
    /**
     * Null until the first resume; after that it holds the class name from the previous resume.
     */
    private String lastActivityName = null;
    private static boolean inForeground = false;
    private int startedCount = 0;
    private int createdCount = 0;

    public static String getCurrentActivityName() {
        return currentActivityName;
    }

    public static boolean isInForeground() {
        return inForeground;
    }

    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        this.createdCount++;
    }

    public void onActivityDestroyed(Activity activity) {
        this.createdCount--;
        // Zero means the last activity is gone. Downloads are released, the work queued with
        // WorkManager (where downloads and pushes run) is cancelled and the cached book list is dropped.
        if (this.createdCount == 0) {
            BookDownloadManager.resetDownloads(activity, true);
            WorkManager.getInstance(activity).cancelAllWork();
            BookshelfListActivity.setBookList(null);
        }
    }

    public void onActivityPaused(Activity activity) {
    }

    public void onActivityResumed(Activity activity) {
        currentActivityName = activity.getClass().getName();
        // The first resume and a repeat resume of the same class only record the name. A change of
        // class logs the switch and passes the newly resumed activity to
        // BookOpenViewerState.onActivityDestroy.
        if (lastActivityName == null) {
            lastActivityName = currentActivityName;
        } else if (lastActivityName.equals(currentActivityName)) {
            lastActivityName = currentActivityName;
        } else {
            KReaderLog.debug("[ReflowableBookOpenViewer]ACTIVITY changed from " + lastActivityName + " to " + currentActivityName);
            BookOpenViewerState.getInstance().onActivityDestroy(activity);
            lastActivityName = currentActivityName;
        }
    }

    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    public void onActivityStarted(Activity activity) {
        // The flag is cleared on every start and set only when nothing was started before and the
        // starting activity isn't SplashActivity. Example: the splash starts with the count at 0,
        // so the flag stays false and the count becomes 1; a reader activity starting next sees 1
        // and stays false.
        inForeground = false;
        if (this.startedCount == 0 && !(activity instanceof SplashActivity)) {
            inForeground = true;
        }
        this.startedCount++;
    }

    public void onActivityStopped(Activity activity) {
        this.startedCount--;
    }
}
