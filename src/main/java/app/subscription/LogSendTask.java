/*
 * Collects the current subscription course states and per-course settings into a log, appends it
 * to a stored timeout log, and sends the result to the server in the background. buildLog runs off
 * the main thread, stores the combined text in logPayload, then has the inner ErrorLogSender send
 * it as a query parameter. On completion onLogSent clears the stored timeout log.
 */
package app.subscription;

import jp.galnorex.kreader.android.epub.R;

import app.sync.ApiResultCode;

import app.net.EpubException;

import android.app.Activity;
import android.content.Context;
import android.util.Base64;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import jp.galnorex.kreader.android.epub.support.AppPreferences;
import jp.galnorex.kreader.android.epub.support.AsyncTaskWrapper;
import jp.galnorex.kreader.android.epub.support.FormatUtils;
import jp.galnorex.kreader.android.epub.support.KReaderLog;

import okhttp3.Response;

import util001.framework.init.AppStrings;

import app.sync.ApiClient;
import app.sync.AuthenticatedApiRequest;

public class LogSendTask extends AsyncTaskWrapper {
    Activity activity;
    String logPayload;
    private final ErrorLogSender errorSender;

    /**
     * Runs whatever code arrives, so the stored timeout log is cleared even when sendError
     * returned UNEXPECTED_ERROR.
     */
    protected void onLogSent(ApiResultCode apiResultCode) {
        AppPreferences.clearSubscriptionTimeoutLog(activity);
    }

    public LogSendTask(Activity activity) {
        this.activity = activity;
        errorSender = new ErrorLogSender(this.activity);
    }

    class ErrorLogSender extends AuthenticatedApiRequest {
        private final Context context;

        ErrorLogSender(Context context) {
            this.context = context;
        }

        private ApiResultCode sendError() {
            // Reads logPayload from the outer task, so buildLog must set it before this runs; the
            // payload is Base64-encoded before it goes into the log query parameter.
            String path = ApiClient.withBaseUrl(String.format("/subscription/log/networkErr?log=%s", new Object[]{Base64.encodeToString(LogSendTask.this.logPayload.getBytes(), 11)}));
            try {
                return get(path, null, this.context);
            } catch (EpubException e) {
                return ApiResultCode.UNEXPECTED_ERROR;
            }
        }

        @Override
        protected int getTimeout() {
            return 6000;
        }

        @Override
        public String buildUrl(String path, String query, Context context) {
            return context.getString(R.string.server_host_name) + "/api" + path + query;
        }

        @Override
        protected ApiResultCode processResponse(Response response, Object... args) {
            return ApiResultCode.SUCCESS;
        }
    }

    protected ApiResultCode buildLog(Void... params) {
        // The return code of checkSubscription is ignored; the states read below are whatever
        // courseStatuses holds after the call.
        SubscriptionManager subscriptionManager = new SubscriptionManager();
        subscriptionManager.checkSubscription(activity);
        CourseStatusManager courseStatusManager = subscriptionManager.courseStatuses;
        Map logRoot = new HashMap();
        Map logEntries = new HashMap();
        logEntries.put("datetime", FormatUtils.formatIsoDateAlt(new Date()));
        // Only kinds with ids 1, 2 and 3 are recorded, each as the state name, a colon and the
        // setting value for that code; any other id is skipped.
        for (CourseStatusManager.CourseKind kind : courseStatusManager.courseKinds()) {
            switch (kind.getId()) {
                case 1:
                    logEntries.put("max", courseStatusManager.stateByCode(1).name() + ":" + AppPreferences.isSettingEnabledForCode(activity, 1));
                    break;
                case 2:
                    logEntries.put("magazine", courseStatusManager.stateByCode(2).name() + ":" + AppPreferences.isSettingEnabledForCode(activity, 2));
                    break;
                case 3:
                    logEntries.put("dwango", courseStatusManager.stateByCode(3).name() + ":" + AppPreferences.isSettingEnabledForCode(activity, 3));
                    break;
            }
        }
        logRoot.put("sendLog", logEntries);
        KReaderLog.warn("######## sendLog : " + logEntries);
        // The final text is the stored timeout log, the separator, then the root map's string
        // form, with the new entries nested under the sendLog key.
        this.logPayload = AppPreferences.getSubscriptionTimeoutLog(activity) + AppStrings.logSeparator + logRoot;
        return errorSender.sendError();
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return buildLog((Void[]) params);
    }

    @Override
    protected void onPostExecute(Object result) {
        onLogSent((ApiResultCode) result);
    }
}
