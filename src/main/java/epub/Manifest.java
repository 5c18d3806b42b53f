package epub;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * A publication's package document: its book-wide spread setting and the spine items that refer
 * to manifest entries.
 */
public interface Manifest {

    /**
     * The date forms of a package document's metadata, the fullest first.
     */
    DateFormat[] DATE_FORMATS = {
            new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US),
            new SimpleDateFormat("yyyy-MM-dd'T'HH:mmXXX", Locale.US),
            new SimpleDateFormat("yyyy-MM-dd", Locale.US),
            new SimpleDateFormat("yyyy-MM", Locale.US),
            new SimpleDateFormat("yyyy", Locale.US)
    };

    Rendition.OrientationLock getSpread();

    /**
     * The package's own rendition:layout.
     */
    Rendition.LayoutType getRenditionLayout();

    /**
     * A spine item, naming the manifest entry it shows.
     */
    interface Item {
        String getItemId();
    }
}
