package jp.galnorex.kreader.android.epub.support;

/**
 * 書籍のタイプ.
 */
public enum BookType {
    /** 暗号化書籍. */
    Book,
    /** 非暗号化書籍. */
    NonDRMBook,

}
