/*
 * Fills %s placeholders in a template in order, tolerating mismatched counts and failing toString
 * calls. Each argument is first turned into a string, then placeholders are filled from left to
 * right. Leftover arguments are appended in brackets, and leftover placeholders stay as a literal
 * %s.
 */
package common.util;

import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class Strings {
    public static String lenientFormat(String template, Object... args) {
        for (int i = 0; i < args.length; i++) {
            Object arg = args[i];
            String s;
            if (arg == null) {
                s = "null";
            } else {
                try {
                    s = arg.toString();
                } catch (Exception e) {
                    // A failing toString is replaced by the class name and identity hash, and the
                    // failure is logged instead of thrown.
                    String s2 = arg.getClass().getName() + "@" + Integer.toHexString(System.identityHashCode(arg));
                    Logger.getLogger("com.google.common.base.Strings").logp(Level.WARNING, "com.google.common.base.Strings", "lenientToString", "Exception during lenientFormat for ".concat(s2), e);
                    s = "<" + s2 + " threw " + e.getClass().getName() + ">";
                }
            }
            // Stores the string back into args, so an array the caller passed in is changed.
            args[i] = s;
        }

        int placeholderStart = 0;
        int templateStart = 0;
        StringBuilder builder = new StringBuilder(template.length() + (args.length * 16));
        // Stops when the arguments run out or the template has no more %s.
        while (placeholderStart < args.length) {
            int placeholderEnd = template.indexOf("%s", templateStart);
            if (placeholderEnd == -1) {
                break;
            }
            builder.append(template, templateStart, placeholderEnd);
            builder.append(args[placeholderStart]);
            templateStart = placeholderEnd + 2;
            placeholderStart++;
        }
        builder.append(template, templateStart, template.length());
        // Example: lenientFormat("a %s", 1, 2) fills "a 1", finds no second placeholder, and
        // appends " [2]", giving "a 1 [2]".
        if (placeholderStart < args.length) {
            builder.append(" [");
            builder.append(args[placeholderStart]);
            for (int i = placeholderStart + 1; i < args.length; i++) {
                builder.append(", ");
                builder.append(args[i]);
            }
            builder.append(']');
        }
        return builder.toString();
    }
}
