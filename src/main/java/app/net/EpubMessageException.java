/*
 * Failure carrying only an optional message, with no report filed.
 */
package app.net;

public class EpubMessageException extends EpubException {

    public EpubMessageException(String detailMessage) {
        super(detailMessage);
    }

    public EpubMessageException() {
    }
}
