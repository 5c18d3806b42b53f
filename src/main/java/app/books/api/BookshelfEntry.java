/*
 * Holds a bookshelf entry for one set: its ID, name, a transaction ID, an update time and three
 * sort-related strings, all read from a JSON object. The private constructor does the reading and
 * turns a JSONException into a RuntimeException. The static parse wraps it and returns null on any
 * failure. The public no-argument constructor leaves every field null.
 */
package app.books.api;

import java.io.Serializable;
import java.util.Date;

import jp.galnorex.kreader.android.epub.support.JsonUtils;
import jp.galnorex.kreader.android.epub.support.KReaderLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSONから変換したセットVO.
 *
 */
public class BookshelfEntry implements Serializable {
	/**
	 * These fields have only getters, so after construction an entry changes only through the
	 * private JSON constructor.
	 */
	private String setId;					// セットID
	private String setName;					// セット名
	private String tranId;					// tranId
	private Date setUpdateTime;				// セット更新時刻
	/**
	 * Kept as raw strings; no sort order is interpreted here.
	 */
	private String bookshelfSort;			// 本棚の並び順
	private String autoOrder;				// 自動ソートの並び順
	/**
	 * Stored as text, unlike setUpdateTime, which is converted to a Date.
	 */
	private String manualOrderTime;			// 手動ソート実施日時

	/**
	 * コンストラクタ
	 */
	public BookshelfEntry() {
	}

	/**
	 * コンストラクタ
	 */
    private BookshelfEntry(JSONObject obj) {
		try {
			this.setId = JsonUtils.optString("setId", obj);
			this.setName = JsonUtils.optString("setName", obj);
			this.tranId = JsonUtils.optString("tranId", obj);
			// The only field converted to a Date rather than kept as a string.
			this.setUpdateTime = JsonUtils.optDate("setUpdateTime", obj);
			// The JSON key is all lowercase, "bookshelfsort", unlike the field name, so the exact
			// spelling matters when matching server data.
			this.bookshelfSort = JsonUtils.optString("bookshelfsort", obj);
			this.autoOrder = JsonUtils.optString("autoOrder", obj);
			this.manualOrderTime = JsonUtils.optString("manualOrderTime", obj);
		} catch (JSONException e) {
            if (KReaderLog.enabled) KReaderLog.debug("JSON parse error.", e);
			throw new RuntimeException(e);
		}
	}

	/**
	 * JSONObjectからのオブジェクト変換処理
	 * @param obj セット情報JSON
	 * @return 変換したオブジェクト、失敗した場合はnull
	 */
	public static BookshelfEntry parse(JSONObject obj) {
		// Catching Exception also covers the RuntimeException thrown by the constructor, so a
		// malformed object yields null instead of an exception.
		try {
			return new BookshelfEntry(obj);
		} catch (Exception e) {
        	if (KReaderLog.enabled) KReaderLog.debug("JSON Parse Error", e);
		}
		// Callers must check for null, since a failed parse never throws.
		return null;
	}

	/**
	 * @return autoOrder
	 */
	public String getAutoOrder() {
		return this.autoOrder;
	}


	/**
	 * @return bookshelfSort
	 */
	public String getBookshelfSort() {
		return this.bookshelfSort;
	}

	/**
	 * @return setId
	 */
	public String getSetId() {
		return setId;
	}

	/**
	 * @return manualOrderTime
	 */
	public String getManualOrderTime() {
		return this.manualOrderTime;
	}

	/**
	 * @return setName
	 */
	public String getSetName() {
		return setName;
	}

	/**
	 * @return setUpdateTime
	 */
	public Date getSetUpdateTime() {
		return setUpdateTime;
	}

	/**
	 * @return tranId
	 */
	public String getTranId() {
		return tranId;
	}
}
