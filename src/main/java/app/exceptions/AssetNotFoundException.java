package app.exceptions;

/**
 * The asset could not be reached: the device is off-line.
 */
public class AssetNotFoundException extends AssetException {
    public AssetNotFoundException() {
    }
}
