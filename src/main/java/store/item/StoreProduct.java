/*
 * Holds one store product, built either from a JSON object or from a database cursor row, and
 * exposes it for display. The JSON path fills author objects, price and sale fields, flags and
 * delivery types. The cursor path fills only uuid, title, thumbnail and a flat author array.
 * getAuthorsText prefers the parsed author objects and falls back to that array, and
 * getPriceDisplay hands the price fields to TextFormatter.resolveLabel. Selection, download state
 * and local status are set later through setters.
 */
package store.item;

import app.bookshelf.ui.BookInfoSource;

import app.db.BookDatabase;

import app.books.api.AuthorInfo;
import app.books.api.TextFormatter;

import android.content.Context;
import android.database.Cursor;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import jp.galnorex.kreader.android.epub.support.FontStorageType;
import jp.galnorex.kreader.android.epub.support.JsonUtils;
import jp.galnorex.kreader.android.epub.support.BuildVariant;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StoreProduct implements Serializable {
    /**
     * AuthorInfo entries parsed from JSON. Both constructors create it empty, and only the JSON
     * constructor adds to it.
     */
    private final List items;
    /**
     * Flat array from the cursor's _authors column, read in groups of three. It stays null for
     * JSON-built products.
     */
    private String[] authors;
    private BookInfoSource downloadState;
    private FontStorageType localStatus;
    private int needPoint;
    private boolean selected;
    private int price;
    private String priceString;
    private boolean r18;
    private String productId;
    private int saleMethodType;
    private String thumbnailUrl;
    private String title;
    private String uuid;
    private boolean wauri;
    /**
     * Bitwise OR of every listed delivery type.
     */
    private int deliveryServiceType;

    public StoreProduct(JSONObject object) {
        this.items = new ArrayList();
        // A JSONException here is swallowed, so the product is returned part-filled: fields read
        // before the failure keep their values, and later ones stay null, 0 or false.
        try {
            this.uuid = JsonUtils.optString("uuid", object);
            this.title = JsonUtils.optString("productName", object);
            // A missing "authors" key gives an empty array, so no authors are added. An element
            // that is not an object throws and ends parsing early.
            JSONArray authorArray = !object.has("authors") ? new JSONArray() : object.getJSONArray("authors");
            int index = 0;
            int length = authorArray.length();
            while (index < length) {
                this.items.add(new AuthorInfo(authorArray.getJSONObject(index)));
                ++index;
            }
            this.thumbnailUrl = JsonUtils.optString("thumbnailImageUrl", object);
            this.price = JsonUtils.optInt("productPrice", 0, object);
            this.priceString = JsonUtils.optString("productPriceString", object);
            this.saleMethodType = JsonUtils.optInt("productSaleMethodTypeCode", 0, object);
            this.needPoint = JsonUtils.optInt("needPoint", 0, object);
            this.r18 = JsonUtils.optBoolean("r18", false, object);
            this.wauri = JsonUtils.optBoolean("is_wauri", false, object);
            // Outside this build variant, productId stays null.
            if (BuildVariant.isTwBuild()) {
                this.productId = JsonUtils.optString("productId", object);
            }
            // Delivery service types are combined as bit flags; 1 is used when they cannot be read.
            try {
                JSONArray deliveryTypes = object.getJSONArray("deliveryServiceType");
                // Example: [2, 4] gives 6, and an empty array gives 0.
                this.deliveryServiceType = 0;
                int typeIndex = 0;
                int count = deliveryTypes.length();
                while (typeIndex < count) {
                    this.deliveryServiceType |= deliveryTypes.getInt(typeIndex);
                    ++typeIndex;
                }
                return;
            }
            catch (JSONException ex) {
                // This also replaces any bits already OR-ed in if a later element fails to read as
                // an int.
                this.deliveryServiceType = 1;
                return;
            }
        }
        catch (JSONException ex) {
            return;
        }
    }

    /**
     * Any exception while reading columns is caught, leaving the remaining fields null. Price,
     * points and flags are never set on this path.
     */
    public StoreProduct(Cursor cursor) {
        this.items = new ArrayList();
        try {
            this.uuid = cursor.getString(cursor.getColumnIndex("_uuid"));
            this.title = cursor.getString(cursor.getColumnIndex("_title"));
            this.authors = BookDatabase.splitIds(cursor.getString(cursor.getColumnIndex("_authors")));
            this.thumbnailUrl = cursor.getString(cursor.getColumnIndex("_thumbnail_image_url"));
            return;
        }
        catch (Exception ex) {
            return;
        }
    }

    /**
     * Read only by getPriceDisplay.
     */
    private String getPriceString() {
        return this.priceString;
    }

    public List getItems() {
        return this.items;
    }

    public BookInfoSource getDownloadState() {
        return this.downloadState;
    }

    public int getNeedPoint() {
        return this.needPoint;
    }

    public int getPrice() {
        return this.price;
    }

    public int getSaleMethodType() {
        return this.saleMethodType;
    }

    public String getAuthorsText() {
        if (this.getItems() != null) {
            // Parsed author objects take precedence. A cursor-built product has none, so it falls
            // through to the flat array.
            if (this.getItems().size() > 0) {
                return TextFormatter.joinNames((List<AuthorInfo>)this.getItems());
            }
        }
        if (this.authors != null) {
            if (this.authors.length > 0) {
                // Stored authors come in groups of three; the second entry of each group is shown.
                StringBuilder stringBuilder = new StringBuilder();
                int i = 0;
                // Example: ["a","Alice","x","b","Bob","y"] gives "Alice / Bob". A trailing
                // incomplete group is skipped, so a length of 1 or 2 yields "".
                while (i + 2 < this.authors.length) {
                    if (i > 0) {
                        stringBuilder.append(" / ");
                    }
                    stringBuilder.append(this.authors[i + 1]);
                    i += 3;
                }
                return stringBuilder.toString();
            }
        }
        // Returned when neither source holds any authors.
        return "";
    }

    public int getDeliveryServiceTypes() {
        return this.deliveryServiceType;
    }

    /**
     * For cursor-built products the inputs are 0, 0, null and 0, because that constructor never
     * sets them.
     */
    public String getPriceDisplay(Context context) {
        int saleMethodType = this.getSaleMethodType();
        int price = this.getPrice();
        String priceString = this.getPriceString();
        int needPoint = this.getNeedPoint();
        return TextFormatter.resolveLabel(saleMethodType, price, priceString, needPoint, context);
    }

    public String getProductId() {
        return this.productId;
    }

    public String getThumbnailUrl() {
        return this.thumbnailUrl;
    }

    public String getTitle() {
        return this.title;
    }

    public String getUuid() {
        return this.uuid;
    }

    public boolean isR18() {
        return this.r18;
    }

    /**
     * False until setSelected changes it.
     */
    public boolean isSelected() {
        return this.selected;
    }

    public boolean isWauri() {
        return this.wauri;
    }

    public void setDownloadState(BookInfoSource itemState) {
        this.downloadState = itemState;
    }

    /**
     * Where the matching local book is stored (ContentLoadTask sets it for products that have one).
     */
    public void setLocalStatus(FontStorageType localStatus) {
        this.localStatus = localStatus;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
