/*
 * Builds a book product value from one JSON object. The constructor gives each instance a fresh
 * random UUID, prefixes the external link product ID with "E", reads the other string fields, and
 * builds one AuthorInfo per element of an optional "authors" array. It then replaces a null type,
 * name, URL, Android URL or thumbnail URL with an empty string. Any JSON error, including one from
 * a nested author, ends construction with an unchecked exception.
 */
package app.books.api;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import jp.galnorex.kreader.android.epub.support.JsonUtils;
import jp.galnorex.kreader.android.epub.support.KReaderLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSONから変換した書籍情報VO.
 *
 */
@SuppressWarnings("rawtypes")
public class BookProduct implements Serializable {

	/** 生成時に割り当てる一意なID */
	private String uuid;

	/** 書籍・雑誌タイトルID */
	private String externalId;

	/** 書籍・雑誌・セットタイプ */
	private String type;

	/** 書籍・雑誌タイトル名称 */
	private String productName;

	/** 書籍・雑誌紹介URL */
	private String url;

	/**  Android向け書籍・雑誌紹介URL */
    private String androidUrl;

	/** 外部サービスID */
	private String externalServiceId;

	/** ISBNコード */
	private String isbn;

	/** 書籍・雑誌画像URL */
	private String thumbnailImageUrl;

	/** 購入日 */
	private String registDate;

	/** 配信ステータス */
	private String deliveryStatus;

	/** 著者情報 */
	private final List authors = new ArrayList();

	/**
	 * コンストラクタ、未設定の文字列項目は空文字にする
	 * @param obj 商品情報
	 */
    public BookProduct(JSONObject obj) {
		try {
			// Random per instance, so two products built from the same JSON get different UUIDs;
			// setUuid can replace it later.
			this.uuid = UUID.randomUUID().toString();
			// String concatenation always yields a string, so externalId is never null; for
			// example, an ID of 123 becomes "E123".
			this.externalId = "E" + JsonUtils.optString("externalLinkProductId", obj);
			this.type = JsonUtils.optString("type", obj);
			this.productName = JsonUtils.optString("productName", obj);
			this.url = JsonUtils.optString("url", obj);
            this.androidUrl = JsonUtils.optString("androidUrl", obj);
	        this.externalServiceId = JsonUtils.optString("externalServiceId", obj);
	        this.isbn = JsonUtils.optString("isbn", obj);
	        this.thumbnailImageUrl = JsonUtils.optString("thumbnailImageUrl", obj);
            // A missing "authors" key is treated as an empty array, so the loop below runs zero
            // times; a present value that is not an array makes getJSONArray throw JSONException.
            final JSONArray authorsArray = obj.has("authors") ? obj.getJSONArray("authors") : new JSONArray();
			for (int i = 0; i < authorsArray.length(); i++) {
				// A failing author throws RuntimeException, which the JSONException catch below
				// does not intercept, so it leaves this constructor unchanged.
				AuthorInfo authorInfo = new AuthorInfo(authorsArray.getJSONObject(i));
				authors.add(authorInfo);
			}
			this.registDate = JsonUtils.optString("registDate", obj);
			this.deliveryStatus = JsonUtils.optString("deliveryStatus", obj);

			// Only these five fields are normalised to ""; isbn, externalServiceId, registDate and
			// deliveryStatus keep whatever optString returned.
			if (this.type == null)
				this.type = "";
			if (this.productName == null)
				this.productName = "";
			if (this.url == null)
				this.url = "";
            if (this.androidUrl == null)
                this.androidUrl = "";
			if (this.thumbnailImageUrl == null)
				this.thumbnailImageUrl = "";
		} catch (JSONException e) {
            if (KReaderLog.enabled) KReaderLog.debug("JSON parse error.", e);
			// Callers get an unchecked exception rather than a partly filled product.
			throw new RuntimeException(e);
		}
	}


	/**
	 *
	 * @return 配信ステータス
	 */
	public String getDeliveryStatus() {
		return deliveryStatus;
	}

	/**
	 * @return 外部サービスID
	 */
	public String getExternalServiceId() {
		return externalServiceId;
	}

	/**
	 * @return ISBNコード
	 */
	public String getIsbn() {
		return isbn;
	}

	/**
	 * @return 商品の外部ID
	 */
	public String getExternalId() {
		return externalId;
	}

	/**
	 * @return productName
	 */
	public String getProductName() {
		return productName;
	}

	/**
	 * @return registDate
	 */
	public String getRegistDate() {
		return registDate;
	}

	/**
	 * @return thumbnailImageUrl
	 */
	public String getThumbnailImageUrl() {
		return thumbnailImageUrl;
	}

	/**
	 * @return type
	 */
	public String getType() {
		return type;
	}

	/**
	 * @return androidUrl
	 */
	public String getAndroidUrl() {
        return androidUrl;
    }

    /**
	 * @return url
	 */
	public String getUrl() {
		return url;
	}

	public String getUuid() {
		return uuid;
	}

	/**
	 * Overwrites the random UUID assigned in the constructor.
	 */
	public void setUuid(String uuid) {
		this.uuid = uuid;
	}
}
