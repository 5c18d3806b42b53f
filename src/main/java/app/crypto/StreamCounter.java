package app.crypto;

import java.io.InputStream;

import app.exceptions.ParseException2;

/**
 * ストリームバイト数をカウントするインターフェース。
 */
public interface StreamCounter {

    /**
     * ストリームから読み込み、そのバイト数を返す。
     *
     * @param input 元となるストリーム
     * @return ストリームのバイト数
     * @throws ParseException2 処理に失敗した場合
     */
    int count(InputStream input) throws ParseException2;
}
