package jp.welvimex.android.mars.core;

/**
 * OPF ファイル解析時のエラーコールバックインターフェース。
 *  
 */
@MaxUpdater
public interface OpfErrorHandler {

    /**
     * アイテムのメディアタイプが指定されていない場合に呼び出されます。
     */
    boolean onItemMediaTypeNotSpecified();

    /**
     * itemref が存在しないアイテムを参照している場合に呼び出されます。
     */
    boolean onItemrefToNonExistentItem();

    /**
     * 一意の識別子が見つからない場合に呼び出されます。
     */
    boolean onUniqueIdentifierNotFound();

    /**
     * アイテムのリソースが見つからない場合に呼び出されます。
     */
    boolean onItemResourceNotFound();

    /**
     * 未知の全体の進行方向が指定されている場合に呼び出されます。
     */
    boolean onUnknownGlobalDirection();

    /**
     * メタデータの viewport 指定が不正な場合に呼び出されます。
     */
    boolean onInvalidMetadataViewportValue();

    /**
     * 一意の識別子が指定されていない場合に呼び出されます。
     */
    boolean onUniqueIdentifierNotSpecified();
}
