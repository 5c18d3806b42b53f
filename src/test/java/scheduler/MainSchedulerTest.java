/*
 * MainScheduler is run against Robolectric's main looper, whose clock moves only when a test idles
 * it. Delayed work waits for its full delay and then runs on the main looper's thread. A disposed
 * worker runs nothing, and an exception thrown by scheduled work goes to RxJava's global error
 * handler.
 */
package scheduler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Looper;
import io.reactivex.rxjava3.core.Scheduler;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.plugins.RxJavaPlugins;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MainSchedulerTest {

    /**
     * Resetting the plugins drops the error handler that the second test installs, so it does not
     * catch errors from tests that follow.
     */
    @After
    public void resetPlugins() {
        RxJavaPlugins.reset();
    }

    @Test
    public void runsWorkOnTheMainLooperAfterItsDelay() {
        List<Thread> ran = new ArrayList<>();
        MainScheduler.getScheduler().scheduleDirect(() -> ran.add(Thread.currentThread()), 100, TimeUnit.MILLISECONDS);
        ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        assertTrue(ran.isEmpty());
        // 50 plus 60 ms makes 110 ms, which is past the 100 ms delay, so the task runs exactly
        // once.
        ShadowLooper.idleMainLooper(60, TimeUnit.MILLISECONDS);
        assertEquals(1, ran.size());
        assertSame(Looper.getMainLooper().getThread(), ran.get(0));
    }

    @Test
    public void disposedWorkNeverRunsAndFailuresGoToThePlugins() {
        List<Throwable> errors = new ArrayList<>();
        RxJavaPlugins.setErrorHandler(errors::add);
        int[] runs = {0};
        Scheduler.Worker worker = MainScheduler.getScheduler().createWorker();
        worker.schedule(() -> runs[0]++, 10, TimeUnit.MILLISECONDS);
        worker.dispose();
        Disposable afterDispose = worker.schedule(() -> runs[0]++, 0, TimeUnit.MILLISECONDS);
        assertTrue(afterDispose.isDisposed());
        MainScheduler.getScheduler().scheduleDirect(() -> {
            throw new IllegalStateException("boom");
        });
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(0, runs[0]);
        assertEquals("boom", errors.get(0).getMessage());
    }
}
