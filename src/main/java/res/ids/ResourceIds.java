/*
 * Holds one int, resId, set in a static block, so it is not a compile-time constant and callers
 * read it at run time.
 */
package res.ids;

public abstract class ResourceIds {
    public static final int resId;

    static {
        resId = 2131298111;
    }
}
