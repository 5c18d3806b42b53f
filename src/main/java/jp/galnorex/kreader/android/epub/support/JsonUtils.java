/*
 * Static helpers that read typed values from a JSONObject with fallbacks, and that turn a UTF-8
 * input stream into a JSONArray or JSONObject. The opt methods use isNull, so a missing key and an
 * explicit JSON null are handled the same way: they return the given default or null. requireInt
 * fails only when the key is absent. The two read methods buffer the whole stream, log it when
 * KReaderLog is enabled, and wrap read or parse errors in EpubException.
 */
package jp.galnorex.kreader.android.epub.support;

import app.net.EpubException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Declared abstract and holds only static methods, so callers use it without creating an instance.
 */
public abstract class JsonUtils {

    public static boolean optBoolean(String key, boolean defaultValue, JSONObject source) throws JSONException {
        // A missing or null key gives defaultValue; a value that getBoolean cannot convert throws
        // JSONException.
        return source.isNull(key) ? defaultValue : source.getBoolean(key);
    }

    public static Date optDate(String key, JSONObject source) throws JSONException {
        // A new formatter is built on each call, so no SimpleDateFormat instance is shared between
        // calls. The pattern expects milliseconds after the seconds and a numeric zone offset such
        // as +0900.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US);
        return source.isNull(key) ? null : FormatUtils.parseDate(source.getString(key), dateFormat);
    }

    public static double optDouble(String key, double defaultValue, JSONObject source) throws JSONException {
        try {
            // The value is read as a string and parsed with Double.valueOf. Text it cannot parse,
            // such as "abc", lands in the catch and yields defaultValue instead of throwing.
            return source.isNull(key) ? defaultValue : Double.valueOf(source.getString(key));
        } catch (NumberFormatException ex) {
            return defaultValue;
        }
    }

    public static int optInt(String key, int defaultValue, JSONObject source) throws JSONException {
        return source.isNull(key) ? defaultValue : source.getInt(key);
    }

    public static int requireInt(String key, JSONObject source) throws JSONException {
        // has is true for a key that holds JSON null, and optInt then returns 0 for it; only a key
        // that is absent entirely throws.
        if (source.has(key)) {
            return optInt(key, 0, source);
        } else {
            throw new JSONException("no key \"" + key + "\" in JSONObject");
        }
    }

    public static JSONArray optJSONArray(String key, JSONObject source) throws JSONException {
        return source.isNull(key) ? null : source.getJSONArray(key);
    }

    public static long optLong(String key, long defaultValue, JSONObject source) throws JSONException {
        try {
            return source.isNull(key) ? defaultValue : source.getLong(key);
        } catch (NumberFormatException ex) {
            return defaultValue;
        }
    }

    /**
     * A missing or null key yields null, not an empty string.
     */
    public static String optString(String key, JSONObject source) throws JSONException {
        return source.isNull(key) ? null : source.getString(key);
    }

    public static JSONArray readJsonArray(InputStream inputStream) throws EpubException {
        String encoding = "UTF-8";
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, Charset.forName(encoding)));

        StringBuilder content = new StringBuilder();
        String line;
        try {
            // readLine drops line terminators, so lines are joined with nothing between them. A
            // body split into the lines {"a": and 1} becomes {"a":1}.
            while ((line = reader.readLine()) != null) {
                content.append(line);
            }
            // The whole raw body is logged at info level before parsing.
            if (KReaderLog.enabled) KReaderLog.info(content.toString());
            // Read and parse failures both surface as EpubException.
            return new JSONArray(content.toString());
        } catch (IOException e) {
            if (KReaderLog.enabled) KReaderLog.warn("InputStream read error.", e);
            throw new EpubException(e);
        } catch (JSONException e) {
            if (KReaderLog.enabled) KReaderLog.error("JSON parse Error", e);
            if (KReaderLog.enabled) KReaderLog.debug("JSON string was: " + content.toString());
            throw new EpubException(e);
        }
    }

    public static JSONObject readJsonObject(InputStream inputStream) throws EpubException {
        String encoding = "UTF-8";
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, Charset.forName(encoding)));

        StringBuilder content = new StringBuilder();
        String line;
        try {
            while ((line = reader.readLine()) != null) {
                content.append(line);
            }
            if (KReaderLog.enabled) KReaderLog.info(content.toString());
            // A top-level array is not a JSON object, so it fails here with a JSONException that
            // becomes an EpubException.
            return new JSONObject(content.toString());
        } catch (IOException e) {
            if (KReaderLog.enabled) KReaderLog.warn("InputStream read error.", e);
            throw new EpubException(e);
        } catch (JSONException e) {
            if (KReaderLog.enabled) KReaderLog.error("JSON parse Error", e);
            // The full body is logged again at debug level so the text that failed to parse can be
            // inspected.
            if (KReaderLog.enabled) KReaderLog.debug("JSON string was: " + content.toString());
            throw new EpubException(e);
        }
    }
}
