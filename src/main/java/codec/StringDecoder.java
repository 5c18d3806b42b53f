package codec;

/**
 * Stand-in for the decoder of the texts that the code hides from a reader. It decodes nothing: each
 * call hands back the text it is given, as it is.
 */
public final class StringDecoder {

    private StringDecoder() {
    }

    /** Hands back the text it is given, undecoded. */
    public static String decode(int key, String text) {
        return text;
    }
}
