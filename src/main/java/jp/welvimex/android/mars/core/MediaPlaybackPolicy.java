/*
 * Plain mutable holder of six independent boolean flags, each false until a caller sets it.
 */
package jp.welvimex.android.mars.core;

public class MediaPlaybackPolicy {

    public boolean visible;
    public boolean enabled;
    public boolean selected;
    public boolean expanded;
    public boolean focused;
    public boolean pressed;
}
