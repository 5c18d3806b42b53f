/*
 * Adapts a StringIntItem to Cancellable, so each poll of isCancelled reads the wrapped task's
 * current state.
 */
package jp.galnorex.kreader.android.epub.support;

import app.books.api.StringIntItem;
import app.crypto.Cancellable;

public final class CancelFlagAdapter implements Cancellable {

    public final StringIntItem task;

    public CancelFlagAdapter(StringIntItem task) {
        this.task = task;
    }

    @Override
    public final boolean isCancelled() {
        return task.isCancelled();
    }
}
