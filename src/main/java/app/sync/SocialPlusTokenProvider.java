/*
 * Builds an encrypted login token for a social login provider. resolveToken first gets a one-time
 * publish token, sending an encrypted access key derived from the member id. It then joins that
 * token with provider-specific parts using "___" separators and encrypts the result as hex. For
 * LINE, one part is a token carried inside a JWT fetched from an injection URL, and that URL is
 * built from values returned by an app-info endpoint. Failures caught inside these methods end as
 * null rather than exceptions.
 */
package app.sync;

import android.content.Context;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import app.auth.token.LoginProvider;
import app.license.CryptoUtil;
import jp.galnorex.kreader.android.epub.R;
import jp.galnorex.kreader.android.epub.support.EpubTextUtils;
import jp.galnorex.kreader.android.epub.support.HttpHelper;
import jp.galnorex.kreader.android.epub.support.JsonUtils;
import jp.galnorex.kreader.android.epub.support.KReaderLog;

class SocialPlusTokenProvider {
    private Context context;
    private LoginProvider provider;
    private String clientId;
    private Map extraParams;

    SocialPlusTokenProvider(Context context, LoginProvider provider, String clientId, Map extraParams) {
        this.context = context;
        this.provider = provider;
        this.clientId = clientId;
        this.extraParams = extraParams;
    }

    private String decodeBase64(String encoded) {
        // URL_SAFE matches the base64url alphabet of JWT segments. Malformed input makes decode
        // throw, and fetchJwtToken's catch turns that into a null token.
        byte[] decoded = Base64.decode(encoded, Base64.URL_SAFE);
        return new String(decoded, StandardCharsets.UTF_8);
    }

    private String decodeHexSecret(String hex) {
        String result = null;
        try {
            // Each pair of hex digits becomes one byte; for example "ff" is 255, stored as byte
            // -1. An odd trailing digit is dropped by the integer division. Any parse or
            // decryption failure leaves the result null.
            int byteLen = hex.length() / 2;
            byte[] encrypted = new byte[byteLen];
            for (int k = 0; k < byteLen; k++) {
                encrypted[k] = (byte) Integer.parseInt(hex.substring(2 * k, 2 * (k + 1)), 16);
            }
            byte[] decrypted = CryptoUtil.decryptAes(encrypted, "<DECRYPTION_KEY>");
            result = new String(decrypted, StandardCharsets.UTF_8);
        } catch (Exception e) {

        }
        return result;
    }

    private String encryptValue(String value, Context context) {
        String result = null;
        try {
            byte[] byteValue = value.getBytes();
            // The value is encrypted with a key taken from the context and returned as hex. On
            // failure the error is logged and null is returned, which callers check for.
            byte[] encrypted = CryptoUtil.encryptWithContextKey(byteValue, context);
            result = CryptoUtil.toHex(encrypted);
        } catch (Exception e) {
            KReaderLog.error(e.toString());
        }
        return result;
    }

    private String fetchInjectUrl() {
        String injectUrl = null;
        String urlBase = "/api/socialplus/appinfo";
        String url = UrlBuilder.buildApiUrl(ApiClient.withBaseUrl(urlBase), context);
        HashMap<String, String> params = null;
        String resp = HttpHelper.request(url, "GET", params);
        try {
            JSONObject json = new JSONObject(resp);
            JSONObject info = json.getJSONObject("info");
            String account = JsonUtils.optString("account", info);
            String site_id = JsonUtils.optString("site_id", info);
            // account and site_id arrive hex-encoded and encrypted. They are decrypted before
            // being placed in the path along with the provider key.
            account = decodeHexSecret(account);
            site_id = decodeHexSecret(site_id);
            injectUrl = context.getString(R.string.kreader_injection_url) + String.format("/%1$s/%2$s/%3$s/inject", account, site_id, provider.getKey());
            KReaderLog.warn("injectUrl : " + injectUrl);
        } catch (Exception e) {
            KReaderLog.error(e.toString());
        }
        return injectUrl;
    }

