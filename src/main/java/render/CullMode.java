package render;

/**
 * Which faces {@link GlRenderer} culls: none, or back faces with clockwise or counter-clockwise
 * winding as front.
 */
public enum CullMode {
    NONE,
    CW,
    CCW
}
