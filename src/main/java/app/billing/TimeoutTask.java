/*
 * Runnable that checks a Future and, if it has neither finished nor been cancelled, cancels it
 * with interruption, passes a message to b1_2.j, then runs the optional timeout callback.
 */
package app.billing;

import com.google.android.gms.internal.play_billing.b1_2;

import java.util.concurrent.Future;

public final class TimeoutTask implements Runnable {
    public final Future future;
    public final Runnable timeoutCallback;

    public TimeoutTask(Future future, Runnable runnable) {
        this.future = future;
        this.timeoutCallback = runnable;
    }

    @Override
    public final void run() {
        Future future = this.future;
        Runnable runnable = this.timeoutCallback;
        if (!future.isDone()) {
            if (!future.isCancelled()) {
                future.cancel(true);
                b1_2.j("BillingClient", "Async task is taking too long, cancel it!");
                // A null callback is allowed; the cancel still happens.
                if (runnable != null) {
                    runnable.run();
                }
            }
        }
    }
}
