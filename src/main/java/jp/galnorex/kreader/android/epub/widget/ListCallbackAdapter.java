package jp.galnorex.kreader.android.epub.widget;

import android.os.Handler;

import java.util.List;

/**
 * 受け取ったリストを EntryCache.postResult へ渡す。
 */
public final class ListCallbackAdapter implements EntryCache.ResultFutureTask.ResultListener {

    /**
     * Holds a loader, handler and listener so that a LoadTask result can be passed to
     * EntryCache.postResult. All are final, so each adapter forwards to the same three.
     */
    public final EntryCache loader;
    public final Handler handler;
    public final EntryCache.ListenerCallback listener;

    public ListCallbackAdapter(final EntryCache loader,
                               final Handler handler,
                               final EntryCache.ListenerCallback listener) {
        this.loader = loader;
        this.handler = handler;
        this.listener = listener;
    }

    @Override
    public final void onResult(List list) {
        EntryCache.postResult(this.loader, this.handler, this.listener, list);
    }
}
