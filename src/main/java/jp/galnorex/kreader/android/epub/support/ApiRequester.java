/*
 * Drives a chain of remote setup calls that ends with registering an external link.
 * requestApiByIntent posts the intent to api1 and reads which step comes next: "API3" goes
 * straight to api3, while "API2" hands off to requestApi. requestApi fetches the page at the given
 * url, posts it to api2 and recurses while api2 keeps answering "API2". The api3 result is turned
 * by buildProductInfo into a registration request. Each remote call is repeated up to three extra
 * times until isSuccess accepts its "code", and failures come back as null or as a map with "code"
 * plus a "result" JSON that getErrorCode reads.
 */
package jp.galnorex.kreader.android.epub.support;

import android.content.Context;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import app.sync.ExternalLinkRegisterRequest;
import app.sync.UrlBuilder;
import util001.framework.init.AppStrings;

/***
 * 外部連携設定API呼び出しクラス
 */
public abstract class ApiRequester {

  /** リトライ回数保持変数 */
  static int retryCount;

  /**
   * 外部連携設定API呼び出し
   * 
   * @return 設定結果JSONデータ
   */
  public static Map requestApi(Context context, Map requestMap) {
    String url = UrlBuilder.getRootUrl(context) + "/api2/";
    // The incoming map supplies only "url"; the map is then replaced by the fetched page data, so
    // its other keys are not sent to api2.
    String nextUrl = (String) requestMap.get("url");
    if (EpubTextUtils.isNullOrEmpty(nextUrl)) {
      return null;
    }

    // http.agent is a JVM-wide property, so it is blanked only around the page fetch and then
    // restored for later HTTP calls.
    String defaultUserAgent = System.getProperty("http.agent");// デフォルトユーザーエージェント
    KReaderLog.warn("default user agent : " + defaultUserAgent);
    // User-Agentを空にして取得する
    System.setProperty("http.agent", "");

    requestMap = HttpHelper.fetchPageHtml(nextUrl);

    // デフォルトユーザーエージェントをセットし直す
    System.setProperty("http.agent", defaultUserAgent);

    if (requestMap == null) {
      return null;
    }

    Map resultMap = HttpHelper.postJson(context, url, requestMap, AppStrings.FROM_API2);

    // 完了通知がくるまで繰り返す
    int count = 0;
    // One initial post plus at most three retries, four attempts in all; a null or non-"200"
    // result keeps the loop going.
    while (count < 3 && !isSuccess(resultMap)) {
      resultMap = HttpHelper.postJson(context, url, requestMap, AppStrings.FROM_API2);
      count++;
    }
    if (isSuccess(resultMap)) {
      // 次の処理の実行
      requestMap = parseJsonToMap((String) resultMap.get("result"));
      // The api2 "result" must be JSON whose top-level values are all strings, otherwise
      // parseJsonToMap yields null and the chain stops here.
      if (requestMap == null) {
        return null;
      }

      String nextApi = (String) requestMap.get("next");
      if (nextApi == null) {
        return null;
      }
      // Only "API2" and "API3" continue; any other step name ends with null.
      if (nextApi.equals("API2") || nextApi.equals("API3")) {
        if (nextApi.equals("API3")) {
          // The parsed api2 result is returned as is, and requestApiByIntent posts these keys to
          // api3.
          return requestMap;
        }

        // 次のURLが無くなったら終わり
        if (EpubTextUtils.isNullOrEmpty((String) requestMap.get("url"))) {
          return null;
        } else if (retryCount < 3) {
          // 自身に再帰
          retryCount++;
          // retryCount is static and reset only in requestApiByIntent, so one chain reaches api2
          // at most four times: the first call plus three recursions as the count goes from 0 to
          // 3.
          return requestApi(context, requestMap);
        } else {
          // 再帰回数がLIMITに達していたら終わり
          return null;
        }
      } else {
        return null;
      }
    }
    // Reached only when every attempt failed; this is the last failed response, or null.
    return resultMap;
  }

