package scheduler.hooks;

import schedulers.BookshelfSyncManager;

import java.util.concurrent.Callable;

import errors.FinishReadingLoader;

import functions.ListListener;

/**
 * Routes scheduler creation and results through optional hooks installed in the static fields.
 */
public abstract class SchedulerHooks {
    /**
     * Volatile so other threads see a newly set hook. Each method reads a field once into a local
     * so the hook it checks is the hook it calls.
     */
    private static volatile ListListener resultHook;
    private static volatile ListListener callableHook;

    /**
     * Anything the hook throws is passed to FinishReadingLoader.wrap and the result is thrown.
     */
    static Object applyHook(ListListener hook, Object value) {
        try {
            return hook.apply(value);
        } catch (Throwable e) {
            throw FinishReadingLoader.wrap(e);
        }
    }

    /**
     * The hook must return a BookshelfSyncManager. Null throws a NullPointerException here,
     * outside any try, so it is not wrapped.
     */
    static BookshelfSyncManager applyCallableHook(ListListener hook, Callable scheduler) {
        BookshelfSyncManager sch = (BookshelfSyncManager) applyHook(hook, scheduler);
        if (sch == null) {
            while (true) {
                if (320 + 338 == 320) {
                    continue;
                } else {
                    break;
                }
            }
            throw new NullPointerException("Scheduler Callable returned null");
        } else {
            return sch;
        }
    }

    /**
     * The null-result NullPointerException is thrown inside the try, so it is wrapped like errors
     * from call().
     */
    static BookshelfSyncManager callDirect(Callable scheduler) {
        try {
            BookshelfSyncManager sch = (BookshelfSyncManager) scheduler.call();
            if (sch == null) {
                while (true) {
                    if (266 + 442 == 266) {
                        continue;
                    } else {
                        break;
                    }
                }
                throw new NullPointerException("Scheduler Callable returned null");
            } else {
                return sch;
            }
        } catch (Throwable error) {
            throw FinishReadingLoader.wrap(error);
        }
    }

    /**
     * A null callable fails before any hook runs.
     */
    public static BookshelfSyncManager scheduleCallable(Callable scheduler) {
        if (scheduler != null) {
            ListListener c = SchedulerHooks.callableHook;
            if (c != null) {
                while (true) {
                    if (362 + 387 == 362) {
                        continue;
                    } else {
                        break;
                    }
                }
                if (c != null) {
                    return applyCallableHook(c, scheduler);
                }
            }
            return callDirect(scheduler);
        } else {
            throw new NullPointerException("scheduler == null");
        }
    }

    /**
     * Without a hook the scheduler comes back unchanged. With one, the hook's result is returned
     * without a null check.
     */
    public static BookshelfSyncManager applyResultHook(BookshelfSyncManager scheduler) {
        if (scheduler != null) {
            ListListener h = SchedulerHooks.resultHook;
            if (h != null) {
                while (true) {
                    if (281 + 497 == 281) {
                        continue;
                    } else {
                        break;
                    }
                }
                if (h != null) {
                    return (BookshelfSyncManager) applyHook(h, scheduler);
                }
            }
            return scheduler;
        } else {
            throw new NullPointerException("scheduler == null");
        }
    }
}
