/*
 * Adapts BookDownloadManager.finishWithStatus to a Consumer by holding its first three arguments,
 * so each accepted entry finishes with the stored values.
 */
package jp.galnorex.kreader.android.epub.support;

import android.content.Context;

import app.sync.BookEntry;

import java.util.function.Consumer;

public final class BoundConsumer implements Consumer {
    public final DownloadError source;
    public final ErrorCode settings;
    public final Context context;

    public BoundConsumer(DownloadError source, ErrorCode settings, Context context) {
        this.source = source;
        this.settings = settings;
        this.context = context;
    }

    @Override
    public final void accept(Object entry) {
        // The raw Consumer takes Object, so anything but a BookEntry fails the cast.
        BookDownloadManager.finishWithStatus(this.source, this.settings, this.context, (BookEntry) entry);
    }
}
