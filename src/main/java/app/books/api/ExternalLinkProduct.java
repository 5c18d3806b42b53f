/*
 * Wraps a BookProduct parsed from each entry of an "externalLinkProducts" JSON array.
 * parseExternalLinkProducts finds the array and passes it to parseProductArray, which builds one
 * object per element and returns null if reading fails.
 */
package app.books.api;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import jp.galnorex.kreader.android.epub.support.KReaderLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ExternalLinkProduct implements Serializable {
    private BookProduct product;

    private ExternalLinkProduct(JSONObject json) {
        try {
            // Uses the nested "product" object when present; otherwise the whole entry is treated
            // as the product.
            this.product = json.has("product") ? new BookProduct(json.getJSONObject("product")) : new BookProduct(json);
        } catch (JSONException e) {
            if(KReaderLog.enabled) KReaderLog.debug("JSON parse error.", e);
            throw new RuntimeException(e);
        }
    }

    public BookProduct getProduct() {
        return product;
    }

    /**
     * externalLinkProductsの抽出メソッド。
     * @param jsonObj JSONObject
     * @return List<ExternalLinkProduct>
     */
    public static List<ExternalLinkProduct> parseExternalLinkProducts(JSONObject jsonObj) {
        try {
            if (jsonObj.has("externalLinkProducts")) {
                JSONArray json = jsonObj.getJSONArray("externalLinkProducts");
                return parseProductArray(json);
            }
            // A missing key and a parse error both give null, so the result alone cannot tell them
            // apart.
            return null;
        } catch (Exception e) {
            if(KReaderLog.enabled) KReaderLog.debug("JSON Parse Error", e);
            return null;
        }
    }

    /**
     * Keeps the array order. An empty array gives an empty list, not null.
     */
    public static List<ExternalLinkProduct> parseProductArray(JSONArray json) {
        List<ExternalLinkProduct> productList = new ArrayList<>();
        try {
            for(int i = 0, len = json.length(); i < len; ++i) {
                JSONObject jsonObject = json.getJSONObject(i);
                productList.add(new ExternalLinkProduct(jsonObject));
            }
        } catch (JSONException e) {
            if(KReaderLog.enabled) KReaderLog.debug("JSON Parse Error", e);
            return null;
        }
        return productList;
    }
}
