/*
 * A thin static wrapper that returns the requested inset types whether or not those bars are
 * currently shown; the call needs API 30 or later.
 */
package jp.galnorex.kreader.android.epub.support;

import android.graphics.Insets;
import android.view.WindowInsets;

public abstract class InsetsUtils {
	public static Insets getInsetsIgnoringVisibility(
			WindowInsets windowInsets, int typeMask) {
		return windowInsets.getInsetsIgnoringVisibility(typeMask);
	}
}
