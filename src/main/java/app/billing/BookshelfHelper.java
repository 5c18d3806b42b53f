package app.billing;

/**
 * Marker type of the constructors of ProductParams and its builder; callers pass null, so it is never made.
 */
final class BookshelfHelper {
    private BookshelfHelper() {
    }
}
