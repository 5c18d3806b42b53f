/*
 * Binds a shelf cover to a BookCoverView and checks the size of the bitmap that is shown. The test
 * writes a 40×40 PNG as the shelf image, creates a file at the cover path, and stores a V1 cover
 * row whose crop starts at x 10. It then lets the main looper run before it reads the ImageView.
 */
package app.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import app.db.CoverDao;
import app.db.DatabaseHelper;
import jp.galnorex.kreader.android.epub.R;
import jp.galnorex.kreader.android.epub.bookshelf.BookshelfSkin;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import util001.framework.init.AppStrings;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BookCoverViewTest {

    /** A shelf cover cropped from x 10 at the image's full width shows the 30 pixels right of x 10. */
    @Test
    public void aCoverCroppedFromAnOffsetShowsTheRestOfTheImage() throws Exception {
        util001.framework.init.TestTokens.give();
        // DISPLAY_FLG_NO_COVER is a static field. The test saves it, sets a value that the shelf's
        // displayFlg "0" cannot equal, and restores it in finally so other tests see the old
        // value.
        String noCover = AppStrings.DISPLAY_FLG_NO_COVER;
        AppStrings.DISPLAY_FLG_NO_COVER = "test-no-cover";
        try {
            Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
            File image = new File(activity.getFilesDir(), BookshelfSkin.getBookshelfImageName("c1"));
            try (FileOutputStream out = new FileOutputStream(image)) {
                Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            File cover = new File(BookshelfSkin.getCoverPath("c1", activity));
            cover.getParentFile().mkdirs();
            // Only an empty file is created at the cover path; the pixels come from the PNG
            // written above.
            cover.createNewFile();
            new CoverDao(DatabaseHelper.getInstance(activity).getWritableDatabase())
                    .insertCover(1, CoverDao.CoverType.V1.value, "c1", 0, "10", "0", "40", "40", "1");
            Map<String, String> shelf = new HashMap<>();
            shelf.put("id", "1");
            shelf.put("coverType", String.valueOf(CoverDao.CoverType.V1.value));
            shelf.put("displayFlg", "0");
            shelf.put("coverOriginalId", "c1");
            FrameLayout parent = new FrameLayout(activity);

            new BookCoverView(activity, parent, shelf).bind(100, 100, Collections.emptyList());
            // The cover is set by work posted to the main looper, so the looper is drained before
            // the ImageView is read.
            ShadowLooper.idleMainLooper();

            ImageView shown = parent.findViewById(R.id.bookshelf_item_cover_image);
            Bitmap bitmap = ((BitmapDrawable) shown.getDrawable()).getBitmap();
            assertNotNull(bitmap);
            assertEquals(30, bitmap.getWidth());
        } finally {
            AppStrings.DISPLAY_FLG_NO_COVER = noCover;
        }
    }
}
