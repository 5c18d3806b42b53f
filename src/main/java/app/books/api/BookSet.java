/*
 * Describes one set: an ID, a name and an update date read from JSON, plus a display order and
 * item count that are filled only through setters. parseList turns each element of a JSON array
 * into a BookSet through the private JSON constructor. The public no-argument constructor builds
 * an empty set whose fields are then assigned by hand.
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

/**
 * JSONから変換したセットVO.
 *
 */
public class BookSet implements Serializable {

	/** セットID */
	private String setId;

	/** セット名 */
	private String setName;

	/** セット 更新日時 */
	private Date updateDate;

	/** セット 表示順 */
	private Integer order;

	/** セット 商品数 */
	private Integer count;

	/**
	 * コンストラクタ
	 */
	public BookSet() {
	}

	/**
	 * コンストラクタ
	 */
    private BookSet(JSONObject obj) {
		try {
			this.setId = JsonUtils.optString("setId", obj);
			this.setName = JsonUtils.optString("setName", obj);
			// optDate converts the value to a Date; order and count are not read from JSON and
			// stay null here.
			this.updateDate = JsonUtils.optDate("updateDate", obj);
		} catch (JSONException e) {
            if (KReaderLog.enabled) KReaderLog.debug("JSON parse error.", e);
			throw new RuntimeException(e);
		}
	}

	/**
	 * JSONArrayからのオブジェクト変換処理
	 * @param array セット情報JSON配列
	 * @return セットのリスト、変換に失敗した場合はnull
	 */
	public static List parseList(JSONArray array) {
		// The list is built in array order and returned only if every element converts.
		List products = new ArrayList();
		try {
			// The length is read once into c; an empty array returns an empty list, not null.
			for (int i = 0, c = array.length(); i < c; i++) {
				JSONObject obj = array.getJSONObject(i);
				// An error thrown inside the constructor is a RuntimeException, which the catch
				// below does not handle, so it propagates to the caller.
				products.add(new BookSet(obj));
			}
			return products;
		} catch (JSONException e) {
        	if (KReaderLog.enabled) KReaderLog.debug("JSON Parse Error", e);
		}
		// Reached only after a JSONException, for example when an element is not an object; the
		// elements converted so far are discarded.
		return null;
	}


	/**
	 * @return setId
	 */
	public String getSetId() {
		return setId;
	}

	/**
	 * @return setName
	 */
	public String getSetName() {
		return setName;
	}

	/**
	 * @return updateDate
	 */
	public Date getUpdateDate() {
		return updateDate;
	}

	/**
	 * @return count
	 */
	public Integer getCount() {
		// Null unless setCount was called, since the JSON constructor never sets it.
		return count;
	}

	/**
	 * @param setId セットId
	 */
	public void setSetId(String setId) {
		this.setId = setId;
	}

	/**
	 * @param setName セット名
	 */
	public void setSetName(String setName) {
		this.setName = setName;
	}

	/**
	 * @param updateDate アップデート時刻
	 */
	public void setUpdateDate(Date updateDate) {
		this.updateDate = updateDate;
	}

	/**
	 * @param order セット表示順
	 */
	public void setOrder(Integer order) {
		this.order = order;
	}

	/**
	 * @param count セット商品数
	 */
	public void setCount(Integer count) {
		this.count = count;
	}
}
