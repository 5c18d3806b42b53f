/*
 * Static hooks through which a Scheduler can be replaced. scheduleCallable gets a Scheduler from a
 * Callable, either by handing the Callable to callableHook or by calling it directly, and
 * applyResultHook passes a finished Scheduler through resultHook. A null argument to either public
 * method throws NullPointerException with "scheduler == null".
 */
package scheduler.hooks;

import io.reactivex.rxjava3.core.Scheduler;
import io.reactivex.rxjava3.exceptions.Exceptions;
import io.reactivex.rxjava3.functions.Function;

import java.util.concurrent.Callable;

public abstract class SchedulerHooks {
    private static volatile Function resultHook;
    /**
     * Receives the Callable itself, not its result, so the hook decides whether and when to call
     * it.
     */
    private static volatile Function callableHook;

    /**
     * Anything the hook throws is passed to Exceptions.propagate and the result is thrown.
     */
    static Object applyHook(Function hook, Object value) {
        try {
            return hook.apply(value);
        } catch (Throwable e) {
            throw Exceptions.propagate(e);
        }
    }

    /**
     * The hook must return a Scheduler. Null throws a NullPointerException here,
     * outside any try, so it is not wrapped.
     */
    static Scheduler applyCallableHook(Function hook, Callable scheduler) {
        Scheduler sch = (Scheduler) applyHook(hook, scheduler);
        if (sch == null) {
            throw new NullPointerException("Scheduler Callable returned null");
        } else {
            return sch;
        }
    }

    /**
     * Here the null check sits inside the try, so its NullPointerException also goes through
     * Exceptions.propagate, which leaves unchecked exceptions as they are and wraps checked ones
     * from call() in a RuntimeException.
     */
    static Scheduler callDirect(Callable scheduler) {
        try {
            Scheduler sch = (Scheduler) scheduler.call();
            if (sch == null) {
                throw new NullPointerException("Scheduler Callable returned null");
            } else {
                return sch;
            }
        } catch (Throwable error) {
            throw Exceptions.propagate(error);
        }
    }

    public static Scheduler scheduleCallable(Callable scheduler) {
        if (scheduler != null) {
            // The volatile field is read once into a local, so a hook changed by another thread
            // cannot take effect halfway through this call.
            Function c = SchedulerHooks.callableHook;
            if (c != null) {
                if (c != null) {
                    return applyCallableHook(c, scheduler);
                }
            }
            return callDirect(scheduler);
        } else {
            throw new NullPointerException("scheduler == null");
        }
    }

    public static Scheduler applyResultHook(Scheduler scheduler) {
        if (scheduler != null) {
            Function h = SchedulerHooks.resultHook;
            if (h != null) {
                if (h != null) {
                    return (Scheduler) applyHook(h, scheduler);
                }
            }
            // With no hook set the given scheduler is returned unchanged.
            return scheduler;
        } else {
            throw new NullPointerException("scheduler == null");
        }
    }
}
