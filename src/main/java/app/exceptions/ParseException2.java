package app.exceptions;

/**
 * A downloaded file could not be read as the format it should have.
 */
public class ParseException2 extends AssetException {
    public ParseException2(String message) {
        super(message);
    }
}
