/*
 * Holds one author's name, kana reading and author type name, read once from a JSON object by the
 * constructor and exposed only through getters.
 */
package app.books.api;

import java.io.Serializable;

import jp.galnorex.kreader.android.epub.support.JsonUtils;
import jp.galnorex.kreader.android.epub.support.KReaderLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSONから変換した作者情報VO.
 *
 */
public class AuthorInfo implements Serializable {
	/**
	 * 作者名
	 */
	private String authorName;

    /**
     * 作者名(カナ)
     */
    private String authorNameKana;

    /**
     * 著者種別名
     */
    private String authorTypeName;

	/**
	 * JSONObjectからのAuthorInfoオブジェクト生成処理
	 * @param obj 作者情報JSON
	 */
    public AuthorInfo(JSONObject obj) {
		try {
			// The three keys are read in order; a JSONException from any of them skips the rest
			// and goes to the catch block.
			this.authorName = JsonUtils.optString("authorName", obj);
			this.authorNameKana = JsonUtils.optString("authorNameKana", obj);
			this.authorTypeName = JsonUtils.optString("authorTypeName", obj);
		} catch (JSONException e) {
            if (KReaderLog.enabled) KReaderLog.debug("JSON parse error.", e);
			// Rewrapping as an unchecked exception lets callers, such as the author loop in
			// BookProduct, create authors without declaring JSONException.
			throw new RuntimeException(e);
		}
	}

    /**
     * @return 作者名
     */
    public String getAuthorName() {
        return authorName;
    }

    /**
     * @return 作者名(カナ)
     */
    public String getAuthorNameKana() {
        return authorNameKana;
    }

    /**
     * @return 著者種別名
     */
    public String getAuthorTypeName() {
        return authorTypeName;
    }
}
