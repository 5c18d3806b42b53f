/*
 * Requests content information from the auth base URL for the current layout mode.
 * requestContentUrl encrypts the mode, URL-encodes it as cmid, adds the device UUID and sends a
 * GET with the context given to the constructor. processResponse maps 200, 400 and 404 to their
 * own result codes and every other status to UNEXPECTED_ERROR.
 */
package app.sync;

import android.content.Context;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import app.dialog.LayoutModes;
import okhttp3.Response;
import app.net.EpubException;
import jp.galnorex.kreader.android.epub.auth.AppInitializer;
import jp.galnorex.kreader.android.epub.support.EncryptionUtil;
import jp.galnorex.kreader.android.epub.support.EpubTextUtils;

public class ContentUrlRequest extends ApiClient {
    private Context context;

    /**
     * constructor
     *
     * @param context {@link android.content.Context}
     */
    ContentUrlRequest(Context context) {
        this.context = context;
    }

    @Override
    protected int getTimeout() {
        return 6000;
    }

    @Override
    protected ApiResultCode processResponse(Response response, Object... params) {
        int statusCode = response.code();

        switch (statusCode) {
            case HttpURLConnection.HTTP_OK:
                return ApiResultCode.SUCCESS;

            case HttpURLConnection.HTTP_BAD_REQUEST:
                // ひとまずエラーで返しておく。
                return ApiResultCode.INPUT_VALIDATION_ERRORS;

            case HttpURLConnection.HTTP_NOT_FOUND:
                // ひとまずエラーで返しておく。
                return ApiResultCode.E12003_NOT_FOUND;

            // 500 shares the fall-through with unlisted codes such as 401, so all of them end at
            // UNEXPECTED_ERROR below.
            case HttpURLConnection.HTTP_INTERNAL_ERROR:
            default:
                break;
        }

        // サーバーエラー.
        return ApiResultCode.UNEXPECTED_ERROR;
    }

    ApiResultCode requestContentUrl() throws EpubException {
        final String url = UrlBuilder.getAuthBaseUrl(context);
        final int mode = LayoutModes.getLayoutMode(context);

        // A negative mode is rejected before any encryption or network call.
        if (mode < 0) {
            return ApiResultCode.UNEXPECTED_ERROR;
        }
        // cmid starts empty, so any crypto failure caught below leaves it empty and the check that
        // follows turns it into UNEXPECTED_ERROR.
        String cmid = "";
        try {
            cmid = URLEncoder.encode(EncryptionUtil.encrypt(String.valueOf(mode)), "utf-8");
        } catch (IOException | BadPaddingException | IllegalBlockSizeException |
                InvalidAlgorithmParameterException | NoSuchPaddingException
                | InvalidKeyException e) {
            e.printStackTrace();
        }
        if (EpubTextUtils.isNullOrEmpty(cmid)) {
            return ApiResultCode.UNEXPECTED_ERROR;
        }
        // コンテンツ情報を取得するときのURL
        final String endPoint = "?cmid=" + cmid + "&uuid=" + AppInitializer.getDeviceUuid(context);
        // The request has the form base URL plus "?cmid=<encoded>&uuid=<uuid>"; only cmid is
        // URL-encoded, and the UUID is appended as returned.
        return get(url + endPoint, null, context);
    }
}
