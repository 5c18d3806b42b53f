/*
 * Wraps viewer failures in a checked exception whose ErrorType classifies the cause. Two
 * converters build the type: fromErrorInfo matches a ViewerException's code against the enum's own
 * codes, while fromNativeError maps native error codes through a fixed table. Both fall back to
 * OTHER_ERROR. The constructors are package-private, so instances are created only inside this
 * package, and the message always reads "ErrorType = " followed by the constant's name.
 */
package com.talbeza.bookreader;

import errors.ErrorCodeException;
import jp.welvimex.android.mars.core.ViewerException;

/**
 * ビューアの処理中に発生した例外を表すクラス。
 */
public class BookReaderException extends Exception {

    /**
     * 例外の種別を表す列挙。
     */
    public enum ErrorType {
        /** メモリ不足 */
        OUT_OF_MEMORY(1),
        /** 内部エラー */
        INTERNAL_ERROR(999),
        /** 書籍のオープンに失敗 */
        OPEN_FAILED(1000),
        /** フレームが終了した */
        FRAME_TERMINATED(2100),
        /** 書籍の解析に失敗 */
        EPUB_BROKEN_FILE(3000),
        /** Containerファイルの解析に失敗 */
        EPUB_BROKEN_CONTAINER(3001),
        /** OPFファイルの解析に失敗 */
        EPUB_BROKEN_OPF(3002),
        /** 目次ファイルの解析に失敗 */
        EPUB_BROKEN_NAVIGATION_DOCUMENT(3003),
        /** JNI内のIOエラー */
        JNI_IO_EXCEPTION(5000),
        /** 不正なEPUB CFI */
        INVALID_CFI(9000),
        /** ページが存在しない */
        NO_PAGE_EXISTS(9001),
        /** 未知のファイルフォーマット */
        UNKNOWN_FILE_FORMAT(9999),
        /** ファイルが存在しない */
        FILE_NOT_FOUND(10000),
        /** 画像のデコードに失敗 */
        IMAGE_DECODING_FAILED(11000),
        /** 画像読み込み中のIOエラー */
        IO_ERROR_WHILE_LOADING_IMAGE(11001),

        /** その他のエラー */
        OTHER_ERROR(-1),
        ;

        /**
         * Only fromErrorInfo compares against this value; fromNativeError never reads it.
         */
        final int code;
        private ErrorType(int code) {
            this.code = code;
        }

        /**
         * Scans the constants in declaration order and returns the first whose code equals the
         * viewer's code; the codes are distinct, so at most one can match. A null errorInfo throws
         * NullPointerException.
         */
        static ErrorType fromErrorInfo(ViewerException errorInfo) {
            for (ErrorType errorType : ErrorType.values()) {
                if (errorType.code == errorInfo.errorCodeType.code)
                    return errorType;
            }
            return OTHER_ERROR;
        }

        // ネイティブ側のエラーコードを種別に変換する
        static ErrorType fromNativeError(ErrorCodeException e) {
            final int code = e.errorCode;
            // Native codes follow their own table. For example, 3000 yields OPEN_FAILED here,
            // while fromErrorInfo turns a viewer code of 3000 into EPUB_BROKEN_FILE.
            if (code == 1) {
                return OUT_OF_MEMORY;
            } else if (code == 1501 || code == 5001) {
                return IO_ERROR_WHILE_LOADING_IMAGE;
            } else if (code == 1500) {
                return IMAGE_DECODING_FAILED;
            } else if (code == 1010) {
                return IMAGE_DECODING_FAILED;
            } else if (code == 3100) {
                return IMAGE_DECODING_FAILED;
            } else if (code == 5002) {
                return IMAGE_DECODING_FAILED;
            } else if (code == 5004) {
                return IMAGE_DECODING_FAILED;
            } else if (code == 9250 || code == 9251) {
                return IMAGE_DECODING_FAILED;
            } else if (code == 6100 || code == 6101 || code == 6102 || code == 6103) {
                return IMAGE_DECODING_FAILED;
            } else if (code == 6199) {
                return IO_ERROR_WHILE_LOADING_IMAGE;
            } else if (code == 1007) {
                return NO_PAGE_EXISTS;
            } else if (code == 3000) {
                return OPEN_FAILED;
            } else if (code == 3001) {
                // Containerエラー
                return EPUB_BROKEN_CONTAINER;
            } else if (code == 3002) {
                // OPFエラー
                return EPUB_BROKEN_OPF;
            } else if (code == 3003) {
                    // 目次ファイルエラー
                    return EPUB_BROKEN_NAVIGATION_DOCUMENT;
            } else if (code == 1001) {
                return FILE_NOT_FOUND;
            }
            // Any code not listed above, such as 0 or a negative value, ends here.
            return OTHER_ERROR;
        }
    }

    public final ErrorType errorType;

    BookReaderException(ErrorType errorType) {
        this(errorType, null);
    }

    BookReaderException(ErrorType errorType, Throwable cause) {
        // For OPEN_FAILED the message reads "ErrorType = OPEN_FAILED". The cause may be null,
        // which is what the one-argument constructor passes.
        super("ErrorType = " + errorType.name(), cause);
        this.errorType = errorType;
    }

}
