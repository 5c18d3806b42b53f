/*
 * Validates a book's reading-progress record field by field and, if every check passes, hands the
 * fields to post2 with "_method" set to PUT. Both entry points run the same checks in the same
 * order: the read and end rates must be null or within 0..100, and the start page, end page and
 * page count must not be negative. The host variant also checks the min and max rates and requires
 * start and end times. The first failed check stores a code with the bad value in errorCode and
 * returns INPUT_VALIDATION_ERRORS without calling post2. processResponse turns the response status
 * into an ApiResultCode.
 */
package app.sync;

import jp.galnorex.kreader.android.epub.R;

import android.content.Context;

import app.net.EpubException;
import app.books.api.ReadingRecord;
import okhttp3.Response;
import jp.galnorex.kreader.android.epub.auth.AppInitializer;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

public class ReadRecordRequest extends AuthenticatedApiRequest {

    private final ReadingRecord readRecord;
    /**
     * Used to read the device UUID, the endpoint string resource and the response code.
     */
    private final Context context;
    /**
     * Set only when a local check fails, and never reset by these methods, so after a later
     * passing call it still holds the earlier failure's code.
     */
    private String errorCode;

    ReadRecordRequest(ReadingRecord readRecord, Context context) {
        this.readRecord = readRecord;
        this.context = context;
    }

    /**
     * Validates the reading record and sends it as a PUT request.
     * A missing read or end rate is sent as "null"; an out-of-range value fails validation.
     *
     * @return INPUT_VALIDATION_ERRORS when a value is invalid (see {@link #getErrorCode()}), else the request's result
     */
    public ApiResultCode putReadRecord() throws EpubException {
        String path = String.format(ApiClient.withBaseUrl(ApiPaths.ratePagePath));
        Map<String, String> defaultParams = new HashMap<>();
        defaultParams.put("_method", "PUT");
        defaultParams.put("bookUuid", readRecord.getUuid());
        // Only this variant sends terminalUuid.
        defaultParams.put("terminalUuid", AppInitializer.getDeviceUuid(context));
        defaultParams.put("readSeconds", String.valueOf(readRecord.getReadSeconds()));
        // A null read rate passes this check and is then sent as the text "null" by
        // String.valueOf. A rate of -5 stops here with "Ev0001-" followed by that value, and the
        // later fields are never added.
        if (readRecord.getReadRate() != null &&
                (0 > readRecord.getReadRate() ||
                100 < readRecord.getReadRate())) {
            errorCode = "Ev0001-" + String.valueOf(readRecord.getReadRate());
            return ApiResultCode.INPUT_VALIDATION_ERRORS;
        }
        defaultParams.put("readRate", String.valueOf(readRecord.getReadRate()));

        // The start rate has no range check. Null is sent as "0.0", a negative value is sent as
        // 0.0, and a value above 100 is sent unchanged.
        if (readRecord.getStartRate() == null) {
            defaultParams.put("readStartRate", String.valueOf(0.0));
        } else {
            defaultParams.put("readStartRate", String.valueOf(readRecord.getStartRate() < 0 ? 0.0 : readRecord.getStartRate()));
        }

        // The end rate follows the read rate's rule: a null is sent as "null", and a value outside
        // 0..100 fails with prefix Ev0002.
        if (readRecord.getEndRate() != null &&
                (0 > readRecord.getEndRate() ||
                100 < readRecord.getEndRate())) {
            errorCode = "Ev0002-" + String.valueOf(readRecord.getEndRate());
            return ApiResultCode.INPUT_VALIDATION_ERRORS;
        }
        defaultParams.put("readEndRate", String.valueOf(readRecord.getEndRate()));

        // Zero is a valid page; only negative values fail. The checks run in order, so only the
        // first bad field is reported.
        if (0 <= readRecord.getStartPage()) {
            defaultParams.put("readStartPage", String.valueOf(readRecord.getStartPage()));
        } else {
            errorCode = "Ev0003-" + String.valueOf(readRecord.getStartPage());
            return ApiResultCode.INPUT_VALIDATION_ERRORS;
        }
        if (0 <= readRecord.getEndPage()) {
            defaultParams.put("readEndPage", String.valueOf(readRecord.getEndPage()));
        } else {
            errorCode = "Ev0004-" + String.valueOf(readRecord.getEndPage());
            return ApiResultCode.INPUT_VALIDATION_ERRORS;
        }
        if (0 <= readRecord.getAmountPage()) {
            defaultParams.put("readPageCount", String.valueOf(readRecord.getAmountPage()));
        } else {
            // A page-count failure uses the same Ev0004 prefix as an end-page failure.
            errorCode = "Ev0004-" + readRecord.getAmountPage();
            return ApiResultCode.INPUT_VALIDATION_ERRORS;
        }
        return post2(path, defaultParams, context);
    }

