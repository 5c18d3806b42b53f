/*
 * Calls the account id endpoint and reads memberId and nicoBwMemberId from the reply. With
 * forceRefresh false the values go into AppPreferences. With forceRefresh true they are kept in
 * fields, and memberId is also written to ApplicationStatus.siteId. isRegistered compares those
 * fields with the ids already stored. A non-200 status becomes UNEXPECTED_ERROR before any JSON is
 * parsed.
 */
package app.sync;

import android.content.Context;

import jp.galnorex.kreader.android.epub.support.AppPreferences;
import jp.galnorex.kreader.android.epub.support.ApplicationStatus;
import jp.galnorex.kreader.android.epub.support.JsonUtils;
import jp.galnorex.kreader.android.epub.support.KReaderLog;

import org.json.JSONException;
import org.json.JSONObject;

import okhttp3.Response;
import app.net.EpubException;

/**
 * Request ID of member;
 */
public class NicoMemberIdRequest extends AuthenticatedApiRequest {
    private Context context;
    private String accountIdUrl = ApiClient.withBaseUrl(ApiPaths.accountIdPath);
    private Integer nicoMemberId, memberId;
    private boolean forceRefresh;

    public NicoMemberIdRequest(Context context, boolean forceRefresh) {
        this.context = context;
        this.forceRefresh = forceRefresh;
    }

    @Override
    protected int getTimeout() {
        return 6000;
    }

    @Override
    protected ApiResultCode processJson(JSONObject jsonObject, Object... objects) throws EpubException {
        try {
            int user = jsonObject.optInt("nicoBwMemberId");
            // optInt gives 0 when the key is absent or not a number. That marks the member-id
            // status false but does not stop the ids from being read below.
            if (user == 0) {
                KReaderLog.warn("MemberId is not relative yet.");
                AppPreferences.setMemberIdStatus(this.context, false);
            }
            if (this.forceRefresh) {
                this.memberId = jsonObject.getInt("memberId");
                // An absent nicoBwMemberId is kept here as Integer.MIN_VALUE, while the
                // preferences branch stores -1.
                this.nicoMemberId = JsonUtils.optInt("nicoBwMemberId", Integer.MIN_VALUE, jsonObject);
                ApplicationStatus.siteId = this.memberId;
                return ApiResultCode.SUCCESS;
            }
            // getInt throws when memberId is missing, and the catch turns that into an
            // EpubException.
            AppPreferences.setMemberId(this.context, jsonObject.getInt("memberId"));
            AppPreferences.setNicoBwMemberId(this.context, JsonUtils.optInt("nicoBwMemberId", -1, jsonObject));
            return ApiResultCode.SUCCESS;
        } catch (JSONException e) {
            throw new EpubException("memberId get miss", e);
        }
    }

    @Override
    protected ApiResultCode processResponse(Response response, Object... objects) throws EpubException {
        int statusCode = response.code();
        if (statusCode != 200) {
            return ApiResultCode.UNEXPECTED_ERROR;
        }
        return super.processResponse(response, objects);
    }

    public boolean isRegistered() throws EpubException {
        int memberId = AppPreferences.getMemberId(this.context);
        int nicoBwMemberId = AppPreferences.getNicoBwMemberId(this.context);
        ApiResultCode result = get(this.accountIdUrl, null, this.context);
        if (result != ApiResultCode.SUCCESS) {
            // Any outcome other than SUCCESS, including the UNEXPECTED_ERROR from a non-200
            // status, is raised as an exception instead of being answered with false.
            throw new EpubException();
        }
        // Equal member ids count as registered; otherwise the Nico ids decide. For example, stored
        // 10/5 against server 11/5 gives true, and against server 11/6 gives false.
        if (memberId == this.memberId) {
            return true;
        }
        if (nicoBwMemberId != this.nicoMemberId) {
            return false;
        }
        return true;
    }

    public ApiResultCode requestStatus() throws EpubException {
        return get(this.accountIdUrl, null, this.context);
    }
}
