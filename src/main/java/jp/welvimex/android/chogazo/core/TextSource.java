/*
 * Interface returning a string and testing a given string with matches.
 */
package jp.welvimex.android.chogazo.core;

public interface TextSource {

    String get();

    boolean matches(String value);
}
