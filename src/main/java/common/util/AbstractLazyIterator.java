/*
 * Read-only lazy iterator base. A subclass produces one value per computeNext call and calls
 * endOfData when nothing is left. hasNext computes at most one value ahead and caches it. next
 * hands out that value and resets the state, so the following hasNext computes again.
 */
package common.util;

import java.util.Iterator;
import java.util.NoSuchElementException;

abstract class AbstractLazyIterator implements Iterator {
    // 1: value ready, 2: not yet computed, 3: end of data, 4: computing
    private int state = 2;
    private Object nextValue;

    protected AbstractLazyIterator() {
    }

    @Override
    public final boolean hasNext() {
        // State 4 means computeNext is still running, so calling hasNext from inside it throws.
        if (this.state == 4) {
            throw new IllegalStateException();
        }
        if (this.state == 0) {
            throw new NullPointerException();
        }
        // Subtracting one maps state 1 (ready) to case 0 and state 3 (ended) to case 2. State 2
        // falls through to default and computes a value.
        switch (this.state - 1) {
            case 0:
                return true;
            case 2:
                return false;
            default:
                this.state = 4;
                this.nextValue = computeNext();
                // endOfData set state 3 during computeNext; the null it returned is stored but
                // never handed out.
                if (this.state == 3) {
                    return false;
                }
                this.state = 1;
                return true;
        }
    }

    @Override
    public final Object next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        this.state = 2;
        Object result = this.nextValue;
        // Clearing the field drops this iterator's reference to the returned value.
        this.nextValue = null;
        return result;
    }

    protected abstract Object computeNext();

    protected final Object endOfData() {
        this.state = 3;
        return null;
    }

    @Override
    public final void remove() {
        throw new UnsupportedOperationException();
    }
}