    /**
     * PUT + {EndPoint} + /api/subscription/books/read_record
     * Also sends the min/max rates, start/end times and, when present, the read pages.
     *
     * @return INPUT_VALIDATION_ERRORS when a value is invalid (see {@link #getErrorCode()}), else the request's result
     */
    ApiResultCode putReadRecordWithHost() throws EpubException {
        // The URL is the mp_endpoint string resource, then "/api", then the result of withBaseUrl
        // for the read_record path, joined in that order.
        String path = context.getString(R.string.mp_endpoint) + "/api" + String.format(ApiClient.withBaseUrl("/subscription/books/read_record"));
        Map<String, String> defaultParams = new HashMap<>();
        defaultParams.put("_method", "PUT");
        defaultParams.put("bookUuid", readRecord.getUuid());
        // No terminalUuid is sent on this path.
        defaultParams.put("readSeconds", String.valueOf(readRecord.getReadSeconds()));
        if (readRecord.getReadRate() != null &&
                (0 > readRecord.getReadRate() ||
                100 < readRecord.getReadRate())) {
            errorCode = "Ev0001-" + String.valueOf(readRecord.getReadRate());
            return ApiResultCode.INPUT_VALIDATION_ERRORS;
        }
        defaultParams.put("readRate", String.valueOf(readRecord.getReadRate()));

        if (readRecord.getStartRate() == null) {
            defaultParams.put("readStartRate", String.valueOf(0.0));
        } else {
            defaultParams.put("readStartRate", String.valueOf(readRecord.getStartRate() < 0 ? 0.0 : readRecord.getStartRate()));
        }

        if (readRecord.getEndRate() != null &&
                (0 > readRecord.getEndRate() ||
                100 < readRecord.getEndRate())) {
            errorCode = "Ev0002-" + String.valueOf(readRecord.getEndRate());
            return ApiResultCode.INPUT_VALIDATION_ERRORS;
        }
        defaultParams.put("readEndRate", String.valueOf(readRecord.getEndRate()));

        if (0 <= readRecord.getStartPage()) {
            defaultParams.put("readStartPage", String.valueOf(readRecord.getStartPage()));
        } else {
            errorCode = "Ev0003-" + String.valueOf(readRecord.getStartPage());
            return ApiResultCode.INPUT_VALIDATION_ERRORS;
        }
        if (0 <= readRecord.getEndPage()) {
            defaultParams.put("readEndPage", String.valueOf(readRecord.getEndPage()));
        } else {
            errorCode = "Ev0004-" + String.valueOf(readRecord.getEndPage());
            return ApiResultCode.INPUT_VALIDATION_ERRORS;
        }
        if (0 <= readRecord.getAmountPage()) {
            defaultParams.put("readPageCount", String.valueOf(readRecord.getAmountPage()));
        } else {
            errorCode = "Ev0004-" + readRecord.getAmountPage();
            return ApiResultCode.INPUT_VALIDATION_ERRORS;
        }

        // Min and max rates use the same 0..100 check as the end rate and the same Ev0002 prefix.
        // Because the range check runs first, any value that reaches the put below is already
        // between 0 and 100, or is null, which is sent as "0.0".
        if (readRecord.getMinRate() != null &&
                (0 > readRecord.getMinRate() ||
                100 < readRecord.getMinRate())) {
            errorCode = "Ev0002-" + String.valueOf(readRecord.getMinRate());
            return ApiResultCode.INPUT_VALIDATION_ERRORS;
        }
        if (readRecord.getMinRate() == null) {
            defaultParams.put("readMinRate", String.valueOf(0.0));
        } else {
            defaultParams.put("readMinRate", String.valueOf(readRecord.getMinRate() < 0 ? 0.0 : readRecord.getMinRate()));
        }
        if (readRecord.getMaxRate() != null &&
                (0 > readRecord.getMaxRate() ||
                100 < readRecord.getMaxRate())) {
            errorCode = "Ev0002-" + String.valueOf(readRecord.getMaxRate());
            return ApiResultCode.INPUT_VALIDATION_ERRORS;
        }
        if (readRecord.getMaxRate() == null) {
            defaultParams.put("readMaxRate", String.valueOf(0.0));
        } else {
            defaultParams.put("readMaxRate", String.valueOf(readRecord.getMaxRate() < 0 ? 0.0 : readRecord.getMaxRate()));
        }
        // Start and end times are required here. A missing one gives the code "Ev0002-null", the
        // same prefix as the rate failures.
        if (readRecord.getStartTime() != null) {
            defaultParams.put("readStartTime", readRecord.getStartTime());
        } else {
            errorCode = "Ev0002-" + String.valueOf(readRecord.getStartTime());
            return ApiResultCode.INPUT_VALIDATION_ERRORS;
        }
        if (readRecord.getEndTime() != null) {
            defaultParams.put("readEndTime", readRecord.getEndTime());
        } else {
            errorCode = "Ev0002-" + String.valueOf(readRecord.getEndTime());
            return ApiResultCode.INPUT_VALIDATION_ERRORS;
        }
        // readPages is optional and is left out of the params when it is null.
        if (readRecord.getPagesText() != null) {
            defaultParams.put("readPages", readRecord.getPagesText());
        }
        return post2(path, defaultParams, context);
    }

