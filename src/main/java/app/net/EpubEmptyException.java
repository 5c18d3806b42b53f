/*
 * Marker failure with no message, cause or codes of its own.
 */
package app.net;

public class EpubEmptyException extends EpubException {
}
