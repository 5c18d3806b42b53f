package app.version;

/**
 * A version name such as "3.12.1" read as major, minor and patch; a part that is missing or not a
 * number counts as 0. Versions order by major, then minor, then patch.
 */
public class VersionNumber implements Comparable<VersionNumber> {
    private final int[] parts = new int[3];

    public VersionNumber(String version) {
        String[] items = version == null ? new String[0] : version.split("\\.");
        for (int i = 0; i < parts.length && i < items.length; i++) {
            String digits = items[i].replaceAll("\\D.*$", "");
            parts[i] = digits.isEmpty() ? 0 : Integer.parseInt(digits);
        }
    }

    /** True for one to three dot-separated numbers, such as "4", "4.1" or "4.1.0". */
    public static boolean isValid(String version) {
        return version != null && version.matches("\\d{1,9}(\\.\\d{1,9}){0,2}");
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

    @Override
    public int compareTo(VersionNumber other) {
        for (int i = 0; i < parts.length; i++) {
            if (parts[i] != other.parts[i]) {
                return Integer.compare(parts[i], other.parts[i]);
            }
        }
        return 0;
    }
}
