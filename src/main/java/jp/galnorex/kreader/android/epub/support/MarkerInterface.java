package jp.galnorex.kreader.android.epub.support;

/**
 * Declares no members, so it serves only as a type tag.
 */
public interface MarkerInterface {
}
