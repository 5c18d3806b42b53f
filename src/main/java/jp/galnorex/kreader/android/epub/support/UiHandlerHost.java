/*
 * Exposes a host's UI Handler and whether its UI thread is available.
 */
package jp.galnorex.kreader.android.epub.support;

import android.os.Handler;

public interface UiHandlerHost {

    Handler getUiHandleUi();

    boolean isUiThreadAvailable();
}
