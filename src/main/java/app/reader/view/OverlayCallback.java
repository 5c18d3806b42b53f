package app.reader.view;

/**
 * Handed with an overlay to its listener; the listener calls onRelease once the overlay closes.
 */
public interface OverlayCallback {

    void onRelease();
}
