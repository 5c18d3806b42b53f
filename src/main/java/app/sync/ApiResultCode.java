/*
 * Maps between result codes carried as strings and enum constants. Each constant stores its code
 * string, and toString returns that string instead of the constant name. A static map, built once
 * at class initialization, indexes every constant by that string, and fromCode reads from it.
 * Codes appear as server-style values such as "E08003", as values with a suffix such as
 * "E00183_S3_NOT_FOUND", or as a plain string equal to the constant's own name, such as
 * "LOGIN_FAILED".
 */
package app.sync;

import java.util.HashMap;
import java.util.Map;

/**
 * For constants such as SUCCESS, whose code is "N00000", the name and the code differ. So valueOf
 * and name() work on names, while fromCode and toString work on codes. Two constants,
 * E99003_NICO_ASYNC_LINK_PRODUCT and E99003_NICO_MEMBER, share the code "E99003".
 */
public enum ApiResultCode {

    /** 成功 */
    SUCCESS("N00000"),

    /**
     * 決済処理中（ビジネスエラー）
     */
    E00137_PAYMENT_PROCEEDINGS("E00137"),
    /**
     * コーナーとの連携が終了している（ビジネスエラー）
     */
    E00140_ALREADY_BOOKSHELF_COOPERATION("E00140"),
    /**
     * 購入ボーナス在庫切れエラー（ビジネスエラー）
     */
    E00141_OUT_OF_STOCK_PURCHASE_BONUS("E00141"),
    /**
     * インストールデバイスのアカウントが同一でない（ビジネスエラー）
     */
    E00143_ACCOUNT_NON_IDENTICAL("E00143"),
    /**
     * 棚セット上限の上限オーバー（ビジネスエラー）
     */
    E00168_BOOKSHELF_SET_UPPER_LIMIT_OVER("E00168"),
    /**
     * 前回の決済から一定時間経過しているときのエラー（ビジネスエラー）
     */
    E00169_TRANSACTION_TIME_OVER("E00169"),

    /**
     * 棚セット登録済（登録できない）（ビジネスエラー）
     */
    E00170_ALREADY_REGIST_BOOKSHELF_SET("E00170"),

    /**
     * 自動コーナー連携 商品の削除(棚の削除)したことで棚の連
     * 携とくるくる連携の条件に合わなくなったため
     */
    E00196_AUTO_SYNC_BOOKSHELF_CONFLICT("E00196"),
    /**
     * 読者名が不正（ビジネスエラー）
     */
    E01001_BAD_READER_NAME("E01001"),

    /**
     * 登録できるデバイス数の上限を超えたため登録不可（ビジネスエラー）
     */
    E02001_TOO_MANY_DEVICES("E02001"),

    /**
     * UUIDが登録されていないため利用不可（ビジネスエラー）
     */
    E02003_UUID_NOT_REGISTERED("E02003"),

    /**
     * デバイスUUID未登録（ビジネスエラー）
     */
    E02004_DEVICE_UUID_NOT_REGISTERED("E02004"),

    /**
     * 本アプリから不正なパスワードリセットメール送信（ビジネスエラー）
     */
    E02006_BAD_PASSWORD_RESET_REQUEST("E02006"),

    E02009_MEMBER_ISNOT_GENERAL("E02009"),

    /**
     * LOCAL_UUIDデバイス最大登録数制限によるデバイスリセット不可（PC経由）（ビジネスエラー）
     */
    E04001_CANNOT_RESET_DEVICES("E04001"),

    /**
     * OAuth トークン取得失敗（ビジネスエラー）
     */
    E04011_OAUTH_TOKEN_FAILED("E04011"),

    E05001_MEMBER_ID_INVALID("E05001"),

    /**
     * フリーワード最大文字数（ビジネスエラー）
     */
    E08002_FREEWORD_TOO_LONG("E08002"),

    /**
     * すでに購入済み（ビジネスエラー）
     */
    E08003_ALREADY_PURCHASED("E08003"),

    /**
     * すでにカートに入れてある（ビジネスエラー）
     */
    E08004_ALREADY_IN_CART("E08004"),

    /**
     * シリアルコードが正しくない（ビジネスエラー）
     */
    E08006_INVALID_SERIAL_CODE("E08006"),

    /**
     * すでに使用した（ビジネスエラー）
     */
    E08010_ALREADY_USED("E08010"),

    /**
     * ポイント不足（ビジネスエラー）
     */
    E08018_NOT_ENOUGH_POINT("E08018"),

    /**
     * 使用可能ポイント以内で決済を行ってください。（ビジネスエラー）
     */
    E08019_USE_POINT_DIFFER("E08019"),

