/*
 * Checked exception carrying an ErrorCodeType, with a message built from that type's name.
 */
package jp.welvimex.android.mars.core;

public class ViewerException extends Exception {

    public final ErrorCodeType errorCodeType;

    public ViewerException(ErrorCodeType errorCodeType) {
        this(errorCodeType, null);
    }

    public ViewerException(ErrorCodeType errorCodeType, Throwable cause) {
        // name() is called before the field is assigned, so a null type throws
        // NullPointerException here; OPEN_FAILED, for example, gives the message "errorCodeType =
        // OPEN_FAILED".
        super("errorCodeType = " + errorCodeType.name(), cause);
        this.errorCodeType = errorCodeType;
    }

    public enum ErrorCodeType {

        /** メモリ確保エラー */
        OUT_OF_MEMORY(1),

        /** 内部エラー(一般エラー) */
        INTERNAL_ERROR(999),

        /** 書籍展開エラー */
        OPEN_FAILED(1000),

        /** 表示構築エラー */
        FRAME_TERMINATED(2100),

        /** EPUBファイルが読み込めない場合 */
        EPUB_BROKEN_FILE(3000),

        /** container.xmlが参照不能 */
        EPUB_BROKEN_CONTAINER(3001),

        /** OPFが参照不能 */
        EPUB_BROKEN_OPF(3002),

        /** NavigationDocumentが参照不能 */
        EPUB_BROKEN_NAV(3003),

        // JNIのエラー
        /** JNIのIO読み込み失敗エラー */
        JNI_IO_EXCEPTION(5000),

        // 位置情報のエラー
        /** 位置情報エラー 変換失敗など */
        INVALID_CFI(9000),

        /** ページが存在しないエラー */
        NO_PAGE_EXISTS(9001),

        GUARDIAN_BROKEN_FILE(9250),

        GUARDIAN_LICENSE_NOT_PROVIDED(9251),

        GUARDIAN_INVALID_KEY(9252),

        /** 該当なし（不明なファイル形式） */
        UNKNOWN_FILE_FORMAT(9999),

        /** 上記以外のエラーが発生した場合 */
        OTHER_ERROR(-1);

        /**
         * Numeric value that fromCode matches against; every constant listed has a distinct code.
         */
        public final int code;

        ErrorCodeType(int code) {
            this.code = code;
        }

        /**
         * Scans values() in declaration order; zero throws IllegalArgumentException, 3001 returns
         * EPUB_BROKEN_CONTAINER, and any unlisted code such as 42 falls through to OTHER_ERROR, as
         * does -1, which is OTHER_ERROR's own code.
         */
        public static ErrorCodeType fromCode(int errno) {

            if (errno == 0) {
                throw new IllegalArgumentException();
            }

            for (ErrorCodeType errorCodeType : ErrorCodeType.values()) {
                if (errorCodeType.code == errno) {
                    return errorCodeType;
                }
            }

            return OTHER_ERROR;
        }
    }
}
