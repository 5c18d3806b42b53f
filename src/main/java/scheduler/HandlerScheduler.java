package scheduler;

import android.os.Handler;
import android.os.Message;

import i4.r_2;

import java.util.concurrent.TimeUnit;

import l4.c_2;

/**
 * Runs tasks on a given Handler's thread, using postDelayed or delayed messages.
 */
final class HandlerScheduler extends r_2 {
    private final Handler handler;

    HandlerScheduler(Handler handler) {
        this.handler = handler;
    }

    @Override // i4.r_2
    public r_2.b_2 a() {
        return new HandlerWorker(this.handler);
    }

    /**
     * Posts straight to the handler with no token, so only disposing the returned task can remove
     * it.
     */
    @Override // i4.r_2
    public l4.b_2 c(Runnable runnable, long delay, TimeUnit timeUnit) {
        if (runnable == null) {
            throw new NullPointerException("run == null");
        } else if (timeUnit != null) {
            HandlerRunnable handlerRunnable = new HandlerRunnable(this.handler, D4.a_2.s(runnable));
            this.handler.postDelayed(handlerRunnable, timeUnit.toMillis(delay));
            return handlerRunnable;
        } else {
            throw new NullPointerException("unit == null");
        }
    }

    /**
     * Wraps a task so it can be cancelled through the Handler and so its errors do not escape into
     * the Handler's loop.
     */
    private static final class HandlerRunnable implements Runnable, l4.b_2 {
        private volatile boolean disposed;
        private final Handler handler;
        private final Runnable runnable;

        HandlerRunnable(Handler handler, Runnable runnable) {
            this.handler = handler;
            this.runnable = runnable;
        }

        @Override // l4.b_2
        public boolean d() {
            return this.disposed;
        }

        @Override // l4.b_2
        public void dispose() {
            // The flag is set before removal so d() reports true even if the task already ran.
            this.disposed = true;
            this.handler.removeCallbacks(this);
        }

        @Override // java.lang.Runnable
        public void run() {
            try {
                this.runnable.run();
            } catch (Throwable t) {
                // Errors from the task are passed to D4.a_2.q rather than thrown out of the
                // Handler's message loop.
                D4.a_2.q(t);
            }
        }
    }

    /**
     * Groups tasks under one token so a single dispose() removes every task that is still pending.
     */
    private static final class HandlerWorker extends r_2.b_2 {
        private volatile boolean disposed;
        private final Handler handler;

        HandlerWorker(Handler handler) {
            this.handler = handler;
        }

        @Override // i4.r_2.b_2
        public l4.b_2 c(Runnable runnable, long delay, TimeUnit timeUnit) {
            if (runnable == null) {
                throw new NullPointerException("run == null");
            } else if (timeUnit != null) {
                // A disposed worker accepts nothing new and returns c_2.a() without posting.
                if (this.disposed) {
                    return c_2.a();
                }
                HandlerRunnable handlerRunnable = new HandlerRunnable(this.handler, D4.a_2.s(runnable));
                Message message = Message.obtain(this.handler, handlerRunnable);
                // Tag the message with this worker so dispose() can remove it
                message.obj = this;
                this.handler.sendMessageDelayed(message, timeUnit.toMillis(delay));
                // dispose() may run on another thread between the first check and the send, so the
                // flag is checked again to remove this late task.
                if (!this.disposed) {
                    return handlerRunnable;
                }
                this.handler.removeCallbacks(handlerRunnable);
                return c_2.a();
            } else {
                throw new NullPointerException("unit == null");
            }
        }

        @Override // l4.b_2
        public boolean d() {
            return this.disposed;
        }

        @Override // l4.b_2
        public void dispose() {
            // Set first so any schedule call that races with removal sees the flag and cleans up
            // after itself.
            this.disposed = true;
            this.handler.removeCallbacksAndMessages(this);
        }
    }
}
