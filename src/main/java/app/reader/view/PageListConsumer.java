/*
 * Casts each raw result to List and passes it with the stored consumer to BookPageView.parseUris;
 * any other result type throws ClassCastException.
 */
package app.reader.view;

import com.talbeza.bookreader.BookPageView;

import java.util.List;

import jp.welvimex.android.mars.core.ResultCallback;

public final class PageListConsumer implements ResultCallback {

    public final ResultConsumer consumer;

    public PageListConsumer(ResultConsumer consumer) {
        this.consumer = consumer;
    }

    @Override
    public final void onResult(Object obj) {
        BookPageView.parseUris(consumer, (List)obj);
    }
}
