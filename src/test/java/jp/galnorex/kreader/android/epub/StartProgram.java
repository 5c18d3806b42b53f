package jp.galnorex.kreader.android.epub;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import org.robolectric.RuntimeEnvironment;
import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * Starts the program as a person would: the manifest's launcher activity under Robolectric. Prints the
 * texts on the screen that is showing in the end and writes a PNG of it (target/start.png). Not a test
 * of mvn test: the README's start command runs it through main().
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartProgram {

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(StartProgram.class);
        result.getFailures().forEach(f -> {
            System.out.println("The program did not start: " + f.getException());
            StackTraceElement[] at = f.getException().getStackTrace();
            for (int i = 0; i < Math.min(3, at.length); i++) System.out.println("    at " + at[i]);
        });
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName());
        List<ResolveInfo> found = context.getPackageManager().queryIntentActivities(launch, 0);
        String name = found.get(0).activityInfo.name;
        Class<? extends Activity> launcher;
        try {
            launcher = Class.forName(name).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("cannot load the launcher activity " + name + ": it is not in the build yet", e);
        }
        // The device has room: Robolectric's file systems report no free blocks unless told.
        org.robolectric.shadows.ShadowStatFs.registerStats(android.os.Environment.getDataDirectory(), 100000, 100000, 100000);
        // The texts that load.entry() would fill stay hidden: the run gives the holders it reads the tests' tokens,
        // and the store's web API its replacement's address on this machine (README); the tokens of the default
        // design's holders name the bundled design (assets/skins).
        util001.framework.init.TestTokens.give();
        org.robolectric.android.controller.ActivityController<? extends Activity> screen =
                Robolectric.buildActivity(launcher, launch.setClassName(context, name)).setup().visible();
        Activity activity = screen.get();
        Intent next;
        while ((next = settle(activity)) != null && next.getComponent() != null) {
            System.out.println("-> " + next.getComponent().getClassName());
            org.robolectric.android.controller.ActivityController<? extends Activity> left = screen;
            screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
                    .setup().visible();
            // A screen that finished itself is destroyed as the system destroys it, once the next one shows.
            if (activity.isFinishing()) left.pause().stop().destroy();
            activity = screen.get();
        }
        System.out.println("On screen: " + activity.getClass().getName());
        View root = activity.getWindow().getDecorView();
        print(root, "  ");
        int width = Math.max(root.getWidth(), 1), height = Math.max(root.getHeight(), 1);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: " + png.getAbsolutePath());
        // The back key on it: the last screen closes and with it the app.
        activity.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_UP, android.view.KeyEvent.KEYCODE_BACK));
        if (activity.isFinishing()) screen.pause().stop().destroy();
        ShadowLooper.idleMainLooper();
        System.out.println("Back: " + (activity.isDestroyed() ? "the app closed" : "still on screen"));
    }

    /**
     * Lets the screen's background tasks and posted work run (the start's tasks run on AsyncTask's pool and
     * post back to the main looper, some after a delay) until it starts another screen or nothing more
     * happens for a while.
     */
    static Intent settle(Activity activity) throws InterruptedException {
        long quietSince = System.currentTimeMillis();
        while (System.currentTimeMillis() - quietSince < 5000) {
            ShadowLooper.idleMainLooper();
            ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
            Intent next = org.robolectric.Shadows.shadowOf(activity).getNextStartedActivity();
            if (next != null) return next;
            android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
            if (dialog instanceof android.app.AlertDialog && dialog.isShowing()) {
                // A notice to acknowledge: shown, then answered with its first button as a person would.
                System.out.println("Dialog:");
                print(dialog.getWindow().getDecorView(), "  ");
                ((android.app.AlertDialog) dialog).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
                quietSince = System.currentTimeMillis();
            }
            Thread.sleep(200);
        }
        return null;
    }

    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) return;
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        System.out.println(indent + view.getClass().getSimpleName() + text);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) print(group.getChildAt(i), indent + "  ");
        }
    }
}
