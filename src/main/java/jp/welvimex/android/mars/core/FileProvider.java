package jp.welvimex.android.mars.core;

import java.io.IOException;
import java.io.InputStream;

/**
 * ファイルを読み込む為の機能の提供を行うインターフェースです。
 *
 */
@PageTarget
public interface FileProvider {
    /**
     * 指定したパスからInputStreamを取得します。
     * @param path ファイル名。
     *@return 「path」に対応するInputStream。
     *@throws IOException 「path」が示すデータを開くのに失敗した時にスローされます。
     */
    InputStream getInputStream(String path) throws IOException;
    /**
     * 指定したパスのファイルが暗号化されているか判定します。
     * @param path ファイル名。
     *@return 暗号化されているならtrue。
     */
    boolean isScrambled(String path);
    /**
     * 指定したパスのデータサイズを取得します。
     *@param path ファイル名。
     *@return サイズ。
     */
    long getContentSize(String path);
}
