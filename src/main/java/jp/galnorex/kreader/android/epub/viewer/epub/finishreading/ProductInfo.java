/*
 * Holds one product's data, built either from a database cursor row, which supplies only uuid,
 * title and thumbnail, or from a JSON product object that also supplies authors, price, sale flags
 * and delivery service types. Authors are parsed into nested AuthorInfo objects. After
 * construction only checked, selected, title, detail and thumbnail change, through setters.
 */
package jp.galnorex.kreader.android.epub.viewer.epub.finishreading;

import jp.galnorex.kreader.android.epub.support.KReaderLog;
import app.bookshelf.ui.BookInfoSource;

import android.database.Cursor;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import jp.galnorex.kreader.android.epub.support.BuildVariant;
import jp.galnorex.kreader.android.epub.support.JsonUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProductInfo implements Serializable {

    /**
     * getAuthors returns this list itself, so callers that change it change this product's
     * authors.
     */
    private final List<AuthorInfo> authors = new ArrayList<AuthorInfo>();
    private String uuid;
    private String title;
    private String thumbnailUrl;
    private int price;
    private String priceText;
    private int saleMethodType;
    private int needPoint;
    private String saleEndTime;
    private boolean adult;
    private boolean global;
    private boolean canCheck;
    private boolean checked;
    private boolean wauri;
    private String productId;
    private BookInfoSource detail;
    private boolean canReservation;
    /**
     * Stays false unless a delivery service type of 2 is found in the JSON.
     */
    private boolean digital = false;
    private boolean reserved = false;
    /**
     * Defaults to true, matching the JSON default below, so a cursor-built product counts as on
     * sale.
     */
    private boolean onSale = true;
    /**
     * Bitwise OR of the delivery service type values; the JSON constructor sets the 0 and 1 cases.
     */
    private int deliveryServiceTypes;
    private boolean selected;

    public ProductInfo(Cursor cursor) {
        // Any exception, such as a missing column from getColumnIndexOrThrow, stops reading.
        // Fields set before it keep their values and the rest keep their defaults.
        try {
            uuid = cursor.getString(cursor.getColumnIndexOrThrow("_uuid"));
            title = cursor.getString(cursor.getColumnIndexOrThrow("_title"));
            thumbnailUrl = cursor.getString(cursor.getColumnIndexOrThrow("_thumbnail_image_url"));
            canReservation = false;
        } catch(Exception ex) {

        }
    }

    public ProductInfo(JSONObject json) {
        try {
            uuid = JsonUtils.optString("uuid", json);
            title = JsonUtils.optString("productName", json);

            JSONArray authorArray;
            // A missing authors key gives an empty author list rather than an exception.
            if (json.has("authors")) {
                authorArray = json.getJSONArray("authors");
            } else {
                authorArray = new JSONArray();
            }
            for (int i = 0; i < authorArray.length(); i++) {
                // AuthorInfo turns its own JSON errors into a RuntimeException, which the catch
                // below does not handle, so one bad author entry makes this constructor throw.
                authors.add(new AuthorInfo(authorArray.getJSONObject(i)));
            }

            thumbnailUrl = JsonUtils.optString("thumbnailImageUrl", json);
            price = JsonUtils.optInt("productPrice", 0, json);
            priceText = JsonUtils.optString("productPriceString", json);
            saleMethodType = JsonUtils.optInt("productSaleMethodTypeCode", 0, json);
            needPoint = JsonUtils.optInt("needPoint", 0, json);
            saleEndTime = JsonUtils.optString("saleEndTime", json);
            adult = JsonUtils.optBoolean("r18", false, json);
            global = JsonUtils.optBoolean("isGlobal", false, json);

            canCheck = JsonUtils.optBoolean("canCheck", false, json);
            checked = JsonUtils.optBoolean("isCheck", false, json);
            wauri = JsonUtils.optBoolean("is_wauri", false, json);
            canReservation = JsonUtils.optBoolean("canReservation", false, json);
            reserved = JsonUtils.optBoolean("isReserved", false, json);
            // Unlike the other flags, isOnSale defaults to true when it is absent.
            onSale = JsonUtils.optBoolean("isOnSale", true, json);

            // productId is read only when BuildVariant.isTwBuild() is true and stays null
            // otherwise.
            if (BuildVariant.isTwBuild()) {
                productId = JsonUtils.optString("productId", json);
            }
        } catch (JSONException e) {
            // on a parse error the remaining fields keep their defaults
            return;
        }

        // This block is reached only if the first block succeeded. The early return there leaves
        // deliveryServiceTypes at 0 and digital false.
        try {
            deliveryServiceTypes = 0;
            // A missing array or a non-integer element throws, and the catch sets the value to 1,
            // replacing any partial OR. Digital may already be true by then.
            JSONArray deliveryServiceTypesArray = json.getJSONArray("deliveryServiceType");
            for (int i = 0, size = deliveryServiceTypesArray.length(); i < size; ++i) {
                // Values are ORed together: [1, 2] gives 1 | 2 = 3 and sets digital, while an
                // empty array gives 0.
                deliveryServiceTypes |= deliveryServiceTypesArray.getInt(i);
                if (2 == deliveryServiceTypesArray.getInt(i)) {
                    digital = true;
                }
            }
        } catch (JSONException e) {
            // 当該JSONArrayがレスポンスに存在しない場合
            deliveryServiceTypes = 1;
        }
    }

    public boolean isCanCheck() {
        return canCheck;
    }

    public boolean isCanReservation() {
        return canReservation;
    }

    public List<AuthorInfo> getAuthors() {
        return authors;
    }

    public int getDeliveryServiceTypes() {
        return deliveryServiceTypes;
    }

    /**
     * Holds one author entry of a product, read from a JSON object by the keys below. Only the
     * follow flag changes after construction.
     */
    public static class AuthorInfo implements Serializable {
        public static String AUTHOR_ID_KEY = "authorId";
        public static String AUTHOR_TYPE_NAME_KEY = "authorTypeName";
        public static String AUTHOR_NAME_KEY = "authorName";
        public static String IS_FOLLOW_KEY = "isFollow";

        private String authorId;
        private String authorTypeName;
        private String authorName;
        private boolean follow;

        public AuthorInfo(JSONObject json) {
            try {
                authorId = JsonUtils.optString(AUTHOR_ID_KEY, json);
                authorTypeName = JsonUtils.optString(AUTHOR_TYPE_NAME_KEY, json);
                authorName = JsonUtils.optString(AUTHOR_NAME_KEY, json);
                follow = JsonUtils.optBoolean(IS_FOLLOW_KEY, false, json);
            } catch (JSONException e) {
                // The error is logged only when KReaderLog.enabled, but it is rethrown in every
                // case.
                if (KReaderLog.enabled) {
                    KReaderLog.error("JSON parse error.", e);
                }

                throw new RuntimeException(e);
            }
        }

        public String getAuthorId() {
            return authorId;
        }

        public String getAuthorName() {
            return authorName;
        }

        public boolean isFollow() {
            return follow;
        }

        public void setFollow(boolean follow) {
            this.follow = follow;
        }
    }


    public String getTitle() {
        return title;
    }

    public int getPrice() {
        return price;
    }

    public BookInfoSource getDetail() {
        return detail;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public String getUuid() {
        return uuid;
    }

    public boolean isAdult() {
        return adult;
    }

    public boolean isChecked() {
        return checked;
    }

    public boolean isGlobal() {
        return global;
    }

    public boolean isOnSale() {
        return onSale;
    }

    public boolean isReserved() {
        return reserved;
    }

    public boolean isDigital() {
        return digital;
    }

    public boolean isWauri() {
        return wauri;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Only this setter assigns detail; neither constructor does, so getDetail returns null until
     * it is called.
     */
    public void setDetail(BookInfoSource book) {
        this.detail = book;
    }

    public void setThumbnailUrl(String thumbnailUrl) {
        this.thumbnailUrl = thumbnailUrl;
    }

}
