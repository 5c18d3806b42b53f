/*
 * One FlingTracker is driven through a whole session while every listener and hit-tester call is
 * written to the events list. The full text of that list is compared at the end, so the test fixes
 * both what is reported and in which order.
 */
package jp.welvimex.android.mars.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A selection that moves with the pages: its listener hears the session, a touch on the
 * selection goes to the hit tester, and the text is reported when the session ends.
 */
@RunWith(RobolectricTestRunner.class)
public class FlingTrackerTest {

    private final List<String> events = new ArrayList<>();

    private static MotionEvent touch(int action, float x, float y) {
        return MotionEvent.obtain(0, 0, action, x, y, 0);
    }

    @Test
    public void aSessionReportsItsTextWhenItEnds() {
        FlingTracker tracker = new FlingTracker();
        tracker.setSelectionListener(new PageSurfaceView.SelectionEventListener() {
            @Override
            public void onSelectionCleared() {
                events.add("cleared");
            }

            @Override
            public void onPageMove(PageSurfaceView.PageMoveInfo info) {
                events.add("moved " + info.firstRect.left);
            }

            @Override
            public void onSearch(String text) {
                events.add("search " + text);
            }
        });
        // Logs the action code, 0 for ACTION_DOWN and 1 for ACTION_UP, and treats only points left
        // of x 50 as on the selection: (10, 10) hits and (90, 90) misses.
        tracker.setHitTester((PointF point, int action) -> {
            events.add("touch " + action);
            return point.x < 50;
        });
        assertFalse("an idle tracker takes no touch", tracker.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 10, 10)));

        tracker.updateViewport(new Rect(0, 0, 100, 100));
        tracker.start("word", new PageSurfaceView.PageMoveInfo(new RectF(10, 10, 20, 20), new RectF(),
                null, null, true, Collections.emptyList()));
        assertTrue(tracker.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 10, 10)));
        // The DOWN on the selection has had no UP yet, so this finish leaves the session open and
        // reports nothing.
        tracker.finish();
        assertTrue("a gesture on the selection keeps the session", tracker.isActive());
        assertTrue(tracker.onTouchEvent(touch(MotionEvent.ACTION_UP, 10, 10)));

        // Doubling the viewport from 100 to 200 doubles the first rect's left from 10 to 20, which
        // is logged as "moved 20.0".
        tracker.updateViewport(new Rect(0, 0, 200, 200));
        assertFalse("a touch beside the selection is not taken", tracker.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 90, 90)));
        // This MOVE is taken even though its DOWN was refused, and it does not ask the hit tester:
        // no "touch 2" is expected.
        assertTrue(tracker.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 90, 90)));
        assertFalse(tracker.onTouchEvent(touch(MotionEvent.ACTION_UP, 90, 90)));
        tracker.finish();

        assertFalse(tracker.isActive());
        assertEquals("[cleared, moved 10.0, touch 0, touch 1, moved 20.0, touch 0, search word]", events.toString());
    }
}
