/*
 * Casts each raw result to String and passes it with the stored consumer to
 * BookPageView.parseLink; a non-String result throws ClassCastException.
 */
package app.reader.view;

import com.talbeza.bookreader.BookPageView;

import jp.welvimex.android.mars.core.ResultCallback;

public final class PageUrlConsumer implements ResultCallback {

    public final ResultConsumer consumer;

    public PageUrlConsumer(ResultConsumer consumer) {
        this.consumer = consumer;
    }

    @Override
    public final void onResult(Object obj) {
        BookPageView.parseLink(consumer, (String)obj);
    }
}
