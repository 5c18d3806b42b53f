/*
 * The test hands three tasks to one WorkerPool, all posting to one main-looper Handler and one
 * results list. It cancels the third task right after submitting it, then idles the main looper
 * until two results have come. Task posts its value, or throws MessageException when it has none.
 */
package jp.welvimex.android.chogazo.core;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import errors.MessageException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Tasks run on the pool's workers and their results come back on the handler's thread; a
 * cancelled task's result is dropped and a failed task delivers null.
 */
@RunWith(RobolectricTestRunner.class)
public class WorkerPoolTest {

    /**
     * The test expects the MessageException thrown for a null value to reach the callback as a
     * null result.
     */
    static class Task extends WorkerPool.HandlerTask {
        final String value;

        Task(Handler handler, WorkerPool.TaskCallback callback, String value) {
            super(handler, callback);
            this.value = value;
        }

        @Override
        protected void execute() throws MessageException {
            if (value == null) {
                throw new MessageException(1, "no value");
            }
            postResult(value);
        }
    }

    @Test
    public void resultsComeBackOnTheHandlersThread() throws Exception {
        List<Object> results = new ArrayList<>();
        Handler main = new Handler(Looper.getMainLooper());
        WorkerPool pool = new WorkerPool();
        Task cancelled = new Task(main, results::add, "cancelled");
        pool.submit(new Task(main, results::add, "page"));
        pool.submit(new Task(main, results::add, null));
        pool.submit(cancelled);
        cancelled.cancel();
        // This allows up to 300 rounds of 10 ms, about three seconds. Each idle runs whatever the
        // pool has posted to the main looper, and the loop stops early once two results have
        // arrived.
        for (int i = 0; i < 300 && results.size() < 2; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        pool.shutdown();

        assertEquals(2, results.size());
        assertEquals(true, results.contains("page"));
        assertEquals(true, results.contains(null));
    }
}
