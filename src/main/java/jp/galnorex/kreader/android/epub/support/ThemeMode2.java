package jp.galnorex.kreader.android.epub.support;

/**
 * The int values are the stored form of the theme setting.
 */
public enum ThemeMode2 {
    /** Follow device settings */
    DEVICE_SETTINGS(-1),

    /** Light mode */
    LIGHT_MODE(0),

    /** Dark mode */
    DARK_MODE(1);

    private final int value;

    ThemeMode2(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /** Obtains the mode for the given value, or null if none matches. */
    public static ThemeMode2 fromValue(int value) {
        for (ThemeMode2 mode : values()) {
            if (mode.getValue() == value) {
                return mode;
            }
        }
        return null;
    }
}
