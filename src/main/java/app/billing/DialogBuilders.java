package app.billing;

/**
 * Marker type of the constructors of AcknowledgeParams and its builder; callers pass null, so it is never made.
 */
final class DialogBuilders {
    private DialogBuilders() {
    }
}
