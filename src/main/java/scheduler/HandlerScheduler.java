/*
 * RxJava scheduler that runs tasks by posting them to an Android Handler, so they execute on that
 * Handler's looper thread. scheduleDirect posts a wrapped task straight to the Handler, while
 * createWorker returns a worker that tags its messages with itself so disposing it removes all of
 * its still-pending tasks at once. Each task is wrapped in a HandlerRunnable after passing through
 * RxJavaPlugins.onSchedule; the wrapper can be removed on its own through dispose and routes
 * thrown errors to RxJavaPlugins.onError.
 */
package scheduler;

import android.os.Handler;
import android.os.Message;

import io.reactivex.rxjava3.core.Scheduler;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.plugins.RxJavaPlugins;

import java.util.concurrent.TimeUnit;


final class HandlerScheduler extends Scheduler {
    private final Handler handler;

    HandlerScheduler(Handler handler) {
        this.handler = handler;
    }

    @Override // Scheduler
    public Scheduler.Worker createWorker() {
        return new HandlerWorker(this.handler);
    }

    /**
     * The delay is converted to whole milliseconds, so 1500 microseconds becomes a 1 ms post; a
     * null runnable or unit throws NullPointerException before anything is posted.
     */
    @Override // Scheduler
    public Disposable scheduleDirect(Runnable runnable, long delay, TimeUnit timeUnit) {
        if (runnable == null) {
            throw new NullPointerException("run == null");
        } else if (timeUnit != null) {
            // onSchedule lets installed RxJava hooks wrap or replace the task before it is posted.
            HandlerRunnable handlerRunnable = new HandlerRunnable(this.handler, RxJavaPlugins.onSchedule(runnable));
            this.handler.postDelayed(handlerRunnable, timeUnit.toMillis(delay));
            return handlerRunnable;
        } else {
            throw new NullPointerException("unit == null");
        }
    }

    /**
     * Acts both as the posted Runnable and as the Disposable handed back, so dispose removes
     * exactly this one posting.
     */
    private static final class HandlerRunnable implements Runnable, Disposable {
        /**
         * Volatile because dispose and isDisposed may run on threads other than the Handler's.
         */
        private volatile boolean disposed;
        private final Handler handler;
        private final Runnable runnable;

        HandlerRunnable(Handler handler, Runnable runnable) {
            this.handler = handler;
            this.runnable = runnable;
        }

        @Override // Disposable
        public boolean isDisposed() {
            return this.disposed;
        }

        @Override // Disposable
        public void dispose() {
            // The flag is set before removal so isDisposed() reports true even if the task already ran.
            this.disposed = true;
            this.handler.removeCallbacks(this);
        }

        @Override // java.lang.Runnable
        public void run() {
            try {
                this.runnable.run();
            } catch (Throwable t) {
                // Errors from the task are passed to RxJavaPlugins.onError rather than thrown out of the
                // Handler's message loop.
                RxJavaPlugins.onError(t);
            }
        }
    }

    private static final class HandlerWorker extends Scheduler.Worker {
        /**
         * Volatile so a dispose on another thread is seen by later schedule calls.
         */
        private volatile boolean disposed;
        private final Handler handler;

        HandlerWorker(Handler handler) {
            this.handler = handler;
        }

        @Override // Scheduler.Worker
        public Disposable schedule(Runnable runnable, long delay, TimeUnit timeUnit) {
            // Same argument rules and millisecond rounding as scheduleDirect.
            if (runnable == null) {
                throw new NullPointerException("run == null");
            } else if (timeUnit != null) {
                // A disposed worker accepts nothing new and returns a disposed Disposable without posting.
                if (this.disposed) {
                    return Disposable.disposed();
                }
                HandlerRunnable handlerRunnable = new HandlerRunnable(this.handler, RxJavaPlugins.onSchedule(runnable));
                // A Message built with a callback runs handlerRunnable when the Handler delivers
                // it.
                Message message = Message.obtain(this.handler, handlerRunnable);
                // Tag the message with this worker so dispose() can remove it
                message.obj = this;
                this.handler.sendMessageDelayed(message, timeUnit.toMillis(delay));
                // Re-checks after sending: a dispose racing between the first check and the send
                // may have missed this message, so it is removed here and a disposed result
                // returned.
                if (!this.disposed) {
                    return handlerRunnable;
                }
                this.handler.removeCallbacks(handlerRunnable);
                return Disposable.disposed();
            } else {
                throw new NullPointerException("unit == null");
            }
        }

        @Override // Disposable
        public boolean isDisposed() {
            return this.disposed;
        }

        @Override // Disposable
        public void dispose() {
            this.disposed = true;
            // Removes every pending message whose obj is this worker, which is every task it
            // posted and not yet run; a task already running is not interrupted.
            this.handler.removeCallbacksAndMessages(this);
        }
    }
}
