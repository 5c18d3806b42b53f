/*
 * Consumer that passes each ProductInfo it receives, with the stored review id and flag, to
 * FinishReadingActivity.setFlagForUuidStatic.
 */
package app.reader.glue;

import java.util.function.Consumer;

import jp.galnorex.kreader.android.epub.viewer.epub.finishreading.FinishReadingActivity;
import jp.galnorex.kreader.android.epub.viewer.epub.finishreading.ProductInfo;

public final class ReviewUpdateConsumer implements Consumer {
    public final String reviewId;
    public final boolean flag;

    public ReviewUpdateConsumer(String reviewId, boolean flag) {
        this.reviewId = reviewId;
        this.flag = flag;
    }

    @Override
    public final void accept(Object o) {
        // Accepting anything other than a ProductInfo throws ClassCastException.
        FinishReadingActivity.setFlagForUuidStatic(reviewId, flag, (ProductInfo)o);
    }
}
