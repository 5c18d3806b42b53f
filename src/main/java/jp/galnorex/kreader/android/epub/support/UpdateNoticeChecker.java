/*
 * Fetches a remote JSON notice over HTTP and decides whether the running app should show its
 * message. fetchUpdateNotice downloads the document and passes the stream to parseUpdateNotice.
 * That method checks the "message_v1" object with isValidNotice and picks the entry for the
 * current SDK level, or else "common". It then filters that entry by the app version lists and
 * checks stored display status, so a notice of the same version is not repeated. The chosen key
 * and version are written back to preferences before the message is returned; a failure or a
 * filtered-out notice yields null.
 */
package jp.galnorex.kreader.android.epub.support;

import app.net.EpubException;

import app.version.VersionNumber;

import android.content.Context;
import android.os.Build;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import util001.framework.init.AppStrings;

public abstract class UpdateNoticeChecker {
    /**
     * Fields a notice may contain. isValidNotice rejects any field outside this list, but it does
     * not require each field to be present.
     */
    static final List<String> requiredKeys;

    static {
        requiredKeys = Arrays.asList("message", "type", "version", "appVersions", "excludeAppVersions");
    }

    /**
     * Returns the message to show, or null when nothing applies or the request fails. Both parts
     * of the URL come from string resources. Connecting and reading are each limited to 3000 ms.
     */
    public static String fetchUpdateNotice(Context context) {
        HttpURLConnection connection = null;
        try {
            String baseUrl = context.getString(2131755982);
            String path = context.getString(2131755981);
            // The timestamp query parameter prevents cached responses.
            String url = baseUrl + AppStrings.pathSegment + path + "?" + System.currentTimeMillis();
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(3000);
            connection.setReadTimeout(3000);
            // Any status other than 200 returns null without reading the body.
            if (connection.getResponseCode() != 200) {
                return null;
            }
            return parseUpdateNotice(context, connection.getInputStream());
        } catch (IOException e) {
            return null;
        } finally {
            // Runs on every exit path, including the early null return for a non-200 status.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Has a side effect beyond parsing: when a message is returned, its key and version are saved
     * as displayed. A second call with the same data therefore returns null unless the type is the
     * always-show type.
     */
    private static String parseUpdateNotice(Context context, InputStream stream) {
        try {
            String noticeKey = "common";
            JSONObject root = JsonUtils.readJsonObject(stream);
            if (root == null) {
                return null;
            }
            // getJSONObject throws JSONException when "message_v1" is absent. The catch below
            // turns that into null.
            JSONObject messages = root.getJSONObject("message_v1");
            if (!isValidNotice(messages)) {
                return null;
            }

            // A notice for the running SDK version takes precedence over the common one.
            String sdkKey = String.valueOf(Build.VERSION.SDK_INT);
            // isNull is true both for a missing key and for a JSON null. For example, on SDK level
            // 30 this looks up the key "30".
            JSONObject sdkNotice = messages.isNull(sdkKey) ? null : messages.getJSONObject(sdkKey);
            JSONObject commonNotice = messages.isNull("common") ? null : messages.getJSONObject("common");
            JSONObject notice;
            if (sdkNotice != null) {
                noticeKey = sdkKey;
                notice = sdkNotice;
            } else {
                notice = commonNotice;
            }
            if (notice == null) {
                return null;
            }

            String message = JsonUtils.optString("message", notice);
            String type = JsonUtils.optString("type", notice);
            String version = JsonUtils.optString("version", notice);
            JSONArray appVersions = JsonUtils.optJSONArray("appVersions", notice);
            JSONArray excludeAppVersions = JsonUtils.optJSONArray("excludeAppVersions", notice);
            VersionNumber currentVersion =
                    new VersionNumber(ThemeUtils.getVersionName(context));

            // A match needs compareTo == 0 exactly. If the current version equals any excluded
            // entry, nothing is shown.
            if (excludeAppVersions != null && excludeAppVersions.length() > 0) {
                for (int i = 0; i < excludeAppVersions.length(); i++) {
                    if (new VersionNumber(excludeAppVersions.getString(i)).compareTo(currentVersion) == 0) {
                        return null;
                    }
                }
            }

            // An absent or empty list means no restriction. Otherwise the current version must
            // equal one of the listed entries.
            if (appVersions != null && appVersions.length() > 0) {
                boolean matched = false;
                for (int i = 0; i < appVersions.length(); i++) {
                    if (new VersionNumber(appVersions.getString(i)).compareTo(currentVersion) == 0) {
                        matched = true;
                        break;
                    }
                }
                if (!matched) {
                    return null;
                }
            }

            HashMap<String, String> displayStatus = AppPreferences.getInfoDialogDisplayStatus(context);

            // Skip notices that were already shown in this version, unless they are always shown.
            if (!AppStrings.alwaysShowType.equals(type) && displayStatus != null) {
                // This is in effect a lookup of noticeKey. For example, stored {"common":"3"} with
                // a "common" notice of version "3" returns null, while version "4" is shown.
                for (String key : displayStatus.keySet()) {
                    String shownVersion = displayStatus.get(key);
                    if (key.equals(noticeKey) && shownVersion.equals(version)) {
                        return null;
                    }
                }
            }

            // Copies every other key's entry unchanged and replaces only the entry for noticeKey.
            // Status for other SDK keys and "common" is kept.
            HashMap<String, String> newStatus = new HashMap<>();
            if (displayStatus != null) {
                for (String key : displayStatus.keySet()) {
                    if (key.equals(noticeKey)) {
                        continue;
                    }
                    newStatus.put(key, displayStatus.get(key));
                }
            }
            newStatus.put(noticeKey, version);
            AppPreferences.setInfoDialogDisplayStatus(context, newStatus);
            return message;
        } catch (EpubException | JSONException e) {
            return null;
        }
    }

    /**
     * Treats the literal text "null" the same as a null reference.
     */
    private static boolean isNullString(String value) {
        return value == null || "null".equals(value);
    }

    private static boolean isEmptyOrNullString(String value) {
        return EpubTextUtils.isNullOrEmpty(value) || "null".equals(value);
    }

    /**
     * Every entry must pass. One bad entry rejects the whole object, so no notice is shown at all.
     * An object with no keys passes.
     */
    private static boolean isValidNotice(JSONObject object) {
        if (object == null) {
            return false;
        }
        try {
            Iterator<String> keys = object.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // This runs before the key checks. A value that is not a JSON object throws, and
                // the catch returns false.
                JSONObject notice = object.getJSONObject(key);
                if (isEmptyOrNullString(key)) {
                    return false;
                }
                // Keys are either "common" or an SDK version number.
                if (!key.equals("common") && !EpubTextUtils.isLongNumeric(key)) {
                    return false;
                }

                Iterator<String> fields = notice.keys();
                while (fields.hasNext()) {
                    if (!requiredKeys.contains(fields.next())) {
                        return false;
                    }
                }

                if (isNullString(JsonUtils.optString("message", notice))) {
                    return false;
                }

                // Type 0 makes version optional, but a version that is present must be a positive
                // int. Type 1 requires a positive version. Any other type, including the -1
                // fallback, is rejected. For example, type 1 with version 0 fails.
                int type = JsonUtils.optInt("type", -1, notice);
                if (type == 0) {
                    if (!isNullString(JsonUtils.optString("version", notice))
                            && JsonUtils.optInt("version", -1, notice) <= 0) {
                        return false;
                    }
                } else {
                    if (type != 1) {
                        return false;
                    }
                    if (JsonUtils.optInt("version", -1, notice) <= 0) {
                        return false;
                    }
                }

                JSONArray appVersions = JsonUtils.optJSONArray("appVersions", notice);
                if (appVersions != null && appVersions.length() > 0) {
                    for (int i = 0; i < appVersions.length(); i++) {
                        if (!VersionNumber.isValid(appVersions.getString(i))) {
                            return false;
                        }
                    }
                }

                JSONArray excludeAppVersions = JsonUtils.optJSONArray("excludeAppVersions", notice);
                // With no exclusions, the entry is fully checked and the loop moves on to the next
                // key.
                if (excludeAppVersions == null || excludeAppVersions.length() <= 0) {
                    continue;
                }
                // appVersions and excludeAppVersions must not both be given.
                if (appVersions != null) {
                    return false;
                }
                for (int i = 0; i < excludeAppVersions.length(); i++) {
                    if (!VersionNumber.isValid(excludeAppVersions.getString(i))) {
                        return false;
                    }
                }
            }
            return true;
        } catch (JSONException e) {
            return false;
        }
    }
}
