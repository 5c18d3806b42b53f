/*
 * Unchecked exception with no message, constructed without arguments.
 */
package jp.galnorex.kreader.android.epub.widget.crop;

public class BitmapNullPointerException extends RuntimeException {
    public BitmapNullPointerException() {
        super();
    }
}
