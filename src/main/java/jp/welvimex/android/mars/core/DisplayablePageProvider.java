package jp.welvimex.android.mars.core;

/**
 * ページ表示制限に使う数値を提供するインターフェースです。
 *
 */
@PageTarget
public interface DisplayablePageProvider {
    /**
     * 表示可能な上限ページを返すメソッドです。
     *@return 表示可能な上限ページ。
     */
    int getDisplayableLimitPage();
    /**
     * 上限を超えた場合に代わりに表示するページを返すメソッドです。
     *@return 代わりに表示するページ。
     */
    int getFallbackPage();
}
