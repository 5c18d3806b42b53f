/*
 * Parses bookshelf skin products from JSON into value objects that hold ids, names, readings,
 * version, licence URL, series data, book count, thumbnail URL, buy time and delivery status, all
 * as strings. parseSkins takes an object with a "bookshelfskin" array and hands it to
 * parseSkinArray, which builds one BookshelfSkin per element through the private constructor.
 * Failures come back as a null list, and one bad element discards the whole list. parseSkinArray
 * returns null only for JSONException. A RuntimeException from the constructor passes through it,
 * but parseSkins catches any Exception and so returns null in both cases.
 */
package app.books.api;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import jp.galnorex.kreader.android.epub.support.JsonUtils;
import jp.galnorex.kreader.android.epub.support.KReaderLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BookshelfSkin implements Serializable {

    private String skinId;
    private String skinName;
    private String skinNameKana;
    private String fileVersion;
    private String licenceUnitUrl;
    private String productVersionSys;
    private String seriesId;
    private String seriesName;
    private String seriesNameKana;
    private String bookCount;

    private String thumbnailImageUrl;
    private String buyTime;
    private String deliveryStatus;

    /**
     * Product fields come from the nested "product" object when there is one. Otherwise they come
     * from the top-level object itself.
     */
    private BookshelfSkin(JSONObject jsonObject) {
        try {
            // When "product" is missing, the same object supplies both the product fields and
            // deliveryStatus.
            JSONObject product = jsonObject.has("product") ? jsonObject.getJSONObject("product") : jsonObject;
            skinId = JsonUtils.optString("bookshelfskinId", product);
            skinName = JsonUtils.optString("bookshelfskinName", product);
            skinNameKana = JsonUtils.optString("bookshelfskinNameKana", product);
            fileVersion = JsonUtils.optString("fileVersion", product);
            licenceUnitUrl = JsonUtils.optString("licenceUnitUrl", product);
            productVersionSys = JsonUtils.optString("productVersionSys", product);
            thumbnailImageUrl = JsonUtils.optString("thumbnailImageUrl", product);
            buyTime = JsonUtils.optString("buyTime", product);
            bookCount = JsonUtils.optString("bookCount", product);
            seriesId = JsonUtils.optString("seriesId", product);
            seriesName = JsonUtils.optString("seriesName", product);
            seriesNameKana = JsonUtils.optString("seriesNameKana", product);
            // deliveryStatus is always read from the top level, never from "product". The check
            // leaves it null when the key is absent, instead of taking optString's result for a
            // missing key.
            if(jsonObject.has("deliveryStatus")) {
                deliveryStatus = JsonUtils.optString("deliveryStatus", jsonObject);
            }

        } catch (JSONException e) {
            if(KReaderLog.enabled) KReaderLog.debug("JSON parse error.", e);
            // Rethrown unchecked, so a failure in one element ends the loop in parseSkinArray.
            throw new RuntimeException(e);
        }
    }

    public String getBookCount() {
        return bookCount;
    }

    public String getSkinId() {
        return skinId;
    }

    public String getSkinName() {
        return skinName;
    }

    public String getSkinNameKana() {
        return skinNameKana;
    }

    public String getBuyTime() {
        return buyTime;
    }

    public String getDeliveryStatus() {
        return deliveryStatus;
    }

    public String getFileVersion() {
        return fileVersion;
    }

    public String getLicenceUnitUrl() {
        return licenceUnitUrl;
    }

    public String getProductVersionSys() {
        return productVersionSys;
    }

    public String getSeriesId() {
        return seriesId;
    }

    public String getSeriesName() {
        return seriesName;
    }

    public String getSeriesNameKana() {
        return seriesNameKana;
    }

    public String getThumbnailImageUrl() {
        return thumbnailImageUrl;
    }

    /**
     * Keeps the array order. An empty array gives an empty list, not null, so callers can tell "no
     * skins" apart from a parse failure.
     */
    public static List<BookshelfSkin> parseSkinArray(JSONArray json) {
        List<BookshelfSkin> skinList = new ArrayList<BookshelfSkin>();
        try {
            for(int i = 0, len = json.length(); i < len; ++i) {
                JSONObject jsonObject = json.getJSONObject(i);
                skinList.add(new BookshelfSkin(jsonObject));
            }
        } catch (JSONException e) {
            if(KReaderLog.enabled) KReaderLog.debug("JSON Parse Error", e);
            return null;
        }
        return skinList;
    }
    public static List<BookshelfSkin> parseSkins(JSONObject json) {
        List<BookshelfSkin> skinList;

        try {
            // getJSONArray throws when "bookshelfskin" is missing or is not an array, and the
            // catch below then returns null.
            JSONArray skinArray = json.getJSONArray("bookshelfskin");
            skinList = parseSkinArray(skinArray);
        } catch (Exception e) {
            if(KReaderLog.enabled) KReaderLog.debug("JSON Parse Error", e);
            return null;
        }

        return skinList;
    }
}
