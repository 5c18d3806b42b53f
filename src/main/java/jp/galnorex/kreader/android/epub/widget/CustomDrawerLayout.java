/*
 * Extends DrawerLayout so that each time the drawer opens, it refreshes an unread message count
 * and sets up the drawer's menu for the hosting activity. If the layout mode is still -1, a
 * background sync runs first and the count is fetched in its completion callback; otherwise the
 * count is fetched at once. Fetched counts are stored through AppPreferences and then pushed to
 * the DrawerMenuView. The context must be an Activity and the drawer view must be a
 * DrawerMenuView, since both are cast without checks.
 */
package jp.galnorex.kreader.android.epub.widget;

import app.sync.BackgroundSyncTask;
import app.sync.MessageCountSyncTask;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.View;

import app.dialog.LayoutModes;

import jp.galnorex.kreader.android.epub.bookshelf.BookshelfViewPagerActivity;
import jp.galnorex.kreader.android.epub.support.AppPreferences;

import androidx.drawerlayout.widget.DrawerLayout;

public class CustomDrawerLayout extends DrawerLayout {
    public Activity activity;

    private boolean drawerOpen = false;

    public CustomDrawerLayout(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        activity = (Activity) context;
        setDrawerListener(context);
    }

    private void refreshWhenReady(final Context context, final View view) {
        BackgroundSyncTask.start(context, new BackgroundSyncTask.SimpleCallback() {
            @Override
            public void onDone() {
                updateMessageCount(context, view);
            }
        });
    }

    /**
     * This method does nothing while the layout mode is -1, so if the mode is still -1 after the
     * background sync, no count is requested.
     */
    private void updateMessageCount(final Context context, final View view) {
        int layoutMode = LayoutModes.getLayoutMode(context);
        if (-1 == layoutMode) {
            return;
        }
        MessageCountSyncTask.start(context, String.valueOf(layoutMode), new MessageCountSyncTask.CountCallback() {
            @Override
            public void onCount(int messageCount) {
                AppPreferences.setMessageCount(context, messageCount);
                ((DrawerMenuView) view).setMessageCount(context);
            }
        });
    }

    @SuppressWarnings("deprecation")
    private void setDrawerListener(final Context context) {
        setDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerStateChanged(final int newState) {}
            @Override
            public void onDrawerSlide(final View drawerView, final float slideOffset) {}
            @Override
            public void onDrawerOpened(final View drawerView) {

                CustomDrawerLayout.this.drawerOpen = true;

                final int layoutMode = LayoutModes.getLayoutMode(context);
                if (-1 == layoutMode) {
                    refreshWhenReady(context, drawerView);
                } else {
                    updateMessageCount(context, drawerView);
                }

                // On the bookshelf screen, the current shelf index and id are saved to the default
                // shared preferences before the menu contents are set. The apply call writes them
                // asynchronously.
                if (activity instanceof BookshelfViewPagerActivity) {
                    Context ctx = activity.getApplicationContext();
                    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(ctx);
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putInt("CurrentBookshelfPageIndex", ((BookshelfViewPagerActivity) activity).getShelfIdInt());
                    editor.putLong("CurrentBookshelfPageId", ((BookshelfViewPagerActivity) activity).getShelfId());
                    editor.apply();
                    ((DrawerMenuView) drawerView).setContentsVisibility(activity);
                    return;
                }

                ((DrawerMenuView) drawerView).setContentsVisibility(activity);
            }
            @Override
            public void onDrawerClosed(final View drawerView) {
                CustomDrawerLayout.this.drawerOpen = false;
            }
        });
    }

    public void setDrawerLock(final boolean withIndicator) {
        if (withIndicator) {
            // 1 and 0 are DrawerLayout's LOCK_MODE_LOCKED_CLOSED and LOCK_MODE_UNLOCKED, so
            // passing true keeps the drawer closed against user gestures.
            setDrawerLockMode(1);
        } else {
            setDrawerLockMode(0);
        }
    }
}
