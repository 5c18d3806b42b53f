package jp.galnorex.kreader.android.epub.startup;

import android.app.Dialog;
import android.content.Context;

/**
 * The full-screen dialog that shows the splash image while SplashStartupTask prepares the data.
 */
public class StartupDialog extends Dialog {

    public StartupDialog(Context context) {
        super(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
    }
}
