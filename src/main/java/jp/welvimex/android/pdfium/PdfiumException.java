package jp.welvimex.android.pdfium;

/**
 * PDFiumライブラリで共通の例外です。
 */
public class PdfiumException extends Exception {

    @Keep
    PdfiumException(String message) {
        super(message);
    }
}
