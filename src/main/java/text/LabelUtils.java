package text;

import java.text.Normalizer;
import java.util.Locale;

/**
 * Page labels as a search compares them: the given form, then a looser form for a second try.
 */
public final class LabelUtils {
    private LabelUtils() {
    }

    /** Full-width letters and digits become their plain forms, and outer blanks go. */
    public static String normalize(String label) {
        return Normalizer.normalize(label, Normalizer.Form.NFKC).trim();
    }

    /** The normalized label in lower case with no blanks inside, so "Page 1" matches "page1". */
    public static String toMatchKey(String label) {
        return normalize(label).replaceAll("\\s+", "").toLowerCase(Locale.ROOT);
    }
}