  /**
   * 外部連携設定API呼び出し(インテント指定)
   * 
   * @return 設定結果JSONデータ
   */
  public static Map requestApiByIntent(Context context, String intentUrl) {
    int count = 0;
    String api1Url = UrlBuilder.getRootUrl(context) + "/api1/";
    String url = UrlBuilder.getRootUrl(context) + "/api3/";
    Map<String, String> paramMap = new HashMap<String, String>();
    paramMap.put("intent", intentUrl);
    Map<String, String> resultMap = new HashMap<String, String>();

    resultMap = HttpHelper.postJson(context, api1Url, paramMap, AppStrings.FROM_API1);

    // 完了通知がくるまで繰り返す
    count = 0;
    while (count < 3 && !isSuccess(resultMap)) {
      resultMap = HttpHelper.postJson(context, api1Url, paramMap, AppStrings.FROM_API1);
      count++;
    }
    if (isSuccess(resultMap)) {
      // Api1の返却値から次の処理情報を取得
      paramMap = parseNextInfo((String) resultMap.get("result"));
      // Error maps carry code "9992" with error_code "0000" in "result", the shape getErrorCode
      // reads.
      if (paramMap == null) {
        Map<String, String> errorMap = new HashMap<String, String>();
        errorMap.put("code", "9992");
        errorMap.put("result", "{\"error_code\":\"0000\"}");
        return errorMap;
      }

      KReaderLog.warn(paramMap.toString());

      String nextApi = (String) paramMap.get("next");
      // nextApi is non-null here, because parseNextInfo returns null rather than a map without
      // "next".
      if (nextApi.equals("API2") || nextApi.equals("API3")) {
        if (nextApi.equals("API3")) {
          // api3
          resultMap = HttpHelper.postJson(context, url, paramMap, "3");
          // 完了通知がくるまで繰り返す
          count = 0;
          while (count < 3 && !isSuccess(resultMap)) {
            resultMap = HttpHelper.postJson(context, url, paramMap, "3");
            count++;
          }
          if (isSuccess(resultMap)) {
            return buildProductInfo((String) resultMap.get("result"), context);
          } else {
            return resultMap;
          }
        }
        // api1→api2
        // retryCountをリセット
        retryCount = 0;
        // requestApi reads "url" from paramMap, and resetting retryCount just before gives each
        // intent its own recursion budget.
        resultMap = requestApi(context, paramMap);
        if (resultMap == null) {
          Map<String, String> errorMap = new HashMap<String, String>();
          errorMap.put("code", "9992");
          errorMap.put("result", "{\"error_code\":\"0000\"}");
          return errorMap;
        } else if (resultMap.containsKey("code")) {
          return resultMap;
        } else {
          // api1→api2の返却値を利用しapi3の呼び出し
          Map api3ResultMap = HttpHelper.postJson(context, url, resultMap, "3");
          // 完了通知がくるまで繰り返す
          count = 0;
          while (count < 3 && !isSuccess(api3ResultMap)) {
            api3ResultMap = HttpHelper.postJson(context, url, resultMap, "3");
            count++;
          }
          if (isSuccess(api3ResultMap)) {
            return buildProductInfo((String) api3ResultMap.get("result"), context);
          } else {
            return api3ResultMap;
          }
        }
      } else {
        return null;
      }

    } else {
      return resultMap;
    }
  }

  /**
   * 成功判定メソッド
   * 
   * @param result 外部連携設定API出力結果
   * @return 成功ならtrue
   */
  public static boolean isSuccess(Map result) {
    if (result != null) {
      // Codes are compared as strings by prefix, so "200" passes while "9992" or "9993" fail.
      boolean rtn = ((String) result.get("code")).startsWith(String.valueOf(200));
      if (!rtn) {
        return false;
      } else {
        return true;
      }
    } else {
      return false;
    }
  }

  /**
   * JSONパースメソッド
   * 
   * @param json パース対象JSON
   * @return パースしたJSON(MAP)
   */
  public static Map parseNextInfo(String json) {
    if (EpubTextUtils.isNullOrEmpty(json)) {
      return null;
    }
    try {
      Map resultMap = new HashMap();
      JSONObject jsonObj = new JSONObject(json);
      // Only next, type, url and id are kept; if the helper gives null for "next", the whole
      // result is null.
      String next = JsonUtils.optString("next", jsonObj);
      if (next != null) {
        resultMap.put("next", next);
        resultMap.put("type", JsonUtils.optString("type", jsonObj));
        resultMap.put("url", JsonUtils.optString("url", jsonObj));
        resultMap.put("id", JsonUtils.optString("id", jsonObj));
        return resultMap;
      } else {
        return null;
      }
    } catch (Exception e) {
      return null;
    }
  }

