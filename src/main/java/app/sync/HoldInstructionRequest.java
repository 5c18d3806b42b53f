/*
 * Asks the server which instructions are pending for this device and applies at most one of them:
 * code 02 records an initialize date and code 01 a logout date, both stored in AppPreferences.
 * requestInstruction fills terminalId and issues the GET. parseStream decodes the returned array,
 * compares its dates with the stored ones and calls applyInstruction, which leaves its outcome in
 * instructionCode for codeForResult to read. The notifyServer flag decides whether already-applied
 * dates are skipped and whether a response log is sent through the inner InstructionLogRequest,
 * which shares this object's fields.
 */
package app.sync;

import android.content.Context;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import app.net.EpubException;
import jp.galnorex.kreader.android.epub.auth.AppInitializer;
import jp.galnorex.kreader.android.epub.support.AppPreferences;
import jp.galnorex.kreader.android.epub.support.BuildVariant;
import jp.galnorex.kreader.android.epub.support.JsonUtils;
import jp.galnorex.kreader.android.epub.support.KReaderLog;
import okhttp3.Response;

/**
 * 端末機インストラクション　HTTP通信リクエスト
 */
public class HoldInstructionRequest extends ApiClient {

    /** 端末機インスラクションコード */
    private String instructionCode = null;
    /**
     * Set from the device UUID in requestInstruction and used to fill the %s in both the
     * instruction URL and the log URLs.
     */
    private String terminalId = null;

    /** コンテキスト */
    private Context context;

    /**
     * When true, stored dates are never used to skip an instruction, no response log is sent, and
     * instructionCode is reported as 00.
     */
    private boolean notifyServer;

    public HoldInstructionRequest(Context context, boolean notifyServer) {
        this.context = context;
        this.notifyServer = notifyServer;
    }

    /**
     * Stores instDate as the logout date for either code, and also as the initialize date for 02,
     * then sets the lower-update flag if it is unset. sendLog reads instructionCode, which holds
     * instCode only when isBwBuild is true. In other builds it is null, so sendLog matches neither
     * 01 nor 02 and sends nothing.
     */
    private ApiResultCode applyInstruction(String instCode, int instDate) {

        instructionCode = BuildVariant.isBwBuild() ? instCode : null;

        if (instCode.equals("02")) {
            AppPreferences.setInstructionInitializeDate(context, instDate);
        }
        AppPreferences.setInstructionLogOutDate(context, instDate);
        if (!AppPreferences.isInstructionLowerUpdate(context)) {
            AppPreferences.setInstructionLowerUpdate(context, true);
        }
        if (!notifyServer) {
            // インストラクション処理応答ログを送信する
            new InstructionLogRequest().sendLog();
        } else {
            instructionCode = "00";
        }
        KReaderLog.warn("doInstruction code : " + instructionCode);
        return ApiResultCode.SUCCESS;
    }

    @Override
    protected int getEffectiveTimeout() {
        // With getTimeout returning 3000, the test 3000 > 3000 is false, so this returns 3000
        // instead of the base class's effective timeout.
        int timeout = getTimeout();
        return timeout > 3000 ? super.getEffectiveTimeout() : 3000;
    }

	/**
	 * タイムアウト設定を返す。<br>
	 * @return タイムアウト値
	 */
	@Override
	protected int getTimeout() {
		return 3000;
	}

    @Override
    protected ApiResultCode processResponse(Response res, Object... args) throws EpubException {
        KReaderLog.info("HoldTerminalInstructionService response code : " + res.code());
        // A 404 gets its own code, E99001_DATA_NOT_FOUND. Only 200 goes to the base handling, and
        // any other status is UNEXPECTED_ERROR.
        switch (res.code()) {
        case HttpURLConnection.HTTP_OK:
            return super.processResponse(res, args);
        case HttpURLConnection.HTTP_NOT_FOUND:
            return ApiResultCode.E99001_DATA_NOT_FOUND;
        default:
            return ApiResultCode.UNEXPECTED_ERROR;
        }
    }

