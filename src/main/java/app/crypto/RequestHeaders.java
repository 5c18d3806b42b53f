/*
 * Builds the immutable HTTP header map sent with API requests: device id, app version, OS release,
 * platform and model, a type code chosen by build variant, and an OAuth authorization value.
 * buildSecureHeaders produces the same set as buildHeaders plus two values taken from
 * CryptoUtil.buildSignedParams.
 */
package app.crypto;

import android.os.Build;

import com.google.common.collect.ImmutableMap;

import java.util.HashMap;
import java.util.Map;

import app.license.CryptoUtil;
import jp.galnorex.kreader.android.epub.support.BuildVariant;

public abstract class RequestHeaders {

    public static Map<String, String> buildSecureHeaders(String deviceId, String appVersion, String token) {
        Map<String, String> headers = new HashMap<>();
        headers.put("X-BW-TERMINAL-UUID", deviceId);
        headers.put("X-BW-APP-VERSION", appVersion);
        headers.put("X-BW-TERMINAL-OSVERSION", Build.VERSION.RELEASE);
        headers.put("X-BW-TERMINAL-PLATFORM", "Android");
        headers.put("X-BW-TERMINAL-DEVICENAME", Build.MODEL);
        // The Tw check comes first, giving "02", then Th gives "04"; any other build sends no
        // X-BW-O-TYPE header at all.
        if (BuildVariant.isTwBuild()) {
            headers.put("X-BW-O-TYPE", "02");
        } else if (BuildVariant.isThBuild()) {
            headers.put("X-BW-O-TYPE", "04");
        }
        // The token is concatenated as is, so a null token becomes the literal value "OAuth null".
        headers.put("Authorization", "OAuth " + token);
        Map<String, String> params = CryptoUtil.buildSignedParams(deviceId, appVersion);
        // When buildSignedParams returns null, the two signed headers are left out and the result
        // equals what buildHeaders returns.
        if (params != null) {
            headers.put("X-BW-UHIK", params.get("X-BW-UHIK"));
            headers.put("X-BW-OHK", params.get("X-BW-OHK"));
        }
        // Guava's ImmutableMap.copyOf rejects null values, so a null deviceId or appVersion, or a
        // signed map lacking either key, throws NullPointerException here.
        return ImmutableMap.copyOf(headers);
    }

    public static Map<String, String> buildHeaders(String deviceId, String appVersion, String token) {
        Map<String, String> headers = new HashMap<>();
        headers.put("X-BW-TERMINAL-UUID", deviceId);
        headers.put("X-BW-APP-VERSION", appVersion);
        headers.put("X-BW-TERMINAL-OSVERSION", Build.VERSION.RELEASE);
        headers.put("X-BW-TERMINAL-PLATFORM", "Android");
        headers.put("X-BW-TERMINAL-DEVICENAME", Build.MODEL);
        if (BuildVariant.isTwBuild()) {
            headers.put("X-BW-O-TYPE", "02");
        } else if (BuildVariant.isThBuild()) {
            headers.put("X-BW-O-TYPE", "04");
        }
        headers.put("Authorization", "OAuth " + token);
        return ImmutableMap.copyOf(headers);
    }
}