    /**
     * UUIDが存在しない or 有効期限切れ（ビジネスエラー）
     */
    E09001_INVALID_UUID("E09001"),

    E09002_OVER_TIME_LIMIT("E09002"),

    /**
     * 対象商品は公開状態ではありません（ビジネスエラー）
     */
    E09006_PRODUCT_IS_NOT_OPEN("E09006"),

    /**
     * 決済種別に対応していない商品です（ビジネスエラー）
     */
    E09008_NOT_PAYMENTABLE_PRODUCT("E09008"),

    /**
     * 無料期間が終了している為、購入出来ません。（ビジネスエラー）
     */
    E09009_END_FREE_PERIOD_PRODUCT("E09009"),

    /**
     * シリアルコード在庫数切れた（ビジネスエラー）
     */
    E09010_OUT_OF_STOCK_SERIALCODE("E09010"),


    /**
     * パラメータチェック(データなし)（ビジネスエラー）
     */
    E99001_DATA_NOT_FOUND("E99001"),

    /**
     * パラメータチェック(不一致)（ビジネスエラー）
     */
    E99002_DIFFERENT_ID_PAIR("E99002"),


    E08022_BAD_REQUEST("E08022"),

    /*
     * 既申請（ビジネスエラー）
     */
    E08023_ALREADY_PARTAKE("E08023"),

    /*
     * 定期購読 対象のデータが存在しませんでした（ビジネスエラー）
     */
    E12002_SUBSCRIPTION_DATA_NOT_FOUND("E12002"),

    /*
     * 定期購読 定期購読IDに紐づく定期購読情報データが存在しません。（ビジネスエラー）
     */
    E12003_NOT_FOUND("E12003"),

    /*
     * 定期購読 認可に関するability、認可要求情報が不正です。（ビジネスエラー）
     */
    E12004_SUBSCRIPTION_AUTHORITY_ERROR("E12004"),


    /** ログインID、パスワードの一致確認失敗（認証エラー） */
    W00001_LOGIN_FAILED("W00001"),

    /** アカウントロック（認証エラー） */
    W00003_ACCOUNT_LOCKED("W00003"),

    /** 開発用の時だけに使うエラーコード */
    E99999_ERROR_USED_IN_DEVELOPMENT("E99999"),

    /** 商品ファイルが一部存在しない場合 */
    E00183_S3_NOT_FOUND("E00183_S3_NOT_FOUND"),

    /** 商品ファイルへの接続に失敗した場合 */
    E00184_S3_NETWORK_ERROR("E00184_S3_NETWORK_ERROR"),


    /*
     * コーナー連携先のデータがありません（ビジネスエラー）
     */
    E10002_DATA_NOT_FOUND("E10002_DATA_NOT_FOUND"),

    /*
     * 定期購読 処理中のため前回リクエストの結果を待って再度リクエストしてください。（ビジネスエラー）
     */
    E12001_SUBSCRIPTION_DATA_UPDATING("E12001_SUBSCRIPTION_DATA_UPDATING"),

    /**
     * パラメータチェック(不一致)（ビジネスエラー）
     */
    E99002_CONFLICT("E99002_CONFLICT"),

    /**
     * 商品の削除(棚の削除)したことで棚の連携とくるくる連携の条件に合わなくなった
     */
    E99002_BOOKSHELF_SET_DELETE("E99002_BOOKSHELF_SET_DELETE"),

    /**
     * 商品の削除(非同期リンク)が出来ない
     */
    E99003_NICO_ASYNC_LINK_PRODUCT("E99003"),

