/*
 * Runnable that, when run, calls deactivatePage on the stored entry and passes it the stored
 * listener as argument.
 */
package jp.welvimex.android.chogazo.core;

public final class EntryLoadTask implements Runnable {

    public final PageView.Renderer entry;
    public final PageLayout2 listener;

    public EntryLoadTask(PageView.Renderer entry, PageLayout2 listener) {
        this.entry = entry;
        this.listener = listener;
    }

    @Override
    public final void run() {
        entry.deactivatePage(listener);
    }
}
