/*
 * Fetches the number of new store messages for a member id. The static fetchStoreMessageCount
 * encrypts and URL-encodes the id, then sends a GET through one shared instance. processJson
 * writes the parsed count into a static field, which the method returns on SUCCESS. Because both
 * the instance and the count are static, every caller in the process shares them.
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

import okhttp3.Response;
import app.net.EpubException;
import jp.galnorex.kreader.android.epub.support.EncryptionUtil;
import jp.galnorex.kreader.android.epub.support.KReaderLog;

public class StoreMessageRequest extends ApiClient {
    /**
     * Written only by processJson and never reset, so it holds the count from the most recent
     * successful parse.
     */
    private static int storeMessageCount = 0;

    private static StoreMessageRequest instance = new StoreMessageRequest();

    static Integer fetchStoreMessageCount(final Context context, String cmid) throws EpubException {
        String url = UrlBuilder.getNewMessageCountUrl(context);

        // A null cmid, or a failure while encrypting or encoding, leaves cmidString as it is here,
        // and the request is still sent with that cmid parameter.
        String cmidString = "";

        if (cmid != null) {
            try {
                String encryptcmidString = EncryptionUtil.encrypt(cmid);
                cmidString = URLEncoder.encode(encryptcmidString, "utf-8");
            } catch (IOException | BadPaddingException | IllegalBlockSizeException | InvalidAlgorithmParameterException | NoSuchPaddingException | InvalidKeyException e) {
                e.printStackTrace();
            }
        }

        // The query string is appended directly, so the URL from getNewMessageCountUrl must
        // already end with a query separator.
        ApiResultCode response = instance.get(url + "cmid=" + cmidString, null, context);

        if (ApiResultCode.SUCCESS == response) {
            return storeMessageCount;
        }

        if(KReaderLog.enabled) { KReaderLog.info("failed to get storeMessage");}
        // Any non-SUCCESS result returns 0, which cannot be told apart from a real count of zero.
        return 0;
    }

    @Override
    protected int getTimeout() {
        return 6000;
    }

    @Override
    protected ApiResultCode processJson(JSONObject json, Object... values) throws EpubException {
        try {
            // The count arrives as a string field and is parsed with Integer.parseInt. A
            // non-numeric value throws NumberFormatException, which this catch does not handle.
            storeMessageCount = Integer.parseInt(json.getString("count"));

        } catch (JSONException e) {
            throw new EpubException("storeMessageCount get miss", e);
        }
        return ApiResultCode.SUCCESS;
    }

    @Override
    protected ApiResultCode processResponse(Response response, Object... values) throws EpubException {
        int statusCode = response.code();

        // A non-200 status throws an EpubException carrying the status code instead of returning a
        // result code.
        if(statusCode != 200) {
            throw new EpubException("faild to load storemessage", response.code());
        }
        return super.processResponse(response, values, response.code());
    }
}
