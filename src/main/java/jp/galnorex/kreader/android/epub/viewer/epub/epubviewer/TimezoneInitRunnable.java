/*
 * Pairs a blocking server-time request with activity work posted to the given Handler, so opening
 * the book and returning the payload run on the handler's thread rather than on the thread that
 * calls run. The three fields are fixed at construction.
 */
package jp.galnorex.kreader.android.epub.viewer.epub.epubviewer;

import app.net.EpubException;

import app.sync.SystemTimeRequest;

import android.os.Handler;

import java.io.Serializable;

import jp.galnorex.kreader.android.epub.support.KReaderLog;

/**
 * Fetches server time into the static sFinishTime, then opens the book and returns to the
 * calling screen on the handler's thread.
 */
class TimezoneInitRunnable implements Runnable {
    final PreviousFlipperActivity activity;
    final Handler handler;
    final Serializable payload;

    TimezoneInitRunnable(PreviousFlipperActivity flipperActivity, Handler handler, Serializable serializable) {
        activity = flipperActivity;
        this.handler = handler;
        payload = serializable;
    }

    public void run() {
        try {
            PreviousFlipperActivity.sFinishTime = SystemTimeRequest.getSystemTime(activity);
            PreviousFlipperActivity.sFinishTime.switchTimezone("Asia/Tokyo");
        } catch (EpubException e) {
            KReaderLog.info(e.toString());
        }
        handler.post(new Runnable() {
            public void run() {
                activity.openBook();
                activity.returnToCaller(payload);
                activity.afterPageDataShown();
            }
        });
    }
}
