/*
 * Serializes a PageCache array into the JSON layout PageCacheJsonReader parses: a root holding
 * "version" set to VERSION and a "pagecache" array with one object per cache in array order.
 * pageCacheToJson maps each enum to the short string the reader's switches accept and each number
 * to its short key. Any JSONException is rethrown as AssertionError rather than handed to callers.
 */
package com.talbeza.bookreader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import jp.welvimex.android.mars.core.PageCache;

/**
 * PageCacheのリスト作成をサポートするためのユーティリティ。
 */
abstract class PageCacheJsonWriter {
    /**
     * PageCacheの配列からJSONオブジェクトを構築して、トップレベルのJSONObjectの文字列表現を戻り値として返す。
     */
    public static String toJson(PageCache[] pageCaches) {
        JSONObject root;
        try {
            root = new JSONObject();
            JSONArray pageCacheArray = new JSONArray();

            root.put("version", VERSION);
            // An empty input still writes the version and an empty "pagecache" array, which the
            // reader turns into a zero-length array.
            for (int i = 0, length = pageCaches.length; i < length; ++i) {
                pageCacheArray.put(pageCacheToJson(pageCaches[i]));
            }
            root.put("pagecache", pageCacheArray);
        } catch (JSONException e) {
            throw new AssertionError(e);
        }
        return root.toString();
    }

    /**
     * isSupportedVersion accepts only this exact value, so after a change to it, documents written
     * under the old value are reported unsupported.
     */
    static final int VERSION = 105;

    private static JSONObject pageCacheToJson(PageCache pageCache) {
        JSONObject json = new JSONObject();
        JSONArray pageNumbers = new JSONArray();

        try {
            json.put("rfi", pageCache.getReadingFromInitialPage());

            String nlmString;
            // Each enum switch ends in AssertionError, so a constant with no string here throws
            // instead of writing text the reader would reject.
            switch (pageCache.getNonLinearMode()) {
                case HIDDEN:
                    nlmString = "h";
                    break;
                case SHOWN_AS_NORMAL_PAGES:
                    nlmString = "s";
                    break;
                default:
                    throw new AssertionError();
            }
            json.put("nlm", nlmString);

            json.put("width", pageCache.getNominalWidth());
            json.put("height", pageCache.getNominalHeight());
            json.put("is", pageCache.getIntervalSpace());

            String doString;
            switch (pageCache.getDisplayOrientation()) {
                case PORTRAIT:
                    doString = "portrait";
                    break;
                case LANDSCAPE:
                    doString = "landscape";
                    break;
                default:
                    throw new AssertionError();
            }
            json.put("do", doString);

            json.put("tps", pageCache.isTwoPageSpread());

            String stString;
            switch (pageCache.getPageRendererType()) {
                case FILL_EACH_HALF:
                    stString = "fill_each_half";
                    break;
                case EQUAL_SCALE:
                    stString = "equal_scale";
                    break;
                case JOIN_CENTER:
                    stString = "join_center";
                    break;
                default:
                    throw new AssertionError();
            }
            json.put("st", stString);

            json.put("fs", pageCache.getFontSize());

            String ffString;
            switch (pageCache.getFontFamily()) {
                case STANDARD:
                    // Written as "author", the string the reader maps back to STANDARD.
                    ffString = "author";
                    break;
                case SERIF:
                    ffString = "serif";
                    break;
                case SANS_SERIF:
                    ffString = "sans";
                    break;
                default:
                    throw new AssertionError();
            }
            json.put("ff", ffString);

            json.put("lh", pageCache.getLineHeightScale());
            json.put("ts", pageCache.getTextScale());
            json.put("ruby", pageCache.isDisplayRuby());
            json.put("mt", pageCache.getMarginTop());
            json.put("mb", pageCache.getMarginBottom());
            json.put("ml", pageCache.getMarginLeft());
            json.put("mr", pageCache.getMarginRight());
            // Removes the fixed base prefix the reader prepends, leaving only the user part;
            // replace deletes every occurrence, and a base sheet lacking the prefix is written
            // whole and would gain the prefix again on reading.
            json.put("uss", pageCache.getBaseStyleSheet().replace("body { margin: 0; }html { word-wrap: break-word; line-break: strict; line-height: 1.6; orphans: 1; widows: 1; }* { border-width: initial; outline-width: initial; }", ""));

            // Putting at consecutive indices from 0 appends in order, so the reader's "pn" array
            // matches getPageNumbers element by element.
            for (int i = 0, length = pageCache.getPageNumbers().length; i < length; ++i) {
                pageNumbers.put(i, pageCache.getPageNumbers()[i]);
            }
            json.put("pn", pageNumbers);

        } catch (JSONException e) {
            throw new AssertionError(e);
        }
        return json;
    }
}
