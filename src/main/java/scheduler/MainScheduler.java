package scheduler;

import android.os.Handler;
import android.os.Looper;

import i4.r_2;

import java.util.concurrent.Callable;

public abstract class MainScheduler {
    private static final r_2 mainScheduler;

    static {
        // The Callable reads MainHolder only when it is called, so the main-thread Handler is not
        // built during this static setup.
        mainScheduler = j4.a_2.d(new Callable() {
            public r_2 getScheduler() {
                return MainHolder.scheduler;
            }

            @Override // java.util.concurrent.Callable
            public Object call() {
                return getScheduler();
            }
        });
    }

    public static r_2 getScheduler() {
        return j4.a_2.e(mainScheduler);
    }

    /**
     * Holder class: the scheduler is created on first access, and the JVM guarantees this happens
     * exactly once.
     */
    private static abstract class MainHolder {
        static final r_2 scheduler = new HandlerScheduler(new Handler(Looper.getMainLooper()));
    }
}
