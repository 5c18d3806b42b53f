/*
 * Exposes a single native function that takes a crop size and returns an int.
 */
package jp.galnorex.kreader.android.epub.widget.crop;

public class NoSearchActivitya {
    public static native int a(int cropSize);
}
