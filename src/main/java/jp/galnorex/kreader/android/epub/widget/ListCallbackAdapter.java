package jp.galnorex.kreader.android.epub.widget;

import android.os.Handler;

import java.util.List;

/**
 * 受け取ったリストを ListLoader.postResult へ渡す。
 */
public final class ListCallbackAdapter implements ListLoader.LoadTask.ResultListener {

    /**
     * Holds a loader, handler and listener so that a LoadTask result can be passed to
     * ListLoader.postResult. All are final, so each adapter forwards to the same three.
     */
    public final ListLoader loader;
    public final Handler handler;
    public final ListLoader.ListenerCallback listener;

    public ListCallbackAdapter(final ListLoader loader,
                               final Handler handler,
                               final ListLoader.ListenerCallback listener) {
        this.loader = loader;
        this.handler = handler;
        this.listener = listener;
    }

    @Override
    public final void onResult(List list) {
        ListLoader.postResult(this.loader, this.handler, this.listener, list);
    }
}
