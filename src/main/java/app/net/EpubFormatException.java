/*
 * Failure for malformed content that carries just a message and files no report.
 */
package app.net;

public class EpubFormatException extends EpubException {

    public EpubFormatException(String detailMessage) {
        super(detailMessage);
    }
}
