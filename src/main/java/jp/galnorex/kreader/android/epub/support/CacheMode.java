package jp.galnorex.kreader.android.epub.support;

/**
 * Declaration order fixes each constant's ordinal(), so reordering changes ordinal-based values.
 */
public enum CacheMode {
    /**
     * Enum constant CacheMode.CACHE
     */
    CACHE,
    /**
     * Enum constant CacheMode.NOCACHE
     */
    NOCACHE,
    /**
     * Enum constant CacheMode.PERMANENT
     */
    PERMANENT,
    /**
     * Enum constant CacheMode.ADD_DATABASE
     */
    ADD_DATABASE;
}