    private String fetchJwtToken() {
        String jwtToken = null;
        // The caller's map is changed in place: api_version is added, and the same map is then
        // posted as the request body.
        extraParams.put("api_version", "v2");
        String kreaderInjectionUrl = fetchInjectUrl();
        String resp = HttpHelper.request(kreaderInjectionUrl, "POST", extraParams);
        try {
            JSONObject json = new JSONObject(resp);
            String status = JsonUtils.optString("status", json);
            jwtToken = JsonUtils.optString("token", json);
            KReaderLog.warn("social-plus status : " + status);
            if ("failed".equals(status)) {
                return null;
            }
            if (EpubTextUtils.isNullOrEmpty(jwtToken)) {
                return null;
            }
            // A JWT must split into exactly three dot-separated parts. The value returned is not
            // the JWT itself but the "token" field inside its payload's "socp" object.
            String[] jwt = jwtToken.split("\\.");
            if (jwt.length != 3) {
                return null;
            }
            String header = decodeBase64(jwt[0]);
            String payload = decodeBase64(jwt[1]);
            // the signature is decoded only so that a malformed token is rejected
            decodeBase64(jwt[2]);
            KReaderLog.debug("HEADER    : " + header);
            JSONObject jsonPayload = new JSONObject(payload);
            JSONObject jsonSocp = jsonPayload.getJSONObject("socp");
            jwtToken = JsonUtils.optString("token", jsonSocp);
        } catch (Exception e) {
            jwtToken = null;
        }
        return jwtToken;
    }

    private String fetchPublishToken(long memberId) {
        String urlBase = String.format("/epubapi/onetime/%s/token/publish", provider.getCode());
        String url = UrlBuilder.resolveUrl(ApiClient.withBaseUrl(urlBase), context);
        Map<String, String> params = new HashMap<>();
        // The access key is a fixed prefix followed by the member id. If it cannot be encrypted,
        // no request is sent.
        String accessKey = String.format("<ACCESS_KEY_SALT>%s", memberId);
        String encryptedAccessKey = encryptValue(accessKey, context);
        if (encryptedAccessKey == null) {
            return null;
        }
        params.put("accessKey", encryptedAccessKey);
        HttpHelper.setTimeoutMillis(70 * 1000);
        String resp = HttpHelper.request(url, "POST", params);
        try {
            JSONObject json = new JSONObject(resp);
            return JsonUtils.optString("token", json);
        } catch (Exception e) {
            return null;
        }
    }

    String fetchEncryptedToken() {
        // Returns the token from fetchJwtToken encrypted as hex, or null if none was obtained.
        String token = fetchJwtToken();
        if (EpubTextUtils.isNullOrEmpty(token)) {
            return null;
        }
        return encryptValue(token, context);
    }

    String resolveToken(long memberId) {
        String token = null;
        String publishToken = fetchPublishToken(memberId);
        if (EpubTextUtils.isNullOrEmpty(publishToken)) {
            return null;
        }
        // For example, publish token P and client id C give "P___C" for Google. LINE gives
        // "P___C___S", where S is the token from the JWT. Facebook gives "P___B", where B is the
        // business token and the client id is left out.
        if (provider == LoginProvider.GOOGLE || provider == LoginProvider.GOOGLE_TH) {
            token = String.format("%s___%s", publishToken, clientId);
        } else if (provider == LoginProvider.LINE) {
            String socialPlusToken = fetchJwtToken();
            if (socialPlusToken == null) {
                return null;
            }
            token = String.format("%s___%s___%s", publishToken, clientId, socialPlusToken);
        } else if (provider == LoginProvider.LINE_TH) {
            if (extraParams == null) {
                return null;
            }
            String accessToken = (String) extraParams.get("access_token");
            if (accessToken == null) {
                return null;
            }
            token = String.format("%s___%s___%s", publishToken, clientId, accessToken);
        } else if (provider == LoginProvider.FACEBOOK) {
            if (extraParams == null) {
                return null;
            }
            String businessToken = (String) extraParams.get("token_for_business");
            if (businessToken == null) {
                return null;
            }
            token = String.format("%s___%s", publishToken, businessToken);
        }
        // For a provider matched by no branch, token is still null. encryptValue then throws
        // inside its try, logs the error and returns null.
        return encryptValue(token, context);
    }
}
