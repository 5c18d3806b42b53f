/*
 * Click listener that passes the clicked view, a stored image view and a stored book info item to
 * FinishReadingActivity.showPopupFromView for the stored activity.
 */
package app.reader.glue;

import android.view.View;
import android.widget.ImageView;

import app.bookshelf.ui.BookInfoSource;

import jp.galnorex.kreader.android.epub.viewer.epub.finishreading.FinishReadingActivity;

public final class ImageClickListener implements View.OnClickListener {
    public final FinishReadingActivity activity;
    public final ImageView imageView;
    public final BookInfoSource item;

    public ImageClickListener(FinishReadingActivity activity, ImageView imageView, BookInfoSource item) {
        this.activity = activity;
        this.imageView = imageView;
        this.item = item;
    }

    @Override
    public final void onClick(View view) {
        // The clicked view and the stored image view are separate arguments, so the view that was
        // clicked need not be the image view.
        FinishReadingActivity.showPopupFromView(activity, imageView, item, view);
    }
}
