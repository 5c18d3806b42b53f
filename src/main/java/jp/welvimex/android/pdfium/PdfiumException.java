/*
 * Checked base exception whose only constructor is package-private, @Keep-annotated and takes just
 * a message.
 */
package jp.welvimex.android.pdfium;

import androidx.annotation.Keep;

/**
 * PDFiumライブラリで共通の例外です。
 */
public class PdfiumException extends Exception {

    @Keep
    PdfiumException(String message) {
        super(message);
    }
}
