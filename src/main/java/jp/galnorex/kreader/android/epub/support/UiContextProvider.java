/*
 * Supplies UI values from a host: its context, window manager and resources, plus status bar and
 * header tab heights.
 */
package jp.galnorex.kreader.android.epub.support;

import android.content.Context;
import android.content.res.Resources;
import android.view.WindowManager;

public interface UiContextProvider {

    Context getContextUi();

    WindowManager getWindowManagerUi();

    Resources getResourcesUi();

    int getStatusBarHeightUi();

    int getHeaderTabsHeightUi();
}
