/*
 * Turns JSON text in the layout PageCacheJsonWriter produces back into PageCache objects.
 * parsePageCaches parses the root object, parsePageCacheArray walks its "pagecache" array, and
 * parsePageCache builds one PageCache per element, dropping elements whose values fail its checks.
 * isSupportedVersion separately compares the root's "version" with PageCacheJsonWriter.VERSION.
 * parsePageCaches never looks at the version, so callers that want it checked call
 * isSupportedVersion on the same text themselves.
 */
package com.talbeza.bookreader;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import jp.welvimex.android.mars.core.Orientation;
import jp.welvimex.android.mars.core.PageVisibilityMode;
import jp.welvimex.android.mars.core.PageCache;
import jp.welvimex.android.mars.core.PageFitMode;
import jp.welvimex.android.mars.core.FontFamily;

/**
 * PageCacheのリスト作成をサポートするためのユーティリティ。
 */
abstract class PageCacheJsonReader {
    /**
     * JSONテキストからPageCacheの配列を構築し、戻り値として返す！
     * nullは失敗を意味する。
     */
    public static PageCache[] parsePageCaches(String json) {
        // Stays null when the text is not a JSON object, so both a syntax error and a missing
        // "pagecache" array reach the caller as null.
        PageCache[] pageCaches = null;

        try {
            JSONObject root = new JSONObject(json);
            pageCaches = parsePageCacheArray(root);
        } catch (JSONException e) {
            // 解析失敗
        }

        return pageCaches;
    }

    private static PageCache[] parsePageCacheArray(JSONObject root) {
        // 内部要素 "pagecache" の配列（組み立てられない要素は読み飛ばす）
        JSONArray array = root.optJSONArray("pagecache");
        // optJSONArray gives null when the key is absent or not an array, which counts as failure;
        // an empty array instead yields a zero-length result, so "nothing cached" and "unreadable"
        // stay distinguishable.
        if (array == null) {
            return null;
        }
        ArrayList<PageCache> list = new ArrayList<>(array.length());
        for (int i = 0, length = array.length(); i < length; ++i) {
            // Non-object entries come back null here and are skipped, as are entries
            // parsePageCache rejects; e.g. three entries where one has "st":"x" produce a
            // two-element array, with order kept.
            JSONObject pageCacheObject = array.optJSONObject(i);
            if (pageCacheObject != null) {
                PageCache pageCache = parsePageCache(pageCacheObject);
                if (pageCache != null) {
                    list.add(pageCache);
                }
            }
        }
        return list.toArray(new PageCache[0]);
    }

    /**
     * JSONのversionが対応しているバージョンかどうかを返す。
     */
    public static boolean isSupportedVersion(String jsonText) {
        int version;

        // getInt throws when "version" is absent or cannot be converted to an int, and that case
        // is reported as unsupported.
        try {
            JSONObject root = new JSONObject(jsonText);
            version = root.getInt("version");
        } catch (JSONException e) {
            // 解析失敗
            return false;
        }

        // Only an exact match passes; 104 or 106 both give false.
        if (version == PageCacheJsonWriter.VERSION) {
            return true;
        }

        return false;
    }

