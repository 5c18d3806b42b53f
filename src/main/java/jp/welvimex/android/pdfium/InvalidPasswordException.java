/*
 * PdfiumException subtype whose package-private, @Keep-annotated constructor only passes its
 * message upward.
 */
package jp.welvimex.android.pdfium;

import androidx.annotation.Keep;

/**
 * ドキュメントのパスワードが無効な時に使われる例外です。
 */
public class InvalidPasswordException extends PdfiumException {

    @Keep
    InvalidPasswordException(String message) {
        super(message);
    }
}
