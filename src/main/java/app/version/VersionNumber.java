package app.version;

/**
 * A version name such as "3.12.1" read as major, minor and patch; a part that is missing or not a
 * number counts as 0.
 */
public class VersionNumber {
    private final int[] parts = new int[3];

    public VersionNumber(String version) {
        String[] items = version == null ? new String[0] : version.split("\\.");
        for (int i = 0; i < parts.length && i < items.length; i++) {
            String digits = items[i].replaceAll("\\D.*$", "");
            parts[i] = digits.isEmpty() ? 0 : Integer.parseInt(digits);
        }
    }

    public int getMajor() {
        return parts[0];
    }

    public int getMinor() {
        return parts[1];
    }

    public int getPatch() {
        return parts[2];
    }
}
