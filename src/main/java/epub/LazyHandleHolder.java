/*
 * Builds a PageLayout through the subclass's createHandle on the first getOrCreate call and
 * returns that same object afterwards; reset drops it, and a createHandle that throws leaves
 * nothing cached.
 */
package epub;

import errors.ErrorCodeException;

public abstract class LazyHandleHolder implements PublicationSource {
    private jp.welvimex.android.chogazo.core.PageLayout cached = null;

    protected void reset() {
        cached = null;
    }

    public final jp.welvimex.android.chogazo.core.PageLayout getOrCreate() throws ErrorCodeException {
        if (cached != null) {
            return cached;
        }
        cached = createHandle();
        return cached;
    }

    abstract jp.welvimex.android.chogazo.core.PageLayout createHandle() throws ErrorCodeException;
}
