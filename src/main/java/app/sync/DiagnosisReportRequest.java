/*
 * Sends a diagnosis report, a map of log entries, to the log API as an authenticated post and maps
 * the HTTP status to an ApiResultCode. When logging is enabled, each entry is also written to the
 * warning log before sending.
 */
package app.sync;

import android.content.Context;

import java.util.Iterator;
import java.util.Map;

import app.net.EpubException;
import jp.galnorex.kreader.android.epub.support.KReaderLog;
import okhttp3.Response;
import util001.framework.init.AppStrings;

public class DiagnosisReportRequest extends AuthenticatedApiRequest
{
    private Map logData;
    private Context context;

    DiagnosisReportRequest(Context context, Map logData)
    {
        this.context = context;
        this.logData = logData;
    }

    @Override
    protected int getTimeout()
    {
        return 6000;
    }

    @Override
    protected ApiResultCode processResponse(Response response, Object args[])
    {
        // Only 200, 400 and 401 get their own codes; any other status becomes UNEXPECTED_ERROR.
        int statusCode = response.code();
        if(statusCode == 200)
            return ApiResultCode.SUCCESS;
        if(statusCode == 400)
            return ApiResultCode.INPUT_VALIDATION_ERRORS;
        if(statusCode == 401)
            return ApiResultCode.LOGIN_FAILED;
        return ApiResultCode.UNEXPECTED_ERROR;
    }

    public ApiResultCode sendDiagnosisReport()
        throws EpubException
    {
        String logServerUrl = UrlBuilder.buildApiUrl("/api/log/ANDROID_EPUB/SDCARD_DIAGNOSIS_REPORT", context);
        // Each entry is logged as key, separator and value, with keys and values cast to String.
        if(KReaderLog.enabled)
        {
            java.util.Map.Entry entry;
            for(Iterator entryIterator = logData.entrySet().iterator(); entryIterator.hasNext(); KReaderLog.warn((new StringBuilder()).append((String)entry.getKey()).append(AppStrings.KEY_VALUE_SEPARATOR).append((String)entry.getValue()).toString()))
                entry = (java.util.Map.Entry)entryIterator.next();

        }
        return post2(logServerUrl, logData, context);
    }
}
