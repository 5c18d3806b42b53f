/*
 * Follows an EPUB from the app's book folder to the viewer. The test copies the test book into the
 * folder and gives the device a one-font setup, then starts the list screen from the intent that
 * the settings' button starts. It gets past the first-visit dialog, checks that the one file is
 * listed by name, and taps it. It takes the open choice in the dialog that follows, then runs the
 * started viewer until it reports its page count. Waits poll the main looper, because the listing
 * and the book's layout finish on later turns of it.
 */
package jp.galnorex.kreader.android.epub.books;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import jp.galnorex.kreader.android.epub.R;
import jp.galnorex.kreader.android.epub.bookshelf.ApplicationPreferenceActivity;
import jp.galnorex.kreader.android.epub.support.FileUtil;
import jp.galnorex.kreader.android.epub.viewer.epub.epubviewer.PageViewActivity;
import jp.galnorex.kreader.android.epub.viewer.epub.epubviewer.PageViewActivityTest;
import util001.framework.init.AppStrings;

/** The list of the EPUB files put in the app's book folder, opened from the settings. */
@RunWith(RobolectricTestRunner.class)
public class NonDrmBookListActivityTest {

    @Test
    public void anEpubInTheBookFolderIsListedAndOpens() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        util001.framework.init.TestTokens.give();
        // The folder is the external files path plus BOOK_DIR_SUFFIX, the same folder the list
        // screen is expected to read.
        File epub = new File(FileUtil.getExternalFilesPath(context) + AppStrings.BOOK_DIR_SUFFIX, "novel.epub");
        epub.getParentFile().mkdirs();
        // The test book from the viewer's tests supplies a real EPUB, so the viewer has chapters
        // to lay out.
        Files.copy(PageViewActivityTest.book(context).getLoader(context).toFile().toPath(), epub.toPath());
        // The reader's fonts are on the device (the viewer asks for their download first otherwise).
        File fonts = new File(context.getFilesDir(), "fonts");
        fonts.mkdirs();
        // The font list names one file, serif.ttf, and the next line creates that file, so the
        // name in the list matches a file on disk.
        Files.writeString(new File(fonts, "font_info.json").toPath(), "{\"fonts\":[{\"file_name\":\"serif.ttf\"}]}");
        Files.write(new File(fonts, "serif.ttf").toPath(), new byte[] {0});

        ApplicationPreferenceActivity settings = Robolectric.buildActivity(ApplicationPreferenceActivity.class).setup().get();
        settings.onNonDrmBookListButtonClicked(null);
        Intent started = Shadows.shadowOf(settings).getNextStartedActivity();
        NonDrmBookListActivity screen = Robolectric.buildActivity(NonDrmBookListActivity.class, started).setup().visible().get();
        // The first visit asks first; "Open a file" lists the folder.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_negative).performClick();
        ShadowLooper.idleMainLooper();
        ListView list = screen.findViewById(android.R.id.list);
        // Only one file was put in the folder, so the adapter holds exactly one row.
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("novel.epub", ((android.widget.TextView) list.getAdapter().getView(0, null, list).findViewById(android.R.id.text1)).getText().toString());

        // A tap asks whether to import or open it; the reader opens the file.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        Dialog choice = ShadowDialog.getLatestDialog();
        choice.findViewById(R.id.cancel_btn).performClick();
        Intent viewer = null;
        // Up to 100 tries of 50 ms, about 5 seconds, idling the looper each time so the posted
        // open can start the viewer.
        for (int i = 0; i < 100 && viewer == null; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
            viewer = Shadows.shadowOf(screen).getNextStartedActivity();
        }
        assertEquals(PageViewActivity.class.getName(), viewer.getComponent().getClassName());
        assertEquals(epub.getAbsolutePath(), viewer.getData().getPath());
        PageViewActivity reader = Robolectric.buildActivity(PageViewActivity.class, viewer).setup().get();
        // Up to 300 tries of 50 ms, about 15 seconds, while the page count is still 0.
        for (int i = 0; i < 300 && reader.getBookPageView().getTotalPageCount() == 0; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        // The viewer lays the book's chapters out (one page a chapter in the engine's stand-in).
        assertEquals(3, reader.getBookPageView().getTotalPageCount());
    }
}
