/*
 * Requests a handover code by sending the encrypted, URL-encoded layout mode and the device UUID
 * as GET parameters on UrlBuilder.getDeleteUrl. requestCmid resolves the mode, builds the query
 * and sends it, and processResponse maps only the HTTP status to an ApiResultCode.
 */
package app.sync;

import android.content.Context;

import app.dialog.LayoutModes;
import okhttp3.Response;
import app.net.EpubException;
import jp.galnorex.kreader.android.epub.auth.AppInitializer;
import jp.galnorex.kreader.android.epub.support.EncryptionUtil;
import jp.galnorex.kreader.android.epub.support.EpubTextUtils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

/**
 * 引き継ぎコード取得APIクライアント
 *
 */
public class CmidSyncRequest extends ApiClient {

    /**
     * コンテキスト
     */
    private Context mContext;

    /**
     * 表示モード
     */
    private int mLayoutMode;

    /**
     * コンストラクタ
     * @param context
     * @param layoutMode
     */
    CmidSyncRequest(Context context, int layoutMode) {
        mContext = context;
        mLayoutMode = layoutMode;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected int getTimeout() {
        return 6000;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected ApiResultCode processResponse(Response response, Object... params) {
        int statusCode = response.code();
        // The body is never read. 400 gives INPUT_VALIDATION_ERRORS, and 500 and every other
        // non-200 status give UNEXPECTED_ERROR.
        if (statusCode == HttpURLConnection.HTTP_OK) {
            return ApiResultCode.SUCCESS;
        } else if (statusCode == HttpURLConnection.HTTP_BAD_REQUEST) {
            return ApiResultCode.INPUT_VALIDATION_ERRORS;
        } else if (statusCode == HttpURLConnection.HTTP_INTERNAL_ERROR) {
            return ApiResultCode.UNEXPECTED_ERROR;
        } else {
            return ApiResultCode.UNEXPECTED_ERROR;
        }
    }

    /**
     * 引継ぎコードを取得する
     * @return	リクエスト処理結果
     * @throws EpubException
     */
    ApiResultCode requestCmid() throws EpubException {

        String url = UrlBuilder.getDeleteUrl(mContext);

        // A negative mode means unresolved; the looked-up mode is kept in mLayoutMode, and if it
        // is still negative no request is sent.
        if (mLayoutMode < 0) {
            mLayoutMode = LayoutModes.getLayoutMode(mContext);
        }
        if (mLayoutMode < 0) {
            return ApiResultCode.UNEXPECTED_ERROR;
        }

        // 表示モードを暗号化
        String layoutMode = null;
        try {
            // The mode is encrypted as its decimal string (2 becomes "2"), then URL-encoded so it
            // can sit in the query string.
            layoutMode = EncryptionUtil.encrypt(String.valueOf(mLayoutMode));

            // URLエンコード
            layoutMode = URLEncoder.encode(layoutMode, "utf-8");

        } catch (IOException | BadPaddingException | IllegalBlockSizeException
                | InvalidAlgorithmParameterException | NoSuchPaddingException
                | InvalidKeyException e) {
            e.printStackTrace();
            // Any encryption or encoding failure leaves an empty string, which the check below
            // turns into UNEXPECTED_ERROR without a request.
            layoutMode = "";
        }

        if (!EpubTextUtils.isNullOrEmpty(layoutMode)) {

            // [GETパラメータ]cmid={表示モードを暗号化}&uuid={UUID}
            String param = "?cmid="+ layoutMode + "&uuid="+ AppInitializer.getDeviceUuid(mContext);
            // The device UUID is appended without URL encoding.
            url += param;

            ApiResultCode result = get(url, null, mContext);
            return result;

        } else {
            return ApiResultCode.UNEXPECTED_ERROR;
        }

    }

}