    /**
     * PageCacheのJSON表現であるJSONObjectから組み立てたPageCacheを返す。
     * 失敗時はnullを返す。
     */
    private static PageCache parsePageCache(JSONObject pageCacheObject) {
        // Every key is read with opt* and a default, so an absent key falls back instead of
        // failing; an entry is rejected only for unknown strings, non-positive width, height or
        // font size.
        int readingFromInitialPage = pageCacheObject.optInt("rfi", 0);
        PageVisibilityMode nonLinearMode;
        boolean nonLinearModeOK = true;
        // Absent "nlm" defaults to "s", i.e. SHOWN_AS_NORMAL_PAGES; any other string such as "x"
        // rejects the whole entry.
        switch (pageCacheObject.optString("nlm", "s")) {
            case "h":
                nonLinearMode = PageVisibilityMode.HIDDEN;
                break;
            case "s":
                nonLinearMode = PageVisibilityMode.SHOWN_AS_NORMAL_PAGES;
                break;
            default:
                nonLinearMode = null;
                nonLinearModeOK = false;
                break;
        }
        if (!nonLinearModeOK) {
            return null;
        }
        // Both default to 0 and must be positive, so these two keys are in effect required; e.g.
        // width 600 with height missing returns null.
        int nominalWidth = pageCacheObject.optInt("width", 0);
        int nominalHeight = pageCacheObject.optInt("height", 0);
        if (nominalWidth <= 0 || nominalHeight <= 0) {
            return null;
        }

        int intervalSpace = pageCacheObject.optInt("is", 10);

        Orientation displayOrientation;
        boolean displayOrientationOK = true;
        // Same rule as "nlm": absent means portrait, an unrecognized string rejects the entry.
        switch (pageCacheObject.optString("do", "portrait")) {
            case "portrait":
                displayOrientation = Orientation.PORTRAIT;
                break;
            case "landscape":
                displayOrientation = Orientation.LANDSCAPE;
                break;
            default:
                displayOrientation = null;
                displayOrientationOK = false;
                break;
        }
        if (!displayOrientationOK) {
            return null;
        }

        boolean twoPageSpread = pageCacheObject.optBoolean("tps", false);

        PageFitMode pageRendererType;
        boolean pageRendererTypeOK = true;
        // The accepted strings are exactly those PageCacheJsonWriter writes for the three
        // PageFitMode constants.
        switch (pageCacheObject.optString("st", "equal_scale")) {
            case "fill_each_half":
                pageRendererType = PageFitMode.FILL_EACH_HALF;
                break;
            case "equal_scale":
                pageRendererType = PageFitMode.EQUAL_SCALE;
                break;
            case "join_center":
                pageRendererType = PageFitMode.JOIN_CENTER;
                break;
            default:
                pageRendererType = null;
                pageRendererTypeOK = false;
                break;
        }
        if (!pageRendererTypeOK) {
            return null;
        }

        // Missing "fs" gives 16; an explicit 0 or negative value rejects the entry.
        int fontSize = pageCacheObject.optInt("fs", 16);
        if (fontSize <= 0) {
            return null;
        }

        FontFamily fontFamily;
        boolean fontFamilyOK = true;
        // "author" maps to STANDARD, not to a same-named constant; the writer emits "author" for
        // STANDARD.
        switch (pageCacheObject.optString("ff", "author")) {
            case "author":
                fontFamily = FontFamily.STANDARD;
                break;
            case "serif":
                fontFamily = FontFamily.SERIF;
                break;
            case "sans":
                fontFamily = FontFamily.SANS_SERIF;
                break;
            default:
                fontFamily = null;
                fontFamilyOK = false;
                break;
        }
        if (!fontFamilyOK) {
            return null;
        }

        // Unlike the values above, line height, text scale, ruby and the margins are taken as read
        // with no range check; the double is narrowed to float.
        float lineHeightScale = (float) pageCacheObject.optDouble("lh", -1.0);

        float textScale = (float) pageCacheObject.optDouble("ts", 1.0);

        boolean displayRuby = pageCacheObject.optBoolean("ruby", false);

        int marginTop = pageCacheObject.optInt("mt", 24);
        int marginBottom = pageCacheObject.optInt("mb", 24);
        int marginLeft = pageCacheObject.optInt("ml", 10);
        int marginRight = pageCacheObject.optInt("mr", 10);

        // Absent means empty, in which case both style sheets set below are just their fixed text.
        String userStyleSheet = pageCacheObject.optString("uss", "");

        // Each element is read with optInt, so a non-numeric entry becomes 0 rather than rejecting
        // the entry.
        JSONArray pageNumbers = pageCacheObject.optJSONArray("pn");
        int[] pageNumbersArray = new int[pageNumbers.length()];
        for (int n = 0, length = pageNumbers.length(); n < length; ++n) {
            pageNumbersArray[n] = pageNumbers.optInt(n);
        }

        // Built only after every check has passed, so a rejected entry never yields a partly
        // filled PageCache.
        PageCache pageCache = new PageCache();
        pageCache.setReadingFromInitialPage(readingFromInitialPage);
        pageCache.setNonLinearMode(nonLinearMode);
        pageCache.setNominalWidth(nominalWidth);
        pageCache.setNominalHeight(nominalHeight);
        pageCache.setIntervalSpace(intervalSpace);
        pageCache.setDisplayOrientation(displayOrientation);
        pageCache.setTwoPageSpread(twoPageSpread);
        pageCache.setPageRendererType(pageRendererType);

        pageCache.setFontSize(fontSize);

        pageCache.setFontFamily(fontFamily);
        pageCache.setLineHeightScale(lineHeightScale);
        pageCache.setTextScale(textScale);
        pageCache.setDisplayRuby(displayRuby);
        pageCache.setMarginTop(marginTop);
        pageCache.setMarginBottom(marginBottom);
        pageCache.setMarginLeft(marginLeft);
        pageCache.setMarginRight(marginRight);
        // The user sheet is appended after the fixed rules, so among rules of equal specificity
        // its rules come later in the cascade.
        pageCache.setStyleSheet("div, p, span, img, svg { max-width: 100%; max-height: 100%; }img, svg { max-height: 95% !important; }body { margin: 0; width: auto !important; height: auto !important; }html { word-wrap: break-word; line-break: strict; line-height: 1.6; orphans: 1; widows: 1; }pre { white-space: pre-wrap; word-break: break-all; }rt { user-select:none; }* { border-width: initial; outline-width: initial; }fieldset, input, iframe { border-width: 2px; }textarea, input[type=\"color\" i], select, hr { border-width: 1px; }input[type=\"range\" i] { border-width: initial; }" + userStyleSheet);
        // PageCacheJsonWriter recovers "uss" by deleting exactly this fixed prefix from
        // getBaseStyleSheet, so this literal and the one in the writer must stay identical for the
        // user sheet to survive a write and read.
        pageCache.setBaseStyleSheet("body { margin: 0; }html { word-wrap: break-word; line-break: strict; line-height: 1.6; orphans: 1; widows: 1; }* { border-width: initial; outline-width: initial; }" + userStyleSheet);
        pageCache.setPageNumbers(pageNumbersArray);

        return pageCache;
    }
}
