package app.crypto;

/**
 * 処理の途中経過を進捗に合わせて通知するためのインターフェース。
 */
public interface ProgressListener {

    /**
     * 処理の途中経過を進捗に合わせて通知する。
     *
     * @param currentSize 今まで処理したバイト数
     */
    void onProgress(int currentSize);
}
