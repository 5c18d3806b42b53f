/*
 * Holds one sales option for a product: a store product ID, a settlement method code, a price and
 * a point grant, read from one element of the productSellInfos array parsed by ProductInfo.
 */
package app.books.api;

import java.io.Serializable;

import jp.galnorex.kreader.android.epub.support.JsonUtils;
import jp.galnorex.kreader.android.epub.support.KReaderLog;

import org.json.JSONException;
import org.json.JSONObject;

public class ProductSellInfo implements Serializable {
	private String appStoreProductId;
	private String settlementMethodCode;
	private int productPrice;
	private int givePoint;

	public ProductSellInfo(JSONObject json) {
		try {
			appStoreProductId = JsonUtils.optString("appStoreProductId", json);
			settlementMethodCode = JsonUtils.optString("settlementMethodCode", json);
			// Absent price and point keys fall back to the passed default 0.
			productPrice = JsonUtils.optInt("productPrice", 0, json);
			givePoint = JsonUtils.optInt("givePoint", 0, json);
		} catch (JSONException e) {
			if (KReaderLog.enabled) KReaderLog.debug("JSON parse error.", e);
			throw new RuntimeException(e);
		}
	}
}
