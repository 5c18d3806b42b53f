package jp.galnorex.kreader.android.epub.startup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;

import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import app.db.AppVersionStore;
import app.db.BookDataStoreTest;
import app.db.BookshelfDao2;
import app.db.DatabaseHelper;
import jp.galnorex.kreader.android.epub.books.mybook.MyBookListActivity;
import jp.galnorex.kreader.android.epub.bookshelf.BookshelfListActivity;
import jp.galnorex.kreader.android.epub.bookshelf.BookshelfViewPagerActivity;
import jp.galnorex.kreader.android.epub.support.AppPreferences;
import jp.galnorex.kreader.android.epub.support.DeepLinkMatcher;
import jp.galnorex.kreader.android.epub.support.ThemeUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    /**
     * A first start from the launcher: the version check, the purchase recovery and the startup task run
     * on the pool, the first-run notice is acknowledged, and the splash opens the bookshelf list with the
     * fresh install's data in place.
     */
    @Test
    public void firstStartOpensTheBookshelf() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        util001.framework.init.TestTokens.give();
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100000, 100000, 100000);
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        org.robolectric.android.controller.ActivityController<SplashActivity> start = Robolectric.buildActivity(SplashActivity.class, launch).setup();
        SplashActivity splash = start.get();

        Intent next = nextScreen(splash);
        assertEquals(BookshelfListActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
        assertTrue(AppPreferences.isStartupNoticeShown(context));
        DatabaseHelper helper = new DatabaseHelper(context);
        assertEquals(ThemeUtils.getVersionName(context), new AppVersionStore(helper.getWritableDatabase()).getVersion());
        assertEquals(1, new BookshelfDao2(helper.getWritableDatabase()).countShelves());

        // The list of shelves shows and the finished splash is destroyed; the back key on the list closes the app (the
        // last screen's end cancels the work queued on WorkManager, which the app starts itself).
        org.robolectric.android.controller.ActivityController<BookshelfListActivity> list =
                Robolectric.buildActivity(BookshelfListActivity.class, next).setup();
        start.pause().stop().destroy();
        list.get().dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK));
        list.get().dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_UP, android.view.KeyEvent.KEYCODE_BACK));
        assertTrue(list.get().isFinishing());
        list.pause().stop().destroy();
    }

    /**
     * Answers the splash's own first-run notice as a person would (dialogs of other screens, such as a late login
     * notice of an earlier start, are left alone) and returns the screen that the splash opens.
     */
    private static Intent nextScreen(SplashActivity splash) throws InterruptedException {
        Intent next = null;
        for (int i = 0; i < 150 && next == null; i++) {
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            for (Dialog dialog : ShadowDialog.getShownDialogs().toArray(new Dialog[0])) {
                Context owner = dialog.getContext();
                while (owner != splash && owner instanceof ContextWrapper) {
                    owner = ((ContextWrapper) owner).getBaseContext();
                }
                if (owner == splash && dialog instanceof AlertDialog && dialog.isShowing()) {
                    ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                }
            }
            next = shadowOf(splash).getNextStartedActivity();
            Thread.sleep(100);
        }
        assertNotNull("the splash started no screen", next);
        return next;
    }

    /**
     * Lets the tasks that earlier screens queued on AsyncTask's serial executor (my books' list update and the login
     * check that it starts) end, runs what they hand the main thread until that queues no more, and forgets the screens
     * they started, so that a start only sees its own screens.
     */
    private static void settle() throws Exception {
        for (boolean more = true; more; ShadowLooper.idleMainLooper()) {
            FutureTask<Void> queued = new FutureTask<>(() -> null);
            AsyncTask.SERIAL_EXECUTOR.execute(queued);
            queued.get();
            more = !ShadowLooper.shadowMainLooper().isIdle();
        }
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
    }

    /**
     * A link of the app's own scheme for a book of the library opens the app at its start, which hands it on to the
     * list of shelves (under "_newly" on the first start, which makes the settings; under the plain key later), and the
     * list hands it on to my books through the shelf page, and my books takes the link to open that book.
     */
    @Test
    public void appLinkOpensTheStart() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        util001.framework.init.TestTokens.give();
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100000, 100000, 100000);
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(DeepLinkMatcher.appScheme + "://viewer?uuid=book-1&id=1"))
                .addCategory(Intent.CATEGORY_BROWSABLE);
        assertEquals(SplashActivity.class.getName(), context.getPackageManager().resolveActivity(link, 0).activityInfo.name);

        for (String key : new String[] {"intent_key_galnorex3_newly", "intent_key_galnorex3"}) {
            settle();
            Intent next = nextScreen(Robolectric.buildActivity(SplashActivity.class, link).setup().get());
            assertEquals(BookshelfListActivity.class.getName(), next.getComponent().getClassName());
            assertEquals(link.getData(), next.getParcelableExtra(key));
            if (key.endsWith("_newly")) {
                // The book of the link, as the sync records the library once the first start has made the settings.
                BookDataStoreTest.recordBook(context, "book-1", "A Test Book");
            }
            // The list hands the link to my books through the shelf page, screen by screen as the app starts them.
            Intent page = shadowOf(Robolectric.buildActivity(BookshelfListActivity.class, next).setup().get()).getNextStartedActivity();
            assertEquals(BookshelfViewPagerActivity.class.getName(), page.getComponent().getClassName());
            Intent books = shadowOf(Robolectric.buildActivity(BookshelfViewPagerActivity.class, page).setup().get()).getNextStartedActivity();
            assertEquals(MyBookListActivity.class.getName(), books.getComponent().getClassName());
            assertEquals(link.getData(), Robolectric.buildActivity(MyBookListActivity.class, books).setup().get().intentUri);
        }
        // My books' own login check ends here, not in a later test.
        settle();
    }
}
