/*
 * Parses a hyphen-separated tag by position: the second field becomes major, the third becomes
 * channel and the fourth becomes revision, while the first field and anything after the fourth are
 * ignored.
 */
package epub;

public class VersionTag {
    public final String channel;
    public final int major, revision;

    VersionTag(String tag) {
        // The -1 limit keeps trailing empty fields, so "a-2-" gives an empty channel, not null.
        final String[] split = tag.split("-", -1);
        String channel = null;
        int major = 0;
        int revision = 0;
        int i = 0;

        for (String value : split) {
            switch (i++) {
                case 1:
                    // A non-numeric field leaves its number at 0, so "app-x-beta-3" gives major 0,
                    // channel beta and revision 3.
                    try {
                        major = Integer.parseInt(value);
                    } catch (NumberFormatException exc) {
                    }

                    break;
                case 2:
                    channel = value;
                    break;
                case 3:
                    try {
                        revision = Integer.parseInt(value);
                    } catch (NumberFormatException exc) {
                    }

                    break;
            }
        }

        this.major = major;
        this.channel = channel;
        this.revision = revision;
    }
}
