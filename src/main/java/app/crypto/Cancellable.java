package app.crypto;

/**
 * 処理のキャンセルを示すためのインターフェース.
 */
public interface Cancellable {

    /**
     * キャンセルした場合はtrue.
     */
    boolean isCancelled();
}
