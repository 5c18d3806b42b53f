package jp.welvimex.android.mars.core;

/**
 * 値を受け取るインターフェイス。
 *
 */
public interface ValueConsumer {
    /**
     * 値を受け取ります。
     *@param value 値。
     */
    void accept(Object value);
}
