package render;

/**
 * Whether {@link GlRenderer} tests depth, and whether it also writes it.
 */
public enum DepthMode {
    NONE,
    TEST_ONLY,
    TEST_AND_WRITE
}
