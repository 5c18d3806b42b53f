/*
 * Serializable value holder for one book or purchasable item: a fixed product id plus optional
 * title, series, volume, flag code and type, with a cancelled mark that can only be set, never
 * cleared. The type comes from the numeric codes of ProductType and the isX checks compare against
 * it, so an instance built without a type answers false to all of them.
 */
package app.sync;

import java.io.Serializable;

@SuppressWarnings(value = "serial")
/**
 * 本/課金アイテムの情報。
 *
 */
public class ProductInfo implements Serializable {

	/**
	 * 商品プロダクトタイプ
	 */
	public enum ProductType {
		/** 購入書籍 */
		PRODUCT_NORMAL_BOOK(0),
		/** 月ぎめ定期書籍 */
		PRODUCT_SUBSCRIPTION_BOOK(1),
		/** 見本書籍 */
		PRODUCT_SAMPLE_BOOK(50),
		/** 本棚デザイン */
		PRODUCT_BOOKSHELFDESIGN(99);

		public int value;

		private ProductType(int value) {
			this.value = value;
		}
	}

	private final String productId;
	private String title;
	private Integer seriesId;
	private Integer volumeNumber;
	private String flagCode;
	private boolean cancelled = false;
	private ProductType productType;

	public ProductInfo(String productId) {
		super();
		this.productId = productId;
	}

	public ProductInfo(String productId, String title, Integer seriesId,
			Integer volumeNumber, String flagCode) {
		super();
		this.productId = productId;
		this.title = title;
		this.seriesId = seriesId;
		this.volumeNumber = volumeNumber;
		this.flagCode = flagCode;
	}

	/**
	 * A product known by its id and the number of its type; a number that names no type leaves
	 * the type null.
	 */
	public ProductInfo(String productId, int productType) {
		this(productId);
		// The codes are distinct, so at most one matches: 50 gives PRODUCT_SAMPLE_BOOK, while 2
		// leaves the type null.
		for (ProductType type : ProductType.values()) {
			if (type.value == productType) {
				this.productType = type;
			}
		}
	}

	/**
	 * Sets the type directly and leaves the flag code null, so isFlagged is false for such
	 * instances.
	 */
	ProductInfo(String productId, String title, Integer seriesId,
			Integer volumeNumber, ProductType productType) {
		super();
		this.productId = productId;
		this.title = title;
		this.seriesId = seriesId;
		this.volumeNumber = volumeNumber;
		this.productType = productType;
	}

	public void cancel() {
		cancelled = true;
	}

	public ProductType getProductType() {
		return productType;
	}

	public Integer getSeriesId() {
		return seriesId;
	}

	public String getFlagCode() {
		return flagCode;
	}

	public String getProductId() {
		return productId;
	}

	public boolean isCancelled() {
		return cancelled;
	}

	public boolean isFlagged() {
		// Only the exact code "01" counts; null or "1" gives false.
		return "01".equals(flagCode);
	}

	public boolean isNormalBook() {
		return ProductType.PRODUCT_NORMAL_BOOK == productType;
	}

	public boolean isSampleBook() {
		return ProductType.PRODUCT_SAMPLE_BOOK == productType;
	}

	public boolean isSubscriptionBook() {
		return ProductType.PRODUCT_SUBSCRIPTION_BOOK == productType;
	}
}
