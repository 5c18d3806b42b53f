/*
 * Consumer that passes each ProductInfo it receives, with the stored title and flag, to
 * FinishReadingActivity.setFlagIfUuidMatchesStatic.
 */
package app.reader.glue;

import java.util.function.Consumer;

import jp.galnorex.kreader.android.epub.viewer.epub.finishreading.FinishReadingActivity;
import jp.galnorex.kreader.android.epub.viewer.epub.finishreading.ProductInfo;

public final class ReviewStatusConsumer implements Consumer {
    public final String title;
    public final boolean flag;

    public ReviewStatusConsumer(String title, boolean flag) {
        this.title = title;
        this.flag = flag;
    }

    @Override
    public final void accept(Object o) {
        // Accepting anything other than a ProductInfo throws ClassCastException.
        FinishReadingActivity.setFlagIfUuidMatchesStatic(title, flag, (ProductInfo)o);
    }
}