  /**
   * JSONパースメソッド
   * 
   * @param json パース対象JSON
   * @return パースしたJSON(MAP)
   */
  public static Map parseJsonToMap(String json) {
    if (EpubTextUtils.isNullOrEmpty(json)) {
      return null;
    }
    try {
      Map resultMap = new HashMap();
      JSONObject jsonObj = new JSONObject(json);
      Iterator it = jsonObj.keys();
      while (it.hasNext()) {
        String key = (String) it.next();
        // Every value is cast to String, so a single numeric, boolean or nested value makes the
        // whole map null.
        resultMap.put(key, (String) jsonObj.get(key));
      }
      return resultMap;
    } catch (Exception e) {
      return null;
    }
  }

  /**
   * エラーコード取得メソッド
   * 
   * @param json 外部連携設定API出力結果
   * @return エラーコード(String)
   */
  public static String getErrorCode(String json) {
    // Starting from the input means unparsable text is returned verbatim; empty input instead gets
    // "9990".
    String errorCode = json;
    if (EpubTextUtils.isNullOrEmpty(json)) {
      return "9990";
    }
    try {
      JSONObject jsonObject = new JSONObject(json);
      // For {"error_code":"0000"} the result is "0000"; valid JSON without a non-empty error_code
      // returns the whole input string.
      if (EpubTextUtils.isNullOrEmpty(jsonObject.optString("error_code"))) {
        return json;
      }
      errorCode = jsonObject.optString("error_code");
    } catch (JSONException e) {
      // 何もしない
    }
    return errorCode;
  }

  /**
   * API3の結果から登録リクエストを作成して送信する
   */
  private static Map buildProductInfo(String result, Context context) {
    Map resultMap = new HashMap();
    if (EpubTextUtils.isNullOrEmpty(result)) {
      // An empty api3 result gets code "9993", distinct from the "9992" used for chain failures.
      resultMap.put("code", "9993");
      resultMap.put("result", "{\"error_code\":\"0000\"}");
      return resultMap;
    }
    try {
      JSONObject sourceMap = new JSONObject(result);
      JSONObject requestMap = new JSONObject();
      // type, id and title use optString and become empty strings when absent, while the later
      // fields turn a missing or JSON null value into JSONObject.NULL so the request carries an
      // explicit null.
      requestMap.put("type", sourceMap.optString("type"));
      requestMap.put("externalServiceId", sourceMap.optString("id"));
      requestMap.put("productName", sourceMap.optString("title"));
      requestMap.put("url", sourceMap.isNull("url") ? JSONObject.NULL : sourceMap.optString("url"));
      requestMap.put("androidUrl", sourceMap.isNull("android_uri") ? JSONObject.NULL : sourceMap.optString("android_uri"));
      requestMap.put("iosUrl", sourceMap.isNull("ios_uri") ? JSONObject.NULL : sourceMap.optString("ios_uri"));
      requestMap.put("thumbnailImageUrl", sourceMap.isNull("image") ? JSONObject.NULL : sourceMap.optString("image"));
      requestMap.put("isbn", sourceMap.isNull("isbn") ? JSONObject.NULL : sourceMap.optString("isbn"));

      ExternalLinkRegisterRequest request = new ExternalLinkRegisterRequest(context, requestMap.toString());

      Map response = request.sendRegistration();
      int count = 0;
      // Each retry builds a fresh request from the same JSON, for at most four sends.
      while (count < 3 && !isSuccess(response)) {
        response = new ExternalLinkRegisterRequest(context, requestMap.toString()).sendRegistration();
        count++;
      }
      // Success or not, the last response is returned; any exception while building or sending
      // yields null.
      if (isSuccess(response)) {
        return response;
      } else {
        return response;
      }
    } catch (Exception e) {
      return null;
    }
  }
}
