/*
 * Stand-in for the embedded browser engine's content entry point (not served, not rebuilt): there
 * is no engine to start.
 */
package jp.welvimex.chromium.content.app;

public final class ContentMain {
    private ContentMain() {
    }

    public static int start(boolean startServiceManagerOnly) {
        return 0;
    }
}
