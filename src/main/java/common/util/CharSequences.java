/*
 * Turns a non-null object into a CharSequence, returning it unchanged if it already is one. Null
 * throws NullPointerException.
 */
package common.util;

import java.util.Objects;

public abstract class CharSequences {
    static final CharSequence checkCharSequence(Object obj, String str) {
        Objects.requireNonNull(obj);
        return obj instanceof CharSequence ? (CharSequence) obj : obj.toString();
    }
}
