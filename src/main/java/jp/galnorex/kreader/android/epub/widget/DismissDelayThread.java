package jp.galnorex.kreader.android.epub.widget;

import app.dialog.WaitDialog;

// Dismisses the given dialog after a one second delay.
class DismissDelayThread extends Thread {

    final SafeSearchSettingActivity activity;
    final WaitDialog dialog;

    DismissDelayThread(SafeSearchSettingActivity activity, WaitDialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public void run() {
        try {
            Thread.sleep(1000L);
        } catch (InterruptedException ignored) {
            // interrupt is fine; dismiss anyway
        }
        this.dialog.dismiss();
    }
}
