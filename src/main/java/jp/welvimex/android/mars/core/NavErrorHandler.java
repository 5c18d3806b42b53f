package jp.welvimex.android.mars.core;

/**
 * ナビゲーション生成エラーコールバックインターフェース。
 * 
 */
@MaxUpdater
public interface NavErrorHandler {
    /**
     * サブリストを持たない span 要素がある場合に呼び出されます。
     */
    boolean onSpanElementWithoutSublistExists();

    /**
     * href 属性を持たない a 要素がある場合に呼び出されます。
     */
    boolean onAElementWithoutHrefExists();

    /**
     * 見出しの後にリストがない場合に呼び出されます。
     */
    boolean onNoListAfterHeading();

    /**
     * 想定外の XHTML 名前空間が見つかった場合に呼び出されます。
     */
    boolean onUnexpectedXhtmlNamespace();

    /**
     * 名前のない項目がある場合に呼び出されます。
     */
    boolean onNamelessItemExists();

    /**
     * 目次が見つからなかった場合に呼び出されます。
     */
    boolean onTocNotFound();

    /**
     * a 要素を含む span をリンクとして扱うかどうかを返します。
     */
    boolean onTreatSpanWithAAsLink();
    
    /**
     * 認識できない子要素がある場合に呼び出されます。
     */
    boolean onUnrecognizedChildElement();

    /**
     * 空の項目がある場合に呼び出されます。
     */
    boolean onEmptyItemExists();
}
