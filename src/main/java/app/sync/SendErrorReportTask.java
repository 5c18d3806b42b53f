/*
 * Sends a content-download failure log for one content item, with at most one task at a time and
 * at least 300000 between sends by the stored send time. start sets a static running flag and
 * instance, wraps the caller's callback so that each outcome calls resetState after forwarding,
 * and queues the task with executeSerially. sendReport checks the last send time, which
 * ReportSendTask shares, before it makes the request. handleResult maps the result to the three
 * callbacks, and only SUCCESS updates the stored time.
 */
package app.sync;

import android.content.Context;
import android.widget.Toast;

import jp.galnorex.kreader.android.epub.support.AppPreferences;
import jp.galnorex.kreader.android.epub.support.AsyncTaskWrapper;
import jp.galnorex.kreader.android.epub.support.KReaderLog;
import app.net.EpubException;

public class SendErrorReportTask extends AsyncTaskWrapper {
    private static SendErrorReportTask instance = null;
    /**
     * Set by start and cleared only by resetState, which the wrapped callback reaches on every
     * outcome. While it is true, further start calls are ignored.
     */
    private static boolean running = false;
    private final SendReportCallback callback;
    private Context context;
    private final ContentDownloadFailureLogRequest sender;

    public interface SendReportCallback {
        void onFailure();

        void onIntervalError();

        void onSuccess();
    }

    private static void resetState() {
        if (KReaderLog.enabled) {
            KReaderLog.debug("AsyncSendErrorReportService.finish()");
        }
        instance = null;
        running = false;
    }

    public static void start(Context context, String contentId, ProductInfo.ProductType productType, final SendReportCallback callback) {
        // A second start while a task is running is dropped with only a debug log, so the callback
        // passed to it is never called.
        if (!running) {
            if (KReaderLog.enabled) {
                KReaderLog.debug("AsyncSendErrorReportService.synchronizedRegister() : new task");
            }
            running = true;
            // resetState runs after the caller's callback, so a start call made from inside that
            // callback still finds running true and is ignored.
            instance = new SendErrorReportTask(context, contentId, productType, new SendReportCallback() {
                @Override
                public void onSuccess() {
                    callback.onSuccess();
                    SendErrorReportTask.resetState();
                }

                @Override
                public void onFailure() {
                    callback.onFailure();
                    SendErrorReportTask.resetState();
                }

                @Override
                public void onIntervalError() {
                    callback.onIntervalError();
                    SendErrorReportTask.resetState();
                }
            });
            instance.executeSerially(new Void[0]);
        } else if (KReaderLog.enabled) {
            KReaderLog.debug("AsyncSendErrorReportService.synchronizedRegister() : already running");
        }
    }

    private SendErrorReportTask(Context context, String contentId, ProductInfo.ProductType productType, SendReportCallback callback) {
        this.sender = new ContentDownloadFailureLogRequest(context, contentId, productType);
        this.callback = callback;
        this.context = context;
    }

    protected ApiResultCode sendReport(Void... params) {
        long lastSend = AppPreferences.getLastErrorReportSendTime(this.context);
        // A lastSend of 0 or less means no time is stored, and the check is skipped. Otherwise, if
        // currentTimeMillis minus lastSend is 120000, the result is SEND_REPORT_INTERVAL_ERROR and
        // no request is made; at 300000 or more the request goes ahead.
        if (lastSend > 0 && System.currentTimeMillis() - lastSend < 300000) {
            return ApiResultCode.SEND_REPORT_INTERVAL_ERROR;
        }
        try {
            return this.sender.execute();
        } catch (EpubException e) {
            return ApiResultCode.UNEXPECTED_ERROR;
        }
    }

    protected void handleResult(ApiResultCode result) {
        super.onPostExecute(result);
        switch (result) {
            case SUCCESS:
                if (KReaderLog.enabled) {
                    Toast.makeText(this.context, "SendErrorReport : SUCCESS", Toast.LENGTH_SHORT).show();
                }
                this.callback.onSuccess();
                AppPreferences.setLastErrorReportSendTime(this.context);
                return;
            case SEND_REPORT_INTERVAL_ERROR:
                if (KReaderLog.enabled) {
                    Toast.makeText(this.context, "SendErrorReport : INTERVAL_ERROR", Toast.LENGTH_SHORT).show();
                }
                // An interval error leaves the stored send time unchanged, so the window keeps
                // counting from the earlier stored time.
                this.callback.onIntervalError();
                return;
            default:
                if (KReaderLog.enabled) {
                    Toast.makeText(this.context, "SendErrorReport : FAILED", Toast.LENGTH_SHORT).show();
                }
                this.callback.onFailure();
                return;
        }
    }

    @Override
    protected void onCancelled() {
        this.callback.onIntervalError();
    }

    @Override
    protected Object doInBackground(Object... params) {
        return sendReport((Void[]) params);
    }

    @Override
    protected void onPostExecute(Object result) {
        handleResult((ApiResultCode) result);
    }
}
