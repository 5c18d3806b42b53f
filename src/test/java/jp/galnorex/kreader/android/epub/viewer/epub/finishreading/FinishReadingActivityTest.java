package jp.galnorex.kreader.android.epub.viewer.epub.finishreading;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import app.db.BookDataStoreTest;
import jp.galnorex.kreader.android.epub.R;

import static jp.galnorex.kreader.android.epub.books.mybook.MyBookListActivityTest.settle;

/** The end-of-book screen under the app's own (native) graphics, on a book whose cover is not on the device. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FinishReadingActivityTest {

    @Test
    public void opensOnTheBookReadWithItsCoverMissing() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        util001.framework.init.TestTokens.give();
        BookDataStoreTest.recordBook(context, "uuid-b", "Birds");
        // The intent that the viewer starts it with at the end of a book.
        Intent intent = new Intent(context, FinishReadingActivity.class).putExtra("currentUuid", "uuid-b");
        FinishReadingActivity screen = Robolectric.buildActivity(FinishReadingActivity.class, intent).setup().visible().get();
        settle();
        assertEquals("Birds", ((TextView) screen.findViewById(R.id.title)).getText().toString());
    }
}
