/*
 * Exercises the Flutter bridge of TrialBookExploreActivity under Robolectric, with the test
 * Application acting as the delegator that answers config, theme, cookie and log calls. The first
 * test sends Pigeon messages over the activity engine's messenger and checks the replies, the
 * forwarded event log and the close call. The second calls the handlers directly to check how
 * errors and crash logs are encoded, and what happens when the application is not a delegator.
 */
package jp.galnorex.externalcomponents;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Bundle;

import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugin.common.BinaryMessenger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.galnorex.externalcomponents.delegator.ExternalComponentDelegator;
import jp.galnorex.externalcomponents.exception.FlutterException;
import jp.galnorex.externalcomponents.pigeon.FlutterStackTrace;
import jp.galnorex.externalcomponents.pigeon.FlutterStackTraceLine;
import jp.galnorex.externalcomponents.pigeon.LogEvent;
import jp.galnorex.externalcomponents.pigeon.NativeConfig;
import jp.galnorex.externalcomponents.pigeon.NativeDelegatorApi;
import jp.galnorex.externalcomponents.pigeon.ThemeMode;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = TrialBookExploreActivityTest.DelegatorApp.class)
public class TrialBookExploreActivityTest {
    /** The app side of the bridge, as the program's Application gives it. */
    public static class DelegatorApp extends Application implements ExternalComponentDelegator {
        /**
         * A null value makes the cookie fetch call onError with an IOException.
         */
        String cookie = "session=1";
        /**
         * Holds the crash exceptions, and each event log as two entries: its name, then its
         * Bundle.
         */
        final List<Object> received = new ArrayList<>();

        @Override
        public ExternalComponentConfig getExternalComponentConfig() {
            return new ExternalComponentConfig("https://base.example/", "https://trial.example/");
        }

        @Override
        public ExternalComponentThemeMode getThemeMode() {
            return ExternalComponentThemeMode.DARK;
        }

        @Override
        public void fetchGalnoRexCookie(Function1<? super String, Unit> onSuccess, Function1<? super Exception, Unit> onError) {
            if (cookie == null) {
                onError.invoke(new IOException("no cookie"));
            } else {
                onSuccess.invoke(cookie);
            }
        }

        @Override
        public void sendCrashLogByExtComponent(Exception throwable) {
            received.add(throwable);
        }

        @Override
        public void sendEventLogByExtComponent(String event, Bundle data) {
            received.add(event);
            received.add(data);
        }
    }

    private final List<Object> replies = new ArrayList<>();

    private void send(BinaryMessenger messenger, String call, Object message) {
        // Channel names are "dev.flutter.pigeon." followed by the API and method. Each reply is
        // appended to replies, and the assertions that come right after the sends expect the
        // replies to be there in the order sent.
        new BasicMessageChannel<Object>(messenger, "dev.flutter.pigeon." + call).send(message, replies::add);
    }

    @Test
    public void flutterComponentReachesTheAppThroughTheNativeApis() {
        Context context = RuntimeEnvironment.getApplication();
        TrialBookExploreActivity activity = Robolectric.buildActivity(TrialBookExploreActivity.class,
                TrialBookExploreActivity.Companion.getIntent(context)).setup().get();
        // The companion's intent is expected to put this route in the "route" extra.
        assertEquals("/trial_books/explore", activity.getIntent().getStringExtra("route"));
        BinaryMessenger messenger = activity.getFlutterEngine().getDartExecutor().getBinaryMessenger();
        DelegatorApp app = (DelegatorApp) context;

        send(messenger, "NativeDelegatorApi.getNativeConfig", null);
        send(messenger, "NativeDelegatorApi.getThemeMode", null);
        send(messenger, "NativeDelegatorApi.fetchGalnoRexCookie", null);
        Map<String, Object> params = new HashMap<>();
        params.put("book", "b1");
        // Only "book" should reach the Bundle: this value is a plain Object and the next entry has
        // a null key, and the test expects both entries to be dropped.
        params.put("view", new Object());
        params.put(null, "dropped");
        send(messenger, "NativeDelegatorApi.sendEventLog", List.of(new LogEvent("trial_open", params)));
        // Each successful reply is a one-element list that wraps the result. sendEventLog returns
        // nothing, so its reply is a list holding only null.
        assertEquals(List.of(List.of(new NativeConfig("https://base.example/", "https://trial.example/")),
                List.of(ThemeMode.DARK), List.of("session=1"), java.util.Collections.singletonList(null)), replies);
        assertEquals("trial_open", app.received.get(0));
        assertEquals(List.of("book"), new ArrayList<>(((Bundle) app.received.get(1)).keySet()));

        // A close call through the screen API finishes the activity.
        send(messenger, "NativeScreenApi.close", null);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void failuresAndCrashLogsCrossTheBridge() {
        DelegatorApp app = (DelegatorApp) RuntimeEnvironment.getApplication();
        NativeDelegatorApi api = new DefaultNativeDelegatorApi(app);
        app.cookie = null;
        // An error reply is a list whose first two entries are the exception's simple class name
        // and its toString text.
        NativeDelegatorApi.Companion.handleFetchGalnoRexCookie(api, null, replies::add);
        List<?> error = (List<?>) replies.get(0);
        assertEquals(List.of("IOException", "java.io.IOException: no cookie"), error.subList(0, 2));

        // A crash log message is the text plus a FlutterStackTrace. Each line, built from file,
        // line number and method, becomes a StackTraceElement with an empty class name.
        NativeDelegatorApi.Companion.handleSendCrashLog(api, java.util.Arrays.asList("boom",
                new FlutterStackTrace(List.of(FlutterStackTraceLine.Companion.fromList(java.util.Arrays.asList("main.dart", 42, "build"))))), replies::add);
        // A null trace yields an exception with an empty stack trace.
        NativeDelegatorApi.Companion.handleSendCrashLog(api, java.util.Arrays.asList("bare", null), replies::add);
        FlutterException crash = (FlutterException) app.received.get(0);
        assertEquals("boom", crash.getMessage());
        assertArrayEquals(new StackTraceElement[]{new StackTraceElement("build", "", "main.dart", 42)}, crash.getStackTrace());
        assertEquals(0, ((FlutterException) app.received.get(1)).getStackTrace().length);

        // Its application context is a plain Application, which is not a delegator, so the theme
        // call is expected to fail with IllegalStateException.
        Context notDelegator = new ContextWrapper(app) {
            @Override
            public Context getApplicationContext() {
                return new Application();
            }
        };
        // Earlier replies are cleared so the failure reply sits at index 0.
        replies.clear();
        NativeDelegatorApi.Companion.handleGetThemeMode(new DefaultNativeDelegatorApi(notDelegator), null, replies::add);
        assertEquals("IllegalStateException", ((List<?>) replies.get(0)).get(0));
    }
}
