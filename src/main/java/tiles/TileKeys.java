package tiles;

/**
 * Keys of page tiles: the index of the request that asked for a page, joined to the page's own
 * key, as in "3:OEBPS/p1.jpeg/0.jpeg". The page's key alone names its image in the caches.
 */
public final class TileKeys {
    private static final char SEPARATOR = ':';

    private TileKeys() {
    }

    public static String createKey(int index, String key) {
        return index + String.valueOf(SEPARATOR) + key;
    }

    /**
     * The page's own key; a key without an index is returned as it is.
     */
    public static String baseKey(String tileKey) {
        int at = tileKey.indexOf(SEPARATOR);
        if (at <= 0) {
            return tileKey;
        }
        for (int i = 0; i < at; i++) {
            if (!Character.isDigit(tileKey.charAt(i)) && !(i == 0 && tileKey.charAt(i) == '-')) {
                return tileKey;
            }
        }
        return tileKey.substring(at + 1);
    }

    public static String normalize(String id) {
        return baseKey(id);
    }

    public static String getLabel(String tileKey) {
        return baseKey(tileKey);
    }

    /**
     * The request index, or -1 for a key without one.
     */
    public static int getIndex(String tileKey) {
        String base = baseKey(tileKey);
        if (base.length() == tileKey.length()) {
            return -1;
        }
        return Integer.parseInt(tileKey.substring(0, tileKey.length() - base.length() - 1));
    }
}
