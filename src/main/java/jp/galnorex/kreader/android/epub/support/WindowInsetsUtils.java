/*
 * A static wrapper that returns the insets from WindowMetrics; it needs API 30, which
 * getUsableWidth checks first.
 */
package jp.galnorex.kreader.android.epub.support;

import android.view.WindowInsets;
import android.view.WindowMetrics;

public abstract class WindowInsetsUtils {

	public static WindowInsets getWindowInsets(WindowMetrics windowMetrics) {
		return windowMetrics.getWindowInsets();
	}
}
