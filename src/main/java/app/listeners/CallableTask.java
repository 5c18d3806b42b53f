package app.listeners;

import java.util.concurrent.Callable;

/**
 * Callable that delegates to {@link BookshelfCallbacks#runCallable}.
 */
public final class CallableTask implements Callable {

    public final BookshelfCallbacks outer;

    public final Callable callable;

    /**
     * Instantiates a new callable task.
     *
     * @param outer    the owning callbacks
     * @param callable the callable
     */
    public CallableTask(BookshelfCallbacks outer, Callable callable) {
        this.outer = outer;
        this.callable = callable;
    }

    @Override
    public final Object call() throws Exception {
        return BookshelfCallbacks.runCallable(outer, callable);
    }

}
