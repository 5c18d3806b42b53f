/*
 * Checked exception that carries only a message string.
 */
package jp.galnorex.kreader.android.epub.support;

public class EpubSupportException extends Exception {
    public EpubSupportException(String message) {
        super(message);
    }
}
