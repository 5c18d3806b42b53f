/*
 * PdfiumException subtype whose package-private, @Keep-annotated constructor only passes its
 * message upward.
 */
package jp.welvimex.android.pdfium;

import androidx.annotation.Keep;

/**
 * 開いたドキュメントデータが破損しているときに使われる例外です。
 */
public class BrokenDocumentException extends PdfiumException {

    @Keep
    BrokenDocumentException(String message) {
        super(message);
    }
}
