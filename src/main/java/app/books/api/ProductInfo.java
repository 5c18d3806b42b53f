/*
 * Builds a product's catalogue record from one JSON object: scalar fields for names, IDs, URLs,
 * version and series data, flags and dates, plus three lists filled from nested arrays. The
 * constructor reads each key in a fixed order through JsonUtils helpers, passing 0, 0d or false as
 * the default for numeric and boolean keys. The author and sell-info lists are filled by handing
 * each array element to the AuthorInfo and ProductSellInfo constructors. A JSONException raised
 * while reading is logged only when KReaderLog.enabled is set, then rethrown as a
 * RuntimeException, so a partly read object is never returned to the caller.
 */
package app.books.api;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jp.galnorex.kreader.android.epub.support.JsonUtils;
import jp.galnorex.kreader.android.epub.support.KReaderLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProductInfo implements Serializable {
	/** 著者情報 */
	private final List authors = new ArrayList();
	/** サンプル画像URLリスト */
	private final List sampleImageUrls = new ArrayList();
	/** 商材販売情報 */
	private final List productSellInfos = new ArrayList();
	/** 商材名 */
	private String productName;
	/** 商材ID */
	private String productId;
	/** 会社名 */
	private String companyName;
	/** 著作権情報 */
	private String copyRightString;
	/** 表紙画像URL */
	private String coverImageUrl;
	/** DRM有効期限 */
	private Date drmTimeLimit;
	/** ファイルバージョン */
	private int fileVersion;
	/** モラル種別コード */
	private String moralTypeCode;
	/** レーベルID */
	private int labelId;
	/** レーベル名 */
	private String labelName;
	/** ライセンスユニットURL */
	private String licenceUnitUrl;
	/** 必要ポイント */
	private int needPoint;
	/** 商材説明文 詳細 */
	private String productExplanationDetails;
	/** 商材説明文 短文 */
	private String productExplanationShort;
	/** 商材名カナ */
	private String productNameKana;
	/** 商材販売方法種別コード */
	private int productSaleMethodTypeCode;
	/** 商材種別コード */
	private String productTypeCode;
	/** 商材種別名 */
	private String productTypeName;
	/** 商材バージョン:システム */
	private String productVersionSys;
	/** 商材バージョン:表示 */
	private String productVersionDisp;
	/** 出版日付 */
	private String publishDate;
	/** 販売開始日 */
	private Date saleStartTime;
	/** シリーズID */
	private int seriesId;
	/** 巻数 */
	private double seriesNo;
	/** シリーズ名 */
	private String seriesName;
	/** シリーズ名カナ */
	private String seriesNameKana;
	/** サムネイル画像URL */
	private String thumbnailImageUrl;
	/** ツイッター出力可否 */
	private boolean twitterOutputFlag;
	/** コミックフラグ */
	private boolean comicFlag;
	/** バージョンアップ期限日時 */
	private Date versionupLimitTime;
	/** バージョンアップ期限日時 (versionupLimitTime と同じキーから取得) */
	private Date versionupLimitDate;
	/** BVファイルバージョン */
	private int bvFileVersion;
	/** BV形式での公開の有無 */
	private int bvOpenFlag;
	/** BV音声映像種別コード */
	private int bvAudioVisualTypeCode;
	/** OMFフラグ */
	private boolean omfFlag;
	/** カテゴリーID */
	private int categoryId;
	/** カテゴリー名 */
	private String categoryName;
	/** product UUID */
	private String uuid;
	/** Android用実行URL */
	private String androidUrl;
	/** スタートアップ実行URL */
	private String startUpUrl;
	/** 外部URL */
	private String externalLinkUrl;

	/**
	 * The three lists are final and start empty, so this constructor only appends to them. A
	 * JSONObject with none of the keys still yields an object whose strings and dates are whatever
	 * optString and optDate return and whose numbers and flags are the passed defaults.
	 */
	public ProductInfo(JSONObject json) {
		try {
			productName = JsonUtils.optString("productName", json);
			productId = JsonUtils.optString("productId", json);
			companyName = JsonUtils.optString("companyName", json);
			copyRightString = JsonUtils.optString("copyRightString", json);
			coverImageUrl = JsonUtils.optString("coverImageUrl", json);
			// optDate turns the drmTimeLimit value into a Date; the formats it accepts are decided
			// inside JsonUtils.
			drmTimeLimit = JsonUtils.optDate("drmTimeLimit", json);
			fileVersion = JsonUtils.optInt("fileVersion", 0, json);
			moralTypeCode = JsonUtils.optString("moralTypeCode", json);
			labelId = JsonUtils.optInt("labelId", 0, json);
			labelName = JsonUtils.optString("labelName", json);
			licenceUnitUrl = JsonUtils.optString("licenceUnitUrl", json);
			needPoint = JsonUtils.optInt("needPoint", 0, json);
			productExplanationDetails = JsonUtils.optString("productExplanationDetails", json);
			productExplanationShort = JsonUtils.optString("productExplanationShort", json);
			productNameKana = JsonUtils.optString("productNameKana", json);
			productSaleMethodTypeCode = JsonUtils.optInt("productSaleMethodTypeCode", 0, json);
			productTypeCode = JsonUtils.optString("productTypeCode", json);
			productTypeName = JsonUtils.optString("productTypeName", json);
			productVersionSys = JsonUtils.optString("productVersionSys", json);
			productVersionDisp = JsonUtils.optString("productVersionDisp", json);

			// publishDate stays the raw string from the JSON, while drmTimeLimit, saleStartTime
			// and versionupLimitTime go through optDate and are stored as Date.
			publishDate = JsonUtils.optString("publishDate", json);

			saleStartTime = JsonUtils.optDate("saleStartTime", json);
			seriesId = JsonUtils.optInt("seriesId", 0, json);
			// seriesNo is read as a double, so a volume number such as 1.5 keeps its fraction; the
			// passed default is 0d.
			seriesNo = JsonUtils.optDouble("seriesNo", 0d, json);
			seriesName = JsonUtils.optString("seriesName", json);
			seriesNameKana = JsonUtils.optString("seriesNameKana", json);
			thumbnailImageUrl = JsonUtils.optString("thumbnailImageUrl", json);
			twitterOutputFlag = JsonUtils.optBoolean("twitterOutputFlag", false, json);
			comicFlag = JsonUtils.optBoolean("comicFlag", false, json);
			versionupLimitTime = JsonUtils.optDate("versionupLimitTime", json);
			versionupLimitDate = JsonUtils.optDate("versionupLimitTime", json);
			bvFileVersion = JsonUtils.optInt("bvFileVersion", 0, json);
			// bvOpenFlag is kept as an int rather than a boolean, unlike twitterOutputFlag,
			// comicFlag and omfFlag, so any numeric value read is preserved as is.
			bvOpenFlag = JsonUtils.optInt("bvOpenFlag", 0, json);
			bvAudioVisualTypeCode = JsonUtils.optInt("bvAudioVisualTypeCode", 0, json);
			omfFlag = JsonUtils.optBoolean("omfFlag", false, json);
			categoryId = JsonUtils.optInt("categoryId", 0, json);
			categoryName = JsonUtils.optString("categoryName", json);
			uuid = JsonUtils.optString("uuid", json);
			androidUrl = JsonUtils.optString("androidUrl", json);
			startUpUrl = JsonUtils.optString("startUpUrl", json);
			externalLinkUrl = JsonUtils.optString("externalLinkUrl", json);

			// Absent arrays become an empty JSONArray so the loop below runs zero times; a key
			// that is present but holds something other than an array makes getJSONArray throw
			// JSONException.
			JSONArray sampleImages = json.has("sampleImageUrls") ? json.getJSONArray("sampleImageUrls") : new JSONArray();
			for (int i=0; i<sampleImages.length(); i++) {
				// URLs are stored in the same order as the JSON array.
				sampleImageUrls.add(sampleImages.getString(i));
			}

			JSONArray authorJsons = json.has("authors") ? json.getJSONArray("authors") : new JSONArray();
			for (int i=0; i<authorJsons.length(); i++) {
				JSONObject author = authorJsons.getJSONObject(i);
				// Each element must be a JSON object; AuthorInfo parses it, and
				// TextFormatter.joinNames later casts these list elements back to AuthorInfo.
				authors.add(new AuthorInfo(author));
			}

			JSONArray sellInfoJsons = json.has("productSellInfos") ? json.getJSONArray("productSellInfos") : new JSONArray();
			for (int i=0; i<sellInfoJsons.length(); i++) {
				JSONObject productSellInfoJson = sellInfoJsons.getJSONObject(i);
				// Each sales option becomes a ProductSellInfo, whose own constructor wraps its
				// JSONException the same way this one does.
				productSellInfos.add(new ProductSellInfo(productSellInfoJson));
			}
		} catch (JSONException e) {
			if (KReaderLog.enabled) KReaderLog.debug("JSON parse error.", e);
			throw new RuntimeException(e);
		}
	}

	public int getSeriesId() {
		return seriesId;
	}

	public String getSeriesName() {
		return seriesName;
	}

	public String getSeriesNameKana() {
		return seriesNameKana;
	}

	public double getSeriesNo() {
		return seriesNo;
	}

	public String getThumbnailImageUrl() {
		return thumbnailImageUrl;
	}

	public boolean getTwitterOutputFlag() {
		return twitterOutputFlag;
	}

	public String getUuid() {
		return uuid;
	}

	/**
	 * Returns the internal list, not a copy, so a caller that adds or removes entries changes this
	 * ProductInfo; its elements are AuthorInfo objects.
	 */
	public List getAuthors() {
		return authors;
	}

	public int getCategoryId() {
		return categoryId;
	}

	public String getCategoryName() {
		return categoryName;
	}

	public boolean getComicFlag() {
		return comicFlag;
	}

	public String getCompanyName() {
		return companyName;
	}

	public String getCopyRightString() {
		return copyRightString;
	}

	public String getCoverImageUrl() {
		return coverImageUrl;
	}

	public Date getDrmTimeLimit() {
		return drmTimeLimit;
	}

	public int getFileVersion() {
		return fileVersion;
	}

	public int getBvFileVersion() {
		return bvFileVersion;
	}

	public int getBvOpenFlag() {
		return bvOpenFlag;
	}

	public int getLabelId() {
		return labelId;
	}

	public String getLabelName() {
		return labelName;
	}

	public String getLicenceUnitUrl() {
		return licenceUnitUrl;
	}

	public String getMoralTypeCode() {
		return moralTypeCode;
	}

	public int getBvAudioVisualTypeCode() {
		return bvAudioVisualTypeCode;
	}

	public boolean getOmfFlag() {
		return omfFlag;
	}

	public String getProductExplanationDetails() {
		return productExplanationDetails;
	}

	public String getProductExplanationShort() {
		return productExplanationShort;
	}

	public String getProductId() {
		return productId;
	}

	public String getProductName() {
		return productName;
	}

	public String getProductNameKana() {
		return productNameKana;
	}

	public String getProductVersionDisp() {
		return productVersionDisp;
	}

	public String getProductVersionSys() {
		return productVersionSys;
	}

	public Date getVersionupLimitTime() {
		return versionupLimitTime;
	}

	public String getPublishDate() {
		return publishDate;
	}
}
