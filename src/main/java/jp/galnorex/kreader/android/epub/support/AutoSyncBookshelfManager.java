package jp.galnorex.kreader.android.epub.support;

import android.app.Activity;
import android.content.Context;

import java.lang.ref.WeakReference;

import jp.galnorex.kreader.android.epub.books.mybook.MyBookListActivity;

/**
 * Keeps the book list screen that shows the synchronized bookshelf, so that a finished automatic
 * bookshelf sync can have it reloaded.
 */
public class AutoSyncBookshelfManager {
    private static AutoSyncBookshelfManager instance;

    private WeakReference<Activity> listScreen = new WeakReference<>(null);

    private AutoSyncBookshelfManager() {
    }

    public static synchronized AutoSyncBookshelfManager getInstance(Context context) {
        if (instance == null) {
            instance = new AutoSyncBookshelfManager();
        }
        return instance;
    }

    /**
     * Called by the book list screen when it is created.
     */
    public static void attach(Activity activity) {
        getInstance(activity).listScreen = new WeakReference<>(activity);
    }

    /**
     * Marks the list for a reload when it is next shown; with immediately, a list that is open
     * reloads now.
     */
    public void refreshBookshelfView(boolean immediately) {
        MyBookListActivity.markRefreshNeeded();
        Activity activity = listScreen.get();
        if (immediately && activity instanceof MyBookListActivity && !activity.isFinishing()) {
            final MyBookListActivity list = (MyBookListActivity) activity;
            list.runOnUiThread(list::refreshBooks);
        }
    }
}