    @Override
    protected int getTimeout() {
        return 6000;
    }

    @Override
    protected ApiResultCode processResponse(Response response, Object... args) {
        // Statuses map as follows: 200 to SUCCESS, 400 to INPUT_VALIDATION_ERRORS, 404 to
        // PRODUCT_NOT_FOUND and 408 to SERVER_MAINTENANCE. Every other status, including other 2xx
        // codes, becomes UNEXPECTED_ERROR.
        int responseCode = getResponseCode(response, context);
        if (responseCode == HttpURLConnection.HTTP_OK) {
            return ApiResultCode.SUCCESS;
        } else if (responseCode == HttpURLConnection.HTTP_BAD_REQUEST) {
            return ApiResultCode.INPUT_VALIDATION_ERRORS;
        } else if (responseCode == HttpURLConnection.HTTP_NOT_FOUND) {
            return ApiResultCode.PRODUCT_NOT_FOUND;
        } else if (responseCode == HttpURLConnection.HTTP_CLIENT_TIMEOUT) {
            return ApiResultCode.SERVER_MAINTENANCE;
        } else {
            return ApiResultCode.UNEXPECTED_ERROR;
        }
    }

    /**
     * Returns null until a local check fails. A server-side 400 also yields
     * INPUT_VALIDATION_ERRORS but does not set this value, so a null here with that result points
     * to the server.
     */
    public String getErrorCode() {
        return errorCode;
    }

    /**
     * Lets a caller replace or clear the stored code, for example before reusing this object.
     */
    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }
}
