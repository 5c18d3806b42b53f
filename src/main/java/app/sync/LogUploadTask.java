/*
 * Sends log strings in the background as path segments of a single POST, ignoring both the
 * response and any EpubException.
 */
package app.sync;

import android.content.Context;

import app.net.EpubException;

import jp.galnorex.kreader.android.epub.support.AsyncTaskWrapper;

import util001.framework.init.AppStrings;

public class LogUploadTask extends AsyncTaskWrapper<String, Void, Void> {
    private final Context context;

    public LogUploadTask(final Context context) {
        this.context = context;
    }

    protected Void uploadLogs(final String... rawLogs) {
        int counter = rawLogs.length;
        // With no log strings, no request is sent.
        if (counter <= 0) {
            return null;
        }
        StringBuilder baseUrl = new StringBuilder(ApiClient.withBaseUrl("/log/android"));
        for (String rawLog : rawLogs) {
            // A separator is added only when the URL does not already end in one, so two logs give
            // the base, a separator, the first log, a separator and the second.
            if (!baseUrl.toString().endsWith(AppStrings.PATH_SEPARATOR)) {
                baseUrl.append(AppStrings.PATH_SEPARATOR);
            }
            baseUrl.append(rawLog);
        }
        try {
            new LogSender().post2(baseUrl.toString(), null, context);
        } catch (EpubException e) {
            // upload failures are ignored
        }
        return null;
    }

    @Override
    protected Void doInBackground(final String... rawLogs) {
        return uploadLogs(rawLogs);
    }

    private static class LogSender extends ApiClient {
        @Override
        protected int getTimeout() {
            return 2000;
        }

        @Override
        protected ApiResultCode processResponse(final okhttp3.Response response, final Object... params) {
            // Every response counts as success; its status and body are not examined here.
            return ApiResultCode.SUCCESS;
        }
    }
}
