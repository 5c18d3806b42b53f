package jp.welvimex.android.mars.core;

import android.graphics.Bitmap;

/**
 * ページの描画を受け取るインターフェースです。
 */
@PageTarget
public interface BitmapReceiver {
    /**
     * ページのビットマップが作成された際に呼び出されます。
     *@param bitmap ページのビットマップ。
     */
    void onBitmapCreated(Bitmap bitmap);
}
