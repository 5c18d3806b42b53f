/*
 * Maps a ProductInfo to its UUID as a raw Function; any other input throws ClassCastException.
 */
package app.epub.nav;

import java.util.function.Function;

import jp.galnorex.kreader.android.epub.viewer.epub.finishreading.ProductInfo;

public final class FinishReadingMapper implements Function {
    @Override
    public final Object apply(Object obj) {
        return ((ProductInfo) obj).getUuid();
    }
}
