package app.billing;

/**
 * Marker type of the constructors of ConsumeParams and its builder; callers pass null, so it is never made.
 */
final class NestedClickListener {
    private NestedClickListener() {
    }
}
