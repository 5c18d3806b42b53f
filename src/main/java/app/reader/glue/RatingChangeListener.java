/*
 * Rating-bar listener that sends every rating change, with the stored activity and book id, to
 * FinishReadingActivity.saveRatingStatic.
 */
package app.reader.glue;

import android.widget.RatingBar;

import jp.galnorex.kreader.android.epub.viewer.epub.finishreading.FinishReadingActivity;

public final class RatingChangeListener implements RatingBar.OnRatingBarChangeListener {
    public final FinishReadingActivity activity;
    public final String bookId;

    public RatingChangeListener(FinishReadingActivity activity, String bookId) {
        this.activity = activity;
        this.bookId = bookId;
    }

    @Override
    public final void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
        // fromUser is forwarded without filtering, so rating changes made in code also reach
        // saveRatingStatic, which has to tell them apart.
        FinishReadingActivity.saveRatingStatic(activity, bookId, ratingBar, rating, fromUser);
    }
}