    // API以外で発生するエラーも
    LOGIN_FAILED("LOGIN_FAILED"),
    /**
     * From LOGIN_FAILED above through STORAGE_CAPACITY_LACK, the code string equals the constant
     * name, so fromCode and valueOf accept the same string for these.
     */
    ALREADY_REGISTERED("ALREADY_REGISTERED"),
    SHOPPINGCART_LUMP_ADD_ERROR("SHOPPINGCART_LUMP_ADD_ERROR"),
    INPUT_VALIDATION_ERRORS("INPUT_VALIDATION_ERRORS"),
    PRODUCT_NOT_FOUND("PRODUCT_NOT_FOUND"),
    RESPONSE_PARSE_ERROR("RESPONSE_PARSE_ERROR"),
    BOOKSHELF_NOT_FOUND("BOOKSHELF_NOT_FOUND"),
    CREATE_PARAMETER_ERROR("CREATE_PARAMETER_ERROR"),
    STICKY_CONFLICT("STICKY_CONFLICT"),
    MARKMEMO_CONFLICT("MARKMEMO_CONFLICT"),
    NETWORK_ERROR("NETWORK_ERROR"),
    UNEXPECTED_ERROR("UNEXPECTED_ERROR"),
    BOOKSHELF_SET_TITLE_EXCHANGE("BOOKSHELF_SET_TITLE_EXCHANGE"),
    SAFE_SERACH_FILTERD("SAFE_SERACH_FILTERD"),
    SEND_REPORT_INTERVAL_ERROR("SEND_REPORT_INTERVAL_ERROR"),
    UNREGISTERED_DEVICE("UNREGISTERED_DEVICE"),
    SERVER_MAINTENANCE("SERVER_MAINTENANCE"),
    AUTO_SYNC_BOOK_SHELF_SENDING_ERROR("AUTO_SYNC_BOOK_SHELF_SENDING_ERROR"),
    CONTENTS_FILES_INCOMPLETE("CONTENTS_FILES_INCOMPLETE"),
    STORAGE_FAILURE("STORAGE_FAILURE"),
    STORAGE_CAPACITY_LACK("STORAGE_CAPACITY_LACK"),
    /**
     * From here the codes are numeric again and the names carry a suffix the code lacks; for
     * example, fromCode("E16001") finds E16001_KSUBSCRIPTION_NOT_ENTRY_ERROR.
     */
    E16001_KSUBSCRIPTION_NOT_ENTRY_ERROR("E16001"),
    E16002_KSUBSCRIPTION_INVALID_UUID_ERROR("E16002"),
    E16006_KSUBSCRIPTION_ALREADY_LIMIT_ERROR("E16006"),
    E08021_INVALID_PARAMETER("E08021"),
    E16008_CANNOT_CHANGE_SUBSCRIPTION_PAYMENT("E16008"),
    E00108_INVALID_RECEIPT("E00108"),
    E16014_SUBSCRIPTION_ID_NOT_FOUND("E16014"),
    E16004_ALREADY_REGISTERED_MEMBER_ID("E16004"),
    E99004_GOOGLE_PLAY_CONNECT_TIMEOUT("E99004"),

    /** 定期購読　支払い状況確認リクエスト時に、すでに他でペイメントIDで登録されているケース  */
    E16011_ALREADY_REGISTERED_PAYMENT_ID("E16011"),

    /**
     * アプリバージョンのエラー
     */
     ERROR_APP_VERSION("ERROR_APP_VERSION"),

    /**
     * パラメータの形式が異なる
     */
    E99000_INVALID_PARAMETER("E99000"),


    /**
     * ニコニコ連携会員の除外
     */
    E99003_NICO_MEMBER("E99003"),


    /**
     * App Check エラー
     */
    E00232_APP_CHECK_ERROR("E00232"),

    /**
     * App Check トークンエラー
     */
    E00233_APP_CHECK_TOKEN_ERROR("E00233"),

    /**
     * サブスクリプションタイムアウト
     */
    SUBSCRIPTION_TIMEOUT("SUBSCRIPTION_TIMEOUT"),

    /**
     * Ends the constant list. A new constant goes above this line, with a code string no other
     * constant uses, or fromCode can return only one of them.
     */
    ;

    /**
     * The code string for this constant, fixed at construction; it is what toString returns and
     * what the lookup map is keyed by.
     */
    private final String code;

    private ApiResultCode(String code) {
        this.code = code;
    }

    /**
     * Keyed by code string, not by constant name. It is filled only in the static block below, so
     * any lookup after class initialization sees every constant.
     */
    private static Map codeLookup = new HashMap();

    static {
        // values() yields constants in declaration order, so when two share a code the later one
        // overwrites the earlier. "E99003" ends up mapped to E99003_NICO_MEMBER, not to
        // E99003_NICO_ASYNC_LINK_PRODUCT.
        for (ApiResultCode e : ApiResultCode.values()) {
            codeLookup.put(e.toString(), e);
        }
    }

    /**
     * Exact, case-sensitive match on the code string; an unknown string or null yields null rather
     * than an exception. Suffixed codes need the full string: fromCode("E00183") returns null,
     * while fromCode("E00183_S3_NOT_FOUND") returns E00183_S3_NOT_FOUND.
     */
    public static ApiResultCode fromCode(String code) {
        return (ApiResultCode) codeLookup.get(code);
    }

    /**
     * Returns the code, so string concatenation, logging and the lookup map all see "N00000" for
     * SUCCESS; name() still gives the constant identifier.
     */
    @Override
    public String toString() {
        return code;
    }

}
