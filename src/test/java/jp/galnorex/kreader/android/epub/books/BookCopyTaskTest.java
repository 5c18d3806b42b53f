/*
 * Drives a book move's failure path by hand. A one-byte book file is written under the external
 * files folder, and a detail screen is created around a book that points at it. The task's
 * preparation and finish callbacks are then called directly with an IOException, without running
 * any copy. The test checks that the file is still there and that the latest dialog shows the
 * failed-copy message.
 */
package jp.galnorex.kreader.android.epub.books;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import app.bookshelf.ui.BookInfo;
import app.valvizo.ReflectFile;
import jp.galnorex.kreader.android.epub.R;

/** The move of a book's files into the folder the settings chose, from its detail screen. */
@RunWith(RobolectricTestRunner.class)
public class BookCopyTaskTest {

    /** A book whose file lies at FILE, in its cover folder "cov". */
    static class MovedBook extends BookInfo {
        /**
         * The path that getLoader hands back; the test passes the written file's path, so the task
         * sees a file that exists.
         */
        final String file;

        MovedBook(String file) {
            this.file = file;
        }

        @Override
        public ReflectFile getLoader(Context context) {
            return new ReflectFile(file);
        }

        @Override
        public String getCoverUrl() {
            return "cov";
        }
    }

    @Test
    public void aFailedMoveKeepsTheBookAndSaysSo() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        util001.framework.init.TestTokens.give();
        File file = new File(context.getExternalFilesDir(null), "sample/cov/cov.epub");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new byte[] {1});
        MovedBook book = new MovedBook(file.getPath());
        BookDetailViewActivity detail = Robolectric.buildActivity(BookDetailViewActivity.class,
                new Intent(context, BookDetailViewActivity.class).putExtra("IBook", book)).create().get();

        BookCopyTask task = new BookCopyTask(detail, new HashMap(), book);
        // onPreExecute comes first, as in the task's normal order, before the failure is fed
        // straight to onCopyFinished.
        task.onPreExecute();
        task.onCopyFinished(new IOException());

        assertTrue(file.exists());
        assertEquals(detail.getString(R.string.license_copy_canceled_failed),
                Shadows.shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
    }
}
