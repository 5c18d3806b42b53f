/*
 * Parses a book configuration JSON object into a base URL, direction, file name, configuration
 * path, total page count, an ordered list of page entries and signed access values. The
 * constructor first reads optional top-level strings through JsonUtils. It then descends into
 * "info1" for totalPage and its "pageStruct" array, and last reads "signedInfo". Any JSONException
 * is logged when logging is enabled and rethrown as a RuntimeException, so callers get either a
 * fully built object or an unchecked exception. PageStruct and SignedInfo are inner classes, so
 * each instance belongs to its BookConfig.
 */
package app.books.api;

import java.io.Serializable;
import java.util.LinkedList;

import jp.galnorex.kreader.android.epub.support.JsonUtils;
import jp.galnorex.kreader.android.epub.support.KReaderLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BookConfig implements Serializable {

    private String baseUrl;
    private String configurationFilePath;
    private String direction;
    private String fileName;
    private int totalPage;
    /**
     * Initialized here so that getPages never returns null; entries keep the order of the
     * pageStruct array.
     */
    private LinkedList<PageStruct> pages = new LinkedList<>();
    private SignedInfo signedInfo;

    public BookConfig(JSONObject json) {

        try {
            this.baseUrl = JsonUtils.optString("baseUrl", json);
            this.direction = JsonUtils.optString("direction", json);
            this.fileName = JsonUtils.optString("fileName", json);
            this.configurationFilePath = JsonUtils.optString("configurationFilePath", json);
            // When info1 is absent, totalPage stays 0 and pageStruct is empty, so the loop below
            // adds nothing.
            JSONObject info1 = json.has("info1") ? json.getJSONObject("info1") : new JSONObject(); // 指定フィールドが存在する場合のみJSONObjectを取得、無い場合は空のJSONObjectを作成。
            // totalPage is read with requireInt, unlike the optional strings, and only when info1
            // is present.
            if (json.has("info1")) this.totalPage = JsonUtils.requireInt("totalPage", info1);
            JSONArray pageStruct = info1.has("pageStruct") ? info1.getJSONArray("pageStruct") : new JSONArray(); // 指定フィールドが存在する場合のみJSONArrayを取得、無い場合は空のJSONArrayを作成。

            int pageStructLength = pageStruct.length();
            // Each element must be a JSON object. Its page, screen and side go through requireInt,
            // while position is read as an optional string.
            for (int i = 0; i < pageStructLength; ++i) {
                JSONObject pageStructJson = pageStruct.getJSONObject(i);
                int page = JsonUtils.requireInt("page", pageStructJson);
                int screen = JsonUtils.requireInt("screen", pageStructJson);
                int side = JsonUtils.requireInt("side", pageStructJson);
                String position = JsonUtils.optString("position", pageStructJson);
                PageStruct ps = new PageStruct(page, screen, side, position);
                pages.add(ps);
            }
            // getJSONObject throws JSONException when "signedInfo" is absent, so a config without
            // it fails in the catch below instead of leaving signedInfo null.
            JSONObject signedInfoJson = json.getJSONObject("signedInfo");
            // The keys are read exactly as "Policy", "Signature" and "Key-Pair-Id", including
            // their case and hyphens.
            String policy = JsonUtils.optString("Policy", signedInfoJson);
            String signature = JsonUtils.optString("Signature", signedInfoJson);
            String keyPairId = JsonUtils.optString("Key-Pair-Id", signedInfoJson);
            String expireTime = JsonUtils.optString("expireTime", signedInfoJson);
            this.signedInfo = new SignedInfo(policy, signature, keyPairId, expireTime);
        } catch (JSONException e) {
            if(KReaderLog.enabled) KReaderLog.debug("JSON parse error.", e);
            // Wraps the checked exception so the constructor needs no throws clause; callers see a
            // RuntimeException whose cause is the JSONException.
            throw new RuntimeException(e);
        }
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public String getConfigurationFilePath() {
        return configurationFilePath;
    }

    public String getFileName() {
        return fileName;
    }

    public LinkedList<PageStruct> getPages() {
        return pages;
    }

    public SignedInfo getSignedInfo() {
        return signedInfo;
    }

    /**
     * One entry of info1.pageStruct, holding its page, screen and side numbers and its optional
     * position string.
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

        public String getPosition() {
            return position;
        }
    }

    /**
     * The policy, signature and key pair id read from the signedInfo object, exposed through
     * getters.
     */
    public class SignedInfo implements Serializable {
        private String policy;
        private String signature;
        private String keyPairId;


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
}
