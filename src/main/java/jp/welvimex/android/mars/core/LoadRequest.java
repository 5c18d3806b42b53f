package jp.welvimex.android.mars.core;

/**
 * A load that begins with start and can be stopped with cancel.
 */
interface LoadRequest {
    void start();

    void cancel();
}
