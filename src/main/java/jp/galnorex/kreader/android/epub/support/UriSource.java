package jp.galnorex.kreader.android.epub.support;

import android.net.Uri;

import epub.PackSource;
import epub.PageDisplayMode;
import epub.PublicationSource;

/**
 * 提供元の URI を扱う基底クラス。
 *
 */
public abstract class UriSource {
    public enum ErrorType {
        FILE_NOT_FOUND, IO_ERROR
    }

    /** 読み込みモード. */
    public static final String MODE_READ = "o";

    /** 書き込みモード. */
    public static final String MODE_WRITE = "c";

    /** 提供元の URI. */
    protected Uri uri;

    /** エラーのタイプ. */
    protected UriSource.ErrorType errorType;

    /** Listener. */
    protected ErrorListener listener;

    /**
     * コンストラクター.
     *
     * @param uri 提供元の URI
     * @param listener エラーを検知した際に呼び出されるコールバッククラス
     */
    public UriSource(Uri uri, ErrorListener listener) {
        this.uri = uri;
        this.listener = listener;
    }

    /**
     * コールバッククラス.
     */
    public interface ErrorListener {

        /**
         * エラーを検知した際に実行される処理.
         *
         * @param type エラーのタイプ
         * @param ex Exception オブジェクト
         */
        public void onError(UriSource.ErrorType type, Exception ex);
    }

    /**
     * EPUB を構成する情報の提供元となる図書の返却.
     *
     * @return EPUB の図書
     */
    public abstract PublicationSource createReader();

    /**
     * Only "file" URIs map to a local path. A null URI or any other scheme, such as content,
     * returns null, so callers must handle that case.
     */
    protected String getFilePath() {
        if (uri == null) {
            return null;
        }

        if (!"file".equals(uri.getScheme())) {
            return null;
        }

        return uri.getPath();
    }

    /**
     * エラーのタイプを返却.
     *
     * @return 何らかのエラーに該当しない場合は null
     */
    public UriSource.ErrorType getErrorType() {
        // Stays null unless a subclass records an error; nothing in this class sets it.
        return errorType;
    }

    public abstract PackSource createWriter();

    /**
     * リスナーを設定.
     *
     * @param listener リスナー
     */
    public abstract void setListener(PageDisplayMode listener);

}
