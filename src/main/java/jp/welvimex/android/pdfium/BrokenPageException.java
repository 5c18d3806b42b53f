/*
 * PdfiumException subtype whose package-private, @Keep-annotated constructor only passes its
 * message upward.
 */
package jp.welvimex.android.pdfium;

import androidx.annotation.Keep;

/**
 * 開いたページデータが破損しているときに使われる例外です。
 */
public class BrokenPageException extends PdfiumException {

    @Keep
    BrokenPageException(String message) {
        super(message);
    }
}
