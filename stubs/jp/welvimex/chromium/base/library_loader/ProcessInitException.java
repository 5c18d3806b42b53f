/*
 * Stand-in for the embedded browser engine's base library (not served, not rebuilt): the failure to
 * load the engine's native library.
 */
package jp.welvimex.chromium.base.library_loader;

public class ProcessInitException extends Exception {
    public ProcessInitException(Throwable cause) {
        super(cause);
    }
}
