package jp.galnorex.kreader.android.epub.bookshelf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.GridView;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import app.db.BookDataStoreTest;
import app.db.DatabaseHelper;
import jp.galnorex.kreader.android.epub.R;

/** The screens that choose a book's shelves, a shelf's design and its cover, opened as their callers open them. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShelfChoiceScreensTest {

    @Test
    public void aBookGoesOntoTheCheckedShelf() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        util001.framework.init.TestTokens.give();
        BookDataStoreTest.addDesign(context, "skin-1");
        BookDataStoreTest.recordBook(context, "book-1", "First Book");
        DatabaseHelper.getRatingStore(context).createShelf("Novels", 0, "skin-1");
        long comics = DatabaseHelper.getRatingStore(context).createShelf("Comics", 1, "skin-1");
        // The book detail's intent: the book's uuid.
        Intent pick = new Intent(context, SelectingBookshelfActivity.class).putExtra("gridBookUuid", "book-1");
        SelectingBookshelfActivity picker = Robolectric.buildActivity(SelectingBookshelfActivity.class, pick).setup().visible().get();
        BookshelfHomeTest.settle();
        View row = BookshelfHomeTest.find(picker.findViewById(R.id.book_grid), "Comics");
        ((View) row.getParent()).findViewById(R.id.selectedBookshelf).performClick();
        snap(picker, "selecting_bookshelf");
        // Apply hands the checked shelf and the book back to the book detail, which moves the book there.
        picker.findViewById(R.id.btnBookshelfApply).performClick();
        Intent result = Shadows.shadowOf(picker).getResultIntent();
        assertTrue(picker.isFinishing());
        assertEquals(String.valueOf(comics), result.getStringExtra("selectBookshelfId"));
        assertEquals("book-1", result.getStringExtra("gridBookUuid"));
    }

    /** Draws the screen into target/NAME.png. */
    static void snap(Activity activity, String name) throws Exception {
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        View root = activity.getWindow().getDecorView();
        // Check marks drawn as they end up, not at the first frame of their animation.
        root.jumpDrawablesToCurrentState();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/" + name + ".png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
