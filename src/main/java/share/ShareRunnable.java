/*
 * Runnable that carries a book source and a context to a worker thread and performs the share
 * there through ShareHelper.share.
 */
package share;

import app.bookshelf.ui.BookInfoSource;

import android.content.Context;

public final class ShareRunnable implements Runnable {
    public final Context context;
    public final BookInfoSource item;

    public ShareRunnable(BookInfoSource bookInfoSource, Context context) {
        this.item = bookInfoSource;
        this.context = context;
    }

    @Override // java.lang.Runnable
    public final void run() {
        ShareHelper.share(this.item, this.context);
    }
}
