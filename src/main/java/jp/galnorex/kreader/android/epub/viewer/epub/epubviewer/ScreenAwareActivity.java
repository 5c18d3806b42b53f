/*
 * Finishes the activity when it resumes after the screen has turned on, and relays pause and
 * resume to static callback holders. A receiver registered in onCreate sets a flag on screen-on
 * broadcasts, and onResume consumes that flag before calling the overridable closeActivity. A
 * non-finishing onPause dispatches the first page-view callback or the previous-flipper callback,
 * chosen by the "previousFlag" extra, and the next onResume dispatches the second page-view
 * callback once.
 */
package jp.galnorex.kreader.android.epub.viewer.epub.epubviewer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;


import jp.galnorex.kreader.android.epub.widget.KreaderBaseActivity;
import jp.galnorex.kreader.android.epub.support.ApplicationStatus;

public abstract class ScreenAwareActivity extends KreaderBaseActivity {

    private BroadcastReceiver screenReceiver;
    /**
     * Set only by an onPause that is not finishing, so the second callback never fires after a
     * finishing pause.
     */
    private boolean wasPaused = false;
    private boolean screenTurnedOn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        screenReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (action == null) return;
                boolean isOn = action.equals(Intent.ACTION_SCREEN_ON);
                if (isOn) {
                    screenTurnedOn = true;
                }
            }
        };

        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        registerReceiver(screenReceiver, filter, android.content.Context.RECEIVER_EXPORTED);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (screenReceiver != null) {
            unregisterReceiver(screenReceiver);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        final ApplicationStatus appStatus = ((ApplicationStatus) this.getApplication());
        appStatus.applyViewerSettings();
        if (isFinishing())
            return;

        wasPaused = true;

        boolean isPrevious = getIntent().getBooleanExtra("previousFlag", false);
        if (!isPrevious) {
            PageViewActivity.CallbackHolder.dispatchFirst();
        } else {
            PreviousFlipperActivity.CallbackHolder.dispatch();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (wasPaused) {
            PageViewActivity.CallbackHolder.dispatchSecond();
            wasPaused = false;
        }
        if (!screenTurnedOn)
            return;
        // Cleared before closing so that a later resume does not close again.
        screenTurnedOn = false;

        closeActivity();
    }

    protected void closeActivity() {
        finish();
    }
}
