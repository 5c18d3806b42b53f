/*
 * Supplies an RxJava scheduler bound to the main looper. The scheduler is built by MainHolder,
 * whose class, and so its Handler, is initialized only when the Callable is first called. Its
 * creation goes through SchedulerHooks.scheduleCallable, and each getScheduler result passes
 * through SchedulerHooks.applyResultHook.
 */
package scheduler;

import android.os.Handler;
import android.os.Looper;

import io.reactivex.rxjava3.core.Scheduler;

import java.util.concurrent.Callable;

import scheduler.hooks.SchedulerHooks;

public abstract class MainScheduler {
    private static final Scheduler mainScheduler;

    static {
        mainScheduler = SchedulerHooks.scheduleCallable(new Callable() {
            public Scheduler getScheduler() {
                return MainHolder.scheduler;
            }

            @Override // java.util.concurrent.Callable
            public Object call() {
                return getScheduler();
            }
        });
    }

    public static Scheduler getScheduler() {
        return SchedulerHooks.applyResultHook(mainScheduler);
    }

    private static abstract class MainHolder {
        static final Scheduler scheduler = new HandlerScheduler(new Handler(Looper.getMainLooper()));
    }
}
