/*
 * Single-callback listener through which a ViewerException is handed to the implementer.
 */
package jp.welvimex.android.mars.core;

public interface PageChangeListener {

    void onError(ViewerException e);
}
