/*
 * Reports a match when the given string equals the text from get(), compared exactly.
 */
package jp.welvimex.android.chogazo.core;

/**
 * 抽象文字列マッチャ
 */
public abstract class AbstractStringMatcher implements TextSource {

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean matches(String string) {
        return get().equals(string);
    }
}
