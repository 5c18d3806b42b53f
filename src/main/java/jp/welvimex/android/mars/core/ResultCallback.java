package jp.welvimex.android.mars.core;

/**
 * Callback for a result.
 */
public interface ResultCallback {

    /**
     * A callback method to accept the result.
     * @param result result.
     */
    void onResult(Object result);
}