    /**
     * 端末インストラクションのJson解析
     */
    @Override
    public ApiResultCode parseStream(InputStream in, Object... args) {
        try {
            JSONArray responseJson = JsonUtils.readJsonArray (in);
            KReaderLog.info("HoldTerminalInstructionService processStream : " + responseJson);

            // インストラクション情報を抽出
            Map<String, Integer> instructionMap = new HashMap<>();
            // Each element supplies a code and an integer date. A repeated code overwrites the
            // earlier entry, so the last date listed for it wins. getJSONObject throws on a
            // non-object element, and the catch below turns that into RESPONSE_PARSE_ERROR.
            for(int i = 0, length = responseJson.length(); i < length; i++) {
                JSONObject instructionJson = responseJson.getJSONObject(i);
                String _instructionCode = JsonUtils.optString ("instructionCode", instructionJson);
                int _instructionDate   = JsonUtils.requireInt ("instructionDate", instructionJson) ;
                instructionMap.put(_instructionCode, _instructionDate);
            }
            // 日付情報を取得
            if (instructionMap.isEmpty()) {
                // 日付情報が無い場合、負の値は0に設定
                int initDate = AppPreferences.getInstructionInitializeDate(context);
                // An empty array applies nothing. It only raises negative stored dates to 0 and
                // then falls through to the 00 result.
                if(initDate < 0){
                    AppPreferences.setInstructionInitializeDate(context, 0);
                }
                int logoutDate = AppPreferences.getInstructionLogOutDate(context);
                if(logoutDate < 0){
                    AppPreferences.setInstructionLogOutDate(context, 0);
                }
            }else{
                // 02と01のアプライ対象判定
                Integer instructionDate02 = instructionMap.get("02");
                Integer instructionDate01 = instructionMap.get("01");
                if (instructionDate02 != null || instructionDate01 != null) {

                    // With both codes present and notifyServer false, a stored initialize date at
                    // or after the 02 date means only 01 is considered. If the stored logout date
                    // is also at or after the 01 date, nothing is applied and the 00 path below
                    // runs.
                    if (instructionDate02 != null && instructionDate01 != null) {
                        // 02と01の両方がある場合
                        if(!notifyServer
                            && AppPreferences.getInstructionInitializeDate(context) >= instructionDate02.intValue()){
                            // 02が適用済みの場合、01が未適用なら01のみ適用する
                            if (AppPreferences.getInstructionLogOutDate(context) < instructionDate01.intValue()) {
                                return applyInstruction("01", instructionDate01);
                            }
                        }else{
                            // 新しい方の日付でインストラクションコード 02 を適用する
                            int date = instructionDate02;
                            if (instructionDate02 < instructionDate01){
                                date = instructionDate01;
                            }
                            return applyInstruction("02", date);
                        }
                    } else {
                        if (instructionDate02 != null) {
                            if (notifyServer
                                || AppPreferences.getInstructionInitializeDate(context) < instructionDate02){
                                // サーバ側通知false かつ、既に02と同等またはより新しい適用済みの処理が実行されているなら、再適用しない。
                                return applyInstruction("02", instructionDate02);
                            }
                        } else {
                            // (instructionMap.get("02") == null && instructionDate01 != null)
                            // 02のリクエストが空の場合でも、01のリクエストを処理する
                            if (notifyServer
                                || AppPreferences.getInstructionLogOutDate(context) < instructionDate01){
                                // サーバ側通知false かつ、既に01と同等またはより新しい適用済みの処理が実行されているなら、再適用しない。
                                return applyInstruction("01", instructionDate01);
                            }
                        }

                    }
                } else {
                    // 02も01も含まれない場合はエラー
                    return ApiResultCode.UNEXPECTED_ERROR;
                }
            }
            // 何もアプライする処理が行われなかった場合
            instructionCode = "00";
            // A successful response that applied nothing is reported by codeForResult as 00. The
            // lower-update flag is set here the same way applyInstruction sets it.
            if (!AppPreferences.isInstructionLowerUpdate(context)) {
                AppPreferences.setInstructionLowerUpdate(context, true);
            }
            return ApiResultCode.SUCCESS;
        } catch (Exception e) {
            KReaderLog.error("processStream : " + Arrays.toString(e.getStackTrace()));
            return ApiResultCode.RESPONSE_PARSE_ERROR;
        }
    }

    /**
     * インストラクションコードを返却する、処理が失敗した場合はnullが返ります
     * @param resultCode リクエストサーバーの処理結果コード
     * @return サーバーリクエストで返却された端末機インストラクションコード
     */
    String codeForResult(ApiResultCode resultCode) {
        // instructionCode is not cleared between calls, so gating on SUCCESS keeps a value left by
        // an earlier parse from being returned after a failed request.
        return (resultCode == ApiResultCode.SUCCESS) ? instructionCode : null;
    }

    /**
     * インストラクションAPIを叩く
     */
    public ApiResultCode requestInstruction() throws EpubException {

        // terminalId is stored before the request because a log sent while the response is parsed
        // formats its URL from this field.
        terminalId = AppInitializer.getDeviceUuid(context);
        String path = UrlBuilder.buildApiUrl("/api/terminal/%s/instruction", context);
        String url = String.format(path, terminalId);

        ApiResultCode result = get(url, null, context);
        return result;
    }

    /**
     * Inner client that uses the enclosing request's instructionCode, terminalId and context
     * instead of holding its own copies. Its two-argument constructor overwrites those outer
     * fields.
     */
    public class InstructionLogRequest extends ApiClient {

        /**
         * 端末リクエスト処理応答ログ送信クライアント用コンストラクタ
         */
        InstructionLogRequest() {};

        /**
         * インストラクションリクエスト処理応答ログ送信クライアント用コンストラクタ
         * @param instructionCode 端末機インストラクションコード
         * @param terminalId      端末UUID
         */
        public InstructionLogRequest(String instructionCode, String terminalId) {
            HoldInstructionRequest.this.instructionCode = instructionCode;
            HoldInstructionRequest.this.terminalId = terminalId;
        }

        @Override
        public ApiResultCode parseStream(InputStream in, Object... args) {
            return null;
        }

        public void sendLog() {
            String path;
            // Besides unknown codes, null and 00 also take the early return, so only an applied 01
            // or 02 is ever logged.
            if ("01".equals(HoldInstructionRequest.this.instructionCode)) {
                // ログアウト処理のログ送信パス
                path = "/log/holdterminal/instruction/%s/logout";
            } else if ("02".equals(HoldInstructionRequest.this.instructionCode)) {
                // 初期化処理のログ送信パス
                path = "/log/holdterminal/instruction/%s/init";
            } else {
                // インストラクションコードが不正な場合は実行しない
                return;
            }

            // An EpubException from the log GET is dropped, so it does not change the result that
            // applyInstruction returns.
            String url = String.format(UrlBuilder.buildApiUrl(path, HoldInstructionRequest.this.context), HoldInstructionRequest.this.terminalId);
            try {
                get(url, null, HoldInstructionRequest.this.context);
            } catch (EpubException e) {
                // nothing to do
            }
        }
    }
}
