/*
 * Holds one static helper that passes a state description through to the given PageSurfaceView's
 * own setStateDescription.
 */
package jp.welvimex.android.mars.core;

public abstract class AccessibilityBridge {

    public static void setStateDescription(PageSurfaceView view, CharSequence stateDescription) {
        view.setStateDescription(stateDescription);
    }

}
