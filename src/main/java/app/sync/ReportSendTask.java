/*
 * Sends a map of diagnosis reports in the background and reports only success or failure back to
 * the caller. sendInBackground runs the DiagnosisReportRequest and turns an EpubException into
 * UNEXPECTED_ERROR. handleResult maps SUCCESS to onSuccess and every other code to onFailure. A
 * success also stores the last error-report send time, the same preference that
 * SendErrorReportTask checks before it sends.
 */
package app.sync;

import android.content.Context;
import android.widget.Toast;

import java.util.Map;

import jp.galnorex.kreader.android.epub.support.AppPreferences;
import jp.galnorex.kreader.android.epub.support.AsyncTaskWrapper;
import jp.galnorex.kreader.android.epub.support.KReaderLog;
import app.net.EpubException;

public class ReportSendTask extends AsyncTaskWrapper {
    private Context context;
    private final ReportSendCallback callback;
    private final DiagnosisReportRequest sender;

    public interface ReportSendCallback {
        void onFailure();

        void onSuccess();
    }

    public ReportSendTask(Context context, Map reports, ReportSendCallback callback) {
        this.sender = new DiagnosisReportRequest(context, reports);
        this.callback = callback;
        this.context = context;
    }

    protected ApiResultCode sendInBackground(Void... params) {
        try {
            return this.sender.sendDiagnosisReport();
        } catch (EpubException e) {
            return ApiResultCode.UNEXPECTED_ERROR;
        }
    }

    protected void handleResult(ApiResultCode result) {
        super.onPostExecute(result);
        switch (result) {
            case SUCCESS:
                if (KReaderLog.enabled) {
                    // The toast is shown only when logging is enabled.
                    Toast.makeText(this.context, "SendErrorReport : SUCCESS", Toast.LENGTH_SHORT).show();
                }
                this.callback.onSuccess();
                // The time is written after the callback runs, so code in onSuccess that reads it
                // still sees the previous value.
                AppPreferences.setLastErrorReportSendTime(this.context);
                return;
            // Every other code, including UNEXPECTED_ERROR from a thrown exception, is treated as
            // a failure.
            default:
                if (KReaderLog.enabled) {
                    Toast.makeText(this.context, "SendErrorReport : FAILED", Toast.LENGTH_SHORT).show();
                }
                this.callback.onFailure();
                return;
        }
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return sendInBackground((Void[]) params);
    }

    @Override
    protected void onPostExecute(Object result) {
        handleResult((ApiResultCode) result);
    }
}
