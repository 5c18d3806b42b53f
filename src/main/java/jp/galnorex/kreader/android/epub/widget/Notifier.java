/*
 * Sends an analytics event through the application's Tracker, using the title as category, the
 * body as action and screen name, and the button text as label. Events are sent only when the
 * build is not a debug build; in a debug build the method returns at once.
 */
package jp.galnorex.kreader.android.epub.widget;

import android.content.Context;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import jp.galnorex.kreader.android.epub.support.ApplicationStatus;
import jp.galnorex.kreader.android.epub.support.BuildVariant;

public abstract class Notifier {

    static final boolean skipNotify;

    static {
        // Computed once, when the class loads.
        skipNotify = !BuildVariant.isDebugBuild();
    }

    public static void show(Context context, CharSequence title, CharSequence body, CharSequence button) {

        if (!skipNotify) {
            return;
        }

        // The application context must be an ApplicationStatus, or this cast throws
        // ClassCastException.
        Tracker tracker = ((ApplicationStatus) context.getApplicationContext()).getTracker();
        tracker.setScreenName(body.toString());

        HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder();
        builder.setCategory(title.toString())
               .setAction(body.toString())
               .setLabel(button.toString());

        tracker.send(builder.build());
    }
}
