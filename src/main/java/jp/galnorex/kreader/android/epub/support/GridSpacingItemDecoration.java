/*
 * Shows a book's cover in a full-screen dialog. The image view starts a CoverImageLoader for the
 * book's store id when it is first drawn, so loading begins only once the dialog is on screen. The
 * dismiss listener takes the drawable off the view.
 */
package jp.galnorex.kreader.android.epub.support;

import jp.galnorex.kreader.android.epub.R;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatImageView;

import app.bookshelf.ui.BookInfoSource;
import app.book.storage.CoverImageLoader;

public abstract class GridSpacingItemDecoration {
  public static void show(Context context, BookInfoSource bookInfo) {
      Dialog dialog = new Dialog(context, android.R.style.Theme_NoTitleBar_Fullscreen);
      final ImageView imageView = new AppCompatImageView(context) {

        // Set on the first draw so that later redraws start no further loaders.
        private boolean loaded;

        @Override
        protected void onDraw(Canvas canvas) {
          super.onDraw(canvas);
          // start loading the image on the first draw only
          if (!loaded) {
            loaded = true;
            new CoverImageLoader(this, context, bookInfo.getStoreId()).executeOnThreadPool(new Void[0]);
          }
        }
      };
      // Scales the cover down to fit the screen without cropping; smaller images are not enlarged.
      imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
      dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

        @Override
        public void onDismiss(DialogInterface dialog) {
          imageView.setImageDrawable(null);
          Drawable drawable = imageView.getDrawable();
          if (drawable instanceof BitmapDrawable) {
            ((BitmapDrawable) drawable).getBitmap().recycle();
          }
        }
      });
      dialog.setContentView(imageView);
      dialog.show();

  }
}
