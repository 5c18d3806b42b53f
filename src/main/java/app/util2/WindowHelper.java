/*
 * Finds the Activity behind a Context, reports the maximum window size with the display density to
 * a listener, and generates view ids.
 */
package app.util2;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.view.View;

import androidx.window.layout.WindowMetrics;
import androidx.window.layout.WindowMetricsCalculator;

public abstract class WindowHelper {

    /**
     * The listener is not called when no Activity can be found. The bounds come from the maximum
     * window metrics, and the density comes from the given context's resources.
     */
    public static void measureWindow(Context context, final SizeListener listener) {

        final Activity activity = findActivity(context);
        if (activity == null) {
            return;
        }

        final WindowMetrics windowMetrics =
                WindowMetricsCalculator.getOrCreate()
                        .computeMaximumWindowMetrics(activity);

        listener.onSizeChanged(
                windowMetrics.getBounds().width(),
                windowMetrics.getBounds().height(),
                context.getResources().getDisplayMetrics().density);
    }

    /**
     * Unwraps nested ContextWrappers one level per call until it reaches an Activity, and returns
     * null when the chain ends without one.
     */
    public static Activity findActivity(Context context) {

        if (context == null) {
            return null;
        }

        if (context instanceof Activity) {
            return (Activity) context;
        }

        if (context instanceof ContextWrapper) {
            return findActivity(((ContextWrapper) context).getBaseContext());
        }

        return null;
    }

    public static int newViewId(int source) {
        return View.generateViewId();
    }

    /**
     * Width and height are given in pixels as floats.
     */
    public interface SizeListener {
        void onSizeChanged(
                float pixelWidth,
                float pixelHeight,
                float displayDensity);
    }
}
