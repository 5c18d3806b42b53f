/*
 * Static helper that applies a minimum width to a given progress bar.
 */
package app.dialog;

import android.widget.ProgressBar;

public abstract class ProgressBarUtils {

    public static void setBarMinWidth(ProgressBar progressBar, final int minWidth) {
        progressBar.setMinWidth(minWidth);
    }

}
