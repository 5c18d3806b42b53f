/*
 * Fetches an acode value from the server and stores it through AppPreferences.setAffiliateCode.
 * requestStoreCount encrypts and URL-encodes the layout mode as the cmid query value, then sends
 * it with the inherited get. processResponse forwards only HTTP 200 bodies to the superclass, and
 * processJson reads the acode field from the parsed JSON and saves it.
 */
package app.sync;

import android.content.Context;

import java.io.IOException;
import java.net.URLEncoder;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.json.JSONException;
import org.json.JSONObject;

import app.dialog.LayoutModes;
import app.net.EpubException;
import okhttp3.Response;
import jp.galnorex.kreader.android.epub.support.AppPreferences;
import jp.galnorex.kreader.android.epub.support.EncryptionUtil;
import jp.galnorex.kreader.android.epub.support.EpubTextUtils;

public class MessageCountRequest extends ApiClient {

    private Context context;

    MessageCountRequest(final Context context) {
        this.context = context;
    }

    @Override
    protected int getTimeout() {
        // Six seconds, expressed in milliseconds.
        return 6 * 1000;
    }

    @Override
    protected ApiResultCode processJson(JSONObject object, Object... args) throws EpubException {
        try {
            // getString throws JSONException when acode is absent, so the caller gets a thrown
            // EpubException instead of a failure result code.
            String acode = object.getString("acode");
            AppPreferences.setAffiliateCode(context, acode);
        } catch (JSONException e) {
            throw new EpubException("storeMessageCount get miss", e);
        }
        return ApiResultCode.SUCCESS;
    }

    @Override
    protected ApiResultCode processResponse(Response response, Object... params) throws EpubException {
        // Any status other than 200, for example 404 or 500, yields UNEXPECTED_ERROR, and the body
        // is not read here.
        switch (getResponseCode(response, this.context)) {
            case 200:
                return super.processResponse(response, params, response.body());
            default:
                return ApiResultCode.UNEXPECTED_ERROR;
        }
    }

    /**
     * acode取得リクエストを送信する。
     */
    public ApiResultCode requestStoreCount() throws EpubException {
        final String uri = UrlBuilder.getAcodeUrl(context);

        String cmid = "";
        try {
            // Encryption or encoding failures are only printed, which leaves cmid as the empty
            // string so that the check below rejects the request.
            cmid = URLEncoder.encode(EncryptionUtil.encrypt(String.valueOf(LayoutModes.getLayoutMode(context))), "utf-8");
        } catch (IOException | BadPaddingException | IllegalBlockSizeException | InvalidAlgorithmParameterException | NoSuchPaddingException | InvalidKeyException e) {
            e.printStackTrace();
        }

        // No request is sent when cmid could not be produced.
        if (EpubTextUtils.isNullOrEmpty(cmid)) {
            return ApiResultCode.INPUT_VALIDATION_ERRORS;
        }

        // リクエストURI組み立て
        StringBuilder sb = new StringBuilder();
        sb.append(uri);
        // The query is appended directly to the URI from UrlBuilder and no separator is added
        // here, so that URI must already end where a parameter can follow.
        sb.append("cmid=");
        sb.append(cmid);
        return get(sb.toString(), null, context);
    }

}
