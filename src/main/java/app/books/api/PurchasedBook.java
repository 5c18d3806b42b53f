/*
 * Represents one purchased book: its ProductInfo plus font code, buy time, delivery status, and
 * store and member numbers. The private JSON constructor serves parseBooks and parseBookArray,
 * which read a "books" array. The public two-argument constructor takes the delivery status from
 * the caller and also accepts a "book" key. The no-argument constructor and the setters let
 * callers build or adjust an instance by hand. JSON errors in a constructor become a
 * RuntimeException, while the list parsers return null instead of a partial list.
 */
package app.books.api;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import jp.galnorex.kreader.android.epub.support.BuildVariant;
import jp.galnorex.kreader.android.epub.support.JsonUtils;
import jp.galnorex.kreader.android.epub.support.KReaderLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PurchasedBook implements Serializable {

    private ProductInfo product;
    private String fontCode;
    private String buyTime;
    private String deliveryStatus;
    private int buyStore;
    private int buyMember;

    private PurchasedBook(JSONObject json) {
        try {
            // Product fields come from the nested "product" object when present, otherwise from
            // the entry itself.
            this.product = json.has("product") ? new ProductInfo(json.getJSONObject("product")) : new ProductInfo(json);
            this.fontCode = JsonUtils.optString("fontCode", json);
            this.buyTime = JsonUtils.optString("buyTime", json);
            this.deliveryStatus = JsonUtils.optString("deliveryStatus", json);
            // The default for a missing buyStore or buyMember depends on the build variant: 0 when
            // BuildVariant.isBwBuild() is true, else 1. For example, an entry without buyStore
            // gives 0 in one build and 1 in the other.
            if(BuildVariant.isBwBuild()){
                this.buyStore = JsonUtils.optInt("buyStore", 0, json);
                this.buyMember = JsonUtils.optInt("buyMember", 0, json);
            } else {
                this.buyStore = JsonUtils.optInt("buyStore", 1, json);
                this.buyMember = JsonUtils.optInt("buyMember", 1, json);
            }
        } catch (JSONException e) {
            if(KReaderLog.enabled) KReaderLog.debug("JSON parse error.", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Leaves every field null or 0, for callers that fill it through the setters.
     */
    public PurchasedBook(){
    }

    /**
     * Looks for the product under "product", then "book", then the object itself. deliveryStatus
     * comes from the status argument and is never read from JSON. buyStore and buyMember default
     * to 0 whatever the build variant.
     */
    public PurchasedBook(JSONObject json, String status) {
        try {
            this.product = json.has("product") ? new ProductInfo(json.getJSONObject("product")) : (json.has("book") ? new ProductInfo(json.getJSONObject("book")) : new ProductInfo(json));
            this.fontCode = JsonUtils.optString("fontCode", json);
            this.buyTime = JsonUtils.optString("buyTime", json);
            this.deliveryStatus = status;
            this.buyStore = JsonUtils.optInt("buyStore", 0, json);
            this.buyMember = JsonUtils.optInt("buyMember", 0, json);

        } catch (JSONException e) {
            if(KReaderLog.enabled) KReaderLog.debug("JSON parse error.", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Keeps the array order, and an empty array gives an empty list. A JSONException while reading
     * an element gives null, but a RuntimeException from the constructor passes through to the
     * caller.
     */
    public static List<PurchasedBook> parseBookArray(JSONArray json) {
        List<PurchasedBook> bookList = new ArrayList<>();
        try {
            for(int i = 0, len = json.length(); i < len; ++i) {
                JSONObject jsonObject = json.getJSONObject(i);
                bookList.add(new PurchasedBook(jsonObject));
            }
        } catch (JSONException e) {
            if(KReaderLog.enabled) KReaderLog.debug("JSON Parse Error", e);
            return null;
        }
        return bookList;
    }

    public static List<PurchasedBook> parseBooks(JSONObject json) {
        List<PurchasedBook> bookList;

        try {
            // Throws when "books" is missing or is not an array. Because any Exception is caught
            // here, including one from a constructor, the result is then null.
            JSONArray bookArray = json.getJSONArray("books");
            bookList = parseBookArray(bookArray);
        } catch (Exception e) {
            if(KReaderLog.enabled) KReaderLog.debug("JSON Parse Error", e);
            return null;
        }

        return bookList;
    }

    public int getBuyMember() {
        return buyMember;
    }

    public int getBuyStore() {
        return buyStore;
    }

    public String getBuyTime() {
        return buyTime;
    }

    public String getDeliveryStatus() {
        return deliveryStatus;
    }

    public ProductInfo getProduct() {
        return product;
    }

    public void setBuyMember(int buyMember) {
        this.buyMember = buyMember;
    }

    public void setBuyStore(int buyStore) {
        this.buyStore = buyStore;
    }

    public void setBuyTime(String buyTime) {
        this.buyTime = buyTime;
    }

    public void setDeliveryStatus(String deliveryStatus) {
        this.deliveryStatus = deliveryStatus;
    }

    public void setProduct(ProductInfo product) {
        this.product = product;
    }
}
