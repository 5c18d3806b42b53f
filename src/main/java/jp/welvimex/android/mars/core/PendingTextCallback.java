/*
 * Captures an AccessibilityHelper, a request id and a list of names, so that a value delivered
 * later can be forwarded with them to the helper's static announce method.
 */
package jp.welvimex.android.mars.core;

import java.util.List;

/**
 * 受け取った文字列配列を {@link PageSurfaceView.AccessibilityHelper} に渡すコールバック。
 */
public final class PendingTextCallback implements ValueConsumer {

    public final PageSurfaceView.AccessibilityHelper owner;

    public final int requestId;

    public final List names;

    public PendingTextCallback(PageSurfaceView.AccessibilityHelper owner, int requestId, List names) {
        this.owner = owner;
        this.requestId = requestId;
        this.names = names;
    }

    @Override
    public void accept(Object value) {
        // The value must be a String[]; anything else throws ClassCastException here, before
        // announce runs.
        PageSurfaceView.AccessibilityHelper.announce(owner, requestId, names, (String[]) value);
    }
}
