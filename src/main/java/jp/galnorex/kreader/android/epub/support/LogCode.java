package jp.galnorex.kreader.android.epub.support;

/**
 * Codes of the logs that a failed download sends to the store: D00004, the licence unit could not
 * be opened; D00005, an unexpected failure (sent with the class, method and line it came from).
 */
public enum LogCode {
    D00004,
    D00005
}
