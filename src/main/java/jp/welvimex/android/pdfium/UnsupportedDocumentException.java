/*
 * PdfiumException subtype whose package-private, @Keep-annotated constructor only passes its
 * message upward.
 */
package jp.welvimex.android.pdfium;

import androidx.annotation.Keep;

/**
 * 開いたドキュメントがサポートしてない場合に使われる例外です。
 */
public class UnsupportedDocumentException extends PdfiumException {

    @Keep
    UnsupportedDocumentException(String message) {
        super(message);
    }
}
