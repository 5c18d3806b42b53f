package jp.galnorex.kreader.android.epub.widget;

/**
 * How the current launch of the book list came about, kept for the whole process: whether it came
 * from a launcher shortcut, and whether the startup check is to be skipped for it.
 */
public class LaunchState {
    /** Set while a launcher shortcut's action is still to be honoured. */
    public static boolean launchedFromShortcut;

    /** Set when the launch opens a book or leaves the viewer, so the startup check is not run again. */
    public static boolean skipStartupCheck;
}
