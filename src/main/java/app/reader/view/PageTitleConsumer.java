/*
 * Casts each raw result to String and passes it with the stored consumer to
 * BookPageView.forwardStringResult; a non-String result throws ClassCastException, while null
 * passes the cast.
 */
package app.reader.view;

import com.talbeza.bookreader.BookPageView;

import jp.welvimex.android.mars.core.ResultCallback;

public final class PageTitleConsumer implements ResultCallback {

    public final ResultConsumer consumer;

    public PageTitleConsumer(ResultConsumer consumer) {
        this.consumer = consumer;
    }

    @Override
    public final void onResult(Object obj) {
        BookPageView.forwardStringResult(consumer, (String)obj);
    }
}
