/*
 * Receives broadcasts and compares the intent's action with six system actions: date, time, time
 * zone, user presence, boot completion and package replacement. Each call is handled inside
 * onReceive and keeps no state.
 */
package jp.galnorex.kreader.android.epub.support;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class RecoverActionReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        // equals is called on the action itself, so each delivered intent must carry one.
        if (action.equals(Intent.ACTION_DATE_CHANGED)
                || action.equals(Intent.ACTION_USER_PRESENT)
                || action.equals(Intent.ACTION_BOOT_COMPLETED)
                || action.equals(Intent.ACTION_TIMEZONE_CHANGED) || action.equals(Intent.ACTION_TIME_CHANGED)
                || action.equals(Intent.ACTION_PACKAGE_REPLACED)) {
            // 何もしない
        }
    }
}
