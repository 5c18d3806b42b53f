/*
 * Parses one JSON object describing an EPUB into fields read through getters: reading direction,
 * total page count, an ordered list of PageStruct entries, a SignedInfo holding three signing
 * strings, and a base URL and file name. All parsing runs once in the constructor, and nothing is
 * re-read afterwards. The info1 object and its pageStruct array may be absent, in which case
 * totalPage stays 0 and the list stays empty. The signedInfo object, by contrast, must be present.
 */
package app.books.api;

import java.io.Serializable;
import java.util.LinkedList;

import jp.galnorex.kreader.android.epub.support.JsonUtils;
import jp.galnorex.kreader.android.epub.support.KReaderLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EpubInfo implements Serializable {

	private String direction;
	private int totalPage;
	/**
	 * Entries are appended in the order of the pageStruct array; getPageStructs hands out this
	 * same list, so changes made by a caller are seen by this object.
	 */
	private LinkedList pageStructs = new LinkedList();
	private SignedInfo signedInfo;
	private String baseUrl;
	private String fileName;

	public EpubInfo(JSONObject json) {
		try {
			// 方向情報
			direction = JsonUtils.optString("direction", json);
			// Any other direction value is kept unchanged.
			if (direction.equals("default")) {
				// デフォルトではltrとする
				direction = "ltr";
			}

			// 総ページ数・ページ構成情報
			JSONObject info = json.has("info1") ? json.getJSONObject("info1") : new JSONObject();
			if (json.has("info1")) totalPage = JsonUtils.requireInt("totalPage", info);
			JSONArray pageStruct = info.has("pageStruct") ? info.getJSONArray("pageStruct") : new JSONArray();
			for (int i=0; i<pageStruct.length(); i++) {
				JSONObject struct = pageStruct.getJSONObject(i);
				int page = JsonUtils.requireInt("page", struct);
				int screen = JsonUtils.requireInt("screen", struct);
				int side = JsonUtils.requireInt("side", struct);
				String position = JsonUtils.optString("position", struct);

				pageStructs.add(new PageStruct(page, screen, side, position));
			}

			// 署名情報
			JSONObject signed = json.getJSONObject("signedInfo");
			String policy = JsonUtils.optString("Policy", signed);
			String signature = JsonUtils.optString("Signature", signed);
			String keyPairId = JsonUtils.optString("Key-Pair-Id", signed);
			String expireTime = JsonUtils.optString("expireTime", signed);
			signedInfo = new SignedInfo(policy, signature, keyPairId, expireTime);

			// ベースURLの情報
			baseUrl = JsonUtils.optString("baseUrl", json);
			fileName = JsonUtils.optString("fileName", json);
		} catch (JSONException e) {
			if (KReaderLog.enabled) KReaderLog.debug("JSON parse error.", e);
			// JSONException is wrapped unchecked, so a malformed response reaches the caller as a
			// RuntimeException. The log line is written only when KReaderLog.enabled is set.
			throw new RuntimeException(e);
		}
	}

	public String getBaseUrl() {
		return baseUrl;
	}

	public String getDirection() {
		return direction;
	}

	public String getFileName() {
		return fileName;
	}

	public LinkedList getPageStructs() {
		return pageStructs;
	}

	public SignedInfo getSignedInfo() {
		return signedInfo;
	}

	public int getTotalPage() {
		return totalPage;
	}

	/**
	 * As a non-static inner class, each instance keeps a reference to its enclosing EpubInfo, so
	 * serializing one also serializes that EpubInfo.
	 */
	public class SignedInfo implements Serializable {
		private String policy;
		private String signature;
		private String keyPairId;

		// expireTime は保持しない
		SignedInfo(String policy, String signature, String keyPairId, String expireTime) {
			this.policy = policy;
			this.signature = signature;
			this.keyPairId = keyPairId;
		}

		public String getKeyPairId() {
			return keyPairId;
		}

		public String getPolicy() {
			return policy;
		}

		public String getSignature() {
			return signature;
		}
	}

	/**
	 * Also a non-static inner class; its four values come unchanged from one pageStruct element,
	 * with page, screen and side read by requireInt and position by optString.
	 */
	public class PageStruct implements Serializable {
		private int page;
		private int screen;
		private int side;
		private String position;

		PageStruct(int page, int screen, int side, String position) {
			this.page = page;
			this.screen = screen;
			this.side = side;
			this.position = position;
		}

		public int getPage() {
			return page;
		}

		public String getPosition() {
			return position;
		}

		public int getScreen() {
			return screen;
		}

		public int getSide() {
			return side;
		}
	}
}
