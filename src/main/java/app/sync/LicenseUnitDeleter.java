/*
 * Sends the license-unit delete command to the server and removes the books it names through the
 * given ZooDao. deleteLicenseUnits builds a DeleteCommandRequest, sends the GET and ignores any
 * EpubException, including the one thrown for a non-200 status. processJson records each version
 * it handles in AppPreferences before deleting, so a version that is already recorded is skipped
 * on later runs.
 */
package app.sync;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.db.ZooDao;
import okhttp3.Response;
import app.license.DrmUnitUtils;
import app.net.EpubException;
import jp.galnorex.kreader.android.epub.support.AppPreferences;
import jp.galnorex.kreader.android.epub.support.KReaderLog;

public class LicenseUnitDeleter {

    private final Context context;

    public LicenseUnitDeleter(Context context) {
        this.context = context;
    }

    public void deleteLicenseUnits(ZooDao deleteListener) {
        try {
            DeleteCommandRequest request = new DeleteCommandRequest(context, deleteListener);
            request.sendDeleteCommand();

        } catch (EpubException e) {
            // 例外は無視
        }
    }

    /**
     * ライセンスユニット削除コマンド
     */
    private static class DeleteCommandRequest extends ApiClient {

        private ZooDao listener;
        private final Context context;

        DeleteCommandRequest(Context context, ZooDao listener) {
            this.context = context;
            this.listener = listener;
        }

        @Override
        protected int getTimeout() {
            return 3000;
        }

        /**
         * getTimeout returns 3000, which is not above 3000, so this returns 3000. The superclass
         * value is used only for a larger getTimeout.
         */
        @Override
        protected int getEffectiveTimeout() {
            int timeout = getTimeout();
            if (timeout > 3000) {
                return super.getEffectiveTimeout();
            }
            return 3000;
        }

        @Override
        protected ApiResultCode processJson(JSONObject json, Object... params) throws EpubException {
            try {
                // The early return covers only a body with neither key. With just one of them, a
                // get call below throws JSONException, which is rethrown as EpubException.
                if (!json.has("forceDeleteVersion") && !json.has("deleteLicenseUnitVersions")) {
                    return ApiResultCode.INPUT_VALIDATION_ERRORS;
                }

                int deleteCount = 0;
                int forceDeleteVersion = json.getInt("forceDeleteVersion");
                JSONArray deletes = json.getJSONArray("deleteLicenseUnitVersions");

                // バージョンチェック（強制削除）
                // フラグが設定さている場合は実行しない
                if (forceDeleteVersion > 0 && !AppPreferences.hasBalsForceVersion(context, forceDeleteVersion)) {
                    deleteCount = DrmUnitUtils.countUnits(context);

                    // 強制削除フラグを設定▲
                    AppPreferences.setBalsForceVersion(context, forceDeleteVersion);
                    // 取得した削除バージョンで書籍を削除する
                    listener.deleteAll();
                    if (KReaderLog.enabled) KReaderLog.debug("force \"BALS\" deleteCount = " + deleteCount);
                    return ApiResultCode.SUCCESS;
                }

                // Versions are handled in array order. Each unrecorded one is counted, recorded
                // and then deleted with deleteByVersion.
                for (int i = 0; deletes.length() > i; ++i) {
                    int deleteVersion = deletes.getInt(i);

                    // 既にフラグが設定されている場合は実行しない
                    if (AppPreferences.hasBalsVersion(context, deleteVersion)) {
                        continue;
                    }
                    deleteCount = DrmUnitUtils.countUnitsByIndex(context, deleteVersion, -1);

                    // 削除フラグを設定▲
                    AppPreferences.setBalsVersion(context, deleteVersion);
                    // 取得した削除バージョンで書籍を削除する
                    listener.deleteByVersion(deleteVersion);
                    if (KReaderLog.enabled) KReaderLog.debug("\"BALS\" deleteCount = " + deleteCount);
                }
            } catch (JSONException e) {
                throw new EpubException("item 'deleteVersion' is missing", e);
            }
            return ApiResultCode.SUCCESS;
        }

        @Override
        protected ApiResultCode processResponse(Response response, Object... params) throws EpubException {
            int code = response.code();
            if(code == 200) {
                return super.processResponse(response, params);
            }
            if (KReaderLog.enabled) KReaderLog.error("failed to license unit delete command");
            // The status code is carried in the exception, which deleteLicenseUnits discards.
            throw new EpubException("failed to license unit delete command", response.code());
        }

        void sendDeleteCommand() throws EpubException {
            final String path = "/epubapi/readers/licenseunit/delete_command/ANDROID_EPUB/";
            // The result code returned by get is discarded, so failures surface only as
            // exceptions.
            this.get(ApiClient.withBaseUrl(path), null, context);
        }
    }
}
