/*
 * Asks the server for a redirect URL that links the given user to an SNS login provider.
 * requestRedirectUrl builds the URL and the form fields from the static platformCode and the
 * provider code, adds an encrypted token for LINE only, and posts the form. For status 200,
 * processResponse hands off to the inherited handling, and processJson stores redirect_url in a
 * field. requestRedirectUrl returns that field on SUCCESS and returns null for any other result
 * code.
 */
package app.sync;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import app.auth.token.LoginProvider;
import okhttp3.Response;
import app.net.EpubException;
import jp.galnorex.kreader.android.epub.support.BuildVariant;

public class SnsCooperateRequest  extends AuthenticatedApiRequest{

    /**
     * Set once per class load by the static block below; it stays "02" when none of the build
     * checks match.
     */
    private static String platformCode = "02"; // default

    private LoginProvider snsService;

    private String redirectUrl;
    private Map params;

    //ユーザID（uId）
    private String userId;
    private Context context;

    static{

        //BuildVariantの値に応じてplatformCodeを設定
        if(BuildVariant.isBwBuild()){
            platformCode = "02";

        }else if(BuildVariant.isTwBuild()){
            platformCode = "52";

        }else if(BuildVariant.isThBuild()){
            platformCode = "T2";
        }
    }

    SnsCooperateRequest(Context context,LoginProvider snsService,String userId, Map params) {
        this.context = context;
        this.snsService = snsService;
        this.userId = userId;
        this.params = params;
    }

    @Override
    protected int getTimeout() {
        // Set to 70000, in the same unit the base request uses, which is far larger than the 6000
        // the other requests in this package use.
        return 70000;
    }

    @Override
    protected ApiResultCode processJson(JSONObject json, Object... values) throws EpubException {
        try {
            this.redirectUrl = json.getString("redirect_url");
        } catch (JSONException e) {
            // A missing redirect_url surfaces as an EpubException rather than as a result code.
            throw new EpubException("memberId get miss", e);
        }

        return ApiResultCode.SUCCESS;
    }

    @Override
    protected ApiResultCode processResponse(Response response, Object... values) throws EpubException {

        int statusCode = response.code();

        switch (statusCode) {
            case 200:
                return super.processResponse(response, values);
        }

        // Every status other than 200 maps to UNEXPECTED_ERROR.
        return ApiResultCode.UNEXPECTED_ERROR;
    }

    String requestRedirectUrl() throws EpubException {

        String path = "/api/sns/cooperate/%1$s/%2$s";

        // The format is applied after buildApiUrl, so the built URL must keep both placeholders
        // intact. With platformCode "52", %1$s becomes "52" and %2$s becomes the provider's code.
        String url = String.format(UrlBuilder.buildApiUrl(path, this.context), platformCode, snsService.getCode());

        Map formData = new HashMap();
        formData.put("platformcode", platformCode);
        formData.put("snsService", snsService.getCode());
        formData.put("uId", userId);

        // Only LINE adds a token. It is fetched here, on the calling thread, before the form is
        // posted.
        if (LoginProvider.LINE == snsService) {
            SocialPlusTokenProvider tokenProvider = new SocialPlusTokenProvider(this.context, snsService, userId, this.params);

            String encryptedToken = tokenProvider.fetchEncryptedToken();
            formData.put("token", encryptedToken);
        }

        ApiResultCode result = post2(url, formData, this.context);

        if (ApiResultCode.SUCCESS != result) {
            return null;
        }

        return redirectUrl;
    }
}
