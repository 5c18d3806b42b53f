/*
 * Drives the comic viewer's mode settings screen under Robolectric. Each test builds the screen
 * with a plain intent, clicks the standard-mode radio button, accepts the dialog that click opens,
 * and checks the mode read back through AppPreferences. The first test also puts a page folder
 * under the app's files and checks that it is removed. The second test points the stored save path
 * at a folder that does not exist.
 */
package jp.galnorex.kreader.android.epub.viewer.comicviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.widget.RadioButton;

import java.io.File;
import java.io.FileOutputStream;

import jp.galnorex.kreader.android.epub.R;
import jp.galnorex.kreader.android.epub.support.AppPreferences;
import jp.galnorex.kreader.android.epub.support.BookFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ComicViewerDatatypeSettingsActivityTest {

    /**
     * Opened as the reading settings open it; the standard mode is stored once its confirmation is accepted, and the
     * pages that the fast mode streamed for a comic that is not downloaded go.
     */
    @Test
    public void theStandardModeIsStoredOnceConfirmed() throws Exception {
        util001.framework.init.TestTokens.give();
        Context context = RuntimeEnvironment.getApplication();
        // Creates a folder holding one page image before the screen is built, so the test can
        // later check that accepting the standard mode deletes it.
        File comic = new File(context.getFilesDir(), "book_comic0001");
        comic.mkdirs();
        try (FileOutputStream page = new FileOutputStream(new File(comic, "p0001.png"))) {
            // A blank 60 by 85 bitmap is compressed to PNG at quality 100, giving the folder a
            // real image file; the assertions only look at whether the folder exists.
            Bitmap.createBitmap(60, 85, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, page);
        }
        ComicViewerDatatypeSettingsActivity screen = Robolectric.buildActivity(ComicViewerDatatypeSettingsActivity.class,
                new Intent(context, ComicViewerDatatypeSettingsActivity.class)).setup().get();
        // With nothing stored yet, the screen starts with the fast-mode button checked.
        assertTrue(((RadioButton) screen.findViewById(R.id.hispeed_button_0089)).isChecked());

        screen.findViewById(R.id.normal_button_008a).performClick();
        // The click only opens a confirmation, which getLatestDialog returns; the mode is asserted
        // only after that dialog's positive button is clicked.
        Dialog confirmation = ShadowDialog.getLatestDialog();
        confirmation.findViewById(R.id.dialog_positive).performClick();
        assertEquals(BookFormat.NORMAL, AppPreferences.getComicViewerMode(context));
        assertTrue(((RadioButton) screen.findViewById(R.id.normal_button_008a)).isChecked());
        // The page folder made above must be gone once the standard mode is accepted.
        assertFalse(comic.exists());
    }

    /** The standard mode is still stored when the chosen save folder has since gone. */
    @Test
    public void theStandardModeIsStoredWhenTheSaveFolderIsGone() throws Exception {
        util001.framework.init.TestTokens.give();
        Context context = RuntimeEnvironment.getApplication();
        // Writes a path under the key "filePath" into the shared preferences named after the
        // package; the path names a folder under the app's files that is never created, and
        // commit() writes it before the screen is built.
        context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE).edit()
                .putString("filePath", new File(context.getFilesDir(), "gone").getPath()).commit();
        ComicViewerDatatypeSettingsActivity screen = Robolectric.buildActivity(ComicViewerDatatypeSettingsActivity.class,
                new Intent(context, ComicViewerDatatypeSettingsActivity.class)).setup().get();
        screen.findViewById(R.id.normal_button_008a).performClick();
        // Accepting the dialog must still store NORMAL even though the folder the stored path
        // names does not exist.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_positive).performClick();
        assertEquals(BookFormat.NORMAL, AppPreferences.getComicViewerMode(context));
    }
}
