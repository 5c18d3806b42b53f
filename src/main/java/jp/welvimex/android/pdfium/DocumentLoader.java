package jp.welvimex.android.pdfium;

import androidx.annotation.Keep;

import java.io.Closeable;

/**
 * ドキュメントローダーのインターフェース。
 */
@Keep
public interface DocumentLoader extends Closeable {

    /**
     * ドキュメントの合計サイズをバイト単位で戻します。
     *
     * @return ドキュメントの合計サイズ [バイト]
     */
    long getFileLength();

    /**
     * ドキュメントのデータの一部を戻します。
     *
     * @param buffer 戻したドキュメントのデータの一部を入れるバッファ
     * @param position ドキュメントの開始位置（バイト単位）
     * @param size バッファのサイズ
     */
    int getBlock(byte[] buffer, long position, int size);
}
