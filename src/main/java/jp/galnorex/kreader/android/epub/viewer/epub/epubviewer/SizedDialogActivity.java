/*
 * Base for activities shown in dialog-sized windows. resizeWindow sets the window to 90% of the
 * size from TabMenuActivity.getWindowSize(), and it runs again on each configuration change so the
 * window follows rotation. Back presses and changes of multi-window mode both end the activity.
 * Subclasses get showConfirmDialog(), which builds an AlertDialog with an optional title and
 * message and widens it after it is shown.
 */
package jp.galnorex.kreader.android.epub.viewer.epub.epubviewer;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Point;
import android.view.KeyEvent;
import android.view.WindowManager;

import jp.galnorex.kreader.android.epub.widget.KreaderBaseActivity;

public abstract class SizedDialogActivity extends KreaderBaseActivity {
    /**
     * Re-applies the 90% sizing after the superclass has handled the new configuration, because a
     * rotation can swap the width and height.
     */
    @Override
    public void onConfigurationChanged(Configuration arg) {
        super.onConfigurationChanged(arg);
        this.resizeWindow();
    }

    /**
     * The back key finishes the activity, but the event still goes to the superclass, and its
     * result is returned.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            this.finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Entering or leaving multi-window mode closes the activity instead of resizing it.
     */
    @Override
    public void onMultiWindowModeChanged(boolean isInMultiWindowMode) {
        super.onMultiWindowModeChanged(isInMultiWindowMode);
        this.finish();
    }

    /**
     * Both helpers read static methods on TabMenuActivity rather than this activity's own window.
     */
    protected Point getScreenSize() {
        return TabMenuActivity.getWindowSize();
    }

    protected boolean isLargeScreen() {
        return TabMenuActivity.isMultiWindowCached();
    }

    /**
     * The casts truncate toward zero, so a 1080 by 1920 size gives a 972 by 1728 window.
     */
    protected void resizeWindow() {
        int x = this.getScreenSize().x;
        int y = this.getScreenSize().y;
        WindowManager.LayoutParams params = this.getWindow().getAttributes();
        params.width = (int)((double)x * 0.9);
        params.height = (int)((double)y * 0.9);
        this.getWindow().setAttributes(params);
    }

    /**
     * A zero resource ID skips the title or the message. The positive button always gets the
     * listener. The negative button is added only when isCancelable is true, and its null listener
     * means it only dismisses the dialog.
     */
    protected void showConfirmDialog(int titleResId, int messageResId, DialogInterface.OnClickListener listener, boolean isCancelable) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        if (titleResId != 0) {
            builder.setTitle(titleResId);
        }
        if (messageResId != 0) {
            builder.setMessage(messageResId);
        }
        builder.setPositiveButton(2131756185, listener);
        if (isCancelable) {
            builder.setNegativeButton(2131755423, null);
        }
        Dialog dialog = builder.create();
        dialog.show();
        // Only when isLargeScreen() is true is the dialog widened to 95% of the width.
        if (this.isLargeScreen()) {
            // Only the width is set, from the screen width: 1080 gives 1026. The height wraps the
            // content.
            int x = this.getScreenSize().x;
            WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
            params.width = (int)((double)x * 0.95);
            params.height = WindowManager.LayoutParams.WRAP_CONTENT;
            dialog.getWindow().setAttributes(params);
        }
    }
}
