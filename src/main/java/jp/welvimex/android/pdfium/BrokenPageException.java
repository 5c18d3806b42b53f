package jp.welvimex.android.pdfium;

/**
 * 開いたページデータが破損しているときに使われる例外です。
 */
public class BrokenPageException extends PdfiumException {

    @Keep
    BrokenPageException(String message) {
        super(message);
    }
}
